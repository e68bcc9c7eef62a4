/*
 * Placeholder resolution: each param family, raw against formatted prices, the none text for known
 * placeholders without a value, and null for anything unknown.
 */
package com.fendavel.market.paper.integration;

import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.MoneyScale;
import com.fendavel.market.paper.integration.PlaceholderValues.ItemQuote;
import com.fendavel.market.paper.integration.PlaceholderValues.PlayerStats;
import com.fendavel.market.paper.integration.PlaceholderValues.Snapshot;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Rules of {@link PlaceholderValues#resolve}. */
final class PlaceholderValuesTest {
    private static final UUID P = new UUID(0, 1);

    @Test // every family once, with a missing player, item and side
    void resolvesEachFamily() {
        Snapshot s = new Snapshot(
                Map.of("minecraft:stone", new ItemQuote(Optional.of(Money.ofMinor(12345)), Optional.empty(), 7, 3)),
                Map.of(P, new PlayerStats(2, 3, 10)), true);
        // "param|expected" with none = "-" and "null" for an unknown param
        for (String c : new String[] {"frozen|true", " MAILBOX |2", "orders|3", "orders_max|10",
            "best_buy_stone|$12345", "Best_Buy_Minecraft:Stone_RAW|123.45", "best_sell_stone|-",
            "best_sell_stone_raw|-", "best_buy_dirt|-", "best_buy_|null", "demand_stone|7",
            "supply_minecraft:stone|3", "demand_dirt|0", "demand_stone_raw|null", "supply_|null",
            "price_stone|null"}) {
            String param = c.substring(0, c.indexOf('|'));
            assertEquals(c.substring(c.indexOf('|') + 1), String.valueOf(
                    PlaceholderValues.resolve(s, P, param, m -> "$" + m.minor(), MoneyScale.of(2), "-")), c);
        }
        assertNull(PlaceholderValues.resolve(s, P, null, m -> "", MoneyScale.of(2), "-"));
        assertEquals("-", PlaceholderValues.resolve(s, new UUID(0, 2), "orders", m -> "", MoneyScale.of(2), "-"));
        assertEquals("-", PlaceholderValues.resolve(s, null, "mailbox", m -> "", MoneyScale.of(2), "-"));
        assertEquals("12345", PlaceholderValues.resolve(s, P, "best_buy_stone_raw", m -> "", MoneyScale.of(0), "-"));
        assertEquals("false", PlaceholderValues.resolve(Snapshot.EMPTY, P, "frozen", m -> "", MoneyScale.of(0), "-"));
    }
}
