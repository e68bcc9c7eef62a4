/*
 * Pure service rules: amount parsing (scale, suffixes, sign, overflow), tax and fee arithmetic,
 * order limit checks in their fixed order, per-item price ranges, and the notification digest.
 */
package com.fendavel.market.core.service;

import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.MoneyScale;
import com.fendavel.market.core.service.NotificationDigest.Entry;
import com.fendavel.market.core.service.NotificationDigest.Line;
import com.fendavel.market.core.service.PriceRules.Range;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** Rules of AmountParser, Fees, LimitPolicy, PriceRules and NotificationDigest. */
final class ServiceRulesTest {

    private static Money money(long minor) {
        return Money.ofMinor(minor);
    }

    /** Each case is "text|expected": the minor value or quantity, or the rejection code. */
    private static void parse(Function<String, AmountParser.Result<?>> parser, String... cases) {
        for (String c : cases) {
            String text = c.substring(0, c.lastIndexOf('|'));
            AmountParser.Result<?> r = parser.apply(text);
            Object v = r.value() instanceof Money m ? m.minor() : r.value();
            assertEquals(c.substring(c.lastIndexOf('|') + 1), r.isOk() ? String.valueOf(v) : r.error().name(), c);
        }
    }

    @Test // money: decimals up to the scale, k/m/b suffixes, sign, junk, overflow
    void parsesMoney() {
        // At scale 2: "1.5k" is 1500.00, that is 150000 minor. "1.00005k" is 1000.05, or 100005,
        // while "1.000005k" would need three decimals. "1.500" is refused even though its extra
        // digit is zero. "92233720368547758.07" is exactly Long.MAX_VALUE minor.
        MoneyScale cents = MoneyScale.of(2);
        parse(t -> AmountParser.parseMoney(t, cents), " 12.34 |1234", "7|700", "1.5k|150000", "2M|200000000",
                "1.00005k|100005", "1.000005k|TOO_MANY_DECIMALS", "12.345|TOO_MANY_DECIMALS",
                "1.500|TOO_MANY_DECIMALS", "-5|NEGATIVE", "-1k|NEGATIVE", "-abc|NOT_A_NUMBER",
                ".5|NOT_A_NUMBER", "1e3|NOT_A_NUMBER", "1,5|NOT_A_NUMBER", "  |EMPTY",
                "92233720368547758.07|9223372036854775807", "92233720368547758.08|TOO_LARGE",
                "9999999999b|TOO_LARGE");
        // At scale 0 a bare fraction is refused, but "1.5k" is the whole number 1500.
        parse(t -> AmountParser.parseMoney(t, MoneyScale.of(0)), "1.5|TOO_MANY_DECIMALS", "1.5k|1500");
        assertEquals(ValidationCode.EMPTY, AmountParser.parseMoney(null, cents).error());
    }

    @Test // quantity: whole numbers in int range, suffixes, no fractions
    void parsesQuantity() {
        // Suffixes ignore case, so "1.5K" is 1500. "1.0005k" would be 1000.5, which is not whole
        // and is refused as NOT_A_NUMBER. 2147483647 is Integer.MAX_VALUE.
        parse(AmountParser::parseQuantity, "64|64", "0|0", "2k|2000", "1.5K|1500", "1.0005k|NOT_A_NUMBER",
                "1.5|NOT_A_NUMBER", "2147483647|2147483647", "2147483648|TOO_LARGE", "3b|TOO_LARGE",
                "-3|NEGATIVE", "-2k|NEGATIVE", "|EMPTY");
    }

    @Test // tax truncates and never exceeds the value; the creation fee is capped unless the cap is 0
    void feesAndTax() {
        // 12345 at 250 basis points is 308.625, truncated to 308. 99 at 100 points is 0.99,
        // truncated to 0. A full rate on Long.MAX_VALUE returns the value itself.
        assertEquals(money(308), Fees.tax(money(12345), 250));
        assertEquals(money(0), Fees.tax(money(99), 100));
        assertEquals(money(Long.MAX_VALUE), Fees.tax(money(Long.MAX_VALUE), Fees.FULL));
        assertThrows(IllegalArgumentException.class, () -> Fees.tax(money(1), 10_001));
        assertThrows(IllegalArgumentException.class, () -> Fees.tax(money(1), -1));
        // 1000 at 100 points gives 10, plus the base of 5 makes 15. A cap of 12 limits the fee to
        // 12, a cap of 20 does not bind, and a cap of 0 applies no limit.
        assertEquals(money(15), Fees.creationFee(money(1000), money(5), 100, Money.ZERO));
        assertEquals(money(12), Fees.creationFee(money(1000), money(5), 100, money(12)));
        assertEquals(money(15), Fees.creationFee(money(1000), money(5), 100, money(20)));
        // Percent text becomes basis points: 12.5 is 1250 and 100 is 10000. More than two
        // decimals, values over 100, negatives, non-numbers, empty text and null are all rejected.
        assertEquals(List.of(1250, 1250, 10_000, 0),
                List.of(Fees.basisPoints(" 12.5 "), Fees.basisPoints("12.50"), Fees.basisPoints("100"), Fees.basisPoints("0")));
        for (String bad : new String[] {"12.345", "100.01", "-1", "abc", "", null}) {
            assertThrows(IllegalArgumentException.class, () -> Fees.basisPoints(bad), bad);
        }
    }

