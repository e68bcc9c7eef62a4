/*
 * Stand-in for the Bukkit API type InventoryType: the kinds of inventories and views the stand-in
 * server has. Not the real server's code.
 */
package org.bukkit.event.inventory;

/** The kind of an inventory or view. */
public enum InventoryType {
    /** A chest-like menu of 9 to 54 slots. */
    CHEST,
    /** An anvil: two inputs and a result. */
    ANVIL,
    /** The player's own 2x2 crafting grid; the view when no other inventory is open. */
    CRAFTING,
    /** The player's own inventory. */
    PLAYER
}
