/*
 * Replaces the drops of blocks broken with a pickaxe, shovel or axe carrying the
 * theosis:flame_touch perk by their smelted forms, and adds the summed smelting experience as an
 * orb. onBreak checks game mode, config switches, world lists, tool type, the perk and Silk Touch,
 * then asks the block for the drops this tool would yield and passes each through cook. Only when
 * at least one drop changes does it suppress the vanilla drops and drop the whole cooked list
 * itself, unchanged items included, followed by optional flame particles and sound. close
 * unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class FlameTouchRuntimeListener implements Listener, AutoCloseable {

  private final PerksModule perksModule;
  private final ConfigService config;
  private final TheosisItemService itemService;

  public FlameTouchRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
    this.perksModule = perksModule;
    this.config = config;
    this.itemService = itemService;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent e) {
    // Returns without touching the event while ExpeditionBlockOps.probing() reports true.
    if (ExpeditionBlockOps.probing()) return;
    Player p = e.getPlayer();
    if (p == null) return;

    if (!config.perks().getBoolean("perks.registry.theosis:flame_touch.enabled", true)) return;
    if (!canUse(p)) return;
    if (isWorldDisabled(p)) return;

    // Only the main-hand item is checked; the perk on an off-hand tool has no effect.
    ItemStack tool = p.getInventory().getItemInMainHand();
    if (tool == null || tool.getType().isAir()) return;
    if (!isSupportedTool(tool.getType())) return;
    if (!hasFlameTouch(tool)) return;

    Block block = e.getBlock();
    // Keep Silk Touch workflows untouched.
    boolean ignoreSilk = config.perks().getBoolean("perks.registry.theosis:flame_touch.settings.ignore_if_silk_touch", true);
    if (ignoreSilk && tool.containsEnchantment(Enchantment.SILK_TOUCH)) return;

    // Drops are computed from the block for this tool and player rather than taken from the event;
    // an empty result leaves the break exactly as it was.
    Collection<ItemStack> vanillaDrops = block.getDrops(tool, p);
    if (vanillaDrops == null || vanillaDrops.isEmpty()) return;

    List<ItemStack> cookedDrops = new ArrayList<>();
    double extraCookXp = 0.0;
    boolean changed = false;

    // Unchanged drops are still collected, as clones, so they survive once the vanilla drops are
    // switched off below.
    for (ItemStack drop : vanillaDrops) {
      if (drop == null || drop.getType().isAir()) continue;
      CookResult cooked = cook(drop);
      if (cooked.changed()) changed = true;
      cookedDrops.add(cooked.result());
      extraCookXp += cooked.extraXp();
    }
    // If nothing was smeltable, vanilla drops proceed normally and no effects play.
    if (!changed) return;

    // Vanilla drops must be disabled before the cooked items are dropped, or the player would
    // receive both sets.
    e.setDropItems(false);
    // Offset to the block centre so the items and the orb spawn inside the broken block's space.
    Location loc = block.getLocation().add(0.5, 0.5, 0.5);
    for (ItemStack out : cookedDrops) {
      if (out == null || out.getType().isAir()) continue;
      block.getWorld().dropItemNaturally(loc, out);
    }

    // Experience is summed across all drops first and then floored, so fractions combine within
    // one break but the remainder is lost: a single raw iron gives 0.7 and no orb, while two raw
    // gold give 2.0 and an orb of 2.
    int xp = (int) Math.floor(extraCookXp);
    if (xp > 0) {
      block.getWorld().spawn(loc, ExperienceOrb.class, orb -> orb.setExperience(xp));
    }

    if (config.perks().getBoolean("perks.registry.theosis:flame_touch.settings.particles", true)) {
      p.getWorld().spawnParticle(Particle.FLAME, loc, 10, 0.25, 0.25, 0.25, 0.01);
    }
    if (config.perks().getBoolean("perks.registry.theosis:flame_touch.settings.play_sound", true)) {
      p.playSound(p.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 0.45f, 1.35f);
    }
  }

  /**
   * Case-insensitive id match; null lists, null perks and null ids count as absent.
   */
  private boolean hasFlameTouch(ItemStack item) {
    List<PerkInstance> perks = itemService.getPerks(item);
    if (perks == null || perks.isEmpty()) return false;
    for (PerkInstance perk : perks) {
      if (perk == null || perk.perkId() == null) continue;
      if ("theosis:flame_touch".equalsIgnoreCase(perk.perkId())) return true;
    }
    return false;
  }

  /**
   * Matches by material name suffix, so every material whose enum name ends in one of these
   * suffixes qualifies without listing tiers.
   */
  private boolean isSupportedTool(Material m) {
    String n = m.name();
    return n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_AXE");
  }

  private boolean canUse(Player p) {
    return p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE;
  }

  /**
   * Same three-step world check as the fire ward: the shared disabled-worlds check, the
   * module-wide list, then this perk's own blacklist.
   */
  private boolean isWorldDisabled(Player p) {
    String world = p.getWorld().getName();
    if (config.disabledWorlds() != null && config.isPerkWorldDisabled(world)) return true;
    if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
    return config.perks().getStringList("perks.registry.theosis:flame_touch.worlds_blacklist").contains(world);
  }

  /**
   * Maps each input material to its smelted product at the same stack amount, with experience
   * scaled by amount; for example 3 clay balls become 3 bricks worth 0.9. Any material not listed
   * returns an unchanged clone with no experience and changed false.
   */
  private CookResult cook(ItemStack in) {
    if (in == null || in.getType().isAir()) return new CookResult(in, 0.0, false);

    Material t = in.getType();
    int amt = in.getAmount();

    return switch (t) {
      case COBBLESTONE -> new CookResult(new ItemStack(Material.STONE, amt), 0.1 * amt, true);
      case SAND, RED_SAND -> new CookResult(new ItemStack(Material.GLASS, amt), 0.1 * amt, true);
      case CLAY_BALL -> new CookResult(new ItemStack(Material.BRICK, amt), 0.3 * amt, true);

      // Plain terracotta is returned as itself with changed false, so on its own it never triggers
      // the custom drop path.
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

      // Raw metal drops and ore block drops both map to one ingot per item.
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
      case CHORUS_PLANT -> new CookResult(new ItemStack(Material.POPPED_CHORUS_FRUIT, amt), 0.1 * amt, true);
      case KELP -> new CookResult(new ItemStack(Material.DRIED_KELP, amt), 0.1 * amt, true);

      // All listed logs and stems, stripped or not, become charcoal at 0.15 experience each.
      case OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG, CRIMSON_STEM, WARPED_STEM,
           STRIPPED_OAK_LOG, STRIPPED_SPRUCE_LOG, STRIPPED_BIRCH_LOG, STRIPPED_JUNGLE_LOG, STRIPPED_ACACIA_LOG, STRIPPED_DARK_OAK_LOG, STRIPPED_MANGROVE_LOG, STRIPPED_CHERRY_LOG, STRIPPED_CRIMSON_STEM, STRIPPED_WARPED_STEM ->
          new CookResult(new ItemStack(Material.CHARCOAL, amt), 0.15 * amt, true);

      default -> new CookResult(in.clone(), 0.0, false);
    };
  }

  /**
   * Holds the result item, the experience owed for it and whether it differs from the input;
   * onBreak uses changed to decide whether to take over the drops.
   */
  private record CookResult(ItemStack result, double extraXp, boolean changed) {
  }

  @Override
  public void close() {
    HandlerList.unregisterAll(this);
  }
}
