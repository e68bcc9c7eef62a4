/*
 * Stand-in server part: the command registry. Commands are found by name, alias or
 * "prefix:name", ignoring case. dispatch runs "label args..." for a sender; tabComplete answers
 * for the last word of a partly typed line (a trailing space means an empty last word).
 */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** The command registry. */
public final class StandInCommandMap implements CommandMap {

    private final StandInServer server;
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    StandInCommandMap(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = lower(fallbackPrefix.trim());
        boolean free = known.putIfAbsent(lower(command.getName()), command) == null;
        known.putIfAbsent(prefix + ":" + lower(command.getName()), command);
        for (String alias : command.getAliases()) {
            known.putIfAbsent(lower(alias), command);
            known.putIfAbsent(prefix + ":" + lower(alias), command);
        }
        return free;
    }

    /** The command registered under this label, or null. */
    public Command getCommand(String label) {
        return known.get(lower(label));
    }

    /** Runs a command line without its slash; false when the command is unknown. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        Command command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, parts[0], args);
        } catch (RuntimeException e) {
            server.logger().log(Level.SEVERE, "Command '" + line + "' failed", e);
            sender.sendMessage(Component.text(
                    "An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** Completions for the last word of a command line without its slash. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            String typed = lower(parts[0]);
            return known.keySet().stream().filter(k -> !k.contains(":") && k.startsWith(typed))
                    .sorted().toList();
        }
        Command command = getCommand(parts[0]);
        if (command == null) {
            return List.of();
        }
        try {
            return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            server.logger().log(Level.SEVERE, "Tab completion of '" + line + "' failed", e);
            return List.of();
        }
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
