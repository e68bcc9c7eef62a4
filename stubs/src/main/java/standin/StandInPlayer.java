/*
 * Stand-in server part: an online player. The UUID comes from the name; the locale, world, game
 * mode, operator status and explicit permissions are set by the host. Permissions resolve as
 * explicit setting, else the plugin.yml default of a declared node, else operator status. The
 * player has a 36-slot inventory, a cursor, persistent data and one open view at a time (their own
 * crafting view when none); messages and sounds print as "[<name>] ...".
 */
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** A player on the stand-in server. */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInView craftingView;
    private final StandInDataContainer data = new StandInDataContainer();
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Locale locale;
    private volatile World world;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean op;
    private volatile boolean online;
    private StandInView openView;
    private StandInView closing;
    private ItemStack cursor;

    StandInPlayer(StandInServer server, UUID id, String name, Locale locale, World world) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.locale = locale;
        this.world = world;
        this.craftingView = new StandInView(this, new StandInInventory(5, InventoryType.CRAFTING,
                this, Component.text("Crafting")), InventoryType.CRAFTING, Component.text("Crafting"));
    }

    // --- CommandSender ---------------------------------------------------------------------------

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        server.output().line("[" + name + "] " + text.replace("\n", "\n[" + name + "] "));
    }

    @Override
    public synchronized boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.hasByDefault(node, op);
    }

    @Override
    public synchronized boolean isPermissionSet(String node) {
        return permissions.containsKey(node);
    }

    @Override
    public synchronized Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        permissions.forEach((node, value) -> out.add(new PermissionAttachmentInfo(node, value)));
        for (String node : server.declaredPermissions().keySet()) {
            if (!permissions.containsKey(node) && server.hasByDefault(node, op)) {
                out.add(new PermissionAttachmentInfo(node, true));
            }
        }
        return out;
    }

    // --- OfflinePlayer / Player ------------------------------------------------------------------

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void saveData() {
        server.savePlayerData(this);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.output().line("[" + name + "] (sound " + sound + ")");
    }

    // --- HumanEntity -----------------------------------------------------------------------------

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public StandInView getOpenInventory() {
        StandInView v = openView;
        return v != null ? v : craftingView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        StandInInventory top = (StandInInventory) inventory;
        StandInView view = new StandInView(this, top, top.getType(), top.title());
        openInventory(view);
        return online ? view : null;
    }

    @Override
    public void openInventory(InventoryView view) {
        if (!online) {
            return;
        }
        closeView();
        openView = (StandInView) view;
    }

    @Override
    public void closeInventory() {
        closeView();
    }

    /**
     * Fires InventoryCloseEvent for the open view, then returns to the crafting view; the cursor
     * and an anvil's inputs go back into the inventory.
     */
    private void closeView() {
        StandInView v = openView;
        if (v == null || closing == v) {
            return;
        }
        closing = v;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(v));
        } finally {
            closing = null;
        }
        if (openView == v) {
            openView = null;
        }
        for (int slot : v.returnedSlots()) {
            giveBack(v.getTopInventory().getItem(slot));
            v.getTopInventory().setItem(slot, null);
        }
        giveBack(cursor);
        cursor = null;
    }

    private void giveBack(ItemStack item) {
        if (item != null && !item.isEmpty()) {
            int left = inventory.add(item);
            if (left > 0) {
                server.output().line("(" + name + " dropped " + item.getType() + " x" + left + ")");
            }
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null || cursor.isEmpty() ? StandInInventory.air() : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.isEmpty() ? null : item.clone();
    }

    // --- host controls ---------------------------------------------------------------------------

    void setOnline(boolean on) {
        online = on;
    }

    /** The persistent data (stand-in type). */
    StandInDataContainer data() {
        return data;
    }

    /** Moves the player to a world. */
    public void setWorld(World world) {
        this.world = world;
    }

    /** Changes the game mode. */
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    /** Makes the player an operator or not. */
    public void setOp(boolean op) {
        this.op = op;
    }

    /** Sets a permission node explicitly; null removes the setting. */
    public synchronized void setPermission(String node, Boolean value) {
        if (value == null) {
            permissions.remove(node);
        } else {
            permissions.put(node, value);
        }
    }

    /**
     * Clicks a raw slot of the open view: InventoryClickEvent, then the default outcome unless
     * cancelled. False when the view has no such slot.
     */
    public boolean click(int rawSlot, ClickType type) {
        StandInView view = getOpenInventory();
        if (view.locate(rawSlot) == null) {
            return false;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && getOpenInventory() == view) {
            view.defaultClick(rawSlot, type);
        }
        return true;
    }

    /**
     * Drags the cursor over raw slots of the open view: InventoryDragEvent, then the stack is
     * spread unless cancelled. False when a slot does not exist.
     */
    public boolean drag(List<Integer> rawSlots) {
        StandInView view = getOpenInventory();
        for (int raw : rawSlots) {
            if (view.locate(raw) == null) {
                return false;
            }
        }
        InventoryDragEvent event = new InventoryDragEvent(view);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && getOpenInventory() == view) {
            view.defaultDrag(rawSlots);
        }
        return true;
    }

    /**
     * Types into the open anvil's rename field and fires PrepareAnvilEvent. False when no anvil
     * is open.
     */
    public boolean typeInAnvil(String text) {
        if (!(getOpenInventory() instanceof StandInView.Anvil anvil)) {
            return false;
        }
        anvil.setRenameText(text);
        server.getPluginManager().callEvent(new PrepareAnvilEvent(anvil));
        return true;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
