/*
 * Boots and owns the market runtime. start opens the SQLite file, migrates the schema, checks the
 * stored money scale and item data version, loads templates, binds the Vault economy, then builds
 * the engine, settlement, operations and recovery objects that share one MarketContext. All
 * storage and engine work goes through onEngine onto one daemon thread, and results that touch
 * players or Bukkit state hop back to the server thread through mainExecutor. Trading stays closed
 * until startup recovery succeeds and sets ready; repeating timers then deliver notifications,
 * auto-collect money, expire orders and retry leaving safe mode. stop cancels the timers, drains
 * both executors and closes the effect log and database.
 */
package com.fendavel.market.paper;

import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.Order;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.effect.EffectLog;
import com.fendavel.market.core.engine.MatchingEngine;
import com.fendavel.market.core.journal.JournalEntry;
import com.fendavel.market.core.market.MarketContext;
import com.fendavel.market.core.market.MarketOperations;
import com.fendavel.market.core.recovery.RecoveryService;
import com.fendavel.market.core.safety.SafeMode;
import com.fendavel.market.core.service.LimitPolicy;
import com.fendavel.market.core.service.NotificationDigest;
import com.fendavel.market.core.settlement.SettlementService;
import com.fendavel.market.core.storage.SchemaException;
import com.fendavel.market.core.storage.jdbc.JdbcJournal;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.core.storage.jdbc.Migrator;
import com.fendavel.market.core.storage.jdbc.SqliteDatabase;
import com.fendavel.market.core.storage.jdbc.TransactionRunner;
import com.fendavel.market.paper.config.PluginSettings;
import com.fendavel.market.paper.i18n.Messages;
import com.fendavel.market.paper.integration.VaultEconomyGateway;
import com.fendavel.market.paper.inventory.BukkitInventoryGateway;
import com.fendavel.market.paper.inventory.PdcMarkerStore;
import com.fendavel.market.paper.item.TemplateRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitTask;

/** Composition root: wires Vault, JDBC storage, recovery, services and the single engine thread. */
public final class MarketRuntime {

	private final FendavelMarketPlugin plugin;
	private final Logger log;
	private final Messages messages;
	private final Clock clock = Clock.systemUTC();
	/**
	 * One thread, so engine state and every transaction on the writer connection run strictly in
	 * submission order; daemon, so a stuck task cannot keep the JVM alive.
	 */
	private final ExecutorService engineExecutor =
			Executors.newSingleThreadExecutor(r -> daemon(r, "FendavelMarket-engine"));
	/**
	 * Separate single thread handed to MarketContext for effect work; stop shuts it down alongside
	 * the engine thread but waits only five seconds for it.
	 */
	private final ExecutorService effectExecutor =
			Executors.newSingleThreadExecutor(r -> daemon(r, "FendavelMarket-effect"));
	private final Executor mainExecutor;
	private final SafeMode safeMode = new SafeMode();
	private final TemplateRegistry templates = new TemplateRegistry();
	private final JdbcLedger ledger = new JdbcLedger();
	private final JdbcJournal journal = new JdbcJournal();
	/**
	 * Per-player lock set used by tryLock and unlock; add returning false is what signals that the
	 * lock is already held.
	 */
	private final Set<UUID> busy = ConcurrentHashMap.newKeySet();
	/**
	 * UUIDs whose away-digest is still being built or marked delivered; deliverNotifications and
	 * autoCollect skip these players so nothing arrives ahead of the summary.
	 */
	private final Set<UUID> joinSummaryPending = ConcurrentHashMap.newKeySet();
	/**
	 * Repeating timers from scheduleTasks, kept only so stop can cancel them.
	 */
	private final List<BukkitTask> tasks = new ArrayList<>();

	/**
	 * Volatile because applySettings replaces it while the engine thread and timers read it.
	 */
	private volatile PluginSettings settings;
	/**
	 * Set only on the main thread after startup recovery succeeds, and cleared first thing in
	 * stop; every timer and onJoin returns early while it is false.
	 */
	private volatile boolean ready;
	/**
	 * These storage and gateway objects are assigned once during start; if start throws earlier
	 * they stay null, which is why stop null-checks effects and db.
	 */
	private SqliteDatabase db;
	private TransactionRunner tx;
	private EffectLog effects;
	private Path effectFile;
	private VaultEconomyGateway economy;
	private BukkitInventoryGateway inventory;
	private PdcMarkerStore markers;
	/**
	 * Volatile because leaveSafeMode reruns buildCore on the engine thread and replaces these
	 * objects while the main thread reads them through the accessors.
	 */
	private volatile MarketOperations ops;
	private volatile RecoveryService recovery;
	private volatile MatchingEngine engine;
	private volatile SettlementService settlement;
	private volatile com.fendavel.market.paper.item.ItemFilter filter;
	private volatile LimitPolicy limits;

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	MarketRuntime(FendavelMarketPlugin plugin, PluginSettings settings, Messages messages) {
		this.plugin = plugin;
		this.log = plugin.getLogger();
		this.settings = settings;
		this.messages = messages;
		// Runs the task inline when already on the primary thread; otherwise schedules it for the
		// next tick, and drops it once the plugin is disabled, so callbacks completing during
		// shutdown are discarded.
		this.mainExecutor = r -> {
			if (Bukkit.isPrimaryThread()) {
				r.run();
			} else if (plugin.isEnabled()) {
				Bukkit.getScheduler().runTask(plugin, r);
			}
		};
		// Filter and limits are derived from the settings given here; applySettings rebuilds both
		// from any later settings.
		this.filter = new com.fendavel.market.paper.item.ItemFilter(settings);
		this.limits = new LimitPolicy(settings.limits());
	}

