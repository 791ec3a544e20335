/*
 * Breaks a player's shield guard. When a survival or adventure player hits a blocking,
 * shield-holding player with a weapon carrying the guard_breaker perk, a random roll may put the
 * victim's shield on cooldown and knock them back. nextUseMs holds each attacker's next allowed
 * trigger time and shieldLockedUntil holds each victim's lock deadline, both in epoch
 * milliseconds. onJoin reads shieldLockedUntil, so a victim who logs out during the lock gets the
 * remaining shield cooldown back.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Guard Breaker:
 * - Al acertar un golpe con el arma que tenga el perk
 * - Si la víctima está bloqueando con escudo
 * - Aplica cooldown al escudo y un knockback corto
 * - Con un pequeño cooldown interno por jugador
 */
public final class GuardBreakerRuntimeListener implements Listener, AutoCloseable {

  private final ConfigService config;
  private final TheosisItemService itemService;

  // Estados por player.
  private final PerkDeadlines nextUseMs = new PerkDeadlines();
  private final PerkDeadlines shieldLockedUntil = new PerkDeadlines();

  public GuardBreakerRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
    this.config = config;
    this.itemService = itemService;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onHit(EntityDamageByEntityEvent event) {
    if (!(event.getDamager() instanceof Player attacker)) return;
    // Only player victims qualify, because blocking and item cooldowns are read from the Player
    // API.
    if (!(event.getEntity() instanceof Player victim)) return;

    if (!canUse(attacker)) return;
    if (config.isPerkWorldDisabled(attacker.getWorld())) return;
    // Both the global config check and this perk's own blacklist apply.
    if (isWorldDisabled(attacker)) return;

    if (!config.perks().getBoolean("perks.registry.theosis:guard_breaker.enabled", true)) return;

    ItemStack weapon = attacker.getInventory().getItemInMainHand();
    if (!hasPerk(weapon)) return;

    // Solo aplica si realmente está bloqueando con escudo
    if (!victim.isBlocking()) return;
    if (!hasShield(victim)) return;

    long now = System.currentTimeMillis();

    // cooldown interno por jugador (para evitar spam infinito)
    long next = nextUseMs.get(attacker.getUniqueId());
    if (now < next) return;

    // chance de activar (si lo quieres 100% prob, pones 1.0)
    double chance = config.perks().getDouble("perks.registry.theosis:guard_breaker.settings.proc_chance", 0.25);
    chance = clamp01(chance);
    // nextDouble returns a value from 0 up to but not including 1. A chance of 1 therefore always
    // fires, 0 never does, and the default 0.25 fires on about one blocked hit in four. A failed
    // roll does not start the cooldown.
    if (ThreadLocalRandom.current().nextDouble() >= chance) return;

    long cooldownMs = Math.max(250, config.perks().getLong("perks.registry.theosis:guard_breaker.settings.cooldown_ms", 2500));
    // The attacker cooldown is floored at 250 ms and defaults to 2500 ms.
    nextUseMs.put(attacker.getUniqueId(), now + cooldownMs);

    int shieldCooldownTicks = Math.max(10, config.perks().getInt("perks.registry.theosis:guard_breaker.settings.shield_cooldown_ticks", 40)); // 2s
    // Aplica cooldown real al escudo para evitar que lo subas instantáneo
    victim.setCooldown(Material.SHIELD, Math.max(victim.getCooldown(Material.SHIELD), shieldCooldownTicks));
    // The same lock is kept as a wall-clock deadline at 50 ms per tick for onJoin to restore. For
    // example, 40 ticks gives now plus 2000 ms.
    shieldLockedUntil.put(victim.getUniqueId(), now + (shieldCooldownTicks * 50L));

    // knockback leve
    double kb = Math.max(0.0, config.perks().getDouble("perks.registry.theosis:guard_breaker.settings.knockback", 0.35));
    Vector push = victim.getLocation().toVector().subtract(attacker.getLocation().toVector());
    if (push.lengthSquared() > 0.0001) push.normalize();
    // The direction runs from attacker to victim, and its vertical part is then overwritten with
    // 0.15. When both stand on the same spot, the vector is left near zero without normalizing, so
    // the victim gets only the lift.
    push.multiply(kb).setY(0.15);
    try { victim.setVelocity(victim.getVelocity().add(push)); } catch (Throwable ignored) {}

    // feedback
    victim.getWorld().playSound(victim.getLocation(), Sound.ITEM_SHIELD_BREAK, 0.8f, 1.15f);
    try {
      victim.getWorld().spawnParticle(Particle.CRIT, victim.getLocation().add(0,1,0), 12, 0.25,0.25,0.25, 0.05);
    } catch (Throwable ignored) {}
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent e) {
    // Reaplica cooldown del escudo si el jugador vuelve a entrar en medio del “break”
    Player p = e.getPlayer();
    long until = shieldLockedUntil.get(p.getUniqueId());
    long rem = until - System.currentTimeMillis();
    if (rem <= 0) return;
    // Remaining milliseconds round up to whole ticks, so 1230 ms left becomes ceil(24.6) = 25
    // ticks. A larger existing cooldown is kept.
    int ticks = (int) Math.ceil(rem / 50.0);
    if (ticks > p.getCooldown(Material.SHIELD)) p.setCooldown(Material.SHIELD, ticks);
  }

  private boolean hasShield(Player p) {
    ItemStack off = p.getInventory().getItemInOffHand();
    ItemStack main = p.getInventory().getItemInMainHand();
    // A shield in either hand counts.
    return (off != null && off.getType() == Material.SHIELD) || (main != null && main.getType() == Material.SHIELD);
  }

  private boolean hasPerk(ItemStack item) {
    if (item == null) return false;
    List<PerkInstance> perks = itemService.getPerks(item);
    if (perks == null) return false;
    for (PerkInstance pi : perks) {
      // The fixed perk id is matched ignoring case. A null item, null list or null entries count
      // as no perk.
      if (pi != null && "theosis:guard_breaker".equalsIgnoreCase(pi.perkId())) return true;
    }
    return false;
  }

  private boolean canUse(Player p) {
    GameMode gm = p.getGameMode();
    return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
  }

  private boolean isWorldDisabled(Player p) {
    return config.perks().getStringList("perks.registry.theosis:guard_breaker.worlds_blacklist")
        .stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
  }

  private static double clamp01(double v) {
    // Clamps to the range 0 to 1, so a proc_chance outside it acts as never or always.
    if (v < 0) return 0;
    if (v > 1) return 1;
    return v;
  }

  @Override
  public void close() {
    // Clears both deadline stores, so shield locks still pending for offline players are not
    // restored after close.
    nextUseMs.clear();
    shieldLockedUntil.clear();
    HandlerList.unregisterAll(this);
  }
}
