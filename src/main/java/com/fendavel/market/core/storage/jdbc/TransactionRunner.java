/*
 * Runs one unit of work per call as a single transaction on the writer connection: the work
 * commits and its value is returned, or everything is rolled back. An SQLException becomes a
 * StorageException; a RuntimeException, StaleStateException included, passes through unchanged.
 */
package com.fendavel.market.core.storage.jdbc;

import com.fendavel.market.core.storage.StorageException;

import java.sql.Connection;
import java.sql.SQLException;

/** One transaction per call on a shared connection. */
public final class TransactionRunner {

    /** Work done inside a transaction; it may throw SQLException. */
    @FunctionalInterface
    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    private final Connection connection;

    public TransactionRunner(Connection connection) {
        this.connection = connection;
    }

    /** Runs the work in a transaction and returns its value once committed. */
    public <T> T inTransaction(SqlWork<T> work) {
        try {
            connection.setAutoCommit(false);
            try {
                T value = work.run(connection);
                connection.commit();
                return value;
            } catch (SQLException | RuntimeException | Error e) {
                rollback(e);
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new StorageException("transaction failed: " + e.getMessage(), e);
        }
    }

    /** A failed rollback is kept with the original failure rather than replacing it. */
    private void rollback(Throwable cause) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            cause.addSuppressed(e);
        }
    }
}
