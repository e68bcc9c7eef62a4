/*
 * Settlement on a migrated SQLite ledger: where a trade's escrow goes (seller net, tax, price
 * improvement), refunds on cancel, expiry and IOC remainders, edits replaced or refused, CAS
 * writes refused on a stale expectation, and the invariant check flagging broken rows.
 */
package com.fendavel.market.core.settlement;

import static com.fendavel.market.core.market.MarketFixture.A;
import static com.fendavel.market.core.market.MarketFixture.B;
import static com.fendavel.market.core.market.MarketFixture.C;
import static com.fendavel.market.core.market.MarketFixture.ITEM;
import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.NewOrder;
import com.fendavel.market.core.domain.Order;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.market.MarketFixture;
import com.fendavel.market.core.settlement.SettlementService.EditSpec;
import com.fendavel.market.core.storage.StaleStateException;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.core.storage.jdbc.LedgerInvariants;

import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Money and item movements of {@link SettlementService} and the ledger's guards. */
final class SettlementServiceTest {
    @TempDir
    Path dir;
    private MarketFixture m;

    @BeforeEach
    void open() throws Exception {
        m = new MarketFixture(dir);
    }

    @AfterEach
    void close() {
        assertEquals(List.of(), LedgerInvariants.check(m.db.writer()));
        m.close();
    }

    private Order place(PlayerId owner, OrderSide side, long price, long qty, int taxBps) {
        NewOrder spec = new NewOrder(owner, side, ITEM, Money.ofMinor(price), qty, null);
        return m.settlement.place(m.tx, spec.withFees(taxBps, Money.ZERO), null).incomingOrder();
    }

    private String row(long id) {
        return m.s("SELECT status || ' ' || qty_filled || ' ' || escrow_money FROM orders WHERE id = ?", id);
    }

    private SettlementService.EditResult edit(PlayerId p, long id, long remaining, long price, long add,
                                              long money, long items) {
        return m.settlement.edit(m.tx, new EditSpec(p, ITEM, id, remaining, Money.ofMinor(price), add),
                Money.ofMinor(money), items, null);
    }

    @Test // a buy's escrow splits into seller net, tax at the sell order's rate and price improvement
    void tradeSplitsEscrow() {
        Order sell = place(B, OrderSide.SELL, 8, 5, 1000);
        Order buy = place(A, OrderSide.BUY, 10, 3, 0);
        // escrow 30 = 24 paid (tax 2.4 truncated to 2, seller keeps 22) + 6 back to the buyer
        assertEquals("TRADE_MONEY 22", m.box(B));
        assertEquals("TRADE_ITEM 3, PRICE_IMPROVEMENT 6", m.box(A));
        assertEquals(2, m.n("SELECT tax FROM trades"));
        assertEquals("FILLED 3 0", row(buy.id()));
        assertEquals("ACTIVE 3 0", row(sell.id()));
        // an incoming sell takes the resting price and pays its own rate; the buyer gets no improvement
        place(C, OrderSide.BUY, 7, 2, 0);
        place(B, OrderSide.SELL, 6, 2, 1000);
        assertEquals("TRADE_MONEY 22, TRADE_MONEY 13", m.box(B));
        assertEquals("TRADE_ITEM 2", m.box(C));
    }

    @Test // a resting buy holds price x quantity; cancel and expiry give back what is still held
    void escrowHeldAndReleased() {
        Order bid = place(A, OrderSide.BUY, 10, 4, 0);
        assertEquals("ACTIVE 0 40", row(bid.id()));
        m.settlement.cancel(m.tx, bid.id(), OrderStatus.CANCELLED);
        assertEquals("CANCELLED 0 0", row(bid.id()));
        assertEquals("CANCEL_REFUND 40", m.box(A));
        assertTrue(m.engine.activeOrder(bid.id()).isEmpty());

        Order ask = place(B, OrderSide.SELL, 20, 6, 0);
        place(C, OrderSide.BUY, 20, 2, 0);
        m.settlement.cancel(m.tx, ask.id(), OrderStatus.EXPIRED);
        assertEquals("EXPIRED 2 0", row(ask.id()));
        assertEquals("TRADE_MONEY 40, EXPIRE_REFUND 4", m.box(B));
    }

    @Test // an IOC never rests: its unmatched part is closed and refunded in the same commit
    void immediateOrCancelRefundsRemainder() {
        place(B, OrderSide.SELL, 9, 2, 0);
        Order ioc = m.settlement.place(m.tx, NewOrder.immediate(A, OrderSide.BUY, ITEM, Money.ofMinor(10), 5), null)
                .incomingOrder();
        assertEquals("CANCELLED 2 0", row(ioc.id()));
        assertEquals("TRADE_ITEM 2, PRICE_IMPROVEMENT 2, UNFILLED_REFUND 30", m.box(A));
        assertTrue(m.engine.activeOrder(ioc.id()).isEmpty());
        assertTrue(m.engine.book(ITEM).bids().isEmpty());
        // only the resting counterparty is told about the trade
        assertEquals("0 1", m.s("SELECT SUM(player_uuid = ?) || ' ' || SUM(player_uuid = ?) FROM notifications", A, B));

        m.settlement.place(m.tx, NewOrder.immediate(C, OrderSide.SELL, ITEM, Money.ofMinor(10), 4), null);
        assertEquals("UNFILLED_REFUND 4", m.box(C));
        assertTrue(m.engine.book(ITEM).asks().isEmpty());
    }

