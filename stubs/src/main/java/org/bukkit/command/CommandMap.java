/*
 * Stand-in for the Bukkit API type CommandMap: the server's registry of commands by name and
 * alias. Not the real server's code.
 */
package org.bukkit.command;

/** The registry of commands. */
public interface CommandMap {

    /**
     * Registers a command under its name and aliases, and under "prefix:name".
     *
     * @return false when the plain name was already taken (the prefixed name still works)
     */
    boolean register(String fallbackPrefix, Command command);
}
