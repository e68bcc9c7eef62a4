/*
 * Stand-in for the Bukkit API type Listener: marks a class whose @EventHandler methods receive
 * events. Not the real server's code.
 */
package org.bukkit.event;

/** A holder of event handler methods. */
public interface Listener {
}
