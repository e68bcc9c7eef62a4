/*
 * Stand-in for the Bukkit API type InventoryHolder: whatever an inventory belongs to (a player, a
 * plug-in's menu object). Not the real server's code.
 */
package org.bukkit.inventory;

/** The owner of an inventory. */
public interface InventoryHolder {

    /** The held inventory. */
    Inventory getInventory();
}
