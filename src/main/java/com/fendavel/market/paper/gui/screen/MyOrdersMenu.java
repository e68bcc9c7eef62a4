/*
 * A paged list of the player's active orders. Each entry shows the amount left, the fill
 * percentage and what the order is holding back. A plain click opens the edit screen, and a
 * shift-click cancels the order. After a cancel, the list reopens on the same page if the menu is
 * still shown.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.gui.PagedMenu;
import com.fendavel.market.paper.i18n.Messages;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** The player's own resting orders; shift-click cancels, otherwise edit. */
public final class MyOrdersMenu extends PagedMenu<JdbcLedger.OrderRow> {

    public MyOrdersMenu(Menus menus, Player player, int page) {
        super(menus, player, "orders", page);
    }

    @Override
    protected void onOpen() {
        load(actions.activeOrders(player), this::show);
    }

    @Override
    protected void drawControls() {
        button("back", c -> menus.openMain(player));
        button("refresh", c -> menus.openOrders(player, page));
    }

    @Override
    protected ItemStack icon(JdbcLedger.OrderRow o) {
        boolean buy = o.side() == OrderSide.BUY;
        // The unfilled part of the order; for example, quantity 100 with 30 filled leaves 70.
        long remaining = o.quantity() - o.filled();
        // A whole percent rounded down by integer division: 30 of 100 gives 30, and 1 of 3 gives
        // 33. The 100L keeps the multiplication in long arithmetic.
        int percent = (int) (o.filled() * 100L / o.quantity());
        ItemStack base = rt.templates().has(o.template())
                ? rt.templates().stack(o.template(), 1)
                : new ItemStack(Material.BARRIER);
        // The stack size is capped at 64 for display, while the lore gives the exact remaining
        // quantity.
        return menus.icons().ofItem(base, (int) Math.min(remaining, 64),
                lines("entry",
                        Messages.text("id", o.id()),
                        Messages.component("side", msg.render(lang,
                                buy ? "orders.side-buy" : "orders.side-sell")),
                        Messages.text("remaining", remaining),
                        Messages.text("qty", o.quantity()),
                        Messages.text("filled", o.filled()),
                        Messages.text("percent", percent),
                        money("price", o.unitPrice()),
                        buy ? money("reserved", o.unitPrice().times(remaining))
                                : Messages.text("reserved", remaining)));
    }

    @Override
    protected void pick(JdbcLedger.OrderRow o, ClickType click) {
        // Any click without shift, left or right, opens the edit screen.
        if (!click.isShiftClick()) {
            menus.openEdit(player, o);
            return;
        }
        actions.cancel(player, o.id()).thenAccept(ok -> {
            if (isShown()) {
                menus.openOrders(player, page);
            }
        });
    }
}
