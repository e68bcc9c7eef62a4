/*
 * Connects player join and quit events to the market runtime: joins are passed on whole, and quits
 * clear the player's stored message preference. Both handlers run at MONITOR priority, after other
 * handlers of the same event.
 */
package com.fendavel.market.paper.listener;

import com.fendavel.market.paper.MarketRuntime;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Player lifecycle: forwards joins to the runtime and resets the message preference on quit.
 */
public final class PlayerListener implements Listener {

    private final MarketRuntime rt;

    public PlayerListener(MarketRuntime runtime) {
        this.rt = runtime;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        rt.onJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // The preference is keyed by UUID and set to null on every quit.
        rt.messages().setPreference(event.getPlayer().getUniqueId(), null);
    }
}
