/*
 * Stand-in for the Bukkit API type AnvilView: an open anvil with the text the player typed and a
 * repair cost. Not the real server's code.
 */
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

/** An anvil view. */
public interface AnvilView extends InventoryView {

    /** The text typed into the rename field; null until the player types. */
    String getRenameText();

    /** Sets the level cost shown for taking the result. */
    void setRepairCost(int levels);

    /** The level cost. */
    int getRepairCost();
}
