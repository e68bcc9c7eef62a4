/*
 * Stand-in for the Bukkit API type PluginCommand: a command declared in a plug-in's plugin.yml,
 * run by the executor and completed by the completer the plug-in sets. Not the real server's code.
 */
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

/** A command owned by a plug-in. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** A command of {@code owner} as declared in its plugin.yml. */
    public PluginCommand(String name, String usage, List<String> aliases, Plugin owner) {
        super(name, usage, aliases);
        this.owner = owner;
    }

    /** The owning plug-in. */
    public Plugin getPlugin() {
        return owner;
    }

    /** Sets the code that runs the command. */
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Sets the code that completes the command. */
    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /**
     * Runs the executor; tells the sender when the plug-in is disabled, has no executor or
     * failed, and shows the usage text when the executor returns false.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage(Component.text("Cannot execute command '" + label + "' in plugin "
                    + owner.getName() + " - plugin is disabled."));
            return true;
        }
        if (executor == null) {
            return false;
        }
        boolean ok;
        try {
            ok = executor.onCommand(sender, this, label, args);
        } catch (RuntimeException | LinkageError e) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label
                    + "' in plugin " + owner.getName(), e);
            sender.sendMessage(Component.text(
                    "An internal error occurred while attempting to perform this command"));
            return true;
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return ok;
    }

    /** The completer's answer; player names when there is none or it returns null. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null ? null
                : completer.onTabComplete(sender, this, alias, args);
        return out != null ? out : super.tabComplete(sender, alias, args);
    }
}
