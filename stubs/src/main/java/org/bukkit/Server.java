/*
 * Stand-in for the Bukkit API type Server: what a plug-in reaches through getServer() or the
 * Bukkit facade. The stand-in server (standin.StandInServer) implements it. Not the real server's
 * code.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {

    /** The plug-in manager (events, enabling). */
    PluginManager getPluginManager();

    /** The main-thread task scheduler. */
    BukkitScheduler getScheduler();

    /** The service registry (e.g. the economy). */
    ServicesManager getServicesManager();

    /** The command registry. */
    CommandMap getCommandMap();

    /** The console as a command sender. */
    ConsoleCommandSender getConsoleSender();

    /** A snapshot of the players online now. */
    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this UUID, or null. */
    Player getPlayer(UUID id);

    /** The player with this UUID, online or not; never null. */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** A new chest inventory of {@code size} slots (a multiple of 9) with a title. */
    Inventory createInventory(InventoryHolder holder, int size, Component title);

    /** Version-specific values such as the item data version. */
    UnsafeValues getUnsafe();

    /** Whether the calling thread is the server's main thread. */
    boolean isPrimaryThread();
}
