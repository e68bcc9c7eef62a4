/*
 * Brings a SQLite database up to the newest migration bundled on the classpath and records each
 * applied one in schema_version with a SHA-256 of its text. migrate first makes sure that table
 * exists and reads the stored versions and checksums. It refuses to continue when a stored version
 * is above the highest bundled one, or when a stored checksum no longer matches the bundled file.
 * It then runs each missing version in ascending order, each in its own transaction through apply,
 * after one backup call when the database already had a schema. requireMinimumSqlite is a separate
 * static check of the runtime's version string.
 */
package com.fendavel.market.core.storage.jdbc;

import com.fendavel.market.core.storage.SchemaException;
import com.fendavel.market.core.storage.StorageException;
import com.fendavel.market.core.storage.StorageVersionException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies the bundled, ordered migrations on top of the persisted {@code schema_version}
 * table. Each pending migration commits in one transaction together with its
 * {@code schema_version} row; if the database already has a schema, a backup is requested
 * once, before the first pending migration of a run.
 *
 * <p>A version table is only trusted for versions this plugin knows — an unknown higher
 * version means an older plugin was handed a newer database. A known version whose stored
 * checksum differs from the bundled file was edited after being applied.
 */
public final class Migrator {

  /**
   * Bundled migration file names; the number after V decides the order, not the position in this
   * list.
   */
  public static final List<String> MIGRATIONS =
      List.of("V1__init.sql", "V2__fees.sql");

  private static final String BASE = "/com/fendavel/market/core/storage/migration/";
  /**
   * find() with the $ anchor matches the tail of the name, so a path such as "/a/b/V3__x.sql"
   * still yields version 3.
   */
  private static final Pattern NAME = Pattern.compile("V(\\d+)__[^/]*\\.sql$");

  private final Connection connection;
  private final BackupHook backupHook;
  private final List<String> migrations;

  @FunctionalInterface
  public interface BackupHook {
    /** Snapshot the database before a migration past {@code fromVersion} runs. */
    void backup(int fromVersion);
  }

  /**
   * fromVersion is the highest version applied before this run (0 for a fresh database); applied
   * lists the versions run now, in ascending order.
   */
  public record Result(int fromVersion, List<Integer> applied) {}

  public Migrator(Connection connection, BackupHook backupHook) {
    this(connection, backupHook, MIGRATIONS);
  }

  /** Uses the given migration list instead of the bundled one. */
  Migrator(Connection connection, BackupHook backupHook, List<String> migrations) {
    this.connection = connection;
    this.backupHook = backupHook;
    this.migrations = migrations;
  }

  /**
   * @throws SchemaException a checksum mismatch or a database newer than this plugin.
   * @throws StorageException the migration itself failed (rolled back).
   */
  public Result migrate() {
    try {
      // The table must exist before appliedChecksums can query it; on a fresh database it is
      // created empty.
      createVersionTable();
      Map<Integer, String> applied = appliedChecksums();

      TreeMap<Integer, String> bundled = new TreeMap<>();
      for (String name : migrations) {
        // Two names with the same version keep only the later one, since put replaces the entry.
        bundled.put(versionOf(name), name);
      }
      // known is the highest bundled version; with an empty list it is 0, so any stored version
      // counts as newer.
      int known = bundled.isEmpty() ? 0 : bundled.lastKey();

      for (int version : applied.keySet()) {
        if (version > known) {
          throw new SchemaException("database schema v" + version
              + " is newer than this plugin (v" + known
              + "); install the newer Fendavel Market or restore a backup");
        }
        // Re-hashes the current bundled text the same way apply hashed it when the version was
        // recorded.
        String expected = checksum(read(bundled.get(version)));
        if (!expected.equals(applied.get(version))) {
          throw new SchemaException(
              "migration v" + version + " differs from the one applied to this database");
        }
      }

      // Example: stored {1}, bundled {1, 2}. v1 passes its checksum check, current is 1 and v2 is
      // pending, so backup(1) runs once, v2 is applied, and the result is Result(1, [2]).
      int current = applied.keySet().stream().mapToInt(i -> i).max().orElse(0);
      List<Integer> done = new ArrayList<>();
      boolean backedUp = false;
      for (var m : bundled.entrySet()) {
        if (applied.containsKey(m.getKey())) {
          continue;
        }
        // A fresh database (current 0) gets no backup, and several pending versions in one run
        // share a single backup call.
        if (current > 0 && !backedUp) {
          backupHook.backup(current);
          backedUp = true;
        }
        // Versions run in ascending order because bundled is a TreeMap; a failure stops the loop,
        // and versions committed earlier in this run stay committed.
        apply(m.getKey(), read(m.getValue()));
        done.add(m.getKey());
      }
      return new Result(current, List.copyOf(done));
    } catch (SQLException e) {
      // Only SQLException is wrapped; StorageException from read and SchemaException pass through
      // unchanged.
      throw new StorageException("migration failed", e);
    }
  }

