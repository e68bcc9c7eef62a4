package com.fendavel.market.core.port;

import com.fendavel.market.core.domain.PlayerId;

import java.util.Map;

/**
 * Port de los MARCADORES por jugador (clave -> valor), persistidos con el jugador.
 */
public interface PlayerMarkerStore {
    /** Graba el marcador clave/valor. */
    void put(PlayerId player, String key, long value);
    /** Mapa de marcadores del jugador. */
    Map<String, Long> all(PlayerId player);
    /** Borra un marcador. */
    void remove(PlayerId player, String key);
    /** Persiste los marcadores del jugador. */
    void save(PlayerId player);
}
