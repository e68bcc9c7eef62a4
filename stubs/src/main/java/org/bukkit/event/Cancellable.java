/*
 * Stand-in for the Bukkit API type Cancellable: an event whose default outcome a handler can stop.
 * Not the real server's code.
 */
package org.bukkit.event;

/** An event that can be cancelled. */
public interface Cancellable {

    /** Whether the event is cancelled. */
    boolean isCancelled();

    /** Cancels or un-cancels the event. */
    void setCancelled(boolean cancel);
}
