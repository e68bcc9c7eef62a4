/*
 * Settles journal intents left PENDING after a crash and marks each one RECOVERED, ABORTED or
 * QUARANTINED. recoverAtStartup handles buys and money claims using the effect-log outcomes the
 * caller supplies, then replays stored fills and prunes the effect log. reconcilePlayer handles
 * sells and item claims using the player's marker map, and returns the markers the caller should
 * drop. resolve lets an operator close a QUARANTINED entry. Each entry's transition, mailbox move
 * and ledger writes run inside one transaction call.
 */
package com.fendavel.market.core.recovery;

import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.effect.EffectLog;
import com.fendavel.market.core.journal.JournalEntry;
import com.fendavel.market.core.market.MarketContext;
import com.fendavel.market.core.storage.StaleStateException;
import com.fendavel.market.core.storage.jdbc.JdbcJournal;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Crash-recovery: reconcilia los intents PENDING del journal con el {@code effect_log}
 * y con los marcadores de los jugadores.
 *
 *   * PENDING confirmado  ->  RECOVERED
 *   * PENDING fallido     ->  ABORTED
 *   * PENDING desconocido ->  QUARANTINED (revisión manual)
 *
 * Startup (recoverAtStartup) + reconciliación de marcadores de jugador (reconcilePlayer)
 * + resolución manual de cuarentenas (resolve).
 */
public final class RecoveryService {
    /**
     * Context passed to the constructor; the journal, ledger, effect log, settlement, transaction
     * runner and clock are all reached through it.
     */
    private final MarketContext context;

    /** Reporte del recovery al arranque. */
    public record StartupReport(int recovered, int aborted, int quarantined, int replayedFills) {
    }

    /**
     * Reporte de reconcilePlayer: orphanMarkers = marcadores sin entrada de journal;
     * removeMarkers = claves a retirar del marcador.
     */
    public record ReconcileReport(Set<String> removeMarkers, Set<String> orphanMarkers,
                                  int recovered, int aborted, int quarantined) {
    }

    public RecoveryService(MarketContext context) {
        this.context = context;
    }

    /** Reconcilia los intents PENDING al arranque contra los resultados del effect_log. */
    public StartupReport recoverAtStartup(Map<String, EffectLog.Outcome> effectOutcomes) {
        int recovered = 0, aborted = 0, quarantined = 0;
        // The PENDING list is read in its own transaction, and each entry is then settled in a
        // separate transaction.
        List<JournalEntry> pending = context.tx().inTransaction(
                c -> context.journal().byState(c, JournalEntry.State.PENDING));
        for (JournalEntry e : pending) {
            // Solo BUY_CREATE y CLAIM_MONEY dependen del proveedor de economía; el resto lo
            // resuelve reconcilePlayer a partir de los marcadores.
            if (e.type() != JournalEntry.Type.BUY_CREATE && e.type() != JournalEntry.Type.CLAIM_MONEY) {
                continue;
            }
            // Outcomes are keyed by opId; an op with no entry yields null and ends up in the
            // quarantine branch.
            EffectLog.Outcome out = effectOutcomes.get(e.opId());
            if (out == EffectLog.Outcome.CONFIRMED) {
                context.tx().inTransaction(c -> {
                    context.journal().transition(c, e.opId(), JournalEntry.State.PENDING,
                            JournalEntry.State.RECOVERED, null, null, null, null, now());
                    // A confirmed BUY_CREATE credits the entry's amount to the player as
                    // RECOVERY_REFUND, tied to the opId, and sends a notice carrying the amount in
                    // minor units.
                    if (e.type() == JournalEntry.Type.BUY_CREATE) {
                        context.ledger().credit(c, JdbcLedger.Credit.money(e.player(), e.amount(),
                                "RECOVERY_REFUND", "JOURNAL", e.opId()), now()); // dinero de vuelta al comprador
                        context.ledger().notify(c, e.player(), "notify.recovery.refund", now(), e.amount().minor());
                    } else { // CLAIM_MONEY confirmado: cerrar el claim
                        // A confirmed money claim finishes its mailbox claim with quantity 0.
                        context.journal().finishClaim(c, e.mailboxId(), e.opId(), 0L, now());
                    }
                    return null;
                });
                recovered++;
            } else if (out == EffectLog.Outcome.FAILED) {
                context.tx().inTransaction(c -> {
                    context.journal().transition(c, e.opId(), JournalEntry.State.PENDING,
                            JournalEntry.State.ABORTED, null, null, null, null, now());
                    // Only CLAIM_MONEY holds a mailbox, and moving it from CLAIMING back to
                    // AVAILABLE lets the player claim again; a failed BUY_CREATE only records
                    // ABORTED.
                    if (e.type() == JournalEntry.Type.CLAIM_MONEY) { // crédito rechazado -> liberar el claim para reintentar
                        context.journal().moveClaim(c, e.mailboxId(), e.opId(), "CLAIMING", "AVAILABLE", now());
                    }
                    return null;
                });
                aborted++;
            } else { // UNKNOWN o sin registro: revisión humana
                // UNKNOWN is tagged VAULT_EXCEPTION; any other value, including a missing outcome,
                // is tagged VAULT_OUTCOME_UNKNOWN.
                String code = out == EffectLog.Outcome.UNKNOWN ? "VAULT_EXCEPTION" : "VAULT_OUTCOME_UNKNOWN";
                context.tx().inTransaction(c -> {
                    context.journal().transition(c, e.opId(), JournalEntry.State.PENDING,
                            JournalEntry.State.QUARANTINED, null, null, code, null, now());
                    if (e.type() == JournalEntry.Type.CLAIM_MONEY) { // claim en revisión; nada re-acreditado
                        context.journal().moveClaim(c, e.mailboxId(), e.opId(), "CLAIMING", "QUARANTINED", now());
                    }
                    // Both entry types send the player a review notice.
                    context.ledger().notify(c, e.player(), "notify.recovery.review", now());
                    return null;
                });
                quarantined++;
            }
        }
        // Reproducir los fills persistidos para rehidratar el estado en memoria.
        int replayed = context.settlement().loadAndReplay(context.tx()).stream().mapToInt(p -> p.fills().size()).sum();
        // Compaction runs last, so entries that were just moved out of PENDING are no longer kept
        // and their effect-log keys can be dropped.
        compactEffectLog();
        return new StartupReport(recovered, aborted, quarantined, replayed);
    }

