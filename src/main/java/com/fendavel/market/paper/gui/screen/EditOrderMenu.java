/*
 * Changes one of the player's resting orders, opened from My orders with the order's current unit
 * price and nothing to add. It shows the order with the new price and the quantity to add, asks
 * for either through Menus.input and reopens itself with the typed value; a rejected entry is
 * explained and the screen reopens with the old values. The first confirm click sends the edit,
 * and My orders opens again once it completes if the player is still online.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.service.AmountParser;
import com.fendavel.market.core.service.ValidationCode;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.paper.gui.Menu;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A new price and a quantity to add for one resting order. */
public final class EditOrderMenu extends Menu {

    /** The order as loaded by My orders. */
    private final JdbcLedger.OrderRow order;
    /** The unit price the edit would set. */
    private final Money price;
    /** The quantity the edit would add; never negative, since the parser refuses a minus. */
    private final long add;
    /** Only the first confirm click sends the edit. */
    private boolean submitting;

    /** The edit screen for an order with the price and addition chosen so far. */
    public EditOrderMenu(Menus menus, Player player, JdbcLedger.OrderRow order, Money price,
                         long add) {
        super(menus, player, "edit");
        this.order = order;
        this.price = price;
        this.add = add;
    }

    /** The unfilled part of the order as loaded. */
    private long remaining() {
        return order.quantity() - order.filled();
    }

    @Override
    protected void draw() {
        long total = remaining() + add;
        TagResolver[] tags = {
                Messages.component("side", msg.render(lang,
                        order.side() == OrderSide.BUY ? "orders.side-buy" : "orders.side-sell")),
                Messages.component("item", rt.templates().name(order.template())),
                Messages.text("id", order.id()),
                Messages.text("remaining", remaining()),
                Messages.text("add", add),
                Messages.text("qty", total),
                money("old-price", order.unitPrice()),
                money("price", price),
                money("total", price.times(total))};
        button("back", c -> menus.openOrders(player, 0));
        ItemStack base = rt.templates().has(order.template())
                ? rt.templates().stack(order.template(), 1) : new ItemStack(Material.BARRIER);
        layout.button("item").ifPresent(b -> set(b.slot(),
                menus.icons().ofItem(base, 1, lines("item.lore", tags)), null));
        button("price", c -> menus.input(player, "menu.prompt.price", menus.plain(price),
                this::typedPrice, () -> reopen(price, add)), tags);
        button("add", c -> menus.input(player, "menu.prompt.quantity", String.valueOf(add),
                this::typedAdd, () -> reopen(price, add)), tags);
        button("confirm", c -> submit(), tags);
    }

    /** Takes a typed price, or explains why not and keeps the old one. */
    private void typedPrice(String text) {
        AmountParser.Result<Money> p = AmountParser.parseMoney(text, rt.settings().scale());
        if (!p.isOk()) {
            actions.validation(player, p.error());
        }
        reopen(p.isOk() ? p.value() : price, add);
    }

    /** Takes a typed quantity to add, or explains why not and keeps the old one. */
    private void typedAdd(String text) {
        AmountParser.Result<Long> q = AmountParser.parseQuantity(text);
        if (!q.isOk()) {
            actions.validation(player, q.error());
        }
        reopen(price, q.isOk() ? q.value() : add);
    }

    /** Reopens with the given values, or the old ones when the new total would overflow. */
    private void reopen(Money newPrice, long newAdd) {
        try {
            newPrice.times(remaining() + newAdd);
        } catch (ArithmeticException e) {
            actions.validation(player, ValidationCode.TOTAL_OVERFLOW);
            newPrice = price;
            newAdd = add;
        }
        new EditOrderMenu(menus, player, order, newPrice, newAdd).open();
    }

    /** Sends the edit with the new total of remaining plus added, then shows My orders. */
    private void submit() {
        if (submitting) {
            return;
        }
        submitting = true;
        actions.edit(player, order.id(), order.template(), order.side(), price,
                remaining() + add, add).thenAccept(ok -> {
                    if (player.isOnline()) {
                        menus.openOrders(player, 0);
                    }
                });
    }
}
