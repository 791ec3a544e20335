/*
 * Gives boss mobs three combat reactions driven by damage events: a random teleport away when hit,
 * a chance to cancel a projectile hit and send the projectile back, and a burst of potion effects
 * plus a shove to nearby players once health drops to 35% or below. A living entity counts as a
 * boss only when its persistent data holds the flag key, and its stored rarity sets the chance for
 * each reaction. Each reaction keeps its own per-boss map of last-use times, so one reaction's
 * cooldown never blocks another. Both data keys are resolved once in the constructor, before any
 * handler runs.
 */
package Draratec.theosis.boss;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Habilidades de combate de los bosses:
 * - Esquiva/blink por daño (probabilidad escala con rareza)
 * - Cancel de proyectiles (con cooldown)
 * - Rage (resistencia/regeneración/velocidad/empuje) por umbral de vida
 *
 * Las claves de DataKeys se leen por reflexión, con fallback a claves propias del plugin.
 */
public final class BossCombatListener implements Listener {

    private final TheosisPlugin plugin;
    /**
     * Last successful blink time for each boss UUID, in epoch milliseconds. A missing entry reads
     * as 0, so a boss's first blink is never held back by the cooldown.
     */
    private final Map<UUID, Long> blinkCd = new HashMap<>();
    private final Map<UUID, Long> projCd  = new HashMap<>();
    /**
     * Unlike the other two maps, a rage entry is stamped every time the health threshold is
     * crossed off cooldown, because rage has no random roll.
     */
    private final Map<UUID, Long> rageCd  = new HashMap<>();

    private static final long BLINK_COOLDOWN_MS = 3500L;
    private static final long PROJ_COOLDOWN_MS  = 2500L;
    private static final long RAGE_COOLDOWN_MS  = 12000L;

    // Claves resueltas por reflexión (fallback si DataKeys no define el campo)
    private final NamespacedKey KEY_BOSS_FLAG;
    /**
     * Both keys are final and set only in the constructor, so isBoss and rarityOf read the same
     * keys for the whole life of the listener.
     */
    private final NamespacedKey KEY_BOSS_RARITY;

    public BossCombatListener(TheosisPlugin plugin) {
        this.plugin = plugin;
        this.KEY_BOSS_FLAG   = getOrFallback("BOSS_FLAG", "boss_flag");
        this.KEY_BOSS_RARITY = getOrFallback("BOSS_RARITY", "boss_rarity");
    }

    // ===== Resolvers seguros =====

    private NamespacedKey getOrFallback(String staticField, String fb) {
        // Looks up a public static field on DataKeys by name. A missing field, a value that is not
        // a NamespacedKey, or any reflective error falls through to a key in this plugin's
        // namespace built from the fallback name.
        try {
            Field f = DataKeys.class.getField(staticField);
            Object v = f.get(null);
            if (v instanceof NamespacedKey k) return k;
        } catch (Throwable ignored) {}
        return new NamespacedKey(plugin, fb);
    }

    private boolean isBoss(LivingEntity le) {
        // Only the presence of a BYTE value under the flag key is checked, not what that value is.
        return le.getPersistentDataContainer().has(KEY_BOSS_FLAG, PersistentDataType.BYTE);
    }

    private Rarity rarityOf(LivingEntity le) {
        try {
            // Rarity is stored as the enum constant name. A missing value, or a name that valueOf
            // rejects, falls back to UNCOMMON.
            String s = le.getPersistentDataContainer().get(KEY_BOSS_RARITY, PersistentDataType.STRING);
            if (s != null) return Rarity.valueOf(s);
        } catch (Throwable ignored) {}
        return Rarity.UNCOMMON;
    }

