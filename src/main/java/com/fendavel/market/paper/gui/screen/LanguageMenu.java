/*
 * Lets a player pick the market's display language. Every loaded language is placed in the
 * layout's content slots in sorted order, named by its own language-name, with the one in use
 * drawn with its own icon and lore. A click sets the language and opens the hub, which then
 * renders in the new language.
 */
package com.fendavel.market.paper.gui.screen;

import com.fendavel.market.paper.gui.Menu;
import com.fendavel.market.paper.gui.Menus;
import com.fendavel.market.paper.i18n.Messages;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The language choice; languages beyond the content slots are not shown. */
public final class LanguageMenu extends Menu {

    /** The language screen for a player. */
    public LanguageMenu(Menus menus, Player player) {
        super(menus, player, "language");
    }

    @Override
    protected void draw() {
        button("back", c -> menus.openMain(player));
        List<String> codes = msg.available().stream().sorted().toList();
        List<Integer> slots = layout.contentSlots();
        for (int i = 0; i < slots.size() && i < codes.size(); i++) {
            String code = codes.get(i);
            boolean current = code.equals(lang);
            TagResolver[] tags = {Messages.text("name", msg.raw(code, "language-name")),
                    Messages.text("code", code)};
            Material icon = current ? layout.icon("current", Material.ENCHANTED_BOOK)
                    : layout.icon("language", Material.BOOK);
            set(slots.get(i), menus.icons().of(icon,
                    text("entry.name", tags),
                    lines(current ? "entry.current" : "entry.lore", tags)), c -> {
                actions.setLanguage(player, code);
                menus.openMain(player);
            });
        }
    }
}
