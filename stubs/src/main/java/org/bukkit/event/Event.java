/*
 * Stand-in for the Bukkit API type Event: something that happened on the server, passed to the
 * plug-ins' listeners by the plug-in manager. Not the real server's code.
 */
package org.bukkit.event;

/** A server event. */
public abstract class Event {

    private final boolean async;

    /** A main-thread event. */
    protected Event() {
        this(false);
    }

    /** An event fired on the main thread ({@code false}) or another thread ({@code true}). */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** Whether the event is fired off the main thread. */
    public final boolean isAsynchronous() {
        return async;
    }

    /** The event's simple class name. */
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
