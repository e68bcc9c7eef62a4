/*
 * Stand-in for the Bukkit API type Material: the item and block kinds the plug-in and its menus
 * use, each with its stack size and whether it is an item, air, legacy or a container block. Keys
 * are "minecraft:" plus the lower-case name. Not the real server's code.
 */
package org.bukkit;

import java.util.Locale;

/** Kinds of items and blocks. */
public enum Material {
    /** Air. */
    AIR(0, Kind.NOT_ITEM | Kind.AIR),
    /** Cave Air. */
    CAVE_AIR(0, Kind.NOT_ITEM | Kind.AIR),
    /** Void Air. */
    VOID_AIR(0, Kind.NOT_ITEM | Kind.AIR),
    /** Water. */
    WATER(0, Kind.NOT_ITEM),
    /** Lava. */
    LAVA(0, Kind.NOT_ITEM),
    /** Fire. */
    FIRE(0, Kind.NOT_ITEM),
    /** Legacy Stone. */
    LEGACY_STONE(64, Kind.LEGACY),
    /** Legacy Wood. */
    LEGACY_WOOD(64, Kind.LEGACY),
    /** Stone. */
    STONE(64, 0),
    /** Cobblestone. */
    COBBLESTONE(64, 0),
    /** Dirt. */
    DIRT(64, 0),
    /** Grass Block. */
    GRASS_BLOCK(64, 0),
    /** Sand. */
    SAND(64, 0),
    /** Gravel. */
    GRAVEL(64, 0),
    /** Glass. */
    GLASS(64, 0),
    /** Oak Log. */
    OAK_LOG(64, 0),
    /** Spruce Log. */
    SPRUCE_LOG(64, 0),
    /** Oak Planks. */
    OAK_PLANKS(64, 0),
    /** Oak Sapling. */
    OAK_SAPLING(64, 0),
    /** Torch. */
    TORCH(64, 0),
    /** Coal. */
    COAL(64, 0),
    /** Charcoal. */
    CHARCOAL(64, 0),
    /** Iron Ingot. */
    IRON_INGOT(64, 0),
    /** Gold Ingot. */
    GOLD_INGOT(64, 0),
    /** Copper Ingot. */
    COPPER_INGOT(64, 0),
    /** Gold Nugget. */
    GOLD_NUGGET(64, 0),
    /** Redstone. */
    REDSTONE(64, 0),
    /** Lapis Lazuli. */
    LAPIS_LAZULI(64, 0),
    /** Quartz. */
    QUARTZ(64, 0),
    /** Diamond. */
    DIAMOND(64, 0),
    /** Emerald. */
    EMERALD(64, 0),
    /** Iron Ore. */
    IRON_ORE(64, 0),
    /** Gold Ore. */
    GOLD_ORE(64, 0),
    /** Diamond Ore. */
    DIAMOND_ORE(64, 0),
    /** Coal Ore. */
    COAL_ORE(64, 0),
    /** Copper Ore. */
    COPPER_ORE(64, 0),
    /** Iron Block. */
    IRON_BLOCK(64, 0),
    /** Gold Block. */
    GOLD_BLOCK(64, 0),
    /** Emerald Block. */
    EMERALD_BLOCK(64, 0),
    /** Redstone Block. */
    REDSTONE_BLOCK(64, 0),
    /** Wheat. */
    WHEAT(64, 0),
    /** Wheat Seeds. */
    WHEAT_SEEDS(64, 0),
    /** Bread. */
    BREAD(64, 0),
    /** Apple. */
    APPLE(64, 0),
    /** Golden Apple. */
    GOLDEN_APPLE(64, 0),
    /** Carrot. */
    CARROT(64, 0),
    /** Potato. */
    POTATO(64, 0),
    /** Baked Potato. */
    BAKED_POTATO(64, 0),
    /** Beef. */
    BEEF(64, 0),
    /** Cooked Beef. */
    COOKED_BEEF(64, 0),
    /** Cooked Chicken. */
    COOKED_CHICKEN(64, 0),
    /** Pumpkin. */
    PUMPKIN(64, 0),
    /** Melon Slice. */
    MELON_SLICE(64, 0),
    /** Sugar Cane. */
    SUGAR_CANE(64, 0),
    /** Bone. */
    BONE(64, 0),
    /** String. */
    STRING(64, 0),
    /** Gunpowder. */
    GUNPOWDER(64, 0),
    /** Rotten Flesh. */
    ROTTEN_FLESH(64, 0),
    /** Leather. */
    LEATHER(64, 0),
    /** Feather. */
    FEATHER(64, 0),
    /** Slime Ball. */
    SLIME_BALL(64, 0),
    /** Blaze Rod. */
    BLAZE_ROD(64, 0),
    /** Paper. */
    PAPER(64, 0),
    /** Book. */
    BOOK(64, 0),
    /** Arrow. */
    ARROW(64, 0),
    /** Spectral Arrow. */
    SPECTRAL_ARROW(64, 0),
    /** Egg. */
    EGG(16, 0),
    /** Snowball. */
    SNOWBALL(16, 0),
    /** Ender Pearl. */
    ENDER_PEARL(16, 0),
    /** Honey Bottle. */
    HONEY_BOTTLE(16, 0),
    /** Bucket. */
    BUCKET(16, 0),
    /** Oak Sign. */
    OAK_SIGN(16, 0),
    /** Water Bucket. */
    WATER_BUCKET(1, 0),
    /** Wooden Pickaxe. */
    WOODEN_PICKAXE(1, 0),
    /** Stone Pickaxe. */
    STONE_PICKAXE(1, 0),
    /** Iron Pickaxe. */
    IRON_PICKAXE(1, 0),
    /** Diamond Pickaxe. */
    DIAMOND_PICKAXE(1, 0),
    /** Iron Sword. */
    IRON_SWORD(1, 0),
    /** Diamond Sword. */
    DIAMOND_SWORD(1, 0),
    /** Iron Axe. */
    IRON_AXE(1, 0),
    /** Iron Shovel. */
    IRON_SHOVEL(1, 0),
    /** Bow. */
    BOW(1, 0),
    /** Crossbow. */
    CROSSBOW(1, 0),
    /** Shears. */
    SHEARS(1, 0),
    /** Fishing Rod. */
    FISHING_ROD(1, 0),
    /** Iron Helmet. */
    IRON_HELMET(1, 0),
    /** Iron Chestplate. */
    IRON_CHESTPLATE(1, 0),
    /** Diamond Helmet. */
    DIAMOND_HELMET(1, 0),
    /** Shield. */
    SHIELD(1, 0),
    /** Totem Of Undying. */
    TOTEM_OF_UNDYING(1, 0),
    /** Potion. */
    POTION(1, 0),
    /** Enchanted Book. */
    ENCHANTED_BOOK(1, 0),
    /** Written Book. */
    WRITTEN_BOOK(16, 0),
    /** Writable Book. */
    WRITABLE_BOOK(1, 0),
    /** Knowledge Book. */
    KNOWLEDGE_BOOK(1, 0),
    /** Filled Map. */
    FILLED_MAP(64, 0),
    /** Map. */
    MAP(64, 0),
    /** Player Head. */
    PLAYER_HEAD(64, 0),
    /** Name Tag. */
    NAME_TAG(64, 0),
    /** Saddle. */
    SADDLE(1, 0),
    /** Chest. */
    CHEST(64, Kind.CONTAINER),
    /** Barrel. */
    BARREL(64, Kind.CONTAINER),
    /** Shulker Box. */
    SHULKER_BOX(1, Kind.CONTAINER),
    /** Ender Chest. */
    ENDER_CHEST(64, 0),
    /** Hopper. */
    HOPPER(64, 0),
    /** Anvil. */
    ANVIL(64, 0),
    /** Lectern. */
    LECTERN(64, 0),
    /** Bell. */
    BELL(64, 0),
    /** Item Frame. */
    ITEM_FRAME(64, 0),
    /** Clock. */
    CLOCK(64, 0),
    /** Compass. */
    COMPASS(64, 0),
    /** Spyglass. */
    SPYGLASS(1, 0),
    /** Barrier. */
    BARRIER(64, 0),
    /** Structure Void. */
    STRUCTURE_VOID(64, 0),
    /** Sunflower. */
    SUNFLOWER(64, 0),
    /** Lime Dye. */
    LIME_DYE(64, 0),
    /** Red Dye. */
    RED_DYE(64, 0),
    /** Green Wool. */
    GREEN_WOOL(64, 0),
    /** Red Wool. */
    RED_WOOL(64, 0),
    /** Lime Concrete. */
    LIME_CONCRETE(64, 0),
    /** Red Concrete. */
    RED_CONCRETE(64, 0),
    /** Bundle. */
    BUNDLE(1, 0),
    /** Red Bundle. */
    RED_BUNDLE(1, 0),
    /** Black Stained Glass Pane. */
    BLACK_STAINED_GLASS_PANE(64, 0),
    /** Gray Stained Glass Pane. */
    GRAY_STAINED_GLASS_PANE(64, 0),
    /** White Stained Glass Pane. */
    WHITE_STAINED_GLASS_PANE(64, 0),
    /** Yellow Stained Glass Pane. */
    YELLOW_STAINED_GLASS_PANE(64, 0),
    /** Light Blue Stained Glass Pane. */
    LIGHT_BLUE_STAINED_GLASS_PANE(64, 0),
    /** Lime Stained Glass Pane. */
    LIME_STAINED_GLASS_PANE(64, 0),
    /** Red Stained Glass Pane. */
    RED_STAINED_GLASS_PANE(64, 0);

