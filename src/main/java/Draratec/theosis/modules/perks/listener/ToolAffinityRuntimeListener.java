/*
 * Gives a chance at bonus drops when a player breaks blocks with a tool carrying the tool_affinity
 * perk. onBreak filters by world and perk level, then picks a handler from the tool's category.
 * Axes on logs can drop a sapling or an apple, shovels on gravel, dirt or sand can drop flint, and
 * pickaxes on stone or ore can drop an extra stone block or an experience orb. Each base chance
 * comes from the perks config and rises with perk level through scaledChance. Particles, an
 * optional sound and an action bar line follow only when something drops.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class ToolAffinityRuntimeListener implements Listener {
    /**
     * Perk id used in config paths, lang keys and the perk lookup on the held item.
     */
    private static final String PERK_ID = "theosis:tool_affinity";

    private final ConfigService config;
    private final LangService lang;
    private final TheosisItemService itemService;

    public ToolAffinityRuntimeListener(
            PerksModule perksModule,
            ConfigService config,
            TheosisItemService itemService,
            LangService lang
    ) {
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * MONITOR priority with ignoreCancelled means this only sees breaks that already went through,
     * so every reward is dropped in addition to the normal block drops.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Breaks made while ExpeditionBlockOps.probing() reports true get no rewards.
        if (ExpeditionBlockOps.probing()) {
            return;
        }
        Player player = event.getPlayer();
        if (player == null) return;

        String worldName = player.getWorld().getName();
        // The world is excluded if any one of three sources lists it: the config service's own
        // check, the global disabled_worlds list or this perk's worlds_blacklist.
        if (config.isPerkWorldDisabled(worldName)
                || config.perks().getStringList("perks.disabled_worlds").contains(worldName)
                || config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(worldName)) {
            return;
        }

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType().isAir()) return;

        // Zero means the tool has no tool_affinity entry, so nothing can happen.
        int level = getPerkLevel(tool);
        if (level <= 0) return;

        Set<ItemCategory> categories = ItemCategory.resolve(tool);
        Block block = event.getBlock();
        // Categories are tested axe, then shovel, then pickaxe, and each handler returns, so a
        // tool in several categories only gets the first match.
        if (categories.contains(ItemCategory.AXE)) {
            handleAxe(player, block, level);
            return;
        }
        if (categories.contains(ItemCategory.SHOVEL)) {
            handleShovel(player, block, level);
            return;
        }
        if (categories.contains(ItemCategory.PICKAXE)) {
            handlePickaxe(player, block, level);
        }
    }

    private void handleAxe(Player player, Block block, int level) {
        Material type = block.getType();
        if (!isLog(type)) return;

        String path = "perks.registry." + PERK_ID + ".settings.axe.";
        // With the defaults at level 3 the sapling chance is 0.10 + 2 × 0.02 = 0.14 and the apple
        // chance is 0.02 + 2 × 0.01 = 0.04.
        double saplingChance = scaledChance(config.perks().getDouble(path + "sapling_chance", 0.10D), level, 0.02D);
        double appleChance = scaledChance(config.perks().getDouble(path + "apple_chance", 0.02D), level, 0.01D);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);

        Location loc = center(block);
        List<String> procs = new ArrayList<>();

        // Sapling and apple are rolled on their own, so one break can give both, one or none.
        if (roll(saplingChance)) {
            Material sapling = mapSapling(type);
            // A log name that matches no known wood type gets no sapling and no message, even if
            // the roll succeeded.
            if (sapling != null) {
                block.getWorld().dropItemNaturally(loc, new ItemStack(sapling, 1));
                procs.add(lang.tr(player, "perks." + PERK_ID + ".actionbar_sapling"));
            }
        }

        if (roll(appleChance)) {
            block.getWorld().dropItemNaturally(loc, new ItemStack(Material.APPLE, 1));
            procs.add(lang.tr(player, "perks." + PERK_ID + ".actionbar_apple"));
        }

        // Effects and the message only fire when at least one reward dropped.
        if (procs.isEmpty()) return;

        spawnParticles(loc, Particle.HAPPY_VILLAGER, 8);
        if (playSound) {
            player.playSound(player.getLocation(), Sound.BLOCK_GRASS_BREAK, 0.7f, 1.25f);
        }

        // The per-reward texts are joined with a colour-coded separator and put in place of
        // {rewards} in the axe template.
        String message = lang.tr(player, "perks." + PERK_ID + ".actionbar_axe")
                .replace("{rewards}", String.join(" §7| §a", procs));
        sendActionBar(player, message);
    }

    private void handleShovel(Player player, Block block, int level) {
        Material type = block.getType();
        if (type != Material.GRAVEL && type != Material.DIRT && type != Material.SAND) return;

        String path = "perks.registry." + PERK_ID + ".settings.shovel.";
        double flintChance = scaledChance(config.perks().getDouble(path + "flint_chance", 0.10D), level, 0.02D);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);

        // At most one flint can drop per block, and a failed roll ends the method without any
        // effects.
        if (!roll(flintChance)) return;

        Location loc = center(block);
        block.getWorld().dropItemNaturally(loc, new ItemStack(Material.FLINT, 1));
        spawnParticles(loc, Particle.CRIT, 8);
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.65f, 1.55f);
        }

        sendActionBar(player, lang.tr(player, "perks." + PERK_ID + ".actionbar_shovel"));
    }

    private void handlePickaxe(Player player, Block block, int level) {
        Material type = block.getType();
        boolean stoneLike = isStoneLike(type);
        boolean oreLike = isOre(type);
        if (!stoneLike && !oreLike) return;

        String path = "perks.registry." + PERK_ID + ".settings.pickaxe.";
        double extraCobbleChance = scaledChance(config.perks().getDouble(path + "extra_cobble_chance", 0.06D), level, 0.02D);
        double miniXpChance = scaledChance(config.perks().getDouble(path + "mini_xp_chance", 0.08D), level, 0.02D);
        // The XP amount is clamped to at least 1, so a config value of 0 or less still spawns a
        // 1-point orb.
        int miniXpAmount = Math.max(1, config.perks().getInt(path + "mini_xp_amount", 1));
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);

        Location loc = center(block);
        List<String> procs = new ArrayList<>();

        // The extra block only drops from stone-like blocks, while ores can still roll the XP orb
        // below.
        if (stoneLike && roll(extraCobbleChance)) {
            Material reward = mapStoneReward(type);
            block.getWorld().dropItemNaturally(loc, new ItemStack(reward, 1));
            // The reward text is built here rather than taken from lang, e.g. "+1 Cobbled
            // Deepslate".
            procs.add("+1 " + prettyName(reward));
        }

        if (roll(miniXpChance)) {
            org.bukkit.entity.ExperienceOrb orb = block.getWorld().spawn(loc, org.bukkit.entity.ExperienceOrb.class);
            orb.setExperience(miniXpAmount);
            procs.add("+" + miniXpAmount + " XP");
        }

        if (procs.isEmpty()) return;

        spawnParticles(loc, Particle.ENCHANT, 10);
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.6f);
        }

        String message = lang.tr(player, "perks." + PERK_ID + ".actionbar_pickaxe")
                .replace("{rewards}", String.join(" §7| §b", procs));
        sendActionBar(player, message);
    }

    /**
     * Blocks that count as stone for the pickaxe bonus; an EnumSet keeps the contains check cheap.
     */
    private static final Set<Material> PICKAXE_STONE_BLOCKS = EnumSet.of(
            Material.STONE,
            Material.COBBLESTONE,
            Material.DEEPSLATE,
            Material.COBBLED_DEEPSLATE,
            Material.TUFF,
            Material.ANDESITE,
            Material.DIORITE,
            Material.GRANITE,
            Material.CALCITE,
            Material.DRIPSTONE_BLOCK,
            Material.BLACKSTONE,
            Material.NETHERRACK,
            Material.BASALT,
            Material.SMOOTH_BASALT
    );

    /**
     * Name-based test: any material ending in _LOG or _WOOD counts, stripped variants included,
     * plus MANGROVE_ROOTS.
     */
    private boolean isLog(Material material) {
        if (material == null) return false;
        String n = material.name();
        return n.endsWith("_LOG") || n.endsWith("_WOOD") || n.equals("MANGROVE_ROOTS");
    }

    private boolean isStoneLike(Material material) {
        return PICKAXE_STONE_BLOCKS.contains(material);
    }

    private boolean isOre(Material material) {
        return switch (material) {
            case COAL_ORE, DEEPSLATE_COAL_ORE,
                 IRON_ORE, DEEPSLATE_IRON_ORE,
                 COPPER_ORE, DEEPSLATE_COPPER_ORE,
                 GOLD_ORE, DEEPSLATE_GOLD_ORE,
                 REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE,
                 EMERALD_ORE, DEEPSLATE_EMERALD_ORE,
                 LAPIS_ORE, DEEPSLATE_LAPIS_ORE,
                 DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE,
                 NETHER_GOLD_ORE, NETHER_QUARTZ_ORE,
                 ANCIENT_DEBRIS -> true;
            default -> false;
        };
    }

    /**
     * DARK_OAK must be tested before OAK because DARK_OAK_LOG also contains "OAK"; the mangrove
     * names map to MANGROVE_PROPAGULE.
     */
    private Material mapSapling(Material logType) {
        if (logType == null) return null;
        String n = logType.name();
        if (n.contains("DARK_OAK")) return Material.DARK_OAK_SAPLING;
        if (n.contains("OAK")) return Material.OAK_SAPLING;
        if (n.contains("SPRUCE")) return Material.SPRUCE_SAPLING;
        if (n.contains("BIRCH")) return Material.BIRCH_SAPLING;
        if (n.contains("JUNGLE")) return Material.JUNGLE_SAPLING;
        if (n.contains("ACACIA")) return Material.ACACIA_SAPLING;
        if (n.contains("CHERRY")) return Material.CHERRY_SAPLING;
        if (n.contains("MANGROVE")) return Material.MANGROVE_PROPAGULE;
        return null;
    }

    /**
     * Deepslate blocks give cobbled deepslate, blackstone gives blackstone, netherrack gives
     * netherrack, and every other stone-like block, such as tuff or basalt, falls through to
     * cobblestone.
     */
    private Material mapStoneReward(Material type) {
        if (type == Material.DEEPSLATE || type == Material.COBBLED_DEEPSLATE
                || type.name().startsWith("DEEPSLATE_")) {
            return Material.COBBLED_DEEPSLATE;
        }
        if (type == Material.BLACKSTONE) {
            return Material.BLACKSTONE;
        }
        if (type == Material.NETHERRACK || type == Material.NETHER_GOLD_ORE
                || type == Material.NETHER_QUARTZ_ORE || type == Material.ANCIENT_DEBRIS) {
            return Material.NETHERRACK;
        }
        return Material.COBBLESTONE;
    }

    private Location center(Block block) {
        // Block locations are at the corner, so +0.5 on each axis puts drops and particles in the
        // block's middle.
        return block.getLocation().add(0.5D, 0.5D, 0.5D);
    }

    private void spawnParticles(Location loc, Particle particle, int count) {
        // Particles spread up to 0.25 on each axis around the centre, with a small extra speed of
        // 0.02.
        loc.getWorld().spawnParticle(particle, loc, count, 0.25D, 0.25D, 0.25D, 0.02D);
    }

    private boolean roll(double chance) {
        // The chance is clamped to [0, 1]; since nextDouble is below 1, a chance of 1 always
        // succeeds.
        return ThreadLocalRandom.current().nextDouble() <= Math.max(0.0D, Math.min(1.0D, chance));
    }

    /**
     * Level 1 or less uses the base unchanged; each level above 1 adds perExtraLevel, capped at
     * 1.0.
     */
    private double scaledChance(double base, int level, double perExtraLevel) {
        if (level <= 1) {
            return base;
        }
        return Math.min(1.0D, base + ((level - 1) * perExtraLevel));
    }

    private String prettyName(Material material) {
        // Turns an enum name into title case, e.g. COBBLED_DEEPSLATE becomes "Cobbled Deepslate".
        String[] parts = material.name().toLowerCase().split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    private void sendActionBar(Player player, String message) {
        try {
            // Looks up sendActionBar(String) by reflection on the runtime player class; if there
            // is no such method or the call throws, the message is dropped without any error.
            player.getClass().getMethod("sendActionBar", String.class).invoke(player, message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the highest level among perk entries whose id matches case-insensitively, or 0 when
     * none match.
     */
    private int getPerkLevel(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }
}
