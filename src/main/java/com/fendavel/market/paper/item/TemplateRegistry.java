/*
 * Keeps the in-memory item templates that market entries refer to by numeric id, and resolves any
 * item to its template. Three maps share the same ids: byId holds the normalized stack,
 * byFingerprint maps a SHA-256 hex hash of its serialized bytes to the id, and byMaterial lists
 * ids per material for a fallback search. load rebuilds all three from ledger rows, register adds
 * one entry, and find, stack, maxStack and name read them.
 */
package com.fendavel.market.paper.item;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Map of item identity to template ids. Lookup goes first by a hash of the serialized item, then
 * falls back to a similarity check among the templates of the same material.
 */
public final class TemplateRegistry {

    private final Map<Long, ItemStack> byId = new HashMap<>();
    private final Map<String, Long> byFingerprint = new HashMap<>();
    private final Map<Material, List<Long>> byMaterial = new HashMap<>();

    public void clear() {
        byId.clear();
        byFingerprint.clear();
        byMaterial.clear();
    }

    /** Loads all active templates; rows that are empty or fail to load are skipped with a warning. */
    public void load(List<JdbcLedger.TemplateRow> rows, Logger logger) {
        // Clearing first means a reload drops templates that are gone or no longer ACTIVE.
        clear();
        for (JdbcLedger.TemplateRow row : rows) {
            if (!"ACTIVE".equals(row.status())) {
                continue;
            }
            try {
                ItemStack item = ItemStack.deserializeBytes(row.bytes());
                // An air result means the stored bytes gave no usable item, so the row is left
                // out: find never matches it and has returns false for its id.
                if (item.getType().isAir()) {
                    logger.warning("Item template #" + row.id() + " (" + row.material()
                            + ") is empty after loading; its market is frozen");
                    continue;
                }
                // Normalizing twice gives two equal copies, one stored and one hashed.
                register(new TemplateId(row.id()), normalize(item), fingerprint(normalize(item)));
            } catch (RuntimeException e) {
                logger.warning("Item template #" + row.id() + " (" + row.material()
                        + ") cannot be loaded: " + e.getMessage());
            }
        }
    }

    /** Normalizes an item for identity: a copy with amount one, nothing else. */
    public static ItemStack normalize(ItemStack item) {
        // The clone leaves the caller's stack untouched, and fixing the amount makes 64 and 1 of
        // the same item hash alike.
        ItemStack copy = item.clone();
        copy.setAmount(1);
        return copy;
    }

    public static String fingerprint(ItemStack normalized) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(normalized.serializeAsBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finds the template of an item, or empty. The item is normalized here. */
    public Optional<TemplateId> find(ItemStack item) {
        ItemStack normalized = normalize(item);
        Long byFp = byFingerprint.get(fingerprint(normalized));
        // A hash hit is still confirmed with isSimilar before it is trusted.
        if (byFp != null && byId.get(byFp).isSimilar(normalized)) {
            return Optional.of(new TemplateId(byFp));
        }
        // The fallback scans every template of the same material in list order and returns the
        // first isSimilar match, which catches items whose bytes differ but compare as similar.
        for (Long id : byMaterial.getOrDefault(normalized.getType(), List.of())) {
            if (byId.get(id).isSimilar(normalized)) {
                return Optional.of(new TemplateId(id));
            }
        }
        return Optional.empty();
    }

    public void register(TemplateId id, ItemStack normalized, String fingerprint) {
        byId.put(id.value(), normalized);
        byFingerprint.put(fingerprint, id.value());
        List<Long> ids = byMaterial.computeIfAbsent(normalized.getType(), m -> new ArrayList<>());
        // The contains check keeps the list free of duplicates when an id is registered again.
        if (!ids.contains(id.value())) {
            ids.add(id.value());
        }
    }

    public boolean has(TemplateId id) {
        return byId.containsKey(id.value());
    }

    public ItemStack stack(TemplateId id, int amount) {
        // Callers must check has first: for an unknown id byId.get returns null and this throws
        // NullPointerException, as does maxStack.
        ItemStack copy = byId.get(id.value()).clone();
        copy.setAmount(amount);
        return copy;
    }

    public int maxStack(TemplateId id) {
        return byId.get(id.value()).getMaxStackSize();
    }

    public Component name(TemplateId id) {
        ItemStack item = byId.get(id.value());
        // The only reader that tolerates an unknown id, showing e.g. "#42".
        return item == null ? Component.text("#" + id.value()) : item.displayName();
    }

    public List<TemplateId> all() {
        // Ids are sorted ascending, so the listing order is stable.
        return byId.keySet().stream().sorted().map(TemplateId::new).toList();
    }
}
