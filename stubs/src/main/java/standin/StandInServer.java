/*
 * Stand-in server part: the server itself. It owns the scheduler, plug-in manager, services,
 * command map, console, worlds and players, and the server folder: player data in
 * playerdata/<uuid>.yml, last known names in usercache.yml, plug-in folders in plugins/. The
 * thread that drives tick() is the primary thread. join, quit, chat, shutdown and crash are what
 * the console host calls to play the players' and the server's part.
 */
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The stand-in server. */
public final class StandInServer implements Server, UnsafeValues {

    /** The data version used when the system property standin.data-version is not set. */
    public static final int DEFAULT_DATA_VERSION = 3953;

    private final Path folder;
    private final Output output;
    private final int dataVersion;
    private final Logger log;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager plugins = new StandInPluginManager(this);
    private final StandInServicesManager services = new StandInServicesManager();
    private final StandInCommandMap commands = new StandInCommandMap(this);
    private final StandInConsole console = new StandInConsole(this);
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<String, StandInWorld> worlds = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Chat Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile Placeholders placeholders;
    private volatile Thread primaryThread;

    /**
     * A server in {@code folder} printing to {@code out}; the calling thread becomes the primary
     * thread. Reads the data version from the system property standin.data-version.
     */
    public StandInServer(Path folder, PrintStream out) throws IOException {
        this.folder = folder.toAbsolutePath();
        this.output = new Output(out);
        this.dataVersion = Integer.getInteger("standin.data-version", DEFAULT_DATA_VERSION);
        this.log = output.logger("Server");
        this.primaryThread = Thread.currentThread();
        Files.createDirectories(this.folder.resolve("plugins"));
        Files.createDirectories(this.folder.resolve("playerdata"));
        YamlFiles.read(this.folder.resolve("usercache.yml"))
                .forEach((k, v) -> names.put(UUID.fromString(String.valueOf(k)), String.valueOf(v)));
    }

    /** The stand-in server set in Bukkit, or null. */
    public static StandInServer current() {
        return Bukkit.getServer() instanceof StandInServer s ? s : null;
    }

    /** The data version items are written with: the current server's, else the property's. */
    public static int currentDataVersion() {
        StandInServer s = current();
        return s != null ? s.dataVersion
                : Integer.getInteger("standin.data-version", DEFAULT_DATA_VERSION);
    }

    /** Logs through the current server's logger, or java.util.logging without a server. */
    public static void log(Level level, String message, Throwable thrown) {
        StandInServer s = current();
        (s != null ? s.log : Logger.getLogger("standin")).log(level, message, thrown);
    }

    /** The offline-mode UUID of a player name (the same for the same name). */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // --- Server -------------------------------------------------------------------------------

