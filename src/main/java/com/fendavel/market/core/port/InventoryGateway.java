package com.fendavel.market.core.port;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.PlayerId;

/**
 * Port a los inventarios de los jugadores. El núcleo solo ve este contrato.
 */
public interface InventoryGateway {
    /** true si el jugador está online. */
    boolean isOnline(PlayerId player);

    /** Retira 'qty' de template; devuelve si se pudo retirar. */
    boolean remove(PlayerId player, TemplateId template, long qty);

    /** Cuántas unidades de template CABEN aún en su inventario. */
    long fit(PlayerId player, TemplateId template, long qty);

    /** Añade 'qty' de template a su inventario. */
    void add(PlayerId player, TemplateId template, long qty);
}
