/*
 * Places, edits, cancels and replays orders in two steps: a database step writes order rows,
 * trades, credits, events and notifications on the given Connection while only planning matches on
 * the engine, and an in-memory step applies those plans to the engine. The public entry points run
 * the database step through TransactionRunner.inTransaction and touch the engine only after that
 * call returns, so the heap follows what was written. persistPlan is shared by placement, edit and
 * startup replay. Because plans are computed from the engine's current book, the engine and the
 * ledger must describe the same state.
 */
package com.fendavel.market.core.settlement;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.NewOrder;
import com.fendavel.market.core.domain.Order;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.engine.BookReplayer;
import com.fendavel.market.core.engine.CancelPlan;
import com.fendavel.market.core.engine.Fill;
import com.fendavel.market.core.engine.MatchPlan;
import com.fendavel.market.core.engine.MatchingEngine;
import com.fendavel.market.core.service.Fees;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.core.storage.jdbc.TransactionRunner;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.List;
import java.util.Optional;

/**
 * Orchestra piazzamento, modifica e cancellazione degli ordini, tenendo
 * separate le fasi.
 *
 * <p><b>Transazionale</b> ({@code placeInTransaction} / {@code editInTransaction}):
 * scrive sul {@link Connection} ricevuto e calcola il piano sull'engine senza
 * applicarlo.
 * <p><b>In memoria</b> ({@code applyCommitted} / {@code applyEdit}): non tocca
 * il DB, va chiamata dopo il commit.
 */
public final class SettlementService {

    /**
     * Source of every plan; it is mutated only through apply and applyCancel, after the database
     * step has returned.
     */
    private final MatchingEngine engine;
    private final JdbcLedger ledger;
    private final Clock clock;

    public SettlementService(MatchingEngine engine, JdbcLedger ledger, Clock clock) {
        this.engine = engine;
        this.ledger = ledger;
        this.clock = clock;
    }

    /** Piazzamento completo: fase transazionale, poi applicazione all'engine. */
    public MatchPlan place(TransactionRunner tx, NewOrder spec, String originOpId) {
        // applyCommitted runs only once inTransaction has returned the plan, so the engine never
        // sees a plan whose rows were not written.
        MatchPlan plan = tx.inTransaction(c -> placeInTransaction(c, spec, originOpId));
        applyCommitted(plan, spec);
        return plan;
    }

    /**
     * Il ramo DB di un piazzamento: persiste l'ordine (cattura l'id e il
     * sequence), calcola il piano d'abbinamento con {@link MatchingEngine#plan}
     * e fa persistere quel piano. Niente {@code apply} sull'engine qui dentro.
     *
     * <p>Se l'ordine è {@code IOC}, il residuo non abbinato viene chiuso nello
     * stesso commit.
     */
    public MatchPlan placeInTransaction(Connection c, NewOrder spec, String originOpId) throws SQLException {
        // One timestamp is reused for the insert, the fills and the IOC close, so every row of
        // this placement carries the same time.
        long now = clock.millis();
        // The insert comes first because the id and seq of the new row are needed to build the
        // Order the engine plans on.
        JdbcLedger.InsertedOrder row = ledger.insertOrder(c, spec, originOpId, now);
        Order order = Order.create(row.id(), spec.owner(), spec.side(), spec.template(),
                spec.unitPrice(), spec.quantity(), row.seq(), spec.expiresAt());
        MatchPlan plan = engine.plan(order);
        // With notifyIncoming false, persistPlan notifies only the resting counterparty, so an IOC
        // owner gets no trade notifications.
        persistPlan(c, plan, now, !spec.immediateOrCancel());
        if (spec.immediateOrCancel()) {
            // Un IOC non può riposare: ciò che non è stato consumato si chiude come
            // CANCELLED (escrow/items restituiti all'owner + evento).
            persistUnfilled(c, plan, now);
        }
        return plan;
    }

    /**
     * Il ramo heap di un piazzamento: applica il piano già persistito con
     * {@link #placeInTransaction}. Per un {@code IOC} rimasto {@code ACTIVE}
     * nell'engine, il residuo viene cancellato anche in memoria.
     */
    public void applyCommitted(MatchPlan plan, NewOrder spec) {
        engine.apply(plan);
        Order incoming = plan.incomingOrder();
        if (spec.immediateOrCancel() && incoming.status() == OrderStatus.ACTIVE) {
            // The IOC remainder was already closed in the database; this cancel only removes it
            // from the in-memory book.
            engine.applyCancel(engine.planCancel(incoming.id(), OrderStatus.CANCELLED));
        }
    }

