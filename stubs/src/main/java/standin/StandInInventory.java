/*
 * Stand-in server part: an inventory of numbered slots - a menu chest, an anvil, a crafting grid
 * or a container item's stored contents. getItem hands out the stored stack itself (an empty
 * stack reads as null); setItem and getContents copy, as on a real server.
 */
package standin;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots of item stacks. */
public class StandInInventory implements Inventory {

    private final ItemStack[] slots;
    private final InventoryType type;
    private final InventoryHolder holder;
    private final Component title;

    /** An inventory of {@code size} slots. */
    public StandInInventory(int size, InventoryType type, InventoryHolder holder, Component title) {
        this.slots = new ItemStack[size];
        this.type = type;
        this.holder = holder;
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The title given at creation (shown by views of this inventory). */
    public Component title() {
        return title;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack s = slots[index];
        return s == null || s.isEmpty() ? null : s;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            ItemStack s = getItem(i);
            out[i] = s == null ? null : s.clone();
        }
        return out;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the stack: first onto similar stacks, then into empty slots, in slot order. Returns
     * how many items did not fit (0 when all did).
     */
    public int add(ItemStack item) {
        return add(item, 0, slots.length);
    }

    /** As {@link #add(ItemStack)}, into slots {@code from} (inclusive) to {@code to} only. */
    int add(ItemStack item, int from, int to) {
        int left = item.getAmount();
        int max = Math.max(1, item.getMaxStackSize());
        for (int i = from; i < to && left > 0; i++) {
            ItemStack s = getItem(i);
            if (s != null && s.isSimilar(item) && s.getAmount() < max) {
                int put = Math.min(left, max - s.getAmount());
                s.setAmount(s.getAmount() + put);
                left -= put;
            }
        }
        for (int i = from; i < to && left > 0; i++) {
            if (getItem(i) == null) {
                ItemStack put = item.clone();
                put.setAmount(Math.min(left, max));
                slots[i] = put;
                left -= put.getAmount();
            }
        }
        return left;
    }

    /** Whether both hold equal stacks in every slot. */
    boolean sameContents(StandInInventory other) {
        return Arrays.equals(getContents(), other.getContents());
    }

    /** A copy of this inventory with copies of its stacks. */
    StandInInventory copy() {
        StandInInventory copy = new StandInInventory(slots.length, type, holder, title);
        for (int i = 0; i < slots.length; i++) {
            copy.setItem(i, getItem(i));
        }
        return copy;
    }

    /** An AIR stack, what empty hands and cursors read as. */
    static ItemStack air() {
        return new ItemStack(Material.AIR, 0);
    }
}
