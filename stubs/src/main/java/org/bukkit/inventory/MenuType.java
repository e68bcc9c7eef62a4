/*
 * Stand-in for the Bukkit API type MenuType: kinds of menus a plug-in can build views of without a
 * block; here only the anvil. Not the real server's code.
 */
package org.bukkit.inventory;

import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

import standin.StandInView;

/** A kind of menu. */
public final class MenuType<V extends InventoryView> {

    /** The anvil menu. */
    public static final MenuType<AnvilView> ANVIL = new MenuType<>();

    private MenuType() {
    }

    /** A builder for a view of this kind. */
    public LocationInventoryViewBuilder<V> builder() {
        @SuppressWarnings("unchecked")
        LocationInventoryViewBuilder<V> builder =
                (LocationInventoryViewBuilder<V>) StandInView.anvilBuilder();
        return builder;
    }
}
