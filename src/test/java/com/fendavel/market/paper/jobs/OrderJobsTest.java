/*
 * Job tests of the player commands (jobs 2 to 7): help and unknown words, sell and buy orders,
 * own orders, cancel, mailbox and claim, each typed by players of a running stand-in server.
 */
package com.fendavel.market.paper.jobs;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 7 of JOBS.md, played through the console host. */
final class OrderJobsTest {

    @Test // job 2: help for console and player, bare /market from console, unknown and player-only words
    void helpAndUnknownWords(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.see("/market help", "/market sell <qty> <price>", "/market claim [all|id]");
            m.see("/market", "/market orders - list your open orders");
            m.see("/market foo", "Unknown subcommand. Use /market help.");
            m.see("/market orders", "Only players can use this command.");
            m.run("join alice");
            m.see("alice: /market yardım", "/market cancel <id>");
        }
    }

    @Test // job 3: the held items go into a resting sell order; bad input and refused items explained
    void sellOrder(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "give alice diamond 10", "perm alice eldrosmarket.limit.orders.1 true");
            m.see("alice: /market sat 5 12.50", "Sell order placed: 5× Diamond at 12.50 coins each");
            m.see("inv alice", "0: DIAMOND x5 ");
            m.see("alice: /market sell abc 1", "That is not a valid number.");
            m.see("alice: /market sell -5 1", "The value cannot be negative.");
            m.see("alice: /market sell 1 1.234", "too many decimal places");
            m.see("alice: /market sell 1 0.5", "The unit price must be at least 1.00 coins.");
            m.see("alice: /market sell 1 2", "You already have the maximum of 1 open orders.");
            m.run("give alice barrier 1", "hold alice 1");
            m.see("alice: /market sell 1 5", "This item cannot be traded on the market.");
            m.see("inv alice", "0: DIAMOND x5 ", "1: BARRIER x1 ");
        }
    }

    @Test // job 4: a buy fills against the ask at its price; tax, price improvement, no money refused
    void buyOrder(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money bob 100", "give alice diamond 5",
                    "alice: /market sell 5 12.50");
            m.see("bob: /market al 2 13 diamond", "(26.00 coins reserved)", "2 of 2 were filled right away.");
            m.see("money bob", "bob: 74.00");
            m.see("bob: /market mailbox", "2× Diamond - Purchased items",
                    "1.00 coins - Price difference refund");
            m.see("alice: /market mailbox", "24.50 coins - Sale proceeds");
            m.see("bob: /market buy 10 13 diamond", "You don't have enough money.");
            m.see("money bob", "bob: 74.00");
        }
    }

    @Test // job 5: open orders listed with id, side, remaining/quantity, item and price
    void ownOrders(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money alice 100", "money bob 100", "give alice diamond 5",
                    "alice: /market sell 5 12.50", "alice: /market buy 4 2 emerald",
                    "bob: /market buy 2 12.50 diamond");
            m.see("alice: /market emirler", "Your open orders:", "#1 SELL 3/5 Diamond at 12.50 coins each",
                    "#2 BUY 4/4 Emerald at 2.00 coins each");
            m.see("bob: /market orders", "You have no open orders.");
        }
    }

    @Test // job 6: own order cancelled into the mailbox; another's, unknown and bad ids refused
    void cancel(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "give alice diamond 5", "give bob emerald 3",
                    "alice: /market sell 5 12.50", "bob: /market sell 3 2");
            m.see("bob: /market cancel 1", "That order or mailbox entry is not yours.");
            m.see("alice: /market iptal #1", "Order #1 cancelled.");
            m.see("alice: /market mailbox", "5× Diamond - Cancelled order refund");
            m.see("alice: /market cancel 1", "That order or mailbox entry is no longer available.");
            m.see("alice: /market cancel x", "/market cancel <id> - cancel one of your orders");
            m.see("bob: /market orders", "#2 SELL 3/3 Emerald");
        }
    }

    @Test // job 7: claim all pays money to the balance, items to the inventory; a nearly full one takes part
    void mailboxAndClaim(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money bob 100", "give alice diamond 5", "alice: /market sell 5 10",
                    "give bob stone 2240", "give bob diamond 63", "bob: /market buy 2 10 diamond",
                    "alice: /market cancel 1");
            m.see("alice: /market posta", "#2 19.60 coins - Sale proceeds", "#3 3× Diamond - Cancelled order refund");
            m.see("alice: /market topla hepsi", "Claimed 19.60 coins.", "Claimed 3× Diamond.");
            m.see("money alice", "alice: 19.60");
            m.see("inv alice", "0: DIAMOND x3 ");
            m.see("alice: /market mailbox", "Your mailbox is empty.");
            m.see("bob: /market claim all", "only 1 were taken. The rest stays in your mailbox.");
            m.see("inv bob", "35: DIAMOND x64 ");
            m.see("bob: /market mailbox", "1× Diamond - Purchased items");
        }
    }
}
