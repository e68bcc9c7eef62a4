/*
 * Stand-in for the Bukkit API type PlayerJoinEvent: fired when a player has joined and is online.
 * Not the real server's code.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined. */
public class PlayerJoinEvent extends PlayerEvent {

    /** {@code player} joined. */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
