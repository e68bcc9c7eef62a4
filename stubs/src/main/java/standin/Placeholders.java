/*
 * Stand-in PlaceholderAPI: the registry of placeholder expansions by identifier. setPlaceholders
 * replaces every %identifier_params% in a text by the expansion's onRequest answer, leaving
 * placeholders without an expansion or answer as they are.
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** The placeholder registry. */
public final class Placeholders {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The current server's registry, or null when it is off or there is no server. */
    public static Placeholders current() {
        StandInServer server = StandInServer.current();
        return server == null ? null : server.placeholders();
    }

    /** Registers the expansion under its identifier, replacing an earlier one. */
    public boolean register(PlaceholderExpansion expansion) {
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /** The expansion with this identifier, or null. */
    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    /** The text with its placeholders resolved for the player. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = expansion(m.group(1));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
