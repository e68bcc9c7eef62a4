/*
 * Stand-in for the Bukkit API type EventHandler: marks a listener method taking one event. Not the
 * real server's code.
 */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an event handler method. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    /** When the handler runs. */
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the handler is skipped for an already cancelled event. */
    boolean ignoreCancelled() default false;
}