    // ===== Esquiva / Blink por daño recibido =====

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBossDamaged(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        if (!isBoss(le)) return;

        Rarity r = rarityOf(le);
        // The switch covers each Rarity constant and has no default. Example: a RARE boss starts
        // at 0.12, and a hit whose damager is within 3 blocks raises that to 0.17.
        double chance = switch (r) {
            case COMMON -> 0.05;
            case UNCOMMON -> 0.08;
            case RARE -> 0.12;
            case EPIC -> 0.18;
            case MYTHIC -> 0.25;
        };

        // si el daño es muy cercano (<3), sube un poco la chance
        double distSq = (e.getDamager() instanceof Projectile p ? p.getLocation() : e.getDamager().getLocation())
                .distanceSquared(le.getLocation());
        // A distSq below 9 means closer than 3 blocks. For a projectile, the projectile's own
        // position is measured, not the shooter's, so an arrow that lands close counts as a close
        // hit.
        if (distSq < 9.0) chance += 0.05;

        long now = System.currentTimeMillis();
        long last = blinkCd.getOrDefault(le.getUniqueId(), 0L);
        // The cooldown is checked before the roll and stamped only after a teleport succeeds. A
        // failed roll or a failed blink therefore leaves the boss free to try again on its next
        // hit.
        if (now - last < BLINK_COOLDOWN_MS) return;

        if (ThreadLocalRandom.current().nextDouble() < chance) {
            // Searches 6 to 9 blocks away. Zeroing the velocity afterwards removes this hit's
            // knockback, and setting noDamageTicks to at least 10 gives a short window of hit
            // immunity.
            if (doBlink(le, 6, 9)) {
                blinkCd.put(le.getUniqueId(), now);
                le.setVelocity(new Vector(0, 0, 0));
                le.setNoDamageTicks(Math.max(le.getNoDamageTicks(), 10));
                e.getEntity().getWorld().playSound(le.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.2f);
                e.getEntity().getWorld().spawnParticle(Particle.PORTAL, le.getLocation(), 30, 0.6,0.6,0.6, 0.1);
            }
        }
    }

