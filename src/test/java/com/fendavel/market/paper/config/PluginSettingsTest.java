/*
 * Loading config.yml: the bundled file loads with its documented values, lenient spellings are
 * accepted, and every kind of broken entry fails with a ConfigException naming its key.
 */
package com.fendavel.market.paper.config;

import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.paper.config.PluginSettings.ConfigException;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Validation in {@link PluginSettings#load}. */
final class PluginSettingsTest {

    /** The bundled config.yml with one entry replaced (none when key is null). */
    private static YamlConfiguration config(String key, Object value) {
        // Each call reads the bundled config.yml afresh from the test classpath into a new
        // YamlConfiguration, so a replaced entry only affects that one load and never leaks into
        // the next case.
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new InputStreamReader(
                PluginSettingsTest.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        // A dotted key such as "economy.sales-tax.tiers.vip" writes into the nested section; a
        // null key leaves the shipped file untouched.
        if (key != null) c.set(key, value);
        return c;
    }

    @Test // the shipped file and tolerant spellings load as documented
    void bundledConfigLoads() {
        // With two decimal places, Money.ofMinor(1) is 0.01 and the diamond floor of 100 minor
        // units is 1.00; the tax of 200 is in basis points, so 2 percent, with the "vip" tier at
        // 100, so 1 percent.
        PluginSettings s = PluginSettings.load(config(null, null));
        assertEquals(2, s.scale().decimalPlaces());
        assertEquals(Money.ofMinor(1), s.limits().minUnitPrice());
        assertEquals(200, s.fees().salesTaxBps());
        assertEquals(Map.of("vip", 100), s.fees().taxTiers());
        assertFalse(s.fees().buyFeeEnabled());
        assertEquals(Money.ofMinor(100), s.prices().forItem("minecraft:diamond").minUnitPrice());
        assertEquals(Set.of(GameMode.SPECTATOR), s.disabledGameModes());
        assertTrue(s.anvilInput());

        // " Chat " and " creative " only load if values are trimmed and matched without regard to
        // case. Repeated list entries, such as "CREATIVE" or a world name in two spellings,
        // collapse into one set member, and world names come back lower-cased.
        assertFalse(PluginSettings.load(config("input.method", " Chat ")).anvilInput());
        assertEquals(Set.of(GameMode.CREATIVE), PluginSettings.load(
                config("restrictions.disabled-gamemodes", List.of(" creative ", "CREATIVE"))).disabledGameModes());
        assertEquals(Set.of("world_nether"), PluginSettings.load(
                config("restrictions.disabled-worlds", List.of(" World_Nether", "world_nether"))).disabledWorlds());
    }

    @Test // each validator names the broken key in its message
    void brokenEntryNamesItsKey() {
        // Each entry is applied alone to a fresh copy, so every load has exactly one broken value.
        // The cases cover a text where a number is expected, a zero, a price finer than two
        // decimal places, a negative, a percent above 100, an unknown game mode, an unknown input
        // method, a non-numeric limit and a per-item section replaced by a plain number.
        Map<String, Object> broken = new LinkedHashMap<>();
        broken.put("economy.decimal-places", 5);
        broken.put("limits.max-quantity-per-order", "12");
        broken.put("notifications.join-summary-max-lines", 0);
        broken.put("limits.min-unit-price", "0.001");
        broken.put("economy.buy-order-fee.max", "-1");
        broken.put("economy.sales-tax.percent", "100.5");
        broken.put("economy.sales-tax.tiers.vip", "1.234");
        broken.put("restrictions.disabled-gamemodes", List.of("survival", "hardcore"));
        broken.put("input.method", "keyboard");
        broken.put("limits.per-item.diamond.max", "abc");
        broken.put("limits.per-item.stone", 10);
        broken.forEach((key, value) -> {
            // The key doubles as the assertion message, so a load that wrongly succeeds names the
            // entry. The thrown message must quote the key in single quotes.
            ConfigException e = assertThrows(ConfigException.class, () -> PluginSettings.load(config(key, value)), key);
            assertTrue(e.getMessage().contains("'" + key + "'"), e.getMessage());
        });
        // cross-checks are reported against the section holding both ends
        Map<String, String> cross = Map.of("limits.min-unit-price", "limits",
                "limits.per-item.diamond.min", "limits.per-item");
        // Here the quoted name in the message must be the enclosing section ('limits' or
        // 'limits.per-item') rather than the full key that was changed.
        cross.forEach((key, section) -> {
            ConfigException e = assertThrows(ConfigException.class,
                    () -> PluginSettings.load(config(key, "2000000")), key);
            assertTrue(e.getMessage().contains("'" + section + "'"), e.getMessage());
        });
    }
}
