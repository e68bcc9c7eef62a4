/*
 * Stand-in for the Bukkit API type ConsoleCommandSender: the server console as a sender. Not the
 * real server's code.
 */
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
