/*
 * Stand-in server part: the console as a command sender. It has every permission; what it is sent
 * prints as "[console] <plain text>".
 */
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.ConsoleCommandSender;

/** The server console. */
public final class StandInConsole implements ConsoleCommandSender {

    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        server.output().line("[console] " + text.replace("\n", "\n[console] "));
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public boolean isPermissionSet(String node) {
        return true;
    }
}
