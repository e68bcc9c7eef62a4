/*
 * Stand-in for the Bukkit API type InventoryDragEvent: the cursor stack spread over several raw
 * slots of an open view. Not the real server's code.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A drag of the cursor over slots. */
public class InventoryDragEvent extends InventoryInteractEvent {

    /** A drag over slots of {@code view}. */
    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
