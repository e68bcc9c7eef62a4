/*
 * Records pending operation quantities as LONG entries in a player's persistent data container.
 * Each operation id gets one key in the plugin's namespace, prefixed with op_. put and save
 * require the player to be online and throw otherwise, while all and remove do nothing for offline
 * players. save writes the player's data to disk.
 */
package com.fendavel.market.paper.inventory;

import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.port.PlayerMarkerStore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Persistent operation markers, stored in the player's PDC and written to
 * disk via {@link #save}.
 */
public final class PdcMarkerStore implements PlayerMarkerStore {

    private static final String PREFIX = "op_";

    private final Plugin plugin;

    public PdcMarkerStore(Plugin plugin) {
        this.plugin = plugin;
    }

    private NamespacedKey key(String opId) {
        // Ids are lowercased, so ids that differ only in case share one key, and all() returns
        // them in lowercase.
        return new NamespacedKey(plugin, PREFIX + opId.toLowerCase(Locale.ROOT));
    }

    private static Player online(PlayerId id) {
        Player p = Bukkit.getPlayer(id.value());
        if (p == null) throw new IllegalStateException("player " + id.value() + " is not online");
        return p;
    }

    @Override
    public void put(PlayerId player, String opId, long quantity) {
        online(player).getPersistentDataContainer()
                .set(key(opId), PersistentDataType.LONG, quantity);
    }

    @Override
    public Map<String, Long> all(PlayerId player) {
        Player p = Bukkit.getPlayer(player.value());
        Map<String, Long> out = new HashMap<>();
        if (p == null) return out;
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        // Compared against the plugin name in lowercase, which is the namespace the key method's
        // NamespacedKey constructor produces for this plugin.
        String namespace = plugin.getName().toLowerCase(Locale.ROOT);
        for (NamespacedKey k : pdc.getKeys()) {
            if (!k.getNamespace().equals(namespace) || !k.getKey().startsWith(PREFIX)) continue;
            Long v = pdc.get(k, PersistentDataType.LONG);
            // Only the part after op_ is returned as the id, matching what put was given,
            // lowercased.
            if (v != null) out.put(k.getKey().substring(PREFIX.length()), v);
        }
        return out;
    }

    @Override
    public void remove(PlayerId player, String opId) {
        Player p = Bukkit.getPlayer(player.value());
        // Removing from an offline player is silently skipped, so the marker stays until a later
        // call made while the player is online.
        if (p != null) p.getPersistentDataContainer().remove(key(opId));
    }

    @Override
    public void save(PlayerId player) {
        online(player).saveData();
    }
}
