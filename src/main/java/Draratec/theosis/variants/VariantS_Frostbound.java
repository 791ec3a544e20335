/*
 * Turns some Strays into a cold-themed variant. register builds the singleton H, copies overrides
 * from the "variants.frostbound" config section over the field defaults, and registers H for STRAY
 * with its chance, so it must run before the other methods are used. decorateOnSpawn tags a
 * qualifying stray and raises its health and follow range. onDamage applies debuffs when that
 * tagged stray's arrows or snowballs hit a living entity. tick pulses a slowing aura on nearby
 * players and throws snowballs at the nearest visible one, with each action gated by util.cdReady.
 */
package Draratec.theosis.variants;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Stray;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Stray: "The Frostbound" — cold-controller variant.
 *
 * Gameplay:
 *  - Spawn tagging + small HP bump, colder particles on spawn.
 *  - Passive aura: players within N blocks get Slowness + Wither (short duration).
 *  - Arrow on-hit: Slowness + Mining Fatigue + Wither + spawn cold puffs.
 *  - Snowball barrage: occasionally fires snowballs that apply Slow + Wither.
 *  - No Invisibility — strictly aura + volleys, clipped by cooldowns.
 */
public final class VariantS_Frostbound implements VariantHandler {

    /**
     * Set only by register, so it is null until then; each register call replaces it with a new
     * instance.
     */
    public static VariantS_Frostbound H; // static singleton for registration
    private static final String ID = "skeleton.frostbound";
    private final VariantUtil util;
    private final Plugin plugin;

    // --- Config ---
    private double chance        = 0.80;
    /**
     * When true, strays spawned outside the isNight window are never tagged, so onDamage and tick
     * ignore them too.
     */
    private boolean requireNight = true;

    /**
     * Added to the base max health on spawn; a base of 20 becomes 28.
     */
    private int bonusHealth      = 8;

    // Arrow debuffs
    private int arrowSlowTicks   = 80;  private int arrowSlowAmpl   = 3; // base slow
    private int arrowFatigueTicks= 60;  private int arrowFatigueAmpl= 1;
    private int arrowWitherTicks = 60;  private int arrowWitherAmpl = 1;

    // Aura
    private double auraRadius    = 6.0;
    private int auraSlowTicks    = 30;  private int auraSlowAmpl    = 1; // weak
    private int auraWitherTicks  = 20;  // short
    /**
     * Milliseconds between aura pulses for one stray, passed to util.cdReady.
     */
    private long auraCdMs        = 1500; // anti-spam between aura pulses

    // Snowball barrage
    private long snowballCdMs      = 7000; // cd per volley
    private int  snowballSlowTicks = 60;   private int snowballSlowAmpl = 2;
    private int  snowballWitherTicks=40;   private int snowballWitherAmpl=1;
    /**
     * Multiplies a unit direction vector, so the snowball's launch speed equals this value in
     * blocks per tick.
     */
    private double snowballSpeed   = 1.2;  // ~ projectile speed multiplier

    /**
     * Private, so register is the only way to build an instance.
     */
    private VariantS_Frostbound(VariantUtil util, Plugin plugin) {
        this.util = util;
        this.plugin = plugin;
    }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantS_Frostbound(util, plugin);

