/*
 * Stand-in for the Bukkit API type FileConfiguration: a configuration that is read from and written
 * to text files (UTF-8). Not the real server's code.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration backed by a file format. */
public abstract class FileConfiguration extends MemorySection {

    /** An empty configuration. */
    protected FileConfiguration() {
    }

    /** This configuration as file text. */
    public abstract String saveToString();

    /** Replaces the content by the parsed text; throws when the text cannot be read. */
    public abstract void loadFromString(String text) throws InvalidConfigurationException;

    /** Writes the file (UTF-8), creating parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Reads the file (UTF-8); throws on a missing file or bad content. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Reads all text from the reader; throws on bad content. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (reader) {
            reader.transferTo(text);
        }
        loadFromString(text.toString());
    }
}
