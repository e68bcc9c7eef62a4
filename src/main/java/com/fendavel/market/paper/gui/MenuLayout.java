/*
 * Immutable layout of one screen, built by read() by merging a user YAML over its bundled default
 * one entry at a time. Buttons, icons and slot groups are read only for ids in the bundled file,
 * so a user file can change those entries but cannot add new ones. Each invalid value is reported
 * once through the problems consumer and replaced with the default's value. When the default is
 * invalid too, the entry is dropped or left empty. material() and slots() are the shared parsers
 * and return null to mean rejected.
 */
package com.fendavel.market.paper.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One menu, read from its YAML: the inventory rows, the filler material, the content slots
 * and the fixed buttons by id. Nothing about where things go lives in code, so a menu is
 * edited by editing its file (the bundled files are the defaults).
 *
 * <p>Reading is defensive: bad values fall back to the bundled default for that one entry
 * and are reported through the supplied consumer, so a file with one typo never disables
 * the whole menu.
 */
public final class MenuLayout {

    /** A fixed button: where it sits and its base material (name/lore come from the messages). */
    public record Button(int slot, Material material) {
    }

    private final String screen;
    private final int rows;
    private final Material filler;
    private final List<Integer> contentSlots;
    private final Map<String, Button> buttons;
    private final Map<String, Material> icons;

    private MenuLayout(String screen, int rows, Material filler, List<Integer> contentSlots,
                       Map<String, Button> buttons, Map<String, Material> icons) {
        this.screen = screen;
        this.rows = rows;
        this.filler = filler;
        this.contentSlots = List.copyOf(contentSlots);
        this.buttons = Map.copyOf(buttons);
        this.icons = Map.copyOf(icons);
    }

    /**
     * Assigned once by read() right after construction, from a Map.copyOf copy, and not changed
     * afterwards.
     */
    private Map<String, List<Integer>> groups = Map.of();

    /** A named slot group from the file; empty when absent. */
    public List<Integer> group(String id) {
        return groups.getOrDefault(id, List.of());
    }

    /** A named item material; the fallback when absent. */
    public Material icon(String id, Material fallback) {
        return icons.getOrDefault(id, fallback);
    }

    public String screen() {
        return screen;
    }

    public int rows() {
        return rows;
    }

    public int size() {
        // Chest rows are nine slots wide, so 6 rows give 54 slots, indexed 0-53.
        return rows * 9;
    }

    public Material filler() {
        return filler;
    }

    public List<Integer> contentSlots() {
        return contentSlots;
    }

    public Optional<Button> button(String id) {
        return Optional.ofNullable(buttons.get(id));
    }

