/*
 * Turns some blazes into a poisoning variant. register reads the config, registers the handler for
 * blazes with the registry and as a Bukkit listener, and keeps the instance in H. onSpawn filters
 * spawns by reason and rolls them against chance, and decorateOnSpawn then tags the blaze.
 * onDamage recognises a tagged blaze, whether it hits directly or through a small fireball it
 * shot, and poisons the living victim through applyVenom. The plugin config must be loaded before
 * register runs, because the constructor and register each read it once.
 */
package Draratec.theosis.variants;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.SmallFireball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public final class VariantB_VenomBlaze implements VariantHandler, Listener {

    public static VariantB_VenomBlaze H;
    private static final String ID = "blaze.venomflame";

    private final VariantUtil u;
    private final Plugin plugin;

    private double chance = 0.06;
    private int poisonTicks = 100;
    private int poisonAmpl = 2;

    // Qué spawns se permiten (config)
    private final boolean allowSpawner;
    private final boolean allowCommand;
    private final boolean allowEgg;

    private VariantB_VenomBlaze(VariantUtil util, Plugin plugin) {
        this.u = util;
        this.plugin = plugin;

        ConfigurationSection root = plugin.getConfig().getConfigurationSection("variants");
        // All three flags are false when the variants section is missing, so onSpawn then returns
        // for every spawn reason.
        this.allowSpawner = (root != null) && root.getBoolean("allow_spawner", true);
        this.allowCommand = (root != null) && root.getBoolean("allow_command", false);
        this.allowEgg     = (root != null) && root.getBoolean("allow_egg", false);
    }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantB_VenomBlaze(util, plugin);

        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("variants.venomflame");
        if (cfg != null) {
            H.chance = cfg.getDouble("chance", H.chance);
            H.poisonTicks = cfg.getInt("poison_ticks", H.poisonTicks);
            // A negative amplifier from config is clamped to 0, so -1 becomes 0, which is poison
            // level I.
            H.poisonAmpl = Math.max(0, cfg.getInt("poison_ampl", H.poisonAmpl));
        }

        // This runs after the config override, so the registry gets the configured chance rather
        // than the 0.06 default.
        reg.register(EntityType.BLAZE, H.chance, H);
        Bukkit.getPluginManager().registerEvents(H, plugin);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity e, CreatureSpawnEvent ev) {
        // Non-blaze entities are ignored, so the handler can be given any living entity.
        if (!(e instanceof Blaze b)) return;
        u.tagVariant(b, ID);
        b.getWorld().spawnParticle(Particle.WITCH, b.getLocation(), 18, 0.5, 0.5, 0.5, 0.01);
        b.getWorld().playSound(b.getLocation(), Sound.ENTITY_WITCH_AMBIENT,
                SoundCategory.HOSTILE, 0.6f, 1.2f);
    }

    /** Evita decorar chunk-load; decora si pasa tu config por fuente. */
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent ev) {
        if (!(ev.getEntity() instanceof Blaze b)) return;

        // Skipping blazes that are already tagged keeps a blaze decorated by another path from
        // getting the tag, particles and sound twice.
        if (u.isVariant(b, ID)) return; // ya decorado

        switch (ev.getSpawnReason()) {
            case SPAWNER -> { if (!allowSpawner) return; }
            case COMMAND -> { if (!allowCommand) return; }
            case SPAWNER_EGG, DISPENSE_EGG -> { if (!allowEgg) return; }
            // Any reason not listed, natural spawns included, ends here without decoration.
            default -> { return; }
        }

        // nextDouble lies in [0,1), so with chance 0.06 about 6 in 100 eligible spawns are
        // decorated, and a chance of 1 or more decorates every one.
        if (ThreadLocalRandom.current().nextDouble() <= chance) {
            decorateOnSpawn(b, ev);
        }
    }

    @EventHandler
    @Override
    public void onDamage(EntityDamageByEntityEvent ev) {
        // MELEE directo del blaze
        if (ev.getDamager() instanceof Blaze src && u.isVariant(src, ID)) {
            if (ev.getEntity() instanceof LivingEntity tgt) {
                applyVenom(tgt);
            }
            // Returning here keeps a melee hit from also being checked by the fireball branch.
            return;
        }
        // RANGED: bola de fuego pequeña
        if (ev.getDamager() instanceof SmallFireball sf) {
            ProjectileSource shooter = sf.getShooter();
            if (shooter instanceof Blaze src2 && u.isVariant(src2, ID)) {
                if (ev.getEntity() instanceof LivingEntity tgt) {
                    applyVenom(tgt);
                    // evita quemar: apaga el fuego del objetivo
                    tgt.setFireTicks(0);
                    tgt.getWorld().spawnParticle(Particle.WITCH, tgt.getLocation(),
                            12, 0.3, 0.3, 0.3, 0.01);
                }
            }
        }
    }

    private void applyVenom(LivingEntity tgt) {
        // With the defaults this is 100 ticks, five seconds at 20 ticks per second, at amplifier
        // 2, which is poison level III; the three flags make it ambient with particles and icon
        // shown.
        tgt.addPotionEffect(new PotionEffect(PotionEffectType.POISON, poisonTicks, poisonAmpl, true, true, true));
        tgt.getWorld().spawnParticle(Particle.ITEM_SLIME, tgt.getLocation(), 8, 0.3, 0.3, 0.3, 0.01);
        // Writes an info line to the log on every application.
        plugin.getLogger().info("VenomBlaze: veneno aplicado a " + tgt.getType());
    }
}
