/*
 * A storage failure told apart only by its type, carrying a message.
 */
package com.fendavel.market.core.storage;

public class StorageVersionException extends StorageException {
    public StorageVersionException(String message) {
        super(message);
    }
}
