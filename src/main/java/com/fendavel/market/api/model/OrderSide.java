/*
 * Two order sides; opposite() swaps BUY and SELL, so applying it twice returns the starting side.
 */
package com.fendavel.market.api.model;

/** Stronka zlecenia. */
public enum OrderSide {
    BUY,
    SELL;

    /** Przeciwna stronka (przydatne przy dopasowywaniu). */
    public OrderSide opposite() {
        return this == BUY ? SELL : BUY;
    }
}
