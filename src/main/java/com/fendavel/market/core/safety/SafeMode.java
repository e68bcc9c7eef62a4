/*
 * Keeps a safe-mode flag and its reason in two volatile fields that any thread may read. It also
 * offers a probe that upserts one meta row inside a transaction, to test whether storage accepts a
 * committing write.
 */
package com.fendavel.market.core.safety;

import com.fendavel.market.core.storage.StorageException;
import com.fendavel.market.core.storage.jdbc.TransactionRunner;

import java.sql.PreparedStatement;

/** Whether the plugin is running in safe mode and the reason, when it is. */
public final class SafeMode {
    private volatile boolean active;
    private volatile String reason;

    /** Enters safe mode with the given reason. Idempotent. */
    public void enter(String why) {
        // The reason is written before the flag, so a thread that sees active as true and then
        // reads reason will not get the reason from before this call.
        this.reason = why;
        this.active = true;
    }

    /** Clears safe mode and its reason. */
    public void exit() {
        // The flag is cleared first, so readers stop treating safe mode as active before its
        // reason disappears.
        this.active = false;
        this.reason = null;
    }

    public boolean isActive() {
        return active;
    }

    /** The reason safe mode was entered, or null when not active. */
    public String reason() {
        return reason;
    }

    /**
     * Attempts a small committing write through the given runner.
     * Returns true if the write succeeded, false if it failed with a storage error.
     * The write upserts a single 'health_probe' row in the meta table.
     */
    public boolean probe(TransactionRunner tx, long now) {
        try {
            tx.inTransaction(c -> {
                try (PreparedStatement p = c.prepareStatement("INSERT INTO meta (key, value) VALUES ('health_probe', ?) ON CONFLICT (key) DO UPDATE SET value = excluded.value")) {
                    p.setString(1, Long.toString(now));
                    p.executeUpdate();
                }
                return null;
            });
            return true;
        } catch (StorageException e) {
            return false;
        }
    }
}