    @Test // each limit code, bounds inclusive, the first failure wins
    void limitPolicy() {
        // Price must lie within 10..1000 and quantity within 1..64. Each failing call passes every
        // check before the one it breaks, so the expected code shows the checking order.
        LimitPolicy p = new LimitPolicy(new LimitSettings(money(10), money(1000), 64));
        assertEquals(ValidationCode.QUANTITY_INVALID, p.validate(money(1), 0, 99, 1).code());
        assertEquals(ValidationCode.QUANTITY_TOO_LARGE, p.validate(money(1), 65, 99, 1).code());
        assertEquals(ValidationCode.PRICE_TOO_LOW, p.validate(money(9), 64, 99, 1).code());
        assertEquals(ValidationCode.PRICE_TOO_HIGH, p.validate(money(1001), 64, 99, 1).code());
        assertEquals(ValidationCode.TOO_MANY_ORDERS, p.validate(money(1000), 64, 5, 5).code());
        assertTrue(p.validate(money(10), 64, 4, 5).isOk());
        LimitPolicy wide = new LimitPolicy(new LimitSettings(money(1), money(Long.MAX_VALUE), 64));
        // Half of Long.MAX_VALUE times 3 overflows a long, which is caught as TOTAL_OVERFLOW.
        assertEquals(ValidationCode.TOTAL_OVERFLOW, wide.validate(money(Long.MAX_VALUE / 2), 3, 0, 1).code());
    }

    @Test // per-item ranges by normalised id, missing ends from the base, bad entries refused
    void priceRules() {
        LimitSettings base = new LimitSettings(money(1), money(1000), 64);
        Range none = new Range(Optional.empty(), Optional.empty());
        Map<String, Range> rules = new LinkedHashMap<>();
        rules.put("Diamond", new Range(Optional.of(money(50)), Optional.empty()));
        rules.put("minecraft:stone", new Range(Optional.empty(), Optional.of(money(5))));
        PriceRules r = new PriceRules(base, rules);
        // Ids are trimmed, lowercased and given the minecraft namespace when it is missing, so
        // "Diamond" and " MINECRAFT:DIAMOND " match. A rule's missing end falls back to the base
        // limit.
        assertEquals(new LimitSettings(money(50), money(1000), 64), r.forItem(" MINECRAFT:DIAMOND "));
        assertEquals(new LimitSettings(money(1), money(5), 64), r.forItem("stone"));
        assertEquals(base, r.forItem("dirt"));
        // The new key normalises to the same id as "Diamond", a duplicate. The other bad maps hold
        // an id with a space and a minimum of 2000 above the base maximum of 1000.
        rules.put("minecraft:diamond", none);
        for (Map<String, Range> bad : List.of(rules, Map.of("bad id", none),
                Map.of("gold", new Range(Optional.of(money(2000)), Optional.empty())))) {
            assertThrows(IllegalArgumentException.class, () -> new PriceRules(base, bad), bad::toString);
        }
    }

    private static Entry e(long id, String key, long... args) {
        return new Entry(id, key, java.util.Arrays.stream(args).boxed().toList());
    }

    @Test // same key and fixed args merge with summed counts; overflow and unknown keys with args stand alone
    void notificationDigest() {
        // Sold entries merge only when the first and third args match, and their second args add
        // up: 5 + 3 = 8. Taxed entries sum both the second and the fourth arg. The refund of big
        // stays alone because adding 5 would overflow, and 5 + 1 merge into 6. Each line lists its
        // merged entry ids in order of first appearance.
        long big = Long.MAX_VALUE - 1;
        String sold = "notify.trade.sold";
        String taxed = "notify.trade.sold-taxed";
        String refund = "notify.recovery.refund";
        List<Line> lines = NotificationDigest.digest(List.of(e(1, sold, 7, 5, 10), e(2, "notify.trade.bought", 7, 1, 10),
                e(3, sold, 7, 3, 10), e(4, sold, 7, 3, 11), e(5, taxed, 7, 2, 10, 1), e(6, taxed, 7, 4, 10, 2),
                e(7, refund, big), e(8, refund, 5), e(9, refund, 1), e(10, "custom", 1), e(11, "custom", 1),
                e(12, "custom.plain"), e(13, "custom.plain"), e(14, sold, 7, 5)));
        assertEquals(List.of(
                new Line(sold, List.of(7L, 8L, 10L), List.of(1L, 3L)),
                new Line("notify.trade.bought", List.of(7L, 1L, 10L), List.of(2L)),
                new Line(sold, List.of(7L, 3L, 11L), List.of(4L)),
                new Line(taxed, List.of(7L, 6L, 10L, 3L), List.of(5L, 6L)),
                new Line(refund, List.of(big), List.of(7L)),
                new Line(refund, List.of(6L), List.of(8L, 9L)),
                new Line("custom", List.of(1L), List.of(10L)),
                new Line("custom", List.of(1L), List.of(11L)),
                new Line("custom.plain", List.of(), List.of(12L, 13L)),
                new Line(sold, List.of(7L, 5L), List.of(14L))), lines);
    }
}
