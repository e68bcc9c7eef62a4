/*
 * Stand-in for the Paper API type AsyncChatEvent: a player's chat line, fired off the main thread.
 * If nobody cancels it, the line goes to every online player. Not the real server's code.
 */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player chats. */
public class AsyncChatEvent extends Event implements Cancellable {

    private final Player player;
    private final Component message;
    private boolean cancelled;

    /** {@code player} sent {@code message}. */
    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    /** The chatting player. */
    public Player getPlayer() {
        return player;
    }

    /** The message. */
    public Component message() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
