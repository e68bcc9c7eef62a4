/*
 * Adds nothing to StorageException except its type and message.
 */
package com.fendavel.market.core.storage;

/**
 * Tentativo di mutare uno stato che non è più quello letto.
 */
public class StaleStateException extends StorageException {
    public StaleStateException(String message) {
        super(message);
    }
}
