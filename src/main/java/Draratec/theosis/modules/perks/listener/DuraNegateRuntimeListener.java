/*
 * Lets a tool carrying the theosis:dura_negate perk mine and harvest blocks that belong to other
 * tool families at its own tier. It does this in two ways. First, whenever a player joins, changes
 * held slot, starts damaging a block or breaks one, the held item's ToolComponent is rewritten
 * with one rule per block in the pickaxe, shovel, axe and hoe mineable tags, and a versioned
 * marker is stored in the item; the override is removed once the perk is gone. Second, a
 * cross-family break is cancelled and redone by hand, using a same-tier tool of the right family
 * to work out drops. It then spawns experience, can smelt drops when Flame Touch is present, and
 * takes one point of wear.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.PerkItemWear;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.ToolComponent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Registered as a Bukkit listener; its only state is built in the constructor, so every handler
 * reads the same immutable block index.
 */
public final class DuraNegateRuntimeListener implements Listener {

    /**
     * Matched case-insensitively against each perk id on the item.
     */
    private static final String PERK_ID = "theosis:dura_negate";
    /**
     * Stored as the marker value; an item whose marker holds any other value has its rules rebuilt
     * on the next sync.
     */
    private static final byte TOOL_OVERRIDE_VERSION = 2;

    /**
     * Families scanned both for the tag index and for rule building; NONE is left out so it never
     * gets rules.
     */
    private static final List<ToolFamily> TOOL_FAMILIES = List.of(
            ToolFamily.PICKAXE,
            ToolFamily.SHOVEL,
            ToolFamily.AXE,
            ToolFamily.HOE
    );

    /**
     * Marks items whose tool component this listener wrote, so the override is stripped only from
     * those items and never from tools changed by something else.
     */
    private static final NamespacedKey TOOL_MARKER_KEY = new NamespacedKey("theosis", "dura_negate_tool_override");

    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Block materials per family, taken once from the mineable tags so a sync never rescans
     * Material.values().
     */
    private final Map<ToolFamily, List<Material>> mineableMaterials;

