/*
 * Keeps one OrderBook per template plus an index of every resting order by id, and matches
 * incoming orders against them in two phases. plan walks the opposite side and records fills with
 * the remaining quantities it saw; apply rechecks those quantities before touching orders or
 * books, so a plan built on outdated state is rejected. Cancels and expiries use the same
 * planCancel/applyCancel split, and summaries, depth and preview walk the sorted levels without
 * changing anything.
 */
package com.fendavel.market.core.engine;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.Order;
import com.fendavel.market.core.domain.PlayerId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;

/*Pure matching core*/
public final class MatchingEngine {

    /**
     * Books are created lazily in apply and never removed here, so a template can keep an empty
     * book.
     */
    private final Map<TemplateId, OrderBook> books = new HashMap<>();
    /**
     * Every order resting in a book, by id; an id present here is what plan and apply treat as
     * already placed.
     */
    private final Map<Long, Order> active = new HashMap<>();

    /**
     * Walks the opposite side from best price inward and fills FIFO per level
     * until the incoming order is exhausted, no more resting orders cross, or
     * only the incoming's own orders remain (a
     * player must not cross their own account; no price improvement against
     * themselves, no self-trade). Touches no state — apply() commits.
     */
    public MatchPlan plan(Order incoming) {
        // Rejects an order that is already resting, so the same order cannot be planned again
        // against the live book.
        if (incoming.status() != OrderStatus.ACTIVE || active.containsKey(incoming.id())) {
            throw new IllegalStateException("order is not a new active order: " + incoming);
        }
        OrderBook book = books.get(incoming.template());
        List<Fill> fills = new ArrayList<>();
        List<Long> restingBefore = new ArrayList<>();
        // Tracks quantity still unmatched; e.g. buying 5 against asks of 3 and 4 at one level
        // yields fills of 3 and 2.
        long left = incoming.remaining();
        if (book != null) {
            findLoop:
            for (Map.Entry<Money, NavigableMap<Long, Order>> level : book.levels(incoming.side().opposite()).entrySet()) {
                // Levels run best-first (asks ascending, bids descending), so the first level that
                // fails the limit ends the walk.
                if (!crosses(incoming, level.getKey())) break; // deeper levels cross even less
                for (Order resting : level.getValue().values()) {
                    if (resting.owner().equals(incoming.owner())) continue; // self-trade never
                    // Each resting order gives at most what the incoming still needs, and the fill
                    // price is the resting level's price, not the incoming limit.
                    long quantity = Math.min(left, resting.remaining());
                    fills.add(fill(incoming, resting, quantity, level.getKey()));
                    restingBefore.add(resting.remaining());
                    left -= quantity;
                    if (left == 0) break findLoop;
                }
            }
        }
        // When nothing crosses or the template has no book, the plan has no fills and apply simply
        // rests the whole order.
        return new MatchPlan(incoming, List.copyOf(fills), incoming.remaining(), List.copyOf(restingBefore));
    }

    /** Applies a plan whose orders are unchanged since it was planned. */
    public void apply(MatchPlan plan) {
        Order incoming = plan.incomingOrder();
        // stale guard: any concurrent mutation of the incoming (cancel etc.)
        // changes its remaining; re-insertion check covers double-apply.
        if (active.containsKey(incoming.id()) || incoming.remaining() != plan.incomingRemainingBefore()) {
            throw new IllegalStateException("stale plan for incoming " + incoming);
        }
        // Every resting order is checked before any is mutated, so a stale plan throws without
        // applying part of its fills.
        List<Order> resting = new ArrayList<>(plan.fills().size());
        for (int i = 0; i < plan.fills().size(); i++) {
            Order order = active.get(plan.fills().get(i).restingOrderId());
            if (order == null || order.remaining() != plan.restingRemainingBefore().get(i)) {
                throw new IllegalStateException("stale plan: resting order "
                        + plan.fills().get(i).restingOrderId() + " changed");
            }
            resting.add(order);
        }
        // Created here on first use, so the first order of a template gets a book when it comes to
        // rest.
        OrderBook book = books.computeIfAbsent(incoming.template(), t -> new OrderBook());
        for (int i = 0; i < resting.size(); i++) {
            long quantity = plan.fills().get(i).quantity();
            Order order = resting.get(i);
            // Both sides take the same quantity; an order reaching FILLED leaves both its price
            // level and the active index.
            order.applyFill(quantity);
            incoming.applyFill(quantity);
            if (order.status() == OrderStatus.FILLED) {
                book.remove(order);
                active.remove(order.id());
            }
        }
        // Only an order with quantity left after its fills rests in the book, keyed by its seq for
        // time priority.
        if (incoming.status() == OrderStatus.ACTIVE) {
            book.add(incoming);
            active.put(incoming.id(), incoming);
        }
    }

