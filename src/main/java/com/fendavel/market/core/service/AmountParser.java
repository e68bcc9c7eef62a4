/*
 * Turns player-typed text into a Money amount or a quantity, reporting the first problem as a
 * ValidationCode inside a Result instead of throwing. Both parsers trim the text, strip one
 * leading minus, then try the k/m/b suffixed form before the plain form. A minus is always
 * rejected, but on the plain path only once the rest is known to be numeric, so '-abc' reports
 * NOT_A_NUMBER and '-5' reports NEGATIVE. Money is stored in minor units by shifting the decimal
 * point by the scale's decimal places.
 */
package com.fendavel.market.core.service;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.MoneyScale;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses the amounts a player types, under the configured money scale. */
public final class AmountParser {

    /** The parsed value or the reason it was rejected; exactly one side is set. */
    public record Result<T>(T value, ValidationCode error) {
        static <T> Result<T> ok(T value) {
            return new Result<>(value, null);
        }

        static <T> Result<T> fail(ValidationCode error) {
            return new Result<>(null, error);
        }

        public boolean isOk() {
            return error == null;
        }
    }

    /**
     * Digits only, with no sign, exponent or spaces, so '.5' and '5.' both fail.
     */
    private static final Pattern DECIMAL = Pattern.compile("[0-9]+(\\.[0-9]+)?");
    private static final Pattern INTEGER = Pattern.compile("[0-9]+");
    /**
     * Group 1 is the number and group 3 the suffix letter, in either case.
     */
    private static final Pattern SUFFIXED = Pattern.compile("([0-9]+(\\.[0-9]+)?)([kKmMbB])");

    private AmountParser() {
    }

    /**
     * A price entry: whole numbers and dotted decimals, one dot maximum, up to the scale's precision,
     * optionally with a k/m/b suffix.
     */
    public static Result<Money> parseMoney(String text, MoneyScale scale) {
        if (text == null || text.isBlank()) {
            return Result.fail(ValidationCode.EMPTY);
        }
        String amount = text.trim();
        boolean negative = amount.startsWith("-");
        if (negative) {
            amount = amount.substring(1);
        }
        Matcher suffixed = SUFFIXED.matcher(amount);
        if (suffixed.matches()) {
            if (negative) {
                return Result.fail(ValidationCode.NEGATIVE);
            }
            // Trailing zeros are stripped so only significant places are counted: '1.5k' becomes
            // 1500 with scale 0, and with two decimal places it is stored as 150000 minor units.
            BigDecimal value = expand(suffixed).stripTrailingZeros();
            if (value.scale() > scale.decimalPlaces()) {
                return Result.fail(ValidationCode.TOO_MANY_DECIMALS);
            }
            try {
                // After the scale check the shifted value is whole, so longValueExact fails only
                // when it exceeds long range.
                return Result.ok(Money.ofMinor(value.movePointRight(scale.decimalPlaces()).longValueExact()));
            } catch (ArithmeticException overflow) {
                return Result.fail(ValidationCode.TOO_LARGE);
            }
        }
        if (!DECIMAL.matcher(amount).matches()) {
            return Result.fail(ValidationCode.NOT_A_NUMBER);
        }
        if (negative) {
            return Result.fail(ValidationCode.NEGATIVE);
        }
        int dot = amount.indexOf('.');
        // Unlike the suffixed path, digits after the dot are counted as typed, so with two places
        // '1.500' is rejected even though its value would fit.
        if (dot >= 0 && amount.length() - dot - 1 > scale.decimalPlaces()) {
            return Result.fail(ValidationCode.TOO_MANY_DECIMALS);
        }
        try {
            return Result.ok(Money.ofMinor(new BigDecimal(amount).movePointRight(scale.decimalPlaces()).longValueExact()));
        } catch (ArithmeticException overflow) {
            return Result.fail(ValidationCode.TOO_LARGE);
        }
    }

    /** A quantity entry: a non-negative whole number within int range, optionally with a k/m/b suffix. */
    public static Result<Long> parseQuantity(String text) {
        if (text == null || text.isBlank()) {
            return Result.fail(ValidationCode.EMPTY);
        }
        String amount = text.trim();
        boolean negative = amount.startsWith("-");
        if (negative) {
            amount = amount.substring(1);
        }
        Matcher suffixed = SUFFIXED.matcher(amount);
        if (suffixed.matches()) {
            if (negative) {
                return Result.fail(ValidationCode.NEGATIVE);
            }
            BigDecimal value = expand(suffixed).stripTrailingZeros();
            // A positive scale after stripping means a fractional count, as in '1.5005k' giving
            // 1500.5.
            if (value.scale() > 0) {
                return Result.fail(ValidationCode.NOT_A_NUMBER);
            }
            try {
                // intValueExact bounds quantities to int range: '3b' is three billion and reports
                // TOO_LARGE.
                return Result.ok((long) value.intValueExact());
            } catch (ArithmeticException overflow) {
                return Result.fail(ValidationCode.TOO_LARGE);
            }
        }
        if (!INTEGER.matcher(amount).matches()) {
            return Result.fail(ValidationCode.NOT_A_NUMBER);
        }
        if (negative) {
            return Result.fail(ValidationCode.NEGATIVE);
        }
        try {
            // The pattern admits only digits, so a NumberFormatException here can only come from a
            // value beyond int range.
            return Result.ok((long) Integer.parseInt(amount));
        } catch (NumberFormatException overflow) {
            return Result.fail(ValidationCode.TOO_LARGE);
        }
    }

    private static BigDecimal expand(Matcher suffixed) {
        // The pattern admits only k, m or b, so the default branch is b, a shift of nine places.
        int power = switch (Character.toLowerCase(suffixed.group(3).charAt(0))) {
            case 'k' -> 3;
            case 'm' -> 6;
            default -> 9;
        };
        return new BigDecimal(suffixed.group(1)).movePointRight(power);
    }
}
