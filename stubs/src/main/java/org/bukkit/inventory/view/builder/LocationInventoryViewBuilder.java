/*
 * Stand-in for the Bukkit API type LocationInventoryViewBuilder: builds a view for a player, with a
 * title and optionally without checking that the player can reach a block. Not the real server's
 * code.
 */
package org.bukkit.inventory.view.builder;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/** Builds inventory views. */
public interface LocationInventoryViewBuilder<V extends InventoryView> {

    /** Sets the title. */
    LocationInventoryViewBuilder<V> title(Component title);

    /** Whether the player must be able to reach the block (none here). */
    LocationInventoryViewBuilder<V> checkReachable(boolean check);

    /** The view for {@code player}, not yet open. */
    V build(HumanEntity player);
}
