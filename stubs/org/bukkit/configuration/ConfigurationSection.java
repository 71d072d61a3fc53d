package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Bukkit's ConfigurationSection: values found by dotted paths through nested maps. */
public interface ConfigurationSection {

    Object get(String path);

    default String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : v.toString();
    }

    default int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    default boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** A missing key gives an empty list. */
    default List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Bukkit keeps only strings and primitive wrappers; here any non-null item, even a map,
        // becomes its toString.
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(o.toString());
        return out;
    }

    default ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? p -> find(m, p) : null;
    }

    static Object find(Map<?, ?> map, String path) {
        Object v = map;
        for (String k : path.split("\\.")) v = v instanceof Map<?, ?> m ? m.get(k) : null;
        return v;
    }
}
