// Stand-in for the Bukkit API (see README): config loaded from and saved to YAML, sections as nested maps.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.MemoryConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends MemoryConfiguration {
    public void load(InputStream in) {
        Object data = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        // YAML whose top level is not a map is silently ignored here, whereas Bukkit's YAML
        // configuration rejects it with InvalidConfigurationException.
        if (data instanceof Map) {
            fill(this, (Map<?, ?>) data);
        }
    }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toMap(this), out);
        }
    }

    private static void fill(MemoryConfiguration section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                fill((MemoryConfiguration) section.createSection(key), (Map<?, ?>) entry.getValue());
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    private static Map<String, Object> toMap(MemoryConfiguration section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Object value = entry.getValue();
            map.put(entry.getKey(), value instanceof MemoryConfiguration ? toMap((MemoryConfiguration) value) : value);
        }
        return map;
    }
}
