/*
 * Resolves the order limits for an item id. The constructor normalises and validates each
 * configured per-item range, fills its missing ends from the base and builds a LimitSettings from
 * the result. forItem looks an item up under the same normalisation and falls back to the base.
 * Every override takes its maximum quantity from the base.
 */
package com.fendavel.market.core.service;

import com.fendavel.market.core.domain.Money;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Where each item's price range comes from: the configured base for every item,
 * with per-item ranges layered over it.
 */
public final class PriceRules {

    /** One item's price range, each end optional; an absent end takes the base's value. */
    public record Range(Optional<Money> min, Optional<Money> max) {
    }

    /**
     * A lowercase namespace and a path separated by one colon, checked after normalisation.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    private final LimitSettings base;
    private final Map<String, LimitSettings> overrides;

    public PriceRules(LimitSettings base, Map<String, Range> rules) {
        this.base = base;
        Map<String, LimitSettings> out = new TreeMap<>();
        for (var e : rules.entrySet()) {
            String key = normalise(e.getKey());
            if (!ID.matcher(key).matches()) {
                throw new IllegalArgumentException("'" + e.getKey() + "' is not an item id like minecraft:diamond");
            }
            // Duplicates are found after normalisation, so 'Diamond' and 'minecraft:diamond' in
            // one config collide.
            if (out.containsKey(key)) {
                throw new IllegalArgumentException(key + " is listed twice");
            }
            Range r = e.getValue();
            try {
                // Building through LimitSettings applies its checks to the merged range, for
                // example an override minimum above the base maximum; the error message is then
                // prefixed with the item id.
                out.put(key, new LimitSettings(
                        r.min().orElse(base.minUnitPrice()),
                        r.max().orElse(base.maxUnitPrice()),
                        base.maxQuantityPerOrder()));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(key + ": " + ex.getMessage());
            }
        }
        // The stored map is unmodifiable, so overrides() can return it directly.
        this.overrides = Map.copyOf(out);
    }

    /** Ids are matched case-insensitively; a bare name means the minecraft namespace. */
    public static String normalise(String key) {
        String k = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        // An empty result gets no namespace, so it never matches an override and forItem returns
        // the base.
        return k.isEmpty() || k.contains(":") ? k : "minecraft:" + k;
    }

    /** The base range, applied to every item that has no entry of its own. */
    public LimitSettings base() {
        return base;
    }

    /** The range for one item: its own entry when listed, else the base. */
    public LimitSettings forItem(String itemKey) {
        return overrides.getOrDefault(normalise(itemKey), base);
    }

    /** Every per-item range other than the base, keyed by item id. */
    public Map<String, LimitSettings> overrides() {
        return overrides;
    }
}
