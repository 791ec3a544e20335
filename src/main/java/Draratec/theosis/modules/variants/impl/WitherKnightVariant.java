/*
 * Turns a wither skeleton's hit into a launch. After the player check and a per-mob cooldown, the
 * victim's horizontal velocity is cut to a fifth and its vertical speed is set to a configured
 * value. A wither effect and a hurt sound follow.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.Variant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class WitherKnightVariant implements Variant {
  private final VariantService svc;
  private final NamespacedKey CD;

  public WitherKnightVariant(VariantService svc) { this.svc = svc; this.CD = new NamespacedKey(svc.plugin(), "v_wither_knight_cd"); }

  @Override public String id() { return "wither_knight"; }
  @Override public EntityType type() { return EntityType.WITHER_SKELETON; }
  @Override public boolean enabled() { return svc.cfgBool("variants.wither_knight.enabled", true); }
  @Override public double chance() { return svc.cfgDouble("variants.wither_knight.chance", 0.015); }

  @Override
  public void onDamageByMob(EntityDamageByEntityEvent e, LivingEntity mob, LivingEntity victim) {
    if (!(mob instanceof WitherSkeleton ws)) return;
    if (!(victim instanceof LivingEntity le)) return;
    if (le instanceof Player p && !svc.canAffect(p)) return;

    long now = System.currentTimeMillis();
    long cd = svc.cfgInt("variants.wither_knight.cooldown_ms", 3500);
    if (!svc.cdReady(ws, CD, now, cd)) return;

    double y = svc.cfgDouble("variants.wither_knight.knockup_velocity_y", 1.1);
    Vector v = le.getVelocity();
    // With the default 1.1, a victim moving at (0.5, -0.1, 0.3) leaves at (0.1, 1.1, 0.06); the Y
    // value replaces the current vertical speed rather than adding to it.
    le.setVelocity(new Vector(v.getX() * 0.2, y, v.getZ() * 0.2));

    int witherSecs = svc.cfgInt("variants.wither_knight.wither_seconds", 3);
    int amp = svc.cfgInt("variants.wither_knight.wither_amplifier", 0);
    // The default 3 seconds becomes 60 ticks; amplifier 0 is level I.
    le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherSecs * 20, amp, true, true, true));

    // Pitch 0.8 plays the hurt sound lower than its normal pitch of 1.
    le.getWorld().playSound(le.getLocation(), Sound.ENTITY_WITHER_SKELETON_HURT, SoundCategory.HOSTILE, 1f, 0.8f);
  }
}