    /** Poda el {@code effect_log}: conserva las claves de entradas PENDING (por reconciliar)
     *  y QUARANTINED (decisión humana pendiente) y descarta el resto. */
    private void compactEffectLog() {
        Set<String> keep = new HashSet<>();
        context.tx().inTransaction(c -> {
            context.journal().byState(c, JournalEntry.State.PENDING).forEach(e -> keep.add(e.opId()));
            context.journal().byState(c, JournalEntry.State.QUARANTINED).forEach(e -> keep.add(e.opId()));
            return null;
        });
        context.effects().compact(keep);
    }

    /** Marcadores -> BD: decide cada opId por su journal y devuelve las claves a retirar
     *  del marcador del jugador y las huérfanas sin entrada de journal. El caller aplica
     *  el set de remove. */
    public ReconcileReport reconcilePlayer(PlayerId player, Map<String, Long> markers) {
        Set<String> remove = new HashSet<>();
        Set<String> orphans = new HashSet<>();
        // An array is used because the transaction lambda cannot assign captured locals; the
        // results 0, 1 and 2 from the reconcile methods index it directly.
        int[] counts = new int[3]; // [0]=recovered [1]=aborted [2]=quarantined
        List<JournalEntry> pending = context.tx().inTransaction(c -> context.journal().pendingForPlayer(c, player));
        Set<String> seen = new HashSet<>();
        for (JournalEntry e : pending) {
            // Solo SELL_CREATE y CLAIM_ITEM tienen marcador; BUY_CREATE y CLAIM_MONEY los
            // resuelve el recovery de arranque.
            if (e.type() != JournalEntry.Type.SELL_CREATE && e.type() != JournalEntry.Type.CLAIM_ITEM) {
                continue;
            }
            // Only sell and item-claim ops go into seen; a marker for a buy or money-claim op is
            // checked in the second loop instead.
            seen.add(e.opId());
            // Null when the player has no marker for this op, which both reconcile methods turn
            // into ABORTED.
            Long v = markers.get(e.opId());
            context.tx().inTransaction(c -> {
                int outcome = e.type() == JournalEntry.Type.SELL_CREATE
                        ? reconcileSell(c, e, v) : reconcileClaimItem(c, e, v);
                counts[outcome]++;
                // Only a recovered entry queues its marker for removal; aborted entries had no
                // marker, and quarantined ones keep theirs for review.
                if (outcome == 0 && v != null) remove.add(e.opId()); // resuelta: retirar marcador
                return null; // quarantined (2): CONSERVA el marcador
            });
        }
        // Marcadores sin intent PENDING: si la entrada es terminal, el marcador es obsoleto y
        // se retira; si no hay entrada, se reporta como huérfano y se conserva.
        for (String opId : markers.keySet()) {
            if (seen.contains(opId)) continue;
            // Each lookup runs in its own transaction; an entry whose state is not terminal leaves
            // the marker untouched and unreported.
            Optional<JournalEntry> row = context.tx().inTransaction(c -> context.journal().find(c, opId));
            if (row.isEmpty()) {
                orphans.add(opId);
            } else if (row.get().state().isTerminal()) {
                remove.add(opId);
            }
        }
        return new ReconcileReport(remove, orphans, counts[0], counts[1], counts[2]);
    }

