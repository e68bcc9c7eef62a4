/*
 * Stand-in for the Bukkit API type Event: something that happened on the server, passed to the
 * plug-ins' listeners by the plug-in manager. Not the real server's code.
 */
package org.bukkit.event;

/** A server event. */
public abstract class Event {

    /** The event's simple class name. */
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
