/*
 * Computes taxes and creation fees on Money amounts from basis-point rates, and converts
 * percentage text into such rates. creationFee builds on tax. basisPoints returns values in the
 * 0..FULL range that requireRate accepts.
 */
package com.fendavel.market.core.service;

import com.fendavel.market.core.domain.Money;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/** Tax and creation-fee arithmetic. Rates are basis points. */
public final class Fees {

    /** Full scale of the basis-point rate fields: 100% = 10000 bp. */
    public static final int FULL = 10_000;

    private static final BigInteger FULL_BIG = BigInteger.valueOf(FULL);

    private Fees() {
    }

    /** The tax at the given rate, rounded toward zero. Never more than the value taxed. */
    public static Money tax(Money gross, int bps) {
        requireRate(bps);
        // The product is taken in BigInteger so minor times bps cannot overflow long, and division
        // truncates toward zero: 12345 minor at 250 bp gives 3086250 / 10000 = 308.
        BigInteger scaled = BigInteger.valueOf(gross.minor())
                .multiply(BigInteger.valueOf(bps))
                .divide(FULL_BIG);
        // Because bps is at most FULL, the result's magnitude never exceeds gross, so
        // longValueExact cannot fail here.
        return Money.ofMinor(scaled.longValueExact());
    }

    /**
     * The creation fee: the flat fee plus the fee-rate tax on the order value,
     * clamped to the cap. Zero cap means uncapped.
     */
    public static Money creationFee(Money orderValue, Money flat, int bps, Money cap) {
        Money fee = flat.plus(tax(orderValue, bps));
        // Any cap that is not positive leaves the fee unclamped.
        return cap.minor() > 0 && fee.compareTo(cap) > 0 ? cap : fee;
    }

    /**
     * Converts a percentage string to basis points. "12.5" is 1250. More than two
     * decimals or a value outside 0..100 is rejected.
     */
    public static int basisPoints(String percent) {
        BigDecimal p;
        try {
            p = new BigDecimal(percent.trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not a percentage: " + percent);
        }
        BigDecimal bps = p.movePointRight(2);
        if (p.signum() < 0 || bps.compareTo(BigDecimal.valueOf(FULL)) > 0) {
            throw new IllegalArgumentException("percentage must be between 0 and 100: " + percent);
        }
        try {
            // UNNECESSARY throws when a fraction remains, as with '12.345' giving 1234.5 bp; the
            // range check above keeps intValueExact within int.
            return bps.setScale(0, RoundingMode.UNNECESSARY).intValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("at most two decimals: " + percent);
        }
    }

    private static void requireRate(int bps) {
        if (bps < 0 || bps > FULL) {
            throw new IllegalArgumentException("rate must be 0..10000 bp: " + bps);
        }
    }
}
