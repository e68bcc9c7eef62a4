/*
 * Stand-in for the Bukkit API type InventoryCloseEvent: fired when a player's view is closed
 * (closing, opening another, or leaving). Not the real server's code.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/** A view is being closed. */
public class InventoryCloseEvent extends InventoryEvent {

    /** {@code view} is being closed. */
    public InventoryCloseEvent(InventoryView view) {
        super(view);
    }

    /** The player whose view closes. */
    public HumanEntity getPlayer() {
        return getView().getPlayer();
    }
}
