// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import java.util.Locale;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundGroup;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/** What a block material is like, as far as the stand-in needs: liquid, light, tools, block entities. */
final class BlockRules {
    private BlockRules() {
    }

    /** The kinds of block entity a block can carry (null from tileKind: none). */
    enum TileKind {
        CHEST, BARREL, CONTAINER, CAMPFIRE, DECORATED_POT, BRUSHABLE, PLAIN
    }

    static boolean isLiquid(Material material) {
        return material == Material.WATER || material == Material.LAVA || material.name().equals("BUBBLE_COLUMN");
    }

    /** Solid blocks stop movement; everything else (air, liquids, plants, torches...) is passable. */
    static boolean isPassable(Material material) {
        return !material.isSolid();
    }

    /** Blocks that stop sky light (solid and not see-through). */
    static boolean blocksSky(Material material) {
        String n = material.name();
        return material.isSolid() && !n.contains("GLASS") && !n.endsWith("_LEAVES") && !n.contains("ICE")
                && !n.equals("BARRIER") && !n.endsWith("_SLAB") && !n.endsWith("_FENCE") && !n.endsWith("_DOOR")
                && !n.endsWith("_TRAPDOOR");
    }

    /** The block light a block gives off. */
    static int emission(BlockData data) {
        BlockDataImpl impl = BlockDataImpl.of(data);
        String n = data.getMaterial().name();
        boolean lit = !(impl.value("lit") instanceof Boolean b) || b;
        // Only the listed materials give light here; others that glow in the game, such as lit
        // candles, sea pickles or cave vines bearing glow berries, give 0.
        return switch (n) {
            case "TORCH", "WALL_TORCH", "END_ROD" -> 14;
            case "SOUL_TORCH", "SOUL_WALL_TORCH", "SOUL_LANTERN", "SOUL_FIRE", "CRYING_OBSIDIAN" -> 10;
            case "LANTERN", "GLOWSTONE", "SEA_LANTERN", "JACK_O_LANTERN", "SHROOMLIGHT", "BEACON", "CONDUIT",
                 "END_GATEWAY", "END_PORTAL", "FIRE", "LAVA", "LAVA_CAULDRON", "OCHRE_FROGLIGHT",
                 "VERDANT_FROGLIGHT", "PEARLESCENT_FROGLIGHT" -> 15;
            case "CAMPFIRE" -> lit ? 15 : 0;
            case "SOUL_CAMPFIRE" -> lit ? 10 : 0;
            case "FURNACE", "BLAST_FURNACE", "SMOKER" -> lit ? 13 : 0;
            case "REDSTONE_LAMP" -> lit ? 15 : 0;
            case "REDSTONE_ORE", "DEEPSLATE_REDSTONE_ORE" -> lit ? 9 : 0;
            case "REDSTONE_TORCH", "REDSTONE_WALL_TORCH" -> lit ? 7 : 0;
            case "LIGHT" -> (Integer) impl.value("level");
            case "RESPAWN_ANCHOR" -> chargesLight((Integer) impl.value("charges"));
            case "NETHER_PORTAL" -> 11;
            case "GLOW_LICHEN", "ENCHANTING_TABLE", "ENDER_CHEST" -> 7;
            case "AMETHYST_CLUSTER" -> 5;
            case "MAGMA_BLOCK" -> 3;
            case "BREWING_STAND" -> 1;
            default -> 0;
        };
    }

    private static int chargesLight(int charges) {
        return charges == 0 ? 0 : Math.min(15, 3 + (charges - 1) * 4);
    }

    // ---- tools ----