    /** Convenience: plan + apply for a fully persisted incoming order. */
    public MatchPlan place(Order incoming) {
        MatchPlan plan = plan(incoming);
        apply(plan);
        return plan;
    }

    boolean isEmpty() {
        return active.isEmpty();
    }

    public Optional<Order> activeOrder(long id) {
        return Optional.ofNullable(active.get(id));
    }

    /** Live view of a market's book (read-only by convention). */
    public OrderBook book(TemplateId template) {
        // An unknown template gets a fresh empty book that is not stored, so changes to it never
        // reach the engine.
        OrderBook book = books.get(template);
        return book != null ? book : new OrderBook();
    }

    /**
     * Builds a cancel/expire plan (state changes only via applyCancel). The
     * refund money is the order's live escrow; sell orders additionally return
     * their unfilled quantity.
     */
    public CancelPlan planCancel(long orderId, OrderStatus finalStatus) {
        if (finalStatus != OrderStatus.CANCELLED && finalStatus != OrderStatus.EXPIRED) {
            throw new IllegalArgumentException("not a cancel status: " + finalStatus);
        }
        Order order = active.get(orderId);
        if (order == null) {
            throw new IllegalStateException("order " + orderId + " is not active");
        }
        // Only a sell refunds items, its unfilled quantity; e.g. a sell of 10 with 6 filled
        // returns 4 items, while a buy returns 0.
        long items = order.side() == OrderSide.SELL ? order.remaining() : 0;
        return new CancelPlan(order.id(), order.owner(), order.side(), order.template(),
                order.escrow(), items, order.remaining(), finalStatus);
    }

    /** Applies a guarded cancel plan; rejects if the order changed since planning. */
    public void applyCancel(CancelPlan plan) {
        Order order = active.get(plan.orderId());
        long items = order == null ? -1
                : order.side() == OrderSide.SELL ? order.remaining() : 0;
        // Any fill between planning and applying changes remaining, so a refund planned from the
        // older state is refused.
        if (order == null
                || !order.escrow().equals(plan.refundMoney())
                || items != plan.refundItems()
                || order.remaining() != plan.remaining()) {
            throw new IllegalStateException("stale cancel plan for order " + plan.orderId());
        }
        // A book exists here because orders only become active in apply, which creates the book
        // first.
        books.get(order.template()).remove(order);
        active.remove(order.id());
        order.close(plan.finalStatus());
    }

    /**
     * Active orders whose expiry deadline passed. Scans the active set, not
     * books — expiry is per-order.
     */
    public List<Order> expiredOrders(long nowMillis, boolean expiryEnabled) {
        if (!expiryEnabled) return List.of();
        // An order with no expiresAt never expires; the deadline is inclusive, so expiresAt equal
        // to nowMillis counts.
        return active.values().stream()
                .filter(o -> o.expiresAt() != null && o.expiresAt() <= nowMillis)
                .toList();
    }

    // ---- read-only book views (never mutate) ----