    /** Decide un SELL_CREATE pendiente. Devuelve 0 resuelta | 1 abortada | 2 cuarentena. */
    private int reconcileSell(Connection c, JournalEntry e, Long v) throws SQLException {
        if (v == null) { // sin marcador: se aborta
            context.journal().transition(c, e.opId(), JournalEntry.State.PENDING, JournalEntry.State.ABORTED,
                    null, null, null, null, now());
            return 1;
        }
        // Example: with intent qty 10 and a marker of 4, 4 items are credited back as
        // RECOVERY_REFUND and 4 is recorded on the journal row; a marker of 0, a negative value or
        // 12 falls through to quarantine.
        if (v > 0 && v <= e.qty()) { // cantidad marcada válida: devolver los items
            context.journal().transition(c, e.opId(), JournalEntry.State.PENDING, JournalEntry.State.RECOVERED,
                    null, v, null, null, now());
            context.ledger().credit(c, JdbcLedger.Credit.items(e.player(), e.template(), v,
                    "RECOVERY_REFUND", "JOURNAL", e.opId()), now());
            context.ledger().notify(c, e.player(), "notify.recovery.items", now(),
                    e.template().value(), v);
            return 0;
        }
        // The marker value is kept on the QUARANTINED row next to ITEM_INCONSISTENT, so an
        // operator can see what the marker held.
        context.journal().transition(c, e.opId(), JournalEntry.State.PENDING, JournalEntry.State.QUARANTINED,
                null, null, "ITEM_INCONSISTENT", v, now()); // inconsistente (no devolver a ciegas)
        return 2;
    }

    /** Decide un CLAIM_ITEM pendiente. Devuelve 0 resuelta | 1 abortada | 2 cuarentena. */
    private int reconcileClaimItem(Connection c, JournalEntry e, Long v) throws SQLException {
        Optional<JdbcJournal.MailboxRow> mailbox = context.journal().mailbox(c, e.mailboxId());
        // True only when the mailbox exists, is CLAIMING and names this op as claimant; only then
        // does this method move or finish that mailbox.
        boolean claimingByOp = mailbox.isPresent() && "CLAIMING".equals(mailbox.get().status())
                && e.opId().equals(mailbox.get().claimOpId()); // ESTE op tiene el claim
        if (v == null) { // sin marcador: se aborta
            context.journal().transition(c, e.opId(), JournalEntry.State.PENDING, JournalEntry.State.ABORTED,
                    null, null, null, null, now());
            if (claimingByOp) context.journal().moveClaim(c, e.mailboxId(), e.opId(), "CLAIMING", "AVAILABLE", now());
            return 1; // el mailbox vuelve a ser reclamable
        }
        // Example: intent qty 5, marker 3 and a mailbox claimed by this op with qty 3 recover and
        // finish the claim with 3; the same case with mailbox qty 2 is quarantined.
        if (v > 0 && v <= e.qty() && claimingByOp && mailbox.get().qty() >= v) { // cantidad válida y claim propio
            context.journal().transition(c, e.opId(), JournalEntry.State.PENDING, JournalEntry.State.RECOVERED,
                    null, v, null, null, now());
            context.journal().finishClaim(c, e.mailboxId(), e.opId(), v, now());
            return 0;
        }
        context.journal().transition(c, e.opId(), JournalEntry.State.PENDING, JournalEntry.State.QUARANTINED,
                null, null, "ITEM_INCONSISTENT", v, now()); // cantidad inconsistente / claim ajeno
        // The mailbox follows the entry into QUARANTINED only when this op holds it, so resolve
        // can later match it by status and claimant.
        if (claimingByOp) context.journal().moveClaim(c, e.mailboxId(), e.opId(), "CLAIMING", "QUARANTINED", now());
        return 2; // mailbox en revisión humana
    }

