/*
 * Shows the last summary of an order draft before it is placed. If the item has a template, onOpen
 * loads a preview of how much would fill at once and what it would cost, then redraws. draw adds a
 * buy fee or a sell tax rate to the lore. The first confirm click closes the inventory and places
 * the order, and on success reopens the book only if the player is online with no other inventory
 * open. Cancel returns to the draft editor with the draft unchanged.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.engine.BookView;
import com.fendavel.market.paper.gui.Menu;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/** Final summary before placing: what the order would fill, what it costs. */
public final class ConfirmMenu extends Menu {

    private final Menus.Draft draft;
    /**
     * Empty when the item matches no template; no preview is then requested and the fill lines
     * never appear.
     */
    private final Optional<TemplateId> template;
    /**
     * Null until the preview arrives, and always null without a template.
     */
    private BookView.Preview preview;
    /** Only the first confirm click places the order. */
    private boolean submitting;

    public ConfirmMenu(final Menus menus, final Player player, final Menus.Draft draft) {
        super(menus, player, "confirm");
        this.draft = draft;
        this.template = this.rt.templates().find(draft.item());
    }

    @Override
    protected void onOpen() {
        if (this.template.isPresent()) {
            load(this.actions.preview(this.player, this.draft.side(), this.template.get(),
                    this.draft.price(), this.draft.quantity()), p -> {
                this.preview = p;
                redraw();
            });
        }
    }

    @Override
    protected void draw() {
        boolean buy = this.draft.side() == OrderSide.BUY;
        TagResolver[] tags = {
                Messages.component("side", this.msg.render(this.lang, buy
                        ? "orders.side-buy" : "orders.side-sell")),
                Messages.component("item", this.draft.item().displayName()),
                Messages.text("qty", this.draft.quantity()),
                money("price", this.draft.price()),
                money("total", this.draft.price().times(this.draft.quantity()))};
        List<Component> lore = new ArrayList<>(
                lines(buy ? "summary.lore-buy" : "summary.lore-sell", tags));
        // Fill lines are added only when part of the order would fill immediately.
        if (this.preview != null && this.preview.fillable() > 0L) {
            lore.addAll(lines("summary.fill", Messages.text("fill", this.preview.fillable()),
                    money("cost", this.preview.cost())));
        }
        if (this.preview != null && this.preview.crossesOwn()) {
            lore.addAll(lines("summary.own-cross"));
        }
        // Buys show a fee on the order total; sells show only the tax rate.
        if (buy) {
            Money fee = this.actions.buyFee(this.player,
                    this.draft.price().times(this.draft.quantity()));
            if (fee.minor() > 0L) {
                lore.addAll(lines("summary.fee", money("fee", fee)));
            }
        } else {
            int bps = this.actions.taxRate(this.player);
            if (bps > 0) {
                // The rate is in basis points shown as a percent: 250 becomes 2.50 and then "2.5",
                // and 100 becomes "1".
                lore.addAll(lines("summary.tax", Messages.text("rate",
                        BigDecimal.valueOf(bps, 2).stripTrailingZeros().toPlainString())));
            }
        }
        this.layout.button("summary").ifPresent(b -> set(b.slot(),
                this.menus.icons().ofItem(this.draft.item(), 1, lore), null));
        button("confirm", c -> submit(), tags);
        // Cancel goes back to the editor with the same draft.
        button("cancel", c -> this.menus.openCreate(this.player, this.draft), tags);
    }

    private void submit() {
        // Guards against repeated confirm clicks placing the order more than once.
        if (this.submitting) {
            return;
        }
        this.submitting = true;
        // Closing first makes the CRAFTING check below tell whether the player has opened another
        // inventory while the order was placed.
        this.player.closeInventory();
        this.actions.place(this.player, this.draft.side(), this.draft.item(),
                this.draft.quantity(), this.draft.price()).thenAccept(ok -> {
            // The book reopens only on success, for a player still online whose open view is their
            // own inventory.
            if (ok && this.player.isOnline()
                    && this.player.getOpenInventory().getType()
                    == InventoryType.CRAFTING) {
                this.menus.openBook(this.player, this.draft.item());
            }
        });
    }
}
