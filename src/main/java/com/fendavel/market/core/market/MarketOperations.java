/*
 * Runs buy, sell, mailbox-claim, cancel and edit operations as chains of asynchronous stages that
 * move between the engine, main and effect executors supplied by the market context. Each
 * journaled operation gets a random op id and writes a PENDING journal entry. It then performs the
 * external effect, either an economy call or an inventory change backed by a saved marker, records
 * the outcome, and moves the entry to APPLIED, ABORTED or QUARANTINED. Closing journal writes go
 * through durably, whose exhausted retries enter the shared SafeMode; guard turns that into a
 * SAFE_MODE rejection. While safe mode is active, every public operation rejects before touching
 * storage.
 */
package com.fendavel.market.core.market;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.NewOrder;
import com.fendavel.market.core.domain.Order;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.effect.EffectLog;
import com.fendavel.market.core.engine.CancelPlan;
import com.fendavel.market.core.engine.MatchPlan;
import com.fendavel.market.core.journal.JournalEntry;
import com.fendavel.market.core.journal.JournalEntry.State;
import com.fendavel.market.core.journal.JournalEntry.Type;
import com.fendavel.market.core.port.EconomyGateway;
import com.fendavel.market.core.port.FaultInjector.CrashPoint;
import com.fendavel.market.core.safety.SafeMode;
import com.fendavel.market.core.settlement.SettlementService.EditSpec;
import com.fendavel.market.core.storage.StaleStateException;
import com.fendavel.market.core.storage.StorageException;
import com.fendavel.market.core.storage.jdbc.JdbcJournal;
import com.fendavel.market.core.storage.jdbc.TransactionRunner;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/**
 * Orchestrates market operations across the engine, main and effect threads.
 *
 * <p>Every durable write goes through {@link #durably}: bounded retries of 200/500/1000 ms, then
 * safe mode, and the operation answers {@code REJECTED(SAFE_MODE)}.
 */
public final class MarketOperations {

  /** Backoff before each retry of a failed durable write. */
  private static final long[] RETRY_DELAYS = {200, 500, 1000};

  /**
   * Supplies storage, journal, engine, settlement, inventory, markers, economy, effect log, fault
   * hooks, clock and the three executors; every stage reads from it.
   */
  private final MarketContext context;
  /**
   * The same instance is exposed by safeMode(); durably enters it, and each public method checks
   * it first.
   */
  private final SafeMode safeMode;
  /**
   * Performs the backoff waits between retries of a durable write.
   */
  private final Sleeper sleeper;

  /**
   * Uses a fresh SafeMode and a real Thread.sleep backoff.
   */
  public MarketOperations(final MarketContext context) {
    this(context, new SafeMode(), MarketOperations::sleepQuietly);
  }

  /**
   * Lets a caller share an existing SafeMode or replace the backoff wait, for example with one
   * that returns at once.
   */
  public MarketOperations(final MarketContext context, final SafeMode safeMode, final Sleeper sleeper) {
    this.context = context;
    this.safeMode = safeMode;
    this.sleeper = sleeper;
  }

  public SafeMode safeMode() {
    return safeMode;
  }

  // ---------------------------------------------------------------------------------------------
  // BUY
  // ---------------------------------------------------------------------------------------------

