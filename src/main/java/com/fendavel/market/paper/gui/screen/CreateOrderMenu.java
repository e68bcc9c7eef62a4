/*
 * The order draft editor, opened from the book and from the confirm screen's cancel. It shows the
 * draft's item, side, quantity, price and total, toggles the side, and asks for a new quantity or
 * price through Menus.input. Every change reopens the editor with a new draft; a rejected entry is
 * explained and the editor reopens with the draft unchanged. Continue hands the draft to the
 * confirm screen and back returns to the item's book.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.service.AmountParser;
import com.fendavel.market.core.service.ValidationCode;
import com.fendavel.market.paper.gui.Menu;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;

/** Edits an order draft: side, quantity and price, then on to the confirm screen. */
public final class CreateOrderMenu extends Menu {

    /** The draft shown; never changed, every edit opens a new editor with a new draft. */
    private final Menus.Draft draft;

    /** An editor for the given draft. */
    public CreateOrderMenu(Menus menus, Player player, Menus.Draft draft) {
        super(menus, player, "create");
        this.draft = draft;
    }

    @Override
    protected void draw() {
        boolean buy = draft.side() == OrderSide.BUY;
        TagResolver[] tags = {
                Messages.component("side", msg.render(lang,
                        buy ? "orders.side-buy" : "orders.side-sell")),
                Messages.component("item", draft.item().displayName()),
                Messages.text("qty", draft.quantity()),
                money("price", draft.price()),
                money("total", draft.price().times(draft.quantity()))};
        button("back", c -> menus.openBook(player, draft.item()));
        // The item is display-only, drawn only when the layout has an item button.
        layout.button("item").ifPresent(b -> set(b.slot(),
                menus.icons().ofItem(draft.item(), 1, lines("item.lore", tags)), null));
        // Two options, so either click direction switches to the other side.
        choiceButton("side", null, List.of(msg.render(lang, "orders.side-buy"),
                        msg.render(lang, "orders.side-sell")), buy ? 0 : 1,
                c -> menus.openCreate(player, draft.withSide(draft.side().opposite())));
        button("quantity", c -> menus.input(player, "menu.prompt.quantity",
                String.valueOf(draft.quantity()), this::quantity,
                () -> menus.openCreate(player, draft)), tags);
        button("price", c -> menus.input(player, "menu.prompt.price", menus.plain(draft.price()),
                this::price, () -> menus.openCreate(player, draft)), tags);
        button("continue", c -> menus.openConfirm(player, draft), tags);
    }

    /** Applies a typed quantity; zero is refused like BookMenu's instant quantity. */
    private void quantity(String text) {
        AmountParser.Result<Long> q = AmountParser.parseQuantity(text);
        if (!q.isOk() || q.value() <= 0L) {
            actions.validation(player, q.isOk() ? ValidationCode.QUANTITY_INVALID : q.error());
            menus.openCreate(player, draft);
            return;
        }
        reopen(draft.withQuantity(q.value()));
    }

    /** Applies a typed price; its limits are checked when the order is placed. */
    private void price(String text) {
        AmountParser.Result<Money> p = AmountParser.parseMoney(text, rt.settings().scale());
        if (!p.isOk()) {
            actions.validation(player, p.error());
            menus.openCreate(player, draft);
            return;
        }
        reopen(draft.withPrice(p.value()));
    }

    /** Opens the editor on the next draft, or on this one when the next total would overflow. */
    private void reopen(Menus.Draft next) {
        try {
            next.price().times(next.quantity());
        } catch (ArithmeticException e) {
            actions.validation(player, ValidationCode.TOTAL_OVERFLOW);
            next = draft;
        }
        menus.openCreate(player, next);
    }
}
