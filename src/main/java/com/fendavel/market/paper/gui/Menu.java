/*
 * Base for one chest-inventory screen. The constructor resolves the player's language and the
 * screen's layout. open() creates the inventory around a per-instance MenuHolder, draws it and
 * shows it. redraw() wipes every slot and click handler, lays the filler and calls the subclass's
 * draw(), which places icons with set(), button() or choiceButton() and registers a handler for
 * each clickable slot. click() routes a click to whatever handler the latest draw registered, and
 * load() hands asynchronous results back only while this exact screen is still open.
 */
package com.fendavel.market.paper.gui;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.paper.MarketRuntime;
import com.fendavel.market.paper.action.MarketActions;
import com.fendavel.market.paper.i18n.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A screen: built from its layout, every string through Messages and every icon
 * through Icons.
 */
public abstract class Menu {

    protected final Menus menus;
    protected final MarketActions actions;
    protected final MarketRuntime rt;
    protected final Messages msg;
    protected final Player player;
    protected final String lang;
    protected final MenuLayout layout;

    /**
     * One holder per menu instance; isShown compares holders by identity, so a second screen of
     * the same type counts as a different screen.
     */
    private final MenuHolder holder = new MenuHolder(this);
    /**
     * Holds only the handlers from the latest draw, because redraw clears it first; a slot left
     * without a handler ignores clicks.
     */
    private final Map<Integer, Consumer<ClickType>> handlers = new HashMap<>();
    private Inventory inventory;

    protected Menu(Menus menus, Player player, String screen) {
        this.menus = menus;
        this.actions = menus.actions();
        // rt and msg are both reached through actions, so these assignments must stay in this
        // order.
        this.rt = actions.runtime();
        this.msg = rt.messages();
        this.player = player;
        this.lang = msg.languageOf(player);
        this.layout = menus.configs().layout(screen);
    }

    /** The title's placeholders; subclasses may add their own. */
    protected TagResolver[] titleResolvers() {
        return new TagResolver[0];
    }

    /** Build and show this screen. */
    public final void open() {
        this.inventory = Bukkit.createInventory(
                holder,
                layout.size(),
                msg.render(lang, "menu." + layout.screen() + ".title", titleResolvers())
        );
        holder.bind(inventory);
        redraw();
        // Drawing happens before the inventory is shown, so the player first sees a filled grid
        // rather than an empty one.
        player.openInventory(inventory);
        onOpen();
    }

    /** Hook run after the screen is shown; open() already drew once. */
    protected void onOpen() {
    }

    /** Clear the grid, lay the filler over every slot and draw again. */
    protected final void redraw() {
        handlers.clear();
        inventory.clear();
        // A layout with no usable filler gives null here, and unused slots then stay empty.
        if (layout.filler() != null) {
            // One filler stack goes into every slot without a handler; draw() then overwrites the
            // slots it uses.
            ItemStack fill = menus.icons().of(layout.filler(), Component.space(), List.of());
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                inventory.setItem(slot, fill);
            }
        }
        draw();
    }

    /** Place items for the current data. */
    protected abstract void draw();

    /** Whether the player still has this screen open. */
    public final boolean isShown() {
        return player.isOnline()
                && player.getOpenInventory().getTopInventory().getHolder() == holder;
    }

    /** Dispatch a click to the slot's handler, if any. */
    final void click(int slot, ClickType type) {
        Consumer<ClickType> handler = handlers.get(slot);
        if (handler != null) {
            handler.accept(type);
        }
    }

    /** Place an icon at a raw slot with its handler; out-of-range slots are ignored. */
    protected final void set(int slot, ItemStack icon, Consumer<ClickType> onClick) {
        // Slots come from the layout and from subclass arithmetic, so an index past the grid is
        // dropped silently instead of throwing.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, icon);
        // A null handler also removes any handler left on that slot, so a slot redrawn as
        // display-only stops responding.
        if (onClick != null) {
            handlers.put(slot, onClick);
        } else {
            handlers.remove(slot);
        }
    }

    /** Place the layout's button under an id; no-op when the id or slot is absent. */
    protected final void button(String id, Consumer<ClickType> onClick, TagResolver... resolvers) {
        button(id, null, onClick, resolvers);
    }

    /** As above, with the material overridden. */
    protected final void button(String id, Material override, Consumer<ClickType> onClick, TagResolver... resolvers) {
        // A button hidden or dropped by the layout is absent here, so nothing is placed. Its text
        // comes from the keys <id>.name and <id>.lore, each resolved per screen and then common.
        layout.button(id).ifPresent(b -> set(b.slot(), menus.icons().of(
                override != null ? override : b.material(),
                text(id + ".name", resolvers),
                lines(id + ".lore", resolvers)
        ), onClick));
    }

    /**
     * A button that displays a choice with every option listed in its lore, the
     * selected one marked, followed by the cycle hint.
     */
    protected final void choiceButton(String id, Material override, List<Component> options, int selected, Consumer<ClickType> onClick) {
        layout.button(id).ifPresent(b -> {
            // selected must be a valid index into options, or get() throws; the chosen option
            // fills the current placeholder in the name and the lore header.
            TagResolver cur = Messages.component("current", options.get(selected));
            List<Component> lore = new ArrayList<>(lines(id + ".lore", cur));
            for (int i = 0; i < options.size(); i++) {
                TagResolver n = Messages.component("name", options.get(i));
                // Each option is rendered through option-selected or option with its text in the
                // name placeholder, one lore line per option, in list order.
                lore.add(text(i == selected ? "option-selected" : "option", n));
            }
            lore.addAll(lines("cycle-hint"));
            set(b.slot(), menus.icons().of(
                    override != null ? override : b.material(),
                    text(id + ".name", cur),
                    lore
            ), onClick);
        });
    }

    /** A component from this screen's messages, falling back to the common group. */
    protected final Component text(String key, TagResolver... resolvers) {
        return msg.render(lang, resolveKey(key), resolvers);
    }

    /** A component list from this screen's messages, falling back to the common group. */
    protected final List<Component> lines(String key, TagResolver... resolvers) {
        return msg.renderList(lang, resolveKey(key), resolvers);
    }

    /** Screen-specific keys win; anything missing falls through to menu.common. */
    private String resolveKey(String key) {
        String own = "menu." + layout.screen() + "." + key;
        // A key counts as present when has() reports it or when rawList returns anything other
        // than a one-element list holding the key itself. For screen browse and key sort.name this
        // tries menu.browse.sort.name, then menu.common.sort.name, which is returned without
        // checking it.
        if (msg.has(lang, own) || !msg.rawList(lang, own).equals(List.of(own))) {
            return own;
        }
        return "menu.common." + key;
    }

    /** When the future completes, report a failure or hand the result on while the screen is still shown. */
    protected final <T> void load(CompletableFuture<T> future, Consumer<T> then) {
        // Failures are reported even if the player has already left the screen. A successful
        // result is dropped when the player closed this screen or opened another in the meantime,
        // so then never draws into a stale inventory.
        future.whenComplete((value, error) -> {
            if (error != null) {
                actions.fail(player, error);
                return;
            }
            if (isShown()) {
                then.accept(value);
            }
        });
    }

    /** Money placeholder at the market's decimal scale. */
    protected final TagResolver money(String name, Money amount) {
        // The scale is read from settings on every call.
        return msg.money(lang, name, amount, rt.settings().scale());
    }
}
