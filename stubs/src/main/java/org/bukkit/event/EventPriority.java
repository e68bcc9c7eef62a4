/*
 * Stand-in for the Bukkit API type EventPriority: the order in which handlers are called, LOWEST
 * first and MONITOR last. Not the real server's code.
 */
package org.bukkit.event;

/** When a handler runs relative to others. */
public enum EventPriority {
    /** First. */
    LOWEST,
    /** Second. */
    LOW,
    /** The default. */
    NORMAL,
    /** Fourth. */
    HIGH,
    /** Last to change things. */
    HIGHEST,
    /** Last; only observes. */
    MONITOR
}
