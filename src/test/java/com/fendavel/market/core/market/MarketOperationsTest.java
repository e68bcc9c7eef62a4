/*
 * Branches of the market operations without crashes: what the economy's answer does to a buy,
 * mailbox claims (money, partial items, refusals), edits funded by the difference only, cancels,
 * and safe mode once a closing write keeps failing.
 */
package com.fendavel.market.core.market;

import static com.fendavel.market.core.market.MarketFixture.A;
import static com.fendavel.market.core.market.MarketFixture.B;
import static com.fendavel.market.core.market.MarketFixture.ITEM;
import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.NewOrder;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.port.FaultInjector.CrashPoint;
import com.fendavel.market.core.storage.jdbc.JdbcLedger.Credit;
import com.fendavel.market.core.storage.jdbc.TransactionRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Outcomes of {@link MarketOperations} for each answer of the ports. */
final class MarketOperationsTest {
    /**
     * Shows a mailbox row as status, remaining qty, and its claim op id or '-' when no claim holds
     * the row.
     */
    private static final String ROW = "SELECT status || ' ' || qty || ' ' || COALESCE(claim_op_id, '-') FROM mailbox WHERE id = ?";
    @TempDir
    Path dir;
    private MarketFixture m;
    private MarketOperations ops;

    @BeforeEach
    void open() throws Exception {
        m = new MarketFixture(dir);
        ops = m.ops();
    }

    @AfterEach
    void close() {
        m.close();
    }

    /**
     * Every test order prices each unit at 10 minor.
     */
    private static NewOrder order(PlayerId owner, OrderSide side, long qty) {
        return new NewOrder(owner, side, ITEM, Money.ofMinor(10), qty, null);
    }

    /** "STATUS REASON", plus the journal state and quarantine reason when the op wrote one. */
    private String outcome(OpResult r) {
        // An op with no id never reached the journal. MAX over zero rows is NULL, so an id without
        // a journal row shows as 'none'. trim drops the trailing space when there is no state,
        // giving for example "REJECTED NOT_OWNER".
        String state = r.opId() == null ? "" : m.s("SELECT COALESCE(MAX(state || ' ' || COALESCE(quarantine_reason, '-')), "
                + "'none') FROM journal WHERE op_id = ?", r.opId());
        return (r.status() + " " + r.reason() + " " + state).trim();
    }

    private long claimMoney(long amount) {
        return m.credit(Credit.money(A, Money.ofMinor(amount), "TRADE_MONEY", "TRADE", "1"));
    }

    @Test // a refused charge aborts, a throwing provider quarantines, a paid one places the order
    void buyFollowsTheProvider() {
        // Buying 3 at 10 needs 30 against a balance of 25. move sees -5 and refuses, so the op is
        // aborted before anything is placed.
        m.balance.put(A, 25L);
        assertEquals("REJECTED INSUFFICIENT_FUNDS ABORTED -", outcome(ops.buy(order(A, OrderSide.BUY, 3)).join()));
        m.economyThrows = true;
        // A provider that throws leaves the charge's outcome unknown, so the op is quarantined
        // rather than aborted.
        assertEquals("QUARANTINED NONE QUARANTINED VAULT_EXCEPTION", outcome(ops.buy(order(A, OrderSide.BUY, 2)).join()));
        m.economyThrows = false;
        OpResult paid = ops.buy(order(A, OrderSide.BUY, 2).withFees(0, Money.ofMinor(3))).join();
        assertEquals("DONE NONE APPLIED -", outcome(paid));
        assertEquals(2, m.balance.get(A)); // 25 - (2 x 10 + fee 3)
        // The fee of 3 is charged but not escrowed; only 2 x 10 is held on the order.
        assertEquals(20, m.n("SELECT escrow_money FROM orders"));

        m.players.give(B, 1);
        // remove returns false when 5 are asked of 1 held, and the held count stays 1.
        assertEquals("REJECTED NOT_ENOUGH_ITEMS ABORTED -", outcome(ops.sell(order(B, OrderSide.SELL, 5)).join()));
        assertEquals(1, m.players.held(B));
    }

    @Test // claims pay money, move only the items that fit, and refuse rows not available to the player
    void claims() {
        long money = claimMoney(50);
        long items = m.credit(Credit.items(A, ITEM, 5, "TRADE_ITEM", "TRADE", "2"));
        // A row owned by A cannot be claimed by B, and id 99 does not exist. Both are refused
        // before any journal entry is written.
        assertEquals("REJECTED NOT_AVAILABLE none", outcome(ops.claim(B, money).join()));
        assertEquals("REJECTED NOT_AVAILABLE none", outcome(ops.claim(A, 99).join()));
        OpResult paid = ops.claim(A, money).join();
        assertEquals("DONE NONE APPLIED -", outcome(paid));
        assertEquals(50, m.balance.get(A));
        // A paid money claim leaves the row CLAIMED with qty 0 and stamped with the claiming op.
        assertEquals("CLAIMED 0 " + paid.opId(), m.s(ROW, money));
        assertEquals("REJECTED NOT_AVAILABLE none", outcome(ops.claim(A, money).join()));

        // With room for 3 of 5, only 3 move. The row goes back to AVAILABLE with 2 left and no
        // claim op, and no marker remains afterwards.
        m.players.room.put(A, 3L);
        OpResult part = ops.claim(A, items).join();
        assertEquals("DONE NONE APPLIED - 3", outcome(part) + " " + part.quantity());
        assertEquals(3, m.players.held(A));
        assertEquals("AVAILABLE 2 -", m.s(ROW, items));
        assertEquals(Map.of(), m.players.all(A));
        m.players.room.put(A, 0L);
        // With room 0, fit returns 0, so the claim is refused and the row is untouched.
        assertEquals("REJECTED INVENTORY_FULL ABORTED -", outcome(ops.claim(A, items).join()));
        assertEquals("AVAILABLE 2 -", m.s(ROW, items));

        long refused = claimMoney(30);
        m.economyRefuses = true;
        // A refused deposit releases the row: it is AVAILABLE again with no claim op.
        assertEquals("REJECTED NOT_AVAILABLE ABORTED -", outcome(ops.claim(A, refused).join()));
        assertEquals("AVAILABLE 0 -", m.s(ROW, refused));
        m.economyThrows = true;
        // A throwing deposit leaves the row QUARANTINED and still held by the unknown op.
        OpResult unknown = ops.claim(A, refused).join();
        assertEquals("QUARANTINED NONE QUARANTINED VAULT_EXCEPTION", outcome(unknown));
        assertEquals("QUARANTINED 0 " + unknown.opId(), m.s(ROW, refused));
    }

