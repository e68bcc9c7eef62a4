/*
 * Keeps an immutable snapshot of market quotes and per-player order stats, rebuilt on a timer, so
 * placeholder requests never wait on the engine or the database. Each refresh has two phases.
 * First, Bukkit-only data is collected on the main thread: which templates are plain vanilla
 * items, each online player's order limit, and the frozen flag. Then an engine job turns engine
 * summaries and one transaction into a Snapshot. The volatile current field is replaced only after
 * a successful job, so readers see either the old or the new snapshot whole.
 */
package com.fendavel.market.paper.integration;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.engine.BookView;
import com.fendavel.market.paper.MarketRuntime;
import com.fendavel.market.paper.action.MarketActions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Snapshot cache for {@link MarketPlaceholderExpansion}. Main-thread data
 * (plain item keys, order limits, frozen state) is gathered on the refresh
 * tick; market and player numbers are then collected on the engine.
 */
public final class PlaceholderSnapshots {

    private final MarketRuntime rt;
    private final MarketActions actions;

    /**
     * Starts as EMPTY, so requests made before the first refresh completes get the none text or 0.
     */
    private volatile PlaceholderValues.Snapshot current = PlaceholderValues.Snapshot.EMPTY;
    private volatile boolean running;
    private BukkitTask task;

    public PlaceholderSnapshots(MarketRuntime rt, MarketActions actions) {
        this.rt = rt;
        this.actions = actions;
    }

    public PlaceholderValues.Snapshot current() {
        return current;
    }

    /** Starts the repeating refresh task, replacing any running one. */
    public void start() {
        stop();
        // Converts seconds to server ticks at 20 per second, so 5 seconds gives a 100-tick period.
        // The first run is delayed 20 ticks.
        long ticks = rt.settings().placeholderRefreshSeconds() * 20L;
        task = Bukkit.getScheduler().runTaskTimer(rt.plugin(), this::refresh, 20L, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void refresh() {
        // Skips this tick while an earlier engine job is still pending, before the runtime has
        // loaded, or in safe mode. The previous snapshot then stays current.
        if (running || !rt.isLoaded() || rt.safeMode().isActive()) return;
        // thread-confined: default-NBT check happens here on the main thread,
        // once per template - results cached into plain below, never
        // re-checked on the engine thread or per placeholder call.
        Map<TemplateId, String> plain = new HashMap<>();
        for (TemplateId id : rt.templates().all()) {
            ItemStack stack = rt.templates().stack(id, 1);
            // A template counts as plain only when its one-item stack is similar to a fresh stack
            // of the same material. Only plain templates get a namespaced material key, which is
            // how placeholders name items.
            if (stack.isSimilar(new ItemStack(stack.getType()))) plain.put(id, stack.getType().getKey().toString());
        }
        Map<UUID, Integer> limits = new HashMap<>();
        // This map's UUIDs also decide which players receive stats in the snapshot, so players who
        // join after this point are absent until the next refresh.
        for (Player p : Bukkit.getOnlinePlayers()) limits.put(p.getUniqueId(), actions.orderLimit(p));
        boolean frozen = rt.isFrozen();
        // Set just before the handoff and cleared in whenComplete whether the job succeeds or
        // fails.
        running = true;
        rt.onEngine(() -> {
            Map<String, PlaceholderValues.ItemQuote> items = new HashMap<>();
            for (BookView.MarketSummary s : rt.engine().summaries()) {
                String key = plain.get(s.template());
                // Summaries for templates without a plain key are dropped, so those items never
                // appear in item placeholders.
                if (key != null) items.put(key, new PlaceholderValues.ItemQuote(
                        s.bestBid(), s.bestAsk(), s.bidQuantity(), s.askQuantity()));
            }
            // Mailbox and order counts for every listed player are read inside a single
            // transaction on connection c.
            Map<UUID, PlaceholderValues.PlayerStats> players = rt.tx().inTransaction(c -> {
                Map<UUID, PlaceholderValues.PlayerStats> out = new HashMap<>();
                for (Map.Entry<UUID, Integer> e : limits.entrySet()) {
                    PlayerId id = new PlayerId(e.getKey());
                    out.put(e.getKey(), new PlaceholderValues.PlayerStats(
                            rt.journal().availableFor(c, id).size(),
                            rt.ledger().countActiveOrders(c, id),
                            e.getValue()));
                }
                return out;
            });
            // Map.copyOf produces unmodifiable maps before the snapshot is published to other
            // threads.
            return new PlaceholderValues.Snapshot(Map.copyOf(items), Map.copyOf(players), frozen);
        }).whenComplete((snap, error) -> {
            running = false;
            // On failure the previous snapshot is kept and only a warning is logged.
            if (error != null)
                rt.plugin().getLogger().log(Level.WARNING, "Could not refresh placeholder values", error);
            else
                current = snap;
        });
    }
}
