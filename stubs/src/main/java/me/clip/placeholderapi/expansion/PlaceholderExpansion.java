/*
 * Stand-in for the PlaceholderAPI type PlaceholderExpansion: a plug-in's set of placeholders
 * %identifier_params%; register() adds it to the stand-in registry (standin.Placeholders), which
 * calls onRequest. Not the real PlaceholderAPI code.
 */
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.Placeholders;

/** A set of placeholders under one identifier. */
public abstract class PlaceholderExpansion {

    /** The identifier, the part before the first underscore. */
    public abstract String getIdentifier();

    /** The author. */
    public abstract String getAuthor();

    /** The version. */
    public abstract String getVersion();

    /** Whether the expansion stays registered across placeholder reloads. */
    public boolean persist() {
        return false;
    }

    /** The value of {@code %identifier_params%} for the player; null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Adds this expansion to the registry; false when there is no registry or the id is taken. */
    public boolean register() {
        Placeholders registry = Placeholders.current();
        return registry != null && registry.register(this);
    }
}
