/*
 * Job tests of the server's life (jobs 1, 19, 22 and 23): start and its failures, crash recovery,
 * a server update of the item data version and merged language files, across restarts.
 */
package com.fendavel.market.paper.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 19, 22 and 23 of JOBS.md, played through the console host. */
final class ServerJobsTest {

    /**
     * The job tests set these properties before a start, so clearing them after each test keeps
     * one test's economy switch, data version or crash point out of the next.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("standin.economy");
        System.clearProperty("standin.data-version");
        System.clearProperty("fendavel.debug.crashpoint");
    }

    @Test // job 1: store created, migrated and opened; a broken config or no economy disables the market
    void start(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            // Market boots in its constructor, so the log already holds the first start of an
            // empty folder.
            assertTrue(m.log().contains("Database schema migrated: [1, 2]"), m.log());
            // The meta row is read straight from market.db; "2" matches the two decimal places of
            // every shown price, such as 12.50.
            assertEquals("2", m.sql("SELECT value FROM meta WHERE key = 'money_scale'"));
            m.run("join alice");
            m.see("alice: /market orders", "You have no open orders.");
            // The server is stopped before the edit so the next start reads the broken value from
            // the same folder.
            m.stop();
            m.edit("config.yml", "max-quantity-per-order: 2304", "max-quantity-per-order: lots");
            m.start();
            assertTrue(m.log().contains("limits.max-quantity-per-order"), m.log());
            // A bad config disables the plug-in, not the server, so enabled() can still be asked.
            assertFalse(m.enabled());
            m.stop();
            // The quantity is restored so the missing economy is the only fault at this start.
            m.edit("config.yml", "lots", "2304");
            System.setProperty("standin.economy", "false");
            m.start();
            assertTrue(m.log().contains("No Vault economy provider found"), m.log());
            assertFalse(m.enabled());
        }
    }

    @Test // job 19: cut-short buy quarantined, listed, refunded; cut-short sell settled on join
    void crashRecovery(@TempDir Path dir) throws Exception {
        // Both crash points are set at once, and each of the two following commands hits one and
        // answers with the generic error.
        System.setProperty("fendavel.debug.crashpoint", "BUY_PROVIDER_DONE,SELL_SAVED");
        try (Market m = new Market(dir)) {
            m.run("join alice", "join bob", "money bob 100", "give alice diamond 5");
            m.see("bob: /market buy 2 13 diamond", "Something went wrong.");
            m.see("alice: /market sell 5 10", "Something went wrong.");
            // crash() skips disabling and saving, leaving both operations half done for the next
            // start; the property is cleared first so the restart runs normally.
            m.crash();
            System.clearProperty("fendavel.debug.crashpoint");
            m.start();
            // Only the buy is counted here; the cut-short sell is settled later, when alice joins.
            assertTrue(m.log().contains("Recovery: 0 recovered, 0 aborted, 1 quarantined"), m.log());
            String list = m.see("/marketadmin recovery list", "BUY_CREATE bob 26.00 coins (VAULT_OUTCOME_UNKNOWN)");
            // Keeps the token between "] " and BUY_CREATE, the operation id that the resolve
            // command takes.
            String op = list.replaceAll("(?s).*\\] (\\S+) BUY_CREATE.*", "$1");
            m.see("/marketadmin recovery resolve " + op + " applied", "resolved as applied.");
            m.see("/marketadmin recovery list", "No operations are waiting for review.");
            // Players are gone after the restart, so joining again is what triggers alice's refund
            // notice.
            m.see("join alice", "After a server interruption, 5× Diamond were returned to your mailbox.");
            m.see("alice: /market mailbox", "5× Diamond - Recovery refund");
            m.run("join bob");
            // Resolving as applied puts bob's 2 × 13 = 26.00 reserve in his mailbox, and claiming
            // it restores 74 + 26 = 100.00.
            m.see("bob: /market claim", "Claimed 26.00 coins.");
            m.see("money bob", "bob: 100.00");
        }
    }

    @Test // job 22: old templates upgraded after a backup, an unreadable one frozen; newer store refused
    void dataVersion(@TempDir Path dir) throws Exception {
        System.setProperty("standin.data-version", "3900");
        try (Market m = new Market(dir)) {
            m.run("join alice", "give alice diamond 5", "give alice emerald 5", "alice: /market sell 5 10",
                    "hold alice 1", "alice: /market sell 5 2");
            m.stop();
            // The emerald template is made unreadable while the server is down, so the upgrade to
            // 3953 freezes it and upgrades only the diamond.
            m.sql("UPDATE item_templates SET item_bytes = X'00' WHERE material = 'minecraft:emerald'");
            System.setProperty("standin.data-version", "3953");
            m.start();
            assertTrue(m.log().contains("upgraded to data version 3953: 1 upgraded, 1 frozen."), m.log());
            try (var files = Files.list(m.file("."))) {
                assertTrue(files.anyMatch(f -> f.getFileName().toString()
                        .startsWith("market.db.bak-dataversion-3900-")));
            }
            assertEquals("INVALID", m.sql("SELECT status FROM item_templates WHERE material = 'minecraft:emerald'"));
            m.run("join alice");
            // The frozen emerald order is left out of the list.
            assertFalse(m.see("alice: /market orders", "#1 SELL 5/5 Diamond").contains("Emerald"));
            m.stop();
            // A version below the store's 3953 must be refused.
            System.setProperty("standin.data-version", "3800");
            m.start();
            assertTrue(m.log().contains("market.db was used by a newer Minecraft version"), m.log());
            assertFalse(m.enabled());
        }
    }

    @Test // job 23: a key missing from the server's language file is merged back; owner edits stay
    void languageFiles(@TempDir Path dir) throws Exception {
        try (Market m = new Market(dir)) {
            m.stop();
            // Deleting the muted line leaves a key to merge back, while the edited on-text is an
            // owner change that must survive.
            m.edit("lang/en_US.yml", "  muted: \"<gray>Trade alerts turned off.\"\n", "");
            m.edit("lang/en_US.yml", "Trade alerts turned on.", "Alerts back on.");
            m.start();
            assertTrue(m.log().contains("Updated lang/en_US.yml: 1 new message(s)"), m.log());
            m.run("join alice");
            // The first toggle mutes with the merged default text; the second unmutes with the
            // owner's text.
            m.see("alice: /market alerts", "Trade alerts turned off.");
            m.see("alice: /market alerts", "Alerts back on.");
            assertTrue(Files.readString(m.file("lang/en_US.yml")).contains("Trade alerts turned off."));
        }
    }
}
