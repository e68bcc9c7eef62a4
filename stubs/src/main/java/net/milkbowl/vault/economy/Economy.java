/*
 * Stand-in for the Vault API type Economy: the service through which plug-ins read and change
 * player balances. Not the real Vault code.
 */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider. */
public interface Economy {

    /** The provider's name. */
    String getName();

    /** Decimal places of amounts; -1 when not reported. */
    int fractionalDigits();

    /** The player's balance. */
    double getBalance(OfflinePlayer player);

    /** Takes {@code amount} from the player; fails when short or negative. */
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** Gives {@code amount} to the player; fails when negative. */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
