/*
 * Schema migration rules: version order by file name, one backup before the pending migrations of
 * an existing database, a failing migration rolled back, refusal of an edited or a newer schema,
 * and the minimum SQLite version. Small migrations live in src/test/resources/migration-test.
 */
package com.fendavel.market.core.storage.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.core.storage.SchemaException;
import com.fendavel.market.core.storage.StorageException;
import com.fendavel.market.core.storage.StorageVersionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules of {@link Migrator}. */
final class MigratorTest {
    private static final String DIR = "/migration-test/";
    private final List<Integer> backups = new ArrayList<>();

    private Migrator.Result migrate(Connection c, String... names) {
        List<String> list = new ArrayList<>();
        for (String n : names) list.add(n.startsWith("/") ? n : DIR + n);
        return new Migrator(c, backups::add, list).migrate();
    }

    private static long count(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test // the bundled migrations build a fresh database once; a second run finds nothing to do
    void bundledMigrationsOnFreshDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            Migrator migrator = new Migrator(c, backups::add);
            assertEquals(new Migrator.Result(0, List.of(1, 2)), migrator.migrate());
            assertEquals(new Migrator.Result(2, List.of()), migrator.migrate());
            assertEquals(List.of(), backups);
            assertEquals(0, count(c, "SELECT COUNT(seller_tax_bps) FROM orders"));
        }
    }

    @Test // versions run by number; one backup per run of an existing schema; a failure rolls back
    void orderBackupAndRollback() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            assertEquals(new Migrator.Result(0, List.of(1, 2)), migrate(c, "V2__b.sql", "V1__a.sql"));
            assertEquals(List.of(), backups);
            assertEquals(new Migrator.Result(2, List.of(3)), migrate(c, "V1__a.sql", "V2__b.sql", "V3__c.sql"));
            assertEquals(List.of(2), backups);

            StorageException e = assertThrows(StorageException.class,
                    () -> migrate(c, "V1__a.sql", "V2__b.sql", "V3__c.sql", "V4__bad.sql"));
            assertFalse(e instanceof SchemaException, e::toString);
            assertEquals(0, count(c, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'd'"));
            assertEquals(3, count(c, "SELECT MAX(version) FROM schema_version"));
            assertTrue(c.getAutoCommit());
        }
    }

    @Test // a changed applied migration and a schema newer than the plug-in are both refused
    void refusesEditedOrNewerSchema() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            migrate(c, "V1__a.sql", "V2__b.sql");
            SchemaException edited = assertThrows(SchemaException.class,
                    () -> migrate(c, DIR + "edited/V1__a.sql", "V2__b.sql", "V3__c.sql"));
            assertTrue(edited.getMessage().contains("v1"), edited::getMessage);
            SchemaException newer = assertThrows(SchemaException.class, () -> migrate(c, "V1__a.sql"));
            assertTrue(newer.getMessage().contains("v2"), newer::getMessage);
            assertEquals(List.of(), backups);
            assertEquals(0, count(c, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'c'"));
        }
    }

    @Test // SQLite 3.47.0 is the floor; the first differing part decides; unreadable text is refused
    void minimumSqlite() {
        for (String ok : List.of("3.47.0", "3.47", "3.47.1", "3.48.0", "4.0.0", " 3.50.4 ")) {
            assertDoesNotThrow(() -> Migrator.requireMinimumSqlite(ok), ok);
        }
        for (String old : new String[] {"3.46.9", "3.9.99", "2.99.99", "3.47.0x", "", null}) {
            assertThrows(StorageVersionException.class, () -> Migrator.requireMinimumSqlite(old), old);
        }
    }
}
