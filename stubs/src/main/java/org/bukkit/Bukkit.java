/*
 * Stand-in for the Bukkit API type Bukkit: the static facade over the one running server. The
 * stand-in host sets the server with setServer and may replace it (tests start several servers in
 * one JVM). Not the real server's code.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server, or null before one was set. */
    public static Server getServer() {
        return server;
    }

    /** Sets (or replaces) the running server. */
    public static void setServer(Server next) {
        server = next;
    }

    /** See {@link Server#getPluginManager()}. */
    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    /** See {@link Server#getScheduler()}. */
    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** See {@link Server#getServicesManager()}. */
    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    /** See {@link Server#getConsoleSender()}. */
    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    /** See {@link Server#getOnlinePlayers()}. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** See {@link Server#getPlayer(UUID)}. */
    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    /** See {@link Server#getOfflinePlayer(UUID)}. */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    /** See {@link Server#createInventory(InventoryHolder, int, Component)}. */
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return server.createInventory(holder, size, title);
    }

    /** See {@link Server#getUnsafe()}. */
    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }

    /** See {@link Server#isPrimaryThread()}; false while no server is set. */
    public static boolean isPrimaryThread() {
        Server s = server;
        return s != null && s.isPrimaryThread();
    }
}
