/*
 * Audits one OrderBook and returns readable violation strings, an empty list meaning it passed.
 * Both sides are flattened once; each resting order must be ACTIVE with something remaining, then
 * every bid is paired with the asks priced at or below it to find crossings between different
 * owners, stopping once MAX_REPORTED entries exist.
 */
package com.fendavel.market.core.engine;

import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.core.domain.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Integrity check over whole open book: every order active with
 * remaining > 0, and the book is uncrossed unless the crossing is between
 * orders of the same owner (self-trade is never executed). Returns
 * human-readable violations; empty list = consistent.
 */
public final class BookInvariants {
    private BookInvariants() {}

    private static final int MAX_REPORTED = 100;

    public static List<String> check(OrderBook book) {
        List<String> violations = new ArrayList<>();
        List<Order> bids = book.bids();
        List<Order> asks = book.asks();
        for (Order o : bids) requireActive(o, violations);
        for (Order o : asks) requireActive(o, violations);
        // uncrossed = best bid < best ask; verify against every resting order,
        // capping output so a badly corrupted book cannot flood the report.
        for (Order bid : bids) {
            for (Order ask : asks) {
                // Asks run from lowest price up, so the first ask above this bid ends the inner
                // scan; e.g. bid 10 against asks 9, 10, 11 checks 9 and 10 and stops at 11.
                if (ask.unitPrice().isGreaterThan(bid.unitPrice())) break; // asks sorted ascending
                if (violations.size() >= MAX_REPORTED) return violations;
                if (ask.owner().equals(bid.owner())) continue;
                violations.add("crossed: bid " + bid + " and ask " + ask + " belong to different owners");
            }
        }
        return violations;
    }

    private static void requireActive(Order order, List<String> violations) {
        if (order.status() != OrderStatus.ACTIVE || order.remaining() <= 0) {
            violations.add("order in book is not active: " + order);
        }
    }
}