  public CompletableFuture<OpResult> buy(final NewOrder spec) {
    // Keys the journal entry, the effect-log record and any marker of this operation, and is
    // returned in the result.
    final String op = UUID.randomUUID().toString();

    // Checked before any write, so nothing is journaled while safe mode is active.
    if (safeMode.isActive()) {
      return CompletableFuture.completedFuture(OpResult.rejected(op, OpResult.Reason.SAFE_MODE));
    }
    // This is the full debit for the order: a unit price of 10, quantity 3 and creation fee 2 give
    // 32.
    final Money amount = spec.unitPrice().times(spec.quantity()).plus(spec.creationFee());

    // The stages run on the engine, main, effect, then engine executor, each handing its value to
    // the next; guard maps a safe-mode trip anywhere in the chain to a rejection.
    return guard(op, CompletableFuture
        // pending journal entry
        .supplyAsync(() -> {
          // This pending insert is a single transaction rather than durably, so a storage failure
          // here fails the future instead of entering safe mode.
          context.tx().inTransaction(c -> {
            context.journal().insertPending(c,
                JournalEntry.pending(op, Type.BUY_CREATE, spec.owner(), spec.template(),
                    spec.quantity(), spec.unitPrice(), amount, null, now()));
            return null;
          });
          // Each faults().at call marks the step just completed as a point where the fault
          // injector may act.
          context.faults().at(CrashPoint.BUY_PENDING_WRITTEN);
          return op;
        }, context.engineThread())

        // the provider call
        .thenApplyAsync(o -> callProvider(() -> context.economy().withdraw(spec.owner(), amount),
            CrashPoint.BUY_PROVIDER_DONE), context.mainThread())

        // the outcome is logged
        .thenApplyAsync(outcome -> logEffect(op, outcome,
            CrashPoint.BUY_EFFECT_LOGGED), context.effectThread())

        // commit, abort or quarantine
        .thenApplyAsync(outcome -> switch (outcome) {
          // Order placement and the PENDING to APPLIED move share one transaction, so both commit
          // or neither does.
          case CONFIRMED -> {
            final MatchPlan plan = durably(c -> {
              final MatchPlan p = context.settlement().placeInTransaction(c, spec, op);
              // Records the id of the placed order on the journal entry.
              context.journal().transition(c, op, State.PENDING, State.APPLIED,
                  p.incomingOrder().id(), null, null, null, now());
              context.faults().at(CrashPoint.BUY_IN_TRANSACTION);
              return p;
            });
            context.faults().at(CrashPoint.BUY_COMMITTED);
            // Runs only after the transaction has committed, using the plan it returned.
            context.settlement().applyCommitted(plan, spec);
            yield OpResult.done(op, plan, spec.quantity());
          }
          // The provider refused the withdrawal, so the entry is aborted.
          case FAILED -> {
            transition(op, State.ABORTED, null);
            yield OpResult.rejected(op, OpResult.Reason.INSUFFICIENT_FUNDS);
          }
          // The provider threw, so whether money moved is unknown; the entry is quarantined with
          // reason VAULT_EXCEPTION rather than aborted or applied.
          case UNKNOWN -> {
            transition(op, State.QUARANTINED, "VAULT_EXCEPTION");
            yield OpResult.quarantined(op);
          }
        }, context.engineThread()));
  }

  // ---------------------------------------------------------------------------------------------
  // SELL
  // ---------------------------------------------------------------------------------------------

  public CompletableFuture<OpResult> sell(final NewOrder spec) {
    final String op = UUID.randomUUID().toString();

    if (safeMode.isActive()) {
      return CompletableFuture.completedFuture(OpResult.rejected(op, OpResult.Reason.SAFE_MODE));
    }
    final PlayerId owner = spec.owner();

    return guard(op, CompletableFuture
        // pending journal entry
        .supplyAsync(() -> {
          // The pending entry carries quantity and price but no money amount, since a sale takes
          // items, not funds.
          context.tx().inTransaction(c -> {
            context.journal().insertPending(c,
                JournalEntry.pending(op, Type.SELL_CREATE, owner, spec.template(), spec.quantity(),
                    spec.unitPrice(), null, null, now()));
            return null;
          });
          context.faults().at(CrashPoint.SELL_PENDING_WRITTEN);
          return op;
        }, context.engineThread())

        // inventory, then the markers are saved
        .thenApplyAsync(o -> {
          // A false result puts no marker and makes the next stage abort with NOT_ENOUGH_ITEMS.
          if (!context.inventory().remove(owner, spec.template(), spec.quantity())) {
            return false;
          }
          // The marker ties the removed quantity to this op id and is saved before any journal
          // commit; the two fault points bracket the save.
          context.markers().put(owner, op, spec.quantity());
          context.faults().at(CrashPoint.SELL_REMOVED_UNSAVED);     // markers not saved yet
          context.markers().save(owner);
          context.faults().at(CrashPoint.SELL_SAVED);
          return true;
        }, context.mainThread())

        // commit or abort
        .thenApplyAsync(removed -> {
          if (!removed) {
            transition(op, State.ABORTED, null);
            return OpResult.rejected(op, OpResult.Reason.NOT_ENOUGH_ITEMS);
          }
          // Same single-transaction placement and APPLIED move as in buy.
          final MatchPlan plan = durably(c -> {
            final MatchPlan p = context.settlement().placeInTransaction(c, spec, op);
            context.journal().transition(c, op, State.PENDING, State.APPLIED,
                p.incomingOrder().id(), null, null, null, now());
            context.faults().at(CrashPoint.SELL_IN_TRANSACTION);
            return p;
          });
          context.faults().at(CrashPoint.SELL_COMMITTED);
          context.settlement().applyCommitted(plan, spec);
          return OpResult.done(op, plan, spec.quantity());
        }, context.engineThread())

        // clear the marker once done
        .thenApplyAsync(result -> {
          // Clears the marker only after the order has committed; a safe-mode trip in the previous
          // stage skips this stage, so the marker stays saved.
          if (result.status() == OpResult.Status.DONE) {
            context.markers().remove(owner, op);
          }
          return result;
        }, context.mainThread()));
  }

