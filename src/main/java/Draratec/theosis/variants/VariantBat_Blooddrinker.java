/*
 * Makes some bats blood drinkers. register reads the config and adds the handler to the registry
 * for bats, and decorateOnSpawn only tags the bat. Each tick on a tagged bat finds the nearest
 * valid, living player within aggroRadius and nudges the bat toward them. Once that player is
 * within 1.7 blocks and the cooldown allows, tick damages the player and heals the bat.
 */
package Draratec.theosis.variants;

import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public final class VariantBat_Blooddrinker implements VariantHandler {

    public static VariantBat_Blooddrinker H;
    private static final String ID = "bat.blooddrinker";

    private final VariantUtil u;
    private final Plugin plugin;

    private double chance = 0.10;
    private double biteDamage = 1.5;
    private double healOnHit = 2.0;    // 1 corazón
    private double aggroRadius = 8.0;
    private long   biteCdMs = 800L;

    private VariantBat_Blooddrinker(VariantUtil util, Plugin plugin) {
        this.u = util; this.plugin = plugin;
    }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantBat_Blooddrinker(util, plugin);
        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("variants.blooddrinker");
        if (cfg != null) {
            H.chance = cfg.getDouble("chance", H.chance);
            H.biteDamage = cfg.getDouble("bite_damage", H.biteDamage);
            H.healOnHit = cfg.getDouble("heal_on_hit", H.healOnHit);
            H.aggroRadius = cfg.getDouble("aggro_radius", H.aggroRadius);
            // The cooldown is given in whole seconds and defaults to 1 when the key is absent, so
            // any config section yields 1000 ms instead of the 800 ms field default;
            // bite_cd_seconds 2 gives 2000 ms.
            H.biteCdMs = 1000L * cfg.getInt("bite_cd_seconds", 1);
        }
        reg.register(EntityType.BAT, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity e, CreatureSpawnEvent ev) {
        if (!(e instanceof Bat b)) return;
        u.tagVariant(b, ID);
    }

    @Override
    public void tick(LivingEntity self, long now) {
        if (!(self instanceof Bat b) || !u.isVariant(b, ID)) return;

        // best holds a squared distance, so nearest players are compared without taking a square
        // root.
        Player nearest = null; double best = Double.MAX_VALUE;
        for (Entity ent : b.getNearbyEntities(aggroRadius, aggroRadius, aggroRadius)) {
            if (!(ent instanceof Player p) || p.isDead() || !p.isValid()) continue;
            double d2 = p.getLocation().distanceSquared(b.getLocation());
            if (d2 < best) { best = d2; nearest = p; }
        }
        if (nearest == null) return;

        // “Acercarse” leve
        Vector dir = nearest.getLocation().toVector().subtract(b.getLocation().toVector()).normalize().multiply(0.25);
        // Vertical speed is clamped to ±0.2: a player straight above gives 0.25 upward, which is
        // cut to 0.2, while horizontal movement keeps its 0.25 scale.
        dir.setY(Math.max(-0.2, Math.min(0.2, dir.getY())));
        b.setVelocity(dir);

        // Chupar sangre si está cerca
        if (best <= (1.7*1.7) && u.cdReady(b, now, biteCdMs)) {
            // The limit is 1.7 squared, 2.89, because best is a squared distance; the bite also
            // has to pass the cdReady cooldown with biteCdMs.
            nearest.damage(biteDamage, b);
            // Healing is capped at max health, so a bat at 5 of 6 health that heals 2 ends at 6.
            b.setHealth(Math.min(b.getMaxHealth(), b.getHealth() + healOnHit));
            b.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, nearest.getLocation(), 10, 0.2,0.2,0.2, 0.01);
        }
    }
}
