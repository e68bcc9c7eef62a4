/*
 * Turns player requests into market operations and reports each outcome in the player's language.
 * Every request first passes the gates in order: loaded, not in safe mode, not restricted, then
 * not frozen for trading, then the permission. Writes such as placing, instant trades, editing,
 * cancelling and claiming run inside a per-player lock, with each result brought back through
 * rt.main() before messages are sent. Read-only queries run on the engine and are handed back to
 * the main thread through onMain. Most lookups go through the shared MarketRuntime and its
 * Messages.
 */
package com.fendavel.market.paper.action;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.domain.MoneyScale;
import com.fendavel.market.core.domain.NewOrder;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.engine.MatchPlan;
import com.fendavel.market.core.market.OpResult;
import com.fendavel.market.core.service.LimitPolicy;
import com.fendavel.market.core.storage.jdbc.JdbcJournal;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.paper.MarketRuntime;
import com.fendavel.market.paper.config.PluginSettings;
import com.fendavel.market.paper.i18n.Messages;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;

/**
 * The plugin's actions, one method per thing a player can do.
 */
public final class MarketActions {

    /**
     * The shared runtime; every operation, lookup, lock and executor here goes through it.
     */
    private final MarketRuntime rt;
    /**
     * Taken from the runtime once at construction, so every later message uses this same Messages
     * instance.
     */
    private final Messages msg;

    public MarketActions(MarketRuntime runtime) {
        this.rt = runtime;
        this.msg = runtime.messages();
    }

    /** The runtime behind this handle. */
    public MarketRuntime runtime() {
        return rt;
    }

    // --- preconditions ---------------------------------------------------------

    /** False (after a message) when the market is not accepting operations. */
    public boolean open(Player p) {
        // The checks run in a fixed order and stop at the first failure, so the player gets
        // exactly one message.
        if (!rt.isLoaded()) {
            msg.send(p, "general.loading");
            return false;
        }
        if (rt.safeMode().isActive()) {
            msg.send(p, "general.safe-mode");
            return false;
        }
        // The restriction check runs last, so a market that is loading or in safe mode reports
        // that instead of a game-mode refusal.
        return allowedHere(p);
    }

    /** False (after a message) when the player may not use the market right now. */
    public boolean allowedHere(Player p) {
        // A present value is the message key explaining the refusal; an empty Optional means the
        // player may proceed.
        Optional<String> why = rt.restriction(p);
        // The mode placeholder is the game mode's enum name in lower case, for example "survival".
        why.ifPresent(key -> msg.send(p, key,
                Messages.text("mode", p.getGameMode().name().toLowerCase(java.util.Locale.ROOT))));
        return why.isEmpty();
    }

    /**
     * Adds the frozen check on top of open(); place, instant and edit use this gate, while cancel
     * and claim use only open(), so those two still work while trading is frozen.
     */
    public boolean trading(Player p) {
        if (!open(p)) return false;
        if (rt.isFrozen()) {
            msg.send(p, "general.frozen");
            return false;
        }
        return true;
    }

    /**
     * Sends the no-permission message on refusal, so callers only need to return.
     */
    public boolean permitted(Player p, String perm) {
        if (p.hasPermission(perm)) return true;
        msg.send(p, "general.no-permission");
        return false;
    }

    // --- coordination ----------------------------------------------------------

