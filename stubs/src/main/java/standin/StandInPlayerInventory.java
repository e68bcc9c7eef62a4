/*
 * Stand-in server part: a player's own inventory - 36 storage slots, 0-8 being the hotbar, and
 * the held hotbar slot. Storage contents are handed out as copies and stored as given.
 */
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's inventory. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    /** Storage slots, hotbar included. */
    public static final int SIZE = 36;

    private int held;

    StandInPlayerInventory(StandInPlayer owner) {
        super(SIZE, InventoryType.PLAYER, owner, Component.text("Inventory"));
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(held);
        return s != null ? s : air();
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Held slot must be 0-8, not " + slot);
        }
        held = slot;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > SIZE) {
            throw new IllegalArgumentException("At most " + SIZE + " storage slots, not " + items.length);
        }
        for (int i = 0; i < SIZE; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }
}
