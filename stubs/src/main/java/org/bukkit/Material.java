// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import java.util.Locale;
import java.util.Set;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;

public enum Material implements Keyed {
    ACACIA_LEAVES, ACACIA_LOG, ACACIA_PLANKS, ACACIA_SAPLING, ACACIA_WOOD, AIR, AMETHYST_CLUSTER,
    AMETHYST_SHARD, ANCIENT_DEBRIS, ANDESITE, ANVIL, APPLE, ARROW, BAKED_POTATO, BAMBOO, BARREL,
    BARRIER, BASALT, BEDROCK, BEEF, BEETROOT, BEETROOTS, BEETROOT_SEEDS, BIRCH_LEAVES, BIRCH_LOG,
    BIRCH_PLANKS, BIRCH_SAPLING, BIRCH_WOOD, BLACKSTONE, BLACK_GLAZED_TERRACOTTA,
    BLACK_STAINED_GLASS_PANE, BLACK_TERRACOTTA, BLACK_WOOL, BLAST_FURNACE, BLAZE_ROD,
    BLUE_GLAZED_TERRACOTTA, BLUE_ICE, BLUE_STAINED_GLASS_PANE, BLUE_TERRACOTTA, BLUE_WOOL, BOOK,
    BOOKSHELF, BOW, BREAD, BRICK, BRICKS, BROWN_GLAZED_TERRACOTTA, BROWN_TERRACOTTA, BROWN_WOOL,
    BRUSH, BUBBLE_COLUMN, BUCKET, BUNDLE, CACTUS, CALCITE, CAMPFIRE, CARROT, CARROTS, CAVE_AIR,
    CHAINMAIL_BOOTS, CHAINMAIL_CHESTPLATE, CHAINMAIL_HELMET, CHAINMAIL_LEGGINGS,
    CHAIN_COMMAND_BLOCK, CHARCOAL, CHERRY_LEAVES, CHERRY_LOG, CHERRY_PLANKS, CHERRY_SAPLING,
    CHERRY_WOOD, CHEST, CHIPPED_ANVIL, CHISELED_BOOKSHELF, CHISELED_QUARTZ_BLOCK,
    CHISELED_SANDSTONE, CHISELED_STONE_BRICKS, CHORUS_FRUIT, CHORUS_PLANT, CLAY, CLAY_BALL, COAL,
    COAL_BLOCK, COAL_ORE, COARSE_DIRT, COBBLED_DEEPSLATE, COBBLESTONE, COBWEB, COD, COD_BUCKET,
    COMMAND_BLOCK, COMPOSTER, COOKED_BEEF, COOKED_CHICKEN, COOKED_COD, COOKED_MUTTON,
    COOKED_PORKCHOP, COOKED_SALMON, COPPER_INGOT, COPPER_ORE, CRAFTING_TABLE, CREEPER_HEAD,
    CRIMSON_FUNGUS, CRIMSON_NYLIUM, CRIMSON_STEM, CROSSBOW, CUT_SANDSTONE, CYAN_GLAZED_TERRACOTTA, CYAN_TERRACOTTA,
    CYAN_WOOL, DAMAGED_ANVIL, DANDELION, DARK_OAK_LEAVES, DARK_OAK_LOG, DARK_OAK_PLANKS,
    DARK_OAK_SAPLING, DARK_OAK_WOOD, DEEPSLATE, DEEPSLATE_BRICKS, DEEPSLATE_COAL_ORE,
    DEEPSLATE_COPPER_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE, DEEPSLATE_GOLD_ORE,
    DEEPSLATE_IRON_ORE, DEEPSLATE_LAPIS_ORE, DEEPSLATE_REDSTONE_ORE, DEEPSLATE_TILES, DIAMOND,
    DIAMOND_AXE, DIAMOND_BOOTS, DIAMOND_CHESTPLATE, DIAMOND_HELMET, DIAMOND_HOE,
    DIAMOND_HORSE_ARMOR, DIAMOND_LEGGINGS, DIAMOND_ORE, DIAMOND_PICKAXE, DIAMOND_SHOVEL,
    DIAMOND_SWORD, DIORITE, DIRT, DIRT_PATH, DRAGON_HEAD, DRIED_KELP, DRIPSTONE_BLOCK, ECHO_SHARD,
    ELYTRA, EMERALD, EMERALD_ORE, ENCHANTED_BOOK, ENCHANTING_TABLE, ENDER_CHEST, ENDER_EYE,
    ENDER_PEARL, END_GATEWAY, END_PORTAL, END_PORTAL_FRAME, END_ROD, END_STONE, END_STONE_BRICKS,
    EXPERIENCE_BOTTLE, FARMLAND, FEATHER, FERN, FIRE, FISHING_ROD, FLINT, FLINT_AND_STEEL,
    FROSTED_ICE, FURNACE, GLASS, GLASS_BOTTLE, GLASS_PANE, GLOWSTONE_DUST, GLOW_BERRIES,
    GOLDEN_APPLE, GOLDEN_AXE, GOLDEN_BOOTS, GOLDEN_CARROT, GOLDEN_CHESTPLATE, GOLDEN_HELMET,
    GOLDEN_HOE, GOLDEN_HORSE_ARMOR, GOLDEN_LEGGINGS, GOLDEN_PICKAXE, GOLDEN_SHOVEL, GOLDEN_SWORD,
    GOLD_INGOT, GOLD_ORE, GRANITE, GRASS_BLOCK, GRAVEL, GRAY_DYE, GRAY_GLAZED_TERRACOTTA,
    GRAY_STAINED_GLASS_PANE, GRAY_TERRACOTTA, GRAY_WOOL, GREEN_DYE, GREEN_GLAZED_TERRACOTTA,
    GREEN_TERRACOTTA, GREEN_WOOL, GUNPOWDER, HAY_BLOCK, HOPPER, ICE, IRON_AXE, IRON_BOOTS,
    IRON_CHESTPLATE, IRON_HELMET, IRON_HOE, IRON_HORSE_ARMOR, IRON_INGOT, IRON_LEGGINGS, IRON_ORE,
    IRON_PICKAXE, IRON_SHOVEL, IRON_SWORD, JIGSAW, JUNGLE_LEAVES, JUNGLE_LOG, JUNGLE_PLANKS,
    JUNGLE_SAPLING, JUNGLE_WOOD, KELP, KELP_PLANT, LANTERN, LAPIS_LAZULI, LAPIS_ORE, LARGE_FERN,
    LAVA, LAVA_BUCKET, LEATHER, LEATHER_BOOTS, LEATHER_CHESTPLATE, LEATHER_HELMET,
    LEATHER_HORSE_ARMOR, LEATHER_LEGGINGS, LEVER, LIGHT, LIGHT_BLUE_GLAZED_TERRACOTTA,
    LIGHT_BLUE_TERRACOTTA, LIGHT_BLUE_WOOL, LIGHT_GRAY_GLAZED_TERRACOTTA, LIGHT_GRAY_TERRACOTTA,
    LIGHT_GRAY_WOOL, LIME_DYE, LIME_GLAZED_TERRACOTTA, LIME_STAINED_GLASS_PANE, LIME_TERRACOTTA,
    LIME_WOOL, LODESTONE, MACE, MAGENTA_GLAZED_TERRACOTTA, MAGENTA_TERRACOTTA, MAGENTA_WOOL,
    MAGMA_BLOCK, MANGROVE_LEAVES, MANGROVE_LOG, MANGROVE_PLANKS, MANGROVE_PROPAGULE,
    MANGROVE_ROOTS, MANGROVE_WOOD, MELON, MELON_SEEDS, MELON_SLICE, MOSSY_COBBLESTONE, MOSS_BLOCK,
    MOSS_CARPET, MUD, MUDDY_MANGROVE_ROOTS, MYCELIUM, NAME_TAG, NETHERITE_AXE, NETHERITE_BOOTS,
    NETHERITE_CHESTPLATE, NETHERITE_HELMET, NETHERITE_HOE, NETHERITE_INGOT, NETHERITE_LEGGINGS,
    NETHERITE_PICKAXE, NETHERITE_SCRAP, NETHERITE_SHOVEL, NETHERITE_SWORD, NETHERRACK,
    NETHER_BRICK, NETHER_BRICKS, NETHER_GOLD_ORE, NETHER_PORTAL, NETHER_QUARTZ_ORE, NETHER_STAR,
    NETHER_WART, OAK_DOOR, OAK_FENCE, OAK_LEAVES, OAK_LOG, OAK_PLANKS, OAK_SAPLING, OAK_SLAB,
    OAK_WOOD, OBSIDIAN, ORANGE_GLAZED_TERRACOTTA, ORANGE_TERRACOTTA, ORANGE_WOOL, PACKED_ICE,
    PAPER, PHANTOM_MEMBRANE, PIGLIN_HEAD, PINK_GLAZED_TERRACOTTA, PINK_TERRACOTTA, PINK_WOOL,
    PITCHER_CROP, PITCHER_POD, PLAYER_HEAD, PODZOL, POINTED_DRIPSTONE, POLISHED_BLACKSTONE,
    POLISHED_BLACKSTONE_BRICKS, POPPED_CHORUS_FRUIT, POTATO, POTATOES, POTION, POWDER_SNOW,
    PUFFERFISH, PUFFERFISH_BUCKET, PUMPKIN, PUMPKIN_SEEDS, PURPLE_GLAZED_TERRACOTTA,
    PURPLE_STAINED_GLASS_PANE, PURPLE_TERRACOTTA, PURPLE_WOOL, PURPUR_BLOCK, QUARTZ, QUARTZ_BLOCK,
    RAW_COPPER, RAW_GOLD, RAW_IRON, REDSTONE, REDSTONE_BLOCK, REDSTONE_ORE, REDSTONE_TORCH,
    RED_DYE, RED_GLAZED_TERRACOTTA, RED_SAND, RED_SANDSTONE, RED_STAINED_GLASS_PANE,
    RED_TERRACOTTA, RED_WOOL, REPEATING_COMMAND_BLOCK, RESPAWN_ANCHOR, ROOTED_DIRT, ROTTEN_FLESH,
    SADDLE, SALMON, SALMON_BUCKET, SAND, SANDSTONE, SEAGRASS, SHEARS, SHIELD, SHORT_GRASS,
    SHULKER_BOX, SHULKER_SHELL, SKELETON_SKULL, SLIME_BALL, SMOKER, SMOOTH_BASALT, SNOW,
    SNOW_BLOCK, SOUL_CAMPFIRE, SOUL_FIRE, SOUL_LANTERN, SOUL_SAND, SOUL_SOIL, SOUL_TORCH,
    SPECTRAL_ARROW, SPRUCE_LEAVES, SPRUCE_LOG, SPRUCE_PLANKS, SPRUCE_SAPLING, SPRUCE_WOOD,
    SPYGLASS, STICK, STONE, STONECUTTER, STONE_AXE, STONE_BRICKS, STONE_HOE, STONE_PICKAXE,
    STONE_SHOVEL, STONE_SWORD, STRING, STRIPPED_ACACIA_LOG, STRIPPED_ACACIA_WOOD,
    STRIPPED_BIRCH_LOG, STRIPPED_BIRCH_WOOD, STRIPPED_CHERRY_LOG, STRIPPED_CHERRY_WOOD,
    STRIPPED_CRIMSON_STEM, STRIPPED_DARK_OAK_LOG, STRIPPED_DARK_OAK_WOOD, STRIPPED_JUNGLE_LOG,
    STRIPPED_JUNGLE_WOOD, STRIPPED_MANGROVE_LOG, STRIPPED_MANGROVE_WOOD, STRIPPED_OAK_LOG,
    STRIPPED_OAK_WOOD, STRIPPED_SPRUCE_LOG, STRIPPED_SPRUCE_WOOD, STRIPPED_WARPED_STEM,
    STRUCTURE_BLOCK, SUGAR, SUGAR_CANE, SUSPICIOUS_GRAVEL, SUSPICIOUS_SAND, SWEET_BERRIES,
    SWEET_BERRY_BUSH, TALL_GRASS, TERRACOTTA, TIPPED_ARROW, TORCH, TORCHFLOWER_CROP,
    TNT, TORCHFLOWER_SEEDS, TRAPPED_CHEST, TRIDENT, TROPICAL_FISH, TROPICAL_FISH_BUCKET, TUFF,
    TURTLE_HELMET, VINE, VOID_AIR, WALL_TORCH, WARPED_FUNGUS, WARPED_NYLIUM, WARPED_STEM, WATER, WATER_BUCKET,
    WHEAT, WHEAT_SEEDS, WHITE_BED, WHITE_GLAZED_TERRACOTTA, WHITE_TERRACOTTA, WHITE_WOOL,
    WITHER_ROSE, WITHER_SKELETON_SKULL, WOLF_ARMOR, WOODEN_AXE, WOODEN_HOE, WOODEN_PICKAXE,
    WOODEN_SHOVEL, WOODEN_SWORD, YELLOW_DYE, YELLOW_GLAZED_TERRACOTTA, YELLOW_TERRACOTTA,
    WOODEN_SPEAR, STONE_SPEAR, IRON_SPEAR, GOLDEN_SPEAR, DIAMOND_SPEAR, NETHERITE_SPEAR,
    YELLOW_WOOL, ZOMBIE_HEAD;

