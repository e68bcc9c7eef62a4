/*
 * Maps a placeholder param to text using only a Snapshot, a formatter and config values. The param
 * is lowercased and trimmed, then checked in this order: the fixed names frozen, mailbox, orders
 * and orders_max; then best_buy_ or best_sell_ followed by an item, with an optional _raw suffix;
 * then demand_ or supply_ followed by an item. Anything else returns null. The none text covers
 * known placeholders that have no value to show.
 */
package com.fendavel.market.paper.integration;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.MoneyScale;
import com.fendavel.market.core.service.PriceRules;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Pure placeholder value resolution - no PlaceholderAPI, no Bukkit types
 * beyond {@link UUID}. One snapshot serves every player: the item quotes are
 * identical for everyone, only the per-player numbers
 * (mailbox/orders/limit) index a map.
 */
public final class PlaceholderValues {

    public record ItemQuote(Optional<Money> bestBuy, Optional<Money> bestSell,
                            long demand, long supply) {}

    public record PlayerStats(int mailbox, int orders, int ordersMax) {}

    public record Snapshot(Map<String, ItemQuote> items,
                           Map<UUID, PlayerStats> players,
                           boolean frozen) {
        public static final Snapshot EMPTY = new Snapshot(Map.of(), Map.of(), false);
    }

    @FunctionalInterface
    public interface Format {
        String money(Money amount);
    }

    private PlaceholderValues() {}

    /** Resolves one placeholder; {@code null} for unknown params. */
    public static String resolve(Snapshot s, UUID player, String params, Format format,
                                 MoneyScale scale, String none) {
        // A null param becomes the empty string, which matches nothing and returns null.
        String p = params == null ? "" : params.toLowerCase(Locale.ROOT).trim();
        switch (p) {
            case "frozen" -> {
                return Boolean.toString(s.frozen());
            }
            case "mailbox", "orders", "orders_max" -> {
                PlayerStats st = player == null ? null : s.players().get(player);
                // Players missing from the snapshot, because they were not online at the last
                // refresh or the id is null, get the none text rather than 0.
                if (st == null) return none;
                return Integer.toString(switch (p) {
                    case "mailbox" -> st.mailbox();
                    case "orders" -> st.orders();
                    default -> st.ordersMax();
                });
            }
            default -> { }
        }
        // The _raw suffix is stripped first. For example, "best_buy_stone_raw" gives the body
        // "best_buy_stone" and the item "stone".
        boolean raw = p.endsWith("_raw");
        String body = raw ? p.substring(0, p.length() - "_raw".length()) : p;
        if (body.startsWith("best_buy_") || body.startsWith("best_sell_")) {
            boolean buy = body.startsWith("best_buy_");
            String item = body.substring(buy ? "best_buy_".length() : "best_sell_".length());
            if (item.isEmpty()) return null;
            ItemQuote q = s.items().get(PriceRules.normalise(item));
            Optional<Money> price = q == null ? Optional.empty() : buy ? q.bestBuy() : q.bestSell();
            if (price.isEmpty()) return none;
            // Raw output places the decimal point by the scale alone. For example, minor 12345
            // with 2 decimal places gives "123.45". Otherwise the caller's formatter decides the
            // text.
            return raw ? BigDecimal.valueOf(price.get().minor(), scale.decimalPlaces()).toPlainString()
                       : format.money(price.get());
        }
        // Demand and supply have no raw form, so a param ending in _raw returns null here. Both
        // prefixes are seven characters long, so one length serves both. Unknown items yield 0,
        // not the none text.
        if (!raw && (p.startsWith("demand_") || p.startsWith("supply_"))) {
            boolean demand = p.startsWith("demand_");
            String item = p.substring("demand_".length());
            if (item.isEmpty()) return null;
            ItemQuote q = s.items().get(PriceRules.normalise(item));
            return Long.toString(q == null ? 0L : demand ? q.demand() : q.supply());
        }
        return null;
    }
}
