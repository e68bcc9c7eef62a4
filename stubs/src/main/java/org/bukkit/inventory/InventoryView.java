/*
 * Stand-in for the Bukkit API type InventoryView: what a player looks at - a top inventory (menu,
 * anvil or own crafting grid) over the player's own inventory. Not the real server's code.
 */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** A player's open inventory view. */
public interface InventoryView {

    /** The upper inventory. */
    Inventory getTopInventory();

    /** The player's own inventory. */
    Inventory getBottomInventory();

    /** The viewing player. */
    HumanEntity getPlayer();

    /** The kind of view. */
    InventoryType getType();

    /** The title shown above the top inventory. */
    Component title();

    /** Opens this view for its player. */
    void open();
}
