/*
 * Opening the market database: a file that is not a database is refused without leaving the
 * writer connection open.
 */
package com.fendavel.market.core.storage.jdbc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendavel.market.core.storage.StorageException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of {@link SqliteDatabase#open}. */
final class SqliteDatabaseTest {

    @Test // a corrupt market.db fails the open, and the writer it opened is closed again
    void corruptFileClosesWriter(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("market.db"), "not a database, just text ".repeat(40));
        List<Connection> opened = new ArrayList<>();
        assertThrows(StorageException.class, () -> SqliteDatabase.open(() -> {
            Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
            opened.add(c);
            return c;
        }));
        assertTrue(opened.get(0).isClosed());
    }
}
