/*
 * Loads each screen's layout and the category list from the plugin data folder, copying the
 * bundled jar files out first when they are missing. load() builds a fresh layout map and
 * publishes it in one volatile write, so a reader calling layout() sees the whole old set or the
 * whole new set. layout() throws for any screen not in SCREENS, and for every screen before the
 * first load(), because the map starts empty. Layout problems fall back entry by entry inside
 * MenuLayout.read, while a bad category file falls back as a whole.
 */
package com.fendavel.market.paper.gui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The menu layouts from disk: one YAML per screen under menus/, created from the bundled
 * defaults on first start and read on every load. A broken file never takes all menus
 * down; bad entries fall back to their bundled defaults one at a time and are reported.
 */
public final class MenuConfigs {

    /** Every openable screen has a file. */
    public static final List<String> SCREENS = List.of(
            "main", "browse", "catalog", "book", "create", "confirm",
            "orders", "history", "mailbox", "language",
            "instant", "sell-all", "edit"
    );

    private final JavaPlugin plugin;
    /**
     * Volatile so a reload on one thread is seen by menus opened on another; the map itself is
     * never modified after it is published.
     */
    private volatile Map<String, MenuLayout> layouts = Map.of();
    private volatile Categories categories = Categories.NONE;

    public MenuConfigs(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** (Re)read every screen's layout and the categories. */
    public void load() {
        Map<String, MenuLayout> next = new HashMap<>();
        for (String screen : SCREENS) {
            String path = "menus/" + screen + ".yml";
            File file = new File(plugin.getDataFolder(), path);
            if (!file.exists()) {
                // With replace set to false, saveResource copies the bundled file only when it is
                // absent, so a file the server owner has edited is never overwritten.
                plugin.saveResource(path, false);
            }
            // bundled() throws when the jar lacks the path; that aborts the whole load before the
            // final assignment, so the layouts from the previous load stay in place.
            YamlConfiguration defaults = bundled(path);
            YamlConfiguration user;
            try {
                user = new YamlConfiguration();
                user.load(file);
            } catch (Exception e) {
                plugin.getLogger().warning(path + " could not be read (" + e.getMessage() + "); using the bundled layout");
                // An unreadable user file makes the defaults serve as both sources, so
                // MenuLayout.read finds no overrides and reports nothing more for that screen.
                user = defaults;
            }
            next.put(screen, MenuLayout.read(screen, user, defaults, plugin.getLogger()::warning));
        }
        this.layouts = Map.copyOf(next);
        this.categories = loadCategories();
    }

    /** Read categories.yml; a broken file falls back whole to the bundled one. */
    private Categories loadCategories() {
        String path = "categories.yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            plugin.saveResource(path, false);
        }
        try {
            YamlConfiguration user = new YamlConfiguration();
            user.load(file);
            // Any exception from parsing or from readCategories, such as a category entry that is
            // not a section, sends the whole file to the bundled fallback.
            return readCategories(user);
        } catch (Exception e) {
            plugin.getLogger().warning(path + " could not be used (" + e.getMessage() + "); using the bundled categories");
            return readCategories(bundled(path));
        }
    }

    static Categories readCategories(YamlConfiguration c) {
        // A file without a categories section gives an empty category list rather than an error.
        ConfigurationSection section = c.getConfigurationSection("categories");
        List<Categories.Category> out = new ArrayList<>();
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection cat = section.getConfigurationSection(id);
                if (cat == null) {
                    // A category id mapped to a plain value instead of a section rejects the file,
                    // which makes loadCategories fall back to the bundled copy.
                    throw new IllegalArgumentException("category '" + id + "' needs icon, name and items");
                }
                Map<String, String> names = new HashMap<>();
                ConfigurationSection nameSection = cat.getConfigurationSection("name");
                if (nameSection != null) {
                    for (String lang : nameSection.getKeys(false)) {
                        // A per-language name that is not a string falls back to the category id.
                        names.put(lang, nameSection.getString(lang, id));
                    }
                }
                // The icon stays a raw string and is not checked here; it defaults to CHEST, and a
                // category without items gets an empty list.
                out.add(new Categories.Category(id, cat.getString("icon", "CHEST"), Map.copyOf(names), cat.getStringList("items")));
            }
        }
        return new Categories(out);
    }

    public Categories categories() {
        return categories;
    }

    /** The bundled default for a path, read from the jar. */
    private YamlConfiguration bundled(String path) {
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) {
                throw new IllegalStateException(path + " missing from the plugin jar");
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read bundled " + path, e);
        }
    }

    public MenuLayout layout(String screen) {
        MenuLayout l = layouts.get(screen);
        if (l == null) {
            throw new IllegalArgumentException("unknown screen " + screen);
        }
        return l;
    }
}
