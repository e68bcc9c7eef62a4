/*
 * Rules behind the browse screen that need no server: category assignment (first matching
 * category wins, reserved and duplicate ids refused), item search (aliases, AND of terms, Turkish
 * folding) and the market sorts (each mode, id tie-break, empty prices last, cycling).
 */
package com.fendavel.market.paper.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.engine.BookView.MarketSummary;
import com.fendavel.market.paper.gui.Categories.Category;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Rules of {@link Categories}, {@link ItemSearch} and {@link MarketSort}. */
final class BrowseRulesTest {

    /**
     * Each test category has an en_US and a tr_TR name. This lets the name lookups below show
     * which locale was chosen.
     */
    private static Category category(String id, String... patterns) {
        return new Category(id, "STONE", Map.of("en_US", id + "!", "tr_TR", "tr-" + id), List.of(patterns));
    }

    @Test // globs over normalised ids, first category wins, reserved or repeated ids refused
    void categories() {
        // Ids come back lower-cased in declaration order. "DIAMOND" falls in ores because the bare
        // pattern "diamond" in the first category is checked before "Diamond*" in the second,
        // while "diamond_block" only matches that glob.
        Categories c = new Categories(List.of(
                category("Ores", "*_ore", "diamond"),
                category("gems", "Diamond*", "minecraft:emerald", "a.b")));
        assertEquals(List.of("ores", "gems"), c.ids());
        assertEquals("ores", c.categoryOf("minecraft:deepslate_iron_ore"));
        assertEquals("ores", c.categoryOf("DIAMOND"));
        assertEquals("gems", c.categoryOf("diamond_block"));
        assertEquals("gems", c.categoryOf("emerald"));
        // "a.b" does not match "axb", so a dot is literal. "iron_ore_block" shows a glob must
        // cover the whole id. "othermod:iron_ore" keeps its namespace, so "*_ore" misses it, while
        // "minecraft:" ids match bare patterns.
        for (String other : List.of("axb", "iron_ore_block", "othermod:iron_ore", "")) {
            assertEquals(Categories.OTHER, c.categoryOf(other), other);
        }
        // Lookup ignores the case of the id, an unknown locale falls back to the en_US text, and
        // an unknown id is returned as its own name.
        assertEquals("tr-gems", c.name("GEMS", "tr_TR"));
        assertEquals("Ores!", c.name("ores", "de_DE"));
        assertEquals("nope", c.name("nope", "en_US"));
        // "All" and "other" are refused as category ids, and "ores" and "ORES" clash once
        // lower-cased.
        for (List<Category> bad : List.of(List.of(category("All")), List.of(category("other")),
                List.of(category("ores"), category("ORES")))) {
            assertThrows(IllegalArgumentException.class, () -> new Categories(bad));
        }
    }

    @Test // every term must hit the id or name, itself or through aliases (exact alias words first)
    void itemSearch() {
        Map<String, List<String>> aliases = Map.of("gem", List.of("diamond", "emerald"),
                "gems shiny", List.of("amethyst"), "red stone", List.of("redstone"),
                "notch", List.of("golden apple"));
        // "GEM" hits the whole alias word "gem", so only diamond and emerald are added and "gems
        // shiny" is not used. "ge" has no whole alias word, so it reaches amethyst through the
        // partial match on "gems shiny".
        ItemSearch gem = ItemSearch.of("GEM", aliases);
        assertTrue(gem.matches("minecraft:emerald", "Emerald"));
        assertFalse(gem.matches("minecraft:amethyst_shard", "Amethyst Shard"));
        assertTrue(ItemSearch.of("ge", aliases).matches("minecraft:amethyst_shard", null));
        // The query is trimmed and its underscore acts as a space, so it hits the two-word alias
        // "red stone". Plain stone is not matched, so those two words are not searched one by one.
        ItemSearch red = ItemSearch.of(" red_stone ", aliases);
        assertTrue(red.matches("minecraft:redstone", "Dust"));
        assertFalse(red.matches("minecraft:stone", "Stone"));
        assertTrue(ItemSearch.of("notch", aliases).matches("minecraft:enchanted_golden_apple", "Gapple"));
        // The dotted capital İ and the letters ı and ş fold to plain Latin letters. Both terms
        // must hit: "tas" is missing from "Kırmızı" and from the id red_dye.
        assertTrue(ItemSearch.of("DİAMOND", Map.of()).matches("minecraft:diamond", null));
        assertTrue(ItemSearch.of("kirmizi tas", Map.of()).matches("minecraft:red_dye", "Kırmızı Taş"));
        assertFalse(ItemSearch.of("kirmizi tas", Map.of()).matches("minecraft:red_dye", "Kırmızı"));
        // A blank query counts as empty and matches any item.
        ItemSearch none = ItemSearch.of("  ", aliases);
        assertTrue(none.isEmpty() && none.matches("minecraft:dirt", null));
    }

    private static MarketSummary row(long id, Long bid, Long ask, long bids, long asks, int orders) {
        return new MarketSummary(new TemplateId(id), Optional.ofNullable(bid).map(Money::ofMinor),
                Optional.ofNullable(ask).map(Money::ofMinor), bids, asks, orders);
    }

    @Test // each mode's order, ties by item id with unnamed rows last, unpriced rows last both ways
    void marketSort() {
        // ACTIVE sorts by order count, so beef (3) leads and the two-order rows follow by item id,
        // with the nameless row 4 last. CHEAPEST sorts by ask: coal 3, beef 7, row 4 at 8, then
        // apple, which has no ask. BEST_PAYING sorts by bid: beef 9, apple 5, row 4 at 1, then
        // coal, which has no bid.
        MarketSummary apple = row(1, 5L, null, 10, 0, 2);
        MarketSummary coal = row(2, null, 3L, 0, 20, 2);
        MarketSummary beef = row(3, 9L, 7L, 1, 1, 3);
        MarketSummary unnamed = row(4, 1L, 8L, 1, 1, 2);
        Map<Long, String> ids = Map.of(1L, "minecraft:apple", 2L, "minecraft:coal", 3L, "minecraft:beef");
        List<MarketSummary> rows = List.of(unnamed, coal, beef, apple);
        Map<MarketSort, List<MarketSummary>> want = Map.of(
                MarketSort.ACTIVE, List.of(beef, apple, coal, unnamed),
                MarketSort.NAME, List.of(apple, beef, coal, unnamed),
                MarketSort.DEMAND, List.of(apple, beef, unnamed, coal),
                MarketSort.SUPPLY, List.of(coal, beef, unnamed, apple),
                MarketSort.CHEAPEST, List.of(coal, beef, unnamed, apple),
                MarketSort.BEST_PAYING, List.of(beef, apple, unnamed, coal));
        // The id resolver returns null for template 4, which has no entry in ids; this is the
        // nameless row that must sort last on ties.
        want.forEach((sort, order) ->
                assertEquals(order, MarketSort.sort(rows, sort, t -> ids.get(t.value())), sort.name()));
        // next and previous wrap around at the ends of the mode list.
        assertEquals(MarketSort.ACTIVE, MarketSort.BEST_PAYING.next());
        assertEquals(MarketSort.BEST_PAYING, MarketSort.ACTIVE.previous());
        assertEquals(MarketSort.DEMAND, MarketSort.NAME.next());
        assertEquals(MarketSort.NAME, MarketSort.DEMAND.previous());
    }
}
