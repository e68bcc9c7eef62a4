/*
 * Stand-in for the Bukkit API type ItemMeta: an item's extra data - custom name, lore, hidden
 * tooltip parts and persistent data. ItemStack.getItemMeta hands out copies. Not the real
 * server's code.
 */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/** Extra item data. */
public interface ItemMeta {

    /** The custom name, or null. */
    Component displayName();

    /** Sets the custom name; null removes it. */
    void displayName(Component name);

    /** Whether a custom name is set. */
    boolean hasDisplayName();

    /** A copy of the lore lines, or null when there is none. */
    List<Component> lore();

    /** Sets the lore; null or an empty list removes it. */
    void lore(List<? extends Component> lines);

    /** Whether lore is set. */
    boolean hasLore();

    /** Hides tooltip parts. */
    void addItemFlags(ItemFlag... flags);

    /** The hidden tooltip parts. */
    Set<ItemFlag> getItemFlags();

    /** The item's persistent data (changes apply to this meta). */
    PersistentDataContainer getPersistentDataContainer();
}