    /** 0 = no tool needed for drops; otherwise the pickaxe tier needed (1 wood/gold, 2 stone, 3 iron, 4 diamond). */
    static int pickaxeTierNeeded(Material material) {
        String n = material.name();
        if (Set.of("OBSIDIAN", "CRYING_OBSIDIAN", "ANCIENT_DEBRIS", "NETHERITE_BLOCK", "RESPAWN_ANCHOR").contains(n)) {
            return 4;
        }
        if (Set.of("DIAMOND_ORE", "DEEPSLATE_DIAMOND_ORE", "EMERALD_ORE", "DEEPSLATE_EMERALD_ORE", "GOLD_ORE",
                "DEEPSLATE_GOLD_ORE", "REDSTONE_ORE", "DEEPSLATE_REDSTONE_ORE", "DIAMOND_BLOCK", "EMERALD_BLOCK",
                "GOLD_BLOCK", "RAW_GOLD_BLOCK").contains(n)) {
            return 3;
        }
        if (Set.of("IRON_ORE", "DEEPSLATE_IRON_ORE", "COPPER_ORE", "DEEPSLATE_COPPER_ORE", "LAPIS_ORE",
                "DEEPSLATE_LAPIS_ORE", "IRON_BLOCK", "LAPIS_BLOCK", "COPPER_BLOCK", "RAW_IRON_BLOCK",
                "RAW_COPPER_BLOCK").contains(n)) {
            return 2;
        }
        if (n.contains("GLOWSTONE") || (n.startsWith("REDSTONE_") && !n.equals("REDSTONE_BLOCK"))
                || n.endsWith("CONCRETE_POWDER") || n.endsWith("_BUTTON")) {
            return 0;
        }
        boolean mineral = n.contains("STONE") || n.endsWith("_ORE") || n.contains("DEEPSLATE") || n.contains("BRICK")
                || n.contains("TERRACOTTA") || n.endsWith("CONCRETE") || n.contains("NETHERRACK")
                || n.contains("BLACKSTONE") || n.contains("BASALT") || n.contains("QUARTZ") || n.contains("PURPUR")
                || n.contains("PRISMARINE") || n.contains("GRANITE") || n.contains("DIORITE") || n.contains("ANDESITE")
                || n.contains("TUFF") || n.contains("ANVIL") || n.contains("DRIPSTONE") || n.contains("FURNACE")
                || n.equals("SMOKER") || n.equals("CALCITE") || n.equals("MAGMA_BLOCK") || n.equals("SPAWNER")
                || n.equals("COAL_BLOCK") || n.equals("REDSTONE_BLOCK") || n.equals("AMETHYST_BLOCK")
                || n.equals("LODESTONE") || n.equals("HOPPER") || n.equals("BELL") || n.equals("LANTERN")
                || n.equals("SOUL_LANTERN") || n.equals("BREWING_STAND") || n.equals("CAULDRON")
                || n.equals("ENCHANTING_TABLE") || n.equals("ENDER_CHEST") || n.equals("IRON_BARS")
                || n.equals("CHAIN") || n.equals("OBSERVER") || n.equals("DISPENSER") || n.equals("DROPPER");
        return mineral ? 1 : 0;
    }

    /** The pickaxe tier of a tool (0: not a pickaxe). */
    static int pickaxeTier(ItemStack tool) {
        if (tool == null) {
            return 0;
        }
        String n = tool.getType().name();
        if (!n.endsWith("_PICKAXE")) {
            return 0;
        }
        if (n.startsWith("NETHERITE_") || n.startsWith("DIAMOND_")) {
            return 4;
        }
        if (n.startsWith("IRON_")) {
            return 3;
        }
        if (n.startsWith("STONE_")) {
            return 2;
        }
        return 1;
    }

    /** True when the block needs no particular tool, or the tool is good enough to get its drops. */
    static boolean isPreferredTool(Material block, ItemStack tool) {
        // Only pickaxe tiers are checked here, so blocks that need shears or a sword for their
        // drops, such as cobwebs, count as needing no tool, and enchantments play no part.
        int needed = pickaxeTierNeeded(block);
        return needed == 0 || pickaxeTier(tool) >= needed;
    }

    /** The item a broken block gives: its own item, or the item that places it (wall torch -> torch...). */
    static Material dropItem(Material block) {
        if (block.isAir() || isLiquid(block)) {
            return null;
        }
        // A block that is an item drops itself here, while the game often drops something else:
        // stone gives cobblestone, most ores give raw ore or gems, and glass gives nothing.
        if (block.isItem()) {
            return block;
        }
        String n = block.name();
        String item = switch (n) {
            case "CARROTS" -> "CARROT";
            case "POTATOES" -> "POTATO";
            case "BEETROOTS" -> "BEETROOT_SEEDS";
            case "PITCHER_CROP" -> "PITCHER_POD";
            case "TORCHFLOWER_CROP" -> "TORCHFLOWER_SEEDS";
            case "SWEET_BERRY_BUSH" -> "SWEET_BERRIES";
            case "KELP_PLANT" -> "KELP";
            default -> n.contains("_WALL_") ? n.replace("_WALL_", "_") : n.startsWith("WALL_") ? n.substring(5) : null;
        };
        Material material = item == null ? null : Material.matchMaterial(item);
        return material != null && material.isItem() ? material : null;
    }

    // ---- sounds ----

