/*
 * Keeps a single process-wide database session: a static connection pool built from a
 * DomConnection and properties, the current Session, the run mode and the database version
 * details. The createSession overloads fill in the connection and properties, then all hand off to
 * the Properties variant. That variant builds the pool, replaces current, reads metadata on one
 * borrowed connection and sets the default search mode. The static helpers work through current,
 * log queries whenever the run mode is above PROD, and record the last prepared statement in
 * shared static state. After closeCurrent closes the pool and clears current, current(),
 * congregation() and sconnection() return null.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;
import eelk.koguja.lib.util.Resources;
import eelk.koguja.lib.util.iExceptionHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Session {
  private static final Logger logger = LogManager.getLogger(Session.class);
  private static Session current;
  /**
   * Shared by all callers and overwritten by every successful prepareStatement or prepareCall, so
   * it only reflects the most recent one.
   */
  private static Statement lastStatement; // statement which was last prepared

  /**
   * Returns null when no session exists rather than throwing.
   */
  public static DomCongregation congregation() {
    Session session = Session.current();
    if (session == null) {
      return null;
    }
    return session.getCongregation();
  }

  /**
   * Static, so getConnection and close on any Session instance act on the pool built by the latest
   * createSession call.
   */
  private static BasicDataSource dataSource = null;

  public enum SearchMode {
    BAPTISM(0, "baptism"),
    CONFIRMATION(1, "confirmation"),
    DONATION(2, "donation"),
    FUNERAL(3, "funeral"),
    PERSON(4, "person"),
    WEDDING(5, "wedding");
    private final int mode;
    private final String name;

    private SearchMode(int mode, String name) {
      this.mode = mode;
      this.name = name;
    }

    public int getMode() {
      return mode;
    }

    public String getName() {
      return name;
    }
  }

  public enum RunMode {
    /**
     * The numbers rise with verbosity, so the check mode > PROD.mode picks out TEST and DEBUG for
     * query logging.
     */
    PROD(0), TEST(1), DEBUG(2);
    int mode;

    RunMode(int mode) {
      this.mode = mode;
    }

    public int getMode() {
      return mode;
    }
  }

  public static Session createSession(DomConnection con, Properties prop) throws SQLException {
    String url = con.toString();

    dataSource = new BasicDataSource();
    dataSource.setUrl(url);
    dataSource.setPassword(prop.getProperty("password"));
    // The pool keeps between 5 and 10 idle connections and allows at most 25 open at once.
    dataSource.setMinIdle(5);
    dataSource.setMaxIdle(10);
    dataSource.setMaxTotal(25);
    // Auto commit only when import.autocommit is "true"
    String autocommit = System.getProperty("import.autocommit");
    // Only the exact string "true" enables auto commit, so "TRUE" or an absent property leaves it
    // off and callers must commit themselves.
    boolean defaultAutoCommit = autocommit != null && autocommit.equals("true");
    dataSource.setDefaultAutoCommit(defaultAutoCommit);


    logger.info("Connection string: [" + url + "]");

    // current is replaced before the metadata probe, so a failed probe still leaves this new
    // session in place.
    Session.current = new Session();
    Session.current.username = con.getDatabaseUser();

    Connection connection = dataSource.getConnection();
    try {
      DatabaseMetaData metaData = connection.getMetaData();
      Session.dbVersion = metaData.getDatabaseProductVersion();
      // The regex keeps the leading digits before the first dot, so "13.4" gives 13. A value
      // without a dot such as "13" is left as it is. A non-numeric start throws, which the catch
      // below prints while dbVersionMain keeps its earlier value.
      Session.dbVersionMain = Integer.parseInt(dbVersion.replaceFirst("^(\\d+)\\..*", "$1"));
      Session.dbDriverVersion = metaData.getDriverVersion();
      logger.info("Driver name: " + metaData.getDriverName());
      logger.info("Driver version: " + Session.dbDriverVersion);
      logger.info("Product name: " + metaData.getDatabaseProductName());
      logger.info("Product version: " + Session.dbVersion);
      Statement s = connection.createStatement();
      try {
        ResultSet res = s.executeQuery("SHOW client_encoding");
        try {
          if (res.next()) {
            logger.debug("Client encoding is " + res.getObject(1));
          }
        } finally {
          res.close();
        }
      } finally {
        s.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      connection.close();
    }

    Session.current.setMode(SearchMode.PERSON);
    String runmode = prop.getProperty("run.mode");
    // Only "prod" changes the run mode here, so any other value keeps the previous one, which
    // starts as DEBUG.
    if (runmode != null && runmode.equals("prod")) {
      runMode = RunMode.PROD;
    }
    return current;
  }

  public static Session createSession(DomConnection con,
                                      final String user,
                                      final String password)
        throws SQLException {
    Properties properties = new Properties();
    // An empty user keeps the user already set on con, and a null password leaves the property out
    // entirely.
    if (user != null && !"".equals(user)) {
      con.setDatabaseUser(user);
    }
    if (password != null) {
      properties.put("password", password);
    }
    return createSession(con, properties);
  }

  public static Session createSession(
        DomConnection con,
        final String user,
        final String password,
        final String dbHost,
        final String dbPort,
        final String dbName,
        final String ssl)
        throws SQLException {
    Properties properties = new Properties();

    if (user != null && !"".equals(user)) {
      con.setDatabaseUser(user);
    }
    if (password != null) {
      properties.put("password", password);
    }

    if (dbHost != null && !"".equals(dbHost)) {
      con.setHost(dbHost);
    }
    if (dbPort != null && !"".equals(dbPort)) {
      con.setPort(dbPort);
    }
    if (dbName != null && !"".equals(dbName)) {
      con.setDatabaseName(dbName);
    }
    if (ssl != null && !"".equals(ssl)) {
      // "no" and "false" turn SSL off, and any other non-empty value, for example "0", turns it
      // on.
      if ("no".equals(ssl) || "false".equals(ssl)) {
        con.setHasSsl(false);
      } else {
        con.setHasSsl(true);
      }
    }
    return createSession(con, properties);
  }

  public static void closeCurrent() throws SQLException {
    Session current = Session.current();
    if (current == null) {
      return;
    }
    current.close();
    // current is cleared only after close succeeds, so if closing throws, the session stays
    // current.
    Session.current = null;
  }

  public static Session current() {
    return current;
  }

  public static Connection sconnection() {
    Session session = Session.current();
    if (session == null) {
      return null;
    }
    return session.getConnection();
  }

  public static void rollback(Connection connection) {
    if (connection == null) {
      return;
    }
    try {
      connection.rollback();
    } catch (SQLException e) {
      // Failures are reported through the handler and not rethrown.
      iExceptionHandler.handleException(e, logger, null, Resources.getErrString("Rollback"));
    }
  }

  public static PreparedStatement prepareStatement(Connection connection, String query)
        throws SQLException {
    // A null connection gives null and leaves lastStatement unchanged.
    if (connection == null) {
      return null;
    }
    if (runMode.mode > RunMode.PROD.mode) {
      logger.info("prepareStatement: " + query);
    }
    lastStatement = connection.prepareStatement(query);
    return (PreparedStatement) lastStatement;
  }

  public static CallableStatement prepareCall(Connection connection, String query)
        throws SQLException {
    if (connection == null) {
      return null;
    }
    if (runMode.mode > RunMode.PROD.mode) {
      logger.info("prepareCall: " + query);
    }
    lastStatement = connection.prepareCall(query);
    return (CallableStatement) lastStatement;
  }

  public static Statement getLastStatement() {
    return lastStatement;
  }

  private String username;
  private DomCongregation congregation;
  private SearchMode mode;
  private List<DomCongregation> congs;
  /**
   * Defaults to DEBUG, so every prepared query is logged until PROD is selected.
   */
  private static RunMode runMode = RunMode.DEBUG;

  /**
   * Filled in by createSession from the driver metadata.
   */
  public static String dbVersion = "";
  public static int dbVersionMain = 0;
  public static String dbDriverVersion = "";

  private Session() {
  }

  public static boolean loadDriver(DomConnection con) {
    String driver = con.getDriver();
    if (driver == null) {
      driver = "";
    }
    try {
      logger.info("Register db driver: " + driver);
      // Loading the class by name is the only step, and a class that cannot be found is reported
      // before returning false.
      Class.forName(driver);
    } catch (ClassNotFoundException e) {
      iExceptionHandler.handleException(
            e,
            logger,
            null,
            Resources.getErrString("JDBC.Load"),
            driver);
      return false;
    }
    return true;
  }

  public Connection getConnection() {
    Connection connection = null;
    try {
      // Each call borrows a separate pooled connection that the caller must close to return it; on
      // failure the error is printed and null is returned.
      connection = dataSource.getConnection();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return connection;
  }

  public void close() throws SQLException {
    try {
      dataSource.close();
    } catch (Exception e) {
      e.printStackTrace();
      // The failure is printed and then rethrown, so closeCurrent does not clear current.
      throw e;
    }
  }

  public String getUsername() {
    return username;
  }

  public DomCongregation getCongregation() {
    return congregation;
  }

  public void setCongregation(DomCongregation congregation) {
    this.congregation = congregation;
  }

  public SearchMode getMode() {
    return mode;
  }

  public static void setRunMode(String mode) {
    // A String switch throws NullPointerException on null. Unknown values leave the run mode
    // unchanged, and "dev" maps to DEBUG.
    switch (mode) {
      case "prod":
        runMode = RunMode.PROD;
        break;
      case "test":
        runMode = RunMode.TEST;
        break;
      case "dev":
        runMode = RunMode.DEBUG;
        break;
      default:
        break;
    }
  }

  public static RunMode getRunMode() {
    return runMode;
  }

  public void setMode(SearchMode mode) {
    // Compares by mode number. When a mode is already set, passing null throws, but while no mode
    // is set, null is simply stored.
    if (this.getMode() != null && this.getMode().getMode() == mode.getMode()) {
      return;
    }
    this.mode = mode;
  }

  public List<DomCongregation> getCongs() {
    return congs;
  }

  public void setCongs(List<DomCongregation> congs) {
    this.congs = congs;
  }
}
