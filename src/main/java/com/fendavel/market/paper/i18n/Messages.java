/*
 * Loads the language files, picks each sender's language and renders MiniMessage text with
 * fallbacks. load writes out and updates the bundled files, reads every .yml in lang/ into a
 * case-insensitive map, and rebuilds the search alias table. The lookup methods read that map, so
 * load must run before them. Every lookup tries the given language, then the default, then en_US,
 * and raw returns the key itself when it is found nowhere. Per-player choices are kept in a
 * concurrent map apart from the files, and money is formatted by hand with separators taken from
 * the language files.
 */
package com.fendavel.market.paper.i18n;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.MoneyScale;
import com.fendavel.market.paper.gui.ItemSearch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Per-language message files. All message text is MiniMessage; placeholders are
 * {@code <name>} tags supplied by the caller as tag resolvers.
 */
public final class Messages {

    /** Languages shipped in the jar; missing keys in these files are merged from jar defaults. */
    public static final List<String> BUNDLED = List.of("en_US", "tr_TR");

    /**
     * A single shared MiniMessage parser used for every render.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Case-insensitive keys let a lookup like en_us find en_US, while the stored key keeps the
     * case of the file name.
     */
    private final Map<String, YamlConfiguration> languages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Player choices set at runtime; load does not clear them.
     */
    private final Map<UUID, String> preferences = new ConcurrentHashMap<>();
    /**
     * Keys already warned about, so each missing key is logged only once rather than on every
     * render.
     */
    private final Set<String> warnedMissing = ConcurrentHashMap.newKeySet();

