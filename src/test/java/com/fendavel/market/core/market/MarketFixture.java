/*
 * Core test fixture: a migrated SQLite ledger and an effect log in a temp folder, one template,
 * fakes of the economy, inventory and marker ports, and executors that run in place (every future
 * is complete on return). restart() loses all memory; only what players saved survives.
 */
package com.fendavel.market.core.market;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.effect.EffectLog;
import com.fendavel.market.core.engine.MatchingEngine;
import com.fendavel.market.core.port.EconomyGateway;
import com.fendavel.market.core.port.EconomyGateway.EconomyResult;
import com.fendavel.market.core.port.FaultInjector.CrashPoint;
import com.fendavel.market.core.port.InventoryGateway;
import com.fendavel.market.core.port.PlayerMarkerStore;
import com.fendavel.market.core.recovery.RecoveryService;
import com.fendavel.market.core.safety.SafeMode;
import com.fendavel.market.core.settlement.SettlementService;
import com.fendavel.market.core.storage.jdbc.JdbcJournal;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.core.storage.jdbc.Migrator;
import com.fendavel.market.core.storage.jdbc.SqliteDatabase;
import com.fendavel.market.core.storage.jdbc.TransactionRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A migrated market with fake ports. */
public final class MarketFixture implements AutoCloseable {
    /**
     * Three fixed players whose UUIDs differ only in the low bits, so every fixture and test
     * refers to the same ids A, B and C.
     */
    public static final PlayerId A = new PlayerId(new UUID(0, 1));
    public static final PlayerId B = new PlayerId(new UUID(0, 2));
    public static final PlayerId C = new PlayerId(new UUID(0, 3));
    public static final TemplateId ITEM = new TemplateId(1);

    public final SqliteDatabase db;
    public final TransactionRunner tx;
    public final JdbcLedger ledger = new JdbcLedger();
    public final Path effectFile;
    public final EffectLog effects;
    public final SafeMode safeMode = new SafeMode();
    /**
     * ops() hands MarketOperations this list's add method as its sleep, so backoff delays are
     * recorded here and the test never actually waits.
     */
    public final List<Long> sleeps = new ArrayList<>();
    /**
     * The fake economy's accounts. move reads a missing player as 0, and restart leaves this map
     * alone, so balances outlive a simulated crash the way an external provider would.
     */
    public final Map<PlayerId, Long> balance = new HashMap<>();
    /**
     * move checks economyThrows before economyRefuses. Setting both still makes the provider throw
     * rather than refuse.
     */
    public boolean economyThrows;
    public boolean economyRefuses;
    /** The fault point that throws, or null. */
    public CrashPoint crashAt;
    /**
     * One object serves as both the inventory port and the marker store, so a claim's items and
     * its markers share the same save() point.
     */
    public final Players players = new Players();
    /**
     * restart replaces engine, settlement and context. A reference kept from before a restart
     * still points at the old, pre-crash objects.
     */
    public MatchingEngine engine;
    public SettlementService settlement;
    public MarketContext context;