    /** Ciò che l'utente vuole modificare di un ordine. */
    public record EditSpec(PlayerId owner, TemplateId template, long orderId,
                           long expectedRemaining, Money newPrice, long addQuantity) {}

    /**
     * Risultato di un edit. {@code applied} vero se la sostituzione è avvenuta
     * (con {@code replaced} e {@code plan}); altrimenti nulla è cambiato nel
     * libro e {@code moneyRefund}/{@code itemRefund} sono quanto restituito al
     * giocatore.
     */
    public record EditResult(boolean applied, CancelPlan replaced, MatchPlan plan,
                             Money moneyRefund, long itemRefund) {}

    /** Edit completo: fase transazionale, poi {@link #applyEdit}. */
    public EditResult edit(TransactionRunner tx, EditSpec spec, Money fundedMoney, long fundedItems, String originOpId) {
        // Same order as place: the transaction first, then applyEdit with its result.
        EditResult result = tx.inTransaction(c ->
                editInTransaction(c, spec, fundedMoney, fundedItems, originOpId));
        applyEdit(result);
        return result;
    }

    /**
     * Il ramo DB di un edit, con due esiti:
     *
     * <ul>
     *   <li><b>Sostituzione</b> (ordine ancora attivo e invariato, finanziamento
     *       sufficiente): l'ordine è cancellato e sostituito da uno nuovo al
     *       prezzo e alla quantità nuovi, con matching e persistenza.</li>
     *   <li><b>Rifiuto</b>: il libro non si tocca e quanto versato
     *       ({@code fundedMoney}/{@code fundedItems}) torna all'owner.</li>
     * </ul>
     *
     * <p>Chiamare {@link #applyEdit} dopo il commit.
     */
    public EditResult editInTransaction(Connection c, EditSpec spec, Money fundedMoney, long fundedItems,
                                        String originOpId) throws SQLException {
        long now = clock.millis();
        Optional<Order> current = engine.activeOrder(spec.orderId());
        // The cancel is only planned here; applyEdit applies it to the engine after commit.
        CancelPlan cancel = current.isPresent()
                ? engine.planCancel(spec.orderId(), OrderStatus.CANCELLED) : null;
        // For example, expectedRemaining 5 plus addQuantity 3 gives 8, and a new price of 10 needs
        // 80 of escrow.
        long newQuantity = spec.expectedRemaining() + spec.addQuantity();
        Money need = spec.newPrice().times(newQuantity);
        // A missing order, a different owner or template, or any fill since the client read
        // remaining 5 rejects the edit.
        boolean still = cancel != null && cancel.owner().equals(spec.owner())
                && cancel.template().equals(spec.template())
                && cancel.remaining() == spec.expectedRemaining();
        // SELL must add exactly addQuantity items and no money. BUY must add no items, and the old
        // escrow plus new money must cover need: a refund of 50 plus 40 funded is 90, which covers
        // 80.
        boolean funded = cancel != null && (cancel.side() == OrderSide.SELL
                ? fundedItems == spec.addQuantity() && fundedMoney.minor() == 0
                : fundedItems == 0
                        && cancel.refundMoney().plus(fundedMoney).compareTo(need) >= 0);

        if (still && funded) {
            // Sostituzione: chiude l'ordine attivo e ne inserisce uno nuovo.
            ledger.closeOrder(c, spec.orderId(), OrderStatus.CANCELLED, cancel.refundMoney(),
                    cancel.remaining(), now);
            ledger.event(c, spec.orderId(), "CANCELLED", cancel.remaining(), null, now);
            // Money left beyond the new escrow goes back to the buyer: 50 + 40 - 80 = 10. SELL
            // keeps no money escrow, so its leftover is zero.
            Money leftover = cancel.side() == OrderSide.BUY
                    ? cancel.refundMoney().plus(fundedMoney).minus(need) : Money.ZERO;
            if (leftover.minor() > 0) {
                ledger.credit(c, JdbcLedger.Credit.money(spec.owner(), leftover, "EDIT_REFUND", "ORDER",
                        Long.toString(spec.orderId())), now);
            }
            // The replacement keeps the old order's expiry and takes the seller tax rate stored
            // for the old order.
            NewOrder replacement = new NewOrder(spec.owner(), cancel.side(), spec.template(),
                    spec.newPrice(), newQuantity, current.get().expiresAt())
                    .withFees(ledger.sellerTaxBps(c, spec.orderId()), Money.ZERO);
            // The replacement gets a fresh id and seq from the insert instead of reusing the old
            // order's.
            JdbcLedger.InsertedOrder row = ledger.insertOrder(c, replacement, originOpId, now);
            Order order = Order.create(row.id(), spec.owner(), cancel.side(), spec.template(),
                    spec.newPrice(), newQuantity, row.seq(), replacement.expiresAt());
            MatchPlan plan = engine.plan(order);
            // notifyIncoming is true, so both sides of each fill are notified.
            persistPlan(c, plan, now, true);
            // moneyRefund here is only the leftover; items are never returned on a successful
            // edit.
            return new EditResult(true, cancel, plan, leftover, 0);
        } else {
            // Rifiuto: non si tocca il libro; all'owner si restituisce quanto versato.
            String ref = Long.toString(spec.orderId());
            // On rejection the planned cancel is dropped and exactly what was funded is credited
            // back, money and items separately, each only when positive.
            if (fundedMoney.minor() > 0) {
                ledger.credit(c, JdbcLedger.Credit.money(spec.owner(), fundedMoney, "EDIT_REFUND", "ORDER", ref), now);
            }
            if (fundedItems > 0) {
                ledger.credit(c, JdbcLedger.Credit.items(spec.owner(), spec.template(), fundedItems,
                        "EDIT_REFUND", "ORDER", ref), now);
            }
            return new EditResult(false, null, null, fundedMoney, fundedItems);
        }
    }

