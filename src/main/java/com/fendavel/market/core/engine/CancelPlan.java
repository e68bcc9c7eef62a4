package com.fendavel.market.core.engine;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.OrderStatus;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.PlayerId;

/**
 * Prepared refund for applyCancel; guarded like
 * MatchPlan so a plan captured before a concurrent fill is rejected.
 *
 * @param refundMoney escrow still held by the order
 * @param refundItems unfilled quantity for sells (held in escrow), 0 for buys
 */
public record CancelPlan(long orderId, PlayerId owner, OrderSide side, TemplateId template,
                         Money refundMoney, long refundItems, long remaining, OrderStatus finalStatus) {}
