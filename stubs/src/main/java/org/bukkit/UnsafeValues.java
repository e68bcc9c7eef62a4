/*
 * Stand-in for the Bukkit API type UnsafeValues: server internals a plug-in may read; here only the
 * item data version, which the stand-in host sets. Not the real server's code.
 */
package org.bukkit;

/** Version-specific server values. */
public interface UnsafeValues {

    /** The data version items are written with on this server. */
    int getDataVersion();
}
