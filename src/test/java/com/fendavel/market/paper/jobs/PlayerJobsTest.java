/*
 * Job tests of what each player sees and may do (jobs 9, 14, 20, 21 and 24): language, the menus
 * from hub to placed order, placeholders, rules from config and permissions, tab completion.
 */
package com.fendavel.market.paper.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9, 14, 20, 21 and 24 of JOBS.md, played through the console host. */
final class PlayerJobsTest {

    @Test // job 9: client locale first, then the language screen and the command; the choice is kept
    void language(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice tr_TR");
            m.see("alice: /market foo", "Bilinmeyen alt komut.");
            m.run("alice: /market", "click alice 23");
            m.see("click alice 10", "Language set to English.");
            m.run("quit alice", "join alice tr_TR");
            m.see("alice: /market foo", "Unknown subcommand.");
            m.see("alice: /market dil tr_TR", "Dil ayarlandı: Türkçe");
            m.run("quit alice", "join alice");
            m.see("alice: /market lang xx", "Kullanılabilir diller: en_US, tr_TR");
        }
    }

    @Test // job 14: hub, catalog, anvil search, book, new order (anvil quantity), confirm, placed
    void menus(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "give alice diamond 10", "alice: /market");
            m.see("view alice", "Title: Market (", "12: WRITABLE_BOOK x1 \"Create an order\"");
            m.run("click alice 12", "click alice 46", "type alice dia", "click alice 2");
            m.see("view alice", "Title: All items dia", "10: DIAMOND x1 \"Diamond\"");
            m.run("click alice 10");
            m.see("view alice", "Title: Book: Diamond", "51: RED_WOOL x1 \"Place a sell order\"");
            m.run("click alice 51", "click alice 13", "type alice 5", "click alice 2");
            m.see("view alice", "Title: New order", "Side: SELL | Quantity: 5");
            m.run("click alice 26");
            m.see("view alice", "Title: Confirm order", "Sell 5 at 1.00 coins each");
            m.see("click alice 15", "Sell order placed: 5× Diamond at 1.00 coins each");
            m.see("inv alice", "0: DIAMOND x5 ");
        }
    }

    @Test // job 20: the %eldrosmarket_...% values, refreshed on their timer
    void placeholders(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money bob 100", "give alice diamond 5",
                    "alice: /market sell 5 12.50", "bob: /market buy 3 10 diamond", "wait 6");
            StringBuilder values = new StringBuilder();
            for (String p : new String[] {"orders", "orders_max", "mailbox", "frozen", "best_sell_diamond",
                    "best_buy_diamond_raw", "demand_diamond", "supply_diamond", "best_sell_emerald"}) {
                values.append(m.run("papi alice eldrosmarket_" + p).strip()).append(' ');
            }
            assertEquals("1 10 0 false 12.50 10.00 3 5 - ", values.toString());
        }
    }

    @Test // job 21: disabled game mode and bypass, tax tier, buy fee and exemption, filled bundle
    void rules(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.edit("config.yml", "flat: \"0\"", "flat: \"1\"");
            m.run("/marketadmin reload", "join alice", "join bob", "money bob 100", "give alice diamond 10",
                    "gamemode alice spectator");
            m.see("alice: /market sell 5 10", "The market cannot be used in spectator mode.");
            m.run("perm alice eldrosmarket.bypass.restrictions true", "perm alice eldrosmarket.tax.vip true");
            m.see("alice: /market sell 5 10", "Sell order placed");
            m.see("bob: /market buy 2 10 diamond", "An order fee of 1.00 coins was charged.");
            m.see("alice: /market mailbox", "19.80 coins - Sale proceeds");
            m.see("money bob", "bob: 79.00");
            m.run("perm bob eldrosmarket.fee.exempt true", "bob: /market buy 1 10 diamond");
            m.see("money bob", "bob: 69.00");
            m.run("give bob bundle 1 Fancy");
            m.see("bob: /market sell 1 10", "This container is not empty.");
        }
    }

    @Test // job 24: subcommands in the player's language, materials, admin words only for admins
    void tabCompletion(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join cem tr_TR");
            m.see("tab alice /market ", "[help, sell, buy, orders, cancel, mailbox, claim, lang, alerts]");
            m.see("tab cem /market s", "[sat]");
            m.see("tab cem /market sat ", "[hepsi]");
            m.see("tab alice /market buy 1 2 diamond_p", "[diamond_pickaxe]");
            m.see("tab alice /marketadmin ", "[]");
            m.run("op alice");
            m.see("tab alice /marketadmin ", "[reload, verify, safemode, recovery, freeze]");
            m.see("tab alice /marketadmin safemode ", "[on, off]");
        }
    }
}
