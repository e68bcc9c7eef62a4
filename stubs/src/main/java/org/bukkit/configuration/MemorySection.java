/*
 * Stand-in for the Bukkit API type MemorySection: the in-memory ConfigurationSection. Keys keep
 * their insertion (file) order; maps set as values become sections. Not the real server's code.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section held in memory. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** An empty section. */
    protected MemorySection() {
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        collect("", deep, out);
        return out;
    }

    private void collect(String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String path = prefix + e.getKey();
            out.add(path);
            if (deep && e.getValue() instanceof MemorySection child) {
                child.collect(path + ".", true, out);
            }
        }
    }

    @Override
    public Object get(String path) {
        if (path.isEmpty()) {
            return this;
        }
        // The path separator is always '.' in this stub, whereas Bukkit takes it from the root
        // configuration's options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.get(path.substring(dot + 1)) : null;
    }

    @Override
    public Object get(String path, Object def) {
        Object v = get(path);
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else if (value instanceof MemorySection section) {
                values.put(path, fromMap(section.toMap()));
            } else if (value instanceof Map<?, ?> map) {
                values.put(path, fromMap(map));
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = values.get(head);
        MemorySection section;
        if (child instanceof MemorySection existing) {
            section = existing;
        } else {
            if (value == null) {
                return;
            }
            section = new MemorySection();
            values.put(head, section);
        }
        section.set(path.substring(dot + 1), value);
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        // A list or section here gives def in this stub, while Bukkit returns the toString of any
        // non-null value.
        return isScalar(v) ? String.valueOf(v) : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (isScalar(o)) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** This section as nested maps (sections become LinkedHashMaps), for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    /** Replaces this section's content by the map's (nested maps become sections). */
    protected void replaceWith(Map<?, ?> map) {
        values.clear();
        map.forEach((k, v) -> values.put(String.valueOf(k),
                v instanceof Map<?, ?> m ? fromMap(m) : v));
    }

    private static MemorySection fromMap(Map<?, ?> map) {
        MemorySection section = new MemorySection();
        section.replaceWith(map);
        return section;
    }

    private static boolean isScalar(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean
                || v instanceof Character;
    }
}
