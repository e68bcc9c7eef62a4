/*
 * Stand-in for the Bukkit API type PlayerInventory: a player's 36 storage slots (0-8 the hotbar)
 * and the held hotbar slot. Not the real server's code.
 */
package org.bukkit.inventory;

/** A player's own inventory. */
public interface PlayerInventory extends Inventory {

    /** The held stack, or an AIR stack when the held slot is empty; never null. */
    ItemStack getItemInMainHand();

    /** The held hotbar slot, 0-8. */
    int getHeldItemSlot();

    /** Selects the held hotbar slot, 0-8. */
    void setHeldItemSlot(int slot);

    /** Copies of the 36 storage slots, null for empty ones. */
    ItemStack[] getStorageContents();

    /** Stores the given stacks in the storage slots (missing entries clear the rest). */
    void setStorageContents(ItemStack[] items);
}