    @Override
    public StandInPluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return services;
    }

    @Override
    public StandInCommandMap getCommandMap() {
        return commands;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        for (StandInPlayer p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The online player with this name (any case), or null. */
    public StandInPlayer getPlayerExact(String name) {
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new StandInOfflinePlayer(this, id);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventories have 9 to 54 slots in rows of 9, not "
                    + size);
        }
        return new StandInInventory(size, InventoryType.CHEST, holder, title);
    }

    @Override
    public UnsafeValues getUnsafe() {
        return this;
    }

    @Override
    public int getDataVersion() {
        return dataVersion;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    // --- the stand-in's own parts ---------------------------------------------------------------

    /** Makes the calling thread the primary (tick-driving) thread. */
    public void adoptPrimaryThread() {
        primaryThread = Thread.currentThread();
    }

    /** Runs one server tick: the scheduler's due tasks. */
    public void tick() {
        scheduler.tick();
    }

    /** The server folder. */
    public Path folder() {
        return folder;
    }

    /** The printer. */
    public Output output() {
        return output;
    }

    /** The server's own logger ("[Server] ..."). */
    public Logger logger() {
        return log;
    }

    /** The world of that name, created on first use. */
    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    /** The last known name of a player, or null. */
    String knownName(UUID id) {
        return names.get(id);
    }

    /** Turns the placeholder registry on; isPluginEnabled("PlaceholderAPI") is then true. */
    public Placeholders enablePlaceholders() {
        placeholders = new Placeholders();
        return placeholders;
    }

    /** The placeholder registry, or null while it is off. */
    public Placeholders placeholders() {
        return placeholders;
    }

    /** Records the plugin.yml default ("true", "false", "op", "not op") of a permission node. */
    void declarePermission(String node, String def) {
        permissionDefaults.put(node, def.toLowerCase(Locale.ROOT).trim());
    }

    /** The declared permission nodes and their defaults. */
    Map<String, String> declaredPermissions() {
        return permissionDefaults;
    }

    /**
     * Whether an operator (or not) has the node without an explicit setting: its plugin.yml
     * default if declared, otherwise operators only.
     */
    boolean hasByDefault(String node, boolean op) {
        String def = permissionDefaults.get(node);
        if (def == null) {
            return op;
        }
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not_op" -> !op;
            default -> op;
        };
    }

    /**
     * A player joins: data loaded from playerdata, name remembered, online, then PlayerJoinEvent.
     * Returns the player already online under that name instead, unchanged.
     */
    public StandInPlayer join(String name, Locale locale) {
        StandInPlayer already = getPlayer(uuidOf(name));
        if (already != null) {
            return already;
        }
        StandInPlayer p = new StandInPlayer(this, uuidOf(name), name, locale, world("world"));
        loadPlayerData(p);
        names.put(p.getUniqueId(), name);
        Map<Object, Object> cache = new LinkedHashMap<>();
        names.forEach((k, v) -> cache.put(k.toString(), v));
        YamlFiles.write(folder.resolve("usercache.yml"), cache);
        p.setOnline(true);
        online.add(p);
        plugins.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /**
     * A player leaves: the open view closes, PlayerQuitEvent fires while the player is still
     * online, the player's data is saved, then the player is gone.
     */
    public void quit(StandInPlayer p) {
        if (!p.isOnline()) {
            return;
        }
        p.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(p));
        p.saveData();
        online.remove(p);
        p.setOnline(false);
    }

    /**
     * A player chats: AsyncChatEvent fires on the chat thread (this call waits for it); unless
     * cancelled, every online player receives "&lt;name&gt; message".
     */
    public void chat(StandInPlayer p, String text) {
        AsyncChatEvent event = new AsyncChatEvent(p, Component.text(text));
        try {
            chatThread.submit(() -> plugins.callEvent(event)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException e) {
            log.log(Level.SEVERE, "Chat event failed", e.getCause());
            return;
        }
        if (!event.isCancelled()) {
            Component line = Component.text("<" + p.getName() + "> ").append(event.message());
            for (StandInPlayer o : online) {
                o.sendMessage(line);
            }
        }
    }

    /** Stops the server: plug-ins disabled, online players saved and gone. */
    public void shutdown() {
        plugins.disablePlugins();
        for (StandInPlayer p : online) {
            p.saveData();
            p.setOnline(false);
        }
        online.clear();
        scheduler.abandon();
        chatThread.shutdownNow();
    }

    /**
     * Abandons the server as if the process died: no onDisable, nothing saved, no task runs again,
     * and its plug-ins count as disabled so their late callbacks are dropped.
     */
    public void crash() {
        scheduler.abandon();
        plugins.abandon();
        chatThread.shutdownNow();
    }

    // --- player data --------------------------------------------------------------------------

    private Path playerFile(UUID id) {
        return folder.resolve("playerdata").resolve(id + ".yml");
    }

    /** Writes inventory, held slot and persistent data of the player to playerdata/. */
    void savePlayerData(StandInPlayer p) {
        Map<Object, Object> root = new LinkedHashMap<>();
        root.put("name", p.getName());
        root.put("held-slot", p.getInventory().getHeldItemSlot());
        Map<Object, Object> slots = new LinkedHashMap<>();
        ItemStack[] contents = p.getInventory().getStorageContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                slots.put(i, Base64.getEncoder().encodeToString(contents[i].serializeAsBytes()));
            }
        }
        root.put("inventory", slots);
        root.put("data", p.data().toStrings());
        YamlFiles.write(playerFile(p.getUniqueId()), root);
    }

    private void loadPlayerData(StandInPlayer p) {
        Map<Object, Object> root = YamlFiles.read(playerFile(p.getUniqueId()));
        if (root.isEmpty()) {
            return;
        }
        if (root.get("held-slot") instanceof Number n) {
            p.getInventory().setHeldItemSlot(n.intValue());
        }
        if (root.get("inventory") instanceof Map<?, ?> slots) {
            List<String> bad = new ArrayList<>();
            slots.forEach((k, v) -> {
                try {
                    p.getInventory().setItem(Integer.parseInt(String.valueOf(k)),
                            ItemStack.deserializeBytes(Base64.getDecoder().decode(String.valueOf(v))));
                } catch (RuntimeException e) {
                    bad.add(k + " (" + e.getMessage() + ")");
                }
            });
            if (!bad.isEmpty()) {
                log.warning("Could not read slots " + bad + " of " + p.getName() + "'s saved inventory");
            }
        }
        if (root.get("data") instanceof Map<?, ?> data) {
            data.forEach((k, v) -> p.data().putString(NamespacedKey.fromString(String.valueOf(k)),
                    String.valueOf(v)));
        }
    }
}
