/*
 * Stand-in for the Bukkit API type InventoryInteractEvent: a cancellable player action in an open
 * view (a click or a drag). Not the real server's code.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player acting in an inventory view. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {

    private boolean cancelled;

    /** An action in {@code view}. */
    protected InventoryInteractEvent(InventoryView view) {
        super(view);
    }

    /** The player acting. */
    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
