/*
 * Shows one item's order book. The item is cloned down to a single unit and resolved to a market
 * template. onOpen loads depth for that template, sized to how many level slots the layout has,
 * and a template-less item gets an empty book instead. draw renders navigation, an item summary
 * with the best prices, clickable ask and bid levels that open a prefilled order draft, buy/sell
 * draft buttons, and, only when a template exists, instant buy and sell.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.engine.BookView;
import com.fendavel.market.core.service.AmountParser;
import com.fendavel.market.core.service.ValidationCode;
import com.fendavel.market.paper.action.MarketActions;
import com.fendavel.market.paper.gui.Menu;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** One item's page: depth both sides, place and instant-trade. */
public final class BookMenu extends Menu {

    /**
     * A single-unit copy, used for the icon, for drafts and as the reference stack in owned.
     */
    private final ItemStack item;
    /**
     * Empty when the item matches no template; no depth is then requested and instant trade is
     * hidden.
     */
    private final Optional<TemplateId> template;
    /**
     * Null until depth arrives, which draw shows as the loading placeholder.
     */
    private MarketActions.Book book;

    public BookMenu(final Menus menus, final Player player, final ItemStack item) {
        super(menus, player, "book");
        this.item = item.clone();
        this.item.setAmount(1);
        this.template = this.rt.templates().find(this.item);
    }

    @Override
    protected TagResolver[] titleResolvers() {
        return new TagResolver[]{Messages.component("item", this.item.displayName())};
    }

    @Override
    protected void onOpen() {
        if (this.template.isEmpty()) {
            // An empty book lets draw move past the loading state and show the empty placeholder.
            this.book = new MarketActions.Book(List.of(), List.of());
            redraw();
            return;
        }
        // Request as many depth levels as the layout can show on either side.
        int levels = Math.max(this.layout.group("asks").size(), this.layout.group("bids").size());
        // The result is stored and the menu redrawn once the load delivers it.
        load(this.actions.book(this.player, this.template.get(), levels), b -> {
            this.book = b;
            redraw();
        });
    }

    private Optional<Money> best(final List<BookView.DepthLevel> side) {
        // The first level of a side is taken as its best price, so each side is read best-first.
        return side.isEmpty() ? Optional.empty() : Optional.of(side.get(0).price());
    }

    @Override
    protected void draw() {
        // Back goes to the browse list with no search, at page 0.
        button("back", c -> this.menus.openBrowse(this.player, null, 0));
        // Refresh opens a fresh book menu for the same item, which loads depth again.
        button("refresh", c -> this.menus.openBook(this.player, this.item));
        if (this.book == null) {
            button("loading", null);
            return;
        }
        Optional<Money> bestAsk = best(this.book.asks());
        Optional<Money> bestBid = best(this.book.bids());
        // The item summary is drawn only if the layout defines an item button.
        this.layout.button("item").ifPresent(b -> set(b.slot(),
                this.menus.icons().ofItem(this.item, 1, lines("item.lore",
                        price("best-ask", bestAsk), price("best-bid", bestBid))), null));
        // Clicking an ask opens a BUY draft and clicking a bid opens a SELL draft, each at that
        // level's price.
        levels(this.book.asks(), this.layout.group("asks"), "ask", OrderSide.BUY);
        levels(this.book.bids(), this.layout.group("bids"), "bid", OrderSide.SELL);
        // Without any depth, the draft starts at the minimum unit price.
        Money fallback = this.rt.limitsFor(this.item.getType()).minUnitPrice();
        // The buy price prefers the best ask, then the best bid, then the minimum: with no asks
        // and a best bid of 5.00 the draft starts at 5.00.
        button("buy", c -> this.menus.openCreate(this.player, new Menus.Draft(this.item,
                OrderSide.BUY, 1L, bestAsk.or(() -> bestBid).orElse(fallback))));
        button("sell", c -> this.menus.openCreate(this.player, new Menus.Draft(this.item,
                OrderSide.SELL, 1L, bestBid.or(() -> bestAsk).orElse(fallback))));
        if (this.template.isPresent()) {
            TemplateId t = this.template.get();
            button("buy-now", c -> askBuyNow(t),
                    price("best-ask", bestAsk));
            button("sell-now", c -> {
                // Held quantity is recounted at click time, so it can differ from the held count
                // shown in the lore when the page was drawn.
                long held = owned();
                if (held <= 0L) {
                    this.msg.send(this.player, "instant.none-held",
                            Messages.component("item", this.item.displayName()));
                    return;
                }
                this.menus.openInstant(this.player, this.item, t, OrderSide.SELL, held);
            }, price("best-bid", bestBid), Messages.text("held", owned()));
        }
        // The empty marker is added alongside the other buttons when both sides have no depth.
        if (this.book.asks().isEmpty() && this.book.bids().isEmpty()) {
            button("empty", null);
        }
    }

