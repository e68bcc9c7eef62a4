/*
 * Runs fixed SQL checks over the orders and trades tables and turns each offending row into one
 * readable message. Active buy orders must hold exactly remaining quantity times unit price in
 * escrow, sell orders must hold none, and orders that are neither ACTIVE nor FROZEN must hold
 * none. An ACTIVE order may not be fully filled, and no trade may have the same buyer and seller.
 * The result lists every violation rather than stopping at the first.
 */
package com.fendavel.market.core.storage.jdbc;

import com.fendavel.market.core.storage.StorageException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Cross-checks the ledger invariants I1/I4 in SQL and reports every
 * violating row.
 */
public final class LedgerInvariants {

    private LedgerInvariants() {}

    /** Returns the violations found; empty when the ledger is consistent. */
    public static List<String> check(Connection c) {
        List<String> out = new ArrayList<>();
        try {
            // Example: qty_total 10, qty_filled 4, unit_price 250 requires escrow 1500; any other
            // amount is reported with both the stored and the expected value.
            collect(c, out,
                    "I1: active buy order %s holds escrow %s, expected %s",
                    "SELECT id, escrow_money, (qty_total - qty_filled) * unit_price "
                            + "FROM orders WHERE status = 'ACTIVE' AND side = 'BUY' "
                            + "AND escrow_money <> (qty_total - qty_filled) * unit_price");
            collect(c, out,
                    "I1: sell order %s holds money escrow %s",
                    "SELECT id, escrow_money FROM orders WHERE side = 'SELL' AND escrow_money <> 0");
            // FROZEN orders are excluded because freezing a template keeps their escrow.
            collect(c, out,
                    "I1: closed order %s (%s) still holds escrow %s",
                    "SELECT id, status, escrow_money FROM orders "
                            + "WHERE status <> 'ACTIVE' AND status <> 'FROZEN' AND escrow_money <> 0");
            collect(c, out,
                    "order %s is ACTIVE but fully filled",
                    "SELECT id FROM orders WHERE status = 'ACTIVE' AND qty_filled >= qty_total");
            collect(c, out,
                    "I4: trade %s has the same buyer and seller",
                    "SELECT id FROM trades WHERE buyer_uuid = seller_uuid");
            return out;
        } catch (SQLException e) {
            // An SQL failure discards the messages gathered so far and is rethrown as a
            // StorageException.
            throw new StorageException("invariant check failed", e);
        }
    }

    // Builds a message from each violating row: the format's placeholders
    // are filled with the query's columns in order.
    private static void collect(Connection c, List<String> out, String format, String sql) throws SQLException {
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            // Every column is read as a string, so numbers and statuses all fill %s placeholders,
            // and each query returns as many columns as its format has placeholders.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) values[i] = rs.getString(i + 1);
                out.add(String.format(format, values));
            }
        }
    }
}
