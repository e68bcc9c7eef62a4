/*
 * Describes one execution between a buy order and a sell order, as built by MatchingEngine.plan,
 * with helpers for its total value.
 */
package com.fendavel.market.core.engine;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.PlayerId;

/**
 * Execution outcome between a buyer and a seller.
 *
 * @param quantity    items exchanged
 * @param price       execution price = resting order's unit price (price priority)
 * @param buyerLimit  the buy order's limit
 */
public record Fill(long restingOrderId,
                   long incomingOrderId,
                   long buyOrderId,
                   long sellOrderId,
                   PlayerId buyer,
                   PlayerId seller,
                   TemplateId template,
                   long quantity,
                   Money price,
                   Money buyerLimit) {

    public Money total() {
        // E.g. quantity 3 at price 8 gives 24.
        return price.times(quantity);
    }

    /** Difference between the buyer's limit and the execution price, over the quantity. */
    public Money priceImprovement() {
        // Buy limit 10, price 8, quantity 3 gives 6; when the buyer is the resting side its limit
        // equals the price, so the result is zero.
        return buyerLimit.minus(price).times(quantity);
    }
}