    /**
     * The block index is built here, before any event arrives.
     */
    public DuraNegateRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
        this.mineableMaterials = indexMineableMaterials();
    }

    /**
     * Brings a stored tool up to date as soon as the player logs in, adding or removing the
     * override.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        syncCurrentMainHand(event.getPlayer());
    }

    /**
     * Syncs the item in the slot being switched to, read by its new slot index.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeldChange(PlayerItemHeldEvent event) {
        ItemStack next = event.getPlayer().getInventory().getItem(event.getNewSlot());
        syncSpecificItem(next);
    }

    /**
     * Runs at the earliest priority so the rules are on the item as mining begins.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        syncCurrentMainHand(event.getPlayer());
    }

    /**
     * Runs late and skips cancelled breaks, so it acts only on breaks that other handlers let
     * through; it then cancels the event itself.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Returns at once while ExpeditionBlockOps.probing() is true.
        if (ExpeditionBlockOps.probing()) {
            return;
        }

        Player player = event.getPlayer();
        if (player == null) return;
        // Creative breaks give no drops or wear, so they are left to vanilla.
        if (player.getGameMode() == GameMode.CREATIVE) return;
        if (isWorldDisabled(player)) return;

        ItemStack held = player.getInventory().getItemInMainHand();
        if (!isSupportedTool(held)) return;
        if (getPerkLevel(held) <= 0) return;

        // Refreshes the override before the checks below, so the item in hand carries its current
        // rules.
        syncSpecificItem(held);

        ToolFamily heldFamily = getHeldFamily(held.getType());
        Block block = event.getBlock();
        // For a block in several mineable tags, the first match in the order pickaxe, shovel, axe,
        // hoe decides.
        ToolFamily requiredFamily = getRequiredFamily(block.getType());
        // Only cross-family breaks are taken over. For example, an iron shovel on stone gives
        // SHOVEL against PICKAXE and goes on; a pickaxe on stone returns here.
        if (heldFamily == ToolFamily.NONE || requiredFamily == ToolFamily.NONE) return;
        if (heldFamily == requiredFamily) return;

        // Vanilla ya considera esta herramienta valida para el bloque.
        if (block.isPreferredTool(held)) return;

        // Keeps the tier and swaps the family, e.g. IRON_SHOVEL with PICKAXE gives IRON_PICKAXE.
        Material virtualType = toEquivalentTool(held.getType(), requiredFamily);
        if (virtualType == null) return;

        ItemStack virtualTool = buildVirtualTool(held, virtualType);
        // If even the same-tier tool of the right family cannot harvest the block, the break stays
        // vanilla. For example, a wooden shovel on iron ore maps to a wooden pickaxe, which is not
        // preferred.
        if (!block.isPreferredTool(virtualTool)) return;

        // Settings are read on every break, so config changes apply without rebuilding the
        // listener.
        String path = "perks.registry.theosis:dura_negate.settings.";
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", false);

        // Cancelling stops vanilla drops, vanilla experience and vanilla durability loss. From here
        // the block must be removed, its experience dropped and the item worn exactly once, by this
        // method. The game gives an ore no experience for the wrong tool, so that part is rolled
        // here.
        event.setCancelled(true);
        // Centre of the block, used for every item and orb spawned below.
        Location loc = block.getLocation().add(0.5, 0.5, 0.5);
        // The event's own experience plus the ore roll; both are spawned as one orb.
        int blockXp = event.getExpToDrop() + oreExperience(block.getType(), held);
        // Drops are asked for as if the virtual tool and this player broke the block.
        Collection<ItemStack> virtualDrops = block.getDrops(virtualTool, player);
        // With no drops to spawn, the world breaks the block using the virtual tool. If that
        // fails, the cancelled break leaves the block in place with no experience and no wear.
        if (virtualDrops == null || virtualDrops.isEmpty()) {
            boolean broken = block.breakNaturally(virtualTool);
            if (!broken) return;
            if (blockXp > 0) block.getWorld().spawn(loc, ExperienceOrb.class, orb -> orb.setExperience(blockXp));
            damageMainHand(player);
            if (playSound) player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_IRON, 0.5F, 1.15F);
            if (showActionbar) ActionBarCompat.send(player, "§6Herramienta universal §7activada");
            return;
        }
        // Removes the block without drops, since the drops from getDrops are spawned by hand
        // below. Stored container contents are dropped first, as setType would discard them.
        if (block.getState() instanceof Container container) {
            // Each non-air stack in the snapshot is cloned before it is dropped.
            for (ItemStack content : container.getSnapshotInventory().getContents()) {
                if (content != null && !content.getType().isAir()) {
                    block.getWorld().dropItemNaturally(loc, content.clone());
                }
            }
        }
        block.setType(Material.AIR);
        // Flame Touch only counts when the perk is on the held item; with the ignore setting,
        // which defaults to true, Silk Touch turns it off so silk-touched blocks drop as
        // themselves.
        boolean hasFlame = hasFlameTouch(held);
        boolean ignoreSilk = config.perks().getBoolean("perks.registry.theosis:flame_touch.settings.ignore_if_silk_touch", true);
        if (hasFlame && ignoreSilk && held.containsEnchantment(Enchantment.SILK_TOUCH)) {
            hasFlame = false;
        }
        // Drops are collected first and spawned in one loop, whether or not they were smelted.
        List<ItemStack> toDrop = new ArrayList<>();
        double extraCookXp = 0.0;
        if (hasFlame) {
            for (ItemStack drop : virtualDrops) {
                if (drop == null || drop.getType().isAir()) {
                    continue;
                }
                // Experience from smelting is summed as a fraction across all stacks.
                CookResult cr = cook(drop);
                toDrop.add(cr.result());
                extraCookXp += cr.extraXp();
            }
        } else {
            for (ItemStack drop : virtualDrops) {
                if (drop == null || drop.getType().isAir()) {
                    continue;
                }
                toDrop.add(drop.clone());
            }
        }
        for (ItemStack out : toDrop) {
            if (out == null || out.getType().isAir()) {
                continue;
            }
            block.getWorld().dropItemNaturally(loc, out);
        }
        if (hasFlame && extraCookXp > 0.0) {
            // The fraction is floored. For example, 5 raw iron gives 0.7 × 5 = 3.5, so 3
            // experience; a single cobblestone gives 0.1 and spawns no orb.
            int xp = (int) Math.floor(extraCookXp);
            if (xp > 0) {
                block.getWorld().spawn(loc, ExperienceOrb.class, orb -> orb.setExperience(xp));
            }
        }
        if (blockXp > 0) block.getWorld().spawn(loc, ExperienceOrb.class, orb -> orb.setExperience(blockXp));
        // Wear is taken once per handled break, whichever branch ran.
        damageMainHand(player);
        if (playSound) player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_IRON, 0.5F, 1.15F);
        if (showActionbar) ActionBarCompat.send(player, "§6Herramienta universal §7activada");
    }

    /**
     * The experience the game rolls for an ore mined with a pickaxe; Silk Touch gives none.
     */
    private int oreExperience(Material type, ItemStack tool) {
        if (tool.containsEnchantment(Enchantment.SILK_TOUCH)) return 0;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return switch (type) {
            case COAL_ORE, DEEPSLATE_COAL_ORE -> random.nextInt(0, 3);
            case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE -> random.nextInt(3, 8);
            case LAPIS_ORE, DEEPSLATE_LAPIS_ORE, NETHER_QUARTZ_ORE -> random.nextInt(2, 6);
            case REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE -> random.nextInt(1, 6);
            case NETHER_GOLD_ORE -> random.nextInt(0, 2);
            default -> 0;
        };
    }

    private void damageMainHand(Player player) {
        // The main hand is read again here, and one point of wear is applied through PerkItemWear.
        PerkItemWear.damage(player, EquipmentSlot.HAND, player.getInventory().getItemInMainHand(), 1);
    }

    // --- Flame Touch helpers (runtime) ---

    private CookResult cook(ItemStack in) {
        // Null or air input comes back as given, with no experience.
        if (in == null || in.getType().isAir()) {
            return new CookResult(in, 0.0, false);
        }
        Material t = in.getType();
        int amt = in.getAmount();
        // Maps a drop to its furnace product at the same stack size, with experience per item;
        // e.g. 3 raw gold gives 3 gold ingots and 3.0 experience.
        return switch (t) {
            case COBBLESTONE -> new CookResult(new ItemStack(Material.STONE, amt), 0.1 * amt, true);
            case SAND, RED_SAND -> new CookResult(new ItemStack(Material.GLASS, amt), 0.1 * amt, true);
            case CLAY_BALL -> new CookResult(new ItemStack(Material.BRICK, amt), 0.3 * amt, true);
            // Plain terracotta comes back as itself with no experience and changed set to false.
            case TERRACOTTA -> new CookResult(new ItemStack(Material.TERRACOTTA, amt), 0.0, false);
            case WHITE_TERRACOTTA -> new CookResult(new ItemStack(Material.WHITE_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case ORANGE_TERRACOTTA -> new CookResult(new ItemStack(Material.ORANGE_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case MAGENTA_TERRACOTTA -> new CookResult(new ItemStack(Material.MAGENTA_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case LIGHT_BLUE_TERRACOTTA -> new CookResult(new ItemStack(Material.LIGHT_BLUE_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case YELLOW_TERRACOTTA -> new CookResult(new ItemStack(Material.YELLOW_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case LIME_TERRACOTTA -> new CookResult(new ItemStack(Material.LIME_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case PINK_TERRACOTTA -> new CookResult(new ItemStack(Material.PINK_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case GRAY_TERRACOTTA -> new CookResult(new ItemStack(Material.GRAY_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case LIGHT_GRAY_TERRACOTTA -> new CookResult(new ItemStack(Material.LIGHT_GRAY_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case CYAN_TERRACOTTA -> new CookResult(new ItemStack(Material.CYAN_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case PURPLE_TERRACOTTA -> new CookResult(new ItemStack(Material.PURPLE_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case BLUE_TERRACOTTA -> new CookResult(new ItemStack(Material.BLUE_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case BROWN_TERRACOTTA -> new CookResult(new ItemStack(Material.BROWN_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case GREEN_TERRACOTTA -> new CookResult(new ItemStack(Material.GREEN_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case RED_TERRACOTTA -> new CookResult(new ItemStack(Material.RED_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case BLACK_TERRACOTTA -> new CookResult(new ItemStack(Material.BLACK_GLAZED_TERRACOTTA, amt), 0.1 * amt, true);
            case RAW_IRON -> new CookResult(new ItemStack(Material.IRON_INGOT, amt), 0.7 * amt, true);
            case RAW_GOLD -> new CookResult(new ItemStack(Material.GOLD_INGOT, amt), 1.0 * amt, true);
            case RAW_COPPER -> new CookResult(new ItemStack(Material.COPPER_INGOT, amt), 0.7 * amt, true);
            case IRON_ORE, DEEPSLATE_IRON_ORE -> new CookResult(new ItemStack(Material.IRON_INGOT, amt), 0.7 * amt, true);
            case GOLD_ORE, DEEPSLATE_GOLD_ORE -> new CookResult(new ItemStack(Material.GOLD_INGOT, amt), 1.0 * amt, true);
            case COPPER_ORE, DEEPSLATE_COPPER_ORE -> new CookResult(new ItemStack(Material.COPPER_INGOT, amt), 0.7 * amt, true);
            case NETHERRACK -> new CookResult(new ItemStack(Material.NETHER_BRICK, amt), 0.1 * amt, true);
            case NETHER_QUARTZ_ORE -> new CookResult(new ItemStack(Material.QUARTZ, amt), 0.2 * amt, true);
            case ANCIENT_DEBRIS -> new CookResult(new ItemStack(Material.NETHERITE_SCRAP, amt), 2.0 * amt, true);
            case BASALT -> new CookResult(new ItemStack(Material.SMOOTH_BASALT, amt), 0.1 * amt, true);
            case CACTUS -> new CookResult(new ItemStack(Material.GREEN_DYE, amt), 1.0 * amt, true);
            case CHORUS_FRUIT -> new CookResult(new ItemStack(Material.POPPED_CHORUS_FRUIT, amt), 0.1 * amt, true);
            case KELP -> new CookResult(new ItemStack(Material.DRIED_KELP, amt), 0.1 * amt, true);

            // Every listed log and stem, stripped or not, becomes charcoal at 0.15 experience
            // each.
            case OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG,
                    DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG, CRIMSON_STEM, WARPED_STEM,
                    STRIPPED_OAK_LOG, STRIPPED_SPRUCE_LOG, STRIPPED_BIRCH_LOG, STRIPPED_JUNGLE_LOG, STRIPPED_ACACIA_LOG,
                    STRIPPED_DARK_OAK_LOG, STRIPPED_MANGROVE_LOG, STRIPPED_CHERRY_LOG, STRIPPED_CRIMSON_STEM, STRIPPED_WARPED_STEM
                    -> new CookResult(new ItemStack(Material.CHARCOAL, amt), 0.15 * amt, true);

            // Anything without a furnace product is cloned unchanged.
            default -> new CookResult(in.clone(), 0.0, false);
        };
    }

    /**
     * One smelted stack, the experience it is worth, and whether the item type was converted.
     */
    private record CookResult(ItemStack result, double extraXp, boolean changed) {
    }

    /**
     * True if any perk id equals theosis:flame_touch, ignoring case; the perk's level is not
     * checked.
     */
    private boolean hasFlameTouch(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) {
            return false;
        }
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) {
                continue;
            }
            if ("theosis:flame_touch".equalsIgnoreCase(perk.perkId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips null players and disabled worlds, then syncs the main hand.
     */
    private void syncCurrentMainHand(Player player) {
        if (player == null) {
            return;
        }
        if (isWorldDisabled(player)) {
            return;
        }
        syncSpecificItem(player.getInventory().getItemInMainHand());
    }

    /**
     * Keeps an item's tool component in line with its perk. Without the perk, a marked item loses
     * its component and marker. With the perk, an item already at the current version is left
     * alone. Any other item gets its rules rebuilt and the marker written.
     */
    private void syncSpecificItem(ItemStack stack) {
        if (!isSupportedTool(stack)) {
            return;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }

        boolean hasPerk = getPerkLevel(stack) > 0;
        Byte markerVersion = meta.getPersistentDataContainer().get(TOOL_MARKER_KEY, PersistentDataType.BYTE);
        boolean markedByUs = markerVersion != null;

        // An unmarked item with no perk keeps whatever tool component it already has.
        if (!hasPerk) {
            if (markedByUs) {
                meta.setTool(null);
                meta.getPersistentDataContainer().remove(TOOL_MARKER_KEY);
                stack.setItemMeta(meta);
            }
            return;
        }

        // Avoids rewriting the item meta on every event once it is up to date.
        if (markerVersion != null && markerVersion == TOOL_OVERRIDE_VERSION) {
            return;
        }

        // A supported tool whose name has no known tier prefix gets no rules.
        ToolTier tier = getToolTier(stack.getType());
        if (tier == ToolTier.NONE) {
            return;
        }

        // Existing rules are cleared and rebuilt from scratch. Blocks with no rule mine at speed
        // 1, and each block mined costs 1 durability.
        ToolComponent tool = meta.getTool();
        tool.setDefaultMiningSpeed(1F);
        tool.setDamagePerBlock(1);
        tool.setRules(new ArrayList<>());
        // Shared across families, so a block in two mineable tags gets a single rule.
        Set<Material> added = EnumSet.noneOf(Material.class);
        for (ToolFamily family : TOOL_FAMILIES) {
            addFamilyRules(tool, added, family, tier);
        }

        // The edited meta takes effect only once it is set back on the stack.
        meta.setTool(tool);
        meta.getPersistentDataContainer().set(TOOL_MARKER_KEY, PersistentDataType.BYTE, TOOL_OVERRIDE_VERSION);
        stack.setItemMeta(meta);
    }

    /**
     * Adds one rule per block in the family's index, skipping blocks that already have one.
     */
    private void addFamilyRules(ToolComponent tool, Set<Material> added, ToolFamily family, ToolTier tier) {
        if (family == ToolFamily.NONE) {
            return;
        }

        List<Material> familyMaterials = mineableMaterials.get(family);
        if (familyMaterials == null || familyMaterials.isEmpty()) {
            return;
        }

        for (Material blockType : familyMaterials) {
            if (!added.add(blockType)) {
                continue;
            }

            // Every rule uses the tier's speed. Harvesting depends on the block's needs tag, e.g.
            // an iron tool on a block tagged as needing diamond gets speed 6 but cannot harvest.
            boolean correctForDrops = canHarvest(blockType, tier);
            tool.addRule(blockType, tier.miningSpeed, correctForDrops);
        }
    }

    /**
     * NONE has no tag, so it returns null.
     */
    private Tag<Material> getFamilyTag(ToolFamily family) {
        return switch (family) {
            case PICKAXE -> Tag.MINEABLE_PICKAXE;
            case SHOVEL -> Tag.MINEABLE_SHOVEL;
            case AXE -> Tag.MINEABLE_AXE;
            case HOE -> Tag.MINEABLE_HOE;
            default -> null;
        };
    }

    /**
     * Keeps block materials only, and stores each family's list as an immutable copy.
     */
    private Map<ToolFamily, List<Material>> indexMineableMaterials() {
        EnumMap<ToolFamily, List<Material>> indexed = new EnumMap<>(ToolFamily.class);
        Material[] materials = Material.values();

        for (ToolFamily family : TOOL_FAMILIES) {
            Tag<Material> familyTag = getFamilyTag(family);
            if (familyTag == null) {
                continue;
            }

            List<Material> matches = new ArrayList<>();
            for (Material material : materials) {
                if (!material.isBlock()) {
                    continue;
                }

                if (familyTag.isTagged(material)) {
                    matches.add(material);
                }
            }

            indexed.put(family, List.copyOf(matches));
        }

        return indexed;
    }

    /**
     * Checks the highest requirement first. A block in none of the three needs tags can be
     * harvested at any tier, e.g. copper (level 1) on a block needing iron returns false.
     */
    private boolean canHarvest(Material blockType, ToolTier tier) {
        if (Tag.NEEDS_DIAMOND_TOOL.isTagged(blockType)) {
            return tier.harvestLevel >= 3;
        }
        if (Tag.NEEDS_IRON_TOOL.isTagged(blockType)) {
            return tier.harvestLevel >= 2;
        }
        if (Tag.NEEDS_STONE_TOOL.isTagged(blockType)) {
            return tier.harvestLevel >= 1;
        }
        return true;
    }

    /**
     * A world is disabled if either the config service or the perks.disabled_worlds list names it.
     */
    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world) || config.perks().getStringList("perks.disabled_worlds").contains(world);
    }

    /**
     * A supported tool is non-air, has damageable meta and a name ending in a known tool suffix.
     */
    private boolean isSupportedTool(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        if (!(item.getItemMeta() instanceof Damageable)) {
            return false;
        }
        return getHeldFamily(item.getType()) != ToolFamily.NONE;
    }

    /**
     * Returns the highest level among matching perks, or 0 when there are none.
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

    /**
     * _PICKAXE is tested before _AXE, and PICKAXE names do not end in _AXE, so the order needs no
     * extra guard.
     */
    private ToolFamily getHeldFamily(Material type) {
        String name = type.name();
        if (name.endsWith("_PICKAXE")) {
            return ToolFamily.PICKAXE;
        }
        if (name.endsWith("_SHOVEL")) {
            return ToolFamily.SHOVEL;
        }
        if (name.endsWith("_AXE")) {
            return ToolFamily.AXE;
        }
        if (name.endsWith("_HOE")) {
            return ToolFamily.HOE;
        }
        return ToolFamily.NONE;
    }

    private ToolFamily getRequiredFamily(Material blockType) {
        if (Tag.MINEABLE_PICKAXE.isTagged(blockType)) {
            return ToolFamily.PICKAXE;
        }
        if (Tag.MINEABLE_SHOVEL.isTagged(blockType)) {
            return ToolFamily.SHOVEL;
        }
        if (Tag.MINEABLE_AXE.isTagged(blockType)) {
            return ToolFamily.AXE;
        }
        if (Tag.MINEABLE_HOE.isTagged(blockType)) {
            return ToolFamily.HOE;
        }
        return ToolFamily.NONE;
    }

    /**
     * Returns null when the tool has no known tier prefix or no material has the built name.
     */
    private Material toEquivalentTool(Material currentTool, ToolFamily targetFamily) {
        String tier = getTierPrefix(currentTool);
        if (tier == null) {
            return null;
        }

        return switch (targetFamily) {
            case PICKAXE -> Material.matchMaterial(tier + "_PICKAXE");
            case SHOVEL -> Material.matchMaterial(tier + "_SHOVEL");
            case AXE -> Material.matchMaterial(tier + "_AXE");
            case HOE -> Material.matchMaterial(tier + "_HOE");
            default -> null;
        };
    }

    /**
     * Same prefixes as getToolTier, but returned as text for building material names.
     */
    private String getTierPrefix(Material toolType) {
        String name = toolType.name();
        if (name.startsWith("WOODEN_")) return "WOODEN";
        if (name.startsWith("STONE_")) return "STONE";
        if (name.startsWith("COPPER_")) return "COPPER";
        if (name.startsWith("IRON_")) return "IRON";
        if (name.startsWith("GOLDEN_")) return "GOLDEN";
        if (name.startsWith("DIAMOND_")) return "DIAMOND";
        if (name.startsWith("NETHERITE_")) return "NETHERITE";
        return null;
    }

    private ToolTier getToolTier(Material toolType) {
        String name = toolType.name();
        if (name.startsWith("WOODEN_")) return ToolTier.WOOD;
        if (name.startsWith("STONE_")) return ToolTier.STONE;
        if (name.startsWith("COPPER_")) return ToolTier.COPPER;
        if (name.startsWith("IRON_")) return ToolTier.IRON;
        if (name.startsWith("GOLDEN_")) return ToolTier.GOLD;
        if (name.startsWith("DIAMOND_")) return ToolTier.DIAMOND;
        if (name.startsWith("NETHERITE_")) return ToolTier.NETHERITE;
        return ToolTier.NONE;
    }

    /**
     * The copy is always a single item. Unsafe enchanting skips the usual checks on type and
     * level, so every enchantment on the source carries over.
     */
    private ItemStack buildVirtualTool(ItemStack source, Material targetType) {
        ItemStack virtualTool = new ItemStack(targetType, 1);
        virtualTool.addUnsafeEnchantments(source.getEnchantments());

        ItemMeta sourceMeta = source.getItemMeta();
        ItemMeta targetMeta = virtualTool.getItemMeta();
        if (sourceMeta instanceof Damageable srcDamage && targetMeta instanceof Damageable dstDamage) {
            dstDamage.setDamage(srcDamage.getDamage());
            virtualTool.setItemMeta(targetMeta);
        }

        return virtualTool;
    }

    /**
     * NONE marks items that are not tools and blocks that are in no mineable tag.
     */
    private enum ToolFamily {
        PICKAXE,
        SHOVEL,
        AXE,
        HOE,
        NONE
    }

    /**
     * The speed becomes each rule's mining speed. The harvest level is compared in canHarvest: 1
     * for blocks needing stone, 2 for iron, 3 for diamond.
     */
    private enum ToolTier {
        WOOD(2F, 0),
        GOLD(12F, 0),
        STONE(4F, 1),
        COPPER(5F, 1),
        IRON(6F, 2),
        DIAMOND(8F, 3),
        NETHERITE(9F, 3),
        /**
         * NONE's values are never applied, since a sync stops when the tier is NONE.
         */
        NONE(1F, -1);

        private final float miningSpeed;
        private final int harvestLevel;

        ToolTier(float miningSpeed, int harvestLevel) {
            this.miningSpeed = miningSpeed;
            this.harvestLevel = harvestLevel;
        }
    }
}
