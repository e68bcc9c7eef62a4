/*
 * Stand-in server part: the binary form of item stacks behind ItemStack.serializeAsBytes and
 * deserializeBytes. Layout: magic "SIS1", the data version written with, then the stack -
 * material name, amount and meta (name, lore, flags, persistent data in key order, a container's
 * stored slots). Text components are written field by field (content, style, children) so they
 * read back equal. The same item always gives the same bytes; unknown materials, bytes from a
 * newer data version and anything malformed are refused with IllegalArgumentException.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.KeybindComponent;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/** Item stack bytes. */
public final class ItemCodec {

    private static final int MAGIC = 0x53495331;

    private ItemCodec() {
    }

    /** The bytes of a non-empty stack, stamped with the current data version. */
    public static byte[] write(ItemStack item) {
        // Nothing here rejects an empty or air stack; Paper's serializeAsBytes refuses an empty
        // stack with IllegalArgumentException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stub writes its own uncompressed layout, while Paper writes the stack as
        // gzip-compressed NBT tagged with the data version, so bytes from this stub and from a
        // real server cannot be read by each other.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(StandInServer.currentDataVersion());
            writeStack(out, item);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** The stack in the bytes; throws IllegalArgumentException when they cannot be read. */
    public static ItemStack read(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not item stack bytes");
            }
            int version = in.readInt();
            if (version > StandInServer.currentDataVersion()) {
                throw new IllegalArgumentException("Item written by a newer version (data version "
                        + version + " > " + StandInServer.currentDataVersion() + ")");
            }
            ItemStack item = readStack(in);
            if (in.available() > 0) {
                throw new IllegalArgumentException("Trailing bytes after the item stack");
            }
            return item;
        } catch (IOException | RuntimeException e) {
            if (e instanceof IllegalArgumentException iae) {
                throw iae;
            }
            throw new IllegalArgumentException("Corrupt item stack bytes: " + e, e);
        }
    }

    // --- stacks and metas ------------------------------------------------------------------------

    private static void writeStack(DataOutputStream out, ItemStack item) throws IOException {
        out.writeUTF(item.getType().name());
        out.writeInt(item.getAmount());
        StandInItemMeta meta = item.hasItemMeta() ? (StandInItemMeta) item.getItemMeta() : null;
        out.writeBoolean(meta != null);
        if (meta == null) {
            return;
        }
        // Only the display name, lore, item flags, persistent data and container slots are
        // written, so any other item data is lost on a round trip; Paper serializes every data
        // component of the stack.
        out.writeBoolean(meta.name != null);
        if (meta.name != null) {
            writeComponent(out, meta.name);
        }
        List<Component> lore = meta.lore == null ? List.of() : meta.lore;
        out.writeInt(lore.size());
        for (Component line : lore) {
            writeComponent(out, line);
        }
        out.writeInt(meta.flags.size());
        for (ItemFlag flag : meta.flags) {
            out.writeUTF(flag.name());
        }
        Map<String, Object> data = meta.data.entries();
        out.writeInt(data.size());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            out.writeUTF(e.getKey());
            if (e.getValue() instanceof Byte b) {
                out.writeByte('B');
                out.writeByte(b);
            } else if (e.getValue() instanceof Long l) {
                out.writeByte('L');
                out.writeLong(l);
            } else {
                out.writeByte('S');
                out.writeUTF((String) e.getValue());
            }
        }
        if (meta instanceof StandInItemMeta.BlockMeta block) {
            out.writeBoolean(block.state != null);
            if (block.state != null) {
                StandInInventory inv = block.state.inventory;
                for (int i = 0; i < inv.getSize(); i++) {
                    ItemStack s = inv.getItem(i);
                    out.writeBoolean(s != null);
                    if (s != null) {
                        writeStack(out, s);
                    }
                }
            }
        }
    }

    private static ItemStack readStack(DataInputStream in) throws IOException {
        String typeName = in.readUTF();
        Material type;
        try {
            type = Material.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown material " + typeName);
        }
        ItemStack item = new ItemStack(type, in.readInt());
        if (!in.readBoolean()) {
            return item;
        }
        StandInItemMeta meta = StandInItemMeta.create(type);
        if (in.readBoolean()) {
            meta.name = readComponent(in);
        }
        int loreLines = in.readInt();
        List<Component> lore = new ArrayList<>();
        for (int i = 0; i < loreLines; i++) {
            lore.add(readComponent(in));
        }
        meta.lore(lore);
        int flags = in.readInt();
        for (int i = 0; i < flags; i++) {
            meta.flags.add(ItemFlag.valueOf(in.readUTF()));
        }
        int entries = in.readInt();
        for (int i = 0; i < entries; i++) {
            String key = in.readUTF();
            int tag = in.readByte();
            meta.data.putRaw(key, switch (tag) {
                case 'B' -> in.readByte();
                case 'L' -> in.readLong();
                case 'S' -> in.readUTF();
                default -> throw new IllegalArgumentException("Unknown data tag " + tag);
            });
        }
        if (meta instanceof StandInItemMeta.BlockMeta block && in.readBoolean()) {
            block.state = new StandInItemMeta.ContainerState(type);
            for (int i = 0; i < StandInItemMeta.ContainerState.SIZE; i++) {
                if (in.readBoolean()) {
                    block.state.inventory.setItem(i, readStack(in));
                }
            }
        }
        item.setItemMeta(meta);
        return item;
    }

    // --- components ------------------------------------------------------------------------------

    private static void writeComponent(DataOutputStream out, Component c) throws IOException {
        // Only text, translatable and keybind components can be stored here, and any other kind
        // throws; Paper's item serialization keeps every component kind.
        if (c instanceof TextComponent t) {
            out.writeByte('T');
            out.writeUTF(t.content());
        } else if (c instanceof TranslatableComponent t) {
            out.writeByte('R');
            out.writeUTF(t.key());
            out.writeBoolean(t.fallback() != null);
            if (t.fallback() != null) {
                out.writeUTF(t.fallback());
            }
            out.writeInt(t.arguments().size());
            for (TranslationArgument a : t.arguments()) {
                writeArgument(out, a.value());
            }
        } else if (c instanceof KeybindComponent k) {
            out.writeByte('K');
            out.writeUTF(k.keybind());
        } else {
            throw new IllegalArgumentException("Cannot store a " + c.getClass().getSimpleName()
                    + " in an item");
        }
        writeStyle(out, c.style());
        out.writeInt(c.children().size());
        for (Component child : c.children()) {
            writeComponent(out, child);
        }
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        int kind = in.readByte();
        Component c = switch (kind) {
            case 'T' -> Component.text(in.readUTF());
            case 'R' -> {
                String key = in.readUTF();
                String fallback = in.readBoolean() ? in.readUTF() : null;
                int n = in.readInt();
                List<TranslationArgument> args = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    args.add(readArgument(in));
                }
                yield Component.translatable(key, fallback, args);
            }
            case 'K' -> Component.keybind(in.readUTF());
            default -> throw new IllegalArgumentException("Unknown component kind " + kind);
        };
        c = c.style(readStyle(in));
        int n = in.readInt();
        List<Component> children = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            children.add(readComponent(in));
        }
        return c.children(children);
    }

    private static void writeArgument(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Component c) {
            out.writeByte('C');
            writeComponent(out, c);
        } else if (value instanceof Boolean b) {
            out.writeByte('Z');
            out.writeBoolean(b);
        } else if (value instanceof Integer i) {
            out.writeByte('I');
            out.writeInt(i);
        } else if (value instanceof Long l) {
            out.writeByte('J');
            out.writeLong(l);
        } else {
            out.writeByte('D');
            out.writeDouble(((Number) value).doubleValue());
        }
    }

    private static TranslationArgument readArgument(DataInputStream in) throws IOException {
        int kind = in.readByte();
        return switch (kind) {
            case 'C' -> TranslationArgument.component(readComponent(in));
            case 'Z' -> TranslationArgument.bool(in.readBoolean());
            case 'I' -> TranslationArgument.numeric(in.readInt());
            case 'J' -> TranslationArgument.numeric(in.readLong());
            case 'D' -> TranslationArgument.numeric(in.readDouble());
            default -> throw new IllegalArgumentException("Unknown argument kind " + kind);
        };
    }

    private static void writeStyle(DataOutputStream out, Style s) throws IOException {
        TextColor color = s.color();
        out.writeByte(color == null ? 0 : color instanceof NamedTextColor ? 2 : 1);
        if (color != null) {
            out.writeInt(color.value());
        }
        for (TextDecoration d : TextDecoration.values()) {
            out.writeByte(s.decoration(d).ordinal());
        }
        out.writeBoolean(s.font() != null);
        if (s.font() != null) {
            out.writeUTF(s.font().asString());
        }
        out.writeBoolean(s.insertion() != null);
        if (s.insertion() != null) {
            out.writeUTF(s.insertion());
        }
        ClickEvent click = s.clickEvent();
        out.writeBoolean(click != null);
        if (click != null) {
            out.writeUTF(click.action().name());
            out.writeUTF(click.value());
        }
        HoverEvent<?> hover = s.hoverEvent();
        out.writeBoolean(hover != null);
        if (hover != null) {
            // Only show-text hovers are kept here, and any other hover action throws; Paper also
            // stores item and entity hovers.
            if (hover.action() != HoverEvent.Action.SHOW_TEXT) {
                throw new IllegalArgumentException("Cannot store a " + hover.action() + " hover in an item");
            }
            writeComponent(out, (Component) hover.value());
        }
    }

    private static Style readStyle(DataInputStream in) throws IOException {
        Style.Builder s = Style.style();
        int colorKind = in.readByte();
        if (colorKind != 0) {
            int value = in.readInt();
            s.color(colorKind == 2 ? NamedTextColor.namedColor(value) : TextColor.color(value));
        }
        for (TextDecoration d : TextDecoration.values()) {
            s.decoration(d, TextDecoration.State.values()[in.readByte()]);
        }
        if (in.readBoolean()) {
            s.font(Key.key(in.readUTF()));
        }
        if (in.readBoolean()) {
            s.insertion(in.readUTF());
        }
        if (in.readBoolean()) {
            s.clickEvent(ClickEvent.clickEvent(ClickEvent.Action.valueOf(in.readUTF()), in.readUTF()));
        }
        if (in.readBoolean()) {
            s.hoverEvent(HoverEvent.showText(readComponent(in)));
        }
        return s.build();
    }
}
