/*
 * Stand-in for the Bukkit API type CommandSender: anyone who can run commands and receive
 * messages (a player or the console). It is an Adventure Audience, so sendMessage(Component)
 * works. Not the real server's code.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** A sender of commands and receiver of messages. */
public interface CommandSender extends Audience {

    /** The sender's name ("CONSOLE" for the console). */
    String getName();

    /** Receives a chat message. */
    @Override
    void sendMessage(Component message);

    /** Whether the sender has the permission node. */
    boolean hasPermission(String node);

    /** Whether the node is explicitly set for this sender (not merely a default). */
    boolean isPermissionSet(String node);
}
