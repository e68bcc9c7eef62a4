/*
 * A hub screen with buttons leading to the other market screens, the language choice and close. On
 * open it fetches the player's mailbox rows once, then redraws with their count. Until that count
 * arrives, the mailbox button shows an ellipsis.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.paper.gui.Menu;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;

import org.bukkit.entity.Player;

/** The hub. The mailbox count is fetched once on open. */
public final class MainMenu extends Menu {

    /**
     * A negative value means the count has not loaded yet.
     */
    private int mailboxCount = -1;

    public MainMenu(Menus menus, Player player) {
        super(menus, player, "main");
    }

    @Override
    protected void onOpen() {
        load(actions.mailbox(player), rows -> {
            mailboxCount = rows.size();
            redraw();
        });
    }

    @Override
    protected void draw() {
        button("browse", c -> menus.openBrowse(player, null, 0));
        button("create", c -> menus.openCatalog(player, null, 0));
        button("orders", c -> menus.openOrders(player, 0));
        button("history", c -> menus.openHistory(player, null, 0));
        button("mailbox", c -> menus.openMailbox(player, 0),
                Messages.text("count", mailboxCount < 0 ? "…" : String.valueOf(mailboxCount)));
        button("language", c -> menus.openLanguage(player),
                Messages.text("language", msg.raw(lang, "language-name")));
        button("close", c -> player.closeInventory());
        // Drawn only while safe mode is active; the null action makes the button a plain label.
        if (rt.safeMode().isActive()) {
            // non-interactive banner
            button("safe-mode", null);
        }
    }
}
