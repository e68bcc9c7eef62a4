/*
 * Stand-in server part: an inventory view - a top inventory over the player's own inventory.
 * Raw slots number the top inventory 0..size-1, then the player's storage as on a real server:
 * size+0..26 are storage slots 9..35 and size+27..35 the hotbar 0..8. defaultClick and defaultDrag
 * are the plain game outcomes of a click or drag nobody cancelled; anvil views add the rename text
 * and repair cost.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

/** A player's view of a top inventory and their own. */
public class StandInView implements InventoryView {

    private final StandInPlayer player;
    private final StandInInventory top;
    private final InventoryType type;
    private final Component title;

    StandInView(StandInPlayer player, StandInInventory top, InventoryType type, Component title) {
        this.player = player;
        this.top = top;
        this.type = type;
        this.title = title;
    }

    /** A builder of anvil views not tied to a block. */
    public static LocationInventoryViewBuilder<AnvilView> anvilBuilder() {
        return new AnvilBuilder();
    }

    @Override
    public StandInInventory getTopInventory() {
        return top;
    }

    @Override
    public StandInPlayerInventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    public void open() {
        player.openInventory(this);
    }

    /** A slot of one of the two inventories. */
    record Slot(StandInInventory inventory, int index) {
    }

    /** The inventory and index of a raw slot, or null when there is no such slot. */
    Slot locate(int raw) {
        if (raw < 0) {
            return null;
        }
        if (raw < top.getSize()) {
            return new Slot(top, raw);
        }
        int r = raw - top.getSize();
        if (r < 27) {
            return new Slot(getBottomInventory(), 9 + r);
        }
        return r < 36 ? new Slot(getBottomInventory(), r - 27) : null;
    }

    /**
     * What a click does when not cancelled: a click on a stack with an empty cursor picks the
     * stack up; a click with a cursor puts it down, merges it or swaps; shift moves the stack to
     * the other inventory as far as it fits (in the own inventory: between hotbar and storage).
     */
    void defaultClick(int raw, ClickType click) {
        Slot slot = locate(raw);
        ItemStack inSlot = slot.inventory().getItem(slot.index());
        if (click.isShiftClick()) {
            if (inSlot == null) {
                return;
            }
            int left;
            if (slot.inventory() == top) {
                left = getBottomInventory().add(inSlot);
            } else if (type == InventoryType.CRAFTING) {
                // in the own inventory, shift moves between the hotbar and the main storage
                left = slot.index() < 9 ? getBottomInventory().add(inSlot, 9, 36)
                        : getBottomInventory().add(inSlot, 0, 9);
            } else {
                left = top.add(inSlot);
            }
            inSlot.setAmount(left);
            slot.inventory().setItem(slot.index(), left > 0 ? inSlot : null);
            return;
        }
        ItemStack cursor = player.getItemOnCursor();
        if (cursor.isEmpty()) {
            if (inSlot != null) {
                player.setItemOnCursor(inSlot);
                slot.inventory().setItem(slot.index(), null);
            }
        } else if (inSlot == null) {
            slot.inventory().setItem(slot.index(), cursor);
            player.setItemOnCursor(null);
        } else if (inSlot.isSimilar(cursor)) {
            int room = Math.max(0, inSlot.getMaxStackSize() - inSlot.getAmount());
            int put = Math.min(cursor.getAmount(), room);
            inSlot.setAmount(inSlot.getAmount() + put);
            cursor.setAmount(cursor.getAmount() - put);
            player.setItemOnCursor(cursor);
        } else {
            ItemStack taken = inSlot.clone();
            slot.inventory().setItem(slot.index(), cursor);
            player.setItemOnCursor(taken);
        }
    }

    /**
     * What a drag does when not cancelled: the cursor stack spread evenly over the slots that are
     * empty or hold a similar stack; what is left stays on the cursor.
     */
    void defaultDrag(List<Integer> raws) {
        ItemStack cursor = player.getItemOnCursor();
        List<Slot> targets = new ArrayList<>();
        for (int raw : raws) {
            Slot s = locate(raw);
            ItemStack in = s == null ? null : s.inventory().getItem(s.index());
            if (s != null && (in == null || in.isSimilar(cursor))) {
                targets.add(s);
            }
        }
        if (cursor.isEmpty() || targets.isEmpty()) {
            return;
        }
        int each = cursor.getAmount() / targets.size();
        int left = cursor.getAmount();
        for (Slot s : targets) {
            ItemStack in = s.inventory().getItem(s.index());
            int have = in == null ? 0 : in.getAmount();
            int put = Math.min(each, cursor.getMaxStackSize() - have);
            if (put <= 0) {
                continue;
            }
            ItemStack next = cursor.clone();
            next.setAmount(have + put);
            s.inventory().setItem(s.index(), next);
            left -= put;
        }
        cursor.setAmount(left);
        player.setItemOnCursor(cursor);
    }

    /** Items the view gives back when closed (anvil inputs); none for other views. */
    int[] returnedSlots() {
        return new int[0];
    }

    /** An anvil view: two inputs and a result slot, a rename field and a cost. */
    static final class Anvil extends StandInView implements AnvilView {

        private String renameText;
        private int repairCost;

        Anvil(StandInPlayer player, Component title) {
            super(player, new StandInInventory(3, InventoryType.ANVIL, null, title),
                    InventoryType.ANVIL, title);
        }

        @Override
        public String getRenameText() {
            return renameText;
        }

        /** Sets what the player typed. */
        void setRenameText(String text) {
            renameText = text;
        }

        @Override
        public void setRepairCost(int levels) {
            repairCost = levels;
        }

        @Override
        public int getRepairCost() {
            return repairCost;
        }

        /** The two input slots go back to the player on close, as in the game. */
        @Override
        int[] returnedSlots() {
            return new int[] {0, 1};
        }
    }

    /** Builds anvil views. */
    private static final class AnvilBuilder implements LocationInventoryViewBuilder<AnvilView> {

        private Component title = Component.text("Repair & Name");

        @Override
        public LocationInventoryViewBuilder<AnvilView> title(Component title) {
            this.title = title;
            return this;
        }

        @Override
        public LocationInventoryViewBuilder<AnvilView> checkReachable(boolean check) {
            return this;
        }

        @Override
        public AnvilView build(HumanEntity player) {
            return new Anvil((StandInPlayer) player, title);
        }
    }
}
