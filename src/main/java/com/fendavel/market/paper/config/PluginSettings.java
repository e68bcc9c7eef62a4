/*
 * Reads the YAML configuration once into an immutable record and fails fast: every bad or
 * out-of-range entry throws ConfigException naming its key, and nothing is silently replaced by a
 * default. load is the only entry point. It reads the decimal count first, because the money scale
 * it yields is needed by every monetary entry. It then builds the global limits, which the
 * per-item price rules take as their base. Small static readers each validate one kind of value
 * and wrap core-library IllegalArgumentExceptions in ConfigException, so messages point at a key.
 */
package com.fendavel.market.paper.config;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.MoneyScale;
import com.fendavel.market.core.service.AmountParser;
import com.fendavel.market.core.service.LimitSettings;
import com.fendavel.market.core.service.PriceRules;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed, validated view of {@code config.yml}.
 */
public record PluginSettings(
        String defaultLanguage,
        boolean useClientLocale,
        MoneyScale scale,
        LimitSettings limits,
        int defaultMaxActiveOrders,
        boolean expiryEnabled, int expiryDays,
        Set<String> blacklist, boolean rejectFilledContainers, Set<String> blockedPdcNamespaces,
        int itemOpsPerSecond, String notifySound, int joinSummaryMaxLines,
        Fees fees,
        PriceRules prices,
        /** Worlds where the market is closed (lowercased). */
        Set<String> disabledWorlds,
        /** Game modes in which the market closes. */
        Set<GameMode> disabledGameModes,
        /** Seconds between placeholder value recomputations. */
        int placeholderRefreshSeconds,
        /** The text shown when a placeholder has no value ("-"). */
        String placeholderNone,
        /** {@code true}: earnings are credited to the player the moment a sale
         * completes. */
        boolean autoCollectMoney,
        /** How amounts are typed: {@code true} = anvil
         * GUI, {@code false} = chat line. */
        boolean anvilInput) {

    /** The tax policy, already validated and usable by the core services. */
    public record Fees(int salesTaxBps, Map<String, Integer> taxTiers,
                       Money buyFeeFlat, int buyFeeBps, Money buyFeeMax) {
        /** Whether placing buy orders costs anything at all. */
        public boolean buyFeeEnabled() {
            // A positive flat part or a positive percentage enables the fee, but buyFeeMax alone
            // never does; flat 0 and 0 bps give false even with a max of 50.
            return buyFeeFlat.minor() > 0 || buyFeeBps > 0;
        }
    }

    /** A broken {@code config.yml} entry. Thrown on load, never silently fixed. */
    public static final class ConfigException extends RuntimeException {
        public ConfigException(String key, String problem) {
            // Example: key economy.decimal-places with problem "must be between 0 and 4 (got 5)"
            // gives the message config.yml: 'economy.decimal-places' must be between 0 and 4 (got
            // 5).
            super("config.yml: '" + key + "' " + problem);
        }
    }

    public static PluginSettings load(FileConfiguration c) {
        // Read before anything monetary: the scale chosen here is passed to every money() call
        // below and is named in its error message.
        int decimals = intIn(c, "economy.decimal-places", 0, MoneyScale.MAX_DECIMAL_PLACES);
        MoneyScale scale = MoneyScale.of(decimals);

        Money min = money(c, "limits.min-unit-price", scale);
        Money max = money(c, "limits.max-unit-price", scale);
        int maxQty = intIn(c, "limits.max-quantity-per-order", 1, Integer.MAX_VALUE);
        LimitSettings limits;
        try {
            // min and max are parsed separately first, so a malformed number is reported under its
            // own key; LimitSettings then runs its own cross-checks, and those failures are caught
            // below.
            limits = new LimitSettings(min, max, maxQty);
        } catch (IllegalArgumentException e) {
            // Re-tagged with the config key, so the issue points at a line, not a class.
            throw new ConfigException("limits", e.getMessage());
        }

        // Arguments must follow the record's component order exactly, and neighbours often share a
        // type (ints, booleans, string sets), so a swap would still compile. intIn keys have no
        // fallback and are required, while getString and getBoolean keys fall back to the defaults
        // written here.
        return new PluginSettings(
                c.getString("language.default", "en_US"),
                c.getBoolean("language.use-client-locale", true),
                scale,
                limits,
                intIn(c, "limits.default-max-active-orders", 1, 10_000),
                c.getBoolean("orders.expiry.enabled", false),
                intIn(c, "orders.expiry.days", 1, 3650),
                lowerSet(c.getStringList("items.blacklist")),
                c.getBoolean("items.reject-filled-containers", true),
                lowerSet(c.getStringList("items.blocked-pdc-namespaces")),
                intIn(c, "performance.item-ops-per-second", 1, 1000),
                c.getString("notifications.sound", "").trim(),
                intIn(c, "notifications.join-summary-max-lines", 1, 50),
                fees(c, scale),
                prices(c, scale, limits),
                lowerSet(c.getStringList("restrictions.disabled-worlds")),
                gameModes(c, "restrictions.disabled-gamemodes"),
                intIn(c, "placeholders.refresh-seconds", 1, 3600),
                c.getString("placeholders.none", "-"),
                c.getBoolean("mailbox.auto-collect-money", false),
                inputMethod(c));
    }

    /** {@code true} = anvil GUI, {@code false} = chat line (default: anvil). */
    private static boolean inputMethod(FileConfiguration c) {
        // Trimmed and lower-cased before matching, so " Chat " selects chat input; any other value
        // is rejected rather than defaulted.
        String m = c.getString("input.method", "anvil").trim().toLowerCase(Locale.ROOT);
        return switch (m) {
            case "anvil" -> true;
            case "chat" -> false;
            default -> throw new ConfigException("input.method", "must be anvil or chat (got '" + m + "')");
        };
    }

    /** Per-item band overrides under {@code limits.per-item}; absent = global band. */
    private static PriceRules prices(FileConfiguration c, MoneyScale scale, LimitSettings base) {
        Map<String, PriceRules.Range> rules = new HashMap<>();
        ConfigurationSection section = c.getConfigurationSection("limits.per-item");
        if (section != null) {
            // getKeys(false) lists only the direct children, the item names. Each must itself be a
            // section, so a scalar such as stone: 10 fails the next check.
            for (String item : section.getKeys(false)) {
                String key = "limits.per-item." + item;
                if (!c.isConfigurationSection(key)) {
                    throw new ConfigException(key, "must have min and/or max, e.g. min: \"10\"");
                }
                // Each bound is optional on its own: an absent one stays empty for PriceRules to
                // resolve against base, and a present but malformed one fails inside money().
                Optional<Money> min = c.isSet(key + ".min")
                        ? Optional.of(money(c, key + ".min", scale))
                        : Optional.empty();
                Optional<Money> max = c.isSet(key + ".max")
                        ? Optional.of(money(c, key + ".max", scale))
                        : Optional.empty();
                // The item key goes in exactly as written in the file; no case folding happens
                // here.
                rules.put(item, new PriceRules.Range(min, max));
            }
        }
        try {
            // Range consistency is checked by PriceRules, not here, and its failure is reported
            // against the whole limits.per-item section.
            return new PriceRules(base, rules);
        } catch (IllegalArgumentException e) {
            throw new ConfigException("limits.per-item", e.getMessage());
        }
    }

    private static Set<GameMode> gameModes(FileConfiguration c, String key) {
        // EnumSet collapses duplicate entries, and the result is wrapped read-only. Example: "
        // creative " is trimmed and upper-cased to CREATIVE, while "hardcore" has no constant, so
        // valueOf throws and loading fails.
        Set<GameMode> out = EnumSet.noneOf(GameMode.class);
        for (String raw : c.getStringList(key)) {
            try {
                out.add(GameMode.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                throw new ConfigException(key, "has an unknown game mode '" + raw
                        + "' (survival, creative, adventure, spectator)");
            }
        }
        return Collections.unmodifiableSet(out);
    }

    private static Fees fees(FileConfiguration c, MoneyScale scale) {
        // Inside percent() a missing key reads as "0", so the percentages are optional; the flat
        // and max fee amounts get no default here.
        int tax = percent(c, "economy.sales-tax.percent");
        Map<String, Integer> tiers = new TreeMap<>();
        ConfigurationSection section = c.getConfigurationSection("economy.sales-tax.tiers");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                // Tier names are lower-cased, so names that differ only by case share one key and
                // the one read last wins. Each tier value is validated like the base percentage.
                tiers.put(name.toLowerCase(Locale.ROOT),
                        percent(c, "economy.sales-tax.tiers." + name));
            }
        }
        return new Fees(
                tax,
                Map.copyOf(tiers),
                money(c, "economy.buy-order-fee.flat", scale),
                percent(c, "economy.buy-order-fee.percent"),
                money(c, "economy.buy-order-fee.max", scale));
    }

    private static int percent(FileConfiguration c, String key) {
        // The raw text is kept so that a failed conversion can quote it in the message.
        String raw = c.getString(key, "0");
        try {
            return com.fendavel.market.core.service.Fees.basisPoints(raw);
        } catch (IllegalArgumentException e) {
            throw new ConfigException(key,
                    "must be a percentage from 0 to 100 with at most two decimals (got '" + raw + "')");
        }
    }

    private static Money money(FileConfiguration c, String key, MoneyScale scale) {
        // No default is given, so an absent key reaches the parser as null. A failed parse reports
        // the raw text, the scale's decimal count and the parser's own error.
        String raw = c.getString(key);
        AmountParser.Result<Money> parsed = AmountParser.parseMoney(raw, scale);
        if (!parsed.isOk()) {
            throw new ConfigException(key, "must be a plain number with at most "
                    + scale.decimalPlaces() + " decimal places (got '" + raw + "': " + parsed.error() + ")");
        }
        return parsed.value();
    }

    private static int intIn(FileConfiguration c, String key, int min, int max) {
        // isInt needs an actual integer value, so an absent key or a quoted number fails here.
        // Example: intIn(c, key, 1, 50) with 0 throws "must be between 1 and 50 (got 0)".
        if (!c.isInt(key)) {
            throw new ConfigException(key, "must be a whole number");
        }
        int v = c.getInt(key);
        if (v < min || v > max) {
            throw new ConfigException(key, "must be between " + min + " and " + max + " (got " + v + ")");
        }
        return v;
    }

    private static Set<String> lowerSet(List<String> values) {
        Set<String> out = new HashSet<>();
        for (String v : values) {
            // Lower-cased then trimmed, and duplicates collapse in the set; Set.copyOf makes the
            // result unmodifiable. Example: " World_Nether" and "world_nether" become the single
            // entry world_nether.
            out.add(v.toLowerCase(Locale.ROOT).trim());
        }
        return Set.copyOf(out);
    }
}
