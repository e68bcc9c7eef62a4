/*
 * Stand-in for the Bukkit API type Inventory: numbered slots holding item stacks. getItem returns
 * the stored stack itself; getContents returns copies; setItem stores a copy. Not the real
 * server's code.
 */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Slots of item stacks. */
public interface Inventory {

    /** Number of slots. */
    int getSize();

    /** The kind of inventory. */
    InventoryType getType();

    /** The owner, or null. */
    InventoryHolder getHolder();

    /** The stack in the slot, or null when empty. */
    ItemStack getItem(int index);

    /** Puts a copy of {@code item} into the slot; null or an empty stack clears it. */
    void setItem(int index, ItemStack item);

    /** Copies of all slots, null for empty ones. */
    ItemStack[] getContents();

    /** Empties every slot. */
    void clear();

    /** Whether every slot is empty. */
    boolean isEmpty();
}
