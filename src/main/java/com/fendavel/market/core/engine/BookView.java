/*
 * Holds the record types the engine returns for read-only market views, plus the inclusive
 * crossing test used when previewing a sweep. MatchingEngine builds DepthLevel, MarketSummary and
 * Preview values from its books, and none of them feed back into matching.
 */
package com.fendavel.market.core.engine;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;

import java.util.Optional;

/**
 * Read-only views over the book: depth aggregation (with the viewer's own
 * quantity per level), market summaries and fill previews.
 */
public final class BookView {

    private BookView() {}

    /**
     * One price level of one side: quantity sums remaining over its orders, orders counts them,
     * and ownQuantity is the part held by the viewer passed to depth.
     */
    public record DepthLevel(OrderSide side, Money price, long quantity, int orders, long ownQuantity) {}

    /**
     * @param bestBid     highest bid price, if any
     * @param bestAsk     lowest ask price, if any
     * @param bidQuantity unfilled quantity over all bids
     * @param askQuantity unfilled quantity over all asks
     * @param orderCount  number of resting orders on both sides
     */
    public record MarketSummary(TemplateId template,
                                Optional<Money> bestBid, Optional<Money> bestAsk,
                                long bidQuantity, long askQuantity, int orderCount) {}

    /**
     * @param cost       currency the walk would exchange (each fill quantity × its price)
     * @param worstPrice the deepest unit price the sweep would reach
     *                   (within the limit); empty when nothing fillable
     * @param crossesOwn true if a crossing level holds one of the player's own
     *                   orders (execution skips own orders)
     */
    public record Preview(long fillable, Money cost, boolean crossesOwn, Optional<Money> worstPrice) {}

    /** Cross test for a sweep: everything at price <= limit (buy) / >= limit (sell). */
    static boolean crosses(OrderSide incomingSide, Money limit, Money restingPrice) {
        // Inclusive at the limit: a buy with limit 10 crosses asks at 10 and below, and a sell
        // with limit 10 crosses bids at 10 and above.
        return incomingSide == OrderSide.BUY
                ? restingPrice.compareTo(limit) <= 0
                : restingPrice.compareTo(limit) >= 0;
    }
}
