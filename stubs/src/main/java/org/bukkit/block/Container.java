/*
 * Stand-in for the Bukkit API type Container: a block state that holds an inventory (chest,
 * barrel, shulker box). Not the real server's code.
 */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** A block state with an inventory. */
public interface Container extends BlockState {

    /** The stored inventory; changes to it are part of this state. */
    Inventory getInventory();
}