    // ===== Cancelación de proyectil =====

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBossHitByProjectile(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        if (!isBoss(le)) return;
        // Only hits whose direct damager is a projectile qualify here. Melee hits reach only the
        // blink handler.
        if (!(e.getDamager() instanceof Projectile proj)) return;

        Rarity r = rarityOf(le);
        double cancelChance = switch (r) {
            case COMMON -> 0.10;
            case UNCOMMON -> 0.18;
            case RARE -> 0.26;
            case EPIC -> 0.35;
            case MYTHIC -> 0.45;
        };

        long now = System.currentTimeMillis();
        long last = projCd.getOrDefault(le.getUniqueId(), 0L);
        // Uses its own 2.5 s cooldown, separate from the blink timer, and stamps it only when the
        // roll succeeds.
        if (now - last < PROJ_COOLDOWN_MS) return;

        if (ThreadLocalRandom.current().nextDouble() < cancelChance) {
            // Cancelling drops this hit's damage. If the shooter is an entity, the projectile is
            // then aimed back at it at speed 1.2, along the unit vector from the boss to the
            // shooter.
            e.setCancelled(true);
            projCd.put(le.getUniqueId(), now);
            le.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, le.getLocation().add(0,1.2,0), 16, .4,.4,.4, .02);
            le.getWorld().playSound(le.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1f, 1.4f);

            // reflexión sencilla: “rebota” el proyectil hacia el shooter (si lo hay)
            if (proj.getShooter() instanceof Entity shooter) {
                Vector dir = shooter.getLocation().toVector().subtract(le.getLocation().toVector()).normalize();
                proj.setVelocity(dir.multiply(1.2));
            }
        }
    }

    // ===== Rage por umbral de vida =====

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossDamagedAny(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        if (!isBoss(le)) return;

        // Max health falls back to 20 when the entity has no max-health attribute.
        double max = le.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null
                ? le.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue() : 20.0;
        // Health after this hit is worked out from the final damage, since MONITOR runs once the
        // amount is settled. Example: a max of 40 gives a threshold of 14, and at 20 health an
        // 8-damage hit leaves 12, which triggers rage.
        double after = Math.max(0, le.getHealth() - e.getFinalDamage());
        if (after <= max * 0.35) { // a <35% vida
            long now = System.currentTimeMillis();
            long last = rageCd.getOrDefault(le.getUniqueId(), 0L);
            // Rage can repeat every 12 s for as long as the boss stays under the threshold.
            if (now - last < RAGE_COOLDOWN_MS) return;
            rageCd.put(le.getUniqueId(), now);
            triggerRage(le);
        }
    }

    private void triggerRage(LivingEntity le) {
        // Durations are in ticks (120 = 6 s, 100 = 5 s), and amplifier 1 means level II.
        le.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 20*6, 1, true, true, true));
        le.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 20*5, 1, true, true, true));
        le.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20*6, 1, true, true, true));
        le.getWorld().playSound(le.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.6f, 1.6f);
        le.getWorld().spawnParticle(Particle.SONIC_BOOM, le.getLocation().add(0,1,0), 1, .0,.0,.0, .0);
        // breve “push” a jugadores cercanos
        for (Player p : le.getWorld().getPlayers()) {
            // 36 is 6 squared, so only players within 6 blocks in the boss's world are pushed. The
            // horizontal direction is scaled to 0.7, and the vertical part is then fixed at 0.25.
            if (p.getLocation().distanceSquared(le.getLocation()) <= 36) {
                Vector push = p.getLocation().toVector().subtract(le.getLocation().toVector())
                        .normalize().multiply(0.7).setY(0.25);
                p.setVelocity(push);
            }
        }
    }

    // ===== Blink táctico =====

    private boolean doBlink(LivingEntity le, int min, int max) {
        Location base = le.getLocation();
        World w = base.getWorld();
        boolean isNether = w.getEnvironment() == World.Environment.NETHER;

        // In the Nether the search stays between y 16 and y 118. Elsewhere it stays 2 blocks
        // inside the world's height limits.
        int maxY = isNether ? Math.min(118, w.getMaxHeight() - 2) : (w.getMaxHeight() - 2);
        int minY = Math.max(w.getMinHeight() + 2, isNether ? 16 : (w.getMinHeight() + 2));

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Makes up to 20 random column picks. dx and dz each lie in [-max, max], and their
        // Manhattan distance must reach min. With 6 and 9, dx 3 and dz 2 sum to 5, so that pick is
        // rejected.
        for (int tries = 0; tries < 20; tries++) {
            int dx = rnd.nextInt(-max, max+1);
            int dz = rnd.nextInt(-max, max+1);
            if (Math.abs(dx) + Math.abs(dz) < min) continue;

            int x = base.getBlockX() + dx;
            int z = base.getBlockZ() + dz;
            // The scan starts up to 6 blocks above the boss and walks down, so the highest open
            // spot in a column is taken first.
            int startY = Math.min(maxY, base.getBlockY() + 6);

            for (int y = startY; y >= minY; y--) {
                Material air1 = w.getBlockAt(x, y, z).getType();
                Material air2 = w.getBlockAt(x, y+1, z).getType();
                Material floor = w.getBlockAt(x, y-1, z).getType();
                // A valid spot needs two air blocks for the body and a floor below that passes
                // isGoodFloor.
                if (air1.isAir() && air2.isAir() && isGoodFloor(floor) && (!isNether || y < 119)) {
                    w.spawnParticle(Particle.SMOKE, le.getLocation(), 12, .4,.2,.4, .02);
                    // If the teleport is refused, the scan carries on lower in the same column and
                    // then in later tries. The method returns false when no try ends in a
                    // teleport.
                    boolean ok = le.teleport(new Location(w, x + 0.5, y, z + 0.5), PlayerTeleportEvent.TeleportCause.PLUGIN);
                    if (ok) {
                        w.spawnParticle(Particle.END_ROD, le.getLocation(), 20, .4,.5,.4, .01);
                        w.playSound(le.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.2f);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isGoodFloor(Material m) {
        // Non-solid blocks are rejected first, and the switch then excludes the listed hazard
        // blocks.
        if (!m.isSolid()) return false;
        return switch (m) {
            case LAVA, WATER, FIRE, SOUL_FIRE, CAMPFIRE, SOUL_CAMPFIRE, CACTUS, MAGMA_BLOCK -> false;
            default -> true;
        };
    }
}
