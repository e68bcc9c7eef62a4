/*
 * The unchecked failure of the storage layer, with a message and optionally the SQL or I/O cause;
 * the schema, stale-state and version failures extend it.
 */
package com.fendavel.market.core.storage;

/** A storage operation failed. */
public class StorageException extends RuntimeException {
    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
