/*
 * A storage failure typed as a schema problem, carrying only its message.
 */
package com.fendavel.market.core.storage;

public class SchemaException extends StorageException {
    public SchemaException(String message) {
        super(message);
    }
}
