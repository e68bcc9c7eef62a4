/*
 * Stand-in for the Bukkit API type PrepareAnvilEvent: fired when an anvil's inputs or rename text
 * change, so handlers can set the result slot. Not the real server's code.
 */
package org.bukkit.event.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/** An anvil computes its result. */
public class PrepareAnvilEvent extends InventoryEvent {

    private static final int RESULT_SLOT = 2;

    /** For the anvil {@code view}. */
    public PrepareAnvilEvent(AnvilView view) {
        super(view);
    }

    /** The anvil view. */
    @Override
    public AnvilView getView() {
        return (AnvilView) super.getView();
    }

    /** Puts {@code result} into the anvil's result slot (null empties it). */
    public void setResult(ItemStack result) {
        getInventory().setItem(RESULT_SLOT, result);
    }
}
