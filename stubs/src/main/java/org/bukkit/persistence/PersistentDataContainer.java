/*
 * Stand-in for the Bukkit API type PersistentDataContainer: typed values under namespaced keys,
 * kept on players and item metas. Not the real server's code.
 */
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Stored values by key. */
public interface PersistentDataContainer {

    /** Stores a value under the key, replacing any. */
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value under the key; null if absent; throws if stored with another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** Whether a value of this type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** Whether any value is stored under the key. */
    boolean has(NamespacedKey key);

    /** Removes the key. */
    void remove(NamespacedKey key);

    /** The stored keys. */
    Set<NamespacedKey> getKeys();

    /** Whether nothing is stored. */
    boolean isEmpty();
}
