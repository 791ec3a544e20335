/*
 * Cuts the damage Wardens deal to players whose helmet carries the deep focus perk, and on a
 * repeating timer strips Darkness from such players. Both paths skip worlds disabled by the config
 * service or listed in perks.disabled_worlds, and both count the perk as active when getPerkLevel
 * returns above zero. start schedules the sweep and close cancels it, while the damage handler
 * acts whenever the listener is registered.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class DeepFocusRuntimeListener implements Listener, AutoCloseable {
  private static final String PERK_ID = "theosis:deep_focus";

  private final PerksModule perksModule;
  private final ConfigService config;
  private final TheosisItemService itemService;
  private ScheduledTask task;

  public DeepFocusRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
    this.perksModule = perksModule;
    this.config = config;
    this.itemService = itemService;
  }

  public void start() {
    // The interval is clamped to at least 5 ticks, so a configured 1 becomes 5; the first sweep
    // runs 5 ticks after start.
    long refreshTicks = Math.max(5L, config.perks().getLong("perks.registry.theosis:deep_focus.settings.refresh_ticks", 5L));
    task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 5L, refreshTicks);
  }

  /**
   * HIGHEST priority scales the damage after lower-priority handlers have changed it, and
   * cancelled hits are not touched.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onWardenDamage(EntityDamageByEntityEvent event) {
    if (!(event.getEntity() instanceof Player player)) return;
    if (!(event.getDamager() instanceof Warden)) return;
    if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
    if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

    ItemStack helmet = player.getInventory().getHelmet();
    int level = getPerkLevel(helmet);
    if (level <= 0) return;

    String prefix = "perks.registry." + PERK_ID + ".settings.";
    // Negative settings clamp to 0, which cancels Warden damage entirely rather than inverting it.
    double multiplier = Math.max(0.0D, config.perks().getDouble(prefix + "warden_damage_multiplier", 0.75D));
    boolean playSound = config.perks().getBoolean(prefix + "play_sound", true);
    boolean particles = config.perks().getBoolean(prefix + "particles", true);

    // For example, 8 damage with the default 0.75 becomes 6.
    double newDamage = event.getDamage() * multiplier;
    event.setDamage(newDamage);

    if (particles) {
      player.getWorld().spawnParticle(Particle.SCULK_SOUL, player.getLocation().add(0.0D, 1.0D, 0.0D), 10, 0.25D, 0.35D, 0.25D, 0.01D);
    }
    if (playSound) {
      player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SENSOR_CLICKING_STOP, 0.75F, 1.2F);
    }
  }

  private void tick() {
    // Spectators and players in disabled worlds are skipped, so only wearers elsewhere lose
    // Darkness.
    TheosisScheduler.players(perksModule.plugin(), player -> {
      if (!player.isOnline()) return;
      if (player.getGameMode() == GameMode.SPECTATOR) return;
      if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
      if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

      ItemStack helmet = player.getInventory().getHelmet();
      int level = getPerkLevel(helmet);
      if (level <= 0) return;

      if (player.hasPotionEffect(PotionEffectType.DARKNESS)) {
        player.removePotionEffect(PotionEffectType.DARKNESS);
      }
    });
  }

  /**
   * Returns the highest level among entries whose id matches case-insensitively, so levels 1 and 3
   * give 3; a null or air item, or no match, gives 0.
   */
  private int getPerkLevel(ItemStack item) {
    if (item == null || item.getType().isAir()) return 0;

    List<PerkInstance> perks = itemService.getPerks(item);
    int max = 0;
    for (PerkInstance perk : perks) {
      if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) max = perk.level();
    }
    return max;
  }

  @Override
  public void close() {
    // The null check lets close run before start or twice without error, and clearing the field
    // marks the timer as gone.
    if (task != null) {
      task.cancel();
      task = null;
    }
  }
}