	void start() throws Exception {
		Path folder = plugin.getDataFolder().toPath();
		// Step order matters: storage must be open, migrated and validated before templates load,
		// and the economy, gateways and effect log must exist before buildCore puts them into the
		// MarketContext.
		Files.createDirectories(folder);
		Path dbFile = folder.resolve("market.db");

		// Load the SQLite driver through the plugin's class loader.
		Class.forName("org.sqlite.JDBC", true, plugin.getClass().getClassLoader());
		// The supplier lets SqliteDatabase open its own connections to the absolute file path;
		// writer() is the connection later used for migration and all transactions.
		db = SqliteDatabase.open(() -> java.sql.DriverManager
				.getConnection("jdbc:sqlite:" + dbFile.toAbsolutePath()));
		String sqlite = db.sqliteVersion();
		// Checked before any schema work, so an unsupported SQLite build is rejected before
		// market.db is touched.
		Migrator.requireMinimumSqlite(sqlite);
		log.info("Storage: SQLite " + sqlite + " ("
				+ db.writer().getMetaData().getDriverVersion() + " driver)");

		// Migrator receives a callback that backs up the file, labelled with the version it
		// migrates from; backup throws when the copy fails, and that exception propagates out of
		// start.
		Migrator.Result migrated = new Migrator(db.writer(), from -> backup(dbFile,
				"schema-v" + from)).migrate();
		if (!migrated.applied().isEmpty()) {
			log.info("Database schema migrated: " + migrated.applied());
		}
		// Built only after migration, so every later read and write sees the current schema.
		tx = new TransactionRunner(db.writer());

		// Refuse to start rather than misread amounts if the display scale changed.
		checkMoneyScale();
		// Runs before templates.load so the registry is filled from upgraded bytes rather than
		// rows still in an older data version.
		upgradeTemplatesIfNeeded(dbFile);
		templates.load(tx.inTransaction(ledger::loadTemplates), log);

		RegisteredServiceProvider<Economy> rsp =
				Bukkit.getServicesManager().getRegistration(Economy.class);
		// Without an economy provider start throws here, so no engine, recovery or timers are ever
		// created.
		if (rsp == null) {
			throw new IllegalStateException("No Vault economy provider found. Install Vault "
					+ "(or VaultUnlocked) and an economy plugin.");
		}
		economy = new VaultEconomyGateway(rsp.getProvider(), settings.scale());
		// A negative value means the provider does not report decimals. The configured decimal
		// places are used either way; a mismatch is only a warning.
		int digits = economy.providerFractionalDigits();
		if (digits < 0) {
			log.info("Economy '" + economy.providerName() + "' does not report its decimal "
					+ "places; using " + settings.scale().decimalPlaces()
					+ " from economy.decimal-places.");
		} else if (digits != settings.scale().decimalPlaces()) {
			log.warning("Economy '" + economy.providerName() + "' reports " + digits
					+ " decimal places; Fendavel Market uses " + settings.scale().decimalPlaces()
					+ " from economy.decimal-places.");
		}

		inventory = new BukkitInventoryGateway(templates);
		markers = new PdcMarkerStore(plugin);
		effectFile = folder.resolve("effects.log");
		effects = new EffectLog(effectFile);

		// Must follow the assignments above, since MarketContext captures economy, inventory,
		// markers and effects as they are at this moment.
		buildCore();

		// Recovery first. The plugin stays closed until it finishes.
		onEngine(() -> recovery.recoverAtStartup(EffectLog.read(effectFile)))
				.whenComplete((report, error) -> {
					// On failure ready is never set, so isLoaded stays false and tryLeaveSafeMode
					// returns immediately; the market remains closed until the next start.
					if (error != null) {
						log.log(Level.SEVERE, "Startup recovery failed; the market stays closed. "
								+ "Restore market.db from a backup or ask for support.", error);
						safeMode.enter("startup recovery failed");
						return;
					}
					log.info("Recovery: " + report.recovered() + " recovered, " + report.aborted()
							+ " aborted, " + report.quarantined() + " quarantined, "
							+ report.replayedFills() + " fills replayed.");
					if (report.quarantined() > 0) {
						log.warning(report.quarantined()
								+ " operation(s) need review: /marketadmin recovery list");
					}
					// ready is flipped on the main thread, then onJoin runs for players already
					// online, whose earlier joins returned early while ready was false.
					mainExecutor.execute(() -> {
						ready = true;
						Bukkit.getOnlinePlayers().forEach(this::onJoin);
					});
				});

		// Scheduled right away; every timer checks ready, so they idle until recovery completes.
		scheduleTasks();
	}

	private void buildCore() {
		// Each call creates a fresh, empty engine; state comes back only through recoverAtStartup,
		// which is why leaveSafeMode calls recovery again straight after rebuilding.
		engine = new MatchingEngine();
		settlement = new SettlementService(engine, ledger, clock);
		MarketContext context = new MarketContext(engine, settlement, ledger, journal, tx,
				effects, economy, inventory, markers, faults(), clock,
				engineExecutor, mainExecutor, effectExecutor);
		// MarketOperations receives sleep as its pause function, so any waiting it does blocks the
		// calling thread.
		ops = new MarketOperations(context, safeMode, MarketRuntime::sleep);
		recovery = new RecoveryService(context);
	}

