// Stand-in for the Bukkit API (see README): only the members this project calls; reads and writes through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration implements ConfigurationSection {

    private final Map<String, Object> map;

    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    private YamlConfiguration(Map<String, Object> map) {
        this.map = map;
    }

    // a missing or unreadable file gives an empty configuration
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // A YAML syntax error from SnakeYAML is not caught here and propagates, whereas
            // Bukkit's loadConfiguration logs it and still returns the configuration.
            Object data = new Yaml().load(reader);
            if (data instanceof Map) config.map.putAll(sections((Map<?, ?>) data));
        } catch (IOException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    // keys are kept as strings, whatever YAML read them as
    private static Map<String, Object> sections(Map<?, ?> data) {
        Map<String, Object> map = new LinkedHashMap<>();
        data.forEach((key, value) -> map.put(String.valueOf(key), value instanceof Map ? sections((Map<?, ?>) value) : value));
        return map;
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
        }
        // A null value is stored as a null entry here, while Bukkit's set removes the key instead.
        section.put(keys[keys.length - 1], value);
    }

    private Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new YamlConfiguration((Map<String, Object>) value) : null;
    }

    // only the top level: no caller asks for deep keys
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public long getLong(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public double getDouble(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
