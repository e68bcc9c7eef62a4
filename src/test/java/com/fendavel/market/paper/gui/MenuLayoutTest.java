/*
 * Menu layout reading: a user file over the bundled default falls back entry by entry (rows,
 * filler, slot lists, button slots and materials, icons, slot groups), reports each fallback once,
 * hides a button at slot -1 and ignores entries the bundled file does not define.
 */
package com.fendavel.market.paper.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.fendavel.market.paper.gui.MenuLayout.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Entry-by-entry fallback of {@link MenuLayout#read}. */
final class MenuLayoutTest {

    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(text);
        return y;
    }

    @Test // every bad user entry takes the bundled value; good ones win
    void fallsBackEntryByEntry() throws Exception {
        YamlConfiguration defaults = yaml("""
                rows: 3
                filler: GRAY_STAINED_GLASS_PANE
                content-slots: [0, "10-12"]
                buttons:
                  back: {slot: 18, material: ARROW}
                  next: {slot: 26, material: SPECTRAL_ARROW}
                  sort: {slot: 22, material: HOPPER}
                  info: {slot: 4, material: BOOK}
                icons: {empty: BARRIER, full: CHEST}
                slot-groups: {tabs: ["1-3"], side: [9, 17]}
                """);
        YamlConfiguration user = yaml("""
                rows: 9
                filler: NOT_A_THING
                content-slots: [0, 27]
                buttons:
                  back: {slot: 40}
                  next: {material: NOPE}
                  sort: {slot: -1}
                  info: {slot: 5, material: paper}
                  extra: {slot: 1, material: STONE}
                icons: {empty: AIR}
                slot-groups: {tabs: ["5-3", 4, 0], side: "9"}
                """);
        List<String> problems = new ArrayList<>();
        MenuLayout l = MenuLayout.read("test", user, defaults, problems::add);

        assertEquals(3, l.rows());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, l.filler());
        assertEquals(List.of(0, 10, 11, 12), l.contentSlots());
        assertEquals(Optional.of(new Button(18, Material.ARROW)), l.button("back"));
        assertEquals(Optional.of(new Button(26, Material.SPECTRAL_ARROW)), l.button("next"));
        assertEquals(Optional.empty(), l.button("sort"));
        assertEquals(Optional.of(new Button(5, Material.PAPER)), l.button("info"));
        assertEquals(Optional.empty(), l.button("extra"));
        assertEquals(Material.BARRIER, l.icon("empty", Material.STONE));
        assertEquals(Material.CHEST, l.icon("full", Material.STONE));
        assertEquals(List.of(3, 4, 5, 0), l.group("tabs"));
        assertEquals(List.of(9, 17), l.group("side"));
        assertEquals(7, problems.size(), problems::toString);
        assertTrue(problems.stream().allMatch(p -> p.startsWith("menus/test.yml: ")), problems::toString);

        // a missing user file changes nothing and reports nothing; AIR means no filler
        problems.clear();
        MenuLayout plain = MenuLayout.read("test", yaml("filler: air"), defaults, problems::add);
        assertEquals(List.of(), problems);
        assertEquals(null, plain.filler());
        assertEquals(List.of(0, 10, 11, 12), plain.contentSlots());
        assertEquals(Optional.of(new Button(22, Material.HOPPER)), plain.button("sort"));
    }
}
