/*
 * Stand-in for the Bukkit API type ClickType: how an inventory slot was clicked. Not the real
 * server's code.
 */
package org.bukkit.event.inventory;

/** The kind of inventory click. */
public enum ClickType {
    /** Left button. */
    LEFT,
    /** Right button. */
    RIGHT,
    /** Left button with shift held. */
    SHIFT_LEFT,
    /** Right button with shift held. */
    SHIFT_RIGHT;

    /** Whether the right button was used. */
    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    /** Whether shift was held. */
    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
