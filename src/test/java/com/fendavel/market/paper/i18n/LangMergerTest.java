/*
 * Language file merge: missing keys are added, a text still equal to a retired default takes the
 * new default, and a text the owner edited is kept.
 */
package com.fendavel.market.paper.i18n;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Rules of {@link LangMerger#merge}. */
final class LangMergerTest {

    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(text);
        return y;
    }

    @Test // add missing, replace unchanged retired defaults, keep edits; a second merge does nothing
    void mergesDefaultsIntoEditedCopy() throws Exception {
        YamlConfiguration defaults = yaml("""
                a: new A
                b: B
                menu: {title: New title, back: Back}
                """);
        YamlConfiguration current = yaml("""
                a: old A
                b: B
                menu: {title: My title}
                """);
        YamlConfiguration retired = yaml("""
                a: old A
                b: B
                menu: {title: Old title}
                """);

        assertEquals(new LangMerger.Result(true, 1, 1), LangMerger.merge(defaults, current, retired));
        assertEquals("new A", current.getString("a"));
        assertEquals("B", current.getString("b"));
        assertEquals("My title", current.getString("menu.title"));
        assertEquals("Back", current.getString("menu.back"));
        assertEquals(new LangMerger.Result(false, 0, 0), LangMerger.merge(defaults, current, retired));

        YamlConfiguration stale = yaml("a: old A");
        assertEquals(new LangMerger.Result(true, 3, 0), LangMerger.merge(defaults, stale, null));
        assertEquals("old A", stale.getString("a"));
    }
}
