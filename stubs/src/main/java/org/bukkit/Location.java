/*
 * Stand-in for the Bukkit API type Location: where a player is, kept to its world. Not the real
 * server's code.
 */
package org.bukkit;

/** A position in a world. */
public class Location {

    private final World world;

    /** A position in {@code world}. */
    public Location(World world) {
        this.world = world;
    }

    /** The world of this position. */
    public World getWorld() {
        return world;
    }
}
