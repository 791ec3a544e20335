/*
 * Runs a per-tick landing state machine on magma cubes. An "airborne" flag remembers the previous
 * tick, and an "armed" flag is set in the air once a target exists and the ability is ready.
 * Flames trail while armed, and the first grounded tick after being airborne disarms the cube and
 * calls burst.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.AbstractAbilityVariant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public final class VolcanicMagmaVariant extends AbstractAbilityVariant {
  public VolcanicMagmaVariant(VariantService s) { super(s); }
  @Override public String id() { return "volcanic_magma"; }
  @Override public EntityType type() { return EntityType.MAGMA_CUBE; }
  @Override public boolean needsTick() { return true; }
  @Override public void onTick(LivingEntity m, long now) {
    if (!live(m)) return;
    var onGround = m.isOnGround();
    // Read before the put below overwrites it, so a landing shows as onGround with wasAir still
    // true.
    var wasAir = get(m, "airborne") == 1L;
    put(m, "airborne", onGround ? 0L : 1L);
    if (!onGround && get(m, "armed") == 0L && target(m) != null && ready(m, now)) put(m, "armed", 1L);
    if (!onGround && get(m, "armed") == 1L) particles(m.getLocation(), Particle.FLAME);
    if (onGround && wasAir && get(m, "armed") == 1L) { put(m, "armed", 0L); burst(m, false); }
  }
}
