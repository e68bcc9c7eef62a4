/*
 * Lifecycle states of an order; Order allows fills and closing only while ACTIVE.
 */
package com.fendavel.market.api.model;

/** Stan życia zlecenia. */
public enum OrderStatus {
    /** Przyjęte, aktywne. */
    ACTIVE,
    FILLED,
    CANCELLED,
    EXPIRED,
    FROZEN
}
