/*
 * Matches item ids and displayed names against a typed query. of splits the normalised query into
 * terms. For each term it collects the id fragments of alias keys that contain the term as a whole
 * word, falling back to keys with a word starting with it, and always keeps the term itself.
 * matches then requires every term to be met by at least one of its options, in the id or in the
 * normalised name.
 */
package com.fendavel.market.paper.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Market search: every query term must appear in the item id or its shown name,
 * either literally or through one of the item ids its aliases stand for.
 */
public final class ItemSearch {

    /** Per search term, the words that can satisfy it (itself plus its aliases). */
    private final List<Set<String>> words;

    private ItemSearch(List<Set<String>> words) {
        this.words = words;
    }

    /**
     * @param query   the player's text
     * @param aliases normalised alias key (space-separated words) to the item id
     *                fragments it stands for
     */
    public static ItemSearch of(String query, Map<String, List<String>> aliases) {
        List<Set<String>> words = new ArrayList<>();
        // Underscores count as spaces. Leading or repeated whitespace yields empty pieces, which
        // are skipped, so an all-blank query gives no terms.
        for (String word : normalize(query).replace('_', ' ').split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }

            Set<String> exact = new HashSet<>();
            Set<String> prefix = new HashSet<>();
            aliases.forEach((key, targets) -> {
                if (hasWord(key, word)) {
                    exact.addAll(targets);
                } else if (key.startsWith(word) || containsWordPrefix(key, word)) {
                    prefix.addAll(targets);
                }
            });

            // Exact alias word matches win; prefix matches are used only when
            // there is none.
            Set<String> options = new HashSet<>(exact.isEmpty() ? prefix : exact);
            options.add(word);  // the term itself always counts too
            words.add(options);
        }
        return new ItemSearch(words);
    }

    private static boolean hasWord(String key, String word) {
        for (String part : key.split(" ")) {
            if (part.equals(word)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsWordPrefix(String key, String word) {
        for (String part : key.split(" ")) {
            if (part.startsWith(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an item — by registry id and by the name currently shown to the
     * player — answers the query.
     */
    public boolean matches(String itemId, String visibleName) {
        // The id is only lower-cased, while the name goes through normalize. Spaces in an option
        // become underscores for the id check, so an alias target written with spaces can still
        // match an underscored id.
        String id = itemId.toLowerCase(Locale.ROOT);
        String name = visibleName == null ? "" : normalize(visibleName);

        for (Set<String> options : words) {
            boolean any = false;
            for (String option : options) {
                if (id.contains(option.replace(' ', '_')) || name.contains(option)) {
                    any = true;
                    break;
                }
            }
            // Terms combine with AND, so one unmet term rejects the item. With no terms the loop
            // never runs and every item matches, which isEmpty lets callers detect.
            if (!any) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return words.isEmpty();
    }

    /**
     * Lower-cases with {@link Locale#ROOT} and folds Turkish letters to ASCII
     * (ı→i, ç→c, ö→o, ü→u, ğ→g, ş→s), dropping the combining dot that
     * {@code "İ"} leaves behind when lower-cased. Names and the query both pass
     * through here first.
     */
    public static String normalize(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char ch : s.toLowerCase(Locale.ROOT).toCharArray()) {
            char c = switch (ch) {
                case 'i', 'ı' -> 'i';   // dotted, dotless
                case '\u0307' -> '\0';  // combining dot above: dropped
                case 'ğ' -> 'g';
                case 'ü' -> 'u';
                case 'ş' -> 's';
                case 'ö' -> 'o';
                case 'ç' -> 'c';
                default -> ch;
            };
            if (c != '\0') {
                out.append(c);
            }
        }
        // Trimmed last, so surrounding spaces never reach the term split or the name matching.
        return out.toString().replace("\0", "").trim();
    }
}
