/*
 * Entry point for the market screens and the per-player state they share. Each open method builds
 * a new screen object and calls its open(), passing this instance so the screen can reach actions,
 * configs and icons. Only openMain checks that the runtime is loaded, the permission and the
 * location, so the other openers rely on being reached from an open screen. The browse and catalog
 * views persist across screens in two maps keyed by player UUID and cleared by the quit listener.
 * input() decides whether a line of text is asked for through the anvil or through chat.
 */
package com.fendavel.market.paper.gui;

import com.fendavel.market.api.model.OrderSide;
import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.storage.jdbc.JdbcLedger;
import com.fendavel.market.paper.MarketRuntime;
import com.fendavel.market.paper.action.MarketActions;
import com.fendavel.market.paper.gui.screen.BookMenu;
import com.fendavel.market.paper.gui.screen.BrowseMenu;
import com.fendavel.market.paper.gui.screen.CatalogMenu;
import com.fendavel.market.paper.gui.screen.ConfirmMenu;
import com.fendavel.market.paper.gui.screen.CreateOrderMenu;
import com.fendavel.market.paper.gui.screen.EditOrderMenu;
import com.fendavel.market.paper.gui.screen.HistoryMenu;
import com.fendavel.market.paper.gui.screen.InstantMenu;
import com.fendavel.market.paper.gui.screen.LanguageMenu;
import com.fendavel.market.paper.gui.screen.MailboxMenu;
import com.fendavel.market.paper.gui.screen.MainMenu;
import com.fendavel.market.paper.gui.screen.MyOrdersMenu;
import com.fendavel.market.paper.gui.screen.SellAllMenu;
import com.fendavel.market.paper.i18n.Messages;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The menu front-end: every string through Messages, every icon through Icons, every layout
 * from YAML, every action through MarketActions. Screens live in
 * com.fendavel.market.paper.gui.screen; this class owns the hand-off state between them
 * and the methods that open them.
 */
public final class Menus {

    /** An order draft: what the player is making across the order screens. */
    public record Draft(ItemStack item, OrderSide side, long quantity, Money price) {

        /**
         * Each with-method returns a new Draft and leaves the receiver unchanged, so a screen can
         * hand a modified draft to the next screen without affecting the one it came from.
         */
        public Draft withSide(OrderSide s) {
            return new Draft(item, s, quantity, price);
        }

        public Draft withQuantity(long q) {
            return new Draft(item, side, q, price);
        }

        public Draft withPrice(Money p) {
            return new Draft(item, side, quantity, p);
        }
    }

    /** A player's last browse/catalog view: category and sort, remembered until they leave. */
    public record View(String category, MarketSort sort) {
        /**
         * Players with no stored view start on category all, sorted by ACTIVE.
         */
        public static final View DEFAULT = new View(Categories.ALL, MarketSort.ACTIVE);
    }

    private final MarketActions actions;
    private final MenuConfigs configs;
    private final Icons icons;
    private final ChatPrompt prompt;

    private final AnvilPrompt anvil;

    /**
     * Entries are added only through browseView(Player, View) and removed when the player quits.
     */
    private final Map<UUID, View> browseViews = new HashMap<>();

    private final Map<UUID, View> catalogViews = new HashMap<>();

    public View browseView(Player p) {
        // Returns DEFAULT for a player with no stored view, so callers never get null.
        return browseViews.getOrDefault(p.getUniqueId(), View.DEFAULT);
    }

    public void browseView(Player p, View v) {
        browseViews.put(p.getUniqueId(), v);
    }

    public View catalogView(Player p) {
        return catalogViews.getOrDefault(p.getUniqueId(), View.DEFAULT);
    }

    public void catalogView(Player p, View v) {
        catalogViews.put(p.getUniqueId(), v);
    }

