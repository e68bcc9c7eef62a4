/*
 * Stand-in server part: a player known only by UUID while offline. The name is the last one the
 * server saw (usercache.yml), or null; getPlayer finds the player once online again.
 */
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** An offline player record. */
final class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final UUID id;

    StandInOfflinePlayer(StandInServer server, UUID id) {
        this.server = server;
        this.id = id;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        Player p = server.getPlayer(id);
        return p != null ? p.getName() : server.knownName(id);
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && !(o instanceof Player) && p.getUniqueId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
