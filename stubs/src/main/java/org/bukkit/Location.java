/*
 * Stand-in for the Bukkit API type Location: a world and a position in it. Not the real server's
 * code.
 */
package org.bukkit;

/** A position in a world. */
public class Location {

    private final World world;
    private final double x;
    private final double y;
    private final double z;

    /** A position in {@code world}. */
    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The world of this position. */
    public World getWorld() {
        return world;
    }

    /** The x coordinate. */
    public double getX() {
        return x;
    }

    /** The y coordinate. */
    public double getY() {
        return y;
    }

    /** The z coordinate. */
    public double getZ() {
        return z;
    }
}