    /**
     * Read a user file over its bundled default. Every entry is validated on its own: a
     * bad slot, row, material or slot spec falls back to the bundled value for that entry
     * (never the whole file), with one line per fallback through {@code problems}.
     */
    static MenuLayout read(String screen, YamlConfiguration user, YamlConfiguration defaults, Consumer<String> problems) {
        String file = "menus/" + screen + ".yml";

        // The user value wins, then the bundled value, then 6 when neither file sets rows.
        int rows = user.getInt("rows", defaults.getInt("rows", 6));
        if (rows < 1 || rows > 6) {
            problems.accept(file + ": rows must be 1-6, was " + rows + "; using " + defaults.getInt("rows"));
            // Clamped so that even a broken default yields 1-6; a user value of 8 with a default
            // of 3 gives 3 rows.
            rows = Math.max(1, Math.min(6, defaults.getInt("rows", 6)));
        }
        int size = rows * 9;

        Material filler = null;
        String fillerName = user.getString("filler", defaults.getString("filler", "AIR"));
        // AIR or none, in any case, means no filler: filler stays null and Menu.redraw leaves
        // empty slots empty.
        if (!"AIR".equalsIgnoreCase(fillerName) && !"none".equalsIgnoreCase(fillerName)) {
            filler = material(fillerName);
            if (filler == null) {
                problems.accept(file + ": filler '" + fillerName + "' is not an item; using " + defaults.getString("filler"));
                // material() rejects air, so a default filler that is missing, AIR or invalid also
                // leaves filler null.
                filler = material(defaults.getString("filler", "AIR"));
            }
        }

        // With 3 rows the size is 27, so [10, "12-14"] becomes [10, 12, 13, 14], while a single 27
        // in the list rejects the whole list.
        List<Integer> content = slots(user.get("content-slots"), size);
        if (content == null) {
            // A missing key quietly takes the default; only a key that is present but invalid is
            // reported.
            if (user.contains("content-slots")) {
                problems.accept(file + ": content-slots is not a list of slots (0-" + (size - 1) + " or \"a-b\"); using the default");
            }
            content = slots(defaults.get("content-slots"), size);
            if (content == null) {
                // If the default list is invalid as well, the screen gets no content slots at all.
                content = List.of();
            }
        }

        Map<String, Button> buttons = new LinkedHashMap<>();
        ConfigurationSection defaultButtons = defaults.getConfigurationSection("buttons");
        if (defaultButtons != null) {
            for (String id : defaultButtons.getKeys(false)) {
                String key = "buttons." + id;
                // When neither file sets the slot, getInt returns 0, so the button lands in slot
                // 0.
                int slot = user.getInt(key + ".slot", defaults.getInt(key + ".slot"));
                // A slot of -1 hides the button: no entry is stored, and Menu.button draws nothing
                // for that id.
                if (slot == -1) {
                    continue;
                }
                if (slot < 0 || slot >= size) {
                    problems.accept(file + ": " + key + ".slot " + slot + " is outside 0-" + (size - 1) + "; using the default");
                    slot = defaults.getInt(key + ".slot");
                    // The default slot can also fall outside a user-shrunk grid, for example a
                    // default slot 50 when rows is 3, so the button is dropped.
                    if (slot < 0 || slot >= size) {
                        continue;
                    }
                }
                String matName = user.getString(key + ".material", defaults.getString(key + ".material", "STONE"));
                Material material = material(matName);
                if (material == null) {
                    problems.accept(file + ": " + key + ".material '" + matName + "' is not an item; using the default");
                    // STONE is the last resort when the default material is invalid too.
                    material = Optional.ofNullable(material(defaults.getString(key + ".material"))).orElse(Material.STONE);
                }
                buttons.put(id, new Button(slot, material));
            }
        }

        Map<String, Material> icons = new LinkedHashMap<>();
        ConfigurationSection defaultIcons = defaults.getConfigurationSection("icons");
        if (defaultIcons != null) {
            for (String id : defaultIcons.getKeys(false)) {
                String key = "icons." + id;
                String name = user.getString(key, defaults.getString(key));
                Material material = material(name);
                if (material == null) {
                    problems.accept(file + ": " + key + " '" + name + "' is not an item; using the default");
                    // When both the user and default names are invalid, the id is left out and
                    // icon(id, fallback) returns the caller's fallback.
                    material = material(defaults.getString(key));
                }
                if (material != null) {
                    icons.put(id, material);
                }
            }
        }

        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        ConfigurationSection defaultGroups = defaults.getConfigurationSection("slot-groups");
        if (defaultGroups != null) {
            for (String id : defaultGroups.getKeys(false)) {
                String key = "slot-groups." + id;
                // Slot groups are checked against the same grid size as content slots, so one
                // out-of-range slot falls back to the default group.
                List<Integer> slots = slots(user.get(key), size);
                if (slots == null) {
                    if (user.contains(key)) {
                        problems.accept(file + ": " + key + " is not a list of slots (0-" + (size - 1) + "); using the default");
                    }
                    slots = slots(defaults.get(key), size);
                }
                groups.put(id, slots == null ? List.of() : slots);
            }
        }

        MenuLayout layout = new MenuLayout(screen, rows, filler, content, buttons, icons);
        layout.groups = Map.copyOf(groups);
        return layout;
    }

    /** Material names as written in YAML (case-insensitive); null when not a placeable item. */
    static Material material(String name) {
        if (name == null) {
            return null;
        }
        Material m = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        // Rejects names that are not items and all air variants, so AIR gives null like an unknown
        // name.
        return m != null && m.isItem() && !m.isAir() ? m : null;
    }

    /** Slots as written in YAML: a list of ints and string ranges "a-b"; null when anything is invalid. */
    static List<Integer> slots(Object raw, int size) {
        // A lone value, such as the string "0-8" without list brackets, is not a list and is
        // rejected.
        if (!(raw instanceof List<?> list)) {
            return null;
        }
        List<Integer> out = new ArrayList<>();
        for (Object o : list) {
            if (o instanceof Number n) {
                // Numbers are truncated by intValue, so 3.7 becomes slot 3.
                out.add(n.intValue());
            } else if (o instanceof String s && s.matches("\\s*\\d+\\s*-\\s*\\d+\\s*")) {
                String[] p = s.split("-");
                int a = Integer.parseInt(p[0].trim());
                int b = Integer.parseInt(p[1].trim());
                // Range ends may come in either order: "14-12" adds 12, 13 and 14.
                for (int i = Math.min(a, b); i <= Math.max(a, b); i++) {
                    out.add(i);
                }
            } else {
                return null;
            }
        }
        for (int slot : out) {
            // One bad slot rejects the whole list, not just that slot.
            if (slot < 0 || slot >= size) {
                return null;
            }
        }
        // Duplicates are removed and the first occurrence keeps its place: [5, "4-6"] gives [5, 4,
        // 6].
        return out.stream().distinct().toList();
    }
}
