/*
 * Stand-in for the Bukkit API type Plugin: a loaded plug-in as the server and other code see it.
 * Not the real server's code.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plug-in. */
public interface Plugin {

    /** The name from plugin.yml. */
    String getName();

    /** The plug-in's folder, plugins/&lt;name&gt;/. */
    File getDataFolder();

    /** The plug-in's logger. */
    Logger getLogger();

    /** The server. */
    Server getServer();

    /** Whether the plug-in is enabled. */
    boolean isEnabled();

    /** Called when the plug-in is enabled. */
    void onEnable();

    /** Called when the plug-in is disabled. */
    void onDisable();
}
