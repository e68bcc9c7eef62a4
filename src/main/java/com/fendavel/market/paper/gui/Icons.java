/*
 * Builds the item stacks shown in market menus and later finds them again. of and ofItem both go
 * through decorate, which sets name and lore, hides attribute lines and writes a one-byte marker
 * under a plugin-namespaced key. isIcon tests for that key, and purge uses it to strip such stacks
 * from a player's inventory and cursor.
 */
package com.fendavel.market.paper.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds the stacks shown in market menus. Every stack built here carries a
 * persistent marker, so stray menu stacks can be recognised and removed from
 * player inventories.
 */
public final class Icons {

    private final NamespacedKey marker;

    public Icons(JavaPlugin plugin) {
        // The key carries this plugin's namespace, so a menu_icon key from another namespace does
        // not count.
        this.marker = new NamespacedKey(plugin, "menu_icon");
    }

    /** A menu icon (button, filler) with the given name and lore. */
    public ItemStack of(Material material, Component name, List<Component> lore) {
        return decorate(new ItemStack(material), name, lore, false);
    }

    /**
     * A copy of a real catalog item for display in a menu: the amount is clamped to
     * 1..max stack size, the item's own lore is kept and {@code extraLore} is
     * appended after it.
     */
    public ItemStack ofItem(ItemStack item, int amount, List<Component> extraLore) {
        // Works on a clone, so the catalog stack passed in is left unchanged.
        ItemStack copy = item.clone();
        // Example: amount 0 becomes 1, and amount 100 on an item that stacks to 64 becomes 64.
        copy.setAmount(Math.max(1, Math.min(amount, copy.getMaxStackSize())));
        return decorate(copy, null, extraLore, /* keepExistingLore */ true);
    }

    private ItemStack decorate(ItemStack stack, Component name, List<Component> lore, boolean keepLore) {
        ItemMeta meta = stack.getItemMeta();
        // A stack without meta is returned as is and unmarked, so isIcon will not recognise it
        // later.
        if (meta == null) {
            return stack;
        }
        if (name != null) {
            meta.displayName(plain(name));
        }
        List<Component> lines = new ArrayList<>();
        // With keepLore the existing lore comes first and the new lines follow; otherwise the
        // given lore replaces it. A null name leaves the current name alone.
        if (keepLore && meta.lore() != null) {
            lines.addAll(meta.lore());
        }
        for (Component line : lore) {
            lines.add(plain(line));
        }
        meta.lore(lines);
        // Hide attribute modifiers from the tooltip.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        // Marks the stack as a menu icon so it can be recognised and purged later.
        meta.getPersistentDataContainer().set(marker, PersistentDataType.BYTE, (byte) 1);
        stack.setItemMeta(meta);
        return stack;
    }

    /** Menu lines are not italic unless they ask for it. */
    private static Component plain(Component c) {
        return c.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** Whether {@code stack} was built here (carries the menu marker). */
    public boolean isIcon(ItemStack stack) {
        // Null, empty and meta-less stacks count as ordinary items before getItemMeta is ever
        // called.
        if (stack == null || stack.isEmpty() || !stack.hasItemMeta()) {
            return false;
        }
        return stack.getItemMeta().getPersistentDataContainer().has(marker, PersistentDataType.BYTE);
    }

    /** Removes every menu stack from the player's inventory and cursor; returns count. */
    public int purge(Player player) {
        int removed = 0;
        // Each index from getContents goes straight to setItem, so positions line up. The count is
        // in stacks, not item units.
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (isIcon(contents[i])) {
                player.getInventory().setItem(i, null);
                removed++;
            }
        }
        if (isIcon(player.getItemOnCursor())) {
            player.setItemOnCursor(null);
            removed++;
        }
        return removed;
    }
}
