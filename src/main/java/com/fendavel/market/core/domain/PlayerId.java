package com.fendavel.market.core.domain;

import java.util.UUID;

/**
 * Identyfikator gracza (UUID), opakowany, żeby nie pomylić gracza z innymi
 * identyfikatorami.
 *
 * @param value UUID gracza
 */
public record PlayerId(UUID value) {
}
