/*
 * Runs the admin-only market command: one permission check guards every subcommand, and the first
 * argument, lowercased with Locale.ROOT, picks the handler. Reload and safe-mode entry run right
 * away. Verification, the recovery list and recovery resolution go to the engine through
 * rt.onEngine, and their results come back through whenCompleteAsync on rt.main(), so every reply
 * is sent from that executor. A freeze is stored through the runtime before anyone is told about
 * it. Tab completion offers the same subcommand words and also checks the permission.
 */
package com.fendavel.market.paper.command;

import com.fendavel.market.core.journal.JournalEntry;
import com.fendavel.market.core.storage.jdbc.LedgerInvariants;
import com.fendavel.market.paper.MarketRuntime;
import com.fendavel.market.paper.i18n.Messages;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/** Admin command: reload, verify, safe mode, recovery inbox and trading freeze. */
public final class AdminCommand implements TabExecutor {

    private final MarketRuntime rt;
    private final Messages msg;

    public AdminCommand(final MarketRuntime runtime) {
        this.rt = runtime;
        // The Messages instance is taken once, when the command is built, so every reply goes
        // through the instance the runtime returned at that point.
        this.msg = runtime.messages();
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        // The permission check comes before everything else, so someone without it never sees the
        // usage text. Returning true stops Bukkit from printing the plugin.yml usage message.
        if (!sender.hasPermission("eldrosmarket.admin")) {
            msg.send(sender, "general.no-permission");
            return true;
        }
        // With no arguments the value is the empty string, which falls through to the usage
        // message. Locale.ROOT keeps lowercasing from changing with the server locale.
        final String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> reload(sender);
            case "verify" -> verify(sender);
            case "safemode" -> safeMode(sender, args);
            case "recovery" -> recovery(sender, args);
            // "dondur" is accepted here, but tab completion only ever offers "freeze".
            case "freeze", "dondur" -> freeze(sender, args);
            default -> msg.send(sender, "admin.usage");
        }
        return true;
    }

    private void reload(final CommandSender sender) {
        try {
            rt.plugin().reloadSettings();
            msg.send(sender, "admin.reloaded");
        } catch (final RuntimeException e) {
            // Only unchecked exceptions are caught. Their message is shown to the sender as it is.
            msg.send(sender, "admin.reload-failed", Messages.text("error", e.getMessage()));
        }
    }

    private void verify(final CommandSender sender) {
        // The invariant check runs inside one transaction on the engine and yields a list of
        // problem lines. An empty list means the ledger passed.
        rt.onEngine(() -> rt.tx().inTransaction(LedgerInvariants::check))
                .whenCompleteAsync((problems, error) -> {
                    if (error != null) {
                        // The full stack trace goes only to the log. The sender gets the generic
                        // error text.
                        rt.plugin().getLogger().log(java.util.logging.Level.SEVERE, "verify failed", error);
                        msg.send(sender, "general.error");
                    } else if (problems.isEmpty()) {
                        msg.send(sender, "admin.verify-ok");
                    } else {
                        msg.send(sender, "admin.verify-fail", Messages.text("count", problems.size()));
                        problems.forEach(line -> msg.send(sender, "admin.verify-line", Messages.text("line", line)));
                    }
                }, rt.main());
    }

    private void safeMode(final CommandSender sender, final String[] args) {
        final String what = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        switch (what) {
            case "on" -> {
                // Entering safe mode happens at once. The stored reason is "admin " plus the
                // sender's name, for example "admin Steve".
                rt.safeMode().enter("admin " + sender.getName());
                msg.send(sender, "admin.safemode-on");
            }
            // Leaving safe mode is asynchronous. A false or null result and a failure both report
            // that safe mode is still on, because Boolean.TRUE.equals is false for null.
            case "off" -> rt.leaveSafeMode().whenCompleteAsync((ok, error) -> {
                if (error != null) {
                    rt.plugin().getLogger().log(java.util.logging.Level.SEVERE, "Leaving safe mode failed", error);
                    msg.send(sender, "admin.safemode-still");
                } else {
                    msg.send(sender, Boolean.TRUE.equals(ok) ? "admin.safemode-off" : "admin.safemode-still");
                }
            }, rt.main());
            // Any other argument, including none, only reports the state and the stored reason.
            default -> msg.send(sender, "admin.safemode-status",
                    Messages.text("state",
                            rt.safeMode().isActive() ? "ON (" + rt.safeMode().reason() + ")" : "OFF"));
        }
    }

    private void freeze(final CommandSender sender, final String[] args) {
        final String what = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        // null means no state change was requested; only the current state is reported
        final Boolean on = switch (what) {
            case "on", "aç", "ac" -> true;
            case "off", "kapat" -> false;
            default -> {
                msg.send(sender, rt.isFrozen() ? "admin.freeze-status-on" : "admin.freeze-status-off");
                yield null;
            }
        };
        if (on == null) {
            return;
        }

        // The new state has to be stored before anything is announced. On an IOException the
        // method returns early, so neither the confirmation nor the broadcast is sent.
        try {
            rt.setFrozen(on, sender.getName());
        } catch (final java.io.IOException e) {
            rt.plugin().getLogger().log(java.util.logging.Level.SEVERE, "Could not store the trading freeze", e);
            msg.send(sender, "general.error");
            return;
        }
        msg.send(sender, on ? "admin.freeze-on" : "admin.freeze-off");
        final String key = on ? "general.frozen-broadcast" : "general.unfrozen-broadcast";
        // Every online player holding eldrosmarket.use is told, except the sender, who already got
        // the confirmation. The console is not a Player, so the identity check never excludes
        // anyone when the console runs it.
        for (final org.bukkit.entity.Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (player != sender && player.hasPermission("eldrosmarket.use")) {
                msg.send(player, key);
            }
        }
    }

    private void recovery(final CommandSender sender, final String[] args) {
        final String what = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (what.equals("list")) {
            // Reads the journal entries in the QUARANTINED state inside a transaction on the
            // engine.
            rt.onEngine(() -> rt.tx().inTransaction(c ->
                            rt.journal().byState(c, JournalEntry.State.QUARANTINED)))
                    .whenCompleteAsync((list, error) -> {
                        if (error != null) {
                            msg.send(sender, "general.error");
                        } else if (list.isEmpty()) {
                            msg.send(sender, "admin.recovery-none");
                        } else {
                            msg.send(sender, "admin.recovery-header");
                            list.forEach(e -> msg.send(sender, "admin.recovery-entry",
                                    Messages.text("op", e.opId()),
                                    Messages.text("type", e.type().name()),
                                    Messages.text("player", playerName(e)),
                                    Messages.component("amount", amount(sender, e)),
                                    Messages.text("reason", e.quarantineReason() == null ? "?" : e.quarantineReason())));
                        }
                    }, rt.main());
            return;
        }
        // Resolving needs at least an op id and a decision, for example "recovery resolve op1
        // applied". With fewer arguments the code falls through to the usage message.
        if (what.equals("resolve") && args.length >= 4) {
            final String op = args[2];
            final String decision = args[3].toLowerCase(Locale.ROOT);
            if (!decision.equals("applied") && !decision.equals("not-applied")) {
                msg.send(sender, "admin.usage");
                return;
            }
            // The optional fifth argument is the quantity. "recovery resolve op1 applied 5" passes
            // 5, leaving it out passes null, and text that is not a number shows the usage
            // message.
            final Long qty;
            if (args.length >= 5) {
                try {
                    qty = Long.parseLong(args[4]);
                } catch (final NumberFormatException e) {
                    msg.send(sender, "admin.usage");
                    return;
                }
            } else {
                qty = null;
            }
            final boolean applied = decision.equals("applied");
            rt.onEngine(() -> {
                        rt.recovery().resolve(op, applied, qty, sender.getName());
                        // The resolve call returns nothing, so null stands in as the task's
                        // result.
                        return null;
                    })
                    .whenCompleteAsync((ignored, error) -> {
                        if (error != null) {
                            // The failure can arrive wrapped, so one level of cause is unwrapped.
                            // String.valueOf turns a null message into the text "null".
                            final Throwable cause = error.getCause() != null ? error.getCause() : error;
                            msg.send(sender, "admin.resolve-failed",
                                    Messages.text("error", String.valueOf(cause.getMessage())));
                        } else {
                            msg.send(sender, "admin.resolved",
                                    Messages.text("op", op), Messages.text("decision", decision));
                        }
                    }, rt.main());
            return;
        }
        msg.send(sender, "admin.usage");
    }

    private static String playerName(final JournalEntry e) {
        final var offline = org.bukkit.Bukkit.getOfflinePlayer(e.player().value());
        // Falls back to the string form of the player id when the server has no name for it.
        return offline.getName() != null ? offline.getName() : e.player().value().toString();
    }

    private net.kyori.adventure.text.Component amount(final CommandSender sender, final JournalEntry e) {
        // Money entries are formatted with the configured scale. Other entries are shown as a
        // count and an item name, for example qty 3 gives "3× " followed by the template's name. A
        // missing qty counts as 0 and a missing template shows "?".
        final String lang = msg.languageOf(sender);
        if (e.amount() != null) {
            return msg.render(lang, "format.money",
                    Messages.text("amount", msg.formatAmount(lang, e.amount(), rt.settings().scale())));
        }
        final long qty = e.qty() == null ? 0L : e.qty();
        final net.kyori.adventure.text.Component item = e.template() == null
                ? net.kyori.adventure.text.Component.text("?")
                : rt.templates().name(e.template());
        return net.kyori.adventure.text.Component.text(qty + "× ").append(item);
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias,
                                      final String[] args) {
        if (!sender.hasPermission("eldrosmarket.admin")) {
            return List.of();
        }
        // Suggestions depend on the argument position. Position 3 is the free-form op id, so it
        // gets none. At position 4, decisions are offered only after "resolve".
        final List<String> options = switch (args.length) {
            case 1 -> List.of("reload", "verify", "safemode", "recovery", "freeze");
            case 2 -> switch (args[0].toLowerCase(Locale.ROOT)) {
                case "safemode", "freeze" -> List.of("on", "off");
                case "recovery" -> List.of("list", "resolve");
                default -> List.of();
            };
            case 4 -> args[1].equalsIgnoreCase("resolve") ? List.of("applied", "not-applied") : List.of();
            default -> List.of();
        };
        // Keeps the options that start with what is being typed in the last argument, ignoring
        // case on the typed side.
        final String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.startsWith(typed)).toList();
    }
}
