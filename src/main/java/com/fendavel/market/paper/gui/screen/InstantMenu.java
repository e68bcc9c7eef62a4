/*
 * Confirms an instant buy or sell of one template at market price, opened from the book's
 * buy-now and sell-now and from the bare sell command. On open it loads the quote for the wanted
 * quantity and redraws: how much of it fills now, what that costs and the worst unit price the
 * sweep reaches. When nothing can fill it says so and offers no confirm. The first confirm click
 * closes the inventory and trades the quoted quantity with the worst price as the limit.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.engine.BookView;
import com.fendavel.market.paper.gui.Menu;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Buy or sell now at market price, after showing the quote. */
public final class InstantMenu extends Menu {

    /** The item as passed in, for the icon and the way back to its book. */
    private final ItemStack item;
    /** The market traded in. */
    private final TemplateId template;
    /** BUY to buy now, SELL to sell now. */
    private final OrderSide side;
    /** The quantity asked for; the quote may fill less. */
    private final long wanted;
    /** Null until the quote arrives, which draw shows as loading. */
    private BookView.Preview quote;
    /** Only the first confirm click trades. */
    private boolean submitting;

    /** The instant trade of up to {@code wanted} units of a template on one side. */
    public InstantMenu(Menus menus, Player player, ItemStack item, TemplateId template,
                       OrderSide side, long wanted) {
        super(menus, player, "instant");
        this.item = item;
        this.template = template;
        this.side = side;
        this.wanted = wanted;
    }

    @Override
    protected void onOpen() {
        load(actions.instantQuote(player, side, template, wanted), q -> {
            quote = q;
            redraw();
        });
    }

    @Override
    protected void draw() {
        button("back", c -> menus.openBook(player, item));
        if (quote == null) {
            button("loading", null);
            return;
        }
        TagResolver itemTag = Messages.component("item", item.displayName());
        // The worst price is empty exactly when nothing is fillable; both mean no trade.
        if (quote.fillable() <= 0L || quote.worstPrice().isEmpty()) {
            button("empty", null, itemTag);
            return;
        }
        TagResolver[] tags = {
                Messages.component("side", msg.render(lang,
                        side == OrderSide.BUY ? "orders.side-buy" : "orders.side-sell")),
                itemTag,
                Messages.text("fill", quote.fillable()),
                Messages.text("wanted", wanted),
                money("cost", quote.cost()),
                money("worst", quote.worstPrice().get())};
        layout.button("summary").ifPresent(b -> set(b.slot(), menus.icons().ofItem(item,
                (int) Math.min(64, quote.fillable()), lines("summary.lore", tags)), null));
        button("confirm", c -> submit(), tags);
    }

    /** Closes the inventory and trades the quoted fill within the quoted worst price. */
    private void submit() {
        if (submitting || quote == null || quote.worstPrice().isEmpty()) {
            return;
        }
        submitting = true;
        player.closeInventory();
        actions.instant(player, side, template, quote.fillable(), quote.worstPrice().get());
    }
}
