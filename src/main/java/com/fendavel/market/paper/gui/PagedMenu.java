/*
 * Holds a page number and a loaded entry list, and draws one page of those entries into the
 * layout's content slots. A subclass loads its entries and passes them to show, which clamps the
 * page and redraws. draw runs the subclass's drawControls first, then shows a loading or empty
 * placeholder or the current slice, then previous/next buttons. The category helpers build one
 * ordered id list that both validation and the cycling category button use.
 */
package com.fendavel.market.paper.gui;

import com.fendavel.market.paper.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** One page of a listing menu: controls around a content window. */
public abstract class PagedMenu<T> extends Menu {

    /**
     * Zero-based; the previous/next buttons change it and show clamps it.
     */
    protected int page;
    /**
     * Null until show is called, and draw treats null as still loading.
     */
    private List<T> entries;

    protected PagedMenu(final Menus menus, final Player player, final String screen,
                        final int page) {
        super(menus, player, screen);
        // A negative page becomes 0; the upper bound is only known once entries arrive in show.
        this.page = Math.max(0, page);
    }

    /** Loaded entries; re-clamps the page. */
    protected final void show(final List<T> loaded) {
        this.entries = loaded;
        // Ceiling division: 45 entries at 21 per page gives (45+20)/21 = 3 pages; an empty list
        // gives 0, raised to 1 so the page clamps to 0.
        final int pages = Math.max(1, (loaded.size() + perPage() - 1) / perPage());
        // A stale page past the end moves to the last page, e.g. page 5 with 3 pages becomes 2.
        this.page = Math.min(this.page, pages - 1);
        redraw();
    }

    protected final int perPage() {
        // The floor of 1 keeps the page arithmetic from dividing by zero when the layout has no
        // content slots.
        return Math.max(1, layout.contentSlots().size());
    }

    @Override
    protected final void draw() {
        // Controls are drawn before the entry checks, so they stay usable while loading or empty.
        drawControls();
        if (this.entries == null) {
            button("loading", null);
            return;
        }
        if (this.entries.isEmpty()) {
            button("empty", null);
            return;
        }
        final List<Integer> slots = layout.contentSlots();
        // Index of the page's first entry, e.g. page 2 with 21 slots starts at entry 42.
        final int from = this.page * perPage();
        // Stops when slots or entries run out, so a short last page leaves its trailing slots
        // unset.
        for (int i = 0; i < slots.size() && from + i < this.entries.size(); i++) {
            final T entry = this.entries.get(from + i);
            set(slots.get(i), icon(entry), click -> pick(entry, click));
        }
        // The list is non-empty here, so this is at least 1 without the floor used in show.
        final int pages = (this.entries.size() + perPage() - 1) / perPage();
        // The page number is shown one-based.
        TagResolver pageTags = TagResolver.resolver(Messages.text("page", this.page + 1),
                Messages.text("pages", pages));
        if (this.page > 0) {
            button("previous", c -> { this.page--; redraw(); }, pageTags);
        }
        // Shown only when a later page exists.
        if (this.page + 1 < pages) {
            button("next", c -> { this.page++; redraw(); }, pageTags);
        }
    }

    /** "all", configured category ids, then "other". */
    protected final List<String> categoryChoices() {
        List<String> ids = new ArrayList<>();
        ids.add(Categories.ALL);
        // The position of each id here is the index the category button cycles through.
        ids.addAll(this.menus.configs().categories().ids());
        ids.add(Categories.OTHER);
        return ids;
    }

    /** Falls back to "all" for a category id that is no longer configured. */
    protected final String knownCategory(final String wanted) {
        // A saved category that is no longer in the list falls back to "all".
        return categoryChoices().contains(wanted) ? wanted : Categories.ALL;
    }

    /** Whether a material is in the named category; "all" matches everything. */
    protected final boolean inCategory(final String category, final Material material) {
        // The category is looked up by the material's namespaced key string and compared exactly
        // with the wanted id.
        return category.equals(Categories.ALL)
                || this.menus.configs().categories()
                        .categoryOf(material.getKey().toString()).equals(category);
    }

    /** Category toggle in the configured slot, icon taken from that category's entry. */
    protected final void categoryButton(final String current, final Consumer<String> change) {
        List<String> ids = categoryChoices();
        var cats = this.menus.configs().categories();
        List<Component> names = new ArrayList<>();
        for (String id : ids) {
            names.add(switch (id) {
                case Categories.ALL -> text("category-all");
                case Categories.OTHER -> text("category-other");
                default -> MiniMessage.miniMessage().deserialize(cats.name(id, this.lang));
            });
        }
        // An unknown current id gives indexOf -1, so the button starts at index 0 ("all").
        int at = Math.max(0, ids.indexOf(current));
        Material icon = null;
        // There is no break, so the last configured entry matching the current id sets the icon;
        // with no match the icon stays null.
        for (var c : cats.all()) {
            if (c.id().equalsIgnoreCase(current)) {
                icon = Material.matchMaterial(c.icon());
            }
        }
        // The configured icon is used only if it names an item material; otherwise null is passed.
        choiceButton("category", icon != null && icon.isItem() ? icon : null, names, at, click -> {
            int n = ids.size();
            // Right click steps back and other clicks step forward, both wrapping: with 5 choices,
            // right click at 0 gives (0+5-1)%5 = 4, and left click at 4 gives 0.
            change.accept(ids.get(click.isRightClick() ? (at + n - 1) % n : (at + 1) % n));
        });
    }

    /**
     * Called at the start of every draw, before any content.
     */
    protected abstract void drawControls();

    /**
     * Builds the display stack for one entry on the current page.
     */
    protected abstract ItemStack icon(T entry);

    /**
     * Receives the clicked entry and the click type.
     */
    protected abstract void pick(T entry, ClickType click);
}
