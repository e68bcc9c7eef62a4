/*
 * Stand-in for the Bukkit API type PlayerEvent: an event about one player. Not the real server's
 * code.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {

    private final Player player;

    /** About {@code player}. */
    protected PlayerEvent(Player player) {
        this.player = player;
    }

    /** The player. */
    public final Player getPlayer() {
        return player;
    }
}
