/*
 * Stand-in for the Bukkit API type TabCompleter: suggests completions for a command's last
 * argument. Not the real server's code.
 */
package org.bukkit.command;

import java.util.List;

/** Suggests completions. */
public interface TabCompleter {

    /**
     * Completions for the last element of {@code args}; null lets the server suggest player
     * names.
     */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
