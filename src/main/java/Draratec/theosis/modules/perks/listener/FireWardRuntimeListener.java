/*
 * Reduces fire, fire-tick, lava and hot-floor damage to survival or adventure players whose
 * chestplate or leggings carry the theosis:fire_ward perk. onFireDamage filters the event and
 * reads each piece's level through getFireWardLevel. It then multiplies the damage by per-level
 * config factors and, on fire-tick hits, shortens the remaining burn. Settings are read from the
 * perks config on every event, so no tuning value is cached here.
 */
package draratec.theosis.modules.perks.listener;

import java.util.EnumSet;
import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public final class FireWardRuntimeListener implements Listener, AutoCloseable {

  /**
   * Damage causes the ward reacts to; any other cause returns before config or armour is read.
   */
  private static final EnumSet<EntityDamageEvent.DamageCause> FIRE_CAUSES = EnumSet.of(
      EntityDamageEvent.DamageCause.FIRE,
      EntityDamageEvent.DamageCause.FIRE_TICK,
      EntityDamageEvent.DamageCause.LAVA,
      EntityDamageEvent.DamageCause.HOT_FLOOR
  );

  private final PerksModule perksModule;
  private final ConfigService config;
  private final TheosisItemService itemService;

  public FireWardRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
    this.perksModule = perksModule;
    this.config = config;
    this.itemService = itemService;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onFireDamage(EntityDamageEvent e) {
    if (!(e.getEntity() instanceof Player p)) return;
    if (!FIRE_CAUSES.contains(e.getCause())) return;

    if (!config.perks().getBoolean("perks.registry.theosis:fire_ward.enabled", true)) return;
    if (!canUse(p)) return;
    if (isWorldDisabled(p)) return;

    // Both pieces multiply together, while the tick reduction takes the larger of the two: chest
    // level 2 (0.75 by default) and legs level 1 (0.85) give 0.6375, so 10 damage becomes 6.375,
    // and the reduction is max(50, 25) = 50 percent.
    double mult = 1.0;
    int reduceTicksPct = 0;

    ItemStack chest = p.getInventory().getChestplate();
    ItemStack legs = p.getInventory().getLeggings();

    int chestLvl = getFireWardLevel(chest);
    int legsLvl = getFireWardLevel(legs);

    if (chestLvl > 0) {
      mult *= damageMultiplierForLevel(chestLvl);
      reduceTicksPct = Math.max(reduceTicksPct, burnTickReductionForLevel(chestLvl));
    }
    if (legsLvl > 0) {
      mult *= damageMultiplierForLevel(legsLvl);
      reduceTicksPct = Math.max(reduceTicksPct, burnTickReductionForLevel(legsLvl));
    }

    if (chestLvl <= 0 && legsLvl <= 0) return;

    // A product of 1.0 or more from configured multipliers leaves damage untouched, so the ward
    // can lower damage but never raise it.
    if (mult < 1.0) {
      e.setDamage(e.getDamage() * mult);
    }

    if (e.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK && reduceTicksPct > 0) {
      int cur = p.getFireTicks();
      // Integer arithmetic floors the removed share: 200 ticks at 75 percent lose 150 and keep 50,
      // while 7 ticks at 25 percent lose only 1.
      int newTicks = Math.max(0, cur - (cur * reduceTicksPct / 100));
      p.setFireTicks(newTicks);
    }

    if (config.perks().getBoolean("perks.registry.theosis:fire_ward.settings.play_sound", false)) {
      // Sound is skipped on fire-tick hits, which repeat while burning, and plays only on fire,
      // lava or hot-floor contact.
      if (e.getCause() != EntityDamageEvent.DamageCause.FIRE_TICK) {
        p.playSound(p.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.35f, 1.5f);
      }
    }
  }

  /**
   * The first perk whose id matches case-insensitively decides the level, clamped into 1 to 3;
   * empty slots and items without the perk give 0.
   */
  private int getFireWardLevel(ItemStack item) {
    if (item == null || item.getType().isAir()) return 0;

    List<PerkInstance> perks = itemService.getPerks(item);
    if (perks == null || perks.isEmpty()) return 0;

    for (PerkInstance perk : perks) {
      if (perk == null || perk.perkId() == null) continue;
      if (!"theosis:fire_ward".equalsIgnoreCase(perk.perkId())) continue;
      return clampLevel(readLevel(perk), 1, 3);
    }

    return 0;
  }

  /**
   * Any exception or error from level() falls back to level 1.
   */
  private int readLevel(PerkInstance perk) {
    try {
      return perk.level();
    } catch (Throwable ignored) {
      return 1;
    }
  }

  private int clampLevel(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  private double damageMultiplierForLevel(int lvl) {
    return switch (lvl) {
      case 1 -> config.perks().getDouble("perks.registry.theosis:fire_ward.settings.level1_damage_multiplier", 0.85);
      case 2 -> config.perks().getDouble("perks.registry.theosis:fire_ward.settings.level2_damage_multiplier", 0.75);
      default -> config.perks().getDouble("perks.registry.theosis:fire_ward.settings.level3_damage_multiplier", 0.65);
    };
  }

  private int burnTickReductionForLevel(int lvl) {
    return switch (lvl) {
      // The configured percentage is clamped to 0..95, so a value of 120 acts as 95.
      case 1 -> Math.max(0, Math.min(95, config.perks().getInt("perks.registry.theosis:fire_ward.settings.level1_burn_tick_reduction_pct", 25)));
      case 2 -> Math.max(0, Math.min(95, config.perks().getInt("perks.registry.theosis:fire_ward.settings.level2_burn_tick_reduction_pct", 50)));
      default -> Math.max(0, Math.min(95, config.perks().getInt("perks.registry.theosis:fire_ward.settings.level3_burn_tick_reduction_pct", 75)));
    };
  }

  private boolean canUse(Player p) {
    return p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE;
  }

  /**
   * Any of three checks disables the perk: the shared perk world check, the module-wide
   * perks.disabled_worlds list, or this perk's own blacklist; both lists match world names exactly
   * and case-sensitively.
   */
  private boolean isWorldDisabled(Player p) {
    String world = p.getWorld().getName();

    if (config.disabledWorlds() != null && config.isPerkWorldDisabled(world)) {
      return true;
    }

    if (config.perks().getStringList("perks.disabled_worlds").contains(world)) {
      return true;
    }

    return config.perks().getStringList("perks.registry.theosis:fire_ward.worlds_blacklist").contains(world);
  }

  @Override
  public void close() {
    HandlerList.unregisterAll(this);
  }
}
