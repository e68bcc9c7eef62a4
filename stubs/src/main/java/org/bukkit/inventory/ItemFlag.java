/*
 * Stand-in for the Bukkit API type ItemFlag: parts of an item's tooltip that can be hidden. Not
 * the real server's code.
 */
package org.bukkit.inventory;

/** A tooltip part to hide. */
public enum ItemFlag {
    /** Hides attribute modifier lines. */
    HIDE_ATTRIBUTES
}
