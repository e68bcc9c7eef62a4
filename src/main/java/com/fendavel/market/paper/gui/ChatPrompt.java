/*
 * Waits for one chat line per player and routes it to an answer or a cancel callback. ask stores a
 * Pending under the player's UUID and schedules a timeout. offer claims that entry for a chat line
 * and runs the chosen callback on the next tick, while forget discards it silently. Each entry is
 * claimed by whichever of these removes it first.
 */
package com.fendavel.market.paper.gui;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One-shot amount prompts over chat.
 *
 * <p>The flow: arm a prompt for a player; the next chat line from them is their
 * answer. {@code cancel}/{@code iptal}/{@code vazgeç}/{@code vazgec} exits the flow.
 * Prompts time out so an abandoned one cannot be answered much later by a stray message.
 */
public final class ChatPrompt {

    /** How long a prompt waits for an answer: one minute. */
    private static final long TIMEOUT_TICKS = 60L * 20L;

    private final JavaPlugin plugin;

    /**
     * @param onAnswer runs on the scheduler (main thread) with the typed text
     * @param onCancel runs on the scheduler (main thread)
     */
    private record Pending(long token, Consumer<String> onAnswer, Runnable onCancel) {}

    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /** Tags a prompt so a stale timeout cannot cancel a prompt armed after it. */
    private long nextToken;

    public ChatPrompt(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Arms a prompt for {@code player}, replacing an earlier pending one. */
    public void ask(Player player, Consumer<String> onAnswer, Runnable onCancel) {
        // Each prompt gets a fresh token, and the timeout scheduled below captures this prompt's
        // own value.
        long token = ++nextToken;
        Pending old = pending.put(player.getUniqueId(),
                new Pending(token, onAnswer, onCancel));
        if (old != null) {
            // The replaced prompt's cancel runs immediately on the calling thread, not through the
            // scheduler.
            old.onCancel().run();   // the caller walked away from the earlier one
        }
        UUID id = player.getUniqueId();
        // After 1200 ticks the task cancels only an entry that still carries this token; a prompt
        // that was answered and re-armed in between has a newer token and is left alone.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Pending stale = pending.get(id);
            if (stale != null && stale.token() == token && pending.remove(id, stale)) {
                stale.onCancel().run();
            }
        }, TIMEOUT_TICKS);
    }

    public boolean isWaiting(UUID player) {
        return pending.containsKey(player);
    }

    /**
     * Offers a chat line from {@code player} as the answer. Returns true when a
     * prompt consumed it (the message then must not reach normal chat formatting).
     */
    boolean offer(UUID player, String line) {
        // Removing first means only one line can claim a prompt, and the later timeout finds
        // nothing.
        Pending p = pending.remove(player);
        if (p == null) {
            return false;
        }
        String text = line.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Cancel words are compared on the trimmed, lower-cased text, while onAnswer receives
            // the trimmed text with its case kept; " CANCEL " cancels.
            if (lower.equals("cancel") || lower.equals("iptal") || lower.equals("vazgeç") || lower.equals("vazgec")) {
                p.onCancel().run();
            } else {
                p.onAnswer().accept(text);
            }
        });
        return true;
    }

    /** Drops a player's pending prompt without running the cancel callback. */
    void forget(UUID player) {
        // Neither callback runs, and a pending timeout later finds no entry or a newer token and
        // does nothing.
        pending.remove(player);
    }
}