    @Test // an edit replaces an unchanged, funded order; otherwise it refunds exactly what was paid in
    void editReplacesOrRefunds() {
        Order bid = place(A, OrderSide.BUY, 10, 4, 0);
        SettlementService.EditResult r = edit(A, bid.id(), 4, 12, 2, 40, 0);
        long next = r.plan().incomingOrder().id();
        assertEquals("CANCELLED 0 0", row(bid.id()));
        assertEquals("ACTIVE 0 72", row(next));
        assertEquals("EDIT_REFUND 8", m.box(A)); // 40 held + 40 paid - 72
        assertTrue(m.engine.activeOrder(bid.id()).isEmpty());
        assertEquals(6, m.engine.activeOrder(next).orElseThrow().remaining());

        // stale remaining, underfunded, foreign owner: nothing changes and the funding goes back
        assertFalse(edit(A, next, 5, 12, 0, 7, 0).applied());
        assertFalse(edit(A, next, 6, 20, 0, 47, 0).applied());
        assertFalse(edit(C, next, 6, 12, 0, 0, 3).applied());
        assertEquals("EDIT_REFUND 8, EDIT_REFUND 7, EDIT_REFUND 47", m.box(A));
        assertEquals("EDIT_REFUND 3", m.box(C));
        assertEquals("ACTIVE 0 72", row(next));
        assertTrue(m.engine.activeOrder(next).isPresent());

        // a sell keeps the tax rate it was placed with
        Order ask = place(B, OrderSide.SELL, 50, 2, 500);
        long edited = edit(B, ask.id(), 2, 40, 1, 0, 1).plan().incomingOrder().id();
        assertEquals("3 500", m.s("SELECT qty_total || ' ' || seller_tax_bps FROM orders WHERE id = ?", edited));
    }

    @Test // CAS writes with a wrong expectation throw and roll back the whole transaction
    void staleWritesAreRefused() {
        long id = place(A, OrderSide.BUY, 10, 4, 0).id();
        JdbcLedger l = m.ledger;
        assertThrows(StaleStateException.class, () -> m.tx.inTransaction(c -> {
            l.credit(c, JdbcLedger.Credit.money(A, Money.ofMinor(5), "X", "T", "1"), 0);
            return l.applyFill(c, id, 1, 3, 0);
        }));
        assertNull(m.box(A));
        for (long[] wrong : new long[][] {{39, 4}, {40, 3}}) {
            assertThrows(StaleStateException.class, () -> m.tx.inTransaction(c -> {
                l.closeOrder(c, id, OrderStatus.CANCELLED, Money.ofMinor(wrong[0]), wrong[1], 0);
                return null;
            }));
        }
        assertFalse(m.tx.<Boolean>inTransaction(c -> l.applyFill(c, id, 1, 4, 0)));
        assertTrue(m.tx.<Boolean>inTransaction(c -> l.applyFill(c, id, 3, 3, 0)));
        assertEquals("FILLED 4 0", row(id));
        assertThrows(StaleStateException.class, () -> m.tx.inTransaction(c -> l.applyFill(c, id, 1, 0, 0)));
    }

    @Test // each invariant query reports the row that breaks it
    void invariantsFlagBrokenRows() {
        place(B, OrderSide.SELL, 10, 5, 0);
        place(A, OrderSide.BUY, 10, 2, 0);
        place(A, OrderSide.BUY, 5, 2, 0);
        place(C, OrderSide.BUY, 5, 1, 0);
        m.settlement.cancel(m.tx, 4, OrderStatus.CANCELLED);
        assertEquals(List.of(), LedgerInvariants.check(m.db.writer()));
        List<String> v = new ArrayList<>();
        assertThrows(IllegalStateException.class, () -> m.tx.inTransaction(c -> {
            try (Statement s = c.createStatement()) {
                s.executeUpdate("UPDATE orders SET escrow_money = 11 WHERE id = 3");
                s.executeUpdate("UPDATE orders SET escrow_money = 1 WHERE id = 1");
                s.executeUpdate("UPDATE orders SET escrow_money = 2 WHERE id = 4");
                s.executeUpdate("UPDATE orders SET status = 'ACTIVE' WHERE id = 2");
                s.executeUpdate("UPDATE trades SET seller_uuid = buyer_uuid");
            }
            v.addAll(LedgerInvariants.check(c));
            throw new IllegalStateException("roll back");
        }));
        assertEquals(5, v.size(), v::toString);
        String[] parts = {"order 3 holds escrow 11, expected 10", "sell order 1", "closed order 4",
            "order 2 is ACTIVE but fully filled", "trade 1"};
        for (int i = 0; i < parts.length; i++) assertTrue(v.get(i).contains(parts[i]), v::toString);
    }
}