  // ---------------------------------------------------------------------------------------------
  // CLAIM — mailbox.
  // ---------------------------------------------------------------------------------------------

  public CompletableFuture<OpResult> claim(final PlayerId player, final long mailboxId) {
    final String op = UUID.randomUUID().toString();

    if (safeMode.isActive()) {
      return CompletableFuture.completedFuture(OpResult.rejected(op, OpResult.Reason.SAFE_MODE));
    }

    return guard(op, CompletableFuture
        // move the row to CLAIMING and write the pending entry
        .supplyAsync(() -> context.tx().inTransaction(c -> {
          final var found = context.journal().mailbox(c, mailboxId);
          // A missing row, a row of another player, or any status other than AVAILABLE writes
          // nothing and yields NOT_AVAILABLE.
          if (found.isEmpty() || !found.get().owner().equals(player)
              || !"AVAILABLE".equals(found.get().status())) {
            return Optional.<JdbcJournal.MailboxRow>empty();
          }
          final var row = found.get();
          // The row kind picks the journal type and which field the entry records: money claims
          // record the amount, item claims the quantity.
          final boolean money = "MONEY".equals(row.kind());
          context.journal().startClaim(c, mailboxId, player, op, now());
          context.journal().insertPending(c, JournalEntry.pending(op,
              money ? Type.CLAIM_MONEY : Type.CLAIM_ITEM,
              player, row.template(), money ? null : row.qty(), null,
              money ? row.amount() : null, mailboxId, now()));
          return Optional.of(row);
        }), context.engineThread())

        .thenCompose(row -> {
          if (row.isEmpty()) {
            return CompletableFuture.completedFuture(OpResult.rejected(op, OpResult.Reason.NOT_AVAILABLE));
          }
          return "MONEY".equals(row.get().kind())
              ? claimMoney(op, player, row.get())
              : claimItems(op, player, row.get());
        }));
  }

  /**
   * Deposits the row amount, logs the outcome, then settles the journal entry and mailbox row in
   * one durable transaction. A confirmed deposit applies the entry and finishes the claim. A
   * refused deposit aborts the entry and returns the row to AVAILABLE so it can be claimed again.
   * A thrown provider call quarantines both.
   */
  private CompletableFuture<OpResult> claimMoney(
      final String op, final PlayerId player, final JdbcJournal.MailboxRow row) {

    return CompletableFuture
        .supplyAsync(() -> {
          context.faults().at(CrashPoint.MONEY_CLAIMING_WRITTEN);
          return callProvider(() -> context.economy().deposit(player, row.amount()),
              CrashPoint.MONEY_PROVIDER_DONE);
        }, context.mainThread())
        .thenApplyAsync(outcome -> logEffect(op, outcome, CrashPoint.MONEY_EFFECT_LOGGED),
            context.effectThread())
        .thenApplyAsync(outcome -> switch (outcome) {
          case CONFIRMED -> {
            durably(c -> {
              context.journal().transition(c, op, State.PENDING, State.APPLIED, null, null, null, null, now());
              // Quantity 0, since money claims carry no item count.
              context.journal().finishClaim(c, row.id(), op, 0L, now());
              context.faults().at(CrashPoint.MONEY_IN_TRANSACTION);
              return null;
            });
            context.faults().at(CrashPoint.MONEY_COMMITTED);
            yield OpResult.done(op, null, 0);
          }
          case FAILED -> {
            durably(c -> {
              context.journal().transition(c, op, State.PENDING, State.ABORTED, null, null, null, null, now());
              context.journal().moveClaim(c, row.id(), op, "CLAIMING", "AVAILABLE", now());
              return null;
            });
            yield OpResult.rejected(op, OpResult.Reason.NOT_AVAILABLE);
          }
          case UNKNOWN -> {
            durably(c -> {
              context.journal().transition(c, op, State.PENDING, State.QUARANTINED, null, null, "VAULT_EXCEPTION", null, now());
              context.journal().moveClaim(c, row.id(), op, "CLAIMING", "QUARANTINED", now());
              return null;
            });
            yield OpResult.quarantined(op);
          }
        }, context.engineThread());
  }

