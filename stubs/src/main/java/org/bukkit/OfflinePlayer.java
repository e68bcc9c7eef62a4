/*
 * Stand-in for the Bukkit API type OfflinePlayer: a player known by UUID, online or not. Not the
 * real server's code.
 */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer {

    /** The player's UUID. */
    UUID getUniqueId();

    /** The last known name; null if the server has never seen this player. */
    String getName();

    /** Whether the player is online now. */
    boolean isOnline();

    /** The online player, or null when offline. */
    Player getPlayer();
}