    /**
     * Serializes actions per player: a second action while one is in flight is
     * refused outright — a double tap must never place, cancel or claim twice.
     */
    public CompletableFuture<Boolean> locked(Player p, Supplier<CompletableFuture<Boolean>> action) {
        // A refused lock ends here with false, and the action supplier is never invoked.
        if (!rt.tryLock(p.getUniqueId())) {
            msg.send(p, "general.busy");
            return CompletableFuture.completedFuture(false);
        }
        CompletableFuture<Boolean> f;
        try {
            f = action.get();
        } catch (RuntimeException e) {
            // The action threw before it returned a future, so the lock is released here; without
            // this the player would stay locked out.
            rt.unlock(p.getUniqueId());
            fail(p, e);
            return CompletableFuture.completedFuture(false);
        }
        // The caller receives a separate future that only completes on the main thread, and never
        // sees the action's own future.
        CompletableFuture<Boolean> out = new CompletableFuture<>();
        // Runs on whatever thread finished the action; a failed future arrives here as err.
        f.whenComplete((ok, err) -> {
            // The lock is freed as soon as the action finishes, before the hop to the main thread.
            rt.unlock(p.getUniqueId());
            // Back on the server thread before the result is reported.
            rt.main().execute(() -> {
                // A failure is logged and reported through fail(), and the caller sees false
                // instead of an exception.
                if (err != null) {
                    fail(p, err);
                    out.complete(false);
                } else {
                    out.complete(Boolean.TRUE.equals(ok));
                }
            });
        });
        return out;
    }

    /** A runtime error: logged in full, reported to the player without details. */
    public void fail(Player p, Throwable e) {
        // The player name and the full stack trace go only to the server log.
        rt.plugin().getLogger().log(Level.SEVERE,
                "Market action of " + p.getName() + " failed", e);
        // The player may have left during an asynchronous step, so the message is sent only while
        // they are online.
        if (p.isOnline()) msg.send(p, "general.error");
    }

    /**
     * The shared form of a refusal: a future that is already completed with false.
     */
    private static CompletableFuture<Boolean> no() {
        return CompletableFuture.completedFuture(false);
    }

    // --- validation and denial messages ----------------------------------------

    /** Explains a rejected amount in the player's language. */
    public void validation(Player p, com.fendavel.market.core.service.ValidationCode code) {
        // Uses the global limits from the settings; callers that checked against item-specific
        // limits use the three-argument form.
        validation(p, code, rt.settings().limits());
    }

    /** As {@link #validation(Player, com.fendavel.market.core.service.ValidationCode)}, with the limits that rejected the amount. */
    public void validation(Player p, com.fendavel.market.core.service.ValidationCode code,
                           com.fendavel.market.core.service.LimitSettings l) {
        // The player's language is needed to format the money placeholders.
        String lang = msg.languageOf(p);
        PluginSettings s = rt.settings();
        // Only three codes have a meaningful max. For example, QUANTITY_TOO_LARGE fills "max" with
        // maxQuantityPerOrder, and TOO_MANY_ORDERS fills it with this player's orderLimit, not
        // with a value from the settings.
        TagResolver max = switch (code) {
            case QUANTITY_TOO_LARGE -> Messages.text("max", l.maxQuantityPerOrder());
            case PRICE_TOO_HIGH -> msg.money(lang, "max", l.maxUnitPrice(), s.scale());
            case TOO_MANY_ORDERS -> Messages.text("max", orderLimit(p));
            // Min values are appended below; max placeholders stay empty where unused.
            default -> Messages.text("max", "");
        };
        // The message key is the code's name in lower case, for example
        // "validation.price_too_high"; min is always supplied, whatever the code.
        msg.send(p, "validation." + code.name().toLowerCase(java.util.Locale.ROOT),
                max, msg.money(lang, "min", l.minUnitPrice(), s.scale()));
    }

    /** Explains an operation result the way the player needs to hear it. */
    public void reason(Player p, OpResult r) {
        // A quarantined result gets its own message, whatever its reason.
        if (r.status() == OpResult.Status.QUARANTINED) {
            msg.send(p, "reason.quarantined");
            return;
        }
        // The key comes from the reason's enum name in lower case, for example INVENTORY_FULL
        // becomes "reason.inventory_full".
        msg.send(p, "reason." + r.reason().name().toLowerCase(java.util.Locale.ROOT));
    }

    // --- order limit -----------------------------------------------------------