    private String defaultLanguage = "en_US";
    private boolean useClientLocale = true;

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /**
     * Saves and updates the bundled language files, then loads every file in
     * {@code lang/} and the search aliases they define.
     */
    public void load(String defaultLanguage, boolean useClientLocale) {
        this.useClientLocale = useClientLocale;
        // Languages whose files were removed since the last load disappear with this clear.
        languages.clear();

        File dir = new File(plugin.getDataFolder(), "lang");
        for (String bundled : BUNDLED) {
            File file = new File(dir, bundled + ".yml");
            if (!file.exists()) {
                // Copies the file only when it is absent, so an existing file is never replaced
                // wholesale; the merge below brings it up to date instead.
                plugin.saveResource("lang/" + bundled + ".yml", false);
            }
            mergeMissingKeys(file, bundled);
        }
        // listFiles returns null when lang/ is absent or cannot be read, hence the check that
        // follows.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File f : files) {
                // Strips the .yml suffix, so fr_FR.yml loads as fr_FR.
                languages.put(f.getName().substring(0, f.getName().length() - 4),
                        YamlConfiguration.loadConfiguration(f));
            }
        }
        // The lookup ignores case, so EN_us counts as present.
        if (!languages.containsKey(defaultLanguage)) {
            logger.warning("language.default '" + defaultLanguage
                    + "' has no file in lang/; using en_US");
            defaultLanguage = "en_US";
        }
        // canonical stores the id in the case of the file's own name.
        this.defaultLanguage = canonical(defaultLanguage);
        // Built after the map is filled because it reads every loaded language.
        searchAliases = loadSearchAliases();
    }

    /** Normalized search word to item ids, merged from every language's {@code search-aliases}. */
    private volatile Map<String, List<String>> searchAliases = Map.of();

    public Map<String, List<String>> searchAliases() {
        return searchAliases;
    }

    private Map<String, List<String>> loadSearchAliases() {
        Map<String, List<String>> out = new HashMap<>();
        for (YamlConfiguration y : languages.values()) {
            ConfigurationSection s = y.getConfigurationSection("search-aliases");
            if (s == null) {
                continue;
            }
            for (String word : s.getKeys(false)) {
                // a list, or a single comma-separated string
                List<String> targets = s.isList(word) ? s.getStringList(word)
                        : Arrays.asList(String.valueOf(s.get(word)).split(","));
                // Targets are lower-cased with spaces turned to underscores, so " Oak Log" becomes
                // oak_log. Blanks left by stray commas are dropped.
                List<String> clean = targets.stream().map(t -> t.trim().toLowerCase(Locale.ROOT).replace(' ', '_'))
                        .filter(t -> !t.isEmpty()).toList();
                // The same word in several languages gathers all their targets under one
                // normalized key.
                out.computeIfAbsent(ItemSearch.normalize(word), k -> new ArrayList<>()).addAll(clean);
            }
        }
        // The immutable copy is published through the volatile field, so readers see either the
        // old table or the new one, never a half-built one.
        return Map.copyOf(out);
    }

    /** The bundled record of old default texts; empty when missing or unreadable. */
    private YamlConfiguration retired() {
        try (InputStream in = plugin.getResource("lang/retired.yml")) {
            // With no bundled retired file, nothing counts as retired.
            return in == null ? new YamlConfiguration()
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warning("Could not read the bundled lang/retired.yml: " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    /**
     * Fills keys missing from an existing bundled file with the jar defaults and
     * replaces unchanged old defaults recorded in {@code retired.yml} with the new
     * text. The file is saved only when something changed.
     */
    private void mergeMissingKeys(File file, String bundled) {
        // When the jar has no default for this language, there is nothing to merge.
        try (InputStream in = plugin.getResource("lang/" + bundled + ".yml")) {
            if (in == null) {
                return;
            }
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            YamlConfiguration current = YamlConfiguration.loadConfiguration(file);
            // Retired texts are grouped by language, so only this language's section is passed.
            LangMerger.Result result = LangMerger.merge(defaults, current,
                    retired().getConfigurationSection(bundled));
            if (result.changed()) {
                current.save(file);
                logger.info("Updated lang/" + bundled + ".yml: " + result.added()
                        + " new message(s), " + result.updated()
                        + " unchanged old default(s) replaced by the new text");
            }
        } catch (IOException e) {
            logger.warning("Could not update lang/" + bundled + ".yml: " + e.getMessage());
        }
    }

    /** Ids of the loaded languages. */
    public Set<String> available() {
        // A read-only view backed by the map, so it reflects later loads.
        return Collections.unmodifiableSet(languages.keySet());
    }

    /** Id in the case of the loaded file, matched case-insensitively; null when unknown. */
    public String canonical(String id) {
        // A linear scan that returns the stored case, so en_us gives en_US.
        for (String name : languages.keySet()) {
            if (name.equalsIgnoreCase(id)) {
                return name;
            }
        }
        return null;
    }

    public void setPreference(UUID player, String language) {
        // A null language clears the choice, so the player falls back to the client locale or the
        // default.
        if (language == null) {
            preferences.remove(player);
        } else {
            preferences.put(player, language);
        }
    }

    /**
     * Resolve a sender's language: the player's plugin preference, else the
     * client locale when enabled and known, else the default. Any other sender
     * gets the default.
     */
    public String languageOf(CommandSender sender) {
        if (sender instanceof Player p) {
            String pref = preferences.get(p.getUniqueId());
            // A preference for a language that is no longer loaded is ignored but kept.
            if (pref != null && languages.containsKey(pref)) {
                return pref;
            }
            if (useClientLocale) {
                Locale l = p.locale();
                // Tries the full locale first; for example, language tr and country TR give tr_TR.
                String client = canonical(l.getLanguage() + "_" + l.getCountry());
                if (client == null) { // match on the language part only
                    // Otherwise it takes the first loaded id that starts with the language and an
                    // underscore; for example, de matches de_DE. When several match, the map's
                    // sorted order decides.
                    client = languages.keySet().stream()
                            .filter(n -> n.toLowerCase(Locale.ROOT)
                                    .startsWith(l.getLanguage().toLowerCase(Locale.ROOT) + '_'))
                            .findFirst().orElse(null);
                }
                if (client != null) {
                    return client;
                }
            }
        }
        return defaultLanguage;
    }

    /**
     * Raw message, falling back to the default language and en_US; the key itself
     * when it is missing everywhere. No placeholders applied.
     */
    public String raw(String language, String key) {
        // The chain is the given language, then the default, then en_US. A null language skips
        // straight to the default.
        for (String lang : new String[] {language, defaultLanguage, "en_US"}) {
            YamlConfiguration y = lang == null ? null : languages.get(lang);
            if (y != null && y.isString(key)) {
                return y.getString(key);
            }
        }
        // Set.add returns true only the first time, so each missing key logs a single warning.
        if (warnedMissing.add(key)) {
            logger.warning("Missing message key '" + key + "' in all languages");
        }
        return key;
    }

    /** Whether the key is a string in the language or one of its fallbacks. */
    public boolean has(String language, String key) {
        for (String lang : new String[] {language, defaultLanguage, "en_US"}) {
            YamlConfiguration y = lang == null ? null : languages.get(lang);
            if (y != null && y.isString(key)) {
                return true;
            }
        }
        return false;
    }

    /** Raw lines for a list-valued key; the key itself when no list is found. */
    public List<String> rawList(String language, String key) {
        for (String lang : new String[] {language, defaultLanguage, "en_US"}) {
            YamlConfiguration y = lang == null ? null : languages.get(lang);
            // Only list values count here; renderList also accepts a single string.
            if (y != null && y.isList(key)) {
                return y.getStringList(key);
            }
        }
        return List.of(key);
    }

    /** Render a message to a component. */
    public Component render(String language, String key, TagResolver... resolvers) {
        return MM.deserialize(raw(language, key), TagResolver.resolver(resolvers));
    }

    /** Render a multi-line value (or single string) as component lines. */
    public List<Component> renderList(String language, String key, TagResolver... resolvers) {
        // Built once and shared by every line.
        TagResolver all = TagResolver.resolver(resolvers);
        for (String lang : new String[] {language, defaultLanguage, "en_US"}) {
            YamlConfiguration y = lang == null ? null : languages.get(lang);
            // Within one language a list beats a string. The first language in the chain that has
            // either form decides the result.
            if (y != null && y.isList(key)) {
                return y.getStringList(key).stream().map(line -> MM.deserialize(line, all)).toList();
            }
            if (y != null && y.isString(key)) {
                return List.of(MM.deserialize(y.getString(key), all));
            }
        }
        // Unlike raw, a key missing everywhere renders no lines and logs nothing.
        return List.of();
    }

    /** Render in the sender's language. */
    public Component render(CommandSender sender, String key, TagResolver... resolvers) {
        return render(languageOf(sender), key, resolvers);
    }

    /** Send with the configured prefix. */
    public void send(CommandSender sender, String key, TagResolver... resolvers) {
        String lang = languageOf(sender);
        // The prefix is parsed without the caller's resolvers, so their placeholders cannot appear
        // in it.
        sender.sendMessage(MM.deserialize(raw(lang, "prefix")).append(render(lang, key, resolvers)));
    }

    /** Send a multi-line message, no prefix. */
    public void sendList(CommandSender sender, String key) {
        String lang = languageOf(sender);
        for (String line : rawList(lang, key)) {
            // Each line is parsed with no placeholders at all.
            sender.sendMessage(MM.deserialize(line));
        }
    }

    /**
     * Resolver named {@code name} that renders {@code format.money} with the
     * formatted amount as {@code <amount>}.
     */
    public TagResolver money(String language, String name, Money money, MoneyScale scale) {
        String amount = formatAmount(language, money, scale);
        // Unparsed keeps the amount as literal text, so its separators are never read as tags.
        Component styled = MM.deserialize(raw(language, "format.money"),
                Placeholder.unparsed("amount", amount));
        return Placeholder.component(name, styled);
    }

    /**
     * Render minor units at {@code scale} with explicit integer/fraction splitting.
     * Grouping and decimal separators come from the language files.
     */
    public String formatAmount(String language, Money money, MoneyScale scale) {
        // The minor units become a decimal with decimalPlaces as the scale; for example, 123456 at
        // 2 places is 1234.56.
        BigDecimal value = BigDecimal.valueOf(money.minor(), scale.decimalPlaces());
        // toPlainString never uses exponent notation, so the digits can be split at the dot.
        String plain = value.toPlainString();
        String integer = plain;
        String fraction = "";
        int dot = plain.indexOf('.');
        if (dot >= 0) {
            integer = plain.substring(0, dot);
            fraction = plain.substring(dot + 1);
        }
        String grouping = raw(language, "format.grouping-separator");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < integer.length(); i++) {
            // Puts a separator before each digit that starts a group of three counted from the
            // right. With a comma separator, 1234567 becomes 1,234,567.
            if (i > 0 && (integer.length() - i) % 3 == 0) {
                grouped.append(grouping);
            }
            grouped.append(integer.charAt(i));
        }
        // Zero decimal places leave no fraction, so no decimal separator is added.
        return fraction.isEmpty() ? grouped.toString()
                : grouped + raw(language, "format.decimal-separator") + fraction;
    }

    public static TagResolver text(String name, Object value) {
        // Unparsed, so the value shows as plain text even if it contains tag syntax.
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    public static TagResolver component(String name, Component value) {
        return Placeholder.component(name, value);
    }
}