    /** Instant buying needs a quantity first. */
    private void askBuyNow(final TemplateId t) {
        // Prompts with "1" as the default; cancelling reopens the book.
        this.menus.input(this.player, "menu.prompt.instant-quantity", "1", text -> {
            AmountParser.Result<Long> q = AmountParser.parseQuantity(text);
            // A parsed but non-positive quantity is reported as QUANTITY_INVALID, a parse failure
            // with the parser's own code, and the book reopens in both cases.
            if (q.isOk() && q.value() > 0L) {
                this.menus.openInstant(this.player, this.item, t, OrderSide.BUY, q.value());
                return;
            }
            this.actions.validation(this.player, q.isOk()
                    ? ValidationCode.QUANTITY_INVALID : q.error());
            this.menus.openBook(this.player, this.item);
        }, () -> this.menus.openBook(this.player, this.item));
    }

    /** Counts the matching items in the player's storage slots. */
    private long owned() {
        long n = 0L;
        // Only main storage slots are counted, not armour or off-hand.
        for (ItemStack s : this.player.getInventory().getStorageContents()) {
            // isSimilar matches item data while ignoring stack size, so partial stacks all add up.
            if (s != null && s.isSimilar(this.item)) {
                n += s.getAmount();
            }
        }
        return n;
    }

    private void levels(final List<BookView.DepthLevel> levels, final List<Integer> slots,
                        final String kind, final OrderSide clickSide) {
        // The layout may override the pane material; asks default to red and bids to lime.
        Material material = this.layout.icon(kind, kind.equals("ask")
                ? Material.RED_STAINED_GLASS_PANE : Material.LIME_STAINED_GLASS_PANE);
        for (int i = 0; i < slots.size() && i < levels.size(); i++) {
            BookView.DepthLevel l = levels.get(i);
            TagResolver[] tags = {money("price", l.price()), Messages.text("qty", l.quantity()),
                    Messages.text("orders", l.orders()), Messages.text("own", l.ownQuantity())};
            // Copied into a new list so the own-order lines can be appended.
            List<Component> lore = new ArrayList<>(lines(kind + ".lore", tags));
            // Own-order lines appear only at levels where the player has quantity resting.
            if (l.ownQuantity() > 0L) {
                lore.addAll(lines("own.lore", tags));
            }
            // The draft quantity is the level size clamped to 1..maxQuantityPerOrder: a level of
            // 500 with a cap of 64 gives 64, and a level of 0 gives 1.
            long qty = Math.max(1L, Math.min(l.quantity(), this.rt.settings().limits()
                    .maxQuantityPerOrder()));
            set(slots.get(i), this.menus.icons().of(material, text(kind + ".name", tags), lore),
                    c -> this.menus.openCreate(this.player,
                            new Menus.Draft(this.item, clickSide, qty, l.price())));
        }
    }

    private TagResolver price(final String name, final Optional<Money> price) {
        // A missing price fills the tag with the "none" text.
        return price.map(p -> money(name, p))
                .orElseGet(() -> Messages.component(name, text("none")));
    }
}
