/*
 * Stand-in for the Bukkit API type HumanEntity: a human in the world who holds an inventory, a
 * cursor and an open inventory view. Not the real server's code.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A human entity. */
public interface HumanEntity extends CommandSender, InventoryHolder {

    /** The entity's UUID. */
    UUID getUniqueId();

    /** Whether the entity is still in the world. */
    boolean isValid();

    /** The world the entity is in. */
    World getWorld();

    /** Where the entity is. */
    Location getLocation();

    /** The game mode. */
    GameMode getGameMode();

    /** The entity's own inventory. */
    @Override
    PlayerInventory getInventory();

    /** The open view; the own inventory view when no other is open. Never null. */
    InventoryView getOpenInventory();

    /** Opens a chest-like inventory, closing any open one first; null if not possible. */
    InventoryView openInventory(Inventory inventory);

    /** Opens a prepared view, closing any open one first. */
    void openInventory(InventoryView view);

    /** Closes the open view, returning to the own inventory. */
    void closeInventory();

    /** The stack held on the mouse cursor; an AIR stack when empty, never null. */
    ItemStack getItemOnCursor();

    /** Sets the cursor stack; null empties it. */
    void setItemOnCursor(ItemStack item);
}
