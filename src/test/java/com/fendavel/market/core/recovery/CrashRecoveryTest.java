/*
 * Crash recovery: every flow (buy, sell, money and item claim) dies at each of its crash points,
 * the process restarts, and startup recovery plus player reconciliation must leave the journal
 * RECOVERED, ABORTED, QUARANTINED or APPLIED with no money or item lost or doubled. Also logged
 * refusals, and the operator's resolve of quarantined entries.
 */
package com.fendavel.market.core.recovery;

import static com.fendavel.market.core.market.MarketFixture.A;
import static com.fendavel.market.core.market.MarketFixture.ITEM;
import static com.fendavel.market.core.port.FaultInjector.CrashPoint.*;
import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.NewOrder;
import com.fendavel.market.core.domain.Order;
import com.fendavel.market.core.effect.EffectLog;
import com.fendavel.market.core.market.MarketFixture;
import com.fendavel.market.core.port.FaultInjector.CrashPoint;
import com.fendavel.market.core.recovery.RecoveryService.ReconcileReport;
import com.fendavel.market.core.recovery.RecoveryService.StartupReport;
import com.fendavel.market.core.storage.StaleStateException;
import com.fendavel.market.core.storage.jdbc.JdbcLedger.Credit;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crash points of every flow, settled by {@link RecoveryService}. */
final class CrashRecoveryTest {
    /**
     * ' ' || NULL is NULL, so the quarantine reason appears only when one is set.
     */
    private static final String STATE = "SELECT state || COALESCE(' ' || quarantine_reason, '') FROM journal WHERE op_id = ?";
    /** The mailbox as "REASON amount-or-qty STATUS", with * when a claim op still holds the row. */
    private static final String BOX = "SELECT COALESCE(group_concat(reason || ' ' || (amount + qty) || ' ' || status "
            + "|| IIF(claim_op_id IS NULL, '', '*'), ', '), '-') FROM (SELECT * FROM mailbox ORDER BY id)";
    /**
     * Prefix for crash points where the provider may or may not have acted when the journal was
     * left behind.
     */
    private static final String UNKNOWN = "QUARANTINED VAULT_OUTCOME_UNKNOWN | ";

    /**
     * Buy 3 at 10 with 1000 in the bank, sell 4 of 10 held, claim a money row of 50, claim an item
     * row of 5 with room for 3. After restart and recovery: "journal state | balance | items held |
     * mailbox | quantity on the book | markers dropped".
     */
    private static final Map<CrashPoint, String> AFTER = Map.ofEntries(
            entry(BUY_PENDING_WRITTEN, UNKNOWN + "1000 | 0 | - | 0 | 0"),
            entry(BUY_PROVIDER_DONE, UNKNOWN + "970 | 0 | - | 0 | 0"),
            entry(BUY_EFFECT_LOGGED, "RECOVERED | 970 | 0 | RECOVERY_REFUND 30 AVAILABLE | 0 | 0"),
            entry(BUY_IN_TRANSACTION, "RECOVERED | 970 | 0 | RECOVERY_REFUND 30 AVAILABLE | 0 | 0"),
            entry(BUY_COMMITTED, "APPLIED | 970 | 0 | - | 3 | 0"),
            entry(SELL_PENDING_WRITTEN, "ABORTED | 1000 | 10 | - | 0 | 0"),
            entry(SELL_REMOVED_UNSAVED, "ABORTED | 1000 | 10 | - | 0 | 0"),
            entry(SELL_SAVED, "RECOVERED | 1000 | 6 | RECOVERY_REFUND 4 AVAILABLE | 0 | 1"),
            entry(SELL_IN_TRANSACTION, "RECOVERED | 1000 | 6 | RECOVERY_REFUND 4 AVAILABLE | 0 | 1"),
            entry(SELL_COMMITTED, "APPLIED | 1000 | 6 | - | 4 | 1"),
            entry(MONEY_CLAIMING_WRITTEN, UNKNOWN + "1000 | 0 | TRADE_MONEY 50 QUARANTINED* | 0 | 0"),
            entry(MONEY_PROVIDER_DONE, UNKNOWN + "1050 | 0 | TRADE_MONEY 50 QUARANTINED* | 0 | 0"),
            entry(MONEY_EFFECT_LOGGED, "RECOVERED | 1050 | 0 | TRADE_MONEY 50 CLAIMED* | 0 | 0"),
            entry(MONEY_IN_TRANSACTION, "RECOVERED | 1050 | 0 | TRADE_MONEY 50 CLAIMED* | 0 | 0"),
            entry(MONEY_COMMITTED, "APPLIED | 1050 | 0 | TRADE_MONEY 50 CLAIMED* | 0 | 0"),
            entry(ITEM_CLAIMING_WRITTEN, "ABORTED | 1000 | 0 | TRADE_ITEM 5 AVAILABLE | 0 | 0"),
            entry(ITEM_ADDED_UNSAVED, "ABORTED | 1000 | 0 | TRADE_ITEM 5 AVAILABLE | 0 | 0"),
            entry(ITEM_SAVED, "RECOVERED | 1000 | 3 | TRADE_ITEM 2 AVAILABLE | 0 | 1"),
            entry(ITEM_IN_TRANSACTION, "RECOVERED | 1000 | 3 | TRADE_ITEM 2 AVAILABLE | 0 | 1"),
            entry(ITEM_COMMITTED, "APPLIED | 1000 | 3 | TRADE_ITEM 2 AVAILABLE | 0 | 1"));
    /** Quarantined entries resolved as applied when the provider had acted. */
    private static final Map<CrashPoint, String> RESOLVED = Map.of(
            BUY_PENDING_WRITTEN, "RESOLVED_NOT_APPLIED VAULT_OUTCOME_UNKNOWN | 1000 | 0 | - | 0 | 0",
            BUY_PROVIDER_DONE, "RESOLVED_APPLIED VAULT_OUTCOME_UNKNOWN | 970 | 0 | RESOLVED_REFUND 30 AVAILABLE | 0 | 0",
            MONEY_CLAIMING_WRITTEN, "RESOLVED_NOT_APPLIED VAULT_OUTCOME_UNKNOWN | 1000 | 0 | TRADE_MONEY 50 AVAILABLE | 0 | 0",
            MONEY_PROVIDER_DONE, "RESOLVED_APPLIED VAULT_OUTCOME_UNKNOWN | 1050 | 0 | TRADE_MONEY 50 CLAIMED* | 0 | 0");