    /**
     * restart runs last because the context it builds needs the database, the transaction runner,
     * the ledger template and the effect log already in place.
     */
    public MarketFixture(Path dir) throws IOException {
        Files.createDirectories(dir);
        // The database file lives in the given folder, so fixtures built on different folders
        // share no state.
        db = SqliteDatabase.open(() -> DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("m.db")));
        // The migrator's progress callback is ignored.
        new Migrator(db.writer(), v -> { }).migrate();
        tx = new TransactionRunner(db.writer());
        tx.inTransaction(c -> ledger.createTemplate(c, "STONE", new byte[] {1}, 1, "fp", 0));
        effectFile = dir.resolve("effects.log");
        effects = new EffectLog(effectFile);
        restart();
    }

    /** A fresh engine, unsaved player state lost, no fault armed. */
    public void restart() {
        // Recovery must run with no fault armed, otherwise its own steps could hit the same crash
        // point again.
        crashAt = null;
        // Live items return to the last saved copy, so any remove or add not followed by save() is
        // lost, as it would be when a server dies.
        players.items = new HashMap<>(players.savedItems);
        players.markers = new HashMap<>();
        // Each player's saved marker map is copied, so later put/remove calls on live markers
        // cannot change what save() persisted.
        players.savedMarkers.forEach((p, m) -> players.markers.put(p, new HashMap<>(m)));
        // A new engine starts with an empty order book. Anything on the book after recovery was
        // put back by recovery itself.
        engine = new MatchingEngine();
        settlement = new SettlementService(engine, ledger, Clock.systemUTC());
        EconomyGateway economy = new EconomyGateway() {
            public EconomyResult withdraw(PlayerId p, Money m) { return move(p, -m.minor()); }
            public EconomyResult deposit(PlayerId p, Money m) { return move(p, m.minor()); }
        };
        // The players object is passed twice, as inventory and as marker store. The fault injector
        // throws only when the point equals crashAt. The three Runnable::run executors run engine,
        // main-thread and effect tasks in the caller, so each returned future is already complete.
        context = new MarketContext(engine, settlement, ledger, new JdbcJournal(), tx, effects, economy,
                players, players, p -> {
                    if (p == crashAt) throw new IllegalStateException("crash at " + p);
                }, Clock.systemUTC(), Runnable::run, Runnable::run, Runnable::run);
    }

    /**
     * The new balance is computed before the refusal check, so a debit that would go negative is
     * refused and the balance stays unchanged. For example, with 25 held, withdrawing 23 stores 2,
     * while withdrawing 30 gives -5 and is refused.
     */
    private EconomyResult move(PlayerId p, long delta) {
        if (economyThrows) throw new IllegalStateException("provider down");
        long next = balance.getOrDefault(p, 0L) + delta;
        if (next < 0 || economyRefuses) return EconomyResult.failed("refused");
        balance.put(p, next);
        return EconomyResult.ok();
    }

    /**
     * Each call wraps the current context, so after a restart this must be called again to reach
     * the new engine.
     */
    public MarketOperations ops() {
        return new MarketOperations(context, safeMode, sleeps::add);
    }

    public RecoveryService recovery() {
        return new RecoveryService(context);
    }

    /** First column of the first row as text; PlayerId arguments bind as their UUID. */
    public String s(String sql, Object... args) {
        return tx.inTransaction(c -> {
            try (PreparedStatement p = c.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    // Player ids are bound as their UUID text, so they compare against the text
                    // owner_uuid column.
                    p.setObject(i + 1, args[i] instanceof PlayerId id ? id.value().toString() : args[i]);
                }
                try (ResultSet rs = p.executeQuery()) {
                    if (!rs.next()) throw new AssertionError("no row: " + sql);
                    return rs.getString(1);
                }
            }
        });
    }

    /**
     * Parses the text from s, so a NULL result makes Long.parseLong throw.
     */
    public long n(String sql, Object... args) {
        return Long.parseLong(s(sql, args));
    }

    /** A player's mailbox rows in order as "REASON amount-or-qty, ..." (null when empty). */
    public String box(PlayerId owner) {
        // The inner ORDER BY id fixes the order that group_concat joins rows in. amount + qty
        // gives one number that reads as the money amount or the item count when the other column
        // is zero.
        return s("SELECT group_concat(reason || ' ' || (amount + qty), ', ') FROM "
                + "(SELECT * FROM mailbox WHERE owner_uuid = ? ORDER BY id)", owner);
    }

    public String lastOp() {
        // The highest rowid is the newest journal row, that is, the operation just run.
        return s("SELECT op_id FROM journal ORDER BY rowid DESC LIMIT 1");
    }

    public long credit(JdbcLedger.Credit credit) {
        // Writes the credit in its own transaction and returns the id that the tests then pass to
        // claim as the mailbox row.
        return tx.inTransaction(c -> ledger.credit(c, credit, 0));
    }

    @Override
    public void close() {
        // The effect log is closed before the database.
        effects.close();
        db.close();
    }

    /** Items (one kind) and markers per player, each with the copy that save() persists. */
    public static final class Players implements InventoryGateway, PlayerMarkerStore {
        /**
         * items and markers are not final because restart swaps in fresh maps built from the saved
         * copies.
         */
        Map<PlayerId, Long> items = new HashMap<>();
        final Map<PlayerId, Long> savedItems = new HashMap<>();
        Map<PlayerId, Map<String, Long>> markers = new HashMap<>();
        final Map<PlayerId, Map<String, Long>> savedMarkers = new HashMap<>();
        /** Free room per player; unlimited when absent. */
        public final Map<PlayerId, Long> room = new HashMap<>();

        /**
         * Writes both the live and the saved copy, so items handed out by a test survive restart.
         */
        public void give(PlayerId p, long qty) {
            items.put(p, qty);
            savedItems.put(p, qty);
        }

        public long held(PlayerId p) {
            return items.getOrDefault(p, 0L);
        }

        @Override public boolean isOnline(PlayerId p) { return true; }
        /**
         * Returns false and leaves the count unchanged when the player holds fewer than requested.
         */
        @Override public boolean remove(PlayerId p, TemplateId t, long qty) {
            if (held(p) < qty) return false;
            items.put(p, held(p) - qty);
            return true;
        }
        @Override public long fit(PlayerId p, TemplateId t, long qty) { return Math.min(qty, room.getOrDefault(p, qty)); }
        /**
         * add does not check room, so callers must ask fit first.
         */
        @Override public void add(PlayerId p, TemplateId t, long qty) { items.merge(p, qty, Long::sum); }
        @Override public void put(PlayerId p, String k, long v) { markers.computeIfAbsent(p, x -> new HashMap<>()).put(k, v); }
        /**
         * Returns an immutable copy, so a caller cannot change the live markers through it.
         */
        @Override public Map<String, Long> all(PlayerId p) { return Map.copyOf(markers.getOrDefault(p, Map.of())); }
        /**
         * For a player with no markers this removes from a throwaway map and changes nothing.
         */
        @Override public void remove(PlayerId p, String k) { markers.getOrDefault(p, new HashMap<>()).remove(k); }
        /**
         * Persists the current item count and a copy of the markers. Only state saved here
         * survives restart.
         */
        @Override public void save(PlayerId p) {
            savedItems.put(p, held(p));
            savedMarkers.put(p, new HashMap<>(markers.getOrDefault(p, Map.of())));
        }
    }
}