    /** The number of simultaneous orders this player may have open. */
    public int orderLimit(Player p) {
        // -1 stands for "no limit permission seen", so a granted limit of 0 still counts as a real
        // limit.
        int best = -1;
        for (var info : p.getEffectivePermissions()) {
            String perm = info.getPermission();
            // Permissions that are negated (value false) or outside the prefix are skipped.
            if (!info.getValue() || !perm.startsWith("eldrosmarket.limit.orders.")) continue;
            try {
                best = Math.max(best, Integer.parseInt(
                        perm.substring("eldrosmarket.limit.orders.".length())));
            } catch (NumberFormatException ignored) {
                // Not a number: not a limit.
            }
        }
        // The highest granted number wins: with eldrosmarket.limit.orders.5 and .20 the result is
        // 20. With none, or only negative ones, the configured default applies.
        return best >= 0 ? best : rt.settings().defaultMaxActiveOrders();
    }

    // --- placing an order ------------------------------------------------------

    /**
     * Places a buy or sell order for the given item; the template is resolved
     * from a copy of the stack, and the final answer is always the engine's.
     */
    public CompletableFuture<Boolean> place(Player p, OrderSide side, org.bukkit.inventory.ItemStack item,
                                            long qty, Money price) {
        // The permission node depends on the side: eldrosmarket.buy or eldrosmarket.sell.
        if (!trading(p) || !permitted(p, side == OrderSide.BUY ? "eldrosmarket.buy" : "eldrosmarket.sell")) return no();
        // The filter sees the live stack, and a present value is the message key for the refusal.
        Optional<String> refusal = rt.filter().refusal(item);
        if (refusal.isPresent()) {
            msg.send(p, refusal.get());
            return no();
        }
        // From here on only this copy is used, so later changes to the player's stack cannot alter
        // the resolved template.
        org.bukkit.inventory.ItemStack copy = item.clone();
        // Everything from the count to the final report runs under the player's lock.
        return locked(p, () -> {
            // Only sell orders take an item operation slot; a refusal ends the locked action with
            // false.
            if (side == OrderSide.SELL && !rt.tryItemOperation()) {
                msg.send(p, "general.busy");
                return no();
            }
            // Owner and allowance are computed before the engine hop, on the thread that entered
            // the lock.
            PlayerId owner = new PlayerId(p.getUniqueId());
            // This player's permitted number of open orders, passed to the policy as the ceiling.
            int activeOrderLimit = orderLimit(p);
            // Counted immediately before placing.
            return rt.onEngine(() -> rt.tx().inTransaction(c ->
                            rt.ledger().countActiveOrders(c, owner)))
                    .thenComposeAsync(count -> {
                        // Limits are looked up by the item's material, so they can differ from the
                        // global ones.
                        com.fendavel.market.core.service.LimitSettings itemLimits = rt.limitsFor(copy.getType());
                        // The policy checks price, quantity, and the open-order count just read
                        // against the allowance.
                        var v = new LimitPolicy(itemLimits)
                                .validate(price, qty, count, activeOrderLimit);
                        // A rejection is explained with the same item limits that rejected it, so
                        // the numbers shown match the rule.
                        if (!v.isOk()) {
                            validation(p, v.code(), itemLimits);
                            return no();
                        }
                        // The template is resolved only after validation passes, and each later
                        // stage continues on rt.main().
                        return rt.resolveTemplate(copy).thenComposeAsync(template -> {
                            // Null means no expiry. Otherwise expiryDays is added in milliseconds,
                            // 86,400,000 per day: 7 days adds 604,800,000 to rt.now().
                            Long expires = rt.settings().expiryEnabled()
                                    ? rt.now() + rt.settings().expiryDays() * 86_400_000L : null;
                            // Only buy orders pay a creation fee, based on the order's full value
                            // of price times quantity.
                            Money fee = side == OrderSide.BUY
                                    ? buyFee(p, price.times(qty)) : Money.ZERO;
                            // A sell order carries the seller's tax rate and a zero fee; a buy
                            // order carries a zero rate and the creation fee.
                            NewOrder spec = new NewOrder(owner, side, template, price, qty, expires)
                                    .withFees(side == OrderSide.SELL ? taxRate(p) : 0, fee);
                            // The side picks which operation on rt.ops() runs the order.
                            CompletableFuture<OpResult> op = side == OrderSide.BUY
                                    ? rt.ops().buy(spec) : rt.ops().sell(spec);
                            // The engine's result is reported on the main thread and decides the
                            // boolean returned to the caller.
                            return op.thenApplyAsync(r -> {
                                boolean ok = placed(p, side, template, qty, price, r);
                                // The fee message follows only a successful placement with a
                                // positive fee, while the player is still online.
                                if (ok && fee.minor() > 0 && p.isOnline()) {
                                    msg.send(p, "order.fee-charged", msg.money(msg.languageOf(p), "fee", fee,
                                            rt.settings().scale()));
                                }
                                return ok;
                            }, rt.main());
                        }, rt.main());
                    }, rt.main());
        });
    }

