/*
 * Writes and reads the market's SQL ledger on a connection the caller supplies: templates and
 * their fingerprints, orders, fills, trades, mailbox credits, order events, notifications, meta
 * values and player locales. Every method prepares its own statements, runs them and closes them,
 * and never commits or rolls back, so a use case groups several calls in one transaction of its
 * own. Writes that must match a state read earlier (fills, closes, template upgrades) add that
 * state to their WHERE clause and throw StaleStateException when no row matches. Several inserts
 * hand their new row id back through generatedKey.
 */
package com.fendavel.market.core.storage.jdbc;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.NewOrder;
import com.fendavel.market.core.domain.Order;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.engine.Fill;
import com.fendavel.market.core.storage.StaleStateException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * SQL projection of the ledger in an explicit SQL style: each method maps to
 * one statement of the transactional use case. Every method runs on the
 * caller's connection.
 */
public final class JdbcLedger {

    // ----- item templates -----

    public TemplateId createTemplate(Connection c, String material, byte[] bytes, int dataVersion,
                                     String fingerprint, long now) throws SQLException {
        // The template row is inserted first because its generated id is the value stored with the
        // fingerprint in the second insert; both rows go through the caller's transaction.
        long id;
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO item_templates (material, item_bytes, data_version, created_at) VALUES (?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            p.setString(1, material);
            p.setBytes(2, bytes);
            p.setInt(3, dataVersion);
            p.setLong(4, now);
            p.executeUpdate();
            id = generatedKey(p);
        }
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO item_template_fingerprints (fingerprint, template_id) VALUES (?, ?)")) {
            p.setString(1, fingerprint);
            p.setLong(2, id);
            p.executeUpdate();
        }
        // The TemplateId wraps the same generated id that the fingerprint row points to.
        return new TemplateId(id);
    }

    // ----- orders -----

    public record InsertedOrder(long id, long seq) {}

    /**
     * Returns both the generated id and the seq, which the snapshot load later uses as the
     * ordering key of active orders.
     */
    public InsertedOrder insertOrder(Connection c, NewOrder spec, String originOpId, long now) throws SQLException {
        // Only buy orders lock money: a buy of 4 units at 250 minor locks 1000 minor, while a sell
        // locks nothing and stores 0, as the I1 check in LedgerInvariants expects.
        Money escrow = spec.side() == OrderSide.BUY
                ? spec.unitPrice().times(spec.quantity())
                : Money.ZERO;
        long id;
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO orders (owner_uuid, side, template_id, unit_price, qty_total, qty_filled, "
                        + "escrow_money, status, seq, origin_op_id, created_at, updated_at, "
                        + "expires_at, seller_tax_bps, creation_fee) "
                        + "VALUES (?, ?, ?, ?, ?, 0, ?, 'ACTIVE', "
                        + "(SELECT COALESCE(MAX(seq), 0) + 1 FROM orders), ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            // Parameters 1 to 12 bind the twelve placeholders in column order; qty_filled, status
            // and seq are fixed or computed inside the SQL itself.
            p.setString(1, spec.owner().value().toString());
            p.setString(2, spec.side().name());
            p.setLong(3, spec.template().value());
            p.setLong(4, spec.unitPrice().minor());
            p.setLong(5, spec.quantity());
            p.setLong(6, escrow.minor());
            p.setString(7, originOpId);
            p.setLong(8, now);
            p.setLong(9, now);
            // A missing expiry becomes SQL NULL, which loadActiveOrders turns back into a null
            // expiresAt.
            if (spec.expiresAt() == null) p.setNull(10, Types.INTEGER);
            else p.setLong(10, spec.expiresAt());
            // The seller tax is stored at creation time; it never applies to buys.
            p.setInt(11, spec.side() == OrderSide.SELL ? spec.sellerTaxBps() : 0);
            p.setLong(12, spec.creationFee().minor());
            p.executeUpdate();
            id = generatedKey(p);
        }
        // The seq was assigned as max(seq)+1 by the insert; read it back.
        long seq;
        // The seq is computed by the subquery, so the row is read back by id: with a highest seq
        // of 41 the new row holds 42, and on an empty table COALESCE makes it 1.
        try (PreparedStatement p = c.prepareStatement("SELECT seq FROM orders WHERE id = ?")) {
            p.setLong(1, id);
            try (ResultSet rs = p.executeQuery()) {
                rs.next();
                seq = rs.getLong(1);
            }
        }
        // Each new order gets a CREATED event carrying its full quantity and no reference id.
        event(c, id, "CREATED", spec.quantity(), null, now);
        return new InsertedOrder(id, seq);
    }

    /** Optimistic CAS: the order must still be active with the expected
     *  remaining quantity; returns whether the order is now fully filled. */
    public boolean applyFill(Connection c, long orderId, long qty,
                             long expectedRemaining, long now) throws SQLException {
        // In an UPDATE, the right-hand expressions read the row's values from before the update,
        // so the status CASE compares the old qty_filled plus this fill with qty_total. A buy of
        // unit price 250 filled by 2 releases 500 minor of escrow.
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE orders SET qty_filled = qty_filled + ?, "
                        + "escrow_money = escrow_money - CASE WHEN side = 'BUY' THEN unit_price * ? ELSE 0 END, "
                        + "status = CASE WHEN qty_filled + ? = qty_total THEN 'FILLED' ELSE 'ACTIVE' END, "
                        + "updated_at = ? "
                        + "WHERE id = ? AND status = 'ACTIVE' AND qty_total - qty_filled = ?")) {
            // The fill quantity is bound three times: for qty_filled, for the escrow reduction and
            // for the status test.
            p.setLong(1, qty);
            p.setLong(2, qty);
            p.setLong(3, qty);
            p.setLong(4, now);
            p.setLong(5, orderId);
            p.setLong(6, expectedRemaining);
            // Zero rows means the order is no longer ACTIVE or its remaining quantity moved since
            // the caller read it, for example remaining 3 when 5 was expected; the exception stops
            // the rest of the use case.
            if (p.executeUpdate() != 1) {
                throw new StaleStateException(
                        "order " + orderId + " is not active with " + expectedRemaining + " remaining");
            }
        }
        // Whether it closed is fully determined by the CAS predicate above: the
        // order is filled iff the fill consumed all that remained.
        return expectedRemaining == qty;
    }

    /** Store-side CAS: the plan recorded the escrow it read and the remaining
     *  quantity; fail if either moved. Only ACTIVE orders are accepted. */
    public void closeOrder(Connection c, long orderId, OrderStatus status, Money expectedEscrow,
                           long expectedRemaining, long now) throws SQLException {
        // The chosen status replaces ACTIVE and the escrow is set to 0 in one statement, and only
        // if both escrow and remaining quantity still equal the planned values.
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE orders SET status = ?, escrow_money = 0, updated_at = ? "
                        + "WHERE id = ? AND status = 'ACTIVE' AND escrow_money = ? AND qty_total - qty_filled = ?")) {
            p.setString(1, status.name());
            p.setLong(2, now);
            p.setLong(3, orderId);
            p.setLong(4, expectedEscrow.minor());
            p.setLong(5, expectedRemaining);
            // Any mismatch in status, escrow or remaining quantity matches no row and ends in
            // StaleStateException rather than zeroing escrow the plan did not account for.
            if (p.executeUpdate() != 1) {
                throw new StaleStateException("order " + orderId + " cannot be closed: state differs from the plan");
            }
        }
    }

    /**
     * Returns the rate stored when the order was created, which is 0 for buy orders.
     */
    public int sellerTaxBps(Connection c, long orderId) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT seller_tax_bps FROM orders WHERE id = ?")) {
            p.setLong(1, orderId);
            try (ResultSet rs = p.executeQuery()) {
                // A missing order raises StaleStateException, not an empty result.
                if (!rs.next()) throw new StaleStateException("order " + orderId + " not found");
                return rs.getInt(1);
            }
        }
    }

    // ----- trades -----

    public long insertTrade(Connection c, Fill fill, Money tax, long now) throws SQLException {
        // Records one execution between a buy order and a sell order at the fill's price, with the
        // tax passed in; the returned trade id comes from generatedKey.
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO trades (template_id, buy_order_id, sell_order_id, buyer_uuid, seller_uuid, "
                        + "qty, unit_price, executed_at, tax) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            p.setLong(1, fill.template().value());
            p.setLong(2, fill.buyOrderId());
            p.setLong(3, fill.sellOrderId());
            p.setString(4, fill.buyer().value().toString());
            p.setString(5, fill.seller().value().toString());
            p.setLong(6, fill.quantity());
            p.setLong(7, fill.price().minor());
            p.setLong(8, now);
            p.setLong(9, tax.minor());
            p.executeUpdate();
            return generatedKey(p);
        }
    }

    // ----- mailbox -----

    /** A credit destined for a mailbox entry. */
    public record Credit(PlayerId owner, String kind, TemplateId template, long qty, Money amount,
                         String reason, String sourceType, String sourceRef) {
        /**
         * Money credits carry no template (NULL in the table) and quantity 0.
         */
        public static Credit money(PlayerId owner, Money amount, String reason, String sourceType, String sourceRef) {
            return new Credit(owner, "MONEY", null, 0, amount, reason, sourceType, sourceRef);
        }

        /**
         * Item credits carry a zero amount, so each mailbox row carries either items or money.
         */
        public static Credit items(PlayerId owner, TemplateId template, long qty,
                                   String reason, String sourceType, String sourceRef) {
            return new Credit(owner, "ITEM", template, qty, Money.ZERO, reason, sourceType, sourceRef);
        }
    }

    /**
     * Each call adds one AVAILABLE mailbox row and returns its id; nothing here merges it with
     * earlier credits to the same owner.
     */
    public long credit(Connection c, Credit credit, long now) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO mailbox (owner_uuid, kind, template_id, qty, amount, reason, source_type, "
                        + "source_ref, status, created_at, updated_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'AVAILABLE', ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            p.setString(1, credit.owner().value().toString());
            p.setString(2, credit.kind());
            // Money credits have a null template, which is stored as SQL NULL.
            if (credit.template() == null) p.setNull(3, Types.INTEGER);
            else p.setLong(3, credit.template().value());
            p.setLong(4, credit.qty());
            p.setLong(5, credit.amount().minor());
            p.setString(6, credit.reason());
            p.setString(7, credit.sourceType());
            p.setString(8, credit.sourceRef());
            p.setLong(9, now);
            p.setLong(10, now);
            p.executeUpdate();
            return generatedKey(p);
        }
    }

    // ----- order events -----

    public void event(Connection c, long orderId, String type, long qty, Long refId, long now) throws SQLException {
        // Appends one row to the order's history; insertOrder uses it for CREATED, and other
        // callers pass their own type and optional reference id.
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO order_events (order_id, type, qty, ref_id, at) VALUES (?, ?, ?, ?, ?)")) {
            p.setLong(1, orderId);
            p.setString(2, type);
            p.setLong(3, qty);
            // A null refId is stored as SQL NULL.
            if (refId == null) p.setNull(4, Types.INTEGER);
            else p.setLong(4, refId);
            p.setLong(5, now);
            p.executeUpdate();
        }
    }

    // ----- pending notifications (args joined with '|', numeric only) -----

    public void notify(Connection c, PlayerId player, String messageKey, long now, long... args) throws SQLException {
        // Numeric args are joined with '|' without a leading separator: args 3 and 150 give
        // "3|150", and no args give an empty string, which pendingNotifications reads back as an
        // empty list.
        StringBuilder joined = new StringBuilder();
        for (long arg : args) {
            joined.append(joined.isEmpty() ? "" : "|").append(arg);
        }
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO notifications (player_uuid, message_key, args, created_at) VALUES (?, ?, ?, ?)")) {
            p.setString(1, player.value().toString());
            p.setString(2, messageKey);
            p.setString(3, joined.toString());
            p.setLong(4, now);
            p.executeUpdate();
        }
    }

    // ----- templates -----

    /** A stored item template with its payload and serialization version. */
    public record TemplateRow(long id, String material, byte[] bytes, int dataVersion, String status) {}

    /**
     * Returns every template whatever its status, ordered by id.
     */
    public List<TemplateRow> loadTemplates(Connection c) throws SQLException {
        List<TemplateRow> out = new ArrayList<>();
        try (PreparedStatement p = c.prepareStatement(
                "SELECT id, material, item_bytes, data_version, status FROM item_templates ORDER BY id");
             ResultSet rs = p.executeQuery()) {
            while (rs.next()) {
                out.add(new TemplateRow(rs.getLong(1), rs.getString(2), rs.getBytes(3), rs.getInt(4), rs.getString(5)));
            }
        }
        return out;
    }

    /** Find the template of a fingerprint, if any. */
    public Optional<TemplateId> templateByFingerprint(Connection c, String fingerprint) throws SQLException {
        // A fingerprint maps to at most one template; the first row found is used.
        try (PreparedStatement p = c.prepareStatement(
                "SELECT template_id FROM item_template_fingerprints WHERE fingerprint = ?")) {
            p.setString(1, fingerprint);
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? Optional.of(new TemplateId(rs.getLong(1))) : Optional.empty();
            }
        }
    }

    /**
     * If the fingerprint is already mapped, the existing mapping wins and this call changes
     * nothing.
     */
    public void addFingerprint(Connection c, String fingerprint, TemplateId template) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO item_template_fingerprints (fingerprint, template_id) VALUES (?, ?) "
                        + "ON CONFLICT (fingerprint) DO NOTHING")) {
            p.setString(1, fingerprint);
            p.setLong(2, template.value());
            p.executeUpdate();
        }
    }

    /**
     * In-place upgrade: preserve the old binary in the history for audit,
     * then swap the payload.
     */
    public void upgradeTemplate(Connection c, TemplateId template, int oldDataVersion,
                                byte[] newBytes, int newDataVersion, long now) throws SQLException {
        // The history row is copied by INSERT ... SELECT, so it exists only if the template is
        // still at oldDataVersion; the copy holds the bytes as they were before the swap.
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO item_template_history (template_id, old_bytes, old_data_version, migrated_at) "
                        + "SELECT id, item_bytes, data_version, ? FROM item_templates WHERE id = ? AND data_version = ?")) {
            p.setLong(1, now);
            p.setLong(2, template.value());
            p.setInt(3, oldDataVersion);
            // Zero rows copied means the template is missing or already at another version;
            // throwing here keeps the payload from being replaced without its history row.
            if (p.executeUpdate() != 1) {
                throw new StaleStateException(
                        "template " + template.value() + " is not at data version " + oldDataVersion);
            }
        }
        // Runs only after the history copy succeeded, and the same data_version guard keeps the
        // swap tied to the version that was archived.
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE item_templates SET item_bytes = ?, data_version = ? WHERE id = ? AND data_version = ?")) {
            p.setBytes(1, newBytes);
            p.setInt(2, newDataVersion);
            p.setLong(3, template.value());
            p.setInt(4, oldDataVersion);
            p.executeUpdate();
        }
    }

    /**
     * Invalidate a template: the active orders that depend on it freeze with
     * their escrow intact.
     */
    public void markTemplateInvalid(Connection c, TemplateId template) throws SQLException {
        // The template is flagged first, then every ACTIVE order on it is set to FROZEN;
        // escrow_money is left untouched, and FROZEN orders are excluded from the closed-escrow
        // check in LedgerInvariants.
        try (PreparedStatement p = c.prepareStatement("UPDATE item_templates SET status = 'INVALID' WHERE id = ?")) {
            p.setLong(1, template.value());
            p.executeUpdate();
        }
        // FROZEN orders leave the ACTIVE set, so loadActiveOrders, activeOrdersOf and
        // countActiveOrders stop returning them.
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE orders SET status = 'FROZEN' WHERE template_id = ? AND status = 'ACTIVE'")) {
            p.setLong(1, template.value());
            p.executeUpdate();
        }
    }

    // ----- meta -----

    public Optional<String> meta(Connection c, String key) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT value FROM meta WHERE key = ?")) {
            p.setString(1, key);
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        }
    }

    public void setMeta(Connection c, String key, String value) throws SQLException {
        // An upsert: a new key is inserted and an existing key gets the new value.
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO meta (key, value) VALUES (?, ?) "
                        + "ON CONFLICT (key) DO UPDATE SET value = excluded.value")) {
            p.setString(1, key);
            p.setString(2, value);
            p.executeUpdate();
        }
    }

    // ----- players / locales -----

    /** The stored locale of a player. */
    public Optional<String> playerLocale(Connection c, PlayerId player) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT locale FROM players WHERE uuid = ?")) {
            p.setString(1, player.value().toString());
            try (ResultSet rs = p.executeQuery()) {
                // A player row with a NULL locale and no player row both give an empty Optional.
                return rs.next() ? Optional.ofNullable(rs.getString(1)) : Optional.empty();
            }
        }
    }

    public void setPlayerLocale(Connection c, PlayerId player, String name, String locale) throws SQLException {
        // The upsert overwrites both the last name and the locale of an existing player.
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO players (uuid, last_name, locale) VALUES (?, ?, ?) "
                        + "ON CONFLICT (uuid) DO UPDATE SET last_name = excluded.last_name, "
                        + "locale = excluded.locale")) {
            p.setString(1, player.value().toString());
            p.setString(2, name);
            p.setString(3, locale);
            p.executeUpdate();
        }
    }

    // ----- reads -----

    /** A player's active order. */
    public record OrderRow(long id, OrderSide side, TemplateId template, Money unitPrice,
                           long quantity, long filled, long createdAt) {}

    /** A player's active orders across all items, oldest first. */
    public List<OrderRow> activeOrdersOf(Connection c, PlayerId player) throws SQLException {
        List<OrderRow> out = new ArrayList<>();
        // Ids are generated in increasing order, so ordering by id lists the oldest orders first.
        try (PreparedStatement p = c.prepareStatement(
                "SELECT id, side, template_id, unit_price, qty_total, qty_filled, created_at "
                        + "FROM orders WHERE owner_uuid = ? AND status = 'ACTIVE' ORDER BY id")) {
            p.setString(1, player.value().toString());
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    out.add(new OrderRow(rs.getLong(1), OrderSide.valueOf(rs.getString(2)),
                            new TemplateId(rs.getLong(3)), Money.ofMinor(rs.getLong(4)),
                            rs.getLong(5), rs.getLong(6), rs.getLong(7)));
                }
            }
        }
        return out;
    }

    /** A trade experienced by the player (price per unit). */
    public record TradeRow(long id, TemplateId template, boolean bought, long quantity,
                           Money unitPrice, long executedAt) {}

    public List<TradeRow> tradesOf(Connection c, PlayerId player, OrderSide side,
                                   int limit, int offset) throws SQLException {
        // The same numbered parameter ?1 is reused in the WHERE clause and in the select list, so
        // one bound player id serves both. A null side matches trades on either side.
        String where = side == null ? "(buyer_uuid = ?1 OR seller_uuid = ?1)"
                : side == OrderSide.BUY ? "buyer_uuid = ?1" : "seller_uuid = ?1";
        List<TradeRow> out = new ArrayList<>();
        // The comparison buyer_uuid = ?1 as a column yields 1 when the player bought and 0 when
        // they sold, which becomes the bought flag. Newest trades come first, ties broken by
        // higher id, and limit and offset page through them.
        try (PreparedStatement p = c.prepareStatement(
                "SELECT id, template_id, buyer_uuid = ?1, qty, unit_price, executed_at "
                        + "FROM trades WHERE " + where + " ORDER BY executed_at DESC, id DESC LIMIT ?2 OFFSET ?3")) {
            p.setString(1, player.value().toString());
            p.setInt(2, limit);
            p.setInt(3, offset);
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    out.add(new TradeRow(rs.getLong(1), new TemplateId(rs.getLong(2)),
                            rs.getInt(3) == 1, rs.getLong(4), Money.ofMinor(rs.getLong(5)), rs.getLong(6)));
                }
            }
        }
        return out;
    }

    /** Number of active orders a player holds. */
    public int countActiveOrders(Connection c, PlayerId player) throws SQLException {
        // COUNT always returns exactly one row, so the result is read without checking next().
        try (PreparedStatement p = c.prepareStatement(
                "SELECT COUNT(*) FROM orders WHERE owner_uuid = ? AND status = 'ACTIVE'")) {
            p.setString(1, player.value().toString());
            try (ResultSet rs = p.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    // ----- pending notifications (outbox) -----

    public record Notification(long id, String messageKey, List<Long> args) {}

    /**
     * Returns only undelivered notifications, oldest id first, parsing the '|' joined args written
     * by notify.
     */
    public List<Notification> pendingNotifications(Connection c, PlayerId player) throws SQLException {
        List<Notification> out = new ArrayList<>();
        try (PreparedStatement p = c.prepareStatement(
                "SELECT id, message_key, args FROM notifications WHERE player_uuid = ? AND delivered_at IS NULL ORDER BY id")) {
            p.setString(1, player.value().toString());
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    List<Long> args = new ArrayList<>();
                    // Splitting an empty string yields one empty part, which is skipped, so a
                    // notification stored without args gets an empty list.
                    for (String part : rs.getString(3).split("\\|")) {
                        if (!part.isEmpty()) args.add(Long.parseLong(part));
                    }
                    out.add(new Notification(rs.getLong(1), rs.getString(2), List.copyOf(args)));
                }
            }
        }
        return out;
    }

    /**
     * The delivered_at IS NULL guard leaves an already delivered row unchanged, so marking the
     * same id twice keeps the first timestamp.
     */
    public void markDelivered(Connection c, List<Long> ids, long now) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE notifications SET delivered_at = ? WHERE id = ? AND delivered_at IS NULL")) {
            // All ids share one statement and are sent in a single batch.
            for (long id : ids) {
                p.setLong(1, now);
                p.setLong(2, id);
                p.addBatch();
            }
            p.executeBatch();
        }
    }

    // ----- snapshot load (projection of the ACTIVE orders) -----

    public List<Order> loadActiveOrders(Connection c) throws SQLException {
        List<Order> out = new ArrayList<>();
        // Ordering by seq rebuilds the orders in the order they were inserted; only ACTIVE rows
        // are loaded, so FROZEN and closed orders are left out.
        try (PreparedStatement p = c.prepareStatement(
                "SELECT id, owner_uuid, side, template_id, unit_price, qty_total, qty_filled, "
                        + "seq, escrow_money, expires_at FROM orders WHERE status = 'ACTIVE' ORDER BY seq");
             ResultSet rs = p.executeQuery()) {
            while (rs.next()) {
                // getLong returns 0 for NULL, so wasNull is needed to tell a NULL expiry from a
                // value of 0.
                long expires = rs.getLong(10);
                Long expiresAt = rs.wasNull() ? null : expires;
                out.add(Order.restore(
                        rs.getLong(1),
                        new PlayerId(UUID.fromString(rs.getString(2))),
                        OrderSide.valueOf(rs.getString(3)),
                        new TemplateId(rs.getLong(4)),
                        Money.ofMinor(rs.getLong(5)),
                        rs.getLong(6),
                        rs.getLong(7),
                        rs.getLong(8),
                        Money.ofMinor(rs.getLong(9)),
                        expiresAt));
            }
        }
        return out;
    }

    /**
     * Reads the first generated key of the last insert and fails with an SQLException if the
     * driver returned none.
     */
    private static long generatedKey(PreparedStatement p) throws SQLException {
        try (ResultSet keys = p.getGeneratedKeys()) {
            if (!keys.next()) throw new SQLException("no generated key");
            return keys.getLong(1);
        }
    }
}
