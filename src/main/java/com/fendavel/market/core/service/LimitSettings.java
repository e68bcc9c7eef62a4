/*
 * Holds the price and quantity bounds for one order and rejects inconsistent values when it is
 * constructed.
 */
package com.fendavel.market.core.service;

import com.fendavel.market.core.domain.Money;

/** The configured bounds a single order is validated against. */
public record LimitSettings(Money minUnitPrice, Money maxUnitPrice, int maxQuantityPerOrder) {

    /**
     * Every instance has a minimum price of at least one minor unit, a maximum not below it and a
     * quantity cap of at least one. Equal minimum and maximum are allowed.
     */
    public LimitSettings {
        if (minUnitPrice.minor() < 1) {
            throw new IllegalArgumentException("minimum unit price must be at least one minor unit");
        }
        if (maxUnitPrice.compareTo(minUnitPrice) < 0) {
            throw new IllegalArgumentException("maximum unit price is below the minimum");
        }
        if (maxQuantityPerOrder < 1) {
            throw new IllegalArgumentException("maximum quantity per order must be positive");
        }
    }
}