    /** Reports an order placement; true means something was put on the market. */
    private boolean placed(Player p, OrderSide side, TemplateId template, long qty, Money price, OpResult r) {
        // If the player is offline, no message is sent; the result alone decides the return value.
        if (!p.isOnline()) return r.status() == OpResult.Status.DONE;
        if (r.status() != OpResult.Status.DONE) {
            reason(p, r);
            return false;
        }
        String lang = msg.languageOf(p);
        MoneyScale scale = rt.settings().scale();
        msg.send(p, side == OrderSide.BUY ? "order.created-buy" : "order.created-sell",
                Messages.text("qty", qty),
                Messages.component("item", rt.templates().name(template)),
                msg.money(lang, "price", price, scale),
                msg.money(lang, "total", price.times(qty), scale));
        // A result may carry no plan, and that is treated as nothing filled.
        MatchPlan plan = r.plan();
        // The fill quantities are added up: fills of 10 and 20 on a 64 order report "30 of 64".
        long filled = plan == null ? 0
                : plan.fills().stream().mapToLong(com.fendavel.market.core.engine.Fill::quantity).sum();
        if (filled > 0) {
            msg.send(p, "order.filled-now", Messages.text("filled", filled), Messages.text("qty", qty));
        }
        return true;
    }

    /** The effective sales-tax rate for this player, in basis points (best tier granted). */
    public int taxRate(Player p) {
        var fees = rt.settings().fees();
        // Starts from the base rate, and tiers can only lower it.
        int rate = fees.salesTaxBps();
        for (var tier : fees.taxTiers().entrySet()) {
            String perm = "eldrosmarket.tax." + tier.getKey();
            // A tier must be explicitly set as well as granted, so a permission that passes only
            // by its default does not lower the rate. For example, with a base of 500 and a
            // granted tier of 300, the result is 300.
            if (p.isPermissionSet(perm) && p.hasPermission(perm)) {
                rate = Math.min(rate, tier.getValue());
            }
        }
        return rate;
    }

    /** The fee for placing a buy order of the given value, unless the player is exempt. */
    public Money buyFee(Player p, Money value) {
        var fees = rt.settings().fees();
        // Returns ZERO when the fee is switched off or the player has eldrosmarket.fee.exempt.
        if (!fees.buyFeeEnabled() || p.hasPermission("eldrosmarket.fee.exempt")) {
            return Money.ZERO;
        }
        // The flat part, basis-point part and maximum from the settings go to Fees.creationFee,
        // which combines them.
        return com.fendavel.market.core.service.Fees.creationFee(value, fees.buyFeeFlat(),
                fees.buyFeeBps(), fees.buyFeeMax());
    }

    // --- instant trade ---------------------------------------------------------

    /**
     * What {@link #instant} could do right now for this much of a template.
     */
    public CompletableFuture<com.fendavel.market.core.engine.BookView.Preview> instantQuote(Player p, OrderSide side,
                                              TemplateId template, long qty) {
        // Item-specific limits supply both the price bound and the quantity cap.
        com.fendavel.market.core.service.LimitSettings limits = rt.limitsFor(template);
        // The widest price the limits allow: a sell is quoted at the minimum unit price and a buy
        // at the maximum, so the price does not cut the quote short.
        Money extreme = side == OrderSide.SELL ? limits.minUnitPrice() : limits.maxUnitPrice();
        // The requested quantity, clamped to the per-order limit and at least one.
        long clampedQty = Math.max(1, Math.min(qty, limits.maxQuantityPerOrder()));
        // Quantity is clamped into 1..maxQuantityPerOrder, so 0 becomes 1 and anything above the
        // cap becomes the cap.
        return preview(p, side, template, extreme, clampedQty);
    }

