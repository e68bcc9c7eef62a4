/*
 * Immutable, non-negative amount in minor currency units whose arithmetic throws rather than going
 * negative or wrapping. Every result passes through the constructor check, and plus and times use
 * exact arithmetic, so overflow raises ArithmeticException instead of silently producing a wrong
 * amount.
 */
package com.fendavel.market.core.domain;

/**
 * Kwota pieniędzy w <em>najmniejszej jednostce waluty</em> — zawsze nieujemna
 * liczba całkowita.
 *
 * @param minor nieujemna liczba jednostek minorowych
 */
public record Money(long minor) implements Comparable<Money> {

    /** Zero pieniędzy. */
    public static final Money ZERO = new Money(0);

    public Money {
        if (minor < 0) {
            throw new IllegalArgumentException("money must not be negative: " + minor);
        }
    }

    /** Wartość z jednostek minorowych. */
    public static Money ofMinor(long minor) {
        return new Money(minor);
    }

    /** Suma; rzuca przy overflow zamiast zawijać cicho. */
    public Money plus(Money other) {
        return new Money(Math.addExact(minor, other.minor));
    }

    /** Różnica; kwota nie może zejść poniżej zera. */
    public Money minus(Money other) {
        // Both operands are non-negative longs, so the plain difference cannot overflow. For
        // example, 5 - 8 = -3 is caught here with a message naming both operands, before the
        // constructor would reject it.
        long result = minor - other.minor;
        if (result < 0) {
            throw new ArithmeticException("money would become negative: " + minor + " - " + other.minor);
        }
        return new Money(result);
    }

    /** Cena jednostki razy ilość — rezerwacja escrow. */
    public Money times(long quantity) {
        // Rejects a negative quantity explicitly, since on a zero amount it would otherwise yield
        // a valid zero instead of an error.
        if (quantity < 0) {
            throw new IllegalArgumentException("quantity must not be negative: " + quantity);
        }
        return new Money(Math.multiplyExact(minor, quantity));
    }

    /** {@code true}, gdy ta kwota jest ściśle większa od {@code other}. */
    public boolean isGreaterThan(Money other) {
        return minor > other.minor;
    }

    @Override
    public int compareTo(Money other) {
        return Long.compare(minor, other.minor);
    }
}
