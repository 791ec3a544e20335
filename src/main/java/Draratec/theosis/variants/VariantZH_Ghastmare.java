/*
 * Makes a share of zombie horses into a fast variant with a long follow range that bites its
 * target up close. register reads the "variants.ghastmare" section when present and then registers
 * at the resulting chance. tick checks the tag, then deals bite damage when the target is within
 * 2.2 blocks and the per-mob cooldown allows.
 */
package Draratec.theosis.variants;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ZombieHorse;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.Plugin;

public final class VariantZH_Ghastmare implements VariantHandler {
    public static VariantZH_Ghastmare H;

    private static final String ID = "zombie_horse.ghastmare";
    private final VariantUtil u;
    private final Plugin plugin;

    private double chance = 0.60;           // 60%
    private double biteDamage = 3.0;        // 1.5 ❤ por mordida
    /**
     * The default is 900 ms; when the config section exists, it is replaced by bite_cd_seconds
     * times 1000, which is 1000 ms if the key is absent.
     */
    private long biteCdMs = 900;            // entre mordidas
    private VariantZH_Ghastmare(VariantUtil u, Plugin plugin){ this.u=u; this.plugin=plugin; }

    public static void register(VariantRegistry reg, VariantUtil u, Plugin plugin){
        H = new VariantZH_Ghastmare(u, plugin);

        var cfg = plugin.getConfig().getConfigurationSection("variants.ghastmare");
        if (cfg != null){
            H.chance       = cfg.getDouble("chance", H.chance);
            H.biteDamage   = cfg.getDouble("bite_damage", H.biteDamage);
            H.biteCdMs     = 1000L * cfg.getInt("bite_cd_seconds", 1);
        }

        reg.register(EntityType.ZOMBIE_HORSE, H.chance, H);
    }

    @Override public String id(){ return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e){
        if (!(mob instanceof ZombieHorse h)) return;
        u.tagVariant(h, ID);

        // Velocidad
        u.multSpeed(h, 1.6);

        // IA
        var FR = h.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
        // Raises the follow range to at least 40 and never lowers a higher base.
        if (FR != null) FR.setBaseValue(Math.max(FR.getBaseValue(), 40));
    }

    @Override
    public void tick(LivingEntity mob, long nowMs){
        if (!(mob instanceof ZombieHorse h)) return;
        if (!u.isVariant(h, ID)) return;

        var t = h.getTarget();
        // A null or non-living target ends the tick.
        if (!(t instanceof LivingEntity le)) return;

        // Mordisco al estar cerca
        if (h.getLocation().distanceSquared(le.getLocation()) <= 2.2*2.2
                && u.cdReady(h, nowMs, biteCdMs)) {
            // Passing the horse as the source makes it the damager of record.
            le.damage(biteDamage, h);
            h.getWorld().playSound(h.getLocation(), Sound.ENTITY_HORSE_BREATHE, SoundCategory.HOSTILE, 1f, 0.5f);
        }

    }
}
