/*
 * Stand-in for the Bukkit API type TabExecutor: an executor that also completes. Not the real
 * server's code.
 */
package org.bukkit.command;

/** Both a command executor and a tab completer. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
