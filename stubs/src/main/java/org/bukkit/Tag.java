// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> DIRT = new MaterialTag("dirt", n -> Set.of("DIRT", "GRASS_BLOCK", "PODZOL", "COARSE_DIRT",
            "MYCELIUM", "ROOTED_DIRT", "MOSS_BLOCK", "MUD", "MUDDY_MANGROVE_ROOTS").contains(n));
    /**
     * Each of these constants holds only the materials that its name rule selects. In Paper, the
     * tags come from the server's loaded tag data, so they include entries such as STONE_SLAB and
     * STONE_STAIRS under mineable/pickaxe, which the rule here leaves out.
     */
    Tag<Material> MINEABLE_PICKAXE = new MaterialTag("mineable/pickaxe", MaterialTag::pickaxe);
    Tag<Material> MINEABLE_AXE = new MaterialTag("mineable/axe", MaterialTag::axe);
    Tag<Material> MINEABLE_SHOVEL = new MaterialTag("mineable/shovel", MaterialTag::shovel);
    Tag<Material> MINEABLE_HOE = new MaterialTag("mineable/hoe", n -> n.endsWith("_LEAVES")
            || Set.of("HAY_BLOCK", "MOSS_BLOCK", "MOSS_CARPET").contains(n));
    /**
     * Paper's needs_stone_tool tag also covers storage blocks such as IRON_BLOCK and LAPIS_BLOCK.
     * This stub's set lists ores only, so those blocks report false here.
     */
    Tag<Material> NEEDS_STONE_TOOL = new MaterialTag("needs_stone_tool", n -> Set.of("IRON_ORE",
            "DEEPSLATE_IRON_ORE", "LAPIS_ORE", "DEEPSLATE_LAPIS_ORE", "COPPER_ORE",
            "DEEPSLATE_COPPER_ORE").contains(n));
    Tag<Material> NEEDS_IRON_TOOL = new MaterialTag("needs_iron_tool", n -> Set.of("DIAMOND_ORE",
            "DEEPSLATE_DIAMOND_ORE", "GOLD_ORE", "DEEPSLATE_GOLD_ORE", "EMERALD_ORE", "DEEPSLATE_EMERALD_ORE",
            "REDSTONE_ORE", "DEEPSLATE_REDSTONE_ORE").contains(n));
    Tag<Material> NEEDS_DIAMOND_TOOL = new MaterialTag("needs_diamond_tool", n -> Set.of("OBSIDIAN",
            "CRYING_OBSIDIAN", "RESPAWN_ANCHOR", "ANCIENT_DEBRIS", "NETHERITE_BLOCK").contains(n));
    Tag<Material> SLABS = new MaterialTag("slabs", n -> n.endsWith("_SLAB"));
    Tag<Material> STAIRS = new MaterialTag("stairs", n -> n.endsWith("_STAIRS"));
    Tag<Material> WALLS = new MaterialTag("walls", n -> n.endsWith("_WALL"));
    Tag<Material> ITEMS_ENCHANTABLE_ARMOR = new MaterialTag("enchantable/armor", n -> n.endsWith("_HELMET")
            || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS"));

    boolean isTagged(T item);
}

// A tag over the materials whose names pass a rule.
final class MaterialTag implements Tag<Material> {
    private static final Set<String> PICKAXE = Set.of("STONE", "COBBLESTONE", "MOSSY_COBBLESTONE", "ANDESITE",
            "DIORITE", "GRANITE", "DEEPSLATE", "COBBLED_DEEPSLATE", "DEEPSLATE_BRICKS", "DEEPSLATE_TILES", "TUFF",
            "CALCITE", "BASALT", "SMOOTH_BASALT", "BLACKSTONE", "POLISHED_BLACKSTONE", "POLISHED_BLACKSTONE_BRICKS",
            "NETHERRACK", "NETHER_BRICKS", "BRICKS", "STONE_BRICKS", "CHISELED_STONE_BRICKS", "SANDSTONE",
            "CHISELED_SANDSTONE", "CUT_SANDSTONE", "RED_SANDSTONE", "END_STONE", "END_STONE_BRICKS", "OBSIDIAN",
            "CRYING_OBSIDIAN", "ANCIENT_DEBRIS", "QUARTZ_BLOCK", "CHISELED_QUARTZ_BLOCK", "PURPUR_BLOCK", "ICE",
            "PACKED_ICE", "BLUE_ICE", "FROSTED_ICE", "MAGMA_BLOCK", "DRIPSTONE_BLOCK", "AMETHYST_CLUSTER", "ANVIL",
            "CHIPPED_ANVIL", "DAMAGED_ANVIL", "BLAST_FURNACE", "HOPPER", "ENCHANTING_TABLE", "ENDER_CHEST",
            "LODESTONE", "RESPAWN_ANCHOR", "REDSTONE_BLOCK", "LANTERN", "STONECUTTER", "SHULKER_BOX",
            "NETHERITE_BLOCK", "TERRACOTTA", "FURNACE", "SMOKER", "COAL_BLOCK", "POINTED_DRIPSTONE", "SOUL_LANTERN");
    private static final Set<String> AXE = Set.of("CHEST", "TRAPPED_CHEST", "BARREL", "CRAFTING_TABLE",
            "BOOKSHELF", "CHISELED_BOOKSHELF", "COMPOSTER", "CAMPFIRE", "SOUL_CAMPFIRE", "PUMPKIN", "MELON",
            "BAMBOO", "VINE", "CRIMSON_STEM", "WARPED_STEM", "CHORUS_PLANT");
    private static final Set<String> SHOVEL = Set.of("DIRT", "GRASS_BLOCK", "PODZOL", "COARSE_DIRT", "MYCELIUM",
            "ROOTED_DIRT", "MUD", "MUDDY_MANGROVE_ROOTS", "SAND", "RED_SAND", "GRAVEL", "CLAY", "SNOW", "SNOW_BLOCK",
            "POWDER_SNOW", "SOUL_SAND", "SOUL_SOIL", "FARMLAND", "DIRT_PATH", "SUSPICIOUS_SAND", "SUSPICIOUS_GRAVEL");
    private static final String[] WOODS = {"OAK_", "SPRUCE_", "BIRCH_", "JUNGLE_", "ACACIA_", "DARK_OAK_",
            "MANGROVE_", "CHERRY_", "STRIPPED_"};

    private final NamespacedKey key;
    private final Set<Material> values;

    /**
     * Membership is fixed once, when the constant is created, by testing every Material name
     * against the rule. Paper looks tags up from the running server instead, so data packs and any
     * entries beyond these name rules have no effect in this stub.
     */
    MaterialTag(String key, Predicate<String> rule) {
        this.key = NamespacedKey.minecraft(key);
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        for (Material material : Material.values()) {
            if (rule.test(material.name())) set.add(material);
        }
        this.values = Collections.unmodifiableSet(set);
    }

    static boolean pickaxe(String n) {
        return PICKAXE.contains(n) || n.endsWith("_ORE") || n.endsWith("_TERRACOTTA") || n.endsWith("_CONCRETE");
    }

    static boolean axe(String n) {
        if (AXE.contains(n)) return true;
        if (n.endsWith("_SAPLING") || n.endsWith("_LEAVES") || n.equals("MANGROVE_PROPAGULE")) return false;
        for (String wood : WOODS) {
            if (n.startsWith(wood)) return true;
        }
        return false;
    }

    static boolean shovel(String n) {
        return SHOVEL.contains(n) || n.endsWith("_CONCRETE_POWDER");
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public boolean isTagged(Material item) {
        return values.contains(item);
    }
}