    /** Aggiorna l'heap dopo che il commit è andato: o la sostituzione, o niente
     *  (l'edit rifiutato non tocca il libro). */
    public void applyEdit(EditResult result) {
        if (result.applied()) {
            // The old order leaves the heap before the replacement plan is applied, in the same
            // order as the database step closed it and inserted the new one.
            engine.applyCancel(result.replaced());
            engine.apply(result.plan());
        }
    }

    /** Chiude come CANCELLED ciò che di un IOC non ha trovato controparte. */
    private void persistUnfilled(Connection c, MatchPlan plan, long now) throws SQLException {
        Order incoming = plan.incomingOrder();
        // For example, 10 remaining before with fills of 4 and 3 leaves 3 unmatched.
        long filled = plan.fills().stream().mapToLong(Fill::quantity).sum();
        long remaining = plan.incomingRemainingBefore() - filled;
        if (remaining <= 0) {
            return; // tutto consumato: niente da rifondere
        }
        boolean buy = incoming.side() == OrderSide.BUY;
        // A BUY at 25 with 3 unmatched returns 75 of escrow; a SELL has no money escrow and gets
        // its 3 items back.
        Money escrow = buy ? incoming.unitPrice().times(remaining) : Money.ZERO;
        String ref = Long.toString(incoming.id());
        ledger.closeOrder(c, incoming.id(), OrderStatus.CANCELLED, escrow, remaining, now);
        if (buy) {
            ledger.credit(c, JdbcLedger.Credit.money(incoming.owner(), escrow, "UNFILLED_REFUND", "ORDER", ref), now);
        } else {
            ledger.credit(c, JdbcLedger.Credit.items(incoming.owner(), incoming.template(), remaining,
                    "UNFILLED_REFUND", "ORDER", ref), now);
        }
        ledger.event(c, incoming.id(), "CANCELLED", remaining, null, now);
    }

    /** Cancella o fa scadere un ordine (storia + refund + notifica, poi heap). */
    public CancelPlan cancel(TransactionRunner tx, long orderId, OrderStatus finalStatus) {
        // The plan is taken from the engine before the transaction and applied only after it
        // returns.
        CancelPlan plan = engine.planCancel(orderId, finalStatus);
        tx.inTransaction(c -> {
            persistCancel(c, plan, clock.millis());
            return null;
        });
        engine.applyCancel(plan);
        return plan;
    }

    /** Bootstrap: ricarica gli ordini attivi, ricostruisce il libro e persiste
     *  gli abbinamenti emersi dal replay. */
    public List<MatchPlan> loadAndReplay(TransactionRunner tx) {
        // Active orders are read in one transaction, the book is rebuilt in memory outside it, and
        // any crossings are persisted in a second one.
        List<Order> active = tx.inTransaction(ledger::loadActiveOrders);
        List<MatchPlan> plans = BookReplayer.rebuild(engine, active);
        // Only plans that produced fills need writing, and only those are returned.
        List<MatchPlan> withFills = plans.stream().filter(p -> !p.fills().isEmpty()).toList();
        if (!withFills.isEmpty()) {
            tx.inTransaction(c -> {
                long now = clock.millis();
                for (MatchPlan plan : withFills) {
                    persistPlan(c, plan, now, true);
                }
                return null;
            });
        }
        return withFills;
    }