    private final NamespacedKey key;
    private final boolean air;
    private final boolean block;
    private final boolean item;
    private final boolean solid;
    private final boolean edible;
    private final boolean interactable;
    private final int maxStackSize;
    private final short maxDurability;

    Material() {
        String n = name();
        this.key = NamespacedKey.minecraft(n.toLowerCase(Locale.ROOT));
        this.air = Props.AIR.contains(n);
        this.item = !Props.NOT_ITEM.contains(n);
        this.block = !Props.itemOnly(n);
        this.solid = block && !air && !Props.notSolid(n);
        this.edible = Props.EDIBLE.contains(n) || n.startsWith("COOKED_");
        this.interactable = block && Props.interactable(n);
        this.maxDurability = (short) Props.durability(n);
        this.maxStackSize = Props.stackSize(n, maxDurability);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getTranslationKey() {
        return (block ? "block." : "item.") + key.getNamespace() + "." + key.getKey();
    }

    public boolean isAir() {
        return air;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isEdible() {
        return edible;
    }

    public boolean isInteractable() {
        return interactable;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    /** The stand-in gives items no built-in attribute modifiers. */
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        // Bukkit instead returns the item's built-in modifiers for that slot, such as attack
        // damage and attack speed for a sword in the main hand.
        return ImmutableMultimap.of();
    }

    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }

    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        String filtered = name.startsWith(NamespacedKey.MINECRAFT + ":")
                ? name.substring(NamespacedKey.MINECRAFT.length() + 1) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Item and block properties derived from the material name.
    private static final class Props {
        static final Set<String> AIR = Set.of("AIR", "CAVE_AIR", "VOID_AIR");

        static final Set<String> NOT_ITEM = Set.of("CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "FIRE",
                "SOUL_FIRE", "BUBBLE_COLUMN", "WALL_TORCH", "BEETROOTS", "CARROTS", "POTATOES", "KELP_PLANT",
                "FROSTED_ICE", "PITCHER_CROP", "TORCHFLOWER_CROP", "END_GATEWAY", "END_PORTAL", "NETHER_PORTAL",
                "SWEET_BERRY_BUSH");

        static final Set<String> ITEM_ONLY = Set.of("APPLE", "ARROW", "SPECTRAL_ARROW", "TIPPED_ARROW",
                "BAKED_POTATO", "BEEF", "BEETROOT", "BOOK", "BOW", "BREAD", "BRICK", "NETHER_BRICK", "BRUSH",
                "BUCKET", "BUNDLE", "CARROT", "CHARCOAL", "COAL", "CHORUS_FRUIT", "COD", "SALMON", "PUFFERFISH",
                "TROPICAL_FISH", "CROSSBOW", "DIAMOND", "EMERALD", "QUARTZ", "LAPIS_LAZULI", "REDSTONE",
                "DRIED_KELP", "ELYTRA", "ENCHANTED_BOOK", "ENDER_EYE", "ENDER_PEARL", "EXPERIENCE_BOTTLE",
                "FEATHER", "FISHING_ROD", "FLINT", "FLINT_AND_STEEL", "GLASS_BOTTLE", "GLOWSTONE_DUST",
                "GLOW_BERRIES", "GOLDEN_APPLE", "GOLDEN_CARROT", "GUNPOWDER", "LEATHER", "MACE", "NAME_TAG",
                "NETHER_STAR", "PAPER", "PHANTOM_MEMBRANE", "PITCHER_POD", "POPPED_CHORUS_FRUIT", "POTATO",
                "POTION", "ROTTEN_FLESH", "SADDLE", "SHEARS", "SHIELD", "SHULKER_SHELL", "SLIME_BALL",
                "SPYGLASS", "STRING", "SUGAR", "SWEET_BERRIES", "TRIDENT", "WOLF_ARMOR", "BLAZE_ROD", "CLAY_BALL",
                "MELON_SLICE", "STICK");

        static final Set<String> NOT_SOLID = Set.of("WATER", "LAVA", "FIRE", "SOUL_FIRE", "BUBBLE_COLUMN",
                "TORCH", "WALL_TORCH", "SOUL_TORCH", "REDSTONE_TORCH", "LEVER", "LIGHT", "SHORT_GRASS",
                "TALL_GRASS", "FERN", "LARGE_FERN", "DANDELION", "VINE", "SEAGRASS", "KELP", "KELP_PLANT",
                "WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "PITCHER_CROP", "TORCHFLOWER_CROP", "NETHER_WART",
                "SUGAR_CANE", "COBWEB", "POWDER_SNOW", "CRIMSON_FUNGUS", "WARPED_FUNGUS", "MANGROVE_PROPAGULE",
                "SNOW", "END_ROD", "AMETHYST_CLUSTER", "LANTERN", "BAMBOO", "END_GATEWAY", "END_PORTAL",
                "NETHER_PORTAL", "SWEET_BERRY_BUSH", "WITHER_ROSE", "POINTED_DRIPSTONE", "SOUL_LANTERN", "CHORUS_PLANT");

        static final Set<String> EDIBLE = Set.of("APPLE", "BAKED_POTATO", "BEEF", "BEETROOT", "BREAD",
                "CARROT", "CHORUS_FRUIT", "COD", "DRIED_KELP", "GLOW_BERRIES", "GOLDEN_APPLE", "GOLDEN_CARROT",
                "POTATO", "PUFFERFISH", "ROTTEN_FLESH", "SALMON", "SWEET_BERRIES", "TROPICAL_FISH", "MELON_SLICE");

        static final Set<String> INTERACTABLE = Set.of("ANVIL", "CHIPPED_ANVIL", "DAMAGED_ANVIL", "BARREL",
                "BLAST_FURNACE", "CAMPFIRE", "SOUL_CAMPFIRE", "CHEST", "TRAPPED_CHEST", "CHISELED_BOOKSHELF",
                "COMPOSTER", "CRAFTING_TABLE", "ENCHANTING_TABLE", "ENDER_CHEST", "HOPPER", "LEVER",
                "RESPAWN_ANCHOR", "SHULKER_BOX", "STONECUTTER", "REDSTONE_ORE", "DEEPSLATE_REDSTONE_ORE", "FURNACE",
                "SMOKER", "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK", "STRUCTURE_BLOCK",
                "JIGSAW", "SWEET_BERRY_BUSH");

        static final Set<String> SINGLE_STACK = Set.of("BOW", "CROSSBOW", "TRIDENT", "MACE", "SHIELD",
                "ELYTRA", "FISHING_ROD", "SHEARS", "FLINT_AND_STEEL", "BRUSH", "SPYGLASS", "BUNDLE",
                "WOLF_ARMOR", "SADDLE", "POTION", "ENCHANTED_BOOK", "SHULKER_BOX");

        static final Set<String> STACK_16 = Set.of("ENDER_PEARL", "BUCKET");

        static boolean tool(String n) {
            return n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE")
                    || n.endsWith("_SHOVEL") || n.endsWith("_HOE") || n.endsWith("_SPEAR");
        }

        static boolean armor(String n) {
            return n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                    || n.endsWith("_BOOTS");
        }

        static boolean itemOnly(String n) {
            return ITEM_ONLY.contains(n) || tool(n) || armor(n) || n.endsWith("_HORSE_ARMOR")
                    || n.endsWith("_INGOT") || n.endsWith("_DYE") || n.endsWith("_BUCKET") || n.endsWith("_SEEDS")
                    || n.endsWith("_SHARD") || n.endsWith("_SCRAP") || n.startsWith("COOKED_")
                    || (n.startsWith("RAW_") && !n.endsWith("_BLOCK"));
        }

        static boolean notSolid(String n) {
            return NOT_SOLID.contains(n) || n.endsWith("_SAPLING") || n.endsWith("_CARPET")
                    || n.endsWith("_HEAD") || n.endsWith("_SKULL");
        }

        static boolean interactable(String n) {
            return INTERACTABLE.contains(n) || n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR")
                    || n.endsWith("_FENCE") || n.endsWith("_FENCE_GATE") || n.endsWith("_BUTTON")
                    || n.endsWith("_SIGN") || n.endsWith("_BED") || n.endsWith("_SHULKER_BOX");
        }

        static int durability(String n) {
            if (tool(n)) {
                if (n.startsWith("WOODEN_")) return 59;
                if (n.startsWith("STONE_")) return 131;
                if (n.startsWith("IRON_")) return 250;
                if (n.startsWith("GOLDEN_")) return 32;
                if (n.startsWith("DIAMOND_")) return 1561;
                if (n.startsWith("NETHERITE_")) return 2031;
            }
            if (n.equals("TURTLE_HELMET")) return 275;
            if (armor(n)) {
                int base = n.endsWith("_HELMET") ? 11 : n.endsWith("_CHESTPLATE") ? 16
                        : n.endsWith("_LEGGINGS") ? 15 : 13;
                if (n.startsWith("LEATHER_")) return base * 5;
                if (n.startsWith("CHAINMAIL_") || n.startsWith("IRON_")) return base * 15;
                if (n.startsWith("GOLDEN_")) return base * 7;
                if (n.startsWith("DIAMOND_")) return base * 33;
                if (n.startsWith("NETHERITE_")) return base * 37;
            }
            return switch (n) {
                case "BOW" -> 384;
                case "CROSSBOW" -> 465;
                case "TRIDENT" -> 250;
                case "MACE" -> 500;
                case "SHIELD" -> 336;
                case "ELYTRA" -> 432;
                case "SHEARS" -> 238;
                case "FISHING_ROD", "FLINT_AND_STEEL", "BRUSH", "WOLF_ARMOR" -> 64;
                default -> 0;
            };
        }

        static int stackSize(String n, int durability) {
            if (durability > 0 || SINGLE_STACK.contains(n) || n.endsWith("_HORSE_ARMOR") || n.endsWith("_BED")
                    || n.endsWith("_SHULKER_BOX") || (n.endsWith("_BUCKET"))) {
                return 1;
            }
            if (STACK_16.contains(n) || n.endsWith("_SIGN") || n.endsWith("_BANNER")) return 16;
            return 64;
        }
    }
}
