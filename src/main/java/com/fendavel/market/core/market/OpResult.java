/*
 * An immutable result of a market operation, built only through three factories that fix which
 * fields are set: done carries a plan and quantity, rejected a reason, and quarantined neither.
 */
package com.fendavel.market.core.market;

import com.fendavel.market.core.engine.MatchPlan;

/**
 * What the caller learns about an operation.
 */
public record OpResult(
    Status status,
    Reason reason,
    String opId,
    MatchPlan plan,
    long quantity) {

  public enum Status {
    DONE,
    /** The operation was refused. */
    REJECTED,
    /** The outcome could not be determined. */
    QUARANTINED
  }

  public enum Reason {
    /**
     * Used for DONE and QUARANTINED results.
     */
    NONE,
    INSUFFICIENT_FUNDS,
    NOT_ENOUGH_ITEMS,
    INVENTORY_FULL,
    /** The mailbox entry or order is not available. */
    NOT_AVAILABLE,
    NOT_OWNER,
    /** Safe mode is active. */
    SAFE_MODE,
    /** The order changed before the edit was applied. */
    ORDER_CHANGED
  }

  static OpResult done(final String opId, final MatchPlan plan, final long quantity) {
    return new OpResult(Status.DONE, Reason.NONE, opId, plan, quantity);
  }

  /**
   * Rejections always carry no plan and quantity 0; opId may be null, as cancel passes.
   */
  static OpResult rejected(final String opId, final Reason reason) {
    return new OpResult(Status.REJECTED, reason, opId, null, 0);
  }

  static OpResult quarantined(final String opId) {
    return new OpResult(Status.QUARANTINED, Reason.NONE, opId, null, 0);
  }
}
