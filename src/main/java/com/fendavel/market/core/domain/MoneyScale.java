/*
 * Holds how many decimal places a currency's major unit has, limited to 0..4. It converts integer
 * minor amounts into the fractional double a provider works with. compareWithProvider checks a
 * provider-reported digit count against this scale and treats a negative count as unknown rather
 * than as a mismatch.
 */
package com.fendavel.market.core.domain;

import java.math.BigDecimal;

/**
 * Skala kwot waluty: rdzeń trzyma pieniądze w jednostkach minorowych jako
 * liczby całkowite, a dostawca liczy kwoty ułamkowe. {@code decimalPlaces} =
 * ile miejsc po przecinku ma jednostka majorowa — czyli mnożnik dla
 * {@link #toProviderAmount}.
 */
public record MoneyScale(int decimalPlaces) {

    /** Górne ograniczenie liczby miejsc po przecinku. */
    public static final int MAX_DECIMAL_PLACES = 4;

    /** Wynik porównania skali z tym, co zgłosił dostawca. */
    public enum ProviderCheck {
        /** Zgodne. */
        MATCH,
        /** Niezgodne. */
        MISMATCH,
        /** Dostawca nie zgłosił skali. */
        PROVIDER_UNKNOWN
    }

    public MoneyScale {
        if (decimalPlaces < 0 || decimalPlaces > MAX_DECIMAL_PLACES) {
            throw new IllegalArgumentException("decimal places must be 0..4: " + decimalPlaces);
        }
    }

    /** Skala z podanej liczby miejsc po przecinku. */
    public static MoneyScale of(int decimalPlaces) {
        return new MoneyScale(decimalPlaces);
    }

    /**
     * Kwota w jednostkach minorowych → major jako {@code double} dla dostawcy.
     * Dzielenie przez {@code 10^decimalPlaces}.
     */
    public double toProviderAmount(Money amount) {
        // BigDecimal.valueOf(unscaled, scale) places the decimal point exactly, with no floating
        // division. For example, 12345 minor at scale 2 becomes 123.45. Only the final doubleValue
        // can round.
        return BigDecimal.valueOf(amount.minor(), decimalPlaces).doubleValue();
    }

    /**
     * Porównuje tę skalę ze skalą zgłoszoną przez dostawcę. Wartość ujemna =
     * dostawca nie zna skali → {@link ProviderCheck#PROVIDER_UNKNOWN}.
     *
     * @param providerFractionalDigits liczba miejsc po przecinku od dostawcy
     *     lub wartość ujemna
     * @return status zgodności
     */
    public ProviderCheck compareWithProvider(int providerFractionalDigits) {
        // Tested first, so -1 yields PROVIDER_UNKNOWN and never MISMATCH, even though it differs
        // from every valid scale.
        if (providerFractionalDigits < 0) {
            return ProviderCheck.PROVIDER_UNKNOWN;
        }
        // Exact equality only: a provider reporting 3 digits against a scale of 2 is MISMATCH, not
        // a compatible superset.
        return providerFractionalDigits == decimalPlaces ? ProviderCheck.MATCH : ProviderCheck.MISMATCH;
    }
}
