/*
 * Stand-in for the Bukkit API type Command: a named command with aliases that can be executed and
 * tab-completed. Not the real server's code.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command. */
public abstract class Command {

    private final String name;
    private final String usage;
    private final List<String> aliases;

    /** A command without aliases. */
    protected Command(String name) {
        this(name, "/" + name, List.of());
    }

    /** A command with usage text and aliases. */
    protected Command(String name, String usageMessage, List<String> aliases) {
        this.name = name;
        this.usage = usageMessage == null ? "" : usageMessage;
        this.aliases = List.copyOf(aliases);
    }

    /** Runs the command. {@code label} is the name or alias typed. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last argument; by default the names of online players. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                out.add(p.getName());
            }
        }
        return out;
    }

    /** The command's name. */
    public String getName() {
        return name;
    }

    /** Other names the command answers to. */
    public List<String> getAliases() {
        return aliases;
    }

    /** The usage text shown when the command returns false. */
    public String getUsage() {
        return usage;
    }
}
