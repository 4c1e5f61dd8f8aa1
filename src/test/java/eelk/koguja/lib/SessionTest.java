/*
 * Integration tests for Session against a live PostgreSQL server whose host, port, database, user
 * and password come from the PG* environment variables with local fallbacks. Each test opens a
 * session that becomes the static current one. The AfterEach hook closes it, clears
 * import.autocommit and resets the run mode to dev, so no test inherits another's state. Tests
 * cover the createSession forms, failed login, handing out connections, statement preparation,
 * rollback, driver loading and run-mode parsing.
 */
package eelk.koguja.lib;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SessionTest {
  private static final String HOST = env("PGHOST", "localhost");
  private static final String PORT = env("PGPORT", "5432");
  private static final String DATABASE = env("PGDATABASE", "test");
  private static final String USER = env("PGUSER", "postgres");
  private static final String PASSWORD = env("PGPASSWORD", "");

  /**
   * Unset and empty both fall back, e.g. PGPORT set to "" gives "5432".
   */
  private static String env(String name, String fallback) {
    String value = System.getenv(name);
    return value == null || value.isEmpty() ? fallback : value;
  }

  /**
   * Holds no user; callers pass it separately or set it on the result.
   */
  private static DomConnection connection() {
    DomConnection con = new DomConnection();
    con.setHost(HOST);
    con.setPort(PORT);
    con.setDatabaseName(DATABASE);
    return con;
  }

  /**
   * A blank DomConnection means every setting comes from the constants, with "no" as the ssl
   * argument.
   */
  private static Session open() throws SQLException {
    return Session.createSession(new DomConnection(), USER, PASSWORD, HOST, PORT, DATABASE, "no");
  }

  /** Checks that the session is current and whom and how its pooled connections log in. */
  private static void assertLogin(Session session, boolean autoCommit) throws SQLException {
    assertSame(session, Session.current());
    try (Connection connection = session.getConnection();
          Statement s = connection.createStatement();
          ResultSet res = s.executeQuery("SELECT current_user, current_database()")) {
      assertTrue(res.next());
      assertEquals(USER, res.getString(1));
      assertEquals(DATABASE, res.getString(2));
      // The expected mode follows the import.autocommit system property in these tests.
      assertEquals(autoCommit, connection.getAutoCommit());
    }
  }

  /**
   * Runs even after a failed test, so the next one starts with no current session, no autocommit
   * override and dev mode.
   */
  @AfterEach
  void close() throws SQLException {
    Session.closeCurrent();
    System.clearProperty("import.autocommit");
    Session.setRunMode("dev");
  }

  @Test
  void opensSessionInEachForm() throws SQLException {
    DomConnection con = connection();
    con.setDatabaseUser(USER);
    Properties prop = new Properties();
    prop.put("password", PASSWORD);
    prop.put("run.mode", "prod");
    // Properties form, where the password and run.mode come from prop and the user from the
    // DomConnection.
    Session session = Session.createSession(con, prop);
    // Without import.autocommit, pooled connections have auto-commit off.
    assertLogin(session, false);
    assertEquals(USER, session.getUsername());
    // A new session starts in PERSON search mode.
    assertEquals(Session.SearchMode.PERSON, session.getMode());
    assertEquals(Session.RunMode.PROD, Session.getRunMode());
    try (Connection connection = session.getConnection();
          Statement s = connection.createStatement();
          ResultSet res = s.executeQuery("SHOW server_version_num")) {
      assertTrue(res.next());
      // server_version_num is major * 10000 + minor since PostgreSQL 10, e.g. 160002 / 10000 = 16,
      // which must equal dbVersionMain.
      assertEquals(res.getInt(1) / 10000, Session.dbVersionMain);
    }
    Session.closeCurrent();

    // Set before createSession so the next pool hands out auto-commit connections.
    System.setProperty("import.autocommit", "true");
    // A null password, as with trust authentication, sends none.
    assertLogin(Session.createSession(connection(), USER, null), true);
    Session.closeCurrent();

    // Null and empty arguments keep what the DomConnection already holds.
    assertLogin(Session.createSession(
          connection(), USER, null, null, "", null, ""), true);
  }

  @Test
  void missingDatabaseThrows() {
    // A missing database fails inside createSession itself, not on first use.
    assertThrows(SQLException.class, () -> Session.createSession(
          new DomConnection(), USER, PASSWORD, HOST, PORT, "no_such_database", "no"));
  }

  @Test
  void handsOutConnectionsUntilClosed() throws SQLException {
    Session session = open();
    DomCongregation congregation = new DomCongregation();
    session.setCongregation(congregation);
    // congregation() returns what was set on the current session.
    assertSame(congregation, Session.congregation());
    // The instance and static getters hand out valid connections side by side.
    try (Connection first = session.getConnection(); Connection second = Session.sconnection()) {
      assertTrue(first.isValid(1));
      assertTrue(second.isValid(1));
    }
    Session.closeCurrent();
    // After closeCurrent, the static accessors return null instead of throwing.
    assertNull(Session.current());
    assertNull(Session.sconnection());
    assertNull(Session.congregation());
  }

  @Test
  void preparesStatementsAndCalls() throws SQLException {
    open();
    try (Connection connection = Session.sconnection()) {
      PreparedStatement ps = Session.prepareStatement(connection, "SELECT ?::int + 1");
      // getLastStatement holds the most recently prepared statement, plain or callable.
      assertSame(ps, Session.getLastStatement());
      ps.setInt(1, 41);
      try (ResultSet res = ps.executeQuery()) {
        assertTrue(res.next());
        assertEquals(42, res.getInt(1));
      }
      // JDBC call escape syntax, where parameter 1 receives the return value and parameter 2 is
      // the argument.
      CallableStatement cs = Session.prepareCall(connection, "{? = call upper(?)}");
      assertSame(cs, Session.getLastStatement());
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.setString(2, "koguja");
      cs.execute();
      assertEquals("KOGUJA", cs.getString(1));
    }
    // A null connection yields null rather than an exception, for both kinds of statement.
    assertNull(Session.prepareStatement(null, "SELECT 1"));
    assertNull(Session.prepareCall(null, "{call upper(?)}"));
  }

  @Test
  void rollsBack() throws SQLException {
    open();
    Connection connection = Session.sconnection();
    try (Statement s = connection.createStatement()) {
      s.execute("CREATE TEMP TABLE parish (name text)");
      // Commit the DDL so the rollback undoes only the insert, because rolling back an uncommitted
      // CREATE would drop the table too.
      connection.commit();
      s.execute("INSERT INTO parish VALUES ('Tartu')");
      Session.rollback(connection);
      try (ResultSet res = s.executeQuery("SELECT count(*) FROM parish")) {
        assertTrue(res.next());
        assertEquals(0, res.getInt(1));
      }
    }
    connection.close();
    // Rolling back on a closed or null connection must not throw.
    assertDoesNotThrow(() -> Session.rollback(connection));
    assertDoesNotThrow(() -> Session.rollback(null));
  }

  @Test
  void loadsDriver() {
    assertTrue(Session.loadDriver(new DomConnection()));
    // The anonymous subclass names a driver class that isn't on the classpath, so loadDriver must
    // report false instead of throwing.
    assertFalse(Session.loadDriver(new DomConnection() {
      @Override
      public String getDriver() {
        return "org.example.NoSuchDriver";
      }
    }));
  }

  @Test
  void setsRunMode() {
    Session.setRunMode("prod");
    assertEquals(Session.RunMode.PROD, Session.getRunMode());
    Session.setRunMode("test");
    assertEquals(Session.RunMode.TEST, Session.getRunMode());
    // An unknown name leaves the previous mode, TEST, in place.
    Session.setRunMode("unknown");
    assertEquals(Session.RunMode.TEST, Session.getRunMode());
    // The name "dev" maps to RunMode.DEBUG.
    Session.setRunMode("dev");
    assertEquals(Session.RunMode.DEBUG, Session.getRunMode());
  }
}
