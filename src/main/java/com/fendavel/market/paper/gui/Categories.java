/*
 * Sorts item ids into configured browse categories. The constructor validates ids (lower-cased,
 * not reserved, unique) and compiles each category's glob patterns into regexes once. categoryOf
 * then walks categories and patterns in declaration order and returns the first hit, or OTHER. The
 * raw category list is kept alongside for display names and menu rendering.
 */
package com.fendavel.market.paper.gui;

import com.fendavel.market.core.service.PriceRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Item categories for the browse menu: ordered groups of material glob patterns.
 * An item belongs to the FIRST category that matches its id; items no category
 * matches fall into "other". The ids "all" and "other" are reserved.
 */
public final class Categories {

    /** One configured category. */
    public record Category(String id, String icon, Map<String, String> names, List<String> patterns) {}

    /** Reserved category id. */
    public static final String ALL = "all";
    /** Bucket for anything no configured category caught. */
    public static final String OTHER = "other";
    /** No categories configured. */
    public static final Categories NONE = new Categories(List.of());

    private final List<Category> categories;
    private final List<Compiled> compiled;

    /** One category's patterns compiled once: globs ({@code *} = any run) become regexes. */
    private record Compiled(String id, List<Pattern> patterns) {}

    public Categories(List<Category> categories) {
        Set<String> seen = new HashSet<>();
        List<Compiled> out = new ArrayList<>();
        for (Category c : categories) {
            // The reserved and duplicate checks use the lower-cased id, so "All", or a second
            // "Ores" next to "ores", is rejected; the stored raw list keeps the original spelling.
            String id = c.id().toLowerCase(Locale.ROOT);
            if (ALL.equals(id) || OTHER.equals(id)) {
                throw new IllegalArgumentException("category id '" + id + "' is reserved");
            }
            if (!seen.add(id)) {
                throw new IllegalArgumentException("category '" + id + "' is listed twice");
            }
            List<Pattern> ps = new ArrayList<>();
            for (String raw : c.patterns()) {
                // Patterns pass through the same normalise call that categoryOf applies to item
                // ids, so both sides are compared in one form.
                ps.add(glob(PriceRules.normalise(raw)));
            }
            out.add(new Compiled(id, List.copyOf(ps)));
        }
        this.categories = List.copyOf(categories);
        this.compiled = List.copyOf(out);
    }

    /** Compiles a pre-normalised glob to a regex: {@code *} any run, everything else literal. */
    private static Pattern glob(String pattern) {
        List<String> parts = new ArrayList<>();
        // A limit of -1 keeps empty leading and trailing pieces, so stars at the edges survive.
        // Example: "*_ore" splits into "" and "_ore", compiles to .* followed by the quoted
        // literal _ore, and matches iron_ore.
        for (String part : pattern.split("\\*", -1)) {
            parts.add(part.isEmpty() ? "" : Pattern.quote(part));
        }
        return Pattern.compile(String.join(".*", parts));
    }

    /** The category id an item id falls into ({@link #OTHER} when none matches). */
    public String categoryOf(String itemId) {
        String id = PriceRules.normalise(itemId);
        for (Compiled c : compiled) {
            for (Pattern p : c.patterns()) {
                // matches() needs the whole id to fit, so a pattern without stars matches only
                // that exact id.
                if (p.matcher(id).matches()) {
                    return c.id();
                }
            }
        }
        return OTHER;
    }

    /** Configured category ids, in declaration order. */
    public List<String> ids() {
        // Returns the lower-cased ids, while all() returns the categories as configured.
        return compiled.stream().map(Compiled::id).toList();
    }

    /** The raw categories, in declaration order (for menu rendering). */
    public List<Category> all() {
        return categories;
    }

    /** The display name of {@code id} in {@code language}, falling back to en_US then the id. */
    public String name(String id, String language) {
        for (Category c : categories) {
            // Compared case-insensitively because ids were validated lower-cased but stored as
            // written; an unknown id falls through to itself.
            if (c.id().equalsIgnoreCase(id)) {
                String n = c.names().get(language);
                if (n == null) {
                    n = c.names().get("en_US");
                }
                return n == null ? id : n;
            }
        }
        return id;
    }
}
