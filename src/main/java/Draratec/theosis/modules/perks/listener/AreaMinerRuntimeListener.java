/*
 * Extends a player's normal block break to a grid of nearby blocks when the held tool carries the
 * area miner perk. The MONITOR-priority handler runs the early checks, captures the origin
 * position, and defers the actual mining to a task run through TheosisScheduler for that player.
 * The task re-reads the tool and block before mineArea walks the grid. Each extra block must pass
 * the ownership, tool and tier checks and wears the tool by one. Positions being broken internally
 * are held in a shared key set so their own break events return early instead of starting another
 * area.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.modules.perks.impl.AreaMinerPerk;
import draratec.theosis.util.AreaMinerBreakCompat;
import draratec.theosis.util.PerkItemWear;
import draratec.theosis.util.TheosisCompat;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class AreaMinerRuntimeListener implements Listener {
    /**
     * Upper bound on the configured max_extra_blocks; a configured 500 becomes 125, while the
     * largest 5x5x5 grid minus its origin yields at most 124 anyway.
     */
    private static final int HARD_MAX_BLOCKS = 125;
    private static final String DURA_NEGATE_ID = "theosis:dura_negate";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * World-UID-plus-coordinate keys, from blockKey, of blocks currently being broken by mineArea;
     * a concurrent set, so adds and removes need no external locking.
     */
    private final Set<String> internalBreaks = ConcurrentHashMap.newKeySet();

    public AreaMinerRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * ignoreCancelled is false so cancelled breaks still arrive; whether they may proceed is
     * decided below and again inside the deferred task.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onBreak(BlockBreakEvent e) {
        if (ExpeditionBlockOps.probing()) {
            return;
        }
        Player p = e.getPlayer();
        if (p == null) return;
        if (p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        // remove both tests and consumes the marker, so a break raised by mineArea itself never
        // triggers a nested area.
        String k = blockKey(e.getBlock());
        if (internalBreaks.remove(k)) {
            return;
        }
        // Sneaking lets the player break a single block without the area effect.
        if (p.isSneaking()) {
            return;
        }

        if (config.isPerkWorldDisabled(p.getWorld().getName())) {
            return;
        }

        if (config.perks().getStringList("perks.disabled_worlds").contains(p.getWorld().getName())) {
            return;
        }

        if (!config.perks().getBoolean("perks.registry.theosis:area_miner.enabled", true)) {
            return;
        }

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (tool == null || tool.getType().isAir()) return;

        // A tool with flame_touch never area-mines.
        if (hasPerk(tool, "theosis:flame_touch")) return;

        AreaMinerPerk.Combo combo = getCombo(tool);
        if (combo == null) return;

        boolean hasDuraNegate = hasPerk(tool, DURA_NEGATE_ID);

        Material toolType = tool.getType();
        ToolKind kind = ToolKind.from(toolType);
        if (kind == ToolKind.NONE) return;

        // Captured now because the event's state cannot be read once the deferred task runs.
        boolean eventCancelled = e.isCancelled();
        // A cancelled break only proceeds with dura negate or Advanced Enchantments 26+.
        if (eventCancelled && !hasDuraNegate && !TheosisCompat.isAdvancedEnchantments26Plus()) {
            return;
        }

        Block origin = e.getBlock();
        // Only the world id and coordinates are kept; the task looks the block up again at that
        // position rather than trusting the event's snapshot.
        UUID worldId = origin.getWorld().getUID();
        int ox = origin.getX();
        int oy = origin.getY();
        int oz = origin.getZ();

        // Everything is re-validated inside the task because the player may have logged out,
        // changed world or swapped tools between the event and its execution.
        TheosisScheduler.entity(perksModule.plugin(), p, () -> {
            if (!p.isOnline()) return;
            World world = origin.getWorld();
            if (!p.getWorld().getUID().equals(worldId)) return;

            Block freshOrigin = world.getBlockAt(ox, oy, oz);
            if (!TheosisRegionOwnership.isOwned(freshOrigin)) return;
            // A cancelled break only counts if the origin block is gone anyway.
            if (eventCancelled && !freshOrigin.getType().isAir()) return;

            ItemStack currentTool = p.getInventory().getItemInMainHand();
            if (currentTool == null || currentTool.getType().isAir()) return;

            AreaMinerPerk.Combo currentCombo = getCombo(currentTool);
            if (currentCombo == null) return;

            boolean currentHasDuraNegate = hasPerk(currentTool, DURA_NEGATE_ID);

            ToolKind currentKind = ToolKind.from(currentTool.getType());
            if (currentKind == ToolKind.NONE) return;

            mineArea(p, currentTool, freshOrigin, currentCombo, currentKind, currentHasDuraNegate);
        });
    }

    /**
     * Mines depth layers of width x width blocks starting at the origin's own plane, stopping
     * after maxExtra successful breaks or as soon as the held tool stops matching the combo, kind
     * and dura negate state it started with.
     */
    private void mineArea(Player p, ItemStack tool, Block origin, AreaMinerPerk.Combo c, ToolKind toolKind, boolean hasDuraNegate) {
        if (p == null || !p.isOnline()) return;
        if (tool == null || tool.getType().isAir()) return;

        int width = clamp(c.width(), 1, 5);
        int depth = clamp(c.depth(), 1, 5);
        // Config default is 120; values below 1 become 1 and values above HARD_MAX_BLOCKS become
        // 125.
        int maxExtra = Math.min(HARD_MAX_BLOCKS, Math.max(1, config.perks().getInt("perks.registry.theosis:area_miner.settings.max_extra_blocks", 120)));

        Vector dir = p.getLocation().getDirection();
        // Only the horizontal look direction matters: the larger of |x| and |z| picks the depth
        // axis, a tie chooses X, and a zero component counts as positive, so looking straight down
        // still digs sideways.
        boolean axisX = Math.abs(dir.getX()) >= Math.abs(dir.getZ());
        int dx = dir.getX() >= 0 ? 1 : -1;
        int dz = dir.getZ() >= 0 ? 1 : -1;

        // For odd widths the grid is centred (width 3 gives offsets -1..1); for even widths it
        // leans negative (width 4 gives -2..1).
        int half = width / 2;
        int startOffset = -half;
        int broken = 0;

        // Every loop also tests broken < maxExtra, so hitting the cap exits all three levels at
        // once.
        for (int d = 0; d < depth && broken < maxExtra; d++) {
            for (int a = 0; a < width && broken < maxExtra; a++) {
                for (int b = 0; b < width && broken < maxExtra; b++) {
                    int sideA = startOffset + a;
                    int sideB = startOffset + b;

                    // On the X axis depth runs along x, sideA along z and sideB along y; for
                    // example facing +X with width 3 and depth 1 the targets are x=ox, y
                    // oy-1..oy+1, z oz-1..oz+1, nine blocks of which eight are extras.
                    Block target = axisX
                            ? origin.getRelative(dx * d, sideB, sideA)
                            : origin.getRelative(sideA, sideB, dz * d);

                    // The origin was already broken by the player's own event.
                    if (target.equals(origin)) continue;
                    if (!TheosisRegionOwnership.isOwned(target)) continue;
                    if (!canBreakByTool(tool.getType(), toolKind, target.getType(), hasDuraNegate)) continue;

                    boolean broke;
                    String k = blockKey(target);
                    // The key is added before breaking and removed in finally, so an exception
                    // cannot leave a stale marker that would swallow a later real break at that
                    // spot.
                    internalBreaks.add(k);
                    try {
                        broke = AreaMinerBreakCompat.breakAreaBlock(p, target, tool);
                    } finally {
                        internalBreaks.remove(k);
                    }
                    if (broke) {
                        broken++;

                        // One point of wear per extra block actually broken; failed breaks cost
                        // nothing.
                        PerkItemWear.damage(p, EquipmentSlot.HAND, tool, 1);

                        // The stack is re-read after wear because damaging may have destroyed or
                        // replaced the held item; any change in combo, tool kind or dura negate
                        // ends the run.
                        tool = p.getInventory().getItemInMainHand();
                        if (tool == null || tool.getType().isAir()) return;

                        AreaMinerPerk.Combo nc = getCombo(tool);
                        if (nc == null || nc != c) return;
                        if (ToolKind.from(tool.getType()) != toolKind) return;
                        if (hasPerk(tool, DURA_NEGATE_ID) != hasDuraNegate) return;
                    }
                }
            }
        }
    }

    /**
     * The first area_miner entry wins and its level is mapped through AreaMinerPerk.byId; with no
     * such entry the result is null, which callers treat as no perk.
     */
    private AreaMinerPerk.Combo getCombo(ItemStack item) {
        List<PerkInstance> list = itemService.getPerks(item);
        for (PerkInstance ins : list) {
            if (ins.perkId().equalsIgnoreCase("theosis:area_miner")) return AreaMinerPerk.byId(ins.level());
        }
        return null;
    }

    /**
     * Air and the forbidden list are rejected for every tool; dura negate replaces the per-kind
     * rule with the universal tag check.
     */
    private boolean canBreakByTool(Material usedToolType, ToolKind toolKind, Material blockType, boolean hasDuraNegate) {
        if (blockType.isAir()) return false;
        if (isForbiddenBlock(blockType)) return false;

        if (hasDuraNegate) {
            return canUniversalDuraNegateBreak(usedToolType, blockType);
        }

        return switch (toolKind) {
            case PICKAXE -> canPickaxeBreak(usedToolType, blockType);
            case SHOVEL -> canShovelBreak(blockType);
            case AXE -> canAxeBreak(blockType);
            case HOE -> canHoeBreak(blockType);
            case NONE -> false;
        };
    }

    /**
     * Any tiered tool may break a block in any of the four mineable tags or the extra lists, still
     * limited by tier; for example a diamond shovel with dura negate passes obsidian, which is
     * pickaxe-mineable and needs a diamond tool.
     */
    private boolean canUniversalDuraNegateBreak(Material usedToolType, Material blockType) {
        ToolTier tier = ToolTier.from(usedToolType);
        if (tier == ToolTier.NONE) return false;

        boolean mineable =
                Tag.MINEABLE_PICKAXE.isTagged(blockType)
                        || Tag.MINEABLE_SHOVEL.isTagged(blockType)
                        || Tag.MINEABLE_AXE.isTagged(blockType)
                        || Tag.MINEABLE_HOE.isTagged(blockType)
                        || isExtraShovelBlock(blockType)
                        || isExtraHoeBlock(blockType);
        if (!mineable) return false;

        return canHarvestWithTier(blockType, tier);
    }

    /**
     * Needs both the pickaxe tag and a sufficient tier; a stone pickaxe passes iron ore, which
     * needs a stone tool, but fails diamond ore, which needs an iron one.
     */
    private boolean canPickaxeBreak(Material usedToolType, Material blockType) {
        if (!Tag.MINEABLE_PICKAXE.isTagged(blockType)) return false;

        ToolTier tier = ToolTier.from(usedToolType);
        if (tier == ToolTier.NONE) return false;

        return canHarvestWithTier(blockType, tier);
    }

    /**
     * Shovel, axe and hoe checks ignore tool tier entirely.
     */
    private boolean canShovelBreak(Material blockType) {
        return Tag.MINEABLE_SHOVEL.isTagged(blockType) || isExtraShovelBlock(blockType);
    }

    /**
     * The name suffix tests admit any material ending that way, whether or not it carries the axe
     * tag.
     */
    private boolean canAxeBreak(Material blockType) {
        return Tag.MINEABLE_AXE.isTagged(blockType)
                || blockType.name().endsWith("_LOG")
                || blockType.name().endsWith("_WOOD")
                || blockType.name().endsWith("_STEM")
                || blockType.name().endsWith("_HYPHAE")
                || blockType.name().endsWith("_PLANKS")
                || blockType.name().endsWith("_FENCE")
                || blockType.name().endsWith("_FENCE_GATE")
                || blockType.name().endsWith("_DOOR")
                || blockType.name().endsWith("_TRAPDOOR")
                || blockType.name().endsWith("_SIGN")
                || blockType.name().endsWith("_HANGING_SIGN");
    }

    private boolean canHoeBreak(Material blockType) {
        return Tag.MINEABLE_HOE.isTagged(blockType) || isExtraHoeBlock(blockType);
    }

    private boolean isExtraShovelBlock(Material m) {
        return m == Material.SAND
                || m == Material.RED_SAND
                || m == Material.GRAVEL
                || m == Material.DIRT
                || m == Material.COARSE_DIRT
                || m == Material.ROOTED_DIRT
                || m == Material.GRASS_BLOCK
                || m == Material.MYCELIUM
                || m == Material.PODZOL
                || m == Material.SOUL_SAND
                || m == Material.SOUL_SOIL
                || m == Material.CLAY
                || m == Material.SNOW
                || m == Material.SNOW_BLOCK;
    }

    /**
     * Leaves and crops are matched by name suffix, the rest by exact material.
     */
    private boolean isExtraHoeBlock(Material m) {
        return m.name().endsWith("_LEAVES")
                || m.name().endsWith("_CROP")
                || m == Material.WHEAT
                || m == Material.CARROTS
                || m == Material.POTATOES
                || m == Material.BEETROOTS
                || m == Material.NETHER_WART
                || m == Material.HAY_BLOCK
                || m == Material.MOSS_BLOCK
                || m == Material.MOSS_CARPET;
    }

    /**
     * The strictest requirement is tested first; blocks with none of the three tags are
     * harvestable by any tier that reached here, and NONE is rejected earlier by every caller.
     */
    private boolean canHarvestWithTier(Material blockType, ToolTier tier) {
        if (Tag.NEEDS_DIAMOND_TOOL.isTagged(blockType)) return tier.harvestLevel >= 3;
        if (Tag.NEEDS_IRON_TOOL.isTagged(blockType)) return tier.harvestLevel >= 2;
        if (Tag.NEEDS_STONE_TOOL.isTagged(blockType)) return tier.harvestLevel >= 1;
        return true;
    }

    /**
     * Blocks that are never area-mined, whatever the tool or perk.
     */
    private boolean isForbiddenBlock(Material blockType) {
        return switch (blockType) {
            case BEDROCK,
                    BARRIER,
                    END_PORTAL,
                    END_PORTAL_FRAME,
                    NETHER_PORTAL,
                    COMMAND_BLOCK,
                    REPEATING_COMMAND_BLOCK,
                    CHAIN_COMMAND_BLOCK,
                    STRUCTURE_BLOCK,
                    JIGSAW -> true;
            default -> false;
        };
    }

    private int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Must match the key built in onBreak exactly, or internal breaks would not be recognised.
     */
    private String blockKey(Block b) {
        return b.getWorld().getUID() + ":" + b.getX() + ":" + b.getY() + ":" + b.getZ();
    }

    /**
     * Classifies by name suffix only; anything else is NONE, which makes onBreak and the task
     * return.
     */
    private enum ToolKind {
        PICKAXE,
        SHOVEL,
        AXE,
        HOE,
        NONE;

        static ToolKind from(Material m) {
            String n = m.name();
            if (n.endsWith("_PICKAXE")) return PICKAXE;
            if (n.endsWith("_SHOVEL")) return SHOVEL;
            if (n.endsWith("_AXE")) return AXE;
            if (n.endsWith("_HOE")) return HOE;
            return NONE;
        }
    }

    /**
     * harvestLevel compares against the thresholds in canHarvestWithTier: 1 for stone, 2 for iron,
     * 3 for diamond requirements, so gold ranks with wood and netherite clears all of them.
     */
    private enum ToolTier {
        WOOD(0),
        GOLD(0),
        STONE(1),
        COPPER(1),
        IRON(2),
        DIAMOND(3),
        NETHERITE(4),
        NONE(-1);

        private final int harvestLevel;

        ToolTier(int harvestLevel) {
            this.harvestLevel = harvestLevel;
        }

        static ToolTier from(Material m) {
            String n = m.name();
            if (n.startsWith("WOODEN_")) return WOOD;
            if (n.startsWith("GOLDEN_")) return GOLD;
            if (n.startsWith("STONE_")) return STONE;
            if (n.startsWith("COPPER_")) return COPPER;
            if (n.startsWith("IRON_")) return IRON;
            if (n.startsWith("DIAMOND_")) return DIAMOND;
            if (n.startsWith("NETHERITE_")) return NETHERITE;
            return NONE;
        }
    }

    /**
     * Case-insensitive match against any perk on the item; null, air, or a null or empty perk list
     * counts as absent, and null entries are skipped.
     */
    private boolean hasPerk(ItemStack item, String perkId) {
        if (item == null || item.getType().isAir()) return false;
        List<PerkInstance> list = itemService.getPerks(item);
        if (list == null || list.isEmpty()) return false;
        for (PerkInstance ins : list) {
            if (ins != null && ins.perkId() != null && perkId.equalsIgnoreCase(ins.perkId())) return true;
        }
        return false;
    }
}
