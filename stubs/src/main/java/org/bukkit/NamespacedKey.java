/*
 * Stand-in for the Bukkit API type NamespacedKey: a "namespace:key" identifier. A plug-in's keys use
 * its name in lower case as the namespace. Not the real server's code.
 */
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/** An identifier made of a namespace and a key. */
public final class NamespacedKey {

    /** The namespace of the game's own keys. */
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    /** A key in the plug-in's namespace (its name in lower case). */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    /** A key in the given namespace. */
    public NamespacedKey(String namespace, String key) {
        this.namespace = Objects.requireNonNull(namespace, "namespace");
        this.key = Objects.requireNonNull(key, "key");
    }

    /** A key in the "minecraft" namespace. */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "namespace:key" (no namespace means minecraft). */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? minecraft(text)
                : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    /** The namespace part. */
    public String getNamespace() {
        return namespace;
    }

    /** The key part. */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    /** "namespace:key". */
    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
