/*
 * Collects one line of typed text through an anvil menu and hands it to a callback, keeping at
 * most one session per player in a concurrent map. ask builds a free-standing anvil view, puts a
 * paper in the left slot and registers the session. onPrepare keeps a paper result that shows the
 * typed text. A click on the result slot removes the session and schedules close plus onAnswer,
 * closing without that schedules onCancel, and quitting only discards. Every handler first matches
 * the event's view against the stored session, and all slots are emptied on exit.
 */
package com.fendavel.market.paper.gui;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Amount entry through an anvil inventory: a renamable item in the left slot and
 * a "confirm" result.
 */
public final class AnvilPrompt implements Listener {

    /** Top-inventory slots of an anvil; 2 is the result slot, click target. */
    private static final int RESULT_SLOT = 2;

    private final JavaPlugin plugin;

    /**
     * @param view      the open anvil; the top inventory is ours to fill
     * @param initial   the text on the left slot before the player has typed
     * @param onAnswer  invoked (on the main thread) with the typed text
     * @param onCancel  invoked (on the main thread) when the GUI is closed instead
     */
    private record Session(AnvilView view, String initial, Component confirmHint,
            Consumer<String> onAnswer, Runnable onCancel) {}

    /**
     * Whoever removes an entry with remove(key, value) owns its callbacks, which keeps confirm and
     * close from both firing for one session.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /** Once flipped the prompt declines every request, so callers fall back to chat. */
    private volatile boolean broken;

    public AnvilPrompt(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens an anvil and asks the player to type an amount.
     *
     * @return {@code true} when the prompt opened; {@code false} when anvils are
     *         not supported on this server, so the caller should ask over chat
     */
    public boolean ask(Player player, Component title, String initial,
                       List<Component> hint, Component confirmHint,
                       Consumer<String> onAnswer, Runnable onCancel) {
        // Once set, the flag is never cleared, so after one failed build later prompts are not
        // retried.
        if (broken) {
            return false;
        }

        AnvilView view;
        try {
            // The builder calls all sit inside the try. Missing view-builder types
            // surface as a LinkageError, and an unexpected view type surfaces as a
            // ClassCastException, and both are caught below.
            view = MenuType.ANVIL.builder()
                    .title(title)
                    // Not attached to a placed anvil block: there is none here.
                    .checkReachable(false)
                    .build(player);
        } catch (RuntimeException | LinkageError e) {
            // The prompt must never be the thing that breaks the whole GUI flow.
            broken = true;
            plugin.getLogger().log(Level.WARNING,
                    "Anvil input is not available on this server version; using chat input", e);
            return false;
        }

        ItemStack paper = new ItemStack(Material.PAPER);
        ItemMeta meta = paper.getItemMeta();
        meta.displayName(Component.text(initial));
        meta.lore(hint);
        paper.setItemMeta(meta);
        view.getTopInventory().setItem(0, paper);

        // A previous session for the same player is replaced and its view emptied. Its onCancel is
        // not run, and because it is no longer in the map, closing its view later matches nothing.
        Session old = sessions.put(player.getUniqueId(),
                new Session(view, initial, confirmHint, onAnswer, onCancel));
        if (old != null) {
            clear(old.view());
        }
        view.open();
        return true;
    }

    // ---- session lookup -----------------------------

    // Every handler checks first: an anvil can be open for reasons the market did
    // not start. Only our own view reaches onAnswer.

    private Session sessionOf(InventoryView view, UUID player) {
        Session s = sessions.get(player);
        if (s == null) {
            return null;
        }
        // A match is either the same view object or a view sharing its top inventory; any other
        // anvil yields null.
        return view == s.view() || view.getTopInventory() == s.view().getTopInventory() ? s : null;
    }

    private static void clear(AnvilView view) {
        // Slots 0 through RESULT_SLOT inclusive: both inputs and the result.
        for (int i = 0; i <= RESULT_SLOT; i++) {
            view.getTopInventory().setItem(i, null);
        }
    }

    // ---- events --------------------------------------------------------

    /**
     * Fixes the result: taking it is what finishes the rename, and without a
     * result there is nothing to take.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepare(PrepareAnvilEvent event) {
        Session s = sessionOf(event.getView(), event.getView().getPlayer().getUniqueId());
        if (s == null) {
            return;
        }
        // getRenameText may be null before anything is typed, and the initial text stands in then,
        // so the result always carries a name.
        String text = event.getView().getRenameText();
        ItemStack result = new ItemStack(Material.PAPER);
        ItemMeta meta = result.getItemMeta();
        meta.displayName(Component.text(text == null ? s.initial() : text));
        meta.lore(List.of(s.confirmHint()));
        result.setItemMeta(meta);
        // Runs at HIGHEST, so this result and the zero cost override what earlier listeners set,
        // and confirming costs no levels.
        event.setResult(result);
        event.getView().setRepairCost(0);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Session s = sessionOf(event.getView(), player.getUniqueId());
        if (s == null) {
            return;
        }
        // Runs at LOWEST and cancels every click in our view, in either inventory, so nothing is
        // picked up or moved in; only the result slot goes on.
        event.setCancelled(true);
        if (event.getRawSlot() != RESULT_SLOT) {
            return;
        }

        String text = s.view().getRenameText();
        // A typed " 250 " becomes "250", while a null rename falls back to the untrimmed initial
        // text.
        String answer = text == null ? s.initial() : text.trim();

        // Removing the session is the single hand-off, so a second click cannot
        // confirm the prompt twice.
        if (!sessions.remove(player.getUniqueId(), s)) {
            return;
        }
        // Emptied before the view closes; the close handler then finds no session and runs no
        // cancel.
        clear(s.view());

        // Deferred to the next tick rather than done inside the click event. The close comes
        // first, so onAnswer may open another menu.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            player.closeInventory();
            s.onAnswer().accept(answer);
        });
    }

    /**
     * Drags aiming at the top inventory would otherwise place the item in the
     * anvil directly; cancelling a click does not cancel a drag.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (sessionOf(event.getView(), event.getWhoClicked().getUniqueId()) != null) {
            event.setCancelled(true);
        }
    }

    /** Closing without confirming is a cancel. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        Session s = sessionOf(event.getView(), id);
        if (s == null) {
            return;
        }
        // Our item must not survive anywhere: parking it back in the player's
        // inventory would leak one on every close.
        clear(s.view());
        // remove(id, s) succeeds only if confirm has not already taken the session, and onCancel
        // is skipped when the player is no longer valid.
        if (sessions.remove(id, s) && event.getPlayer().isValid()) {
            // Reopening the previous menu from inside InventoryCloseEvent is not
            // allowed, so every callback is deferred by a tick.
            plugin.getServer().getScheduler().runTask(plugin, s.onCancel());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Quitting drops the session and empties the view, and no callback runs.
        Session s = sessions.remove(event.getPlayer().getUniqueId());
        if (s != null) {
            clear(s.view());
        }
    }
}
