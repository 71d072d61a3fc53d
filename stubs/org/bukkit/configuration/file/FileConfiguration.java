package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's FileConfiguration: a YAML text read through SnakeYAML. */
public class FileConfiguration implements ConfigurationSection {

    private Map<?, ?> root = Map.of();

    public void loadFromString(String contents) {
        // A list or scalar root is dropped; Bukkit throws.
        root = new Yaml().load(contents) instanceof Map<?, ?> m ? m : Map.of();
    }

    @Override
    public Object get(String path) {
        return ConfigurationSection.find(root, path);
    }
}
