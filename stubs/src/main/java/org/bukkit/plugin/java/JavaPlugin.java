/*
 * Stand-in for the Bukkit API type JavaPlugin: the base class of a plug-in's main class. The
 * stand-in server creates it while loading the plug-in (plugin.yml, data folder, class loader,
 * logger) and switches it on and off; the plug-in overrides onEnable and onDisable. Not the real
 * server's code.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.PluginHandle;

/** Base class of plug-in main classes. */
public abstract class JavaPlugin implements Plugin {

    private final PluginHandle handle;
    private FileConfiguration config;

    /** Only the server creates plug-ins; throws when called outside plug-in loading. */
    protected JavaPlugin() {
        this.handle = PluginHandle.claim(this);
    }

    @Override
    public final String getName() {
        return handle.getName();
    }

    /** The plug-in's plugin.yml data. */
    public final PluginMeta getPluginMeta() {
        return handle;
    }

    @Override
    public final File getDataFolder() {
        return handle.dataFolder();
    }

    @Override
    public final Logger getLogger() {
        return handle.logger();
    }

    @Override
    public final Server getServer() {
        return handle.server();
    }

    @Override
    public final boolean isEnabled() {
        return handle.isEnabled();
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The command declared under this name (or alias) in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return handle.command(name);
    }

    /** A file packed in the plug-in jar, or null. */
    public InputStream getResource(String path) {
        return handle.resource(path);
    }

    /**
     * Copies a packed file into the data folder under the same path. An existing file is kept
     * (with a warning) unless {@code replace}; throws when the jar has no such file.
     */
    public void saveResource(String path, boolean replace) {
        String name = path.replace('\\', '/');
        File target = new File(getDataFolder(), name);
        try (InputStream in = getResource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + name
                        + "' cannot be found in " + getName());
            }
            if (target.exists() && !replace) {
                getLogger().warning("Could not save " + target.getName() + " to " + target
                        + " because " + target.getName() + " already exists.");
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save " + name + " to " + target, e);
        }
    }

    /** Copies the packed config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (!configFile().exists()) {
            saveResource("config.yml", false);
        }
    }

    /** The data folder's config.yml (read on first use). */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder again. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }
}
