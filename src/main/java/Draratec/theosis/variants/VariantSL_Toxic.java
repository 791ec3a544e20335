/*
 * Turns tagged slimes into a poison variant. decorateOnSpawn tags the slime and raises its speed
 * and follow range. tick drops a poison cloud each time the trail cooldown elapses, and onDeath
 * spawns cave spiders; slimes larger than size 1 also leave two tagged size-1 children.
 * onSlimeSplit cancels the vanilla split for tagged slimes while splitting is enabled, so the
 * death path is the only source of offspring. The constructor loads settings from the
 * variants.slime.toxic config section and registers the instance as an event listener, and
 * register hands the instance and its chance to the registry.
 */
package Draratec.theosis.variants;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Slime.Toxic: Toxic Slime
 *
 * - Chance: 80%
 * - Poison trail: every 2s, spawns an AreaEffectCloud with Poison 3s under the slime.
 * - Infested split: on death, splits into 1-2 Cave Spiders (poison 5s).
 *   Also disables vanilla slime split to prevent regular slime children.
 */
public final class VariantSL_Toxic implements VariantHandler, Listener {
    public static VariantSL_Toxic H;

    private static final String ID = "slime.toxic";

    private final VariantUtil u;
    private final Plugin plugin;
    private VariantVisuals visuals;
    public void attachVisuals(VariantVisuals v) { this.visuals = v; }

    // ===== Config (YAML) =====
    private double chance = 0.80;

    private boolean trailEnabled = true;
    /**
     * Clamped to at least 1 second in tick, so 0 or a negative value gives a 1000 ms cooldown.
     */
    private int trailIntervalSec = 2;
    /**
     * Converted to ticks as seconds*20 with a floor of 20, so 3 gives a 60-tick cloud and poison,
     * and 0 still gives 20 ticks.
     */
    private int trailPoisonSec = 3;
    private double trailRadius = 1.2;

    private boolean splitEnabled = true;
    /**
     * splitMin and splitMax may be given in either order; onDeath normalises them before rolling
     * the spider count.
     */
    private int splitMin = 1;
    private int splitMax = 2;
    private int splitPoisonSec = 5;

