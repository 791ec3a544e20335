/*
 * Poisons whatever a zombie of this variant hits. Each hit first passes a protection check for
 * players, then a per-mob cooldown keyed by CD. Only then is poison applied, with its duration and
 * strength read from config on every call.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.Variant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class VenomZombieVariant implements Variant {
  private final VariantService svc;
  /**
   * Key handed to the service's cooldown check; its name is fixed, so every instance uses the same
   * key for a given plugin.
   */
  private final NamespacedKey CD;

  public VenomZombieVariant(VariantService svc) { this.svc = svc; this.CD = new NamespacedKey(svc.plugin(), "v_zombie_venom_cd"); }

  @Override public String id() { return "zombie_venom"; }
  @Override public EntityType type() { return EntityType.ZOMBIE; }
  @Override public boolean enabled() { return svc.cfgBool("variants.zombie_venom.enabled", true); }
  @Override public double chance() { return svc.cfgDouble("variants.zombie_venom.chance", 0.03); }

  @Override
  public void onDamageByMob(EntityDamageByEntityEvent e, LivingEntity mob, LivingEntity victim) {
    if (!(mob instanceof Zombie)) return;
    // The pattern match binds le and also skips a null victim.
    if (victim instanceof LivingEntity le) {
      if (le instanceof Player p && !svc.canAffect(p)) return;
      long now = System.currentTimeMillis();
      long cd = svc.cfgInt("variants.zombie_venom.cooldown_ms", 2500);
      if (!svc.cdReady(mob, CD, now, cd)) return;
      int secs = svc.cfgInt("variants.zombie_venom.poison_seconds", 4);
      int amp = svc.cfgInt("variants.zombie_venom.poison_amplifier", 0);
      // Durations are in ticks at 20 per second, so the default 4 seconds gives 80 ticks;
      // amplifier 0 is level I.
      le.addPotionEffect(new PotionEffect(PotionEffectType.POISON, secs * 20, amp, true, true, true));
    }
  }
}
