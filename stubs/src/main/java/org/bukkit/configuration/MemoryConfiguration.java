// Stand-in for the Bukkit API (see README): config sections held in memory; a section stored as a value is
// walked through like any other.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryConfiguration implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemoryConfiguration) {
                for (Map.Entry<String, Object> inner : ((MemoryConfiguration) entry.getValue()).getValues(true).entrySet()) {
                    values.put(entry.getKey() + "." + inner.getKey(), inner.getValue());
                }
            }
        }
        return values;
    }

    public Object get(String path) {
        // The path separator is always '.' here, whereas Bukkit lets a configuration's options
        // choose another separator.
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemoryConfiguration ? ((MemoryConfiguration) child).get(path.substring(dot + 1)) : null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        Object child = map.get(path.substring(0, dot));
        if (!(child instanceof MemoryConfiguration)) {
            if (value == null) {
                return;
            }
            child = createSection(path.substring(0, dot));
        }
        ((MemoryConfiguration) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        MemoryConfiguration section = new MemoryConfiguration();
        set(path, section);
        return section;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    /** A new mutable list of the numbers at the path; empty when there are none. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        // Only numbers are kept here; Bukkit's getIntegerList also converts characters and strings
        // that parse as integers, which this stub skips.
        if (get(path) instanceof List) {
            for (Object value : (List<?>) get(path)) {
                if (value instanceof Number) {
                    list.add(((Number) value).intValue());
                }
            }
        }
        return list;
    }
}
