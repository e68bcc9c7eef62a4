/*
 * Stand-in for the Bukkit API type ConfigurationSection: a map of configuration values addressed
 * by dotted paths ("a.b.c"), whose map-valued nodes are sections themselves. Not the real
 * server's code.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A node of a configuration tree. */
public interface ConfigurationSection {

    /** The child keys in file order; with {@code deep} every path below, sections included. */
    Set<String> getKeys(boolean deep);

    /** The value at the path (a section for map nodes), or null. */
    Object get(String path);

    /** The value at the path, or {@code def}. */
    Object get(String path, Object def);

    /** Sets the value at the path, creating sections on the way; null removes it. */
    void set(String path, Object value);

    /** Whether a value is at the path. */
    boolean isSet(String path);

    /** Whether a value is at the path (this stand-in has no defaults). */
    boolean contains(String path);

    /** The text of a scalar value (numbers and booleans as text), or null. */
    String getString(String path);

    /** The text of a scalar value, or {@code def}. */
    String getString(String path, String def);

    /** Whether the value is a string. */
    boolean isString(String path);

    /** A numeric value as int, or 0. */
    int getInt(String path);

    /** A numeric value as int, or {@code def}. */
    int getInt(String path, int def);

    /** Whether the value is an integer. */
    boolean isInt(String path);

    /** A boolean value, or false. */
    boolean getBoolean(String path);

    /** A boolean value, or {@code def}. */
    boolean getBoolean(String path, boolean def);

    /** Whether the value is a list. */
    boolean isList(String path);

    /** The scalar elements of a list as text; an empty list when absent or not a list. */
    List<String> getStringList(String path);

    /** The section at the path; null if absent or not a section. */
    ConfigurationSection getConfigurationSection(String path);

    /** Whether the value is a section. */
    boolean isConfigurationSection(String path);
}
