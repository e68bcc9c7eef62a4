/*
 * Lists a player's pending payouts as a paged menu and lets them claim them. On open it fetches
 * the claimable rows and the rows under review together, keeps the claimable ones for the
 * claim-all button, and shows both lists with the claimable rows first. Clicking a row claims just
 * that row unless it is quarantined. All claims share one busy flag, so only one claim request is
 * in flight at a time. When a claim finishes, the mailbox reopens on the same page if the menu is
 * still shown.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.core.storage.jdbc.JdbcJournal;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.gui.PagedMenu;
import com.fendavel.market.paper.i18n.Messages;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Claim payouts; quarantined rows are shown but cannot be claimed here. */
public final class MailboxMenu extends PagedMenu<JdbcJournal.MailboxRow> {

    /**
     * Holds the claimable rows from the last load. It starts empty, so claim-all counts zero and
     * claims nothing until loading finishes.
     */
    private List<JdbcJournal.MailboxRow> available = List.of();
    /**
     * Set while a claim request is outstanding and cleared only in its completion callback.
     */
    private boolean busy;

    public MailboxMenu(Menus menus, Player player, int page) {
        super(menus, player, "mailbox", page);
    }

    @Override
    protected void onOpen() {
        // Both queries must finish before the menu is filled; thenCombine pairs their results into
        // one Loaded value.
        load(actions.mailbox(player)
                .thenCombine(actions.inReview(player), Loaded::new), d -> {
                    available = d.available();
                    // Copies the list so the review rows can be appended without changing the list
                    // kept in available.
                    List<JdbcJournal.MailboxRow> all = new ArrayList<>(d.available());
                    all.addAll(d.review());
                    show(all);
                });
    }

    private record Loaded(List<JdbcJournal.MailboxRow> available,
                          List<JdbcJournal.MailboxRow> review) {}

    @Override
    protected void drawControls() {
        button("back", c -> menus.openMain(player));
        // Passes the whole claimable list, which is empty before the load completes.
        button("claim-all", c -> claim(available), Messages.text("count", available.size()));
    }

    /**
     * Looks up a translated reason under mailbox.reasons.<reason>. When no language defines it,
     * the raw reason code is shown instead.
     */
    private String reasonText(String reason) {
        String key = "mailbox.reasons." + reason;
        return msg.has(lang, key) ? msg.raw(lang, key) : reason;
    }

    @Override
    protected ItemStack icon(JdbcJournal.MailboxRow r) {
        // Quarantined rows use the review name and lore, so the player sees that they are held.
        // Money rows also switch to a clock icon.
        boolean review = "QUARANTINED".equals(r.status());
        if ("MONEY".equals(r.kind())) {
            return menus.icons().of(layout.icon(review ? "review" : "money",
                            review ? Material.CLOCK : Material.GOLD_INGOT),
                    text(review ? "review.name" : "money.name",
                            money("amount", r.amount())),
                    lines(review ? "review.lore" : "money.lore",
                            money("amount", r.amount()),
                            Messages.text("reason", reasonText(r.reason())),
                            Messages.text("id", r.id())));
        }
        // An unknown template shows as a barrier, so the row still appears and can be claimed.
        ItemStack base = rt.templates().has(r.template())
                ? rt.templates().stack(r.template(), 1) : new ItemStack(Material.BARRIER);
        // The display stack is capped at 64 while the lore carries the full quantity; for example,
        // 200 shows as a stack of 64 with qty 200.
        return menus.icons().ofItem(base, (int) Math.min(r.qty(), 64),
                lines(review ? "review.lore" : "item.lore",
                        Messages.text("qty", r.qty()),
                        Messages.text("reason", reasonText(r.reason())),
                        Messages.text("id", r.id()),
                        Messages.text("amount", "")));
    }

    @Override
    protected void pick(JdbcJournal.MailboxRow r, ClickType click) {
        // Quarantined rows get a message here and are never passed to claim.
        if ("QUARANTINED".equals(r.status())) {
            msg.send(player, "reason.quarantined");
            return;
        }
        claim(List.of(r));
    }

    private void claim(List<JdbcJournal.MailboxRow> rows) {
        // Drops clicks while a claim is pending, so repeated clicks cannot send the same rows
        // twice.
        if (busy) {
            return;
        }
        busy = true;
        actions.claim(player, rows).thenAccept(ok -> {
            busy = false;
            // Reopens only while this menu is still up, so a late claim does not pull the player
            // back from another screen.
            if (isShown()) {
                menus.openMailbox(player, page);
            }
        });
    }
}