    static SoundGroup soundGroup(Material material) {
        String n = material.name();
        String group;
        if (n.contains("DEEPSLATE")) {
            group = "DEEPSLATE";
        } else if (n.contains("GLASS")) {
            group = "GLASS";
        } else if (n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_PLANKS") || n.contains("OAK_")
                || n.contains("SPRUCE_") || n.contains("BIRCH_") || n.contains("JUNGLE_") || n.contains("ACACIA_")
                || n.equals("CHEST") || n.equals("TRAPPED_CHEST") || n.equals("BARREL") || n.equals("CRAFTING_TABLE")
                || n.contains("BOOKSHELF")) {
            group = "WOOD";
        } else if (n.equals("SAND") || n.equals("RED_SAND") || n.equals("SUSPICIOUS_SAND")) {
            group = "SAND";
        } else if (Set.of("WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "NETHER_WART", "PITCHER_CROP",
                "TORCHFLOWER_CROP").contains(n)) {
            group = "CROP";
        } else if (n.equals("GRASS_BLOCK") || n.equals("SHORT_GRASS") || n.equals("TALL_GRASS") || n.endsWith("_LEAVES")
                || n.endsWith("_SAPLING") || n.equals("FERN") || n.equals("LARGE_FERN") || n.equals("VINE")
                || n.equals("SEAGRASS")) {
            group = "GRASS";
        } else if (pickaxeTierNeeded(material) > 0) {
            group = "STONE";
        } else {
            // Materials outside these groups throw here, whereas the server gives every block a
            // sound group, and only the break sound is filled in.
            throw new UnsupportedOperationException("stand-in: the sound group of " + material + " is not known");
        }
        Sound breakSound = Sound.valueOf("BLOCK_" + group + "_BREAK");
        return () -> breakSound;
    }

    // ---- block entities ----

    static TileKind tileKind(Material material) {
        String n = material.name();
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) {
            return TileKind.CHEST;
        }
        if (n.equals("BARREL")) {
            return TileKind.BARREL;
        }
        if (containerType(material) != null) {
            return TileKind.CONTAINER;
        }
        if (n.equals("CAMPFIRE") || n.equals("SOUL_CAMPFIRE")) {
            return TileKind.CAMPFIRE;
        }
        if (n.equals("DECORATED_POT")) {
            return TileKind.DECORATED_POT;
        }
        if (n.equals("SUSPICIOUS_SAND") || n.equals("SUSPICIOUS_GRAVEL")) {
            return TileKind.BRUSHABLE;
        }
        // Crafters count as plain here, without an inventory, though in Paper a crafter's state is
        // a container.
        boolean plain = Set.of("ENDER_CHEST", "ENCHANTING_TABLE", "BEACON", "BEEHIVE", "BEE_NEST", "BELL", "LECTERN",
                "CHISELED_BOOKSHELF", "SPAWNER", "TRIAL_SPAWNER", "VAULT", "CONDUIT", "END_GATEWAY", "END_PORTAL",
                "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK", "STRUCTURE_BLOCK", "JIGSAW",
                "JUKEBOX", "DAYLIGHT_DETECTOR", "COMPARATOR", "SCULK_SENSOR", "CALIBRATED_SCULK_SENSOR",
                "SCULK_CATALYST", "SCULK_SHRIEKER", "CRAFTER").contains(n)
                || n.endsWith("_SIGN") || n.endsWith("_BANNER") || n.endsWith("_BED")
                || ((n.endsWith("_HEAD") || n.endsWith("_SKULL")) && !n.equals("PISTON_HEAD"));
        return plain ? TileKind.PLAIN : null;
    }

    /** The inventory type of a container block (null: not a container). */
    static InventoryType containerType(Material material) {
        String n = material.name();
        return switch (n) {
            case "CHEST", "TRAPPED_CHEST" -> InventoryType.CHEST;
            case "BARREL" -> InventoryType.BARREL;
            case "FURNACE" -> InventoryType.FURNACE;
            case "BLAST_FURNACE" -> InventoryType.BLAST_FURNACE;
            case "SMOKER" -> InventoryType.SMOKER;
            case "HOPPER" -> InventoryType.HOPPER;
            case "DISPENSER" -> InventoryType.DISPENSER;
            case "DROPPER" -> InventoryType.DROPPER;
            case "BREWING_STAND" -> InventoryType.BREWING;
            default -> n.equals("SHULKER_BOX") || n.endsWith("_SHULKER_BOX") ? InventoryType.SHULKER_BOX : null;
        };
    }

    /** The default title of a container block's inventory ("Chest", "Shulker Box"...). */
    static String containerTitle(Material material) {
        // Coloured shulker boxes keep their colour in the title here ("Red Shulker Box"), whereas
        // the game calls every one "Shulker Box".
        String n = material == Material.TRAPPED_CHEST ? "CHEST" : material.name();
        StringBuilder out = new StringBuilder();
        for (String word : n.toLowerCase(Locale.ROOT).split("_")) {
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
