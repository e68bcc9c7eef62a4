/*
 * Stand-in for the Bukkit API type World: a named world. The stand-in server creates worlds on
 * demand by name. Not the real server's code.
 */
package org.bukkit;

/** A world of the server. */
public interface World {

    /** The world's name, e.g. "world". */
    String getName();
}
