/*
 * Declares the economy port the core uses to take money from or give money to a player; each call
 * reports back through the nested result record.
 */
package com.fendavel.market.core.port;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.PlayerId;

/**
 * Port al proveedor de economía. El núcleo solo ve este contrato.
 */
public interface EconomyGateway {
    /** Retira 'amount' del balance del jugador. */
    EconomyResult withdraw(PlayerId player, Money amount);

    /** Acredita 'amount' al balance del jugador. */
    EconomyResult deposit(PlayerId player, Money amount);

    /**
     * ok() leaves the error null; failed() sets success to false and keeps the given message.
     */
    record EconomyResult(boolean success, String error) {
        public static EconomyResult ok() {
            return new EconomyResult(true, null);
        }

        public static EconomyResult failed(String error) {
            return new EconomyResult(false, error);
        }
    }
}