    /** Bit flags of the constants above. */
    private static final class Kind {
        static final int NOT_ITEM = 1;
        static final int AIR = 2;
        static final int LEGACY = 4;
        static final int CONTAINER = 8;
    }

    private final int maxStack;
    private final int flags;

    Material(int maxStack, int flags) {
        this.maxStack = maxStack;
        this.flags = flags;
    }

    /** The namespaced key, "minecraft:" plus the lower-case name. */
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Whether this material exists as an item (air, liquids and fire do not). */
    public boolean isItem() {
        return (flags & Kind.NOT_ITEM) == 0;
    }

    /** Whether this is one of the air materials. */
    public boolean isAir() {
        return (flags & Kind.AIR) != 0;
    }

    /** Whether this is an old, pre-flattening material. */
    public boolean isLegacy() {
        return (flags & Kind.LEGACY) != 0;
    }

    /** Whether the item is a block that stores an inventory (its meta is a BlockStateMeta). */
    public boolean isContainer() {
        return (flags & Kind.CONTAINER) != 0;
    }

    /** How many items fit in one stack (0 for materials that are not items). */
    public int getMaxStackSize() {
        return maxStack;
    }

    /**
     * The material with this name: "STONE", "stone" or "minecraft:stone", any case, spaces read
     * as underscores. Null when unknown or legacy.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (n.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":")) {
            n = n.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        n = n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        for (Material m : values()) {
            if (m.name().equals(n) && !m.isLegacy()) {
                return m;
            }
        }
        return null;
    }
}
