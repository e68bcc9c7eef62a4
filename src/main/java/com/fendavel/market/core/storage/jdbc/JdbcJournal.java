/*
 * Stores an operation journal and a mailbox table over JDBC, always using the Connection the
 * caller passes in and never committing or closing it. Journal entries are inserted as PENDING and
 * then moved by conditional updates that must match the expected current state. A mismatch raises
 * StaleStateException instead of silently changing nothing. Mailbox claims follow the same
 * pattern: startClaim marks an AVAILABLE row CLAIMING under an op id, and later calls must name
 * that op id and the matching status. Reads map rows back through fixed column indexes, turning
 * SQL NULLs into Java nulls.
 */
package com.fendavel.market.core.storage.jdbc;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.journal.JournalEntry;
import com.fendavel.market.core.storage.StaleStateException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Operation journal and mailbox queries. */
public final class JdbcJournal {
    /**
     * The column order fixes the indexes row() reads, from 1 for op_id to 15 for created_at, so
     * adding or reordering a column here means updating row() to match.
     */
    private static final String COLUMNS =
            "op_id, type, player_uuid, state, template_id, qty, qty_effective, unit_price, amount, "
                    + "mailbox_id, order_id, quarantine_reason, observed_marker_qty, attempts, created_at";

    /**
     * The state is always PENDING, set in the SQL itself, and created_at and updated_at both
     * receive createdAt. Optional fields go through setLong so that a missing value is stored as
     * SQL NULL.
     */
    public void insertPending(Connection c, JournalEntry e) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO journal (op_id, type, player_uuid, state, template_id, qty, "
                        + "unit_price, amount, mailbox_id, created_at, updated_at) "
                        + "VALUES (?, ?, ?, 'PENDING', ?, ?, ?, ?, ?, ?, ?)")) {
            p.setString(1, e.opId());
            p.setString(2, e.type().name());
            p.setString(3, e.player().value().toString());
            setLong(p, 4, e.template() == null ? null : e.template().value());
            setLong(p, 5, e.qty());
            setLong(p, 6, e.unitPrice() == null ? null : e.unitPrice().minor());
            setLong(p, 7, e.amount() == null ? null : e.amount().minor());
            setLong(p, 8, e.mailboxId());
            p.setLong(9, e.createdAt());
            p.setLong(10, e.createdAt());
            p.executeUpdate();
        }
    }

    /**
     * Moves an entry from {@code from} to {@code to}. A stale expected state updates
     * nothing and is reported as an error.
     */
    public void transition(Connection c, String opId, JournalEntry.State from, JournalEntry.State to,
                           Long orderId, Long qtyEffective, String quarantineReason,
                           Long observedMarkerQty, long now) throws SQLException {
        // COALESCE keeps the stored value whenever an argument is null, so callers pass only the
        // fields that change, and a transition can never clear a field. Every successful
        // transition also increments attempts.
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE journal SET state = ?, order_id = COALESCE(?, order_id), "
                        + "qty_effective = COALESCE(?, qty_effective), quarantine_reason = COALESCE(?, quarantine_reason), "
                        + "observed_marker_qty = COALESCE(?, observed_marker_qty), attempts = attempts + 1, updated_at = ? "
                        + "WHERE op_id = ? AND state = ?")) {
            p.setString(1, to.name());
            setLong(p, 2, orderId);
            setLong(p, 3, qtyEffective);
            p.setString(4, quarantineReason);
            setLong(p, 5, observedMarkerQty);
            p.setLong(6, now);
            p.setString(7, opId);
            p.setString(8, from.name());
            // Matching on both op_id and the expected state means an unknown op id and an entry
            // already in another state both update zero rows, and both raise the same exception.
            if (p.executeUpdate() != 1) {
                throw new StaleStateException("journal " + opId + " is not " + from);
            }
        }
    }

    /**
     * Succeeds only from QUARANTINED. The applied flag picks both the new state and the resolution
     * text, and a null resolvedQty is stored as NULL. The resolution columns are not part of
     * COLUMNS, so find() does not return them.
     */
    public void resolve(Connection c, String opId, boolean applied, Long resolvedQty,
                        String by, long now) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE journal SET state = ?, resolution = ?, resolved_qty = ?, resolved_by = ?, "
                        + "resolved_at = ?, updated_at = ? WHERE op_id = ? AND state = 'QUARANTINED'")) {
            p.setString(1, applied ? JournalEntry.State.RESOLVED_APPLIED.name()
                    : JournalEntry.State.RESOLVED_NOT_APPLIED.name());
            p.setString(2, applied ? "applied" : "not-applied");
            setLong(p, 3, resolvedQty);
            p.setString(4, by);
            p.setLong(5, now);
            p.setLong(6, now);
            p.setString(7, opId);
            if (p.executeUpdate() != 1) {
                throw new StaleStateException("journal " + opId + " is not quarantined");
            }
        }
    }

    /**
     * Returns an empty Optional when no row has this op id.
     */
    public Optional<JournalEntry> find(Connection c, String opId) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT " + COLUMNS + " FROM journal WHERE op_id = ?")) {
            p.setString(1, opId);
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? Optional.of(row(rs)) : Optional.empty();
            }
        }
    }

    /**
     * Sorting by created_at and then op_id gives a stable order even when several entries share a
     * timestamp.
     */
    public List<JournalEntry> byState(Connection c, JournalEntry.State state) throws SQLException {
        return query(c, "SELECT " + COLUMNS + " FROM journal WHERE state = ? ORDER BY created_at, op_id",
                state.name());
    }

    /**
     * Uses the same ordering as byState, restricted to PENDING entries of one player.
     */
    public List<JournalEntry> pendingForPlayer(Connection c, PlayerId player) throws SQLException {
        return query(c, "SELECT " + COLUMNS + " FROM journal WHERE state = 'PENDING' AND player_uuid = ? "
                        + "ORDER BY created_at, op_id",
                player.value().toString());
    }

    /** A mailbox row. */
    public record MailboxRow(long id, PlayerId owner, String kind, TemplateId template,
                             long qty, Money amount, String status, String claimOpId,
                             long version, String reason) {}

    /**
     * Only template_id is NULL-checked here. The other numeric columns use getLong, which yields 0
     * for SQL NULL.
     */
    public Optional<MailboxRow> mailbox(Connection c, long id) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "SELECT id, owner_uuid, kind, template_id, qty, amount, status, claim_op_id, version, reason "
                        + "FROM mailbox WHERE id = ?")) {
            p.setLong(1, id);
            try (ResultSet rs = p.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                // wasNull reports on the most recent getter, so template_id must be read and
                // checked before any other column.
                long template = rs.getLong(4);
                TemplateId t = rs.wasNull() ? null : new TemplateId(template);
                return Optional.of(new MailboxRow(rs.getLong(1), new PlayerId(UUID.fromString(rs.getString(2))),
                        rs.getString(3), t, rs.getLong(5), Money.ofMinor(rs.getLong(6)), rs.getString(7),
                        rs.getString(8), rs.getLong(9), rs.getString(10)));
            }
        }
    }

    public List<MailboxRow> availableFor(Connection c, PlayerId owner) throws SQLException {
        return mailboxFor(c, owner, "AVAILABLE");
    }

    public List<MailboxRow> inReviewFor(Connection c, PlayerId owner) throws SQLException {
        return mailboxFor(c, owner, "QUARANTINED");
    }

    /**
     * Selects the matching ids first and then loads each row with its own query through mailbox().
     * ifPresent skips any id whose row is no longer found, and the results come back in ascending
     * id order.
     */
    private List<MailboxRow> mailboxFor(Connection c, PlayerId owner, String status) throws SQLException {
        List<MailboxRow> out = new ArrayList<>();
        try (PreparedStatement p = c.prepareStatement("SELECT id FROM mailbox WHERE owner_uuid = ? AND status = ? ORDER BY id")) {
            p.setString(1, owner.value().toString());
            p.setString(2, status);
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    mailbox(c, rs.getLong(1)).ifPresent(out::add);
                }
            }
        }
        return out;
    }

    /**
     * Succeeds only for an AVAILABLE row owned by this player. It stores opId as claim_op_id so
     * that later claim steps can prove they belong to this claim. The binder indexes run through
     * the placeholders of the set fragment first and then the where fragment.
     */
    public void startClaim(Connection c, long mailboxId, PlayerId owner, String opId, long now)
            throws SQLException {
        mailboxUpdate(c, "status = 'CLAIMING', claim_op_id = ?",
                "id = ? AND owner_uuid = ? AND status = 'AVAILABLE'", now,
                ps -> { ps.setString(1, opId); ps.setLong(2, mailboxId); ps.setString(3, owner.value().toString()); },
                "mailbox " + mailboxId + " is not available to " + owner.value());
    }

    /**
     * Claiming fewer items than the row holds decrements {@code qty} and makes the row
     * available again; any other claim marks the row as claimed.
     */
    public void finishClaim(Connection c, long mailboxId, String opId, long claimedQty, long now)
            throws SQLException {
        // Worked example: for an ITEM row with qty 10, claiming 3 passes 3 < 10, so qty becomes 7,
        // the status returns to AVAILABLE and claim_op_id is cleared. Claiming 10 fails the test,
        // so qty stays 10, the status becomes CLAIMED and the op id is kept. Rows of any other
        // kind always become CLAIMED.
        mailboxUpdate(c,
                "qty = CASE WHEN kind = 'ITEM' AND ? < qty THEN qty - ? ELSE qty END, "
                        + "status = CASE WHEN kind = 'ITEM' AND ? < qty THEN 'AVAILABLE' ELSE 'CLAIMED' END, "
                        + "claim_op_id = CASE WHEN kind = 'ITEM' AND ? < qty THEN NULL ELSE claim_op_id END",
                "id = ? AND status = ? AND claim_op_id = ?", now,
                ps -> {
                    // claimedQty is bound four times because each CASE expression carries its own
                    // placeholders.
                    ps.setLong(1, claimedQty); ps.setLong(2, claimedQty);
                    ps.setLong(3, claimedQty); ps.setLong(4, claimedQty);
                    // The expected status is bound as a parameter here, while
                    // resolveQuarantinedClaim writes it into the SQL.
                    ps.setLong(5, mailboxId); ps.setString(6, "CLAIMING"); ps.setString(7, opId);
                },
                "mailbox " + mailboxId + " is not being claimed by " + opId);
    }

    public void moveClaim(Connection c, long mailboxId, String opId, String from, String to,
                          long now) throws SQLException {
        // Moving to AVAILABLE releases the claim by nulling claim_op_id. Any other target keeps
        // the op id, so a row moved to QUARANTINED can still be matched by
        // resolveQuarantinedClaim.
        mailboxUpdate(c, "status = ?, claim_op_id = CASE WHEN ? = 'AVAILABLE' THEN NULL ELSE claim_op_id END",
                "id = ? AND status = ? AND claim_op_id = ?", now,
                ps -> { ps.setString(1, to); ps.setString(2, to); ps.setLong(3, mailboxId);
                    // The value of to is bound twice, once as the new status and once for the CASE
                    // test, and from must equal the current status.
                    ps.setString(4, from); ps.setString(5, opId); },
                "mailbox " + mailboxId + " is not " + from + " for " + opId);
    }

    /**
     * Applies the same partial or full claim arithmetic as finishClaim, but accepts only a row
     * that is QUARANTINED under this op id.
     */
    public void resolveQuarantinedClaim(Connection c, long mailboxId, String opId, long claimedQty,
                                        long now) throws SQLException {
        mailboxUpdate(c,
                "qty = CASE WHEN kind = 'ITEM' AND ? < qty THEN qty - ? ELSE qty END, "
                        + "status = CASE WHEN kind = 'ITEM' AND ? < qty THEN 'AVAILABLE' ELSE 'CLAIMED' END, "
                        + "claim_op_id = CASE WHEN kind = 'ITEM' AND ? < qty THEN NULL ELSE claim_op_id END",
                "id = ? AND status = 'QUARANTINED' AND claim_op_id = ?", now,
                ps -> { ps.setLong(1, claimedQty); ps.setLong(2, claimedQty);
                    ps.setLong(3, claimedQty); ps.setLong(4, claimedQty);
                    ps.setLong(5, mailboxId); ps.setString(6, opId); },
                "mailbox " + mailboxId + " is not quarantined for " + opId);
    }

    private void mailboxUpdate(Connection c, String set, String where, long now,
                               Binder binder, String staleMessage) throws SQLException {
        // now is written into the SQL text rather than bound, so the binder numbers its
        // placeholders from 1 across set and then where. Every successful update bumps version.
        String sql = "UPDATE mailbox SET " + set + ", version = version + 1, updated_at = " + now + " WHERE " + where;
        try (PreparedStatement p = c.prepareStatement(sql)) {
            binder.bind(p);
            // Zero matched rows means the id, status, owner or claim op id no longer match, and
            // the caller's message is reported.
            if (p.executeUpdate() != 1) {
                throw new StaleStateException(staleMessage);
            }
        }
    }

    /**
     * A dedicated interface lets the binding lambdas throw SQLException, which the
     * java.util.function types cannot.
     */
    @FunctionalInterface
    private interface Binder {
        void bind(PreparedStatement statement) throws SQLException;
    }

    /**
     * Shared by byState and pendingForPlayer, each of which binds exactly one string parameter.
     */
    private List<JournalEntry> query(Connection c, String sql, String arg) throws SQLException {
        List<JournalEntry> out = new ArrayList<>();
        try (PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, arg);
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    out.add(row(rs));
                }
            }
        }
        return out;
    }

    /**
     * The indexes follow COLUMNS. Nullable numeric columns go through longOrNull, while attempts
     * and created_at are read directly. valueOf throws IllegalArgumentException for a type or
     * state name the enums lack.
     */
    private static JournalEntry row(ResultSet rs) throws SQLException {
        Long template = longOrNull(rs, 5);
        Long price = longOrNull(rs, 8);
        Long amount = longOrNull(rs, 9);
        return new JournalEntry(rs.getString(1), JournalEntry.Type.valueOf(rs.getString(2)),
                new PlayerId(UUID.fromString(rs.getString(3))),
                JournalEntry.State.valueOf(rs.getString(4)),
                template == null ? null : new TemplateId(template),
                longOrNull(rs, 6), longOrNull(rs, 7),
                price == null ? null : Money.ofMinor(price),
                amount == null ? null : Money.ofMinor(amount),
                longOrNull(rs, 10), longOrNull(rs, 11), rs.getString(12),
                longOrNull(rs, 13), rs.getInt(14), rs.getLong(15));
    }

    /**
     * getLong returns 0 for NULL, so wasNull is what separates a stored 0 from a missing value.
     */
    private static Long longOrNull(ResultSet rs, int column) throws SQLException {
        long v = rs.getLong(column);
        return rs.wasNull() ? null : v;
    }

    /**
     * A null value is written as SQL NULL typed INTEGER, and any other value is bound as a long.
     */
    private static void setLong(PreparedStatement p, int index, Long value) throws SQLException {
        if (value == null) {
            p.setNull(index, java.sql.Types.INTEGER);
        } else {
            p.setLong(index, value);
        }
    }
}