        // If the section is missing, every field keeps its default.
        var cfg = plugin.getConfig().getConfigurationSection("variants.frostbound");
        if (cfg != null) {
            H.chance        = cfg.getDouble ("chance", H.chance);
            H.requireNight  = cfg.getBoolean("require_night", H.requireNight);

            H.bonusHealth   = cfg.getInt("bonus_health", H.bonusHealth);

            H.arrowSlowTicks   = cfg.getInt("arrow_slow_ticks", H.arrowSlowTicks);
            // Amplifiers are clamped to at least 0, but durations are not; a duration of 0 or less
            // makes applyColdDebuffs skip that effect.
            H.arrowSlowAmpl    = Math.max(0, cfg.getInt("arrow_slow_ampl", H.arrowSlowAmpl));
            H.arrowFatigueTicks= cfg.getInt("arrow_fatigue_ticks", H.arrowFatigueTicks);
            H.arrowFatigueAmpl = Math.max(0, cfg.getInt("arrow_fatigue_ampl", H.arrowFatigueAmpl));
            H.arrowWitherTicks = cfg.getInt("arrow_wither_ticks", H.arrowWitherTicks);
            H.arrowWitherAmpl  = Math.max(0, cfg.getInt("arrow_wither_ampl", H.arrowWitherAmpl));

            H.auraRadius       = cfg.getDouble("aura_radius", H.auraRadius);
            H.auraSlowTicks    = cfg.getInt("aura_slow_ticks", H.auraSlowTicks);
            H.auraSlowAmpl     = Math.max(0, cfg.getInt("aura_slow_ampl", H.auraSlowAmpl));
            H.auraWitherTicks  = cfg.getInt("aura_wither_ticks", H.auraWitherTicks);
            // The key is in whole seconds, and the default passed in is 1500/1000 = 1. With the
            // key absent this gives 1000 ms, not 1500. Values of 0 or below are floored to 200 ms.
            H.auraCdMs         = Math.max(200, 1000L * cfg.getInt("aura_cd_seconds", (int)(H.auraCdMs/1000)));

            // The default 7000 ms round-trips exactly through 7 seconds; the result is floored at
            // 1000 ms.
            H.snowballCdMs      = Math.max(1000, 1000L * cfg.getInt("snowball_cd_seconds", (int)(H.snowballCdMs/1000)));
            H.snowballSlowTicks = cfg.getInt("snowball_slow_ticks", H.snowballSlowTicks);
            H.snowballSlowAmpl  = Math.max(0, cfg.getInt("snowball_slow_ampl", H.snowballSlowAmpl));
            H.snowballWitherTicks = cfg.getInt("snowball_wither_ticks", H.snowballWitherTicks);
            H.snowballWitherAmpl  = Math.max(0, cfg.getInt("snowball_wither_ampl", H.snowballWitherAmpl));
            H.snowballSpeed     = cfg.getDouble("snowball_speed", H.snowballSpeed);
        }

