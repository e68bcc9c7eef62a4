/*
 * Stand-in for the Bukkit API type ItemStack: a material, an amount and optional meta. Meta that
 * holds nothing counts as no meta. serializeAsBytes writes a deterministic binary form
 * (standin.ItemCodec) with the server's data version, and deserializeBytes reads it back exactly.
 * Not the real server's code.
 */
package org.bukkit.inventory;

import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.ItemCodec;
import standin.StandInItemMeta;

/** A stack of items. */
public class ItemStack {

    private final Material type;
    private int amount;
    /** Null when the stack has no meta; never an empty meta. */
    private StandInItemMeta meta;

    /** One item of {@code type}. */
    public ItemStack(Material type) {
        this(type, 1);
    }

    /** {@code amount} items of {@code type}. */
    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    /** The material. */
    public Material getType() {
        return type;
    }

    /** The number of items. */
    public int getAmount() {
        return amount;
    }

    /** Sets the number of items; 0 or less makes the stack empty. */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** Whether this is air or has no items. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** How many of these items fit in one stack. */
    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** Whether the stack carries meta. */
    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (a fresh one when none is set); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.copy() : StandInItemMeta.create(type);
    }

    /** Stores a copy of {@code meta}; null or an empty meta removes it. */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null || ((StandInItemMeta) meta).isEmpty() ? null
                : ((StandInItemMeta) meta).copy();
        return true;
    }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    /** The custom name if set, otherwise the material's name in words ("Diamond Sword"). */
    public Component displayName() {
        if (meta != null && meta.hasDisplayName()) {
            return meta.displayName();
        }
        StringBuilder out = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.text(out.toString());
    }

    /** The stack in binary form, with the server's data version; throws for an empty stack. */
    public byte[] serializeAsBytes() {
        if (isEmpty()) {
            throw new IllegalArgumentException("Cannot serialize an empty ItemStack");
        }
        return ItemCodec.write(this);
    }

    /** Reads a stack written by serializeAsBytes; throws for unknown materials or bad bytes. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemCodec.read(bytes);
    }

    /** A deep copy. */
    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.copy();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
