/*
 * Checks one order's unit price and quantity against a LimitSettings and against the caller's
 * count of active orders. It returns OK or the first failing ValidationCode, in a fixed order.
 */
package com.fendavel.market.core.service;

import com.fendavel.market.core.domain.Money;

/** The pure order-validation rules. All money comparisons go through Money. */
public final class LimitPolicy {

    private final LimitSettings settings;

    public LimitPolicy(LimitSettings settings) {
        this.settings = settings;
    }

    /**
     * Validates an order against the configured limits, checking in order:
     * quantity_invalid, quantity_too_large, price_too_low, price_too_high,
     * total_overflow, too_many_orders. Only the first failure is reported.
     */
    public ValidationResult validate(Money unitPrice, long quantity, int activeOrders, int activeOrderLimit) {
        if (quantity <= 0) {
            return ValidationResult.rejected(ValidationCode.QUANTITY_INVALID);
        }
        // Bounds are inclusive: a quantity equal to the maximum, or a price equal to the minimum
        // or maximum, passes.
        if (quantity > settings.maxQuantityPerOrder()) {
            return ValidationResult.rejected(ValidationCode.QUANTITY_TOO_LARGE);
        }
        if (unitPrice.compareTo(settings.minUnitPrice()) < 0) {
            return ValidationResult.rejected(ValidationCode.PRICE_TOO_LOW);
        }
        if (unitPrice.isGreaterThan(settings.maxUnitPrice())) {
            return ValidationResult.rejected(ValidationCode.PRICE_TOO_HIGH);
        }
        try {
            // The product is discarded. The call only detects whether price times quantity
            // overflows, which Money signals with ArithmeticException.
            unitPrice.times(quantity);
        } catch (ArithmeticException overflow) {
            return ValidationResult.rejected(ValidationCode.TOTAL_OVERFLOW);
        }
        // A limit of zero or less rejects every order.
        if (activeOrders >= activeOrderLimit) {
            return ValidationResult.rejected(ValidationCode.TOO_MANY_ORDERS);
        }
        return ValidationResult.OK;
    }
}