  /**
   * Adds as many items as fit. For example, if the row holds 10 and fit returns 6, then 6 are
   * added, the marker holds 6, and the entry and finishClaim record 6, which the result reports.
   * An offline player or a full inventory gives 0. The entry is then aborted, the row goes back to
   * AVAILABLE, and the answer is INVENTORY_FULL.
   */
  private CompletableFuture<OpResult> claimItems(
      final String op, final PlayerId player, final JdbcJournal.MailboxRow row) {

    return CompletableFuture
        .supplyAsync(() -> {
          context.faults().at(CrashPoint.ITEM_CLAIMING_WRITTEN);
          // Only the part that fits is moved.
          final long n = context.inventory().isOnline(player)
              ? context.inventory().fit(player, row.template(), row.qty())
              : 0;
          if (n <= 0) {
            return 0L;
          }
          context.inventory().add(player, row.template(), n);
          // As in sell, the marker is saved before the journal commit, between the two fault
          // points.
          context.markers().put(player, op, n);
          context.faults().at(CrashPoint.ITEM_ADDED_UNSAVED);
          context.markers().save(player);
          context.faults().at(CrashPoint.ITEM_SAVED);
          return n;
        }, context.mainThread())
        .thenApplyAsync(n -> {
          // n is also 0 for an offline player, so that case is reported as INVENTORY_FULL too.
          if (n == 0) {
            durably(c -> {
              context.journal().transition(c, op, State.PENDING, State.ABORTED, null, null, null, null, now());
              context.journal().moveClaim(c, row.id(), op, "CLAIMING", "AVAILABLE", now());
              return null;
            });
            return OpResult.rejected(op, OpResult.Reason.INVENTORY_FULL);
          }
          durably(c -> {
            // The quantity actually moved is recorded on the entry.
            context.journal().transition(c, op, State.PENDING, State.APPLIED, null, n, null, null, now());
            // Records the claimed quantity on the mailbox row.
            context.journal().finishClaim(c, row.id(), op, n, now());
            context.faults().at(CrashPoint.ITEM_IN_TRANSACTION);
            return null;
          });
          context.faults().at(CrashPoint.ITEM_COMMITTED);
          return OpResult.done(op, null, n);
        }, context.engineThread())
        .thenApplyAsync(result -> {
          // Only a committed claim clears the marker; no marker exists on the INVENTORY_FULL path.
          if (result.status() == OpResult.Status.DONE) {
            context.markers().remove(player, op);
          }
          return result;
        }, context.mainThread());
  }

  // ---------------------------------------------------------------------------------------------
  // CANCEL
  // ---------------------------------------------------------------------------------------------

  public CompletableFuture<OpResult> cancel(final PlayerId player, final long orderId) {
    // Cancel writes no journal entry and creates no op id, so every result it returns carries a
    // null opId.
    if (safeMode.isActive()) {
      return CompletableFuture.completedFuture(OpResult.rejected(null, OpResult.Reason.SAFE_MODE));
    }
    // Not wrapped in guard; any exception from the engine or settlement fails the returned future.
    return CompletableFuture.supplyAsync(() -> {
      final CancelPlan probe;
      try {
        // The plan is used only to learn the owner and whether the order can be cancelled; an
        // IllegalStateException from planCancel becomes NOT_AVAILABLE.
        probe = context.engine().planCancel(orderId, OrderStatus.CANCELLED);
      } catch (final IllegalStateException e) {
        return OpResult.rejected(null, OpResult.Reason.NOT_AVAILABLE);
      }
      if (!probe.owner().equals(player)) {
        return OpResult.rejected(null, OpResult.Reason.NOT_OWNER);
      }
      // Reports the remaining quantity from the plan that settlement returns.
      final CancelPlan done = context.settlement().cancel(context.tx(), orderId, OrderStatus.CANCELLED);
      return OpResult.done(null, null, done.remaining());
    }, context.engineThread());
  }

