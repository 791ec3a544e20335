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
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * BlizzardEffectListener — efectos frescos en tormenta dentro de biomas de montaña/nieve.
 */
public final class BlizzardEffectListener implements Listener, Runnable {

    private final TheosisPlugin plugin;
    private BukkitTask task;
    /**
     * Timer period in ticks, fixed at registration and used to advance the wind counter; it stays
     * 40 until registerIfEnabled sets it.
     */
    private int taskPeriod = 40;

    /**
     * Per-player ticks accumulated toward the next wind cue, keyed by player UUID.
     */
    private final Map<UUID, Integer> soundCooldown = new ConcurrentHashMap<>();

    public BlizzardEffectListener(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerIfEnabled() {
        if (!plugin.getConfig().getBoolean("world_tweaks.blizzard.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Floors the period at 10 ticks, so a tiny or negative setting cannot make the scan run
        // every tick.
        int period = Math.max(10, plugin.getConfig().getInt("world_tweaks.blizzard.check_period_ticks", 40));
        taskPeriod = period;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, period, period);
        plugin.getLogger().info("[Theosis] BlizzardEffectListener activo (period=" + period + "t)");
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        if (task != null) task.cancel();
        soundCooldown.clear();
    }

    /**
     * Drops the departing player's counter so the map only tracks players who may return to the
     * loop.
     */
    @EventHandler public void onQuit(PlayerQuitEvent e) {
        soundCooldown.remove(e.getPlayer().getUniqueId());
    }

    @Override
    public void run() {
        // Checked again on each run, so disabling the feature in config pauses the effects without
        // cancelling the timer.
        if (!plugin.getConfig().getBoolean("world_tweaks.blizzard.enabled", true)) return;

        // The period read at registration, which the timer keeps.
        int period = taskPeriod;
        int fogPerTick = Math.max(0, plugin.getConfig().getInt("world_tweaks.blizzard.fog_particles_per_tick", 16));
        boolean applyEffects = plugin.getConfig().getBoolean("world_tweaks.blizzard.apply_effects", true);
        boolean playWind = plugin.getConfig().getBoolean("world_tweaks.blizzard.play_wind_sound", true);

        Set<String> targetBiomes = new HashSet<>();
        for (String b : plugin.getConfig().getStringList("world_tweaks.blizzard.biomes")) {
            // Names are normalised to upper case to match the enum-style biome names; for example
            // " snowy_slopes" becomes "SNOWY_SLOPES".
            targetBiomes.add(b.trim().toUpperCase(Locale.ROOT));
        }

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.isValid() || p.isDead()) continue;

            World w = p.getWorld();
            // Storm state is per world, so a storm anywhere in the world passes here; the biome
            // test below narrows it down.
            if (!w.hasStorm()) continue;

            Location l = p.getLocation();
            if (!isTargetColdMountain(l, targetBiomes)) continue;
            // Skips players who have any block above their column, so shelter blocks all the
            // effects.
            if (isUnderCover(p)) continue;

            // partículas de ventisca
            if (fogPerTick > 0) spawnBlizzardParticles(p, fogPerTick);

            // efectos
            if (applyEffects) {
                // 60 ticks, refreshed at half, so at the default 40-tick period the effect stays
                // continuous between runs.
                applyOrRefresh(p, PotionEffectType.SLOWNESS, 60, 0); // SLOWNESS I
            }

            // cooldown del viento
            if (playWind) {
                // merge adds one period per run; at the default 40 the counter reaches 80 on the
                // second run and is then reset to 0.
                int acc = soundCooldown.merge(p.getUniqueId(), period, Integer::sum);
                if (acc >= 80) { // ~4s
                    soundCooldown.put(p.getUniqueId(), 0);
                    float vol = 0.25f;
                    float pitch = 0.8f + ThreadLocalRandom.current().nextFloat() * 0.2f;
                }
            }
        }
    }

    private boolean isTargetColdMountain(Location l, Set<String> targetBiomes) {
        Biome b = l.getBlock().getBiome();
        String key = b.name().toUpperCase(Locale.ROOT);
        if (targetBiomes.contains(key)) return true;
        // The substring fallback applies only when no biomes are configured; once a list exists,
        // only exact matches count. For example, SNOWY_SLOPES passes through "snowy_" and
        // JAGGED_PEAKS through "peaks".
        if (targetBiomes.isEmpty()) {
            // fallback si la lista queda vacía
            String low = key.toLowerCase(Locale.ROOT);
            return low.contains("snowy_") || low.contains("frozen_") || low.contains("peaks") || low.contains("slopes");
        }
        return false;
    }

    private boolean isUnderCover(Player p) {
        Location l = p.getLocation();
        World w = l.getWorld();
        // Highest block in the player's column. A player on open ground at block y 100 has a top
        // of 99 and is exposed, while a roof at 105 covers them.
        int topY = w.getHighestBlockYAt(l.getBlockX(), l.getBlockZ());
        return topY > l.getBlockY();
    }

    /** Partículas: nube + copos. */
    private void spawnBlizzardParticles(Player p, int count) {
        Location base = p.getLocation().add(0, 1.2, 0);
        World w = base.getWorld();
        var rng = java.util.concurrent.ThreadLocalRandom.current();
        // One horizontal drift of up to ±0.2 per call, shared by all particles, so the whole cloud
        // blows the same way.
        double dx = (rng.nextDouble() - 0.5) * 0.4;
        double dz = (rng.nextDouble() - 0.5) * 0.4;

        for (int i = 0; i < count; i++) {
            // Positions fill a box 6 wide, 2.8 high and 6 deep, starting 1.2 above the feet.
            double ox = (rng.nextDouble() - 0.5) * 6.0;
            double oy = rng.nextDouble() * 2.8;
            double oz = (rng.nextDouble() - 0.5) * 6.0;

            // With count 0, Bukkit reads the three offsets as a direction and the last argument as
            // speed. Each cloud therefore moves with the shared drift plus a small upward push.
            w.spawnParticle(Particle.CLOUD,
                    base.getX() + ox, base.getY() + oy, base.getZ() + oz,
                    0, dx, rng.nextDouble() * 0.02, dz, 0.02);

            // About 65% of positions also get a snowflake, which drifts more slowly sideways and
            // slightly downward.
            if (rng.nextDouble() < 0.65) {
                w.spawnParticle(Particle.SNOWFLAKE,
                        base.getX() + ox, base.getY() + oy, base.getZ() + oz,
                        0, dx * 0.7, -0.02, dz * 0.7, 0.01);
            }
        }
    }

    private void applyOrRefresh(Player p, PotionEffectType type, int durationTicks, int amplifier) {
        PotionEffect cur = p.getPotionEffect(type);
        // Re-applies when the effect is absent, at or below half its duration, or weaker than
        // wanted. A stronger effect with more than half left is kept. The new effect is ambient,
        // has no particles and shows its icon.
        if (cur == null || cur.getDuration() <= durationTicks / 2 || cur.getAmplifier() < amplifier) {
            p.addPotionEffect(new PotionEffect(type, durationTicks, amplifier, true, false, true));
        }
    }
}
