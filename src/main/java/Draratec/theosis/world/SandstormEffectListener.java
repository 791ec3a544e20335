/*
 * Applies sandstorm effects from a repeating scheduler task. registerIfEnabled registers the quit
 * listener and starts a timer that uses this object as its Runnable. Each pass of run walks the
 * online players and keeps those in a storm, in a matching biome and under open sky. For them it
 * spawns dust, applies short blindness and nausea, and now and then plays a wind sound. Two
 * per-player tick counters keyed by UUID are shared by run, onQuit and unregister. Settings are
 * reread from the config on every pass, except the period, which is fixed when the timer starts.
 */
package Draratec.theosis.world;

import Draratec.theosis.TheosisPlugin;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Efectos ambientales de tormenta de arena:
 *  - Partículas de polvo/arena cerca del jugador si hay tormenta.
 *  - Blindness breve si expuesto al cielo sin casco; Nausea breve si expuesto al cielo.
 *  - Mitigación: Leather Helmet evita Nausea.
 *  - Sonido ambiente leve ocasional.
 */
public final class SandstormEffectListener implements Listener, Runnable {

    private final TheosisPlugin plugin;
    private BukkitTask task;
    private int taskPeriod = 40;
    /**
     * Ticks gathered toward the next wind sound. At 80 the sound plays and the counter resets to
     * 0, so with a 40-tick period the sound plays on every second exposed pass.
     */
    private final Map<UUID, Integer> soundCd = new ConcurrentHashMap<>();
    /**
     * Total exposure ticks per player. It is never lowered when the player leaves the storm and is
     * only removed on quit or unregister.
     */
    private final Map<UUID, Integer> stepCounter = new ConcurrentHashMap<>();

    public SandstormEffectListener(TheosisPlugin plugin) { this.plugin = plugin; }

    public void registerIfEnabled() {
        if (!plugin.getConfig().getBoolean("world_tweaks.sandstorm.enabled", true)) return;

        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Clamped to at least 10 ticks. The same value is both the first delay and the repeat
        // interval, so the first pass runs one period after registration.
        int period = Math.max(10, plugin.getConfig().getInt("world_tweaks.sandstorm.check_period_ticks", 40));
        this.taskPeriod = period;
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this, period, period);