    /** Buys or sells {@code qty} right now, at market price, within {@code limit}. */
    public CompletableFuture<Boolean> instant(Player p, OrderSide side, TemplateId template,
                                              long qty, Money limit) {
        // Uses the same trading and side-permission gate as place().
        if (!trading(p) || !permitted(p, side == OrderSide.BUY ? "eldrosmarket.buy" : "eldrosmarket.sell")) return no();
        // An unknown template is refused before it is turned into a stack for the filter.
        if (!rt.templates().has(template)) {
            msg.send(p, "instant.nothing");
            return no();
        }
        // The filter is given a single-item stack built from the template, since no real stack is
        // involved.
        Optional<String> refusal = rt.filter().refusal(rt.templates().stack(template, 1));
        if (refusal.isPresent()) {
            msg.send(p, refusal.get());
            return no();
        }
        return locked(p, () -> {
            // As in place(), only sells take an item operation slot.
            if (side == OrderSide.SELL && !rt.tryItemOperation()) {
                msg.send(p, "general.busy");
                return no();
            }
            // The limits are those of this template, and limit acts as the price ceiling or floor.
            com.fendavel.market.core.service.LimitSettings limits = rt.limitsFor(template);
            // Zero is passed as the current count and Integer.MAX_VALUE as the allowance, since
            // this order does not stay open.
            var v = new LimitPolicy(limits)
                    .validate(limit, qty, 0, Integer.MAX_VALUE);
            if (!v.isOk()) {
                validation(p, v.code(), limits);
                return no();
            }
            // Immediate-only: an unfilled remainder is not left on the book.
            int taxBps = side == OrderSide.SELL ? taxRate(p) : 0;
            // The tax rate is captured once, so the same number is used for the order and again in
            // instantDone for the report.
            NewOrder spec = NewOrder.immediate(new PlayerId(p.getUniqueId()), side, template, limit, qty)
                    .withFees(taxBps, Money.ZERO);
            CompletableFuture<OpResult> op = side == OrderSide.BUY
                    ? rt.ops().buy(spec) : rt.ops().sell(spec);
            // The result is reported on the main thread, and the same taxBps is passed along.
            return op.thenApplyAsync(r -> instantDone(p, side, template, qty, r, taxBps), rt.main());
        });
    }

    /**
     * Reports an instant trade and returns true for any DONE result, even when nothing filled.
     */
    private boolean instantDone(Player p, OrderSide side, TemplateId template, long qty,
                                OpResult r, int taxBps) {
        // An offline player gets no messages; only the status is returned.
        if (!p.isOnline()) return r.status() == OpResult.Status.DONE;
        if (r.status() != OpResult.Status.DONE) {
            reason(p, r);
            return false;
        }
        String lang = msg.languageOf(p);
        MoneyScale scale = rt.settings().scale();
        // The filled quantity comes from summing the plan's fills, and no plan means zero.
        long filled = r.plan() == null ? 0
                : r.plan().fills().stream().mapToLong(com.fendavel.market.core.engine.Fill::quantity).sum();
        // total and tax are summed fill by fill, with tax computed on each fill's total, so the
        // net shown is the sum of totals minus the sum of per-fill taxes.
        Money total = Money.ZERO;
        Money tax = Money.ZERO;
        // A plan that is null leaves both sums at ZERO.
        if (r.plan() != null) {
            for (var f : r.plan().fills()) {
                total = total.plus(f.total());
                tax = tax.plus(com.fendavel.market.core.service.Fees.tax(f.total(), taxBps));
            }
        }
        var item = Messages.component("item", rt.templates().name(template));
        // "none-filled" and the sold/bought message exclude each other, so only one of them is
        // ever sent.
        if (filled == 0) {
            msg.send(p, "instant.none-filled", item);
        } else {
            msg.send(p, side == OrderSide.SELL ? "instant.sold" : "instant.bought",
                    Messages.text("qty", filled), item,
                    msg.money(lang, "total", total, scale));
            if (tax.minor() > 0) {
                msg.send(p, "instant.tax-kept", msg.money(lang, "tax", tax, scale),
                        msg.money(lang, "net", total.minus(tax), scale));
            }
        }
        // Any unfilled part is reported back: asking for 64 and filling 40 reports 24 returned.
        if (filled < qty) {
            msg.send(p, "instant.returned", Messages.text("qty", qty - filled), item);
        }
        return true;
    }