    /** Resolución manual de una entrada QUARANTINED.
     *  applied indica si el efecto externo se aplicó: en ese caso se devuelve al jugador lo
     *  retenido (o se cierra el claim); si no, se libera el claim para reintentar.
     *  'quantity' es obligatoria en SELL_CREATE y CLAIM_ITEM aplicados, acotada a la qty del
     *  intent (y, en CLAIM_ITEM, a la qty del mailbox). */
    public void resolve(String opId, boolean applied, Long quantity, String by) {
        // The lookup, state check, side effects and journal resolve all run inside one transaction
        // call.
        context.tx().inTransaction(c -> {
            JournalEntry e = context.journal().find(c, opId)
                    .orElseThrow(() -> new IllegalArgumentException("no journal entry " + opId));
            // Only QUARANTINED entries can be resolved; any other state throws StaleStateException
            // before anything is written.
            if (e.state() != JournalEntry.State.QUARANTINED) {
                throw new StaleStateException("journal " + opId + " is " + e.state() + ", not QUARANTINED");
            }
            Long qty = null;
            switch (e.type()) {
                case BUY_CREATE -> {
                    // If the effect was applied, the amount is credited back as RESOLVED_REFUND;
                    // if not, no ledger entry is written.
                    if (applied) {
                        context.ledger().credit(c, JdbcLedger.Credit.money(e.player(), e.amount(),
                                "RESOLVED_REFUND", "JOURNAL", opId), now());
                    }
                }
                case CLAIM_MONEY -> { // cerrar el claim o liberarlo
                    // Applied closes the quarantined claim with quantity 0; otherwise the mailbox
                    // goes from QUARANTINED back to AVAILABLE.
                    if (applied) context.journal().resolveQuarantinedClaim(c, e.mailboxId(), opId, 0L, now());
                    else context.journal().moveClaim(c, e.mailboxId(), opId, "QUARANTINED", "AVAILABLE", now());
                }
                case SELL_CREATE -> {
                    if (applied) { // devuelve la qty indicada por el operador
                        // Passing Long.MAX_VALUE as claimable leaves the intent qty as the only
                        // upper bound; with intent 10, any quantity from 1 to 10 is credited.
                        qty = requireQuantity(quantity, e.qty(), Long.MAX_VALUE);
                        context.ledger().credit(c, JdbcLedger.Credit.items(e.player(), e.template(),
                                qty, "RESOLVED_REFUND", "JOURNAL", opId), now());
                    }
                }
                case CLAIM_ITEM -> {
                    Optional<JdbcJournal.MailboxRow> mailbox = context.journal().mailbox(c, e.mailboxId());
                    boolean quarantinedByOp = mailbox.isPresent() && "QUARANTINED".equals(mailbox.get().status())
                            && opId.equals(mailbox.get().claimOpId());
                    if (applied) {
                        // If the mailbox is not QUARANTINED under this op, the bound is 0, so
                        // requireQuantity rejects every quantity and an applied resolution throws.
                        long claimable = quarantinedByOp ? mailbox.get().qty() : 0; // lo que el op podía reclamar como mucho
                        // Example: intent 5 with mailbox qty 3 accepts 1 to 3; a quantity of 4
                        // throws "quantity must be 1..3: 4".
                        qty = requireQuantity(quantity, e.qty(), claimable);
                        context.journal().resolveQuarantinedClaim(c, e.mailboxId(), opId, qty, now());
                    } else {
                        if (quarantinedByOp) context.journal().moveClaim(c, e.mailboxId(), opId, "QUARANTINED", "AVAILABLE", now());
                    }
                }
                default -> {
                }
            }
            // qty is non-null only for applied SELL_CREATE and CLAIM_ITEM; in every other case the
            // journal records a null quantity.
            context.journal().resolve(c, opId, applied, qty, by, now());
            return null;
        });
    }

    /** Exige una qty positiva, <= qty del intent y <= qty reclamable. */
    private static long requireQuantity(Long qty, long intentQty, long claimable) {
        // A null quantity is rejected too, and the message reports the tighter bound,
        // min(intentQty, claimable).
        if (qty == null || qty <= 0 || qty > intentQty || qty > claimable) {
            throw new IllegalArgumentException("quantity must be 1.."
                    + Math.min(intentQty, claimable) + ": " + qty);
        }
        return qty;
    }

    /**
     * Read fresh on each call, so the several writes of one flow may carry different millisecond
     * timestamps.
     */
    private long now() {
        return context.clock().millis();
    }
}
