/*
 * Mutable state of one placed order: its fixed terms plus the filled count, the remaining BUY
 * escrow and the status. create builds a fresh ACTIVE order, and restore rebuilds a partly filled
 * one from stored values. After that, applyFill and close are the only mutators, and both require
 * ACTIVE. applyFill switches to FILLED by itself once nothing remains, while close sets whichever
 * status the caller passes.
 */
package com.fendavel.market.core.domain;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.api.model.TemplateId;

/**
 * Zlecenie kupna lub sprzedaży danego szablonu. {@code filled} mutuje się
 * tylko przez {@link #applyFill} — {@code quantity} jest finalne.
 *
 * <p>Escrow: zlecenie BUY blokuje {@code unitPrice × quantity}, a escrow
 * spada razem z każdym fillem; SELL nie trzyma escrow pieniężnego.
 */
public final class Order {

    private final long id;
    private final PlayerId owner;
    private final OrderSide side;
    private final TemplateId template;
    private final Money unitPrice;
    private final long quantity;
    private final long seq;
    private final Long expiresAt;

    /**
     * Stays within 0..quantity, because applyFill rejects any fill larger than remaining().
     */
    private long filled;
    /**
     * For BUY, equals unitPrice × remaining() after create and after each applyFill. For SELL it
     * stays zero.
     */
    private Money escrow;
    private OrderStatus status;

    private Order(
            long id,
            PlayerId owner,
            OrderSide side,
            TemplateId template,
            Money unitPrice,
            long quantity,
            long seq,
            Long expiresAt) {
        this.id = id;
        this.owner = owner;
        this.side = side;
        this.template = template;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
        this.seq = seq;
        this.expiresAt = expiresAt;
        // Reserves the full quantity up front. For example, price 250 × quantity 4 = 1000 minor.
        // times throws on overflow.
        this.escrow = side == OrderSide.BUY ? unitPrice.times(quantity) : Money.ZERO;
        this.status = OrderStatus.ACTIVE;
    }

    /**
     * Tworzy aktywne zlecenie z pełnym escrow (buy blokuje
     * {@code unitPrice × quantity}, sell nic nie blokuje).
     *
     * @param id id zlecenia
     * @param owner gracz zlecenia
     * @param side strona kupna lub sprzedaży
     * @param template szablon przedmiotu
     * @param unitPrice cena za jednostkę
     * @param quantity ilość (musi być > 0)
     * @param seq numer kolejny zlecenia
     * @param expiresAt wygaśnięcie (epoch ms), albo {@code null} = bez końca
     * @return utworzone aktywne zlecenie
     * @throws IllegalArgumentException przy {@code quantity <= 0}
     */
    public static Order create(
            long id,
            PlayerId owner,
            OrderSide side,
            TemplateId template,
            Money unitPrice,
            long quantity,
            long seq,
            Long expiresAt) {
        // Zero is rejected too, so a new order always starts with something left to fill.
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive: " + quantity);
        }
        return new Order(id, owner, side, template, unitPrice, quantity, seq, expiresAt);
    }

    /**
     * Odtwarza aktywne zlecenie z persystencji, z zapisanym stanem
     * {@code filled} i escrow.
     *
     * @throws IllegalArgumentException gdy zlecenie nie jest aktywnym,
     *     częściowo zrealizowanym zleceniem
     */
    public static Order restore(
            long id,
            PlayerId owner,
            OrderSide side,
            TemplateId template,
            Money unitPrice,
            long quantity,
            long filled,
            long seq,
            Money escrowRemaining,
            Long expiresAt) {
        // filled must lie in 0..quantity-1. A fully filled order would be ACTIVE with nothing
        // remaining, a state create never produces.
        if (quantity <= 0 || filled < 0 || filled >= quantity) {
            throw new IllegalArgumentException(
                    "not a restorable active order: " + id + " (" + filled + "/" + quantity + ")");
        }
        Order order = new Order(id, owner, side, template, unitPrice, quantity, seq, expiresAt);
        order.filled = filled;
        // Overrides the full-quantity escrow the constructor computed, so the stored remainder is
        // used as given.
        order.escrow = escrowRemaining;
        return order;
    }

    /**
     * Nakłada fill i zdejmuje unitPrice × fillQuantity z escrow (BUY).
     */
    public void applyFill(long fillQuantity) {
        // All guards run before any change. For example, remaining 3 with fillQuantity 5 throws
        // without touching filled, escrow or status.
        if (status != OrderStatus.ACTIVE || fillQuantity <= 0 || fillQuantity > remaining()) {
            throw new IllegalStateException(
                    "cannot fill " + fillQuantity + " on order " + id
                            + " (" + status + ", remaining " + remaining() + ")");
        }
        this.filled += fillQuantity;
        if (side == OrderSide.BUY) {
            // Releases exactly the filled units' share. For example, escrow 1000 at price 250,
            // after filling 3, becomes 1000 - 750 = 250.
            this.escrow = escrow.minus(unitPrice.times(fillQuantity));
        }
        // Reaching zero remaining is the only path to FILLED within this class, and afterwards
        // close throws because the status is no longer ACTIVE.
        if (remaining() == 0) {
            this.status = OrderStatus.FILLED;
        }
    }

    /**
     * Zamyka aktywne zlecenie. Ustawia podany status i zeruje pozostałe
     * escrow.
     *
     * @throws IllegalStateException gdy zlecenie nie jest aktywne
     */
    public void close(OrderStatus terminal) {
        if (status != OrderStatus.ACTIVE) {
            throw new IllegalStateException("order " + id + " is not active: " + status);
        }
        this.status = terminal;
        // Drops whatever escrow is left. Read escrow() before calling close if the released amount
        // is needed, because it is zero afterwards.
        this.escrow = Money.ZERO;
    }

    public long id() { return id; }
    public PlayerId owner() { return owner; }
    public OrderSide side() { return side; }
    public TemplateId template() { return template; }
    public Money unitPrice() { return unitPrice; }
    public long quantity() { return quantity; }
    public long filled() { return filled; }
    /**
     * Derived rather than stored, so it always reflects the latest fill.
     */
    public long remaining() { return quantity - filled; }
    public long seq() { return seq; }
    public OrderStatus status() { return status; }

    /** Pozostały escrow. */
    public Money escrow() { return escrow; }

    /** Wygaśnięcie (epoch ms), albo {@code null} = bez końca. */
    public Long expiresAt() { return expiresAt; }

    @Override
    public String toString() {
        // For example, it prints Order#7[BUY 1/4 @250 seq 12 ACTIVE], showing remaining/quantity
        // and the price in minor units.
        return "Order#" + id + "[" + side + " " + remaining() + "/" + quantity
                + " @" + unitPrice.minor() + " seq " + seq + " " + status + "]";
    }
}
