/*
 * Gives players standing near heat sources a warm feel. A repeating timer task scans a cube of
 * blocks around each online player; when it finds a heat block, it spawns flame and smoke
 * particles, plays a throttled crackle, and eases freezing and some debuffs. registerIfEnabled
 * must run first to hook the quit listener and start the timer, and unregister cancels both. The
 * per-player sound counter in sizzleCooldown is the only state kept between runs, and every other
 * setting is re-read from the config on each pass.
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
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class HeatAuraListener implements Listener, Runnable {
    private final TheosisPlugin plugin;
    private BukkitTask task;

    // Evitar spam del sonido de “sizzle”
    private final Map<UUID, Integer> sizzleCooldown = new ConcurrentHashMap<>();

    public HeatAuraListener(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerIfEnabled() {
        // When the feature is disabled at startup, nothing is registered and task stays null,
        // which unregister tolerates.
        if (!plugin.getConfig().getBoolean("world_tweaks.heat_visuals.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The period is floored at 10 ticks. The timer waits one period before the first run, then
        // repeats at that interval.
        int period = Math.max(10, plugin.getConfig().getInt("world_tweaks.heat_visuals.check_period_ticks", 20));
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this, period, period);
        plugin.getLogger().info("[Theosis] HeatAuraListener activo (period=" + period + "t)");
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        if (task != null) task.cancel();
        sizzleCooldown.clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Removes the quitting player's counter so the map holds only players still online.
        sizzleCooldown.remove(e.getPlayer().getUniqueId());
    }

    @Override
    public void run() {
        // This flag is checked again on every pass, so turning it off in the config silences the
        // effect without cancelling the timer.
        if (!plugin.getConfig().getBoolean("world_tweaks.heat_visuals.enabled", true)) return;

        final int period = Math.max(10, plugin.getConfig().getInt("world_tweaks.heat_visuals.check_period_ticks", 20));
        // The radius is at least 1. With the default 5, the scan covers an 11×11×11 cube, which is
        // 1331 blocks per player per pass, and it stops at the first heat block.
        final int radius = Math.max(1, plugin.getConfig().getInt("world_tweaks.heat_visuals.radius_blocks", 5));
        final int pcount = Math.max(0, plugin.getConfig().getInt("world_tweaks.heat_visuals.particle_count", 6));
        final boolean playSound = plugin.getConfig().getBoolean("world_tweaks.heat_visuals.play_sizzle_sound", true);
        final boolean thawCold = plugin.getConfig().getBoolean("world_tweaks.heat_visuals.thaw_cold_effects", true);

        // Fuentes extra (por si quieres agregar: MAGMA_BLOCK, BONFIRE de otros mods, etc.)
        Set<String> extraHeat = new HashSet<>();
        // Names are trimmed and upper-cased so they match Material.name(); for example "
        // magma_block" becomes "MAGMA_BLOCK".
        for (String s : plugin.getConfig().getStringList("world_tweaks.heat_visuals.extra_heat_blocks")) {
            extraHeat.add(s.trim().toUpperCase(Locale.ROOT));
        }

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.isValid() || p.isDead()) continue;

            Location l = p.getLocation();
            boolean near = hasHeatSourceNearby(l, radius, extraHeat);
            if (!near) continue;

            // Partículas de “calor”
            if (pcount > 0) spawnHeatParticlesAround(l, pcount);

            // “Sizzle” cada ciertos ticks (~3s) para no saturar audio
            if (playSound) {
                // Adds this pass's period to the player's counter. With a 20-tick period it reads
                // 20, then 40, then 60 on the third pass near heat, which plays the crackle and
                // resets the counter to 0. Passes away from heat leave the counter untouched.
                int cd = sizzleCooldown.merge(p.getUniqueId(), period, Integer::sum);
                if (cd >= 60) { // 60 ticks ≈ 3.0s
                    sizzleCooldown.put(p.getUniqueId(), 0);
                    l.getWorld().playSound(l, Sound.BLOCK_CAMPFIRE_CRACKLE, 0.25f, 1.0f);
                }
            }

            // “Descongelar” / limpiar efectos de frío
            if (thawCold) {
                // Freezing ticks
                int cur = p.getFreezeTicks();
                if (cur > 0) {
                    // Removes 16 freeze ticks per pass without going below zero; for example 40
                    // becomes 24, then 8, then 0.
                    int dec = Math.max(0, cur - 16); // descong. suave
                    p.setFreezeTicks(dec);
                }
                // Quitar algunos efectos “fríos” clásicos
                // (si están activos). Conservar Resistance/otros.
                p.removePotionEffect(PotionEffectType.SLOWNESS);   // si lo usas en otro lado, igualmente se limpia
                p.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                p.removePotionEffect(PotionEffectType.HUNGER);
            }
        }
    }

    private void spawnHeatParticlesAround(Location l, int count) {
        World w = l.getWorld();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            // Each particle lands on a ring 0.6 to 1.8 blocks from the player horizontally, at a
            // random angle, and 0.2 to 0.8 blocks above the feet.
            double r = 0.6 + rng.nextDouble() * 1.2;
            double ang = rng.nextDouble() * Math.PI * 2;
            double ox = Math.cos(ang) * r;
            double oz = Math.sin(ang) * r;
            double oy = 0.2 + rng.nextDouble() * 0.6;
            // With a count of 0, Bukkit treats the offsets as a direction and the last argument as
            // speed, so each flame drifts slowly upward. About half the points also get smoke 0.2
            // blocks higher.
            w.spawnParticle(Particle.FLAME, l.getX() + ox, l.getY() + oy, l.getZ() + oz, 0, 0.0, 0.02, 0.0, 0.005);
            if (rng.nextDouble() < 0.5)
                w.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, l.getX() + ox, l.getY() + oy + 0.2, l.getZ() + oz, 0, 0.0, 0.03, 0.0, 0.008);
        }
    }

    private boolean hasHeatSourceNearby(Location loc, int r, Set<String> extraHeat) {
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();

        for (int x = bx - r; x <= bx + r; x++) {
            for (int y = by - r; y <= by + r; y++) {
                for (int z = bz - r; z <= bz + r; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    if (isHeatBlock(b, extraHeat)) return true;
                }
            }
        }
        return false;
    }

    private boolean isHeatBlock(Block b, Set<String> extraHeat) {
        Material m = b.getType();
        // “Heat-like” base
        switch (m) {
            // For these materials the result is final. Lightable ones count only when lit, lava
            // always counts, and extraHeat is never consulted, so listing FURNACE there does not
            // make an unlit furnace count.
            case LAVA, CAMPFIRE, SOUL_CAMPFIRE, FURNACE, BLAST_FURNACE, SMOKER -> {
                // Si es “lit”, cuenta
                if (b.getBlockData() instanceof Lightable lit)
                    return lit.isLit();
                return m == Material.LAVA; // lava siempre
            }
            default -> { /* sigue a extras */ }
        }
        // Any other material counts only if its name was listed in the config's extra heat blocks.
        return extraHeat.contains(m.name());
    }
}
