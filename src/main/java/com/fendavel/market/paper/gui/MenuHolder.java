/*
 * The inventory holder of one open menu. Each Menu makes its own, so the holder's identity tells
 * that exact screen apart, and the listener reaches the menu through it.
 */
package com.fendavel.market.paper.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Ties a menu's inventory back to the menu that drew it. */
public final class MenuHolder implements InventoryHolder {

    private final Menu menu;
    private Inventory inventory;

    public MenuHolder(Menu menu) {
        this.menu = menu;
    }

    /** Set once the menu has created its inventory around this holder. */
    void bind(Inventory inventory) {
        this.inventory = inventory;
    }

    Menu menu() {
        return menu;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