    @TempDir
    Path dir;
    /**
     * Each market gets its own subfolder and database, and all of them are closed after the test.
     */
    private final List<MarketFixture> markets = new ArrayList<>();

    @AfterEach
    void close() {
        markets.forEach(MarketFixture::close);
    }

    private MarketFixture market(String name) throws Exception {
        MarketFixture m = new MarketFixture(dir.resolve(name));
        markets.add(m);
        // Every market starts A with 1000, the balance the AFTER table assumes.
        m.balance.put(A, 1000L);
        return m;
    }

    private static NewOrder order(OrderSide side, long qty) {
        return new NewOrder(A, side, ITEM, Money.ofMinor(10), qty, null);
    }

    private static String summary(MarketFixture m, String op, ReconcileReport report) {
        // Sums the remaining quantity of both sides of ITEM's book in the engine rebuilt by
        // restart.
        long onBook = Stream.concat(m.engine.book(ITEM).bids().stream(), m.engine.book(ITEM).asks().stream())
                .mapToLong(Order::remaining).sum();
        // Fields in the same order as the AFTER strings: state, balance, items held, mailbox,
        // quantity on the book, markers to drop.
        return String.join(" | ", m.s(STATE, op), "" + m.balance.get(A), "" + m.players.held(A),
                m.s(BOX), "" + onBook, "" + report.removeMarkers().size());
    }

    @Test // each crash point ends in its documented state; provider-unknown ones are resolved by hand
    void everyCrashPointRecovers() throws Exception {
        // One fresh market per crash point, in a folder named after it.
        for (CrashPoint p : CrashPoint.values()) {
            MarketFixture m = market(p.name());
            m.crashAt = p;
            m.players.room.put(A, 3L);
            // The text before the first underscore picks the flow: BUY, SELL, MONEY, or anything
            // else as an item claim.
            var run = switch (p.name().substring(0, p.name().indexOf('_'))) {
                case "BUY" -> m.ops().buy(order(OrderSide.BUY, 3));
                case "SELL" -> {
                    m.players.give(A, 10);
                    yield m.ops().sell(order(OrderSide.SELL, 4));
                }
                case "MONEY" -> {
                    m.credit(Credit.money(A, Money.ofMinor(50), "TRADE_MONEY", "TRADE", "1"));
                    yield m.ops().claim(A, 1);
                }
                default -> {
                    m.credit(Credit.items(A, ITEM, 5, "TRADE_ITEM", "TRADE", "1"));
                    yield m.ops().claim(A, 1);
                }
            };
            // The injector throws at the armed point. Because the executors run in place, the
            // future has already completed exceptionally here.
            assertTrue(run.isCompletedExceptionally(), p.name());
            // restart drops unsaved player state and the engine, while the database, the effect
            // log and the balances remain.
            m.restart();
            m.recovery().recoverAtStartup(EffectLog.read(m.effectFile));
            // Reconciles with the markers that survived restart. The summary counts the markers it
            // asks to remove.
            ReconcileReport report = m.recovery().reconcilePlayer(A, m.players.all(A));
            String op = m.lastOp();
            assertEquals(AFTER.get(p), summary(m, op, report), p.name());
            if (RESOLVED.containsKey(p)) {
                // The second argument is true only for PROVIDER_DONE points, where the provider
                // did act.
                m.recovery().resolve(op, p.name().endsWith("PROVIDER_DONE"), null, "admin");
                // The same report is reused, so the marker count does not change across resolve.
                assertEquals(RESOLVED.get(p), summary(m, op, report), p.name());
            }
        }
    }