  /** 3.47.0 is the floor. */
  private static final int[] MINIMUM_SQLITE = {3, 47, 0};

  /** @throws StorageVersionException when the SQLite runtime is older than the floor. */
  public static void requireMinimumSqlite(String version) {
    // Null gives no parts, so every component reads as 0 and the check fails as too old.
    String[] parts = version == null ? new String[0] : version.trim().split("\\.");
    try {
      for (int i = 0; i < MINIMUM_SQLITE.length; i++) {
        // The first unequal component decides. "3.48" returns at 48 > 47, and "3.46.9" throws at
        // 46 < 47. "3.47" passes because its missing third part counts as 0, while a suffix such
        // as "0-beta" fails parseInt and ends in the unreadable-version error.
        int have = i < parts.length ? Integer.parseInt(parts[i]) : 0;
        if (have != MINIMUM_SQLITE[i]) {
          if (have > MINIMUM_SQLITE[i]) {
            return;
          }
          throw new StorageVersionException(
              "SQLite " + version + " is older than the required 3.47.0");
        }
      }
    } catch (NumberFormatException e) {
      throw new StorageVersionException("unreadable SQLite version: " + version);
    }
  }

  private void createVersionTable() throws SQLException {
    try (Statement s = connection.createStatement()) {
      s.execute("CREATE TABLE IF NOT EXISTS schema_version ("
          + "version INTEGER PRIMARY KEY, checksum TEXT NOT NULL,"
          + " applied_at INTEGER NOT NULL) STRICT");
    }
  }

  private Map<Integer, String> appliedChecksums() throws SQLException {
    Map<Integer, String> out = new TreeMap<>();
    try (Statement s = connection.createStatement();
        ResultSet rs = s.executeQuery("SELECT version, checksum FROM schema_version")) {
      while (rs.next()) {
        // TreeMap keeps versions ascending, so the checks in migrate report the lowest offending
        // version first.
        out.put(rs.getInt(1), rs.getString(2));
      }
    }
    return out;
  }

  private void apply(int version, String sql) throws SQLException {
    // The caller's auto-commit mode is saved and restored in finally, so apply leaves the
    // connection as it found it.
    boolean auto = connection.getAutoCommit();
    connection.setAutoCommit(false);
    try (Statement s = connection.createStatement()) {
      for (String statement : statements(sql)) {
        s.execute(statement);
      }
      // The version row goes into the same transaction as the migration's statements, so both
      // commit together or the rollback removes both.
      try (PreparedStatement p = connection.prepareStatement(
          "INSERT INTO schema_version (version, checksum, applied_at)"
              + " VALUES (?, ?, ?)")) {
        p.setInt(1, version);
        // The hash is taken from the exact text that was executed, matching what migrate compares
        // on later runs.
        p.setString(2, checksum(sql));
        p.setLong(3, System.currentTimeMillis());
        p.executeUpdate();
      }
      connection.commit();
    } catch (SQLException | RuntimeException e) {
      // RuntimeException is caught as well, so a failure outside JDBC also rolls back before being
      // rethrown.
      connection.rollback();
      throw e;
    } finally {
      connection.setAutoCommit(auto);
    }
  }

  /** Strip pure-comment lines, then split on ';'. */
  static List<String> statements(String sql) {
    StringBuilder withoutComments = new StringBuilder();
    for (String line : sql.split("\\R")) {
      // Only lines that start with "--" after leading whitespace are dropped; a "--" comment after
      // code on the same line stays in the statement.
      if (!line.stripLeading().startsWith("--")) {
        withoutComments.append(line).append('\n');
      }
    }
    List<String> out = new ArrayList<>();
    // Every ';' ends a statement wherever it appears in the remaining text, and blank pieces, such
    // as the tail after the last ';', are skipped.
    for (String part : withoutComments.toString().split(";")) {
      if (!part.isBlank()) {
        out.add(part.strip());
      }
    }
    return out;
  }

  private static int versionOf(String name) {
    Matcher m = NAME.matcher(name);
    if (!m.find()) {
      throw new IllegalArgumentException("not a migration name: " + name);
    }
    return Integer.parseInt(m.group(1));
  }

  /** Absolute paths read as-is; bare file names resolve under the shared migration dir. */
  private static String read(String name) {
    // A leading "/" makes getResourceAsStream resolve from the classpath root; otherwise BASE is
    // prefixed to the name.
    String path = name.startsWith("/") ? name : BASE + name;
    try (InputStream in = Migrator.class.getResourceAsStream(path)) {
      if (in == null) {
        throw new StorageException("missing migration resource " + path);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new StorageException("cannot read migration " + path, e);
    }
  }

  private static String checksum(String sql) {
    try {
      // CRLF is normalised to LF before hashing, so the same file checked out with either line
      // ending gives the same checksum.
      byte[] bytes = sql.replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8);
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