    @Test // an edit charges only what the new escrow lacks and refunds what it no longer needs
    void editAndCancel() {
        m.balance.put(A, 100L);
        // The buy escrows 4 x 10 = 40 and leaves 60 of 100.
        long id = ops.buy(order(A, OrderSide.BUY, 4)).join().plan().incomingOrder().id();
        assertEquals("REJECTED NOT_OWNER none", outcome(ops.edit(B, id, Money.ofMinor(12), 2).join()));
        assertEquals("REJECTED NOT_AVAILABLE none", outcome(ops.edit(A, 99, Money.ofMinor(12), 2).join()));
        // An edit to price 12 with 2 more units makes quantity 6 and yields a new order id, which
        // the next edit must use.
        OpResult up = ops.edit(A, id, Money.ofMinor(12), 2).join();
        assertEquals(6, up.quantity());
        assertEquals(28, m.balance.get(A)); // 60 left, 72 needed, 40 held: 32 charged
        OpResult down = ops.edit(A, up.plan().incomingOrder().id(), Money.ofMinor(5), 0).join();
        assertEquals(28, m.balance.get(A));
        // Going down to price 5 needs 6 x 5 = 30 of the 72 held. The 42 surplus goes to the
        // mailbox, not back to the balance.
        assertEquals("EDIT_REFUND 42", m.box(A)); // 72 held, 30 needed

        long last = down.plan().incomingOrder().id();
        // A rejected cancel has no op id, so outcome carries no journal state.
        assertEquals("REJECTED NOT_OWNER", outcome(ops.cancel(B, last).join()));
        OpResult cancelled = ops.cancel(A, last).join();
        // Cancelling returns the 6 remaining units and mails the 30 still in escrow.
        assertEquals("DONE NONE 6", outcome(cancelled) + " " + cancelled.quantity());
        assertEquals("EDIT_REFUND 42, CANCEL_REFUND 30", m.box(A));
        assertEquals("REJECTED NOT_AVAILABLE", outcome(ops.cancel(A, last).join()));
    }

    @Test // a closing write that keeps failing is tried four times with backoff, then safe mode
    void safeModeAfterFailedRetries() {
        m.balance.put(A, 100L);
        // One-element arrays let the lambdas below update counters and flags.
        int[] attempts = {0};
        boolean[] down = {false};
        Connection real = m.db.writer();
        // The proxy passes every call to the real connection until down is set, then throws on
        // each call. It counts only setAutoCommit(false), that is, one per transaction attempt.
        Connection flaky = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    if (down[0]) {
                        attempts[0] += method.getName().equals("setAutoCommit") && !(boolean) args[0] ? 1 : 0;
                        throw new SQLException("disk gone");
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping keeps the real connection's own SQLException visible to the
                        // runner.
                        throw e.getCause();
                    }
                });
        MarketContext c = m.context;
        // A copy of the live context with the flaky runner and an injector that flips down at
        // BUY_EFFECT_LOGGED instead of throwing. The charge and its effect record succeed, and
        // every later write fails.
        MarketOperations broken = new MarketOperations(new MarketContext(c.engine(), c.settlement(), c.ledger(),
                c.journal(), new TransactionRunner(flaky), c.effects(), c.economy(), c.inventory(), c.markers(),
                p -> down[0] |= p == CrashPoint.BUY_EFFECT_LOGGED, c.clock(), c.engineThread(), c.mainThread(),
                c.effectThread()), m.safeMode, m.sleeps::add);

        // the journal entry stays PENDING for recovery
        assertEquals("REJECTED SAFE_MODE PENDING -", outcome(broken.buy(order(A, OrderSide.BUY, 2)).join()));
        assertTrue(m.safeMode.isActive());
        // Four transaction attempts with three sleeps between them: 200, 500 and 1000 ms.
        assertEquals(4, attempts[0]);
        assertEquals(List.of(200L, 500L, 1000L), m.sleeps);
        // from now on every operation is refused before it touches storage
        for (OpResult r : List.of(broken.sell(order(A, OrderSide.SELL, 1)).join(), broken.claim(A, 1).join(),
                broken.cancel(A, 1).join(), broken.edit(A, 1, Money.ofMinor(1), -1).join())) {
            assertEquals(OpResult.Reason.SAFE_MODE, r.reason());
        }
        // The attempt count is still 4, so none of these calls opened a transaction.
        assertEquals(4, attempts[0]);
    }
}
