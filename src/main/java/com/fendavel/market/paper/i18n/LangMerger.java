/*
 * Brings a server's copy of a bundled language file up to date with the jar's defaults. Every
 * message key the defaults hold and the copy lacks is added with the default text. A key the copy
 * still holds with an old default text, as recorded for it in the retired section, takes the new
 * default text; any other text in the copy is the owner's edit and stays.
 */
package com.fendavel.market.paper.i18n;

import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Merges new and changed default messages into an edited language file. */
public final class LangMerger {

    /** Whether the copy changed, how many keys were added and how many old defaults replaced. */
    public record Result(boolean changed, int added, int updated) {}

    private LangMerger() {}

    /**
     * Merges {@code defaults} into {@code current} in place.
     *
     * @param retired the old default texts of this language by key; null when none are recorded
     */
    public static Result merge(YamlConfiguration defaults, YamlConfiguration current,
                               ConfigurationSection retired) {
        int added = 0;
        int updated = 0;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key)) {
                continue;
            }
            Object text = defaults.get(key);
            if (!current.isSet(key)) {
                current.set(key, text);
                added++;
            } else if (retired != null && retired.isSet(key)
                    && Objects.equals(current.get(key), retired.get(key))
                    && !Objects.equals(current.get(key), text)) {
                current.set(key, text);
                updated++;
            }
        }
        return new Result(added + updated > 0, added, updated);
    }
}