    // --- editing an order ------------------------------------------------------

    public CompletableFuture<Boolean> edit(Player p, long id, TemplateId template,
                                           OrderSide side, Money newPrice, long newTotal, long addQty) {
        if (!trading(p) || !permitted(p, side == OrderSide.BUY ? "eldrosmarket.buy" : "eldrosmarket.sell")) return no();
        return locked(p, () -> {
            // Only an edit that adds quantity to a sell order takes an item operation slot;
            // price-only changes and buy edits skip it.
            if (side == OrderSide.SELL && addQty > 0 && !rt.tryItemOperation()) {
                msg.send(p, "general.busy");
                return no();
            }
            com.fendavel.market.core.service.LimitSettings limits = rt.limitsFor(template);
            // The new total quantity is what gets validated, while the operation itself is given
            // only the quantity to add.
            var v = new LimitPolicy(limits)
                    .validate(newPrice, newTotal, 0, Integer.MAX_VALUE);
            if (!v.isOk()) {
                validation(p, v.code(), limits);
                return no();
            }
            // The order is identified by its id together with the player, and the new price and
            // addQty are passed as given.
            return rt.ops().edit(new PlayerId(p.getUniqueId()), id, newPrice, addQty)
                    .thenApplyAsync(r -> {
                        // If the player is offline, no message is sent and only the status is
                        // returned.
                        if (!p.isOnline()) return r.status() == OpResult.Status.DONE;
                        if (r.status() != OpResult.Status.DONE) {
                            reason(p, r);
                            return false;
                        }
                        String lang = msg.languageOf(p);
                        msg.send(p, "order.edited",
                                Messages.component("item", rt.templates().name(template)),
                                Messages.text("qty", r.quantity()),
                                msg.money(lang, "price", newPrice, rt.settings().scale()));
                        // Counts any fills the edit triggered right away; they are reported
                        // against the order quantity from the result.
                        long filled = r.plan() == null ? 0
                                : r.plan().fills().stream().mapToLong(com.fendavel.market.core.engine.Fill::quantity).sum();
                        if (filled > 0) {
                            msg.send(p, "order.filled-now", Messages.text("filled", filled),
                                    Messages.text("qty", r.quantity()));
                        }
                        return true;
                    }, rt.main());
        });
    }

    // --- cancelling ------------------------------------------------------------

    public CompletableFuture<Boolean> cancel(Player p, long id) {
        // Only open() is required, with no frozen check and no permission check, so a frozen
        // market still allows cancelling.
        if (!open(p)) return no();
        // The cancel runs under the player's lock, and its result is handled on the main thread.
        return locked(p, () -> rt.ops().cancel(new PlayerId(p.getUniqueId()), id)
                .thenApplyAsync(r -> {
                    // Only DONE counts as cancelled; any other result is explained through
                    // reason().
                    if (r.status() == OpResult.Status.DONE) {
                        msg.send(p, "order.cancelled", Messages.text("id", id));
                        return true;
                    }
                    reason(p, r);
                    return false;
                }, rt.main()));
    }

    // --- claiming --------------------------------------------------------------

    /**
     * Claims every given row one at a time, each against the inventory as it is
     * at that moment. A full inventory defers the remaining items instead of
     * aborting the whole claim; money rows are still paid out.
     */
    public CompletableFuture<Boolean> claim(Player p, java.util.List<JdbcJournal.MailboxRow> rows) {
        // Like cancel(), claiming needs only open(), so it is allowed while trading is frozen.
        if (!open(p)) return no();
        // An empty list gets its own message and never takes the lock.
        if (rows.isEmpty()) {
            msg.send(p, "claim.nothing");
            return no();
        }
        // The rows are processed in list order, starting at index 0 and holding the lock until the
        // whole chain ends.
        return locked(p, () -> claimNext(p, rows, 0, false));
    }

