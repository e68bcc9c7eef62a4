/*
 * Stand-in server part: the console host. It boots a stand-in server in a folder, registers the
 * stand-in economy and placeholder registry, loads and enables one plug-in, and then plays the
 * server's and the players' part one text line at a time: each line runs on the primary thread,
 * followed by a settle time of ticks so the plug-in's asynchronous replies print in order.
 *
 * As a program: java -jar paper-standin-1.21-server.jar <plug-in jar> [server folder], lines from
 * stdin (EOF acts as "stop"). In process (tests): start(...), line(...), stop() or crash(), with
 * the calling thread as the server's primary thread.
 *
 * System properties: standin.economy=false (no economy), standin.placeholderapi=false (no
 * placeholder registry), standin.settle-ticks (default 10), standin.data-version (default 3953).
 */
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/** Boots the stand-in server with one plug-in and runs host lines against it. */
public final class ConsoleHost {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final Pattern NAME = Pattern.compile("\\w{1,16}");
    private static final Pattern SAYS = Pattern.compile("(\\w{1,16}):\\s?(.*)");
    private static final Pattern TAB = Pattern.compile("tab\\s+(\\w{1,16})\\s+/(.*)");
    private static final Pattern TYPE = Pattern.compile("type\\s+(\\w{1,16})\\s(.*)");
    private static final Pattern GIVE_NAME = Pattern.compile("give(?:\\s+\\S+){3}\\s+(.+)");
    private static final String USAGE = "Lines: join <name> [locale] | quit <name> | <name>: /<command>"
            + " | <name>: <text> | /<command> | click <name> <slot> [left|right|shift]"
            + " | drag <name> <slot>... | close <name> | type <name> <text> | view <name> | inv <name>"
            + " | give <name> <material> <amount> [display name] | hold <name> <slot>"
            + " | perm <name> <node> true|false | op <name> | world <name> <world>"
            + " | gamemode <name> <mode> | money <name> [amount] | papi <name> <placeholder>"
            + " | tab <name> /<command> [args] | wait <seconds> | stop | crash";

    private final StandInServer server;
    private final StandInEconomy economy;
    private final int settleTicks = Integer.getInteger("standin.settle-ticks", 10);
    private volatile boolean stopped;
    private boolean haltOnCrash;
    private long nextTickAt;

    private ConsoleHost(StandInServer server, StandInEconomy economy) {
        this.server = server;
        this.economy = economy;
    }

    /** Loads the plug-in into a fresh server's plug-in manager. */
    private interface Loader {
        JavaPlugin load(StandInPluginManager plugins) throws IOException;
    }

    /**
     * Boots a server in {@code serverFolder} printing to {@code out}, with the plug-in packed in
     * {@code pluginJar}, runs the settle ticks and returns the host. The calling thread becomes
     * the primary thread; the new server replaces any earlier one in Bukkit.
     */
    public static ConsoleHost start(Path serverFolder, Path pluginJar, PrintStream out) throws IOException {
        return boot(serverFolder, out, plugins -> plugins.loadPlugin(pluginJar));
    }

    /**
     * As {@link #start(Path, Path, PrintStream)}, with a plug-in whose plugin.yml and classes are
     * visible to {@code pluginLoader} (e.g. the test class path).
     */
    public static ConsoleHost start(Path serverFolder, ClassLoader pluginLoader, PrintStream out)
            throws IOException {
        return boot(serverFolder, out, plugins -> plugins.loadPlugin(pluginLoader));
    }

    private static ConsoleHost boot(Path folder, PrintStream out, Loader loader) throws IOException {
        StandInServer server = new StandInServer(folder, out);
        // Bukkit's own Bukkit.setServer throws once a server is set, while this host sets a fresh
        // server on every boot.
        Bukkit.setServer(server);
        StandInEconomy economy = null;
        if (!"false".equals(System.getProperty("standin.economy"))) {
            economy = new StandInEconomy(server.folder().resolve("economy.yml"));
            server.getServicesManager().register(Economy.class, economy, null);
        }
        if (!"false".equals(System.getProperty("standin.placeholderapi"))) {
            server.enablePlaceholders();
        }
        JavaPlugin plugin = loader.load(server.getPluginManager());
        server.getPluginManager().enablePlugin(plugin);
        ConsoleHost host = new ConsoleHost(server, economy);
        host.runTicks(host.settleTicks);
        server.output().line("Done. Type lines; 'stop' to end.");
        return host;
    }

