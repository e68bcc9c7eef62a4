/*
 * Adapts the market's economy port to a Vault Economy. Each call looks up the OfflinePlayer by
 * UUID, converts minor-unit Money to the provider's amount through the MoneyScale, and maps
 * Vault's response to ok or failed with Vault's error message. The provider name and its
 * fractional-digit count are exposed for other code to read.
 */
package com.fendavel.market.paper.integration;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.MoneyScale;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.port.EconomyGateway;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;

/** Vault-backed {@link EconomyGateway}. */
public final class VaultEconomyGateway implements EconomyGateway {

    private final Economy economy;
    private final MoneyScale scale;

    public VaultEconomyGateway(Economy economy, MoneyScale scale) {
        this.economy = economy;
        this.scale = scale;
    }

    @Override
    public EconomyResult withdraw(PlayerId player, Money amount) {
        EconomyResponse r = economy.withdrawPlayer(
                Bukkit.getOfflinePlayer(player.value()), scale.toProviderAmount(amount));
        // Only transactionSuccess counts as success. Any other response becomes a failure carrying
        // Vault's errorMessage.
        return r.transactionSuccess() ? EconomyResult.ok() : EconomyResult.failed(r.errorMessage);
    }

    @Override
    public EconomyResult deposit(PlayerId player, Money amount) {
        EconomyResponse r = economy.depositPlayer(
                Bukkit.getOfflinePlayer(player.value()), scale.toProviderAmount(amount));
        // Deposits follow the same conversion and result mapping as withdraw.
        return r.transactionSuccess() ? EconomyResult.ok() : EconomyResult.failed(r.errorMessage);
    }

    /** Provider name and its fractional digits. */
    public String providerName() {
        return economy.getName();
    }

    public int providerFractionalDigits() {
        return economy.fractionalDigits();
    }
}
