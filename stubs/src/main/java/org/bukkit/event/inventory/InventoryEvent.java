/*
 * Stand-in for the Bukkit API type InventoryEvent: an event about an open inventory view. Not the
 * real server's code.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event about an inventory view. */
public abstract class InventoryEvent extends Event {

    private final InventoryView view;

    /** About {@code view}. */
    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    /** The view. */
    public InventoryView getView() {
        return view;
    }

    /** The view's top inventory. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
