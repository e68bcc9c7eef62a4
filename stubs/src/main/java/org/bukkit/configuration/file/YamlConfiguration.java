/*
 * Stand-in for the Bukkit API type YamlConfiguration: a FileConfiguration in YAML, read and written
 * with snakeyaml (block style, Unicode kept). Not the real server's code.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.error.YAMLException;

import standin.StandInServer;
import standin.YamlFiles;

/** A YAML configuration. */
public class YamlConfiguration extends FileConfiguration {

    /** An empty configuration. */
    public YamlConfiguration() {
    }

    @Override
    public String saveToString() {
        Map<String, Object> map = toMap();
        if (map.isEmpty()) {
            return "";
        }
        return YamlFiles.dump(map);
    }

    @Override
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            root = YamlFiles.parse(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        replaceWith(root == null ? Map.of() : (Map<?, ?>) root);
    }

    /** Reads a file; never throws: a missing or bad file gives an empty configuration (logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException missing) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            StandInServer.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Reads from a reader; never throws: bad content gives an empty configuration (logged). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            StandInServer.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