	/**
	 * Crash-test hook, requested through the fendavel.debug.crashpoint system property and loaded
	 * reflectively when the tooling is present.
	 */
	private com.fendavel.market.core.port.FaultInjector faults() {
		// With the property absent no reflection is attempted and faults are disabled.
		if (System.getProperty("fendavel.debug.crashpoint") == null) {
			return com.fendavel.market.core.port.FaultInjector.NONE;
		}
		try {
			// The class is looked up by name and built with the plugin logger, so its absence is
			// handled by the catch instead of preventing the plugin from loading.
			return (com.fendavel.market.core.port.FaultInjector) Class
					.forName("com.fendavel.market.paper.debug.CrashpointInjector")
					.getConstructor(Logger.class)
					.newInstance(log);
		} catch (ReflectiveOperationException e) {
			// Release build: the property is a harmless no-op rather than a reason to refuse
			// to start because a tool is missing.
			log.severe("fendavel.debug.crashpoint is set, but this is a release build without "
					+ "crash-test tooling; ignored.");
			return com.fendavel.market.core.port.FaultInjector.NONE;
		}
	}

	void stop() {
		// ready drops first so timers and joins that fire during shutdown do nothing, then timers
		// are cancelled before the executors stop accepting work.
		ready = false;
		tasks.forEach(BukkitTask::cancel);
		tasks.clear();
		// shutdown lets already queued tasks finish; new submissions through onEngine are rejected
		// from now on.
		engineExecutor.shutdown();
		effectExecutor.shutdown();
		try {
			if (!engineExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
				log.warning("Engine thread did not finish in 10s; pending work will be "
						+ "recovered at next start.");
			}
			effectExecutor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; closing the effect log and database still proceeds.
			Thread.currentThread().interrupt();
		}
		// Closing happens after the waits, whether or not the executors finished.
		if (effects != null) effects.close();
		if (db != null) db.close();
	}

	// --- plumbing ----------------------------------------------------------

	private void backup(Path dbFile, String label) {
		// The FULL checkpoint writes committed WAL content into the main file so copying market.db
		// alone captures it. The name carries the label and current millis, so for label
		// "schema-v3" the copy is market.db.bak-schema-v3-<millis> beside the original.
		try {
			try (java.sql.Statement s = db.writer().createStatement()) {
				s.execute("PRAGMA wal_checkpoint(FULL)");
				Path target = dbFile.resolveSibling("market.db.bak-" + label
						+ "-" + System.currentTimeMillis());
				Files.copy(dbFile, target, StandardCopyOption.COPY_ATTRIBUTES);
				log.info("Database backup: " + target.getFileName());
			}
		} catch (Exception e) {
			// Wrapping every failure into an unchecked exception lets it abort migration or the
			// template upgrade from inside their callers.
			throw new IllegalStateException("Could not back up market.db before changing it; "
					+ "nothing was changed", e);
		}
	}

	private void checkMoneyScale() {
		// Compared as strings against the stored meta value. Example: decimal-places 2 and stored
		// "3" throws; a fresh database has no value yet, so "2" is written and every later start
		// must match it.
		String configured = Integer.toString(settings.scale().decimalPlaces());
		var stored = tx.inTransaction(c -> ledger.meta(c, "money_scale"));
		if (stored.isPresent() && !stored.get().equals(configured)) {
			throw new SchemaException("economy.decimal-places is " + configured
					+ " but market.db was created with " + stored.get()
					+ ". Set it back to " + stored.get() + "; changing it would change every "
					+ "stored price.");
		}
		if (stored.isEmpty()) {
			// The read and this write run in separate transactions.
			tx.inTransaction(c -> { ledger.setMeta(c, "money_scale", configured); return null; });
		}
	}

	/**
	 * Upgrades active item templates stored under another data version to the server's current
	 * one, freezing those that cannot be read, and refuses to start after a downgrade.
	 */
	private void upgradeTemplatesIfNeeded(Path dbFile) {
		// Compared as integers: stored 200 with current 100 refuses to start, stored 100 with
		// current 200 upgrades, equal values only rewrite the meta key.
		int current = Bukkit.getUnsafe().getDataVersion();
		var stored = tx.inTransaction(c -> ledger.meta(c, "server_data_version"));
		if (stored.isPresent() && Integer.parseInt(stored.get()) > current) {
			throw new SchemaException("market.db was used by a newer Minecraft version (data "
					+ "version " + stored.get() + " > " + current + "). Downgrades are not "
					+ "supported; restore a backup made on this version.");
		}
		List<JdbcLedger.TemplateRow> rows = tx.inTransaction(ledger::loadTemplates);
		// Only ACTIVE rows in another data version count; frozen or other rows are never touched.
		boolean needsUpgrade = rows.stream().anyMatch(r -> "ACTIVE".equals(r.status())
				&& r.dataVersion() != current);
		if (needsUpgrade) {
			// Untouched bytes are irrecoverable once upgraded: snapshot them first.
			backup(dbFile, "dataversion-" + stored.orElse("unknown"));
			int upgraded = 0;
			int invalid = 0;
			// Each template gets its own transaction, so one bad row freezes only itself and
			// upgrades committed before it stay committed.
			for (JdbcLedger.TemplateRow row : rows) {
				if (!"ACTIVE".equals(row.status()) || row.dataVersion() == current) continue;
				TemplateId id = new TemplateId(row.id());
				try {
					org.bukkit.inventory.ItemStack item =
							org.bukkit.inventory.ItemStack.deserializeBytes(row.bytes());
					// A stack that deserializes to air is treated like a failed read and lands in
					// the catch, which freezes it.
					if (item.getType().isAir()) throw new IllegalStateException("empty after upgrade");
					// Normalizing before serializing and fingerprinting matches resolveTemplate,
					// so items seen later resolve to the upgraded template through the same
					// fingerprint.
					org.bukkit.inventory.ItemStack normalized =
							TemplateRegistry.normalize(item);
					byte[] bytes = normalized.serializeAsBytes();
					String fp = TemplateRegistry.fingerprint(normalized);
					// Rewrite the payload and its fingerprint in one transaction: a crash in
					// between must not leave an item resolving to a stale template.
					tx.inTransaction(c -> {
						ledger.upgradeTemplate(c, id, row.dataVersion(), bytes, current,
								clock.millis());
						ledger.addFingerprint(c, fp, id);
						return null;
					});
					upgraded++;
				} catch (RuntimeException e) {
					tx.inTransaction(c -> { ledger.markTemplateInvalid(c, id); return null; });
					log.warning("Item template #" + row.id() + " (" + row.material()
							+ ") could not be upgraded and was frozen: " + e.getMessage());
					invalid++;
				}
			}
			log.info("Item templates upgraded to data version " + current + ": "
					+ upgraded + " upgraded, " + invalid + " frozen.");
		}
		// Written on every start, even when nothing needed upgrading, so the next start compares
		// against this server version.
		tx.inTransaction(c -> { ledger.setMeta(c, "server_data_version",
				Integer.toString(current)); return null; });
	}

