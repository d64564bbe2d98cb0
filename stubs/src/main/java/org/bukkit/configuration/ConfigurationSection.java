// Stand-in for the Bukkit API (see README): a section of config, read and written by dotted paths ("a.b.c").
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    /** Keys of this section; with deep, also those of nested sections as relative dotted paths. */
    Set<String> getKeys(boolean deep);

    /** Values by key, as getKeys; nested sections are values too. */
    Map<String, Object> getValues(boolean deep);

    Object get(String path);

    /** Sets the value at the path, creating sections on the way; null removes it. */
    void set(String path, Object value);

    int getInt(String path);
}
