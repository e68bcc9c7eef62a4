/*
 * Lists markets that currently have depth, one summary per template, and clicking one opens its
 * book. onOpen loads the summaries, keeps those whose template still exists, that fall in the
 * player's saved category and that match the search. It then sorts them by the saved sort and
 * hands them to show. The saved category and sort live per player in Menus; changing either stores
 * the new view and reopens at page 0. The search text is carried through every reopen so paging
 * and filters keep it.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.core.domain.Money;
import com.fendavel.market.core.engine.BookView;
import com.fendavel.market.paper.gui.ItemSearch;
import com.fendavel.market.paper.gui.MarketSort;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.gui.PagedMenu;
import com.fendavel.market.paper.i18n.Messages;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Markets with depth; clicking a market opens its book. */
public final class BrowseMenu extends PagedMenu<BookView.MarketSummary> {

    /**
     * Lowercased with the root locale; null or blank becomes null, which means no search filter.
     */
    private final String search;

    public BrowseMenu(final Menus menus, final Player player, final String search,
                      final int page) {
        super(menus, player, "browse", page);
        this.search = search == null || search.isBlank()
                ? null : search.toLowerCase(Locale.ROOT);
    }

    @Override
    protected TagResolver[] titleResolvers() {
        return new TagResolver[]{Messages.text("search", this.search == null ? "" : this.search)};
    }

    @Override
    protected void onOpen() {
        // Built once per open and reused for every summary in the filter.
        ItemSearch finder = this.search == null ? null
                : ItemSearch.of(this.search, this.msg.searchAliases());
        // The view is read before the load, so filtering uses the category and sort in force when
        // the menu opened.
        Menus.View view = view();
        // The template check runs first, so the later stack lookups only see known templates; the
        // last argument maps a template to its item's unnamespaced key for the sort.
        load(this.actions.markets(), list -> show(MarketSort.sort(
                list.stream()
                        .filter(s -> this.rt.templates().has(s.template()))
                        .filter(s -> inCategory(view.category(), this.rt.templates()
                                .stack(s.template(), 1).getType()))
                        .filter(s -> finder == null || matches(
                                this.rt.templates().stack(s.template(), 1), finder))
                        .toList(), view.sort(),
                t -> this.rt.templates().stack(t, 1).getType().getKey().getKey())));
    }

    private Menus.View view() {
        var v = this.menus.browseView(this.player);
        // A saved category that is no longer configured is treated as "all".
        return new Menus.View(knownCategory(v.category()), v.sort());
    }

    private void change(final Menus.View next) {
        // Stored before reopening so the new menu's onOpen reads it; page 0 because the filtered
        // count can change.
        this.menus.browseView(this.player, next);
        this.menus.openBrowse(this.player, this.search, 0);
    }

    /** Matches the item's key and its plain display name. */
    static boolean matches(final ItemStack item, final ItemSearch finder) {
        // The plain serializer drops formatting, so the search sees only the visible name text.
        String name = PlainTextComponentSerializer
                .plainText().serialize(item.displayName());
        // The key is passed without its namespace, e.g. "diamond_sword".
        return finder.matches(item.getType().getKey().getKey(), name);
    }

    @Override
    protected void drawControls() {
        button("back", c -> this.menus.openMain(this.player));
        // Submitting starts a new search at page 0, while cancelling returns to the same search
        // and page.
        button("search", c -> this.menus.input(this.player, "menu.prompt.search",
                        this.search == null ? "" : this.search,
                        text -> this.menus.openBrowse(this.player, text, 0),
                        () -> this.menus.openBrowse(this.player, this.search, this.page)),
                Messages.text("search", this.search == null ? "-" : this.search));
        // Clear-search is offered only while a search is active.
        if (this.search != null) {
            button("clear-search", c -> this.menus.openBrowse(this.player, null, 0));
        }
        button("catalog", c -> this.menus.openCatalog(this.player, null, 0));
        Menus.View view = view();
        categoryButton(view.category(), id -> change(new Menus.View(id, view.sort())));
        // Label keys come from each constant's name, lowercased with underscores turned to
        // hyphens, so a constant A_B uses "sort-a-b".
        List<Component> sorts = Arrays.stream(MarketSort.values())
                .map(s -> text("sort-" + s.name().toLowerCase(Locale.ROOT)
                        .replace('_', '-'))).toList();
        // The current sort's ordinal picks its label, matching the values() order used to build
        // the labels; right click steps to the previous sort.
        choiceButton("sort", null, sorts, view.sort().ordinal(), click ->
                change(new Menus.View(view.category(), click.isRightClick()
                        ? view.sort().previous() : view.sort().next())));
    }

    @Override
    protected ItemStack icon(final BookView.MarketSummary s) {
        // The icon is a single-unit stack built from the template, with best prices, side
        // quantities and order count in its lore.
        return this.menus.icons().ofItem(this.rt.templates().stack(s.template(), 1), 1,
                lines("entry",
                        price("best-ask", s.bestAsk()),
                        price("best-bid", s.bestBid()),
                        Messages.text("ask-qty", s.askQuantity()),
                        Messages.text("bid-qty", s.bidQuantity()),
                        Messages.text("orders", s.orderCount())));
    }

    private TagResolver price(final String name, final Optional<Money> price) {
        return price.map(p -> money(name, p))
                .orElseGet(() -> Messages.component(name, text("none")));
    }

    @Override
    protected void pick(final BookView.MarketSummary s, final ClickType click) {
        // The book opens for a fresh single stack built from the template.
        this.menus.openBook(this.player, this.rt.templates().stack(s.template(), 1));
    }
}
