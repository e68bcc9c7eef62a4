package com.fendavel.market.core.engine;

import com.fendavel.market.core.domain.Order;

import java.util.List;

/**
 * A preflighted match, not yet applied. The {@code incomingRemainingBefore} /
 * {@code restingRemainingBefore} preconditions let {@code MatchingEngine.apply}
 * reject a plan whose orders changed since it was planned, so a concurrent
 * cancel or different fill can never corrupt the fill sequence.
 */
public record MatchPlan(Order incomingOrder, List<Fill> fills,
                        long incomingRemainingBefore, List<Long> restingRemainingBefore) {}
