// Stand-in of the Bukkit API (no server here): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    /** An empty configuration when the file doesn't exist. */
    public static YamlConfiguration loadConfiguration(File file) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                Map<String, Object> loaded = new Yaml().load(reader);
                if (loaded != null) values.putAll(loaded);
            } catch (IOException e) {
                // Throws, where Bukkit logs the error and returns an empty configuration.
                throw new UncheckedIOException(e);
            }
        }
        return new YamlConfiguration(values);
    }
}
