/*
 * Command-line demo that loads the driver, opens a Session from six arguments, prints server and
 * driver versions, then reads rows through a session-prepared statement before cleaning up.
 */
package eelk.koguja.lib;

import eelk.koguja.lib.model.DomConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Example: opens a session, runs one parameterised query and closes it. Arguments: user password
 * host port database ssl value.
 */
public class Example {
  public static void main(String[] args) throws SQLException {
    // A fresh DomConnection carries the default driver class from getDriver.
    Session.loadDriver(new DomConnection());
    Session.createSession(
          new DomConnection(), args[0], args[1], args[2], args[3], args[4], args[5]);
    System.out.println("Server " + Session.dbVersion + ", driver " + Session.dbDriverVersion);
    Connection connection = Session.sconnection();
    PreparedStatement ps = Session.prepareStatement(
          connection, "SELECT current_user, current_database(), ?::text");
    // The seventh argument fills the placeholder, and the ?::text cast types it as text.
    ps.setString(1, args[6]);
    ResultSet res = ps.executeQuery();
    while (res.next()) {
      System.out.println(res.getString(1) + " | " + res.getString(2) + " | " + res.getString(3));
    }
    // Pooled connections start with auto-commit off unless import.autocommit is set, so this ends
    // the open read transaction.
    Session.rollback(connection);
    connection.close();
    Session.closeCurrent();
  }
}
