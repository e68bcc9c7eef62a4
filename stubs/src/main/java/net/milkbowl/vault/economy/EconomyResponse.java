/*
 * Stand-in for the Vault API type EconomyResponse: the outcome of a balance change. Not the real
 * Vault code.
 */
package net.milkbowl.vault.economy;

/** The outcome of an economy call. */
public class EconomyResponse {

    /** Whether the call succeeded. */
    public enum ResponseType {
        /** Done. */
        SUCCESS,
        /** Refused; see errorMessage. */
        FAILURE
    }

    /** The amount asked for. */
    public final double amount;
    /** The balance afterwards. */
    public final double balance;
    /** Success or failure. */
    public final ResponseType type;
    /** Why it failed; null on success. */
    public final String errorMessage;

    /** An outcome. */
    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    /** Whether the change was made. */
    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
