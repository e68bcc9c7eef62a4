/*
 * Serves PlaceholderAPI requests by choosing a display language and handing the current cached
 * snapshot, the player's UUID and the raw param to PlaceholderValues.resolve, which does all
 * lookup. Only the money formatting runs per request, using that language and the configured money
 * scale.
 */
package com.fendavel.market.paper.integration;

import com.fendavel.market.paper.MarketRuntime;
import com.fendavel.market.paper.config.PluginSettings;
import com.fendavel.market.paper.i18n.Messages;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion (identifier {@code eldrosmarket}). Values are read
 * from the snapshot kept by {@link PlaceholderSnapshots}; only the money
 * formatting happens per request.
 */
public final class MarketPlaceholderExpansion extends PlaceholderExpansion {

    private final MarketRuntime rt;
    private final PlaceholderSnapshots snapshots;

    public MarketPlaceholderExpansion(MarketRuntime rt, PlaceholderSnapshots snapshots) {
        this.rt = rt;
        this.snapshots = snapshots;
    }

    @Override public String getIdentifier() { return "eldrosmarket"; }
    @Override public String getAuthor() { return "MarketAuthor"; }
    @Override public String getVersion() { return rt.plugin().getPluginMeta().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        Messages msgs = rt.messages();
        // An offline or null player falls back to the console sender's language. A null player
        // also gives a null id, so per-player placeholders resolve to the configured none text.
        Player online = player == null ? null : player.getPlayer();
        String lang = online != null
                ? msgs.languageOf(online)
                : msgs.languageOf(rt.plugin().getServer().getConsoleSender());
        UUID id = player == null ? null : player.getUniqueId();
        PluginSettings st = rt.settings();
        return PlaceholderValues.resolve(snapshots.current(), id, params,
                m -> msgs.formatAmount(lang, m, st.scale()),
                st.scale(), st.placeholderNone());
    }
}
