/*
 * Decides whether an item may enter the market and, if not, which translation key names the
 * reason. Checks run in a fixed order: not a holdable item, material blacklist, non-empty
 * container (only when enabled in settings), then persistent data namespaces. The first failing
 * check wins, so an item failing several reports only the earliest reason.
 */
package com.fendavel.market.paper.item;

import com.fendavel.market.paper.config.PluginSettings;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item acceptance: a material blacklist, an optional check that containers are empty, and a
 * blacklist of persistent data namespaces.
 */
public final class ItemFilter {

    private final PluginSettings settings;

    public ItemFilter(PluginSettings settings) {
        this.settings = settings;
    }

    /**
     * @return empty if the item may enter the market, otherwise the translation key of the refusal reason.
     */
    public Optional<String> refusal(ItemStack item) {
        // Null, air and materials with no item form are refused before anything reads the type key
        // or meta.
        if (item == null || item.getType().isAir() || !item.getType().isItem()) {
            return Optional.of("item.hold-item");
        }
        // The full namespaced key is lowercased, e.g. "minecraft:diamond_sword", so blacklist
        // entries match only when written this way, namespace included.
        if (settings.blacklist().contains(item.getType().getKey().toString().toLowerCase(Locale.ROOT))) {
            return Optional.of("item.blocked");
        }
        if (settings.rejectFilledContainers() && mayHoldItems(item)) {
            return Optional.of("item.filled-container");
        }
        // One key in a blocked namespace is enough to refuse.
        if (!settings.blockedPdcNamespaces().isEmpty() && item.hasItemMeta()) {
            for (NamespacedKey key : item.getItemMeta().getPersistentDataContainer().getKeys()) {
                if (settings.blockedPdcNamespaces().contains(key.getNamespace().toLowerCase(Locale.ROOT))) {
                    return Optional.of("item.blocked");
                }
            }
        }
        return Optional.empty();
    }

    private static boolean mayHoldItems(ItemStack item) {
        // Matches any material whose key ends in "bundle", such as "red_bundle".
        if (item.getType().getKey().getKey().endsWith("bundle")) {
            return !item.isSimilar(new ItemStack(item.getType())); // any bundle that differs from a fresh one counts as holding
        }
        ItemMeta meta = item.getItemMeta();
        // Only block items that carry a stored container state are inspected; everything else
        // counts as not holding items.
        if (meta instanceof BlockStateMeta bsm && bsm.hasBlockState()
                && bsm.getBlockState() instanceof Container container) {
            return !container.getInventory().isEmpty();
        }
        return false;
    }
}
