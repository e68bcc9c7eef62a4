/*
 * Stand-in for the Bukkit API type InventoryClickEvent: a click on a raw slot of an open view.
 * Raw slots number the top inventory first, then the player's storage. Not the real server's code.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A click in an inventory view. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final ClickType click;

    /** A click of kind {@code click} on {@code rawSlot} of {@code view}. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    /** The raw slot: top inventory 0..size-1, then the player's storage. */
    public int getRawSlot() {
        return rawSlot;
    }

    /** How the slot was clicked. */
    public ClickType getClick() {
        return click;
    }
}