  // ---------------------------------------------------------------------------------------------
  // EDIT
  // ---------------------------------------------------------------------------------------------

  /**
   * Changes the price and/or adds quantity at the same time.
   */
  public CompletableFuture<OpResult> edit(
      final PlayerId player, final long orderId, final Money newPrice, final long addQuantity) {

    final String op = UUID.randomUUID().toString();

    if (safeMode.isActive()) {
      return CompletableFuture.completedFuture(OpResult.rejected(op, OpResult.Reason.SAFE_MODE));
    }
    // Thrown synchronously rather than as a failed future, and only after the safe-mode check, so
    // a negative value in safe mode yields REJECTED(SAFE_MODE).
    if (addQuantity < 0) {
      throw new IllegalArgumentException("addQuantity must be >= 0");
    }

    // The inner stage returns a future; thenCompose(f -> f) flattens it so guard sees the final
    // result.
    return guard(op, CompletableFuture
        .supplyAsync(() -> {
          final var current = context.engine().activeOrder(orderId);
          if (current.isEmpty()) {
            return CompletableFuture.completedFuture(OpResult.rejected(op, OpResult.Reason.NOT_AVAILABLE));
          }
          final Order order = current.get();
          if (!order.owner().equals(player)) {
            return CompletableFuture.completedFuture(OpResult.rejected(op, OpResult.Reason.NOT_OWNER));
          }

          // The remaining quantity seen now goes into the spec as its expected remaining.
          final EditSpec spec = new EditSpec(player, order.template(), orderId, order.remaining(),
              newPrice, addQuantity);
          final long newQuantity = order.remaining() + addQuantity;

          // A buy withdraws only the money beyond the current escrow. With remaining 4, add 2, new
          // price 12 and escrow 40, need is 72 and extra is 32. With a new price of 5 and no added
          // quantity, need is 20, extra is zero, and the edit applies at once.
          if (order.side() == OrderSide.BUY) {
            final Money need = newPrice.times(newQuantity);
            final Money extra = need.compareTo(order.escrow()) > 0
                ? need.minus(order.escrow()) : Money.ZERO;
            return extra.minor() == 0
                ? editNow(op, spec)
                : editFundedByMoney(op, spec, extra, newQuantity);
          }
          // A sell order needs items only for added quantity; a price-only change applies at once.
          return addQuantity == 0
              ? editNow(op, spec)
              : editFundedByItems(op, spec);
        }, context.engineThread())
        .thenCompose(f -> f));
  }

  /**
   * Applies the edit in a durable transaction with no extra money, no items and no op id, so no
   * journal entry is written. applyEdit runs after the commit, and an edit that did not apply is
   * reported as ORDER_CHANGED.
   */
  private CompletableFuture<OpResult> editNow(final String op, final EditSpec spec) {
    final var r = durably(c -> context.settlement().editInTransaction(c, spec, Money.ZERO, 0L, null));
    context.settlement().applyEdit(r);
    return CompletableFuture.completedFuture(r.applied()
        ? OpResult.done(op, r.plan(), spec.expectedRemaining() + spec.addQuantity())
        : OpResult.rejected(op, OpResult.Reason.ORDER_CHANGED));
  }

