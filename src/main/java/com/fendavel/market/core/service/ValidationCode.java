/*
 * Lists the rejection reasons shared by amount parsing and order-limit checks, carried by Result
 * and ValidationResult.
 */
package com.fendavel.market.core.service;

/** The specific reasons an amount or order can be rejected. */
public enum ValidationCode {
    EMPTY,
    NOT_A_NUMBER,
    NEGATIVE,
    TOO_MANY_DECIMALS,
    TOO_LARGE,
    QUANTITY_INVALID,
    QUANTITY_TOO_LARGE,
    PRICE_TOO_LOW,
    PRICE_TOO_HIGH,
    TOTAL_OVERFLOW,
    TOO_MANY_ORDERS
}
