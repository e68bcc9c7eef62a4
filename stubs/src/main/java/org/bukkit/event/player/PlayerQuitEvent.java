/*
 * Stand-in for the Bukkit API type PlayerQuitEvent: fired while a leaving player is still online.
 * Not the real server's code.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is leaving. */
public class PlayerQuitEvent extends PlayerEvent {

    /** {@code player} is leaving. */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
