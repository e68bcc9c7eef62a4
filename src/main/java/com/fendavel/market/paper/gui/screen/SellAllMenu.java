/*
 * Builds a sell-everything confirmation from the player's inventory storage slots. On open it
 * totals the held amount of each marketable template and asks for an instant sell quote for each
 * one. It keeps only the templates the market can take at least part of. The draw shows a
 * thumbnail per kept template plus a summary. Confirming closes the inventory and sends the sell
 * orders one after another. Each order uses its quoted fill amount and worst price, and sending
 * stops at the end of the list or when the player goes offline.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.engine.BookView;
import com.fendavel.market.paper.gui.Menu;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Confirmation screen for selling every marketable stack in storage.
 * The sale runs one instant sell order per template, with the previewed worst
 * fill as the worst accepted price.
 */
public final class SellAllMenu extends Menu {

    /**
     * One row per template: a sample stack for the icon, the total held across all slots, and the
     * quote for selling all of it.
     */
    private record Entry(TemplateId template, ItemStack sample, long held, BookView.Preview quote) {}

    /**
     * Stays null until the quotes load; draw shows a loading state while it is null.
     */
    private List<Entry> entries;
    /**
     * Set once on confirm and never cleared, so one instance of this menu submits at most once.
     */
    private boolean submitting;

    public SellAllMenu(Menus menus, Player player) {
        super(menus, player, "sell-all");
    }

    @Override
    protected void onOpen() {
        // group the storage contents by template
        Map<TemplateId, Long> held = new LinkedHashMap<>();
        // Keeps the first stack seen for each template as its icon. Insertion order fixes the
        // order in which templates are quoted, shown and sold.
        Map<TemplateId, ItemStack> samples = new LinkedHashMap<>();
        for (ItemStack s : player.getInventory().getStorageContents()) {
            if (s == null || s.getType().isAir()) {
                continue;
            }
            Optional<TemplateId> t = rt.templates().find(s);
            // Skips stacks that match no template or that the filter refuses.
            if (t.isEmpty() || rt.filter().refusal(s).isPresent()) {
                continue;
            }
            // Counts add up across stacks; for example, stacks of 64 and 10 of the same template
            // give 74.
            held.merge(t.get(), (long) s.getAmount(), Long::sum);
            samples.putIfAbsent(t.get(), s);
        }
        List<CompletableFuture<Entry>> quotes = new ArrayList<>();
        // Sends one quote request per template, for its full held count.
        held.forEach((template, count) -> quotes.add(
                actions.instantQuote(player, OrderSide.SELL, template, count)
                        .thenApply(q -> new Entry(template, samples.get(template),
                                count, q))));
        // allOf waits for every quote, so the join calls below find completed futures. Entries
        // that can fill nothing or have no worst price are dropped, which lets draw and sellNext
        // call worstPrice().get().
        load(CompletableFuture.allOf(quotes.toArray(CompletableFuture[]::new))
                .thenApply(v -> quotes.stream().map(CompletableFuture::join)
                        .filter(e -> e.quote().fillable() > 0
                                && e.quote().worstPrice().isPresent())
                        .toList()), list -> {
                    entries = list;
                    redraw();
                });
    }

    @Override
    protected void draw() {
        button("cancel", c -> menus.openMain(player));
        if (entries == null) {
            button("loading", null);
            return;
        }
        if (entries.isEmpty()) {
            button("empty", null);
            return;
        }
        List<Integer> slots = layout.group("items");
        // The totals cover every entry, including entries beyond the available thumbnail slots.
        Money total = Money.ZERO;
        long items = 0;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            total = total.plus(e.quote().cost());
            items += e.quote().fillable();
            // preview thumbnails only: never more than one stack's worth, and the lore
            // carries the real quantity (the actual action happens below, keyed by
            // template, not by this itemstack)
            if (i < slots.size()) {
                // Shared by the main lore lines and the partial lore lines.
                TagResolver[] tags = {
                        Messages.text("qty", e.quote().fillable()),
                        Messages.text("held", e.held()),
                        money("total", e.quote().cost()),
                        money("worst", e.quote().worstPrice().get())
                };
                List<net.kyori.adventure.text.Component> lore =
                        new ArrayList<>(lines("entry.lore", tags));
                // Shown when the market can take fewer than the player holds, so only part of the
                // stock will sell.
                if (e.quote().fillable() < e.held()) {
                    lore.addAll(lines("entry.partial", tags));
                }
                set(slots.get(i), menus.icons().ofItem(e.sample(),
                        (int) Math.min(64, e.quote().fillable()), lore), null);
            }
        }
        TagResolver[] sum = {
                Messages.text("kinds", entries.size()),
                Messages.text("qty", items),
                money("total", total)
        };
        button("summary", null, sum);
        // The summary and confirm buttons get the same tags, so both show the same totals.
        button("confirm", c -> submit(), sum);
    }

    private void submit() {
        // Ignores a second confirm, and a confirm made before the quotes have loaded.
        if (submitting || entries == null || entries.isEmpty()) {
            return;
        }
        submitting = true;
        player.closeInventory();
        // Works on a copy, so a later change to entries cannot alter the sale in progress.
        sellNext(new ArrayList<>(entries), 0);
    }

    private void sellNext(List<Entry> list, int index) {
        // Stops once every entry has been sent or when the player has gone offline.
        if (index >= list.size() || !player.isOnline()) {
            return;
        }
        Entry e = list.get(index);
        // The orders run in a chain: the next one is sent only after this one completes, whatever
        // its result.
        actions.instant(player, OrderSide.SELL, e.template(), e.quote().fillable(),
                e.quote().worstPrice().get())
                .thenAccept(ok -> sellNext(list, index + 1));
    }
}
