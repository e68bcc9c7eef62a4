/*
 * Stores one market's resting orders as two price-sorted maps of levels, each level a map from seq
 * to order, so iteration gives price priority then time priority. MatchingEngine adds, removes and
 * walks levels directly, while bids, asks and the best prices are read views built from the same
 * maps.
 */
package com.fendavel.market.core.engine;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

/*Price-time book for one market*/
public final class OrderBook {

    /**
     * Reverse ordering puts the highest bid first, so firstKey and iteration start from the best
     * bid just as they do for asks.
     */
    private final NavigableMap<Money, NavigableMap<Long, Order>> bids = new TreeMap<>(Comparator.reverseOrder());
    private final NavigableMap<Money, NavigableMap<Long, Order>> asks = new TreeMap<>();

    void add(Order order) {
        levels(order.side())
                .computeIfAbsent(order.unitPrice(), p -> new TreeMap<>())
                .put(order.seq(), order); /* keyed by seq: FIFO within a price level */
    }

    void remove(Order order) {
        NavigableMap<Money, NavigableMap<Long, Order>> side = levels(order.side());
        NavigableMap<Long, Order> level = side.get(order.unitPrice());
        // Removing an order that is not in the book, or looking it up at a different price,
        // changes nothing.
        if (level != null && level.remove(order.seq()) != null && level.isEmpty()) {
            side.remove(order.unitPrice()); /* Remove the level if empty so bestBid/bestAsk always reflect real liquidity*/
        }
    }

    /**
     * Returns the live maps, not copies, which the engine iterates directly.
     */
    NavigableMap<Money, NavigableMap<Long, Order>> levels(OrderSide side) {
        return side == OrderSide.BUY ? bids : asks;
    }

    /** Bids from best (highest) to worst, FIFO within a level. Read-only. */
    public List<Order> bids() {
        return flatten(bids);
    }

    public List<Order> asks() {
        return flatten(asks);
    }

    public Optional<Money> bestBid() {
        return bids.isEmpty() ? Optional.empty() : Optional.of(bids.firstKey());
    }

    public Optional<Money> bestAsk() {
        return asks.isEmpty() ? Optional.empty() : Optional.of(asks.firstKey());
    }

    private static List<Order> flatten(NavigableMap<Money, NavigableMap<Long, Order>> side) {
        List<Order> out = new ArrayList<>();
        side.values().forEach(level -> out.addAll(level.values()));
        // The list is a fresh snapshot wrapped read-only, but its Order objects are the same live
        // instances the book holds.
        return Collections.unmodifiableList(out);
    }
}
