/*
 * Job tests of the admin command (jobs 15 to 18): reload, ledger verification, safe mode and the
 * trading freeze, typed at the console of a running stand-in server while players trade.
 */
package com.fendavel.market.paper.jobs;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 15 to 18 of JOBS.md, played through the console host. */
final class AdminJobsTest {

    @Test // job 15: config and messages re-read and applied; new decimal places or broken config refused
    void reload(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "give alice diamond 5");
            m.edit("config.yml", "min: \"1\"", "min: \"5\"");
            m.edit("lang/en_US.yml", "Trade alerts turned off.", "Alerts are muted.");
            m.see("/marketadmin reload", "Configuration and messages reloaded.");
            m.see("alice: /market sell 1 2", "The unit price must be at least 5.00 coins.");
            m.see("alice: /market alerts", "Alerts are muted.");
            m.edit("config.yml", "decimal-places: 2", "decimal-places: 3");
            m.see("/marketadmin reload", "Reload failed: economy.decimal-places cannot change");
            m.edit("config.yml", "decimal-places: 3\n", "decimal-places: 2\n");
            m.edit("config.yml", "max-quantity-per-order: 2304", "max-quantity-per-order: lots");
            m.see("/marketadmin reload", "Reload failed:", "limits.max-quantity-per-order");
            m.see("alice: /market sell 1 2", "The unit price must be at least 5.00 coins.");
        }
    }

    @Test // job 16: a sound ledger passes; a sell order holding money is reported; admins only
    void verify(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "give alice diamond 5", "alice: /market sell 5 10");
            m.see("/marketadmin verify", "Ledger check passed: no problems found.");
            m.sql("UPDATE orders SET escrow_money = 5 WHERE side = 'SELL'");
            m.see("/marketadmin verify", "Ledger check found 1 problem(s):", "- I1: sell order 1 holds money escrow 5");
            m.see("alice: /marketadmin verify", "You don't have permission to do that.");
        }
    }

    @Test // job 17: status, entering closes trading, leaving rebuilds the book from storage
    void safeMode(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money bob 100", "give alice diamond 5", "alice: /market sell 2 10");
            m.see("/marketadmin safemode", "Safe mode: OFF");
            m.see("/marketadmin safemode on", "Safe mode is on. Trading is paused.");
            m.see("/marketadmin safemode", "Safe mode: ON (admin CONSOLE)");
            m.see("alice: /market sell 1 10", "The market is in safe mode and temporarily closed.");
            m.see("/marketadmin safemode off", "Safe mode is off.");
            m.see("bob: /market buy 2 10 diamond", "2 of 2 were filled right away.");
            m.see("alice: /market sell 1 10", "Sell order placed");
        }
    }

    @Test // job 18: frozen trading refuses orders while cancel and claim work; players told both ways
    void freeze(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money bob 100", "give alice diamond 5",
                    "alice: /market sell 2 10", "bob: /market buy 1 10 diamond");
            m.see("/marketadmin freeze on", "Trading frozen.", "[alice] [Market] Trading has been frozen by staff.");
            m.see("alice: /market sell 1 10", "Trading is frozen right now.");
            m.see("bob: /market buy 1 10 diamond", "Trading is frozen right now.");
            m.see("alice: /market cancel 1", "Order #1 cancelled.");
            m.see("alice: /market claim all", "Claimed 9.80 coins.", "Claimed 1× Diamond.");
            m.see("/marketadmin dondur kapat", "Trading unfrozen.", "[bob] [Market] Trading is open again.");
            m.see("alice: /market sell 1 10", "Sell order placed");
        }
    }
}