    /**
     * Each call claims one row and chains to the next; full records that item space ran out
     * earlier.
     */
    private CompletableFuture<Boolean> claimNext(Player p, java.util.List<JdbcJournal.MailboxRow> rows,
                                                 int index, boolean full) {
        // Reaching the end returns true only if the inventory never filled up.
        if (index >= rows.size()) return CompletableFuture.completedFuture(!full);
        // The chain stops with false if the player leaves between rows.
        if (!p.isOnline()) return no();
        JdbcJournal.MailboxRow row = rows.get(index);
        boolean item = "ITEM".equals(row.kind());
        // Once full, later item rows are skipped without a call, while money rows go on. For
        // example, [item(full), item, money] skips the second item, pays the money, and ends with
        // false.
        if (item && full) return claimNext(p, rows, index + 1, true);
        // Each item row takes its own item operation slot, and a refusal ends the whole chain with
        // false.
        if (item && !rt.tryItemOperation()) {
            msg.send(p, "general.busy");
            return no();
        }
        // Each claim is its own operation; the next one starts only after this one completes, on
        // the main thread.
        return rt.ops().claim(new PlayerId(p.getUniqueId()), row.id())
                .thenComposeAsync(r -> {
                    // INVENTORY_FULL marks the claim as full and goes on; any other failure ends
                    // the chain with false.
                    if (r.status() != OpResult.Status.DONE) {
                        reason(p, r);
                        return r.reason() == OpResult.Reason.INVENTORY_FULL
                                ? claimNext(p, rows, index + 1, true) : no();
                    }
                    String lang = msg.languageOf(p);
                    // Money rows are announced with the row's own amount, and they leave the full
                    // flag as it was.
                    if (!item) {
                        msg.send(p, "claim.money", msg.money(lang, "amount", row.amount(), rt.settings().scale()));
                        return claimNext(p, rows, index + 1, full);
                    }
                    msg.send(p, "claim.items", Messages.text("qty", r.quantity()),
                            Messages.component("item", rt.templates().name(row.template())));
                    // A partial item claim means space ran out, so the remaining item rows are
                    // deferred.
                    if (r.quantity() < row.qty()) {
                        msg.send(p, "claim.partial", Messages.text("qty", r.quantity()));
                        return claimNext(p, rows, index + 1, true);
                    }
                    // A complete item claim passes the current full flag on unchanged.
                    return claimNext(p, rows, index + 1, full);
                }, rt.main());
    }

    // --- language --------------------------------------------------------------

    /**
     * Switches the player's display language and remembers it — in memory for
     * this session and, off the main thread, on the player record for the
     * next one. A failure to store it is only logged.
     */
    public boolean setLanguage(Player p, String requested) {
        // A null request and a code that canonical() does not recognise both get the list of
        // available languages.
        String code = requested == null ? null : msg.canonical(requested);
        if (code == null) {
            msg.send(p, "lang.unknown", Messages.text("list", String.join(", ", msg.available())));
            return false;
        }
        // The in-memory preference is set first, so the confirmation below is already in the new
        // language.
        msg.setPreference(p.getUniqueId(), code);
        msg.send(p, "lang.set", Messages.text("name", msg.raw(code, "language-name")));

        // The id and name are captured here on the calling thread, and the background task uses
        // only these values, never the Player.
        PlayerId id = new PlayerId(p.getUniqueId());
        String name = p.getName();
        // The stored value is written in its own transaction on the engine, and the method does
        // not wait for it.
        rt.onEngine(() -> rt.tx().inTransaction(c -> {
            rt.ledger().setPlayerLocale(c, id, name, code);
            return null;
        })).exceptionally(e -> {
            // A storage failure is only logged, and the player is still told the change succeeded.
            rt.plugin().getLogger().log(Level.WARNING,
                    "Could not store the language of " + name, e);
            return null;
        });
        // True means the language changed for this session, whatever happens to the stored copy.
        return true;
    }

