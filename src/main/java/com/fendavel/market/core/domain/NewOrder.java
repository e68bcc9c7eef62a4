/*
 * Immutable request to place a buy or sell order, carrying the limit price, quantity, optional
 * expiry, IOC flag and fee settings. The shorter constructors and immediate() default to zero tax
 * and a zero creation fee. withFees copies every field but replaces those two. Only the fee fields
 * are validated here; price, quantity, owner and the other fields pass through unchecked.
 */
package com.fendavel.market.core.domain;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.TemplateId;

/**
 * Wejściowy rozkaz zakupu/sprzedaży.
 *
 * @param owner gracz wystawiający
 * @param side BUY lub SELL
 * @param template szablon przedmiotu
 * @param unitPrice cena za jednostkę — górny limit BUY / dolny limit SELL
 * @param quantity ilość
 * @param expiresAt wygaśnięcie (epoch ms), albo {@code null} = bez końca
 * @param immediateOrCancel IOC: zlecenie realizowane od razu, część
 *     niedopasowana jest anulowana
 * @param sellerTaxBps taxa sprzedawcy od realizowanej wartości, w bpsach
 *     (0..10000; 500 = 5%)
 * @param creationFee koszt wystawienia ogłoszenia, ≥ 0
 */
public record NewOrder(
        PlayerId owner,
        OrderSide side,
        TemplateId template,
        Money unitPrice,
        long quantity,
        Long expiresAt,
        boolean immediateOrCancel,
        int sellerTaxBps,
        Money creationFee) {

    /**
     * Zlecenie limitowe bez opłat — taxa 0, creationFee zero, bez IOC.
     *
     * @param owner gracz
     * @param side strona
     * @param template szablon
     * @param unitPrice cena
     * @param quantity ilość
     * @param expiresAt wygaśnięcie albo {@code null}
     */
    public NewOrder(
            PlayerId owner,
            OrderSide side,
            TemplateId template,
            Money unitPrice,
            long quantity,
            Long expiresAt) {
        // Calls the canonical constructor directly, so its tax and fee checks still run, with 0
        // and Money.ZERO as the values.
        this(owner, side, template, unitPrice, quantity, expiresAt, false, 0, Money.ZERO);
    }

    /**
     * Zlecenie bez opłat — taxa 0, creationFee zero.
     *
     * @param owner gracz
     * @param side strona
     * @param template szablon
     * @param unitPrice cena
     * @param quantity ilość
     * @param expiresAt wygaśnięcie albo {@code null}
     * @param immediateOrCancel IOC
     */
    public NewOrder(
            PlayerId owner,
            OrderSide side,
            TemplateId template,
            Money unitPrice,
            long quantity,
            Long expiresAt,
            boolean immediateOrCancel) {
        // Same defaults as the six-argument form, except that the IOC flag is taken from the
        // caller.
        this(owner, side, template, unitPrice, quantity, expiresAt, immediateOrCancel, 0, Money.ZERO);
    }

    public NewOrder {
        // Basis points out of 10_000, so 10_000 taxes the whole realised value and 250 means 2.5%.
        // Values such as -1 or 10_001 throw.
        if (sellerTaxBps < 0 || sellerTaxBps > 10_000) {
            throw new IllegalArgumentException("sellerTaxBps must be 0..10000: " + sellerTaxBps);
        }
        // A null fee is rejected here, so code reading creationFee never sees null. withFees
        // passes through this same check.
        if (creationFee == null || creationFee.minor() < 0) {
            throw new IllegalArgumentException("creationFee must be >= 0");
        }
    }

    /**
     * IOC: zlecenie natychmiastowe bez wygaśnięcia i bez opłat.
     *
     * @param owner gracz
     * @param side strona
     * @param template szablon
     * @param limit limit per unit
     * @param quantity ilość
     * @return NewOrder z IOC = true
     */
    public static NewOrder immediate(
            PlayerId owner, OrderSide side, TemplateId template, Money limit, long quantity) {
        // Goes through the seven-argument constructor with expiresAt null and IOC true, which
        // fixes the tax at 0 and the fee at Money.ZERO.
        return new NewOrder(owner, side, template, limit, quantity, null, true);
    }

    /** Kopia z podaną taxą i opłatą za wystawienie. */
    public NewOrder withFees(int taxBps, Money fee) {
        // Built through the canonical constructor, so an out-of-range taxBps or a null fee throws
        // here exactly as it does on creation.
        return new NewOrder(
                owner, side, template, unitPrice, quantity, expiresAt, immediateOrCancel, taxBps, fee);
    }
}
