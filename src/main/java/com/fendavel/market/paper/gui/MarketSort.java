/*
 * Orders market summary rows for a browser screen and steps between the sort modes. A screen keeps
 * the current constant, moves through the modes with next() and previous(), and passes it to
 * sort(). sort() builds a primary comparator for the chosen mode and always breaks ties with the
 * item id string that the caller's function supplies. The input list is only read; a new list
 * comes back.
 */
package com.fendavel.market.paper.gui;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.engine.BookView;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/** The sorts a market browser can apply to its rows. */
public enum MarketSort {
    /** Most live orders first; the default. */
    ACTIVE,
    /** By the item's id alone. */
    NAME,
    /** Largest quantity wanted by buyers first. */
    DEMAND,
    /** Largest quantity offered by sellers first. */
    SUPPLY,
    /** Cheapest for sale first. */
    CHEAPEST,
    /** Highest buy price first. */
    BEST_PAYING;

    /** The sort after this one, looping around. */
    public MarketSort next() {
        var values = values();
        // Wraps past the last constant: with six constants, BEST_PAYING (ordinal 5) gives (5 + 1)
        // % 6 = 0, which is ACTIVE.
        return values[(ordinal() + 1) % values.length];
    }

    /** The sort before this one, looping around. */
    public MarketSort previous() {
        var values = values();
        // Adding values.length before subtracting keeps the left operand non-negative, so ACTIVE
        // (ordinal 0) gives (0 + 6 - 1) % 6 = 5, BEST_PAYING, instead of a negative index.
        return values[(ordinal() + values.length - 1) % values.length];
    }

    /** The rows ordered by the given sort; ties fall back to the item id. */
    public static List<BookView.MarketSummary> sort(
            List<BookView.MarketSummary> markets,
            MarketSort sort,
            Function<TemplateId, String> itemId
    ) {
        // Rows whose id function returns null go after every named row instead of throwing during
        // the comparison.
        Comparator<BookView.MarketSummary> byId =
                Comparator.comparing(market -> itemId.apply(market.template()), Comparator.nullsLast(Comparator.naturalOrder()));
        Comparator<BookView.MarketSummary> main = switch (sort) {
            case ACTIVE -> Comparator.comparingInt(BookView.MarketSummary::orderCount).reversed();
            // NAME treats every pair as equal, so the id tiebreak alone decides the order.
            case NAME -> (a, b) -> 0;
            case DEMAND -> Comparator.comparingLong(BookView.MarketSummary::bidQuantity).reversed();
            case SUPPLY -> Comparator.comparingLong(BookView.MarketSummary::askQuantity).reversed();
            case CHEAPEST -> price(BookView.MarketSummary::bestAsk, false);
            case BEST_PAYING -> price(BookView.MarketSummary::bestBid, true);
        };
        // Every mode ends in the same id tiebreak, so two rows with equal counts or prices always
        // come out in id order.
        return markets.stream().sorted(main.thenComparing(byId)).toList();
    }

    /** Orders by one side's best price; empty sides sort last either way. */
    private static Comparator<BookView.MarketSummary> price(Function<BookView.MarketSummary, Optional<Money>> side, boolean highestFirst) {
        Comparator<Money> order = highestFirst
                ? Comparator.<Money>naturalOrder().reversed()
                : Comparator.naturalOrder();
        // An empty side maps to null, and nullsLast wraps the possibly reversed price order, so
        // unpriced rows stay at the end for both CHEAPEST and BEST_PAYING rather than jumping to
        // the front when reversed.
        return Comparator.comparing(market -> side.apply(market).orElse(null), Comparator.nullsLast(order));
    }
}
