/*
 * Lists every material a player could list, and clicking one opens its book. The full list is
 * built once from Material.values(), leaving out legacy, air and non-item materials and the keys
 * in NEEDS_DATA, and it is shared by all instances. Each open filters that shared list by the item
 * filter, the saved category and the search, then passes it straight to show with no separate
 * load. A held-item button opens the book for the exact stack in the main hand.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.paper.gui.ItemSearch;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.gui.PagedMenu;
import com.fendavel.market.paper.i18n.Messages;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Every listable item; clicking opens its book. */
public final class CatalogMenu extends PagedMenu<Material> {

    /** Item keys left out of the catalog because they need extra item data. */
    private static final Set<String> NEEDS_DATA = Set.of("potion", "splash_potion",
            "lingering_potion", "tipped_arrow", "enchanted_book", "firework_rocket",
            "firework_star", "player_head", "written_book", "filled_map", "suspicious_stew",
            "goat_horn", "ominous_bottle", "bundle", "writable_book", "knowledge_book",
            "debug_stick");
    /**
     * Shared by all catalog menus; volatile so a list built on one thread is seen by others, and
     * two racing builders would each produce the same contents.
     */
    private static volatile List<Material> catalog;
    private final String search;

    public CatalogMenu(final Menus menus, final Player player, final String search,
                       final int page) {
        super(menus, player, "catalog", page);
        // Lowercased with the root locale; null or blank becomes null, which means no search
        // filter.
        this.search = search == null || search.isBlank()
                ? null : search.toLowerCase(Locale.ROOT);
    }

    @Override
    protected TagResolver[] titleResolvers() {
        return new TagResolver[]{Messages.text("search", this.search == null ? "" : this.search)};
    }

    private List<Material> catalog() {
        // Built once and shared; each open only filters it.
        List<Material> c = catalog;
        if (c == null) {
            c = Arrays.stream(Material.values())
                    .filter(m -> !m.isLegacy() && m.isItem() && !m.isAir())
                    .filter(m -> !NEEDS_DATA.contains(m.getKey().getKey()))
                    .toList();
            catalog = c;
        }
        return c;
    }

    @Override
    protected void onOpen() {
        // Hide materials the item filter refuses.
        ItemSearch finder = this.search == null ? null
                : ItemSearch.of(this.search, this.msg.searchAliases());
        // A saved category that is no longer configured falls back to "all".
        String category = knownCategory(this.menus.catalogView(this.player).category());
        // show is called directly here, so the loading placeholder never appears for this menu.
        show(catalog().stream()
                .filter(m -> this.rt.filter().refusal(new ItemStack(m)).isEmpty())
                .filter(m -> inCategory(category, m))
                .filter(m -> finder == null || finder.matches(m.getKey().getKey(), null))
                .toList());
    }

    @Override
    protected void drawControls() {
        button("back", c -> this.menus.openMain(this.player));
        // Submitting starts a new search at page 0, while cancelling returns to the same search
        // and page.
        button("search", c -> this.menus.input(this.player, "menu.prompt.search",
                        this.search == null ? "" : this.search,
                        text -> this.menus.openCatalog(this.player, text, 0),
                        () -> this.menus.openCatalog(this.player, this.search, this.page)),
                Messages.text("search", this.search == null ? "-" : this.search));
        if (this.search != null) {
            button("clear-search", c -> this.menus.openCatalog(this.player, null, 0));
        }
        String category = knownCategory(this.menus.catalogView(this.player).category());
        categoryButton(category, id -> {
            // Only the category is replaced; the stored sort is kept as it was, and the catalog
            // reopens at page 0.
            this.menus.catalogView(this.player, new Menus.View(id,
                    this.menus.catalogView(this.player).sort()));
            this.menus.openCatalog(this.player, this.search, 0);
        });
        button("held-item", c -> {
            ItemStack hand = this.player.getInventory().getItemInMainHand();
            Optional<String> refusal = this.rt.filter().refusal(hand);
            // When the filter refuses the held item, the refusal is sent as a message and no book
            // opens.
            if (refusal.isPresent()) {
                this.msg.send(this.player, refusal.get());
                return;
            }
            // A single-unit copy that keeps the held item's data, unlike the plain stacks the
            // catalog entries open.
            ItemStack one = hand.clone();
            one.setAmount(1);
            this.menus.openBook(this.player, one);
        });
    }

    @Override
    protected ItemStack icon(final Material m) {
        return this.menus.icons().ofItem(new ItemStack(m), 1, lines("entry"));
    }

    @Override
    protected void pick(final Material m, final ClickType click) {
        // The book opens for a plain stack of the material with no extra data.
        this.menus.openBook(this.player, new ItemStack(m));
    }
}
