/*
 * Stand-in for the Bukkit API type Player: an online player - a human entity, a command sender
 * and an offline-player record at once, with a client locale, persistent data and sounds. Not
 * the real server's code.
 */
package org.bukkit.entity;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;

/** A player on the server. */
public interface Player extends HumanEntity, OfflinePlayer {

    /** The client's language setting. */
    Locale locale();

    /** Data stored with the player and saved with the player's data. */
    PersistentDataContainer getPersistentDataContainer();

    /** Writes the player's data (inventory, held slot, persistent data) to disk. */
    void saveData();

    /** Plays a sound by key to this player. */
    void playSound(Location location, String sound, float volume, float pitch);

    /** Every permission the player has explicitly set, plus declared ones held by default. */
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
