package com.fendavel.market.core.storage.jdbc;

import com.fendavel.market.core.storage.StorageException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Owns the WAL + FULL write connection and opens read-only connections on demand.
 */
public final class SqliteDatabase implements AutoCloseable {

  private final ConnectionFactory factory;
  /**
   * Shared by all callers, who use it but must not close it, because close owns it.
   */
  private final Connection writer;

  private SqliteDatabase(ConnectionFactory factory, Connection writer) {
    this.factory = factory;
    this.writer = writer;
  }

  /** Opens the writer, configures it, and switches the file to WAL. */
  public static SqliteDatabase open(ConnectionFactory factory) {
    Connection writer = null;
    try {
      writer = factory.open();
      configure(writer);
      try (Statement s = writer.createStatement()) {
        s.execute("PRAGMA journal_mode=WAL");
      }
      return new SqliteDatabase(factory, writer);
    } catch (SQLException e) {
      closeAfter(writer, e);
      throw new StorageException("cannot open market database", e);
    }
  }

  private static void configure(Connection c) throws SQLException {
    try (Statement s = c.createStatement()) {
      s.execute("PRAGMA synchronous=FULL");
      s.execute("PRAGMA foreign_keys=ON");
      s.execute("PRAGMA busy_timeout=5000");
    }
  }

  public Connection writer() {
    return writer;
  }

  /** A fresh read-only connection with the same pragmas as the writer. */
  public Connection openReader() {
    Connection c = null;
    try {
      c = factory.open();
      configure(c);
      // Readers are not tracked here; whoever calls openReader must close the connection.
      c.setReadOnly(true);
      return c;
    } catch (SQLException e) {
      closeAfter(c, e);
      throw new StorageException("cannot open read connection", e);
    }
  }

  /** Closes a connection whose setup failed; a failure to close is kept on the setup's error. */
  private static void closeAfter(Connection c, SQLException failure) {
    if (c == null) return;
    try {
      c.close();
    } catch (SQLException e) {
      failure.addSuppressed(e);
    }
  }

  public String sqliteVersion() {
    try (Statement s = writer.createStatement();
        ResultSet rs = s.executeQuery("SELECT sqlite_version()")) {
      rs.next();
      return rs.getString(1);
    } catch (SQLException e) {
      throw new StorageException("cannot read sqlite version", e);
    }
  }

  @Override
  public void close() {
    try {
      writer.close();
    } catch (SQLException e) {
      throw new StorageException("cannot close market database", e);
    }
  }
}