    // --- reads (completed on the main thread) ----------------------------------

    public CompletableFuture<java.util.List<JdbcLedger.OrderRow>> activeOrders(Player p) {
        // Reads run as a transaction on the engine and are handed back on the main thread.
        PlayerId owner = new PlayerId(p.getUniqueId());
        // onMain turns the engine's completion into one on the main thread.
        return onMain(rt.onEngine(() -> rt.tx().inTransaction(c ->
                rt.ledger().activeOrdersOf(c, owner))));
    }

    public CompletableFuture<java.util.List<JdbcJournal.MailboxRow>> mailbox(Player p) {
        PlayerId owner = new PlayerId(p.getUniqueId());
        return onMain(rt.onEngine(() -> rt.tx().inTransaction(c ->
                rt.journal().availableFor(c, owner))));
    }

    /** This player's mailbox rows that are in review. */
    public CompletableFuture<java.util.List<JdbcJournal.MailboxRow>> inReview(Player p) {
        PlayerId owner = new PlayerId(p.getUniqueId());
        return onMain(rt.onEngine(() -> rt.tx().inTransaction(c ->
                rt.journal().inReviewFor(c, owner))));
    }

    /**
     * The player's trades on the given side, paged by limit and offset.
     */
    public CompletableFuture<java.util.List<JdbcLedger.TradeRow>> history(Player p, OrderSide side,
                                                                          int limit, int offset) {
        PlayerId owner = new PlayerId(p.getUniqueId());
        return onMain(rt.onEngine(() -> rt.tx().inTransaction(c ->
                rt.ledger().tradesOf(c, owner, side, limit, offset))));
    }

    /** A summary of every market on the books. */
    public CompletableFuture<java.util.List<com.fendavel.market.core.engine.BookView.MarketSummary>> markets() {
        // Only the engine is involved, without a transaction.
        return onMain(rt.onEngine(() -> rt.engine().summaries()));
    }

    /**
     * asks holds the sell-side depth and bids the buy-side depth, so callers do not need to know
     * the side mapping.
     */
    public record Book(java.util.List<com.fendavel.market.core.engine.BookView.DepthLevel> asks,
                       java.util.List<com.fendavel.market.core.engine.BookView.DepthLevel> bids) {
    }

    /**
     * Both sides are read by one task on the engine, and each depth is computed for the viewing
     * player.
     */
    public CompletableFuture<Book> book(Player p, TemplateId template, int levels) {
        PlayerId viewer = new PlayerId(p.getUniqueId());
        // Both depths are read inside a single task, so they are taken one after the other with no
        // other engine task between them.
        return onMain(rt.onEngine(() -> new Book(
                rt.engine().depth(template, OrderSide.SELL, levels, viewer),
                rt.engine().depth(template, OrderSide.BUY, levels, viewer))));
    }

    /**
     * Gives the quote for a hypothetical order without placing it; instantQuote calls this with
     * the extreme price.
     */
    public CompletableFuture<com.fendavel.market.core.engine.BookView.Preview> preview(Player p, OrderSide side,
                                                       TemplateId template, Money price, long qty) {
        PlayerId owner = new PlayerId(p.getUniqueId());
        // The owner is passed so the engine can tell which orders are the player's own.
        return onMain(rt.onEngine(() -> rt.engine().preview(owner, side, template, price, qty)));
    }

    /** Hops the completion back to the Bukkit main thread. */
    private <T> CompletableFuture<T> onMain(CompletableFuture<T> f) {
        // The caller gets a new future, so code chained onto it runs on the main thread.
        CompletableFuture<T> out = new CompletableFuture<>();
        // Both outcomes hop through rt.main(), and an exception is passed through rather than
        // converted to a value.
        f.whenComplete((v, e) -> rt.main().execute(() -> {
            if (e != null) out.completeExceptionally(e);
            else out.complete(v);
        }));
        return out;
    }
}
