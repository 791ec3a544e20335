/*
 * Turns a share of spawning wither skeletons into a tagged variant that moves faster and, on each
 * hit it lands, withers its victim and throws it up and away. The static register call builds the
 * one shared instance and reads tuning values from the first config section it finds. It then
 * registers that instance with the registry for wither skeletons at the configured chance. Spawn
 * decoration tags the mob, and the damage hook acts only for attackers whose tag the utility's
 * variant check recognises, so plain wither skeletons are ignored.
 */
package Draratec.theosis.variants;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class VariantWS_BlightKnight implements VariantHandler {
    /**
     * Shared instance, set by register and null until register runs.
     */
    public static VariantWS_BlightKnight H;

    private static final String ID = "wither_skeleton.blight_knight";
    private final VariantUtil u;
    private final org.bukkit.plugin.Plugin plugin;

    // Config
    private double  chance          = 0.08; // 8%
    private int     witherSeconds   = 3;
    private int     witherAmpl      = 1;    // Wither II
    private double  knockupY        = 1.0;
    private double  pushHorizontal  = 0.5; // empujón adicional al impacto

    private VariantVisuals visuals;
    public void attachVisuals(VariantVisuals v){ this.visuals = v; }
    private VariantWS_BlightKnight(VariantUtil u, org.bukkit.plugin.Plugin plugin){ this.u=u; this.plugin=plugin; }

    public static void register(VariantRegistry reg, VariantUtil u, org.bukkit.plugin.Plugin plugin){
        H = new VariantWS_BlightKnight(u, plugin);

        // The "wither_skeleton.blight_knight" section is tried first, and "variants.blight_knight"
        // is read only when it is absent; with neither, the field defaults stay.
        var cfg = plugin.getConfig().getConfigurationSection("wither_skeleton.blight_knight");
        // fallback si aun no lo mueves
        if (cfg == null) cfg = plugin.getConfig().getConfigurationSection("variants.blight_knight");

        if (cfg != null) {
            H.chance        = cfg.getDouble("chance", H.chance);
            H.witherSeconds = cfg.getInt("wither_seconds", H.witherSeconds);
            // Negative amplifiers are clamped to 0 (Wither I). Seconds are not clamped, and a
            // value of zero or less makes onDamage skip the effect.
            H.witherAmpl    = Math.max(0, cfg.getInt("wither_ampl", H.witherAmpl));
            H.knockupY      = cfg.getDouble("knockup_y", H.knockupY);
            H.pushHorizontal= cfg.getDouble("push_horizontal", H.pushHorizontal);
        }
        // Registration comes after the config is read, so the registry receives the configured
        // chance rather than the default.
        reg.register(EntityType.WITHER_SKELETON, H.chance, H);
    }

    @Override public String id(){ return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e){
        if (!(mob instanceof WitherSkeleton ws)) return;
        u.tagVariant(ws, ID);

        // buff muy fácil de ver (velocidad leve). Ajusta a tu gusto.
        var sp = ws.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        // Scales the current base value, so a base of 0.25 becomes about 0.2875; nothing happens
        // if the mob has no speed attribute.
        if (sp != null) sp.setBaseValue(sp.getBaseValue() * 1.15);

        // spooky visual
        ws.getWorld().spawnParticle(Particle.SOUL, ws.getLocation(), 12, 0.4,0.4,0.4, 0.02);
        ws.getWorld().playSound(ws.getLocation(), Sound.ENTITY_WITHER_SKELETON_AMBIENT, SoundCategory.HOSTILE, 0.8f, 0.8f);
    }

    @Override
    public void onDamage(EntityDamageByEntityEvent e){
        if (!(e.getDamager() instanceof WitherSkeleton ws)) return;
        if (!u.isVariant(ws, ID)) return;
        if (!(e.getEntity() instanceof LivingEntity le)) return;

        // 1) Wither
        if (witherSeconds > 0) {
            // Duration is in ticks at 20 per second, so 3 seconds gives 60 ticks; the amplifier is
            // zero-based, so 1 means Wither II.
            le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherSeconds*20, witherAmpl, true, true, true));
        }

        // 2) Empujón con subida
        Vector dir = le.getLocation().toVector().subtract(ws.getLocation().toVector()).normalize();
        Vector vel = le.getVelocity();
        vel.setX(dir.getX() * pushHorizontal);
        vel.setZ(dir.getZ() * pushHorizontal);
        // The existing X and Z are replaced by the push, and Y is overwritten rather than added
        // to. With push 0.5 and a victim due east, X is 0.5 and Z is 0. A knockup_y of 0.3 still
        // lifts by 0.6, while 1.0 lifts by 1.0.
        vel.setY(Math.max(0.6, knockupY)); // sube siempre al menos un poco
        le.setVelocity(vel);

        // 3) FX/SFX
        ws.getWorld().playSound(ws.getLocation(), Sound.ENTITY_WITHER_SKELETON_STEP, SoundCategory.HOSTILE, 1f, 0.6f);
        ws.getWorld().spawnParticle(Particle.SWEEP_ATTACK, le.getLocation().add(0,1,0), 6, 0.2,0.2,0.2, 0.01);
    }
}
