/*
 * Rebuilds an empty MatchingEngine from persisted active orders by sorting them by seq and placing
 * each in turn, so earlier orders come to rest first and keep time priority within their price
 * level.
 */
package com.fendavel.market.core.engine;

import com.fendavel.market.core.domain.Order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Warm starts: rebuilds the book from persisted active orders through the same
 * {@link MatchingEngine#place} pipeline used for new orders. Orders are
 * re-inserted in their original placement order (seq) so time priority
 * survives the restart.
 */
public final class BookReplayer {
    private BookReplayer() {}

    /**
     * @return the match plans of the replayed placements
     */
    public static List<MatchPlan> rebuild(MatchingEngine engine, Collection<Order> activeOrders) {
        // Refused unless no order is active, so each replayed order can only meet orders replayed
        // before it.
        if (!engine.isEmpty()) throw new IllegalStateException("replay needs an empty engine");
        List<MatchPlan> plans = new ArrayList<>(activeOrders.size());
        activeOrders.stream()
                .sorted(Comparator.comparingLong(Order::seq))
                .forEach(order -> plans.add(engine.place(order)));
        return plans;
    }
}
