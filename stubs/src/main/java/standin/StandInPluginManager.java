/*
 * Stand-in server part: loads plug-ins from their plugin.yml (name, version, main, commands with
 * aliases, permissions with defaults), enables and disables them, and dispatches events. A jar is
 * loaded through its own URLClassLoader whose parent is the stand-in's loader; a plug-in already
 * on the classpath (tests) is loaded through a given class loader. Listener methods marked
 * @EventHandler are found by reflection (also on non-public classes) and called LOWEST to MONITOR,
 * in registration order within a priority, skipping cancelled events for ignoreCancelled handlers.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads plug-ins and dispatches events. */
public final class StandInPluginManager implements PluginManager {

    private final StandInServer server;
    private final List<PluginHandle> plugins = new CopyOnWriteArrayList<>();
    /** Handlers sorted by priority, then registration order; replaced whole on every change. */
    private volatile List<Handler> handlers = List.of();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Loads (does not enable) the plug-in packed in a jar. */
    public JavaPlugin loadPlugin(Path jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()},
                StandInServer.class.getClassLoader());
        return load(loader, loader::findResource);
    }

    /** Loads (does not enable) the plug-in whose plugin.yml and classes this loader sees. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException {
        return load(loader, loader::getResource);
    }

    private JavaPlugin load(ClassLoader loader, Function<String, URL> resources) throws IOException {
        URL yml = resources.apply("plugin.yml");
        if (yml == null) {
            throw new IOException("No plugin.yml found");
        }
        Map<?, ?> desc;
        try (InputStream in = yml.openStream()) {
            Object root = YamlFiles.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!(root instanceof Map<?, ?> map)) {
                throw new IOException("plugin.yml is not a map");
            }
            desc = map;
        }
        String name = require(desc, "name");
        String main = require(desc, "main");
        PluginHandle handle = new PluginHandle(server, name, String.valueOf(desc.get("version")),
                resources);
        if (desc.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((node, spec) -> {
                Object def = spec instanceof Map<?, ?> m ? m.get("default") : null;
                server.declarePermission(String.valueOf(node), def == null ? "op" : String.valueOf(def));
            });
        }
        JavaPlugin plugin;
        handle.beginLoading();
        try {
            Object created = Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
            if (!(created instanceof JavaPlugin p)) {
                throw new IOException(main + " does not extend JavaPlugin");
            }
            plugin = p;
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + main + " of " + name, e);
        } finally {
            PluginHandle.endLoading();
        }
        if (desc.get("commands") instanceof Map<?, ?> commands) {
            commands.forEach((label, spec) -> {
                Map<?, ?> m = spec instanceof Map<?, ?> map ? map : Map.of();
                PluginCommand command = new PluginCommand(String.valueOf(label),
                        text(m.get("usage")), aliases(m.get("aliases")), plugin);
                handle.addCommand(command);
                server.getCommandMap().register(name, command);
            });
        }
        plugins.add(handle);
        return plugin;
    }

    private static String require(Map<?, ?> desc, String key) throws IOException {
        Object v = desc.get(key);
        if (v == null) {
            throw new IOException("plugin.yml has no " + key);
        }
        return String.valueOf(v);
    }

    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    private static List<String> aliases(Object v) {
        if (v instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return v == null ? List.of() : List.of(String.valueOf(v));
    }

    private PluginHandle handleOf(Plugin plugin) {
        for (PluginHandle h : plugins) {
            if (h.plugin() == plugin) {
                return h;
            }
        }
        throw new IllegalArgumentException(plugin.getName() + " was not loaded by this server");
    }

    /**
     * Enables the plug-in: marked enabled, then onEnable. An exception from onEnable is logged
     * and disables the plug-in again.
     */
    public void enablePlugin(Plugin plugin) {
        PluginHandle handle = handleOf(plugin);
        if (handle.isEnabled()) {
            return;
        }
        handle.logger().info("Enabling " + handle.getName() + " v" + handle.getVersion());
        handle.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError e) {
            server.logger().log(Level.SEVERE, "Error occurred while enabling "
                    + handle.getName() + " v" + handle.getVersion(), e);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        PluginHandle handle = handleOf(plugin);
        if (!handle.isEnabled()) {
            return;
        }
        handle.logger().info("Disabling " + handle.getName() + " v" + handle.getVersion());
        handle.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (RuntimeException | LinkageError e) {
            server.logger().log(Level.SEVERE, "Error occurred while disabling "
                    + handle.getName() + " v" + handle.getVersion(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        synchronized (this) {
            handlers = handlers.stream().filter(h -> h.plugin != plugin).toList();
        }
        server.getServicesManager().unregisterAll(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    void disablePlugins() {
        List<PluginHandle> all = new ArrayList<>(plugins);
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i).plugin());
        }
    }

    /** Marks every plug-in disabled without calling onDisable (the server crashed). */
    void abandon() {
        plugins.forEach(h -> h.setEnabled(false));
        handlers = List.of();
    }

    @Override
    public boolean isPluginEnabled(String name) {
        // Vault counts as enabled whenever an Economy service is registered, and PlaceholderAPI
        // whenever the server's placeholder registry is on, without looking up a plug-in of either
        // name; Bukkit answers only from the loaded plug-ins.
        if (name.equals("Vault")) {
            return server.getServicesManager().getRegistration(Economy.class) != null;
        }
        if (name.equals("PlaceholderAPI")) {
            return server.placeholders() != null;
        }
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override
    public Plugin getPlugin(String name) {
        for (PluginHandle h : plugins) {
            if (h.getName().equals(name)) {
                return h.plugin();
            }
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // This stub throws IllegalStateException for a disabled plug-in, where Bukkit throws
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin " + plugin.getName()
                    + " attempted to register a listener while disabled");
        }
        List<Handler> found = new ArrayList<>();
        // Walks the declared methods of the class and every superclass, so private handlers in
        // superclasses are found too; Bukkit looks only at the class's public methods (inherited
        // included) and its own declared ones.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler mark = m.getAnnotation(EventHandler.class);
                // A marked method with a wrong signature is skipped silently here, where Bukkit
                // logs an error for it.
                if (mark == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                m.setAccessible(true);
                found.add(new Handler(plugin, listener, m, m.getParameterTypes()[0],
                        mark.priority(), mark.ignoreCancelled()));
            }
        }
        synchronized (this) {
            List<Handler> next = new ArrayList<>(handlers);
            next.addAll(found);
            // List.sort is stable, so registration order holds within a priority.
            next.sort(Comparator.comparing((Handler h) -> h.priority));
            handlers = List.copyOf(next);
        }
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made, unlike Bukkit, which throws when a synchronous event is called
        // off the primary thread; handlers are also picked by isInstance on the event rather than
        // through each event class's HandlerList.
        for (Handler h : handlers) {
            if (!h.type.isInstance(event)) {
                continue;
            }
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.logger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One handler method. */
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled) {
    }
}