	/**
	 * Periods and delays are in server ticks; at the normal 20 ticks per second, 60 ticks is 3
	 * seconds and the 20-tick offset below is the one-second gap.
	 */
	private void scheduleTasks() {
		// Every 3 seconds.
		tasks.add(Bukkit.getScheduler()
				.runTaskTimer(plugin, this::deliverNotifications, 60L, 60L));
		// Every 3 seconds, starting one second after the delivery timer.
		tasks.add(Bukkit.getScheduler()
				.runTaskTimer(plugin, this::autoCollect, 80L, 60L));
		// Once a minute.
		tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, this::sweepExpired, 1200L, 1200L));
		// Retry automatic safe-mode recovery once per 30 seconds.
		tasks.add(Bukkit.getScheduler()
				.runTaskTimer(plugin, this::tryLeaveSafeMode, 600L, 600L));
	}

	// --- accessors ----------------------------------------------------------

	public <T> CompletableFuture<T> onEngine(Callable<T> work) {
		// Checked exceptions are wrapped in CompletionException so the future completes
		// exceptionally; after stop has shut the executor down, supplyAsync throws
		// RejectedExecutionException to the caller instead.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return work.call();
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}, engineExecutor);
	}

	public FendavelMarketPlugin plugin() { return plugin; }
	public Executor main() { return mainExecutor; }
	/** Trading-capable: storage healthy AND market loaded. */
	public boolean isReady() { return ready && !safeMode.isActive(); }
	/** Market loaded, even in safe mode; administration (thawing, recovery) remains usable. */
	public boolean isLoaded() { return ready; }
	public SafeMode safeMode() { return safeMode; }
	public MarketOperations ops() { return ops; }
	public RecoveryService recovery() { return recovery; }
	public MatchingEngine engine() { return engine; }
	public TransactionRunner tx() { return tx; }
	public JdbcLedger ledger() { return ledger; }
	public JdbcJournal journal() { return journal; }
	public TemplateRegistry templates() { return templates; }
	public PluginSettings settings() { return settings; }
	public Messages messages() { return messages; }
	public com.fendavel.market.paper.item.ItemFilter filter() { return filter; }
	public LimitPolicy limits() { return limits; }

	/** Limit settings for an item, as resolved by the price catalog. */
	public com.fendavel.market.core.service.LimitSettings limitsFor(Material material) {
		// The material's namespaced key, such as "minecraft:stone", is the lookup key into the
		// price catalog.
		return settings.prices().forItem(material.getKey().toString());
	}

	/**
	 * Limits for an item given as a template, for paths that never see the stack itself; the
	 * defaults when the template is unknown.
	 */
	public com.fendavel.market.core.service.LimitSettings limitsFor(
			TemplateId template) {
		// A known template is turned into a one-item stack only to read its material; an unknown
		// one falls back to the global limits.
		return templates().has(template)
				? limitsFor(templates().stack(template, 1).getType())
				: settings.limits();
	}

	/** The limit policy that applies to an item, with per-item overrides resolved. */
	public LimitPolicy policyFor(Material material) {
		// A new policy is built on every call; nothing is cached.
		return new LimitPolicy(limitsFor(material));
	}

	/**
	 * The first call checks whether the trading-frozen file exists and caches the answer; later
	 * calls return the cache, which only setFrozen changes afterwards.
	 */
	public boolean isFrozen() { return frozen != null ? frozen : (frozen = Files.exists(freezeFile())); }
	/**
	 * The file is written or deleted before the cache changes, so an IOException leaves the cached
	 * state as it was. The file records who froze trading and the instant.
	 */
	public void setFrozen(boolean on, String by) throws java.io.IOException {
		if (on) {
			Files.createDirectories(freezeFile().getParent());
			Files.writeString(freezeFile(), "Trading frozen by " + by + " at "
					+ java.time.Instant.now() + System.lineSeparator());
		} else {
			Files.deleteIfExists(freezeFile());
		}
		frozen = on;
		log.info("Trading " + (on ? "frozen" : "unfrozen") + " by " + by);
	}
	/**
	 * Null means the freeze file has not been checked yet.
	 */
	private volatile Boolean frozen;
	private Path freezeFile() { return plugin.getDataFolder().toPath().resolve("trading-frozen"); }

	/**
	 * Filter and limits are rebuilt from the new settings; objects built earlier from the old
	 * ones, such as the economy gateway's scale, are not rebuilt.
	 */
	void applySettings(PluginSettings next) {
		this.settings = next;
		this.filter = new com.fendavel.market.paper.item.ItemFilter(next);
		this.limits = new LimitPolicy(next.limits());
	}

	/** Takes the per-player busy lock; false if it is already held. */
	public boolean tryLock(UUID player) { return busy.add(player); }
	/**
	 * Removing a UUID that is not held does nothing; every successful tryLock must be followed by
	 * unlock, as autoCollect does in its completion handler.
	 */
	public void unlock(UUID player) { busy.remove(player); }

	/**
	 * Fixed one-second window: start time and number of operations granted inside it.
	 */
	private long opsWindowStart;
	private int opsInWindow;

	/** Server-wide budget for item-touching work per second. */
	public boolean tryItemOperation() {
		// Example with itemOpsPerSecond 5: the first five calls in a window return true, the sixth
		// returns false until 1000 ms after the window began, when the counter resets. A limit of
		// 0 always returns false.
		long now = System.currentTimeMillis();
		if (now - opsWindowStart >= 1000L) {
			opsWindowStart = now;
			opsInWindow = 0;
		}
		if (opsInWindow >= settings.itemOpsPerSecond()) return false;
		opsInWindow++;
		return true;
	}

	/** Resolves (creating if needed) the stable template id for a stack's item definition. */
	public CompletableFuture<TemplateId> resolveTemplate(org.bukkit.inventory.ItemStack item) {
		// The cache hit completes immediately; otherwise the stack is normalized, serialized and
		// fingerprinted on the calling thread before the storage work is queued.
		Optional<TemplateId> known = templates.find(item);
		if (known.isPresent()) return CompletableFuture.completedFuture(known.get());
		org.bukkit.inventory.ItemStack normalized = TemplateRegistry.normalize(item);
		byte[] bytes = normalized.serializeAsBytes();
		String fp = TemplateRegistry.fingerprint(normalized);
		int dataVersion = Bukkit.getUnsafe().getDataVersion();
		String material = normalized.getType().getKey().toString();
		// Looking up the fingerprint inside the same transaction as the insert means two requests
		// that both missed the cache still end with a single template row.
		return onEngine(() -> tx.inTransaction(c -> {
			Optional<TemplateId> existing = ledger.templateByFingerprint(c, fp);
			return existing.isPresent() ? existing.get()
					: ledger.createTemplate(c, material, bytes, dataVersion, fp, clock.millis());
		})).thenApplyAsync(id -> {
			// The registry is only updated on the main thread, after the row is committed.
			templates.register(id, normalized, fp);
			return id;
		}, mainExecutor);
	}

	/**
	 * Same UTC clock used for every stored timestamp.
	 */
	public long now() { return clock.millis(); }

	// --- player lifecycle ----------------------------------------------------

	public void onJoin(Player player) {
		// Also re-run by start and leaveSafeMode for everyone online. The engine jobs below run in
		// submission order, but their main-thread callbacks are independent of each other.
		if (!ready) return;
		PlayerId id = new PlayerId(player.getUniqueId());

		// Restore the saved language preference.
		onEngine(() -> tx.inTransaction(c -> ledger.playerLocale(c, id)))
				.thenAcceptAsync(l -> l.ifPresent(lang ->
						messages.setPreference(player.getUniqueId(), lang)), mainExecutor);

		// Markers are read from the player's persistent data on the main thread and passed to the
		// engine, where recovery compares them with the journal.
		Map<String, Long> found = markers.all(id);
		onEngine(() -> recovery.reconcilePlayer(id, found)).thenAcceptAsync(report -> {
			// Markers for resolved operations are removed; orphan markers are only logged, never
			// removed automatically.
			report.removeMarkers().forEach(op -> markers.remove(id, op));
			if (!report.orphanMarkers().isEmpty()) {
				log.warning("Player " + player.getName() + " carries "
						+ report.orphanMarkers().size()
						+ " market marker(s) with no journal entry: "
						+ report.orphanMarkers() + ". Check backups before removing.");
			}
		}, mainExecutor).exceptionally(e -> {
			log.log(Level.SEVERE, "Reconciling " + player.getName() + " failed", e);
			return null;
		});

		sendJoinSummary(player, id);

		// Tell the player about waiting mailbox entries; money entries are left out when
		// auto-collect takes care of them.
		boolean onlyItems = settings.autoCollectMoney();
		onEngine(() -> tx.inTransaction(c -> (int) journal.availableFor(c, id).stream()
						.filter(r -> !onlyItems || !"MONEY".equals(r.kind())).count()))
				.thenAcceptAsync(count -> {
					if (count > 0 && player.isOnline()) {
						messages.send(player, "mailbox.waiting", Messages.text("count", count));
					}
				}, mainExecutor);
	}

	/**
	 * Sends the digest of notifications queued while the player was away, then marks them
	 * delivered. Periodic delivery and auto-collect skip the player until this is done.
	 */
	private void sendJoinSummary(Player player, PlayerId id) {
		UUID uuid = player.getUniqueId();
		// Mark before the asynchronous query: deliveries landing in between must wait for the
		// summary rather than arrive ahead of it.
		joinSummaryPending.add(uuid);
		onEngine(() -> NotificationDigest.digest(entries(
				tx.inTransaction(c -> pendingFor(c, id)))))
				.thenAcceptAsync(lines -> {
					// Clearing the flag without marking anything keeps the rows pending, so an
					// offline player sees them later.
					if (lines.isEmpty() || !player.isOnline()) {
						joinSummaryPending.remove(uuid);
						return;
					}
					// Example: max 5 and 8 lines shows five lines plus a "more" line with count 3;
					// the ids of all eight lines are marked delivered, hidden ones included.
					int max = settings.joinSummaryMaxLines();
					messages.send(player, "notify.away.header");
					lines.stream().limit(max).forEach(l -> messages.send(player, shownKey(l.key()),
							notificationArgs(player, l.key(), l.args())));
					if (lines.size() > max) {
						messages.send(player, "notify.away.more",
								Messages.text("count", lines.size() - max));
					}
					playNotifySound(player);
					List<Long> ids = lines.stream().flatMap(l -> l.ids().stream()).toList();
					// The flag is cleared only once marking has finished, successfully or not, so
					// the periodic sender cannot pick up the same rows in between.
					onEngine(() -> tx.inTransaction(c -> {
						ledger.markDelivered(c, ids, clock.millis());
						return null;
					})).whenComplete((ok, e) -> joinSummaryPending.remove(uuid));
				}, mainExecutor)
				.exceptionally(e -> {
					// Clearing here keeps a failed summary from excluding the player from delivery
					// and auto-collect forever.
					joinSummaryPending.remove(uuid);
					log.log(Level.WARNING, "Join summary for " + player.getName()
							+ " failed; the periodic sender will retry", e);
					return null;
				});
	}

	/**
	 * Per-player backoff of 60 000 ms, applied after a failed or stopped round.
	 */
	private final AutoCollectPolicy.Backoff collectBackoff =
			new AutoCollectPolicy.Backoff(60_000L);

	/** Mailbox entries claimed per player in one auto-collect round. */
	private static final int AUTO_COLLECT_PER_ROUND = 20;

	/**
	 * Moves mailbox entries picked by the auto-collect policy into online players' balances,
	 * one claim after another, backing off after a failure or a stopped round.
	 */
	private void autoCollect() {
		// Runs only when the market is ready, money auto-collect is enabled and safe mode is off.
		if (!ready || !settings.autoCollectMoney() || safeMode.isActive()) return;
		long now = clock.millis();
		for (Player p : Bukkit.getOnlinePlayers()) {
			UUID uuid = p.getUniqueId();
			// Not while the join summary is queued: its lines go out before any credits.
			if (joinSummaryPending.contains(uuid)) continue;
			if (!collectBackoff.ready(uuid, now)) continue;
			// Players in a disabled world or game mode are skipped.
			if (restriction(p).isPresent()) continue;
			if (!p.hasPermission("eldrosmarket.use")) continue;
			// The busy lock keeps rounds for the same player from overlapping with each other or
			// with other locked actions; a held lock just skips this player until the next tick.
			if (!tryLock(uuid)) continue;
			PlayerId id = new PlayerId(uuid);
			// The rows to claim are picked in one transaction, at most AUTO_COLLECT_PER_ROUND of
			// them; the claims themselves then run one at a time through collectNext.
			onEngine(() -> tx.inTransaction(c -> AutoCollectPolicy
					.pick(journal.availableFor(c, id), AUTO_COLLECT_PER_ROUND)))
					.thenCompose(rows -> collectNext(id, rows, 0, Money.ZERO))
					.whenCompleteAsync((result, error) -> {
						// Unlock happens on every path, before the error and stop checks.
						unlock(uuid);
						if (error != null) {
							collectBackoff.failed(uuid, clock.millis());
							log.log(Level.WARNING, "Auto-collect for " + p.getName()
									+ " failed; retrying in a minute", error);
							return;
						}
						// A stopped round still reports what was collected before it stopped.
						// Example: four rows where the second claim is not DONE gives the first
						// row's amount with stopped true, and the player then waits out the
						// backoff.
						if (result.stopped()) {
							collectBackoff.failed(uuid, clock.millis());
						}
						// One line for the whole round; a player who mutes alerts gets none.
						if (result.total().minor() > 0 && p.isOnline() && !alertsMuted(p)) {
							messages.send(p, "mailbox.auto-collected",
									messages.money(messages.languageOf(p), "amount",
											result.total(), settings.scale()));
						}
					}, mainExecutor);
		}
	}

	/**
	 * Sum credited so far, and whether a claim outcome other than DONE ended the round early.
	 */
	private record Collected(Money total, boolean stopped) {}

	/** Chains the next claim only after the previous one is durable. */
	private CompletableFuture<Collected> collectNext(
			PlayerId id, List<JdbcJournal.MailboxRow> rows, int index,
			Money total) {
		// Past the last row the round ends normally with the running total.
		if (index >= rows.size()) {
			return CompletableFuture.completedFuture(new Collected(total, false));
		}
		JdbcJournal.MailboxRow row = rows.get(index);
		return ops.claim(id, row.id()).thenCompose(r -> {
			if (r.status() == com.fendavel.market.core.market.OpResult.Status.DONE) {
				// The row's amount is added only after its claim reported DONE, and the next claim
				// starts only from this callback.
				return collectNext(id, rows, index + 1, total.plus(row.amount()));
			}
			// Any other outcome stops the round; a quarantined claim is also logged.
			if (r.status() == com.fendavel.market.core.market.OpResult.Status.QUARANTINED) {
				log.warning("Auto-collect of mailbox #" + row.id() + " for "
						+ id.value() + " had an uncertain outcome and is in quarantine "
						+ "(/marketadmin recovery list)");
			}
			return CompletableFuture.completedFuture(new Collected(total, true));
		});
	}

	/** The reason a player cannot use the plugin in their current world or gamemode, if any. */
	public Optional<String> restriction(Player p) {
		// The bypass needs the permission explicitly set and granted; a permission held only
		// through its default does not bypass.
		String perm = "eldrosmarket.bypass.restrictions";
		if (p.isPermissionSet(perm) && p.hasPermission(perm)) {
			return Optional.empty();
		}
		// The world name is lowercased with the root locale, so entries in disabledWorlds only
		// match when written in lower case.
		if (settings.disabledWorlds().contains(
				p.getWorld().getName().toLowerCase(java.util.Locale.ROOT))) {
			return Optional.of("general.disabled-world");
		}
		if (settings.disabledGameModes().contains(p.getGameMode())) {
			return Optional.of("general.disabled-gamemode");
		}
		return Optional.empty();
	}

	/**
	 * A player's undelivered notifications. Recovery review notices are kept while any of the
	 * player's operations is still quarantined; otherwise they are marked delivered and left out.
	 */
	private List<JdbcLedger.Notification> pendingFor(
			java.sql.Connection c, PlayerId id) throws java.sql.SQLException {
		// Runs inside the caller's transaction, so marking review notices delivered commits or
		// rolls back with the caller's other work.
		List<JdbcLedger.Notification> list = ledger.pendingNotifications(c, id);
		if (list.stream().noneMatch(n -> REVIEW_NOTICE.equals(n.messageKey()))) {
			return list;
		}
		boolean underReview = journal.byState(c, JournalEntry.State.QUARANTINED)
				.stream().anyMatch(e -> e.player().equals(id));
		if (underReview) {
			return list;
		}
		// Example: rows [trade sold, review notice] with no quarantined entry for this player
		// marks the review notice delivered and returns only the trade row.
		ledger.markDelivered(c, list.stream()
				.filter(n -> REVIEW_NOTICE.equals(n.messageKey()))
				.map(JdbcLedger.Notification::id).toList(), clock.millis());
		return list.stream().filter(n -> !REVIEW_NOTICE.equals(n.messageKey())).toList();
	}

	private static final String REVIEW_NOTICE = "notify.recovery.review";

	/**
	 * Display-time variant: with auto-collect on, sale notices are shown with the "-auto"
	 * message key. The queued row itself is left untouched.
	 */
	private String shownKey(String key) {
		// Example: with auto-collect on, "notify.trade.sold" is shown as "notify.trade.sold-auto";
		// every other key passes through unchanged.
		if (!settings.autoCollectMoney()) return key;
		return switch (key) {
			case "notify.trade.sold" -> "notify.trade.sold-auto";
			case "notify.trade.sold-taxed" -> "notify.trade.sold-taxed-auto";
			default -> key;
		};
	}

	/**
	 * Delivers pending notifications of online players, one digest line per event family and
	 * one sound per delivery round. Players whose join summary is still pending are skipped.
	 */
	private void deliverNotifications() {
		if (!ready) return;
		// The online list is taken on the main thread, then the engine builds one digest per
		// player, each in its own transaction.
		List<Player> online = new ArrayList<>();
		for (Player p : Bukkit.getOnlinePlayers()) {
			if (!joinSummaryPending.contains(p.getUniqueId())) online.add(p);
		}
		if (online.isEmpty()) return;
		onEngine(() -> {
			Map<UUID, List<NotificationDigest.Line>> pending = new HashMap<>();
			for (Player p : online) {
				var list = tx.inTransaction(c -> pendingFor(c,
						new PlayerId(p.getUniqueId())));
				if (!list.isEmpty()) {
					pending.put(p.getUniqueId(), NotificationDigest.digest(entries(list)));
				}
			}
			return pending;
		}).thenAcceptAsync(pending -> {
			List<Long> delivered = new ArrayList<>();
			pending.forEach((uuid, items) -> {
				Player p = Bukkit.getPlayer(uuid);
				// Rechecked on the main thread: a player who left or whose join summary started
				// meanwhile is skipped, and their rows stay pending.
				if (p == null || joinSummaryPending.contains(uuid)) return;
				boolean muted = alertsMuted(p);
				// Delivered-but-muted still marks read: the alert state changes nothing
				// about whether the line happened.
				for (NotificationDigest.Line l : items) {
					if (!muted) {
						messages.send(p, shownKey(l.key()), notificationArgs(p, l.key(), l.args()));
					}
					// Ids are collected whether or not the lines were shown.
					delivered.addAll(l.ids());
				}
				if (!muted) playNotifySound(p);
			});
			// The ids of every player in this round go into one markDelivered call.
			if (!delivered.isEmpty()) {
				onEngine(() -> tx.inTransaction(c -> { ledger.markDelivered(c, delivered, clock.millis());
					return null; }));
			}
		}, mainExecutor);
	}

	private static List<NotificationDigest.Entry> entries(List<JdbcLedger.Notification> rows) {
		// Copies each row's id, key and arguments into the form NotificationDigest groups.
		return rows.stream()
				.map(n -> new NotificationDigest.Entry(n.id(), n.messageKey(), n.args()))
				.toList();
	}

	/** One sound per delivery round, not per item; none when the configured sound is empty. */
	private void playNotifySound(Player p) {
		String sound = settings.notifySound();
		if (!sound.isEmpty()) {
			// The configured string is passed as the sound key, at volume 1 and pitch 1.
			p.playSound(p.getLocation(), sound, 1f, 1f);
		}
	}

	private org.bukkit.NamespacedKey alertsKey() {
		// Key "alerts_muted" in the plugin's namespace; only its presence matters, not the stored
		// byte.
		return new org.bukkit.NamespacedKey(plugin, "alerts_muted");
	}

	/**
	 * Whether immediate in-game alerts are muted for this player, stored in the player's
	 * persistent data. Deliveries are marked read regardless.
	 */
	public boolean alertsMuted(Player p) {
		return p.getPersistentDataContainer().has(alertsKey(),
				org.bukkit.persistence.PersistentDataType.BYTE);
	}

	/** Flips the mute and reports the new state. */
	public boolean toggleAlerts(Player p) {
		// Removing the key unmutes; storing a byte mutes. The returned value is the new muted
		// state.
		if (alertsMuted(p)) {
			p.getPersistentDataContainer().remove(alertsKey());
			return false;
		}
		p.getPersistentDataContainer().set(alertsKey(),
				org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
		return true;
	}

	/**
	 * Builds the placeholders of a stored notification for display in the player's current
	 * language, so a language change re-renders the same stored arguments.
	 */
	private net.kyori.adventure.text.minimessage.tag.resolver.TagResolver[] notificationArgs(
			Player p, String key, List<Long> a) {
		// Arguments are positional per key. Example for "notify.trade.sold": a = [template id,
		// quantity, price in minor units]; a price of 1250 at 2 decimal places renders as 12.50.
		String lang = messages.languageOf(p);
		// Rows without the expected arguments render without placeholders.
		if (!NotificationDigest.hasExpectedArgs(key, a)) return new net.kyori.adventure.text.minimessage.tag.resolver.TagResolver[0];
		return switch (key) {
			case "notify.trade.sold", "notify.trade.bought" -> new net.kyori.adventure.text.minimessage.tag.resolver.TagResolver[] {
					Messages.component("item", templates.name(new TemplateId(a.get(0)))),
					Messages.text("qty", a.get(1)),
					messages.money(lang, "price", Money.ofMinor(a.get(2)), settings.scale()) };
			case "notify.trade.sold-taxed" -> new net.kyori.adventure.text.minimessage.tag.resolver.TagResolver[] {
					Messages.component("item", templates.name(new TemplateId(a.get(0)))),
					Messages.text("qty", a.get(1)),
					messages.money(lang, "price", Money.ofMinor(a.get(2)), settings.scale()),
					messages.money(lang, "tax", Money.ofMinor(a.get(3)), settings.scale()) };
			case "notify.order.cancelled", "notify.order.expired", "notify.recovery.items" -> new net.kyori.adventure.text.minimessage.tag.resolver.TagResolver[] {
					Messages.component("item", templates.name(new TemplateId(a.get(0)))),
					Messages.text("qty", a.get(1)) };
			case "notify.recovery.refund" -> new net.kyori.adventure.text.minimessage.tag.resolver.TagResolver[] {
					messages.money(lang, "amount", Money.ofMinor(a.get(0)), settings.scale()) };
			// Keys not listed here render without placeholders.
			default -> new net.kyori.adventure.text.minimessage.tag.resolver.TagResolver[0];
		};
	}

	/** Expires orders whose deadline has passed (engine thread). */
	private void sweepExpired() {
		// Runs only when the market is ready, expiry is enabled and safe mode is off.
		if (!ready || !settings.expiryEnabled() || safeMode.isActive()) return;
		onEngine(() -> {
			// Orders past the current millis are cancelled one by one with status EXPIRED; a
			// failure ends this sweep, and the remaining orders are picked up on the next minute's
			// run.
			for (Order order : engine.expiredOrders(clock.millis(), true)) {
				settlement.cancel(tx, order.id(), OrderStatus.EXPIRED);
			}
			return null;
		}).exceptionally(e -> {
			log.log(Level.WARNING, "Expiry sweep failed; will retry", e);
			return null;
		});
	}

	private void tryLeaveSafeMode() {
		// Only runs for a loaded market; startup failures leave ready false, so this never retries
		// them.
		if (!ready || !safeMode.isActive()) return;
		leaveSafeMode().thenAccept(left -> {
			if (left) log.info("Safe mode left automatically: storage writes work again, "
					+ "market reloaded and recovered.");
		});
	}

	/** Probes storage and, if healthy, reloads and re-runs recovery. */
	public CompletableFuture<Boolean> leaveSafeMode() {
		// A failed probe returns false and changes nothing. On success the core is rebuilt and
		// recovery replays the effect log; if recovery throws, the future fails, safe mode stays
		// active, and the timer tries again 30 seconds later.
		return onEngine(() -> {
			if (!safeMode.probe(tx, clock.millis())) return false;
			buildCore();
			recovery.recoverAtStartup(EffectLog.read(effectFile));
			return true;
		}).thenApplyAsync(ok -> {
			if (ok) {
				// Safe mode is exited on the main thread before rerunning onJoin, so joins
				// reconcile against the rebuilt core.
				safeMode.exit();
				Bukkit.getOnlinePlayers().forEach(this::onJoin);
			}
			return ok;
		}, mainExecutor);
	}

	/**
	 * Used as the pause function of MarketOperations; an interrupt restores the flag and returns
	 * early instead of throwing.
	 */
	private static void sleep(long millis) {
		try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
