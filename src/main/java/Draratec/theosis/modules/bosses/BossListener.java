package draratec.theosis.modules.bosses;

import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Feeds server events to the boss service: damage to and from bosses, the half-health phase,
 * lava, deaths of bosses and their summons, magma cube splits, re-tracking of loaded bosses and
 * rabbit-curse cleanup for players.
 */
public final class BossListener implements Listener {

  private final BossService service;

  public BossListener(BossService service) {
    this.service = service;
  }

  // ---------------------------------------------------------------------------------------------
  // Damage
  // ---------------------------------------------------------------------------------------------

  /**
   * While lava safety is on, a boss takes no lava damage; the service moves it out instead.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onLava(EntityDamageEvent e) {
    if (e.getCause() != EntityDamageEvent.DamageCause.LAVA) return;
    if (!(e.getEntity() instanceof LivingEntity boss) || !service.worldAllowed(boss.getWorld())) return;
    if (service.handleBossLavaDamage(boss)) e.setCancelled(true);
  }

  /**
   * Kit hooks that may change or cancel the hit. HIGHEST runs after the lantern barrier, which is
   * registered first, so a hit it cancelled never reaches a kit.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onCombat(EntityDamageByEntityEvent e) {
    if (!(e.getEntity() instanceof LivingEntity victim) || !service.worldAllowed(victim.getWorld())) return;
    if (service.isBoss(victim)) {
      service.handleBossIncomingDamage(victim, e);
      // A reflected or blinked-away projectile cancels the hit; nothing else applies then.
      if (e.isCancelled()) return;
    }

    Entity damager = e.getDamager();
    if (damager instanceof LivingEntity attacker && service.isBoss(attacker)) {
      service.handleBossOutgoingDamage(attacker, victim, e);
    } else if (damager instanceof Projectile projectile
        && service.handleBossProjectileDamage(projectile, victim)
        && projectile.getShooter() instanceof LivingEntity shooter) {
      // A boss's shot counts as damage the boss deals, as a melee hit does.
      service.handleBossOutgoingDamage(shooter, victim, e);
    }
  }

  /**
   * Reactions to a hit that went through, with its final damage.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDamaged(EntityDamageEvent e) {
    if (!(e.getEntity() instanceof LivingEntity entity) || !service.worldAllowed(entity.getWorld())) return;
    if (e instanceof EntityDamageByEntityEvent byEntity
        && byEntity.getDamager() instanceof LivingEntity attacker && service.isBoss(attacker)) {
      service.handleBossMeleeAttack(attacker, entity);
    }
    if (!service.isBoss(entity)) return;

    double finalDamage = e.getFinalDamage();
    // Only hits from an entity restart the 5-minute no-damage despawn clock, so a boss left
    // burning or drowning alone still despawns.
    if (e instanceof EntityDamageByEntityEvent) service.markDamaged(entity);
    service.handleBossDamaged(entity, e.getCause(), finalDamage);

    double healthAfter = entity.getHealth() - finalDamage;
    if (healthAfter <= 0.0) {
      // By the death event health is already 0 and the boss no longer counts as valid, so
      // cleanupBoss would skip the kit's onDeath (magma bombs, summons, Steve's blocks). A lethal
      // hit therefore cleans up here, while the boss is still valid.
      service.cleanupBoss(entity.getUniqueId());
      return;
    }

    AttributeInstance max = entity.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
    // The flag is stored on the boss, so the phase starts once per boss, also across restarts.
    if (max != null && max.getValue() > 0.0 && healthAfter <= max.getValue() * 0.5
        && !service.phase50Done(entity)) {
      service.setPhase50Done(entity);
      enterSecondPhase(entity);
    }
  }

  /**
   * One-time form of the older boss rage: a short buff, a roar, and a shove for the players within
   * 6 blocks. Durations are in ticks; amplifier 1 means level II.
   */
  private void enterSecondPhase(LivingEntity boss) {
    boss.addPotionEffect(BossUtil.effect(PotionEffectType.RESISTANCE, 20 * 6, 1));
    boss.addPotionEffect(BossUtil.effect(PotionEffectType.REGENERATION, 20 * 5, 1));
    boss.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, 20 * 6, 1));
    Location center = boss.getLocation();
    boss.getWorld().playSound(center, Sound.ENTITY_WITHER_SPAWN, SoundCategory.HOSTILE, 0.6f, 1.6f);
    boss.getWorld().spawnParticle(Particle.SONIC_BOOM, center.clone().add(0, 1, 0), 1, 0.0, 0.0, 0.0, 0.0);
    for (Entity entity : boss.getNearbyEntities(6.0, 6.0, 6.0)) {
      if (!TheosisRegionOwnership.isOwned(entity) || !(entity instanceof Player player)) continue;
      // 36 is 6 squared: the box query is trimmed to a sphere. Lantern-protected players are left
      // alone.
      if (!service.canAffectPlayer(player) || player.getLocation().distanceSquared(center) > 36.0) continue;
      Vector push = player.getLocation().toVector().subtract(center.toVector()).setY(0);
      // A player standing in the boss's own column gets only the lift.
      if (push.lengthSquared() > 0.0001) push.normalize().multiply(0.7);
      push.setY(0.25);
      player.setVelocity(push);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Deaths, splits, loading
  // ---------------------------------------------------------------------------------------------

  /**
   * Plays the death sound and clears the boss's state; a lethal hit has usually done the cleanup
   * already, and a second cleanupBoss only finds nothing. Any other death may be a boss's summon.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDeath(EntityDeathEvent e) {
    LivingEntity dead = e.getEntity();
    if (service.isBoss(dead)) {
      if (service.worldAllowed(dead.getWorld())) service.playBossDeathSound(dead);
      service.cleanupBoss(dead.getUniqueId());
      return;
    }
    service.handleBossSummonDeath(dead);
  }

  /**
   * The magma cube kit throws its own bombs on death, so the vanilla split is stopped for it.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onSplit(SlimeSplitEvent e) {
    if (service.shouldCancelVanillaSplit(e.getEntity())) e.setCancelled(true);
  }

  /**
   * Bosses loaded back from disk get their bar and tracking again without waiting for the 5-second
   * rescan.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onEntitiesLoad(EntitiesLoadEvent e) {
    service.trackChunk(e.getChunk());
  }

  // ---------------------------------------------------------------------------------------------
  // Witch rabbit curse
  // ---------------------------------------------------------------------------------------------

  /**
   * A curse cut short by a quit or a crash leaves its tag and invisibility saved on the player.
   */
  @EventHandler
  public void onJoin(PlayerJoinEvent e) {
    service.repairStaleRabbitCurse(e.getPlayer());
  }

  @EventHandler
  public void onRespawn(PlayerRespawnEvent e) {
    service.repairStaleRabbitCurse(e.getPlayer());
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    endRabbitCurse(e.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerDeath(PlayerDeathEvent e) {
    endRabbitCurse(e.getEntity());
  }

  /**
   * A running curse is ended now; for a player without one, the check itself repairs a stale tag.
   */
  private void endRabbitCurse(Player player) {
    if (service.isRabbitCursed(player)) service.clearRabbitCurse(player);
  }
}
