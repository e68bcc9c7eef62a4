/*
 * Groups the matching engine, settlement, JDBC storage, effect log, game gateways, clock and three
 * executors into one immutable value, so these collaborators can be handed around together.
 */
package com.fendavel.market.core.market;

import com.fendavel.market.core.effect.EffectLog;
import com.fendavel.market.core.engine.MatchingEngine;
import com.fendavel.market.core.port.EconomyGateway;
import com.fendavel.market.core.port.FaultInjector;
import com.fendavel.market.core.port.InventoryGateway;
import com.fendavel.market.core.port.PlayerMarkerStore;
import com.fendavel.market.core.settlement.SettlementService;
import com.fendavel.market.core.storage.jdbc.JdbcJournal;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.core.storage.jdbc.TransactionRunner;

import java.time.Clock;
import java.util.concurrent.Executor;

/**
 * The record holds no logic of its own. Time comes from the Clock component, and the engine, main
 * and effect executors are separate components, so each is passed on distinctly.
 */
public record MarketContext(MatchingEngine engine, SettlementService settlement,
                            JdbcLedger ledger, JdbcJournal journal, TransactionRunner tx,
                            EffectLog effects, EconomyGateway economy, InventoryGateway inventory,
                            PlayerMarkerStore markers, FaultInjector faults, Clock clock,
                            Executor engineThread, Executor mainThread, Executor effectThread) {
}