    @Test // logged refusals abort (the claim row is released); a logged provider exception needs review
    void loggedFailuresAbortOrQuarantine() throws Exception {
        MarketFixture m = market("failures");
        // With only 10, the first buy of 30 is refused, and its refusal is logged before the
        // crash.
        m.balance.put(A, 10L);
        m.credit(Credit.money(A, Money.ofMinor(50), "TRADE_MONEY", "TRADE", "1"));
        m.crashAt = BUY_EFFECT_LOGGED;
        // Each future here ends exceptionally and is ignored; only the journal and the effect log
        // matter.
        m.ops().buy(order(OrderSide.BUY, 3));
        String buy = m.lastOp();
        m.economyRefuses = true;
        m.crashAt = MONEY_EFFECT_LOGGED;
        m.ops().claim(A, 1);
        String claim = m.lastOp();
        m.economyThrows = true;
        m.crashAt = BUY_EFFECT_LOGGED;
        m.ops().buy(order(OrderSide.BUY, 1));
        String unknown = m.lastOp();
        // A single restart follows three crashed operations.
        m.restart();

        assertEquals(new StartupReport(0, 2, 1, 0), m.recovery().recoverAtStartup(EffectLog.read(m.effectFile)));
        assertEquals("ABORTED", m.s(STATE, buy));
        assertEquals("ABORTED", m.s(STATE, claim));
        assertEquals("QUARANTINED VAULT_EXCEPTION", m.s(STATE, unknown));
        // The refused claim gave up its row, and the two refusals left the balance at 10.
        assertEquals("TRADE_MONEY 50 AVAILABLE", m.s(BOX));
        assertEquals(10, m.balance.get(A));
        // compaction keeps only what still needs a decision
        assertEquals(Map.of(unknown, EffectLog.Outcome.UNKNOWN), EffectLog.read(m.effectFile));
    }

    @Test // a marker that does not fit its intent is quarantined; resolve is bounded and runs once
    void inconsistentMarkersAreResolvedByHand() throws Exception {
        MarketFixture m = market("resolve");
        m.players.give(A, 10);
        m.crashAt = SELL_SAVED;
        m.ops().sell(order(OrderSide.SELL, 4));
        m.restart();
        String sell = m.lastOp();
        RecoveryService rs = m.recovery();
        // The sell intended 4 but the marker says 9, so the entry is quarantined, and the unknown
        // "stray" marker is returned for removal.
        assertEquals(new ReconcileReport(Set.of(), Set.of("stray"), 0, 0, 1),
                rs.reconcilePlayer(A, Map.of(sell, 9L, "stray", 1L)));
        assertEquals("ITEM_INCONSISTENT 9", m.s("SELECT quarantine_reason || ' ' || observed_marker_qty FROM journal"));
        // Resolve rejects 5 items for a sell of 4, a missing quantity for an item entry, and an op
        // id that is not in the journal.
        assertThrows(IllegalArgumentException.class, () -> rs.resolve(sell, true, 5L, "admin"));
        assertThrows(IllegalArgumentException.class, () -> rs.resolve(sell, true, null, "admin"));
        assertThrows(IllegalArgumentException.class, () -> rs.resolve("unknown", true, 1L, "admin"));
        // the marker of an entry under review is kept; once resolved it is dropped
        assertEquals(Set.of(), rs.reconcilePlayer(A, Map.of(sell, 9L)).removeMarkers());
        // Resolving as applied with 4 mails the 4 sold items back to A.
        rs.resolve(sell, true, 4L, "admin");
        assertEquals(Set.of(sell), rs.reconcilePlayer(A, Map.of(sell, 9L)).removeMarkers());
        assertEquals("RESOLVED_REFUND 4 AVAILABLE", m.s(BOX));
        assertEquals("RESOLVED_APPLIED 4 admin", m.s("SELECT state || ' ' || resolved_qty || ' ' || resolved_by FROM journal"));
        // A second resolve of the same entry finds it already resolved and throws.
        assertThrows(StaleStateException.class, () -> rs.resolve(sell, false, null, "admin"));

        // The claim of 5 with room for 3 crashes after saving. A marker of 6 does not fit the 3
        // intended, so the entry is quarantined and the row stays held.
        m.players.room.put(A, 3L);
        long box = m.credit(Credit.items(A, ITEM, 5, "TRADE_ITEM", "TRADE", "1"));
        m.crashAt = ITEM_SAVED;
        m.ops().claim(A, box);
        m.restart();
        String claim = m.lastOp();
        assertEquals(1, m.recovery().reconcilePlayer(A, Map.of(claim, 6L)).quarantined());
        assertEquals("RESOLVED_REFUND 4 AVAILABLE, TRADE_ITEM 5 QUARANTINED*", m.s(BOX));
        // 6 exceeds the row's 5 and is refused. Resolving with 3 leaves 2 AVAILABLE.
        assertThrows(IllegalArgumentException.class, () -> rs.resolve(claim, true, 6L, "admin"));
        rs.resolve(claim, true, 3L, "admin");
        assertEquals("RESOLVED_REFUND 4 AVAILABLE, TRADE_ITEM 2 AVAILABLE", m.s(BOX));
    }
}