    /** The server, for looking at players, plug-ins and files. */
    public StandInServer server() {
        return server;
    }

    /** The stand-in economy, or null when it is off. */
    public StandInEconomy economy() {
        return economy;
    }

    /** Whether the server was stopped or crashed. */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Handles one host line on the calling thread (made the primary thread), then runs the settle
     * ticks; returns everything printed meanwhile.
     */
    public String line(String text) {
        if (stopped) {
            throw new IllegalStateException("The server has stopped");
        }
        // A real server's primary thread is fixed for its whole life. Here whichever thread calls
        // line or stop becomes the primary thread for that call.
        server.adoptPrimaryThread();
        server.output().startCapture();
        try {
            try {
                handle(text);
            } catch (IllegalArgumentException e) {
                print("Bad line: " + e.getMessage());
            } catch (RuntimeException e) {
                server.logger().log(Level.SEVERE, "Line failed: " + text, e);
            }
            if (!stopped) {
                runTicks(settleTicks);
            }
        } finally {
            text = server.output().endCapture();
        }
        return text;
    }

    /** Stops the server: plug-ins disabled, players and balances saved. */
    public void stop() {
        if (stopped) {
            return;
        }
        server.adoptPrimaryThread();
        server.output().line("Stopping the server");
        server.shutdown();
        stopped = true;
        server.output().line("Server stopped");
    }

    /**
     * Abandons the server without disabling or saving anything; as a program the JVM halts at
     * once (exit status 0), in process it keeps running.
     */
    public void crash() {
        server.output().line("Crashing: nothing is disabled or saved");
        if (haltOnCrash) {
            Runtime.getRuntime().halt(0);
        }
        server.crash();
        stopped = true;
    }

    /** Runs {@code ticks} server ticks at 20 per second of real time. */
    public void runTicks(int ticks) {
        for (int i = 0; i < ticks && !stopped; i++) {
            long now = System.nanoTime();
            if (nextTickAt == 0 || now - nextTickAt > TimeUnit.SECONDS.toNanos(1)) {
                nextTickAt = now;
            }
            while ((now = System.nanoTime()) < nextTickAt) {
                LockSupport.parkNanos(nextTickAt - now);
            }
            nextTickAt += TICK_NANOS;
            // A real server ticks on its own, twenty times a second. Here ticks run only inside
            // runTicks, so in process no tick passes between two calls to line unless a wait line
            // or runTicks asks for one.
            server.tick();
        }
    }

    // --- lines -----------------------------------------------------------------------------------

