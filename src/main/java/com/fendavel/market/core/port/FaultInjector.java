/*
 * Defines a hook that each flow calls at named crash points, so a test can throw at one point and
 * stop the flow there, while normal runs pass NONE. The points are grouped by flow (buy, sell,
 * money claim, item claim). Within each group they follow the flow's order: intent written,
 * external step done, step made durable, inside the closing transaction, then committed. A test
 * that throws at a given point leaves behind exactly the state that the recovery code must handle.
 */
package com.fendavel.market.core.port;

/**
 * Gancho de inyección de fallos para la suite de crash-recovery. {@link #NONE} es el
 * no-op; los tests lanzan una excepción en un {@link CrashPoint} CONCRETO, simulando
 * una muerte del proceso en esa línea exacta.
 *
 * Cada flujo invoca {@code at(point)} en cada frontera crítica.
 */
@FunctionalInterface
public interface FaultInjector {
    /**
     * Ignores every point, so flows behave as if no hook were present.
     */
    FaultInjector NONE = p -> {
    };

    void at(CrashPoint point);

    enum CrashPoint {
        // --- Compra ---
        BUY_PENDING_WRITTEN,    // PENDING escrito; cargo de economía AÚN no invocado
        /**
         * The provider has acted, but nothing durable records the result yet.
         */
        BUY_PROVIDER_DONE,      // proveedor ya respondió; cargo AÚN no registrado en el log
        BUY_EFFECT_LOGGED,      // cargo registrado en el log; transacción aún NO abierta
        BUY_IN_TRANSACTION,     // dentro de la txn de transición, ANTES del COMMIT
        BUY_COMMITTED,          // COMMIT completado

        // --- Venta ---
        SELL_PENDING_WRITTEN,   // PENDING escrito; items AÚN no retirados del inventario
        /**
         * The items are gone only from memory, so the player's saved state still holds them.
         */
        SELL_REMOVED_UNSAVED,   // items retirados del inventario en memoria; NO guardado a disco
        SELL_SAVED,             // estado del jugador guardado a disco; transacción aún no abierta
        SELL_IN_TRANSACTION,    // dentro de la txn de transición
        SELL_COMMITTED,         // COMMIT completado

        // --- Claim de dinero ---
        MONEY_CLAIMING_WRITTEN, // mailbox -> CLAIMING escrito; crédito AÚN no invocado
        /**
         * The money may already be credited, but its result is not yet in the log.
         */
        MONEY_PROVIDER_DONE,    // proveedor ya respondió; resultado AÚN no registrado en el log
        MONEY_EFFECT_LOGGED,    // crédito registrado en el log; transacción aún NO abierta
        MONEY_IN_TRANSACTION,   // dentro de la txn de cierre, ANTES del COMMIT
        MONEY_COMMITTED,        // COMMIT completado

        // --- Claim de items ---
        ITEM_CLAIMING_WRITTEN,  // mailbox -> CLAIMING escrito; items AÚN no añadidos
        /**
         * The items were added only in memory, and the mailbox still shows CLAIMING.
         */
        ITEM_ADDED_UNSAVED,     // items añadidos en memoria; NO guardado a disco
        ITEM_SAVED,             // estado del jugador guardado a disco; transacción aún no abierta
        ITEM_IN_TRANSACTION,    // dentro de la txn de cierre
        ITEM_COMMITTED          // COMMIT completado
    }
}
