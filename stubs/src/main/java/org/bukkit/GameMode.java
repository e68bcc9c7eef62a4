/*
 * Stand-in for the Bukkit API type GameMode: the four game modes a player can be in. Not the real
 * server's code.
 */
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    /** Normal play. */
    SURVIVAL,
    /** Unlimited building. */
    CREATIVE,
    /** Play without breaking blocks. */
    ADVENTURE,
    /** Flying observer. */
    SPECTATOR
}
