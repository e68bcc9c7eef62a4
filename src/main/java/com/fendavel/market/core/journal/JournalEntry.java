/*
 * Describes one intended market operation of four kinds, together with its lifecycle state.
 * pending() builds the first record for an operation, and isTerminal tells final states apart from
 * open ones.
 */
package com.fendavel.market.core.journal;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.PlayerId;

/** Intent journal entry. */
public record JournalEntry(String opId, Type type, PlayerId player, State state,
                           TemplateId template, Long qty, Long qtyEffective,
                           Money unitPrice, Money amount, Long mailboxId, Long orderId,
                           String quarantineReason, Long observedMarkerQty,
                           int attempts, long createdAt) {

    public enum Type { BUY_CREATE, SELL_CREATE, CLAIM_MONEY, CLAIM_ITEM }

    public enum State {
        PENDING, APPLIED, ABORTED, RECOVERED, QUARANTINED,
        RESOLVED_APPLIED, RESOLVED_NOT_APPLIED;

        /** Every state except PENDING and QUARANTINED is final. */
        public boolean isTerminal() {
            // QUARANTINED returns false just as PENDING does, so only the five remaining states
            // report true.
            return this != PENDING && this != QUARANTINED;
        }
    }

    public static JournalEntry pending(String opId, Type type, PlayerId player, TemplateId template,
                                       Long qty, Money unitPrice, Money amount, Long mailboxId, long now) {
        // qtyEffective, orderId, quarantineReason and observedMarkerQty start as null because a
        // new entry has no outcome yet, while attempts starts at 0 and createdAt takes now.
        return new JournalEntry(opId, type, player, State.PENDING, template, qty, null,
                unitPrice, amount, mailboxId, null, null, null, 0, now);
    }
}