    private void handle(String raw) {
        String kept = raw.stripLeading().replaceAll("[\r\n]+$", "");
        String line = kept.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            // A real server console takes commands without a leading slash. Here the slash is
            // needed, because lines without it are read as host actions such as join or click.
            server.getCommandMap().dispatch(server.getConsoleSender(), line.substring(1));
            return;
        }
        Matcher says = SAYS.matcher(line);
        if (says.matches()) {
            StandInPlayer p = online(says.group(1));
            if (p != null) {
                String rest = says.group(2);
                if (rest.startsWith("/")) {
                    server.getCommandMap().dispatch(p, rest.substring(1));
                } else {
                    server.chat(p, rest);
                }
            }
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(w);
            case "quit" -> withPlayer(w, 2, "quit <name>", p -> {
                server.quit(p);
                print(p.getName() + " left the game");
            });
            case "click" -> click(w);
            case "drag" -> drag(w);
            case "close" -> withPlayer(w, 2, "close <name>", StandInPlayer::closeInventory);
            case "type" -> type(line);
            case "view" -> withPlayer(w, 2, "view <name>", this::view);
            case "inv" -> withPlayer(w, 2, "inv <name>", this::inventory);
            case "give" -> give(w, line);
            case "hold" -> withPlayer(w, 3, "hold <name> <slot>", p -> {
                p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
                print(p.getName() + " holds slot " + w[2]);
            });
            case "perm" -> withPlayer(w, 4, "perm <name> <node> true|false", p -> {
                p.setPermission(w[2], Boolean.parseBoolean(w[3]));
                print(p.getName() + ": " + w[2] + " = " + Boolean.parseBoolean(w[3]));
            });
            case "op" -> withPlayer(w, 2, "op <name>", p -> {
                p.setOp(true);
                print(p.getName() + " is an operator");
            });
            case "world" -> withPlayer(w, 3, "world <name> <world>", p -> {
                p.setWorld(server.world(w[2]));
                print(p.getName() + " is in world " + w[2]);
            });
            case "gamemode" -> withPlayer(w, 3, "gamemode <name> <mode>", p -> {
                p.setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
                print(p.getName() + " is in " + p.getGameMode() + " mode");
            });
            case "money" -> money(w);
            case "papi" -> papi(w);
            case "tab" -> tab(kept);
            case "wait" -> {
                if (w.length != 2) {
                    print("Usage: wait <seconds>");
                } else {
                    runTicks((int) Math.round(Double.parseDouble(w[1]) * 20));
                }
            }
            case "stop" -> stop();
            case "crash" -> crash();
            default -> print("Unknown line. " + USAGE);
        }
    }

    private interface PlayerAction {
        void run(StandInPlayer player);
    }

    /** Runs the action for the online player named in w[1] when the word count is right. */
    private void withPlayer(String[] w, int words, String usage, PlayerAction action) {
        if (w.length != words) {
            print("Usage: " + usage);
            return;
        }
        StandInPlayer p = online(w[1]);
        if (p != null) {
            action.run(p);
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = server.getPlayerExact(name);
        if (p == null) {
            print(name + " is not online");
        }
        return p;
    }

    private void join(String[] w) {
        if (w.length < 2 || w.length > 3 || !NAME.matcher(w[1]).matches()) {
            print("Usage: join <name> [locale]");
            return;
        }
        if (server.getPlayerExact(w[1]) != null) {
            print(w[1] + " is already online");
            return;
        }
        // A real client reports its own locale when it joins. Here a player gets Locale.US unless
        // the join line names another locale, and an underscore form such as de_DE becomes the tag
        // de-DE.
        Locale locale = w.length == 3 ? Locale.forLanguageTag(w[2].replace('_', '-')) : Locale.US;
        server.join(w[1], locale);
        print(w[1] + " joined the game");
    }

    private void click(String[] w) {
        if (w.length < 3 || w.length > 4) {
            print("Usage: click <name> <slot> [left|right|shift]");
            return;
        }
        ClickType type = switch (w.length == 4 ? w[3].toLowerCase(Locale.ROOT) : "left") {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> null;
        };
        if (type == null) {
            print("Usage: click <name> <slot> [left|right|shift]");
            return;
        }
        StandInPlayer p = online(w[1]);
        if (p != null && !p.click(Integer.parseInt(w[2]), type)) {
            print("No slot " + w[2] + " in " + p.getName() + "'s view");
        }
    }

    private void drag(String[] w) {
        if (w.length < 3) {
            print("Usage: drag <name> <slot>...");
            return;
        }
        List<Integer> slots = new ArrayList<>();
        for (int i = 2; i < w.length; i++) {
            slots.add(Integer.parseInt(w[i]));
        }
        StandInPlayer p = online(w[1]);
        if (p != null && !p.drag(slots)) {
            print("No such slot in " + p.getName() + "'s view");
        }
    }

    private void type(String line) {
        Matcher m = TYPE.matcher(line);
        if (!m.matches()) {
            print("Usage: type <name> <text>");
            return;
        }
        StandInPlayer p = online(m.group(1));
        if (p != null && !p.typeInAnvil(m.group(2))) {
            print(p.getName() + " has no anvil open");
        }
    }

    private void view(StandInPlayer p) {
        StandInView v = p.getOpenInventory();
        print("Title: " + plain(v.title()) + " (" + v.getType() + ", " + v.getTopInventory().getSize()
                + " slots)");
        for (int i = 0; i < v.getTopInventory().getSize(); i++) {
            ItemStack s = v.getTopInventory().getItem(i);
            if (s != null) {
                print("  " + i + ": " + describe(s));
            }
        }
    }

    private void inventory(StandInPlayer p) {
        StandInPlayerInventory inv = p.getInventory();
        print(p.getName() + "'s inventory (held slot " + inv.getHeldItemSlot() + "):");
        boolean any = false;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s != null) {
                any = true;
                print("  " + i + ": " + describe(s) + (i == inv.getHeldItemSlot() ? "  [held]" : ""));
            }
        }
        if (!any) {
            print("  (empty)");
        }
        ItemStack cursor = p.getItemOnCursor();
        if (!cursor.isEmpty()) {
            print("  cursor: " + describe(cursor));
        }
    }

    /** "MATERIAL xN "name" | lore | ...". */
    private static String describe(ItemStack s) {
        StringBuilder out = new StringBuilder().append(s.getType()).append(" x").append(s.getAmount())
                .append(" \"").append(plain(s.displayName())).append('"');
        ItemMeta meta = s.getItemMeta();
        if (meta != null && meta.lore() != null) {
            for (Component line : meta.lore()) {
                out.append(" | ").append(plain(line));
            }
        }
        return out.toString();
    }

    private void give(String[] w, String line) {
        if (w.length < 4) {
            print("Usage: give <name> <material> <amount> [display name]");
            return;
        }
        Material m = Material.matchMaterial(w[2]);
        if (m == null || !m.isItem() || m.isAir()) {
            print("Unknown item " + w[2]);
            return;
        }
        int amount = Integer.parseInt(w[3]);
        StandInPlayer p = online(w[1]);
        if (p == null || amount <= 0) {
            return;
        }
        ItemStack item = new ItemStack(m, amount);
        Matcher named = GIVE_NAME.matcher(line);
        if (named.matches()) {
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text(named.group(1)));
            item.setItemMeta(meta);
        }
        int left = p.getInventory().add(item);
        print("Gave " + p.getName() + " " + (amount - left) + " x " + m
                + (left > 0 ? " (" + left + " did not fit)" : ""));
    }

    private void money(String[] w) {
        if (w.length < 2 || w.length > 3) {
            print("Usage: money <name> [amount]");
            return;
        }
        if (economy == null) {
            print("The stand-in economy is off");
            return;
        }
        UUID id = StandInServer.uuidOf(w[1]);
        if (w.length == 3) {
            economy.setBalance(id, new BigDecimal(w[2]));
        }
        print(w[1] + ": " + economy.balance(id).toPlainString());
    }

    private void papi(String[] w) {
        if (w.length != 3) {
            print("Usage: papi <name> <placeholder>");
            return;
        }
        Placeholders registry = server.placeholders();
        if (registry == null) {
            print("The placeholder registry is off");
            return;
        }
        String placeholder = w[2].startsWith("%") ? w[2] : "%" + w[2] + "%";
        print(registry.setPlaceholders(server.getOfflinePlayer(StandInServer.uuidOf(w[1])), placeholder));
    }

    private void tab(String kept) {
        Matcher m = TAB.matcher(kept);
        if (!m.matches()) {
            print("Usage: tab <name> /<command> [args]");
            return;
        }
        StandInPlayer p = online(m.group(1));
        if (p != null) {
            print(String.valueOf(server.getCommandMap().tabComplete(p, m.group(2))));
        }
    }

    private void print(String text) {
        server.output().line(text);
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    // --- program ---------------------------------------------------------------------------------

    /** Runs the host on stdin: {@code <plug-in jar> [server folder]}. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println(
                    "Usage: java -jar paper-standin-1.21-server.jar <plug-in jar> [server folder]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
                StandardCharsets.UTF_8);
        ConsoleHost host = start(Path.of(args.length > 1 ? args[1] : "server"), Path.of(args[0]), out);
        host.haltOnCrash = true;
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.add(Optional.of(l));
                }
            } catch (IOException e) {
                host.server.logger().log(Level.WARNING, "Reading stdin failed", e);
            }
            lines.add(Optional.empty());
        }, "Console Reader");
        reader.setDaemon(true);
        reader.start();
        boolean echo = System.console() == null;
        while (!host.stopped) {
            Optional<String> next = lines.poll();
            if (next == null) {
                host.runTicks(1);
            } else if (next.isEmpty()) {
                host.line("stop");
            } else {
                if (echo && !next.get().isBlank()) {
                    host.print("> " + next.get());
                }
                host.line(next.get());
            }
        }
        out.flush();
        System.exit(0);
    }
}