    public List<BookView.MarketSummary> summaries() {
        List<BookView.MarketSummary> out = new ArrayList<>();
        // deterministic order by template id
        books.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingLong(TemplateId::value)))
                .forEach(e -> {
            OrderBook book = e.getValue();
            List<Order> bids = book.bids();
            List<Order> asks = book.asks();
            // Empty books left behind by fills or cancels are skipped.
            if (bids.isEmpty() && asks.isEmpty()) return;
            out.add(new BookView.MarketSummary(
                    e.getKey(), book.bestBid(), book.bestAsk(),
                    bids.stream().mapToLong(Order::remaining).sum(),
                    asks.stream().mapToLong(Order::remaining).sum(),
                    bids.size() + asks.size()));
        });
        return out;
    }

    public List<BookView.DepthLevel> depth(TemplateId template, OrderSide side, int maxLevels, PlayerId viewer) {
        OrderBook book = books.get(template);
        if (book == null || maxLevels <= 0) return List.of();
        List<BookView.DepthLevel> out = new ArrayList<>();
        for (Map.Entry<Money, NavigableMap<Long, Order>> level : book.levels(side).entrySet()) {
            long quantity = 0;
            long own = 0;
            for (Order o : level.getValue().values()) {
                quantity += o.remaining();
                // Adds only the viewer's remaining at this level, so a player can see how much of
                // the level is theirs.
                if (o.owner().equals(viewer)) own += o.remaining();
            }
            out.add(new BookView.DepthLevel(side, level.getKey(), quantity, level.getValue().size(), own));
            // Levels are emitted best-first, so maxLevels 3 gives the three best prices of that
            // side.
            if (out.size() == maxLevels) break;
        }
        return out;
    }

    /**
     * Walks competing liquidity fully read-only (no plan, no mutation).
     * Uses each level's price, so the figure matches what a real
     * immediate walk would spend.
     */
    public BookView.Preview preview(PlayerId owner, OrderSide side, TemplateId template, Money limit, long quantity) {
        OrderBook book = books.get(template);
        long left = quantity;
        Money cost = Money.ZERO;
        Money worst = null;
        boolean crossesOwn = false;
        if (book != null) {
            for (Map.Entry<Money, NavigableMap<Long, Order>> level : book.levels(side.opposite()).entrySet()) {
                if (!BookView.crosses(side, limit, level.getKey())) break;
                for (Order resting : level.getValue().values()) {
                    // execution skips own orders, so they never count as fillable
                    if (resting.owner().equals(owner)) {
                        crossesOwn = true;
                        continue;
                    }
                    // Once quantity is covered the walk continues only to detect own orders at
                    // crossing levels; e.g. buying 2 against asks at one price of 5 (other) then 5
                    // (own) gives fillable 2 and crossesOwn true.
                    if (left == 0) continue; // report ownness beyond fillability too
                    long q = Math.min(left, resting.remaining());
                    // Each slice is costed at its own level price, e.g. 2 at 9 plus 1 at 10 gives
                    // 28, and worst ends as the last level that supplied quantity.
                    cost = cost.plus(level.getKey().times(q));
                    worst = level.getKey();
                    left -= q;
                }
            }
        }
        return new BookView.Preview(quantity - left, cost, crossesOwn, Optional.ofNullable(worst));
    }

    private static boolean crosses(Order incoming, Money restingPrice) {
        return incoming.side() == OrderSide.BUY
                ? restingPrice.compareTo(incoming.unitPrice()) <= 0
                : restingPrice.compareTo(incoming.unitPrice()) >= 0;
    }

    private static Fill fill(Order incoming, Order resting, long quantity, Money price) {
        Order buy = incoming.side() == OrderSide.BUY ? incoming : resting;
        // Buyer fields come from whichever order is the buy, and buyerLimit is its unitPrice,
        // whether that order is incoming or resting.
        Order sell = buy == incoming ? resting : incoming;
        return new Fill(resting.id(), incoming.id(), buy.id(), sell.id(),
                buy.owner(), sell.owner(), incoming.template(), quantity, price, buy.unitPrice());
    }
}