  /**
   * Runs the buy protocol for the extra escrow only. The pending entry is typed BUY_CREATE, uses
   * buy's fault points and records the new total quantity with the extra amount. It is written
   * synchronously on the calling engine thread; withdraw, log and settle then follow
   * asynchronously.
   */
  private CompletableFuture<OpResult> editFundedByMoney(
      final String op, final EditSpec spec, final Money extra, final long newQuantity) {

    final PlayerId owner = spec.owner();

    // pending journal entry
    context.tx().inTransaction(c -> {
      context.journal().insertPending(c,
          JournalEntry.pending(op, Type.BUY_CREATE, owner, spec.template(),
              newQuantity, spec.newPrice(), extra, null, now()));
      return null;
    });
    context.faults().at(CrashPoint.BUY_PENDING_WRITTEN);

    // the provider call
    return CompletableFuture
        .supplyAsync(() -> callProvider(
            () -> context.economy().withdraw(owner, extra), CrashPoint.BUY_PROVIDER_DONE),
            context.mainThread())
        // the outcome is logged
        .thenApplyAsync(outcome -> logEffect(op, outcome,
            CrashPoint.BUY_EFFECT_LOGGED), context.effectThread())
        // commit, abort or quarantine
        .thenApplyAsync(outcome -> switch (outcome) {
          case CONFIRMED -> {
            final var r = durably(c -> {
              // Passes the withdrawn extra and the op id so settlement funds the edit from it.
              final var er = context.settlement().editInTransaction(c, spec, extra, 0L, op);
              context.journal().transition(c, op, State.PENDING, State.APPLIED,
                  er.applied() ? er.plan().incomingOrder().id() : null, null, null, null, now());
              context.faults().at(CrashPoint.BUY_IN_TRANSACTION);
              return er;
            });
            context.faults().at(CrashPoint.BUY_COMMITTED);
            context.settlement().applyEdit(r);
            yield r.applied()
                ? OpResult.done(op, r.plan(), newQuantity)
                : OpResult.rejected(op, OpResult.Reason.ORDER_CHANGED);
          }
          case FAILED -> {
            transition(op, State.ABORTED, null);
            yield OpResult.rejected(op, OpResult.Reason.INSUFFICIENT_FUNDS);
          }
          case UNKNOWN -> {
            transition(op, State.QUARANTINED, "VAULT_EXCEPTION");
            yield OpResult.quarantined(op);
          }
        }, context.engineThread());
  }

