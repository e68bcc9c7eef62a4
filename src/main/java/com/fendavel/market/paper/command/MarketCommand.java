/*
 * Handles the player market command. English and Turkish aliases both map to one Sub constant.
 * With no arguments a player gets the main menu and anyone else gets the help list. Help works for
 * every sender, and every other subcommand needs a Player. The methods here only parse arguments
 * and format output. Checks, order placement and lookups are left to MarketActions, and menus to
 * Menus. Asynchronous results for orders, mailbox and claim first check that the player is still
 * online, and any failure goes to actions.fail. Tab completion uses the Turkish words only when
 * the sender's language is tr_TR.
 */
package com.fendavel.market.paper.command;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.service.AmountParser;
import com.fendavel.market.core.storage.jdbc.JdbcJournal;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.paper.MarketRuntime;
import com.fendavel.market.paper.action.MarketActions;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The player-facing market commands. */
public final class MarketCommand implements TabExecutor {

    /**
     * Each subcommand has one constant, whatever alias was typed.
     */
    private enum Sub {
        HELP, SELL, BUY, ORDERS, CANCEL, MAILBOX, CLAIM, LANG, ALERTS
    }

    /**
     * Keys are lowercase because lookups lowercase the input with Locale.ROOT. Under that locale
     * "YARDIM" becomes "yardim", which is why both spellings have an entry.
     */
    private static final Map<String, Sub> SUBS = Map.ofEntries(
            Map.entry("help", Sub.HELP), Map.entry("yardım", Sub.HELP), Map.entry("yardim", Sub.HELP),
            Map.entry("sell", Sub.SELL), Map.entry("sat", Sub.SELL),
            Map.entry("buy", Sub.BUY), Map.entry("al", Sub.BUY),
            Map.entry("orders", Sub.ORDERS), Map.entry("emirler", Sub.ORDERS),
            Map.entry("cancel", Sub.CANCEL), Map.entry("iptal", Sub.CANCEL),
            Map.entry("mailbox", Sub.MAILBOX), Map.entry("posta", Sub.MAILBOX),
            Map.entry("claim", Sub.CLAIM), Map.entry("topla", Sub.CLAIM),
            Map.entry("lang", Sub.LANG), Map.entry("dil", Sub.LANG),
            Map.entry("alerts", Sub.ALERTS), Map.entry("bildirim", Sub.ALERTS)
    );
    /**
     * Only first-argument completion uses these lists. They hold the same subcommands as the map,
     * in the same order.
     */
    private static final List<String> EN = List.of(
            "help", "sell", "buy", "orders", "cancel", "mailbox", "claim", "lang", "alerts");
    private static final List<String> TR = List.of(
            "yardım", "sat", "al", "emirler", "iptal", "posta", "topla", "dil", "bildirim");

    private final MarketRuntime rt;
    private final Messages msg;
    private final MarketActions actions;
    private final Menus menus;

