/*
 * Moves template items in and out of an online player's storage slots, which leaves out armour and
 * offhand. Callers ask fit before add. add fills partial stacks first and empty slots second, and
 * throws if the items no longer fit. remove is all-or-nothing: it counts matching items first and
 * changes nothing when the player is short. Edits go into the slot array and are written back with
 * one setStorageContents call.
 */
package com.fendavel.market.paper.inventory;

import com.fendavel.market.api.model.TemplateId;
import com.fendavel.market.core.domain.PlayerId;
import com.fendavel.market.core.port.InventoryGateway;
import com.fendavel.market.paper.item.TemplateRegistry;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Inventory I/O for online players. Stacks match a template when they are
 *  similar to the template's reference stack. */
public final class BukkitInventoryGateway implements InventoryGateway {

    private final TemplateRegistry templates;

    public BukkitInventoryGateway(TemplateRegistry templates) {
        this.templates = templates;
    }

    private static Player online(PlayerId id) {
        return Bukkit.getPlayer(id.value());
    }

    @Override
    public boolean isOnline(PlayerId player) {
        return online(player) != null;
    }

    @Override
    public boolean remove(PlayerId id, TemplateId template, long quantity) {
        Player player = online(id);
        // An offline player or an unknown template returns false with nothing removed.
        if (player == null || !templates.has(template)) return false;
        ItemStack reference = templates.stack(template, 1);
        PlayerInventory inv = player.getInventory();
        ItemStack[] slots = inv.getStorageContents();
        long have = 0;
        for (ItemStack s : slots) if (s != null && s.isSimilar(reference)) have += s.getAmount();
        // The total is counted before any slot is touched, so a shortfall leaves the inventory as
        // it was.
        if (have < quantity) return false;
        long left = quantity;
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack s = slots[i];
            if (s == null || !s.isSimilar(reference)) continue;
            // take never exceeds the stack's amount, so the int cast holds. For example, removing
            // 70 from stacks of 64 and 10 empties the first stack and leaves 4 in the second.
            int take = (int) Math.min(left, s.getAmount());
            left -= take;
            if (take == s.getAmount()) slots[i] = null; else s.setAmount(s.getAmount() - take);
        }
        inv.setStorageContents(slots);
        return true;
    }

    @Override
    public long fit(PlayerId id, TemplateId template, long quantity) {
        Player player = online(id);
        if (player == null || !templates.has(template)) return 0L;
        ItemStack reference = templates.stack(template, 1);
        int max = reference.getMaxStackSize();
        long room = 0;
        for (ItemStack s : player.getInventory().getStorageContents()) {
            // An empty slot adds a full stack of room, and a similar partial stack adds what it
            // lacks. For example, with a max of 64, one empty slot plus a stack of 60 gives 68.
            if (s == null || s.getType().isAir()) room += max;
            else if (s.isSimilar(reference)) room += Math.max(0, max - s.getAmount());
            // Stops as soon as room covers the request, so the result is the smaller of quantity
            // and the available room.
            if (room >= quantity) return quantity;
        }
        return room;
    }

    @Override
    public void add(PlayerId id, TemplateId template, long quantity) {
        Player player = online(id);
        // Unlike fit and remove, an offline player is an error here because the caller expects the
        // items to be delivered.
        if (player == null) throw new IllegalStateException("player went offline before delivery");
        ItemStack reference = templates.stack(template, 1);
        int max = reference.getMaxStackSize();
        PlayerInventory inv = player.getInventory();
        ItemStack[] slots = inv.getStorageContents();
        long left = quantity;
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack s = slots[i];
            if (s == null || !s.isSimilar(reference) || s.getAmount() >= max) continue;
            int put = (int) Math.min(left, max - s.getAmount());
            // A copy takes the new amount, so the live stack stays as it was until the write-back.
            slots[i] = s.clone();
            slots[i].setAmount(s.getAmount() + put);
            left -= put;
        }
        // The second pass fills empty or air slots with fresh template stacks of up to max items
        // each.
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] != null && !slots[i].getType().isAir()) continue;
            int put = (int) Math.min(left, max);
            slots[i] = templates.stack(template, put);
            left -= put;
        }
        // Items left over mean fit's earlier answer no longer holds, and the write-back below is
        // skipped.
        if (left > 0) throw new IllegalStateException("inventory changed between fit and add");
        inv.setStorageContents(slots);
    }
}