    private VariantSL_Toxic(VariantUtil util, Plugin plugin) {
        this.u = util;
        this.plugin = plugin;

        // A missing section leaves the field defaults in place, and each getter falls back to the
        // current field value, so partial YAML overrides only the keys it names.
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("variants.slime.toxic");
        if (root != null) {
            chance = root.getDouble("chance", chance);

            ConfigurationSection trail = root.getConfigurationSection("trail");
            if (trail != null) {
                trailEnabled = trail.getBoolean("enabled", trailEnabled);
                trailIntervalSec = trail.getInt("interval_seconds", trailIntervalSec);
                trailPoisonSec = trail.getInt("poison_seconds", trailPoisonSec);
                trailRadius = trail.getDouble("radius", trailRadius);
            }

            ConfigurationSection split = root.getConfigurationSection("infested_split");
            if (split != null) {
                splitEnabled = split.getBoolean("enabled", splitEnabled);
                ConfigurationSection cs = split.getConfigurationSection("cave_spiders");
                if (cs != null) {
                    splitMin = cs.getInt("min", splitMin);
                    splitMax = cs.getInt("max", splitMax);
                    splitPoisonSec = cs.getInt("poison_seconds", splitPoisonSec);
                }
            }
        }

        // onSlimeSplit is the only @EventHandler here, and this registration is what lets it
        // receive SlimeSplitEvent.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        // The constructor must run before the chance is read, because the config may override the
        // 0.80 default.
        H = new VariantSL_Toxic(util, plugin);
        reg.register(EntityType.SLIME, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Slime s)) return;
        u.tagVariant(s, ID);
        // mild speed boost to feel "lively"
        u.multSpeed(s, 1.15);
        // aggro range raised to at least 24 blocks
        AttributeInstance fr = s.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
        // Math.max only ever raises the range, so a slime already above 24 blocks keeps its value.
        if (fr != null) fr.setBaseValue(Math.max(fr.getBaseValue(), 24.0));
    }

    @Override
    public void tick(LivingEntity mob, long nowMs) {
        if (!(mob instanceof Slime s) || !u.isVariant(s, ID)) return;

        // The interval goes to cdReady in milliseconds; the default 2 seconds becomes 2000 ms.
        if (trailEnabled && u.cdReady(s, nowMs, Math.max(1, trailIntervalSec) * 1000L)) {
            spawnPoisonTrail(s);
            if (visuals != null) visuals.onAbility(s, ID);
        }
    }

    @Override
    public void onDeath(EntityDeathEvent e) {
        if (!(e.getEntity() instanceof Slime s) || !u.isVariant(s, ID)) return;
        if (!splitEnabled) return;

        // Spawn Cave Spiders instead of normal slime babies
        int nSpiders = ThreadLocalRandom.current().nextInt(
                Math.min(Math.max(1, splitMin), Math.max(splitMin, splitMax)),
                Math.max(splitMin, splitMax) + 1);
        // The upper bound is max(splitMin, splitMax) + 1, and the lower bound never exceeds
        // max(splitMin, splitMax), so nextInt never gets an empty range. The defaults 1 and 2 give
        // nextInt(1, 3), which is 1 or 2 spiders. min 0 and max 0 give nextInt(0, 1), which is
        // none. A min above max yields exactly min.
        for (int i = 0; i < nSpiders; i++) {
            // Spawn points are spread evenly on a 0.9-block circle around the dead slime.
            Vector off = ring(i, nSpiders, 0.9);
            Location loc = s.getLocation().add(off);
            CaveSpider cs = (CaveSpider) s.getWorld().spawnEntity(loc, EntityType.CAVE_SPIDER);
            // short poison on the spawned spider
            cs.addPotionEffect(new PotionEffect(PotionEffectType.POISON, splitPoisonSec * 20, 0, true, true, true));
            s.getWorld().spawnParticle(Particle.FALLING_NECTAR, loc, 8, 0.2, 0.2, 0.2, 0.01);
        }
        // Larger slimes also leave toxic slime children, since vanilla split is cancelled
        if (s.getSize() > 1) {
            // two weak, smallest-size toxic slime children (never trigger slime split)
            spawnToxicChildSlime(s, 2);
        }
        if (visuals != null) visuals.onAbility(s, ID);
    }

    /**
     * ignoreCancelled skips splits that another listener has already cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSlimeSplit(SlimeSplitEvent e) {
        if (!(e.getEntity() instanceof Slime s) || !u.isVariant(s, ID)) return;
        // With splitting disabled, the vanilla split goes ahead and onDeath returns early, so the
        // slime yields vanilla children and no spiders.
        if (!splitEnabled) return;
        // Prevent vanilla slime children - we handle on death via spiders
        e.setCancelled(true);
    }

    // ===== Helpers =====

    private void spawnToxicChildSlime(Slime parent, int count) {
        for (int i = 0; i < count; i++) {
            Vector off = ring(i, count, 0.7);
            Location loc = parent.getLocation().add(off);
            Slime child = (Slime) parent.getWorld().spawnEntity(loc, EntityType.SLIME);
            child.setSize(1);         // smallest size, no child split
            // Tagging lets the isVariant checks in tick and onDeath accept the child. At size 1
            // the getSize() > 1 branch is skipped, so its death can produce spiders but no further
            // slimes.
            u.tagVariant(child, ID);
            // Make it weak by limiting health to 8 HP
            if (child.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null) {
                // Max health is set before setHealth so that 8.0 does not exceed the current
                // maximum.
                child.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(8.0);
            }
            child.setHealth(8.0);
            u.multSpeed(child, 1.10);
            // small initial trail
            spawnPoisonTrail(child);
        }
    }

    private void spawnPoisonTrail(Slime s) {
        // The cloud's lifetime and the poison it applies share durTicks, so both end together.
        int durTicks = Math.max(20, trailPoisonSec * 20);
        // AEC spawned just above the slime's feet, fixed radius (no growth or shrink on use)
        AreaEffectCloud aec = (AreaEffectCloud) s.getWorld().spawnEntity(
                s.getLocation().add(0, 0.1, 0), EntityType.AREA_EFFECT_CLOUD);
        aec.setDuration(durTicks);
        aec.setRadius((float) trailRadius);
        aec.setRadiusOnUse(0f);
        aec.setRadiusPerTick(0f);
        aec.setParticle(Particle.FALLING_NECTAR);
        aec.addCustomEffect(new PotionEffect(PotionEffectType.POISON, durTicks, 0, true, true, true), true);
        // Each entity inside is re-poisoned at most once per 20 ticks, which is one second.
        aec.setReapplicationDelay(20);
        // The slime is recorded as the cloud's source.
        aec.setSource(s);
        // gentle sound for juice
        s.getWorld().playSound(s.getLocation(), Sound.ENTITY_SLIME_SQUISH_SMALL, SoundCategory.HOSTILE, 0.6f, 0.9f);
    }

    private Vector ring(int i, int n, double r) {
        // The angle is i/n of a full turn. With n = 2 and r = 0.7, i = 0 gives (0.7, 0, 0) and i =
        // 1 gives (-0.7, 0, ~0), which are opposite sides of the parent. y stays 0, so every point
        // shares the entity's height.
        double a = (double) i / Math.max(1, n) * Math.PI * 2.0;
        return new Vector(Math.cos(a) * r, 0, Math.sin(a) * r);
    }
}