    /** Forget the remembered views when a player leaves. */
    public Listener quitListener() {
        return new Listener() {
            // MONITOR runs after handlers at every other priority, so the views are still there
            // while those handlers run.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(PlayerQuitEvent e) {
                browseViews.remove(e.getPlayer().getUniqueId());
                catalogViews.remove(e.getPlayer().getUniqueId());
            }
        };
    }

    public Menus(MarketActions actions, MenuConfigs configs, Icons icons, ChatPrompt prompt, AnvilPrompt anvil) {
        this.actions = actions;
        this.configs = configs;
        this.icons = icons;
        this.prompt = prompt;
        this.anvil = anvil;
    }

    /** Ask for one line of input: the anvil when enabled and available, otherwise chat. */
    public void input(Player p, String promptKey, String initial, Consumer<String> onAnswer, Runnable onCancel) {
        MarketRuntime rt = actions.runtime();
        Messages msg = rt.messages();
        if (rt.settings().anvilInput()) {
            String lang = msg.languageOf(p);
            // the last segment of the prompt key names the kind of input
            String kind = promptKey.substring(promptKey.lastIndexOf('.') + 1);
            // ask returns false when the anvil cannot be used for this player, and control then
            // falls through to the chat prompt.
            if (anvil.ask(p, msg.render(lang, "menu.input." + kind), initial,
                    msg.renderList(lang, "menu.input.hint"), msg.render(lang, "menu.input.confirm"),
                    onAnswer, onCancel)) {
                return;
            }
        }
        // The chat path closes the inventory so the player can type, sends promptKey itself as the
        // chat message, and then registers the answer and cancel callbacks.
        p.closeInventory();
        msg.send(p, promptKey);
        prompt.ask(p, onAnswer, onCancel);
    }

    /** Minor units as plain scaled text. */
    public String plain(Money m) {
        // The minor units are shifted by the configured decimal places: 12345 with 2 places gives
        // 123.45, and toPlainString keeps large or small values out of exponent notation.
        return BigDecimal.valueOf(m.minor(), actions.runtime().settings().scale().decimalPlaces()).toPlainString();
    }

    public MarketActions actions() {
        return actions;
    }

    public MenuConfigs configs() {
        return configs;
    }

    public Icons icons() {
        return icons;
    }

    public ChatPrompt prompt() {
        return prompt;
    }

    public void openMain(Player p) {
        // The checks run in a fixed order: loaded, then permission, then location; the location
        // check sends no message from this method when it fails.
        if (!actions.runtime().isLoaded()) {
            actions.runtime().messages().send(p, "general.loading");
            return;
        }
        if (!p.hasPermission("eldrosmarket.use")) {
            actions.runtime().messages().send(p, "general.no-permission");
            return;
        }
        if (!actions.allowedHere(p)) {
            return;
        }
        new MainMenu(this, p).open();
    }

    public void openBrowse(Player p, String search, int page) {
        new BrowseMenu(this, p, search, page).open();
    }

    public void openCatalog(Player p, String search, int page) {
        new CatalogMenu(this, p, search, page).open();
    }

    public void openBook(Player p, ItemStack item) {
        new BookMenu(this, p, item).open();
    }

    public void openCreate(Player p, Draft draft) {
        new CreateOrderMenu(this, p, draft).open();
    }

    public void openConfirm(Player p, Draft draft) {
        new ConfirmMenu(this, p, draft).open();
    }

    public void openInstant(Player p, ItemStack item, TemplateId template, OrderSide side, long wanted) {
        new InstantMenu(this, p, item, template, side, wanted).open();
    }

    public void openEdit(Player p, JdbcLedger.OrderRow order) {
        // The edit screen starts from the order's current unit price.
        new EditOrderMenu(this, p, order, order.unitPrice(), 0L).open();
    }

    public void openSellAll(Player p) {
        new SellAllMenu(this, p).open();
    }

    public void openOrders(Player p, int page) {
        new MyOrdersMenu(this, p, page).open();
    }

    public void openHistory(Player p, OrderSide filter, int page) {
        new HistoryMenu(this, p, filter, page).open();
    }

    public void openMailbox(Player p, int page) {
        new MailboxMenu(this, p, page).open();
    }

    public void openLanguage(Player p) {
        new LanguageMenu(this, p).open();
    }
}