    public MarketCommand(final MarketActions actions, final Menus menus) {
        this.actions = actions;
        this.rt = actions.runtime();
        this.msg = rt.messages();
        this.menus = menus;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                menus.openMain(player);
            } else {
                msg.sendList(sender, "help");
            }
            return true;
        }
        final Sub sub = SUBS.get(args[0].toLowerCase(Locale.ROOT));
        if (sub == null) {
            msg.send(sender, "general.unknown-subcommand");
            return true;
        }
        // Help is handled before the player-only check, so the console can read it too.
        if (sub == Sub.HELP) {
            msg.sendList(sender, "help");
            return true;
        }
        if (!(sender instanceof Player player)) {
            msg.send(sender, "general.player-only");
            return true;
        }
        switch (sub) {
            case SELL -> sell(player, args);
            case BUY -> buy(player, args);
            case ORDERS -> orders(player);
            case CANCEL -> cancel(player, args);
            case MAILBOX -> mailbox(player);
            case CLAIM -> claim(player, args);
            // Without a second argument, null is passed on as the language.
            case LANG -> actions.setLanguage(player, args.length >= 2 ? args[1] : null);
            // toggleAlerts returning true means alerts are now muted.
            case ALERTS -> msg.send(player, rt.toggleAlerts(player) ? "alerts.muted" : "alerts.unmuted");
            default -> msg.send(player, "general.unknown-subcommand");
        }
        return true;
    }

    private record Amounts(long qty, Money price) { }

    /**
     * Expects the quantity in args[1] and the unit price in args[2]. "sell 16 2.5" yields qty 16
     * and a price parsed at the configured scale. With fewer than three arguments the help list is
     * sent. Parsing stops at the first error, which actions.validation reports, and the result is
     * then empty.
     */
    private java.util.Optional<Amounts> amounts(final Player p, final String[] args) {
        if (args.length < 3) {
            msg.sendList(p, "help");
            return java.util.Optional.empty();
        }
        final AmountParser.Result<Long> q = AmountParser.parseQuantity(args[1]);
        if (!q.isOk()) {
            actions.validation(p, q.error());
            return java.util.Optional.empty();
        }
        final AmountParser.Result<Money> m = AmountParser.parseMoney(args[2], rt.settings().scale());
        if (!m.isOk()) {
            actions.validation(p, m.error());
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(new Amounts(q.value(), m.value()));
    }

    private void sell(final Player p, final String[] args) {
        // A bare "sell" means an instant sale of the stack in the main hand.
        if (args.length == 1) {
            sellHandNow(p);
            return;
        }
        // The all word counts only when it is the sole argument. Trading is checked before
        // permission, and the second check is skipped once the first fails. "sell all 5" goes down
        // the order path instead and parses "all" as a quantity.
        if (args.length == 2 && (args[1].equalsIgnoreCase("all") || args[1].equalsIgnoreCase("hepsi"))) {
            if (actions.trading(p) && actions.permitted(p, "eldrosmarket.sell")) {
                menus.openSellAll(p);
            }
            return;
        }
        amounts(p, args).ifPresent(a ->
                actions.place(p, OrderSide.SELL, p.getInventory().getItemInMainHand(), a.qty(), a.price()));
    }

    /**
     * The instant menu gets the whole stack size in hand. An item with no known template gets the
     * no-buyers message and no menu.
     */
    private void sellHandNow(final Player p) {
        if (!actions.trading(p) || !actions.permitted(p, "eldrosmarket.sell")) {
            return;
        }
        final ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            msg.send(p, "instant.empty-hand");
            return;
        }
        final java.util.Optional<com.fendavel.market.api.model.TemplateId> template = rt.templates().find(hand);
        if (template.isEmpty()) {
            msg.send(p, "instant.no-buyers", Messages.component("item", hand.displayName()));
            return;
        }
        menus.openInstant(p, hand, template.get(), OrderSide.SELL, hand.getAmount());
    }

    private void buy(final Player p, final String[] args) {
        // The amounts are parsed before the item, so an amount error is reported even when the
        // material name is also wrong.
        final java.util.Optional<Amounts> a = amounts(p, args);
        if (a.isEmpty()) {
            return;
        }
        ItemStack item;
        // An optional fourth argument names a material. Names that do not match, air, and
        // materials that are not items are rejected. Otherwise the main-hand stack is used.
        if (args.length >= 4) {
            final Material m = Material.matchMaterial(args[3]);
            if (m == null || !m.isItem() || m.isAir()) {
                msg.send(p, "item.unknown", Messages.text("name", args[3]));
                return;
            }
            item = new ItemStack(m);
        } else {
            item = p.getInventory().getItemInMainHand();
        }
        actions.place(p, OrderSide.BUY, item, a.get().qty(), a.get().price());
    }

    private void orders(final Player p) {
        // actions.open decides whether the player may use the market. When it returns false, no
        // lookup is started.
        if (!actions.open(p)) {
            return;
        }
        actions.activeOrders(p).thenAccept(list -> {
            // The player may have left before the lookup finishes, so nothing is sent then.
            if (!p.isOnline()) {
                return;
            }
            if (list.isEmpty()) {
                msg.send(p, "orders.empty");
                return;
            }
            final String lang = msg.languageOf(p);
            msg.send(p, "orders.header");
            for (final JdbcLedger.OrderRow o : list) {
                final Component side = msg.render(lang,
                        o.side() == OrderSide.BUY ? "orders.side-buy" : "orders.side-sell");
                // Remaining is quantity minus filled. An order for 64 with 24 filled shows 40 of
                // 64.
                p.sendMessage(msg.render(lang, "orders.entry",
                        Messages.text("id", o.id()), Messages.component("side", side),
                        Messages.text("remaining", o.quantity() - o.filled()),
                        Messages.text("qty", o.quantity()),
                        Messages.component("item", rt.templates().name(o.template())),
                        msg.money(lang, "price", o.unitPrice(), rt.settings().scale())));
            }
        }).exceptionally(e -> {
            // This also catches exceptions thrown while building the messages inside thenAccept,
            // not only a failed lookup.
            actions.fail(p, e);
            return null;
        });
    }

    private void cancel(final Player p, final String[] args) {
        // A missing or invalid id shows the help list, and actions.cancel is never called.
        final Long id = args.length >= 2 ? parseId(args[1]) : null;
        if (id == null) {
            msg.sendList(p, "help");
            return;
        }
        actions.cancel(p, id);
    }

    /** Parses a positive id, optionally prefixed with {@code #}; null if invalid. */
    private static Long parseId(final String s) {
        // "#12" and "12" both give 12. "0", "-3", "#" and "abc" all give null, because the empty
        // string also fails to parse.
        final String t = s.startsWith("#") ? s.substring(1) : s;
        try {
            final long v = Long.parseLong(t);
            return v > 0 ? v : null;
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    private void mailbox(final Player p) {
        if (!actions.open(p)) {
            return;
        }
        actions.mailbox(p).thenAccept(rows -> {
            if (!p.isOnline()) {
                return;
            }
            if (rows.isEmpty()) {
                msg.send(p, "mailbox.empty");
                return;
            }
            final String lang = msg.languageOf(p);
            msg.send(p, "mailbox.header");
            for (final JdbcJournal.MailboxRow r : rows) {
                p.sendMessage(entry(lang, r));
            }
        }).exceptionally(e -> {
            actions.fail(p, e);
            return null;
        });
    }

    private Component entry(final String lang, final JdbcJournal.MailboxRow r) {
        final String reasonText = reasonText(lang, r.reason());
        // Only the kind "MONEY" gets the money layout. Every other kind is shown as an item entry.
        if ("MONEY".equals(r.kind())) {
            return msg.render(lang, "mailbox.entry-money",
                    Messages.text("id", r.id()),
                    msg.money(lang, "amount", r.amount(), rt.settings().scale()),
                    Messages.text("reason", reasonText));
        }
        return msg.render(lang, "mailbox.entry-item",
                Messages.text("id", r.id()), Messages.text("qty", r.qty()),
                Messages.component("item", rt.templates().name(r.template())),
                Messages.text("reason", reasonText));
    }

    private String reasonText(final String lang, final String reason) {
        final String key = "mailbox.reasons." + reason;
        // A reason code with no translation under mailbox.reasons for that language is shown as
        // the raw code.
        return msg.has(lang, key) ? msg.raw(lang, key) : reason;
    }

    private void claim(final Player p, final String[] args) {
        // The argument can be nothing, the all word or an id. Anything else shows the help list
        // before actions.open is checked or the mailbox is loaded.
        final String arg = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        final boolean all = arg.equals("all") || arg.equals("hepsi");
        final Long only = (!all && !arg.isEmpty()) ? parseId(arg) : null;
        if (!all && !arg.isEmpty() && only == null) {
            msg.sendList(p, "help");
            return;
        }
        if (!actions.open(p)) {
            return;
        }
        actions.mailbox(p).thenAccept(rows -> {
            if (!p.isOnline()) {
                return;
            }
            // Without an argument only the first mailbox entry is claimed
            List<JdbcJournal.MailboxRow> todo = new ArrayList<>(rows);
            if (only != null) {
                // If no row has the requested id, the list ends up empty and is still handed to
                // actions.claim.
                todo.removeIf(r -> r.id() != only);
            } else if (!all && todo.size() > 1) {
                // The sublist is copied, so the list handed to actions.claim does not depend on
                // the mailbox rows list.
                todo = new ArrayList<>(todo.subList(0, 1));
            }
            actions.claim(p, todo);
        }).exceptionally(e -> {
            actions.fail(p, e);
            return null;
        });
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias,
                                      final String[] args) {
        // Only the exact language string "tr_TR" switches to the Turkish words. Every other
        // language gets English.
        final boolean turkish = "tr_TR".equals(msg.languageOf(sender));
        if (args.length == 1) {
            return prefixed(turkish ? TR : EN, args[0]);
        }
        final Sub sub = SUBS.get(args[0].toLowerCase(Locale.ROOT));
        if (sub == null) {
            return List.of();
        }
        return switch (sub) {
            // Sell and claim offer only the all word, in the sender's language, and only for the
            // second argument.
            case SELL, CLAIM -> args.length == 2 ? prefixed(List.of(turkish ? "hepsi" : "all"), args[1]) : List.of();
            case BUY -> args.length == 4 ? materials(args[3]) : List.of();
            // The available languages are copied into a list so they can go through the same
            // prefix filter.
            case LANG -> args.length == 2 ? prefixed(new ArrayList<>(msg.available()), args[1]) : List.of();
            default -> List.of();
        };
    }

    /**
     * Both the option and the typed text are lowercased, so the match ignores case.
     */
    private static List<String> prefixed(final List<String> options, final String typed) {
        final String t = typed.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(t)).toList();
    }

    private static List<String> materials(final String typed) {
        final String t = typed.toLowerCase(Locale.ROOT);
        // Suggests the key part of each material's namespaced key, which is the lowercase name
        // without a namespace. Legacy materials, non-items and air are left out, and at most 40
        // matches are returned, in enum order.
        return java.util.Arrays.stream(Material.values())
                .filter(m -> !m.isLegacy() && m.isItem() && !m.isAir())
                .map(m -> m.getKey().getKey())
                .filter(k -> k.startsWith(t))
                .limit(40)
                .toList();
    }
}
