/*
 * Stand-in server part: the server's record of one loaded plug-in - its plugin.yml name and
 * version, data folder, packed resources, logger, commands and enabled flag. JavaPlugin's
 * constructor claims the handle the loader prepared for it, so a plug-in can only be created by
 * the server, and JavaPlugin delegates to it.
 */
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** A loaded plug-in's server-side data. */
public final class PluginHandle implements PluginMeta {

    private static final ThreadLocal<PluginHandle> LOADING = new ThreadLocal<>();

    private final StandInServer server;
    private final String name;
    private final String version;
    private final File dataFolder;
    private final Function<String, URL> resources;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private JavaPlugin plugin;

    PluginHandle(StandInServer server, String name, String version, Function<String, URL> resources) {
        this.server = server;
        this.name = name;
        this.version = version;
        this.dataFolder = server.folder().resolve("plugins").resolve(name).toFile();
        this.resources = resources;
        this.logger = server.output().logger(name);
    }

    /** Called by the JavaPlugin constructor: the handle being loaded on this thread. */
    public static PluginHandle claim(JavaPlugin plugin) {
        PluginHandle handle = LOADING.get();
        if (handle == null || handle.plugin != null) {
            throw new IllegalStateException("A JavaPlugin can only be created by the server's loader");
        }
        handle.plugin = plugin;
        return handle;
    }

    /** Makes this handle the one the next JavaPlugin constructor on this thread claims. */
    void beginLoading() {
        LOADING.set(this);
    }

    /** Ends loading on this thread. */
    static void endLoading() {
        LOADING.remove();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /** The plug-in's main object. */
    public JavaPlugin plugin() {
        return plugin;
    }

    /** The server. */
    public StandInServer server() {
        return server;
    }

    /** plugins/&lt;name&gt;/. */
    public File dataFolder() {
        return dataFolder;
    }

    /** The plug-in's logger. */
    public Logger logger() {
        return logger;
    }

    /** Whether the plug-in is enabled. */
    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean on) {
        enabled = on;
    }

    /** A packed file of the plug-in, or null. */
    public InputStream resource(String path) {
        URL url = resources.apply(path);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    void addCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        command.getAliases().forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ROOT), command));
    }

    /** The plug-in's command by name or alias, or null. */
    public PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }
}
