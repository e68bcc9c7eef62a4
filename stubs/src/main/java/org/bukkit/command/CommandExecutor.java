/*
 * Stand-in for the Bukkit API type CommandExecutor: the code that runs a command. Not the real
 * server's code.
 */
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /**
     * Runs the command; false makes the server show the command's usage text.
     *
     * @param label what the sender typed as the command name (name or alias)
     */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