        plugin.getLogger().info("[Theosis] SandstormEffectListener activo (period=" + period + "t)");
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        // task stays null when the enabled flag stopped registration.
        if (task != null) task.cancel();
        soundCd.clear(); stepCounter.clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // A rejoining player starts again with zero exposure and a fresh sound cooldown.
        soundCd.remove(id); stepCounter.remove(id);
    }

    @Override
    public void run() {
        // Checked on every pass, so turning the flag off in the config stops the effects even
        // though the timer keeps running.
        if (!plugin.getConfig().getBoolean("world_tweaks.sandstorm.enabled", true)) return;

        // The period read at registration, which the timer keeps. Each exposed pass adds this many
        // ticks to the counters below.
        int period = taskPeriod;
        boolean requireStorm = plugin.getConfig().getBoolean("world_tweaks.sandstorm.require_world_storm", true);
        int particles = Math.max(0, plugin.getConfig().getInt("world_tweaks.sandstorm.particle_count", 24));
        boolean playWind = plugin.getConfig().getBoolean("world_tweaks.sandstorm.play_wind_sound", true);
        // The volume is clamped to 0.0–1.0, so a configured 1.8 plays at 1.0.
        float windVol = (float) Math.max(0.0, Math.min(1.0, plugin.getConfig().getDouble("world_tweaks.sandstorm.wind_volume", 0.35)));

        // Efectos configurables
        boolean effBlind = plugin.getConfig().getBoolean("world_tweaks.sandstorm.apply_blindness", true);
        boolean effNausea = plugin.getConfig().getBoolean("world_tweaks.sandstorm.apply_nausea", true);
        int blindSec = Math.max(0, plugin.getConfig().getInt("world_tweaks.sandstorm.blindness_seconds", 2));
        int nauseaSec = Math.max(0, plugin.getConfig().getInt("world_tweaks.sandstorm.nausea_seconds", 2));
        boolean leatherPreventsNausea = plugin.getConfig().getBoolean("world_tweaks.sandstorm.leather_prevents_nausea", true);

        // biomas objetivo (por nombre). Si vacío: usar alias por defecto.
        Set<String> targetBiomes = new HashSet<>();
        // Names are trimmed and upper-cased to match Biome constant names, so " desert " matches
        // DESERT. A missing or empty list leaves the set empty.
        for (String b : plugin.getConfig().getStringList("world_tweaks.sandstorm.biomes")) {
            targetBiomes.add(b.trim().toUpperCase(Locale.ROOT));
        }

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.isValid() || p.isDead()) continue;
            World w = p.getWorld();
            if (requireStorm && !w.hasStorm()) continue;

            if (!inTargetDesert(p.getLocation(), targetBiomes)) continue;

            // Solo si está “al aire” (sin techo directamente)
            if (isUnderCover(p)) continue;

            // Partículas
            if (particles > 0) {
                spawnDust(p, particles);
            }

            // Casco?
            boolean hasHelmet = p.getInventory().getHelmet() != null && p.getInventory().getHelmet().getType() != Material.AIR;
            // Any helmet that is not air stops blindness, but only a leather helmet can stop
            // nausea.
            boolean helmetLeather = hasHelmet && p.getInventory().getHelmet().getType() == Material.LEATHER_HELMET;

            // Exposición acumulada (ticks): desde 120 los efectos duran 1s más
            int acc = stepCounter.merge(p.getUniqueId(), period, Integer::sum);
            // With period 40, successive passes sum to 40, 80 and 120. From the third exposed pass
            // on, blindness_seconds 2 becomes 3 seconds, which is 60 ticks.
            boolean escalated = acc >= 120;

            // Blindness breve si sin casco
            if (effBlind && !hasHelmet && blindSec > 0) {
                applyOrRefresh(p, PotionEffectType.BLINDNESS, (escalated ? blindSec + 1 : blindSec) * 20, 0);
            }

            // Nausea (excepto cuero si leatherPreventsNausea=true)
            if (effNausea && !(leatherPreventsNausea && helmetLeather) && nauseaSec > 0) {
                applyOrRefresh(p, PotionEffectType.NAUSEA, (escalated ? nauseaSec + 1 : nauseaSec) * 20, 0);
            }

            // Sonido viento suave
            if (playWind) {
                int cd = soundCd.merge(p.getUniqueId(), period, Integer::sum);
                if (cd >= 80) {
                    soundCd.put(p.getUniqueId(), 0);
                    float pitch = 0.65f + ThreadLocalRandom.current().nextFloat() * 0.15f;
                    w.playSound(p.getLocation(), Sound.BLOCK_SAND_BREAK, windVol, pitch);
                }
            }
        }
    }

    // ---------- helpers ----------

    private boolean inTargetDesert(Location l, Set<String> target) {
        org.bukkit.block.Biome b = l.getBlock().getBiome();
        String name = b.name().toUpperCase(Locale.ROOT);
        // A configured list must match the biome name exactly. Only when the list is empty does
        // any biome whose name contains desert or badlands count.
        if (!target.isEmpty()) {
            return target.contains(name);
        }
        // fallback por conveniencia:
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("desert") || n.contains("badlands");
    }

    private boolean isUnderCover(Player p) {
        Location l = p.getLocation();
        // Cover means the column's highest block is above the feet block. Feet at Y 64 under a
        // roof at Y 70 gives 70 > 64. Open ground whose top block is Y 63 gives false.
        int highest = l.getWorld().getHighestBlockYAt(l.getBlockX(), l.getBlockZ());
        return highest > (l.getBlockY());
    }

    private void spawnDust(Player p, int count) {
        Location base = p.getLocation().add(0, 1, 0);
        World w = base.getWorld();
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // dirección de viento aleatoria
        double windX = (rng.nextDouble() - 0.5) * 0.6;
        // One wind vector per pass, with X and Z between -0.3 and 0.3, is shared by every particle
        // so the dust drifts as one.
        double windZ = (rng.nextDouble() - 0.5) * 0.6;

        Biome b = base.getBlock().getBiome();
        // Badlands get red sand and all other biomes plain sand. FALLING_DUST takes this block
        // data.
        BlockData sandData = b.name().toLowerCase(Locale.ROOT).contains("badlands")
                ? Material.RED_SAND.createBlockData()
                : Material.SAND.createBlockData();

        for (int i = 0; i < count; i++) {
            // Points are scattered over an 8 by 8 area and up to 2.2 blocks above the base.
            double ox = (rng.nextDouble() - 0.5) * 8.0;
            double oy = rng.nextDouble() * 2.2;
            double oz = (rng.nextDouble() - 0.5) * 8.0;

            // polvo en caída (arena)
            w.spawnParticle(Particle.FALLING_DUST, base.getX() + ox, base.getY() + oy, base.getZ() + oz,
                    0, windX * 0.4, 0.02, windZ * 0.4, 0.01, sandData);

            // toques de humo blanco/gris
            if (rng.nextDouble() < 0.7) {
                // With a count of 0, the three offsets act as a motion direction scaled by the
                // speed argument, so each particle moves with the wind.
                w.spawnParticle(Particle.SMOKE, base.getX() + ox, base.getY() + oy + 0.2, base.getZ() + oz,
                        0, windX, 0.01, windZ, 0.02);
            }
            if (rng.nextDouble() < 0.35) {
                w.spawnParticle(Particle.ASH, base.getX() + ox, base.getY() + oy + 0.1, base.getZ() + oz,
                        0, windX * 0.5, 0.0, windZ * 0.5, 0.005);
            }
        }
    }

    private void applyOrRefresh(Player p, PotionEffectType type, int dur, int amp) {
        PotionEffect ex = p.getPotionEffect(type);
        // A new dose is given only when the effect is absent, has half the new duration or less
        // left, or has a lower amplifier. For a 40-tick dose, 25 ticks left is kept and 20 is
        // refreshed, so the timer is not reset on every pass.
        if (ex == null || ex.getDuration() <= (dur / 2) || ex.getAmplifier() < amp) {
            p.addPotionEffect(new PotionEffect(type, dur, amp, true, false, true));
        }
    }
}
