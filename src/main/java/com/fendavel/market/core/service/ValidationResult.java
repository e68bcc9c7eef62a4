/*
 * Wraps one optional rejection code, where a null code means the check passed.
 */
package com.fendavel.market.core.service;

/** The result of a validation: OK, or the code it was rejected with. */
public record ValidationResult(ValidationCode code) {

    /**
     * A shared instance for the passing case; each rejection builds a new instance.
     */
    public static final ValidationResult OK = new ValidationResult(null);

    public static ValidationResult rejected(ValidationCode code) {
        return new ValidationResult(code);
    }

    public boolean isOk() {
        return code == null;
    }
}