  /**
   * Runs the sell protocol for the added quantity only. A pending SELL_CREATE entry with add as
   * its quantity is written synchronously. Items are then removed and the marker saved on the main
   * thread. The edit is settled on the engine thread with add as item funding, and the marker is
   * cleared on the main thread.
   */
  private CompletableFuture<OpResult> editFundedByItems(final String op, final EditSpec spec) {
    final PlayerId owner = spec.owner();
    final long add = spec.addQuantity();

    context.tx().inTransaction(c -> {
      context.journal().insertPending(c,
          JournalEntry.pending(op, Type.SELL_CREATE, owner, spec.template(),
              add, spec.newPrice(), null, null, now()));
      return null;
    });
    context.faults().at(CrashPoint.SELL_PENDING_WRITTEN);

    return CompletableFuture
        .supplyAsync(() -> {
          if (!context.inventory().remove(owner, spec.template(), add)) {
            return false;
          }
          context.markers().put(owner, op, add);
          context.faults().at(CrashPoint.SELL_REMOVED_UNSAVED);
          context.markers().save(owner);
          context.faults().at(CrashPoint.SELL_SAVED);
          return true;
        }, context.mainThread())
        .thenApplyAsync(removed -> {
          if (!removed) {
            transition(op, State.ABORTED, null);
            return OpResult.rejected(op, OpResult.Reason.NOT_ENOUGH_ITEMS);
          }
          final var r = durably(c -> {
            final var er = context.settlement().editInTransaction(c, spec, Money.ZERO, add, op);
            context.journal().transition(c, op, State.PENDING, State.APPLIED,
                er.applied() ? er.plan().incomingOrder().id() : null, null, null, null, now());
            context.faults().at(CrashPoint.SELL_IN_TRANSACTION);
            return er;
          });
          context.faults().at(CrashPoint.SELL_COMMITTED);
          context.settlement().applyEdit(r);
          return r.applied()
              ? OpResult.done(op, r.plan(), spec.expectedRemaining() + add)
              : OpResult.rejected(op, OpResult.Reason.ORDER_CHANGED);
        }, context.engineThread())
        .thenApplyAsync(result -> {
          // When the items could not be removed, no marker was put.
          if (result.reason() != OpResult.Reason.NOT_ENOUGH_ITEMS) {
            context.markers().remove(owner, op);
          }
          return result;
        }, context.mainThread());
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers
  // ---------------------------------------------------------------------------------------------

  /**
   * Runs the work in a transaction, retrying storage failures with backoff. When every attempt
   * fails, safe mode is entered.
   */
  private <T> T durably(final TransactionRunner.SqlWork<T> work) {
    // Makes up to four attempts: the first, then retries after 200, 500 and 1000 ms, so at most
    // 1700 ms of waiting, with no wait after the last failure. For example, failures on the first
    // two attempts and success on the third return after 700 ms.
    StorageException last = null;
    for (int attempt = 0; attempt <= RETRY_DELAYS.length; attempt++) {
      // StaleStateException is assigned to last, so it is a StorageException subtype and its catch
      // must come first.
      try {
        return context.tx().inTransaction(work);
      } catch (final StaleStateException e) {
        // Stale state on the first attempt is a conflict, not a transient fault.
        if (attempt == 0) {
          throw e;   // hand it straight through
        }
        // Stale state on a retry ends the loop at once and, like exhausted retries, enters safe
        // mode.
        last = e;
        break;   // stale after a failed attempt: stop retrying
      } catch (final StorageException e) {
        last = e;
        if (attempt < RETRY_DELAYS.length) {
          sleeper.sleep(RETRY_DELAYS[attempt]);
        }
      }
    }
    // last is non-null here, since the loop ends without returning only after catching a failure.
    safeMode.enter("write failed after retries: " + last.getMessage());
    // safe mode is tripped; the CALLER converts this into REJECTED(SAFE_MODE)
    throw new SafeModeTripped(last);
  }

  /**
   * Maps a SafeModeTripped failure anywhere in the chain to REJECTED(SAFE_MODE) carrying the op
   * id; every other failure still fails the future.
   */
  private CompletableFuture<OpResult> guard(
      final String op, final CompletableFuture<OpResult> chain) {

    return chain.exceptionally(t -> {
      // Unwraps one CompletionException layer so SafeModeTripped is found whether thrown directly
      // or wrapped by an async stage.
      final Throwable cause = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
      if (cause instanceof SafeModeTripped) {
        return OpResult.rejected(op, OpResult.Reason.SAFE_MODE);
      }
      // Other failures propagate, wrapped in CompletionException if not already.
      if (t instanceof CompletionException ce) {
        throw ce;
      }
      throw new CompletionException(t);
    });
  }

  /**
   * Calls the economy provider once. A runtime exception from the call makes the outcome
   * {@code UNKNOWN} rather than {@code FAILED}.
   */
  private EffectLog.Outcome callProvider(
      final Supplier<EconomyGateway.EconomyResult> call,
      final CrashPoint after) {

    EffectLog.Outcome outcome;
    try {
      // A true success flag gives CONFIRMED and a false one FAILED; an Error is not caught and
      // fails the stage.
      outcome = call.get().success() ? EffectLog.Outcome.CONFIRMED : EffectLog.Outcome.FAILED;
    } catch (final RuntimeException e) {
      outcome = EffectLog.Outcome.UNKNOWN;
    }
    // Reached whether the call returned or threw.
    context.faults().at(after);   // fault point after the call
    return outcome;
  }

  /** Appends the outcome to the effect log. */
  private EffectLog.Outcome logEffect(
      final String op, final EffectLog.Outcome outcome, final CrashPoint after) {

    // Appended on the effect thread before any journal transition for the op.
    context.effects().append(op, outcome);
    context.faults().at(after);
    return outcome;
  }

  /**
   * Moves the op's entry from PENDING to the given state with an optional reason, through durably,
   * so exhausted retries enter safe mode here too.
   */
  private void transition(final String op, final State to, final String reason) {
    durably(c -> {
      context.journal().transition(c, op, State.PENDING, to, null, null, reason, null, now());
      return null;
    });
  }

  /**
   * All journal timestamps come from the context clock, in milliseconds.
   */
  private long now() {
    return context.clock().millis();
  }

  /**
   * On interrupt it restores the flag and returns early; later Thread.sleep calls then throw at
   * once, so the remaining retries run without waiting.
   */
  private static void sleepQuietly(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @FunctionalInterface
  public interface Sleeper {
    void sleep(long millis);
  }

  /**
   * Thrown only by durably after entering safe mode; guard turns it into REJECTED(SAFE_MODE).
   */
  private static final class SafeModeTripped extends RuntimeException {
    SafeModeTripped(final Throwable cause) {
      super(cause);
    }
  }
}
