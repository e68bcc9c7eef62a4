/*
 * Stand-in for the Bukkit API type InventoryDragEvent: the cursor stack spread over several raw
 * slots of an open view. Not the real server's code.
 */
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;

/** A drag of the cursor over slots. */
public class InventoryDragEvent extends InventoryInteractEvent {

    private final Set<Integer> rawSlots;

    /** A drag over {@code rawSlots} of {@code view}. */
    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    /** The raw slots dragged over. */
    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