        // Registered after the config is read, so a configured chance replaces the 0.80 default.
        reg.register(EntityType.STRAY, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Stray s)) return;
        World w = s.getWorld();
        if (requireNight && !isNight(w)) return;

        // Tagging comes first, because onDamage and tick act only on strays that util.isVariant
        // recognizes by this ID.
        util.tagVariant(s, ID);

        var max = s.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        // Health is set to the new base value rather than the attribute's modified total, so the
        // stray starts at its raised base.
        if (max != null) { max.setBaseValue(max.getBaseValue() + bonusHealth); s.setHealth(max.getBaseValue()); }

        var fr = s.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
        // Raises the follow range to at least 40 and never lowers a larger one.
        if (fr != null) fr.setBaseValue(Math.max(fr.getBaseValue(), 40.0));

        // theme: snowflakes + ice tone
        w.spawnParticle(Particle.SNOWFLAKE, s.getLocation(), 30, 0.6, 0.6, 0.6, 0.02);
        w.playSound(s.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.HOSTILE, 0.7f, 0.8f);
    }

    @Override
    public void onDamage(EntityDamageByEntityEvent e) {
        // Handles the case where the damager is an arrow shot by a tagged Frostbound; the return
        // at the end keeps it out of the snowball branch.
        if (e.getDamager() instanceof org.bukkit.entity.Arrow a &&
                a.getShooter() instanceof Stray s && util.isVariant(s, ID)) {
            if (!(e.getEntity() instanceof LivingEntity le)) return;
            // The arrow branch is the only one that applies Mining Fatigue.
            applyColdDebuffs(le, arrowSlowTicks, arrowSlowAmpl, arrowFatigueTicks, arrowFatigueAmpl, arrowWitherTicks, arrowWitherAmpl);
            s.getWorld().spawnParticle(Particle.SNOWFLAKE, le.getLocation(), 18, 0.3, 0.3, 0.3, 0.02);
            return;
        }

        // snowball hits apply cold too (for projectiles launched by Frostbound)
        if (e.getDamager() instanceof org.bukkit.entity.Snowball sb) {
            var shooter = sb.getShooter();
            // Snowballs from other shooters, or from untagged strays, cause no effect.
            if (!(shooter instanceof Stray s) || !util.isVariant(s, ID)) return;
            if (!(e.getEntity() instanceof LivingEntity le)) return;

            // The fatigue duration is 0, so this call adds only Slowness and Wither.
            applyColdDebuffs(le,
                    snowballSlowTicks, snowballSlowAmpl,
                    0, 0,
                    snowballWitherTicks, snowballWitherAmpl);

            // little fx bite
            s.getWorld().playSound(le.getLocation(), Sound.BLOCK_GLASS_BREAK, SoundCategory.HOSTILE, 0.6f, 1.6f);
        }
    }

    @Override
    public void tick(LivingEntity mob, long nowMs) {
        if (!(mob instanceof Stray s)) return;
        // Skips untagged strays, so strays spawned by day under requireNight never get the aura or
        // the snowballs.
        if (!util.isVariant(s, ID)) return;

        // 1) Passive chill aura (nearby players)
        if (util.cdReady(s, nowMs, auraCdMs)) {
            for (var ent : s.getNearbyEntities(auraRadius, auraRadius, auraRadius)) {
                if (!(ent instanceof Player p)) continue;
                if (p.isDead() || !p.isValid() || p.getGameMode()==GameMode.SPECTATOR) continue;
                // A Wither amplifier of 0 is level I, weaker than the arrow's level II.
                applyColdDebuffs(p, auraSlowTicks, auraSlowAmpl, 0, 0, auraWitherTicks, 0);
                s.getWorld().spawnParticle(Particle.SNOWFLAKE, p.getLocation().add(0,0.5,0), 8, 0.3,0.3,0.3, 0.02);
            }
        }

        // 2) Snowball barrage at the nearest visible player within 16 blocks
        if (util.cdReady(s, nowMs, snowballCdMs)) {
            // The radius of 16 is fixed and not read from the config.
            Player target = findNearestPlayer(s, 16.0);
            // Without line of sight, nothing is thrown on this pass.
            if (target != null && s.hasLineOfSight(target)) {
                Snowball ball = s.launchProjectile(Snowball.class);
                // aim and tweak speed
                var vel = target.getEyeLocation().toVector()
                        .subtract(s.getEyeLocation().toVector())
                        .normalize()
                        .multiply(snowballSpeed);
                // Replaces the launch velocity with an eye-to-eye aim scaled to snowballSpeed.
                ball.setVelocity(vel);
                s.getWorld().playSound(s.getLocation(), Sound.ENTITY_SNOWBALL_THROW, SoundCategory.HOSTILE, 1.0f, 0.6f);
                s.getWorld().spawnParticle(Particle.SNOWFLAKE, s.getEyeLocation(), 12, 0.2,0.2,0.2, 0.01);
            }
        }
    }

    // Helpers

    private Player findNearestPlayer(LivingEntity src, double radius) {
        Player best = null;
        // Starting at radius squared keeps only players strictly inside the sphere, even though
        // the search box is wider. With a radius of 16 the limit is 256, so a player at box corner
        // offset (16,16,16) has a squared distance of 768 and is ignored.
        double bestD2 = radius * radius;
        for (var e : src.getNearbyEntities(radius, radius, radius)) {
            if (!(e instanceof Player p)) continue;
            if (!p.isValid() || p.isDead() || p.getGameMode()==GameMode.SPECTATOR) continue;
            double d2 = p.getLocation().distanceSquared(src.getLocation());
            if (d2 < bestD2) { bestD2 = d2; best = p; }
        }
        return best;
    }

    private void applyColdDebuffs(LivingEntity le,
                                  int slowTicks, int slowAmpl,
                                  int fatigueTicks, int fatigueAmpl,
                                  int witherTicks, int witherAmpl) {
        // Each effect is created as ambient, with particles and an icon.
        if (slowTicks > 0)  le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowTicks, slowAmpl, true, true, true));
        if (fatigueTicks>0) le.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, fatigueTicks, fatigueAmpl, true, true, true));
        if (witherTicks > 0)le.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherTicks, witherAmpl, true, true, true));
    }

    /**
     * Reduces world time to the day cycle; 13000 to 23000 inclusive counts as night, so a time of
     * 37000 reduces to 13000 and qualifies.
     */
    private boolean isNight(World w) { long t=w.getTime()%24000L; return (t>=13000 && t<=23000); }
}
