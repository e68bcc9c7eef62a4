/*
 * Stand-in server part: item meta - custom name, lore, hidden tooltip parts and persistent data.
 * Equal metas describe the same item; a meta holding nothing is "empty" and an ItemStack stores
 * none then. Container items (chest, barrel, shulker box) get a BlockStateMeta that may carry a
 * stored container state with its own 27-slot inventory.
 */
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Item meta. */
public class StandInItemMeta implements ItemMeta {

    Component name;
    List<Component> lore;
    final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    StandInDataContainer data = new StandInDataContainer();

    StandInItemMeta() {
    }

    /** A fresh, empty meta for the material (a BlockStateMeta for containers). */
    public static StandInItemMeta create(Material type) {
        // Every material, AIR included, gets a meta here, and only container materials get a
        // specific meta type; Bukkit's item factory gives no meta for AIR and has dedicated meta
        // types for many other materials as well.
        return type.isContainer() ? new BlockMeta(type) : new StandInItemMeta();
    }

    @Override
    public Component displayName() {
        return name;
    }

    @Override
    public void displayName(Component name) {
        this.name = name;
    }

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines);
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public void addItemFlags(ItemFlag... add) {
        flags.addAll(List.of(add));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public StandInDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Whether the meta holds nothing. */
    public boolean isEmpty() {
        return name == null && lore == null && flags.isEmpty() && data.isEmpty();
    }

    /** A deep copy. */
    public StandInItemMeta copy() {
        StandInItemMeta copy = new StandInItemMeta();
        copyInto(copy);
        return copy;
    }

    void copyInto(StandInItemMeta copy) {
        copy.name = name;
        copy.lore = lore;
        copy.flags.addAll(flags);
        copy.data = data.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && sameAs((StandInItemMeta) o);
    }

    boolean sameAs(StandInItemMeta m) {
        return Objects.equals(name, m.name) && Objects.equals(lore, m.lore)
                && flags.equals(m.flags) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, flags, data);
    }

    @Override
    public String toString() {
        return "meta{name=" + name + ", lore=" + lore + ", flags=" + flags + ", data="
                + data.entries() + "}";
    }

    /** The meta of a container item. */
    static final class BlockMeta extends StandInItemMeta implements BlockStateMeta {

        private final Material type;
        /** Null until a state is set. */
        ContainerState state;

        BlockMeta(Material type) {
            this.type = type;
        }

        @Override
        public boolean hasBlockState() {
            return state != null;
        }

        @Override
        public BlockState getBlockState() {
            return state != null ? state.copy() : new ContainerState(type);
        }

        @Override
        public void setBlockState(BlockState blockState) {
            state = blockState == null ? null : ((ContainerState) blockState).copy();
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && state == null;
        }

        @Override
        public BlockMeta copy() {
            BlockMeta copy = new BlockMeta(type);
            copyInto(copy);
            copy.state = state == null ? null : state.copy();
            return copy;
        }

        @Override
        boolean sameAs(StandInItemMeta m) {
            BlockMeta b = (BlockMeta) m;
            return super.sameAs(m) && (state == null ? b.state == null
                    : b.state != null && state.inventory.sameContents(b.state.inventory));
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + (state == null ? 0 : 1);
        }
    }

    /** A stored container block state: its material and a 27-slot inventory. */
    static final class ContainerState implements Container {

        /** Slots of a chest, barrel or shulker box. */
        static final int SIZE = 27;

        private final Material type;
        final StandInInventory inventory;

        ContainerState(Material type) {
            this.type = type;
            this.inventory = new StandInInventory(SIZE, InventoryType.CHEST, null,
                    Component.text("Container"));
        }

        @Override
        public Material getType() {
            return type;
        }

        @Override
        public StandInInventory getInventory() {
            return inventory;
        }

        ContainerState copy() {
            ContainerState copy = new ContainerState(type);
            for (int i = 0; i < SIZE; i++) {
                copy.inventory.setItem(i, inventory.getItem(i));
            }
            return copy;
        }
    }
}
