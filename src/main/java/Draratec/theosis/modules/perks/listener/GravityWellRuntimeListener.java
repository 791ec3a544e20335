/*
 * Implements a sword perk that, after a set number of hits, drags entities around the struck
 * target toward it. onHit counts each qualifying hit per player in hitCounts. Once the count
 * reaches hits_required and the cooldown deadline in cooldownUntil has passed, it resets the count
 * and starts the cooldown. It then pulls nearby living entities with a small upward lift and plays
 * optional particles and sound. Quitting clears only the hit count, while close clears both stores
 * and unregisters the handlers.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.NearbyEntityUtil;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class GravityWellRuntimeListener implements Listener, AutoCloseable {
  private static final String SOURCE_ID = "theosis:gravity_well";

  private final ConfigService config;
  private final TheosisItemService itemService;
  /**
   * Qualifying hits per player since the last trigger.
   */
  private final Map<UUID, Integer> hitCounts = new ConcurrentHashMap<>();
  private final PerkDeadlines cooldownUntil = new PerkDeadlines();

  public GravityWellRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
    this.config = config;
    this.itemService = itemService;
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onHit(EntityDamageByEntityEvent event) {
    if (!(event.getDamager() instanceof Player player)) return;
    if (!(event.getEntity() instanceof LivingEntity center)) return;
    if (!canUse(player)) return;
    if (isWorldDisabled(player)) return;

    if (!config.perks().getBoolean("perks.registry.theosis:gravity_well.enabled", true)) return;

    ItemStack hand = player.getInventory().getItemInMainHand();
    if (!isSword(hand)) return;

    PerkInstance perk = findPerk(hand);
    if (perk == null) return;

    String path = "perks.registry.theosis:gravity_well.settings.";
    int hitsRequired = Math.max(1, config.perks().getInt(path + "hits_required", 4));

    // merge starts an absent player at 1 and adds 1 otherwise. The count keeps rising while the
    // cooldown runs, so with the default of 4 the first hit after the cooldown ends triggers at
    // once.
    int hits = hitCounts.merge(player.getUniqueId(), 1, Integer::sum);
    if (hits < hitsRequired) return;

    long now = System.currentTimeMillis();
    long until = cooldownUntil.get(player.getUniqueId());
    if (now < until) return;

    hitCounts.put(player.getUniqueId(), 0);

    double radius = Math.max(1.0, config.perks().getDouble(path + "pull_radius", 4.0));
    double pullStrength = Math.max(0.05, config.perks().getDouble(path + "pull_strength", 0.35));
    long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 12_000L));
    boolean affectPlayers = config.perks().getBoolean(path + "affect_players", true);

    // The cooldown defaults to 12000 ms. A negative value clamps to 0, which leaves the hit count
    // as the only limit.
    cooldownUntil.put(player.getUniqueId(), now + cooldownMs);

    for (LivingEntity e : NearbyEntityUtil.living(player.getWorld(), center.getLocation(), radius, radius, radius)) {
      if (e == null || e.isDead()) continue;
      if (e.getUniqueId().equals(player.getUniqueId())) continue;
      // The attacker and the struck entity are excluded by UUID. Players are pulled too unless
      // affect_players is false.
      if (e.getUniqueId().equals(center.getUniqueId())) continue;
      if (!affectPlayers && e instanceof Player) continue;

      Vector pull = center.getLocation().toVector().subtract(e.getLocation().toVector());
      // Entities standing on the target's exact position are skipped, since a near-zero direction
      // cannot be normalized.
      if (pull.lengthSquared() <= 0.0001) continue;
      pull.normalize().multiply(pullStrength);
      // The vertical part is replaced by a fixed 0.12 lift after scaling. Example with strength
      // 0.35: a mob 3 blocks east at the target's height gets (-0.35, 0.12, 0) added, while a mob
      // straight above gets only the lift.
      pull.setY(0.12);
      e.setVelocity(e.getVelocity().add(pull));
    }

    if (config.perks().getBoolean(path + "particles", true)) {
      player.getWorld().spawnParticle(Particle.PORTAL, center.getLocation().add(0, 1, 0), 22, 0.45, 0.55, 0.45, 0.02);
      player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, center.getLocation().add(0, 1, 0), 8, 0.35, 0.15, 0.35, 0.0);
    }
    if (config.perks().getBoolean(path + "play_sound", true)) {
      player.getWorld().playSound(center.getLocation(), Sound.ENTITY_ENDERMAN_SCREAM, 0.55f, 1.35f);
    }
  }

  private PerkInstance findPerk(ItemStack item) {
    List<PerkInstance> perks = itemService.getPerks(item);
    if (perks == null || perks.isEmpty()) return null;
    for (PerkInstance p : perks) {
      if (p == null || p.perkId() == null) continue;
      if (SOURCE_ID.equalsIgnoreCase(p.perkId())) return p;
    }
    return null;
  }

  private boolean isSword(ItemStack item) {
    if (item == null || item.getType().isAir()) return false;
    // Any material whose name ends in _SWORD counts.
    return item.getType().name().endsWith("_SWORD");
  }

  private boolean canUse(Player player) {
    GameMode gm = player.getGameMode();
    return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
  }

  private boolean isWorldDisabled(Player player) {
    String world = player.getWorld().getName();
    // Three sources can disable the world: the config service's global check, the shared
    // perks.disabled_worlds list and this perk's blacklist. The two lists match world names
    // case-sensitively.
    return config.isPerkWorldDisabled(world)
        || config.perks().getStringList("perks.disabled_worlds").contains(world)
        || config.perks().getStringList("perks.registry.theosis:gravity_well.worlds_blacklist").contains(world);
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    UUID id = event.getPlayer().getUniqueId();
    // Only the hit count is dropped on quit, so the cooldown deadline survives a relog.
    hitCounts.remove(id);
  }

  @Override
  public void close() {
    hitCounts.clear();
    cooldownUntil.clear();
    HandlerList.unregisterAll(this);
  }
}
