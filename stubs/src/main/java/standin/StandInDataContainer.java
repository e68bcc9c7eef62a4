/*
 * Stand-in server part: a persistent data container - byte, long and string values under
 * namespaced keys, kept sorted by key so that it writes out deterministically. Used for players
 * (saved in playerdata as "TYPE:value" strings) and item metas (inside the item bytes).
 */
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Stored values by key. */
public final class StandInDataContainer implements PersistentDataContainer {

    private final TreeMap<String, Object> values = new TreeMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), type.getComplexType().cast(value));
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key.toString());
        if (v == null) {
            return null;
        }
        if (!type.getComplexType().isInstance(v)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + v.getClass().getSimpleName() + ", not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(v);
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key.toString()));
    }

    @Override
    public synchronized boolean has(NamespacedKey key) {
        return values.containsKey(key.toString());
    }

    @Override
    public synchronized void remove(NamespacedKey key) {
        values.remove(key.toString());
    }

    @Override
    public synchronized Set<NamespacedKey> getKeys() {
        Set<NamespacedKey> out = new LinkedHashSet<>();
        values.keySet().forEach(k -> out.add(NamespacedKey.fromString(k)));
        return out;
    }

    @Override
    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    /** The entries in key order (values are Byte, Long or String). */
    synchronized Map<String, Object> entries() {
        return new LinkedHashMap<>(values);
    }

    /** Stores a raw Byte, Long or String value. */
    synchronized void putRaw(String key, Object value) {
        values.put(key, value);
    }

    /** The entries as "BYTE:1", "LONG:5", "STRING:text". */
    synchronized Map<Object, Object> toStrings() {
        Map<Object, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, tag(v) + ":" + v));
        return out;
    }

    /** Stores an entry written by toStrings. */
    void putString(NamespacedKey key, String text) {
        int colon = text.indexOf(':');
        String value = text.substring(colon + 1);
        putRaw(key.toString(), switch (text.substring(0, colon)) {
            case "BYTE" -> Byte.valueOf(value);
            case "LONG" -> Long.valueOf(value);
            case "STRING" -> value;
            default -> throw new IllegalArgumentException("Unknown stored type in " + text);
        });
    }

    private static String tag(Object v) {
        return v instanceof Byte ? "BYTE" : v instanceof Long ? "LONG" : "STRING";
    }

    /** A copy. */
    synchronized StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInDataContainer c && c.entries().equals(entries());
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }
}
