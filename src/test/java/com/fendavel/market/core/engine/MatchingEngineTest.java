/*
 * Rules of the in-memory matching engine: price then time priority on both sides, own orders
 * skipped, partial fills with the remainder resting, execution at the resting price, and match
 * and cancel plans refused once the book changed after planning.
 */
package com.fendavel.market.core.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.Order;
import com.fendavel.market.core.domain.PlayerId;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Matching, priority and stale-plan rules of {@link MatchingEngine}. */
final class MatchingEngineTest {
    private static final PlayerId A = new PlayerId(new UUID(0, 1));
    private static final PlayerId B = new PlayerId(new UUID(0, 2));
    private static final PlayerId C = new PlayerId(new UUID(0, 3));
    private static final TemplateId T = new TemplateId(1);

    private final MatchingEngine engine = new MatchingEngine();
    private long seq;

    private Order order(PlayerId owner, OrderSide side, long price, long qty) {
        seq++;
        return Order.create(seq, owner, side, T, Money.ofMinor(price), qty, seq, null);
    }

    private Order rest(PlayerId owner, OrderSide side, long price, long qty) {
        Order o = order(owner, side, price, qty);
        engine.place(o);
        return o;
    }

    /** "resting id x quantity @ price" of each fill. */
    private static List<String> fills(MatchPlan plan) {
        return plan.fills().stream().map(f -> f.restingOrderId() + "x" + f.quantity() + "@" + f.price().minor()).toList();
    }

    @Test // best price first whatever its age, oldest first within a level, own orders skipped
    void fillsByPriceThenTimeSkippingOwnOrders() {
        Order dear = rest(B, OrderSide.SELL, 10, 5);
        rest(C, OrderSide.SELL, 9, 2);
        rest(B, OrderSide.SELL, 9, 2);
        Order own = rest(A, OrderSide.SELL, 8, 4);
        Order buy = order(A, OrderSide.BUY, 10, 5);
        MatchPlan plan = engine.place(buy);

        assertEquals(List.of("2x2@9", "3x2@9", "1x1@10"), fills(plan));
        assertEquals(Money.ofMinor(2), plan.fills().get(0).priceImprovement());
        assertEquals(OrderStatus.FILLED, buy.status());
        assertEquals(List.of(own, dear), engine.book(T).asks());
        assertEquals(4, dear.remaining());
        // a bid crossing only its owner's ask rests: crossed, but not between owners
        assertEquals(List.of(), fills(engine.place(order(A, OrderSide.BUY, 9, 1))));
        assertEquals(List.of(), BookInvariants.check(engine.book(T)));

    }

    @Test // a sell sweeps the highest bids first at their prices and rests what is left at its own
    void sellRestsRemainder() {
        rest(C, OrderSide.BUY, 7, 3);
        rest(B, OrderSide.BUY, 12, 3);
        rest(A, OrderSide.BUY, 9, 1);
        Order sell = order(A, OrderSide.SELL, 9, 5);
        MatchPlan plan = engine.place(sell);
        assertEquals(List.of("2x3@12"), fills(plan));
        assertEquals(Money.ZERO, plan.fills().get(0).priceImprovement());
        assertEquals(2, sell.remaining());
        assertEquals(Money.ofMinor(9), engine.book(T).bestAsk().orElseThrow());
        assertEquals(Money.ofMinor(9), engine.book(T).bestBid().orElseThrow());
        assertEquals(sell, engine.activeOrder(sell.id()).orElseThrow());
    }

    @Test // a plan made before another fill is refused whole, and so is a second apply
    void stalePlansAreRefused() {
        Order ask = rest(B, OrderSide.SELL, 10, 10);
        Order first = order(A, OrderSide.BUY, 10, 3);
        Order second = order(C, OrderSide.BUY, 10, 3);
        MatchPlan late = engine.plan(second);
        engine.apply(engine.plan(first));
        // the ask could still cover it, but it is no longer what the plan saw
        assertThrows(IllegalStateException.class, () -> engine.apply(late));
        assertEquals(3, second.remaining());
        assertEquals(7, ask.remaining());
        MatchPlan again = engine.plan(second);
        engine.apply(again);
        assertThrows(IllegalStateException.class, () -> engine.apply(again));

        Order bid = rest(A, OrderSide.BUY, 5, 4);
        CancelPlan cancel = engine.planCancel(bid.id(), OrderStatus.CANCELLED);
        assertEquals(Money.ofMinor(20), cancel.refundMoney());
        engine.place(order(B, OrderSide.SELL, 5, 2));
        assertThrows(IllegalStateException.class, () -> engine.applyCancel(cancel));
        assertEquals(OrderStatus.ACTIVE, bid.status());
        engine.applyCancel(engine.planCancel(bid.id(), OrderStatus.EXPIRED));
        assertEquals(OrderStatus.EXPIRED, bid.status());
        assertTrue(engine.activeOrder(bid.id()).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> engine.planCancel(ask.id(), OrderStatus.FILLED));
    }
}
