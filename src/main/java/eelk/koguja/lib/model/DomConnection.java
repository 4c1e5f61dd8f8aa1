package eelk.koguja.lib.model;

/**
 * Settings of one database connection; toString gives the JDBC URL that Session hands to the pool.
 */
public class DomConnection {
  private String host = "localhost";
  private String port = "5432";
  private String databaseName = "";
  private String databaseUser;
  private boolean hasSsl = false;

  /**
   * The URL from toString is always PostgreSQL whatever this returns; SessionTest overrides it to
   * make loadDriver fail.
   */
  public String getDriver() {
    return "org.postgresql.Driver";
  }

  public String getDatabaseUser() {
    return databaseUser;
  }

  public void setDatabaseUser(String databaseUser) {
    this.databaseUser = databaseUser;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public void setHasSsl(boolean hasSsl) {
    this.hasSsl = hasSsl;
  }

  @Override
  public String toString() {
    // The pool gets no user of its own, so a set user travels in the URL.
    return "jdbc:postgresql://" + host + ":" + port + "/" + databaseName
          + "?sslmode=" + (hasSsl ? "require" : "disable")
          + (databaseUser == null ? "" : "&user=" + databaseUser);
  }
}
