/*
 * Job tests of trading and what follows it (jobs 8 and 10 to 13): instant trades, alerts,
 * notifications, auto-collected money and expired orders, in a running stand-in server.
 */
package com.fendavel.market.paper.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8 and 10 to 13 of JOBS.md, played through the console host. */
final class TradeJobsTest {

    @Test // job 8: sell the held stack now, sell everything, buy now from a book with a typed quantity
    void instantTrade(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money bob 100", "bob: /market buy 5 10 diamond",
                    "give alice diamond 3", "alice: /market sell");
            m.see("view alice", "Title: Trade now", "SELL now: 3 of 3");
            m.see("click alice 15", "Sold 3× Diamond for 30.00 coins.", "You receive 29.40 coins.");
            m.see("inv alice", "(empty)");
            m.run("give alice diamond 2", "give alice dirt 5", "alice: /market sat hepsi");
            m.see("view alice", "Title: Sell everything", "Sells: 2");
            m.see("click alice 53", "Sold 2× Diamond for 20.00 coins.");
            assertFalse(m.see("inv alice", "DIRT x5 ").contains("DIAMOND"));
            m.run("give alice diamond 4", "alice: /market sell 4 10", "bob: /market", "click bob 10",
                    "click bob 10", "click bob 48", "type bob 2", "click bob 2");
            m.see("click bob 15", "Bought 2× Diamond for 20.00 coins.");
            m.see("bob: /market mailbox", "#5 2× Diamond - Purchased items");
            m.see("money bob", "bob: 30.00");
        }
    }

    @Test // job 10: a muted player gets no trade notice, an unmuted one does
    void alerts(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money bob 100", "give alice diamond 5", "alice: /market sell 5 10");
            m.see("alice: /market bildirim", "Trade alerts turned off.");
            m.run("bob: /market buy 1 10 diamond");
            assertFalse(m.see("wait 4", "[bob] [Market] Bought 1×").contains("[alice]"));
            m.see("alice: /market alerts", "Trade alerts turned on.");
            m.run("bob: /market buy 1 10 diamond");
            m.see("wait 3", "[alice] [Market] Sold 1× Diamond");
        }
    }

    @Test // job 11: online owners get digest lines with the sound, returning ones a summary on join
    void notifications(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money bob 100", "give alice diamond 5",
                    "alice: /market sell 5 12.50", "bob: /market buy 2 12.50 diamond");
            m.see("wait 3", "[alice] [Market] Sold 2× Diamond at 12.50 coins each (tax withheld: 0.50 coins).",
                    "[alice] (sound entity.experience_orb.pickup)");
            m.run("quit alice", "bob: /market buy 1 12.50 diamond", "wait 3");
            m.see("join alice", "[alice] [Market] While you were away:", "[alice] [Market] Sold 1× Diamond");
            m.run("alice: /market cancel 1");
            m.see("wait 3", "[alice] [Market] Your order for Diamond was cancelled (unfilled: 2).");
        }
    }

    @Test // job 12: with auto-collect on, sale money reaches the online seller's balance by itself
    void autoCollect(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.edit("config.yml", "auto-collect-money: false", "auto-collect-money: true");
            m.see("/marketadmin reload", "reloaded");
            m.run("join alice", "join bob", "money bob 100", "give alice diamond 5",
                    "alice: /market sell 5 12.50", "bob: /market buy 2 12.50 diamond");
            m.see("wait 3", "24.50 coins from your mailbox was added to your balance.");
            m.see("money alice", "alice: 24.50");
            m.see("alice: /market mailbox", "Your mailbox is empty.");
        }
    }

    @Test // job 13: an order past its days expires at the minute sweep; its items go to the mailbox
    void expiry(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.edit("config.yml", "enabled: false", "enabled: true");
            m.run("/marketadmin reload", "join alice", "give alice diamond 5", "alice: /market sell 5 10");
            m.stop();
            m.sql("UPDATE orders SET expires_at = 1");
            m.start();
            m.run("join alice");
            m.see("wait 61", "[alice] [Market] Your order for Diamond expired (unfilled: 5).");
            m.see("alice: /market mailbox", "5× Diamond - Expired order refund");
            m.see("alice: /market orders", "You have no open orders.");
        }
    }
}