    /* --- persistenza del piano (place, edit, replay) --- */

    private void persistPlan(Connection c, MatchPlan plan, long now, boolean notifyIncoming) throws SQLException {
        // The incoming remainder is tracked locally and reduced after each fill, while the resting
        // remainder is read from a list indexed in step with the fills.
        long incomingRemaining = plan.incomingRemainingBefore();
        for (int i = 0; i < plan.fills().size(); i++) {
            Fill fill = plan.fills().get(i);
            long q = fill.quantity();
            // The boolean from applyFill chooses between the FILLED and FILLED_PART events below.
            boolean restingFilled = ledger.applyFill(c, fill.restingOrderId(), q,
                    plan.restingRemainingBefore().get(i), now);
            boolean incomingFilled = ledger.applyFill(c, fill.incomingOrderId(), q, incomingRemaining, now);
            incomingRemaining -= q;

            // Tax is charged on the fill total at the rate stored for the sell order, whichever
            // side was incoming.
            Money tax = Fees.tax(fill.total(), ledger.sellerTaxBps(c, fill.sellOrderId()));
            long tradeId = ledger.insertTrade(c, fill, tax, now);
            String ref = Long.toString(tradeId);

            ledger.event(c, fill.restingOrderId(), restingFilled ? "FILLED" : "FILLED_PART", q, tradeId, now);
            ledger.event(c, fill.incomingOrderId(), incomingFilled ? "FILLED" : "FILLED_PART", q, tradeId, now);

            // The buyer always receives the items; the seller gets total minus tax, and only when
            // that is positive.
            ledger.credit(c, JdbcLedger.Credit.items(fill.buyer(), fill.template(), q, "TRADE_ITEM", "TRADE", ref), now);
            Money net = fill.total().minus(tax);
            if (net.minor() > 0) {
                ledger.credit(c, JdbcLedger.Credit.money(fill.seller(), net, "TRADE_MONEY", "TRADE", ref), now);
            }
            // Miglioramento di prezzo: la parte dell'escrow non spesa al prezzo
            // d'esecuzione torna al buyer.
            Money improvement = fill.priceImprovement();
            if (improvement.minor() > 0) {
                ledger.credit(c, JdbcLedger.Credit.money(fill.buyer(), improvement, "PRICE_IMPROVEMENT", "TRADE", ref), now);
            }

            long template = fill.template().value();
            // When notifyIncoming is false, only the resting side is told: the seller if the
            // incoming order bought, the buyer if it sold.
            boolean incomingBuys = fill.buyOrderId() == fill.incomingOrderId();
            if (notifyIncoming || incomingBuys) {
                if (tax.minor() > 0) {
                    ledger.notify(c, fill.seller(), "notify.trade.sold-taxed", now, template, q, fill.price().minor(), tax.minor());
                } else {
                    ledger.notify(c, fill.seller(), "notify.trade.sold", now, template, q, fill.price().minor());
                }
            }
            if (notifyIncoming || !incomingBuys) {
                ledger.notify(c, fill.buyer(), "notify.trade.bought", now, template, q, fill.price().minor());
            }
        }
    }

    private void persistCancel(Connection c, CancelPlan plan, long now) throws SQLException {
        // Any status other than EXPIRED takes the cancel reason, event and notification.
        boolean expired = plan.finalStatus() == OrderStatus.EXPIRED;
        String reason = expired ? "EXPIRE_REFUND" : "CANCEL_REFUND";
        String ref = Long.toString(plan.orderId());

        // The order is closed before the refunds are credited, all on the same connection and
        // timestamp.
        ledger.closeOrder(c, plan.orderId(), plan.finalStatus(), plan.refundMoney(), plan.remaining(), now);
        if (plan.refundMoney().minor() > 0) {
            ledger.credit(c, JdbcLedger.Credit.money(plan.owner(), plan.refundMoney(), reason, "ORDER", ref), now);
        }
        if (plan.refundItems() > 0) {
            ledger.credit(c, JdbcLedger.Credit.items(plan.owner(), plan.template(), plan.refundItems(), reason, "ORDER", ref), now);
        }
        ledger.event(c, plan.orderId(), expired ? "EXPIRED" : "CANCELLED", plan.remaining(), null, now);
        // The owner is always notified, with the template and the quantity still open at close.
        ledger.notify(c, plan.owner(),
                expired ? "notify.order.expired" : "notify.order.cancelled",
                now, plan.template().value(), plan.remaining());
    }
}
