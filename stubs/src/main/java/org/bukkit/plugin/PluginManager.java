/*
 * Stand-in for the Bukkit API type PluginManager: event listeners, event dispatch and the enabled
 * state of plug-ins. Not the real server's code.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Manages plug-ins and events. */
public interface PluginManager {

    /** Registers every @EventHandler method of {@code listener} for {@code plugin}. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the handlers for the event, LOWEST priority first, MONITOR last. */
    void callEvent(Event event);

    /** Disables the plug-in: onDisable, then its tasks, listeners and services go. */
    void disablePlugin(Plugin plugin);

    /** Whether a plug-in of that name is enabled ("Vault" and "PlaceholderAPI" included). */
    boolean isPluginEnabled(String name);

    /** The loaded plug-in of that name, or null. */
    Plugin getPlugin(String name);
}
