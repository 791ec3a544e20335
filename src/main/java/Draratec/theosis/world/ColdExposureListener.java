/*
 * Runs a repeating timer that puts each online player in a cold spot through three cumulative
 * stages of penalties: slowness and mining fatigue, then hunger, then periodic damage. Each check
 * decides whether the player is cold, then moves a per-player counter in coldCounter up by one or
 * down by warm_down_steps. The stage thresholds are compared against that counter. The freeze
 * overlay is pushed toward a per-stage target while cold and thawed while warm. Stage-3 damage is
 * timed by ticks gathered in damageTicker. registerIfEnabled starts the timer and the quit
 * handler; unregister cancels both and clears all per-player state.
 */
package Draratec.theosis.world;

import Draratec.theosis.TheosisPlugin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Congelamiento por frío escalonado:
 * - Etapas por checks (slowness/minado -> hambre -> daño), con vaho y overlay de congelación.
 * - Daño ocasional solo en etapa 3.
 * - Exclusiones: subterráneo, antorcha en mano, alguna pieza de cuero o fuentes de calor cercanas.
 */
public final class ColdExposureListener implements Listener, Runnable {

    private final TheosisPlugin plugin;
    private BukkitTask task;
    /**
     * Default until registerIfEnabled stores the configured period; run and pushOverlay read it as
     * the ticks between checks.
     */
    private int taskPeriod = 20;

    /**
     * Capped at the stage-3 threshold by run and lowered by coolDown; players who were never cold
     * have no entry.
     */
    private final Map<UUID, Integer> coldCounter = new ConcurrentHashMap<>(); // checks con frío acumulados
    /**
     * Reset to 0 after each hit and removed on every warm check, so the damage interval restarts
     * whenever the player warms up even once.
     */
    private final Map<UUID, Integer> damageTicker = new ConcurrentHashMap<>(); // acumulador de ticks para daño

    public ColdExposureListener(TheosisPlugin plugin) { this.plugin = plugin; }

    /**
     * When disabled nothing is registered and task stays null, which unregister tolerates.
     */
    public void registerIfEnabled() {
        if (!plugin.getConfig().getBoolean("world_tweaks.cold.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Floored at 10 ticks; the first check runs one full period after registration.
        int period = Math.max(10, plugin.getConfig().getInt("world_tweaks.cold.check_period_ticks", 20));
        this.taskPeriod = period;
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this, period, period);
        plugin.getLogger().info("[Theosis] ColdExposureListener activo (period=" + period + "t)");
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        // task is null when registration was skipped because the feature was disabled.
        if (task != null) task.cancel();
        coldCounter.clear();
        damageTicker.clear();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Dropping the entries makes a rejoining player start again from no cold and no damage
        // progress.
        coldCounter.remove(e.getPlayer().getUniqueId());
        damageTicker.remove(e.getPlayer().getUniqueId());
    }

    @Override
    public void run() {
        // Re-read every check, so switching it off in config halts effects without cancelling the
        // timer; counters keep their values until the feature is enabled again.
        if (!plugin.getConfig().getBoolean("world_tweaks.cold.enabled", true)) return;

        // The period read at registration, which the timer keeps, passed to tickDamage as the
        // ticks elapsed per check.
        int period = taskPeriod;
        // With the default 3, a player held at a stage-3 counter of 20 needs 7 warm checks to
        // reach 0 (20, 17, 14, 11, 8, 5, 2, 0).
        int deaccel = Math.max(1, plugin.getConfig().getInt("world_tweaks.cold.warm_down_steps", 3));
        int smokePerTick = Math.max(1, plugin.getConfig().getInt("world_tweaks.cold.particles_per_tick", 8));

        // Overlay config
        boolean overlayOn = plugin.getConfig().getBoolean("world_tweaks.cold.use_freeze_overlay", true);
        boolean overlayAgg = plugin.getConfig().getBoolean("world_tweaks.cold.overlay_aggressive", true);
        int overlayMinShow = Math.max(0, plugin.getConfig().getInt("world_tweaks.cold.min_overlay_to_show", 60)); // “mínimo” para que se note
        int overlayStepUp = Math.max(1, plugin.getConfig().getInt("world_tweaks.cold.overlay_grow_per_tick", 16));
        int overlayStepDown = Math.max(1, plugin.getConfig().getInt("world_tweaks.cold.overlay_thaw_per_tick", 8));

        // Objetivos de overlay por etapa (0..220)
        int overlayS1 = clampCfg("world_tweaks.cold.overlay_target_stage1", 80, 0, 220);
        int overlayS2 = clampCfg("world_tweaks.cold.overlay_target_stage2", 120, 0, 220);
        int overlayS3 = clampCfg("world_tweaks.cold.overlay_target_stage3", 180, 0, 220);

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.isValid() || p.isDead()) continue;

            // All five conditions must hold, and any single leather armour piece counts as warm
            // because the count must be below 1. The cube scan for heat blocks is last, so it only
            // runs when the cheaper checks have already passed.
            boolean coldHere = isColdBiome(p.getLocation())
                    && !isUnderground(p)
                    && !hasPortableTorch(p)
                    && hasLeatherWarmth(p) < 1
                    && !hasHeatSourceNearby(p.getLocation());

            if (!coldHere) {
                // “Templado”: bajamos el contador de frío y el overlay
                coolDown(p, deaccel);
                if (overlayOn) {
                    // Descongelar visualmente a un ritmo parejo
                    thawOverlay(p, overlayStepDown);
                }
                continue;
            }

            // A first cold check creates the entry at 1.
            int c = coldCounter.merge(p.getUniqueId(), 1, Integer::sum);

            // Re-read per player and forced into ascending order. Configured values 5, 4, 4 become
            // s1 = 5, s2 = 6 and s3 = 7.
            int s1 = Math.max(3, plugin.getConfig().getInt("world_tweaks.cold.stage1_after_checks", 5));
            int s2 = Math.max(s1 + 1, plugin.getConfig().getInt("world_tweaks.cold.stage2_after_checks", 10));
            int s3 = Math.max(s2 + 1, plugin.getConfig().getInt("world_tweaks.cold.stage3_after_checks", 20));
            // The counter stops at stage 3, so warming up takes the same checks however long the
            // cold lasted.
            if (c > s3) {
                c = s3;
                coldCounter.put(p.getUniqueId(), c);
            }

            // The stages are cumulative, so at stage 3 all three blocks run. Smoke is spawned
            // three times (8 + 10 + 12 particles at the defaults), and the overlay is pushed
            // toward each target in turn, each push seeing the freeze ticks set by the one before.
            if (c >= s1) {
                // 60-tick effects with amplifier 0, re-added by applyOrRefresh only once half or
                // less remains.
                applyOrRefresh(p, PotionEffectType.SLOWNESS, 60, 0);
                applyOrRefresh(p, PotionEffectType.MINING_FATIGUE, 60, 0);
                spawnSmoke(p, smokePerTick);
                if (overlayOn) {
                    // Si está en agresivo, asegura mínimo visible
                    pushOverlay(p, overlayAgg ? Math.max(overlayS1, overlayMinShow) : overlayS1, overlayStepUp);
                }
            } else if (overlayOn && overlayAgg) {
                // Aunque no llegues a s1, en “agresivo” mostramos pequeñito
                pushOverlay(p, overlayMinShow, overlayStepUp);
            }

            if (c >= s2) {
                applyOrRefresh(p, PotionEffectType.HUNGER, 60, 0);
                spawnSmoke(p, smokePerTick + 2);
                if (overlayOn) pushOverlay(p, overlayAgg ? Math.max(overlayS2, overlayMinShow) : overlayS2, overlayStepUp);
            }

            if (c >= s3) {
                spawnSmoke(p, smokePerTick + 4);
                // Stage 3 skips the minimum-visible floor and caps the target one below the
                // player's maximum freeze ticks.
                if (overlayOn) pushOverlay(p, Math.min(p.getMaxFreezeTicks() - 1, overlayS3), overlayStepUp);
                // Damage timing only advances on stage-3 checks.
                tickDamage(p, period);
            }
        }
    }

    /**
     * Lowers the counter by steps, floored at 0. The three effects are removed only when it
     * reaches 0; above that they simply run out unless later refreshed. Players with no entry get
     * none added.
     */
    private void coolDown(Player p, int steps) {
        UUID id = p.getUniqueId();
        int c = coldCounter.getOrDefault(id, 0);
        if (c > 0) {
            c = Math.max(0, c - steps);
            if (c == 0) {
                p.removePotionEffect(PotionEffectType.SLOWNESS);
                p.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                p.removePotionEffect(PotionEffectType.HUNGER);
            }
            coldCounter.put(id, c);
        }
        damageTicker.remove(id);
    }

    /**
     * The interval is converted from seconds at 20 ticks per second, with a floor of 2 seconds (40
     * ticks). At the default 10 seconds that is 200 ticks, so with a 20-tick period the hit lands
     * on the 10th consecutive stage-3 check.
     */
    private void tickDamage(Player p, int checkPeriodTicks) {
        double everySeconds = Math.max(2.0, plugin.getConfig().getDouble("world_tweaks.cold.damage_every_seconds", 10.0));
        int needTicks = (int) Math.round(20 * everySeconds);
        int accum = damageTicker.merge(p.getUniqueId(), checkPeriodTicks, Integer::sum);
        if (accum >= needTicks) {
            damageTicker.put(p.getUniqueId(), 0);
            double hearts = Math.max(0.5, plugin.getConfig().getDouble("world_tweaks.cold.damage_hearts", 0.5));
            // damage() takes health points, two per heart, so hearts are doubled; the 0.5 floor
            // means at least half a heart per hit.
            p.damage(hearts * 2.0);
        }
    }

    /**
     * Re-adds the effect only when it is missing, has half or less of durationTicks left, or has a
     * weaker amplifier. With 60 ticks and 20-tick checks, a new effect reads 40 at the next check
     * (no refresh) and 20 at the one after (refreshed). The flags make it ambient, without
     * particles, with an icon.
     */
    private void applyOrRefresh(Player p, PotionEffectType type, int durationTicks, int amplifier) {
        PotionEffect existing = p.getPotionEffect(type);
        if (existing == null || existing.getDuration() <= durationTicks / 2 || existing.getAmplifier() < amplifier) {
            p.addPotionEffect(new PotionEffect(type, durationTicks, amplifier, true, false, true));
        }
    }

    /** Partículas de “vaho” frente al jugador. */
    private void spawnSmoke(Player p, int count) {
        Location l = p.getLocation();
        World w = l.getWorld();
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        float yaw = l.getYaw();
        double radians = Math.toRadians(yaw);
        // Unit vector from yaw scaled to 0.3 blocks: yaw 0 gives dx 0 and dz 0.3, yaw 90 gives dx
        // -0.3 and dz 0.
        double dx = -Math.sin(radians) * 0.3;
        double dz = Math.cos(radians) * 0.3;

        double baseX = l.getX() + dx;
        double baseY = l.getY() + 1.5;
        double baseZ = l.getZ() + dz;

        for (int i = 0; i < count; i++) {
            // Jitter of up to 0.1 block either way on each axis around the point 1.5 blocks above
            // the feet.
            double ox = (rng.nextDouble() - 0.5) * 0.20;
            double oy = (rng.nextDouble() - 0.5) * 0.20;
            double oz = (rng.nextDouble() - 0.5) * 0.20;

            w.spawnParticle(
                    Particle.SMOKE,
                    baseX + ox, baseY + oy, baseZ + oz,
                    1, 0, 0, 0, 0
            );
        }

        // One sound per call, so a stage-3 player hears it up to three times in a single check.
        if (plugin.getConfig().getBoolean("world_tweaks.cold.play_frost_sound", true)) {
            w.playSound(p.getLocation(), Sound.BLOCK_SNOW_HIT, 0.2f, 1.4f);
        }
    }

    /** Sube overlay hasta un nivel objetivo sin bajarlo (tipo “crecimiento” gradual). */
    private void pushOverlay(Player p, int target, int stepUp) {
        // max is floored at 1 so that max - 1 is never negative.
        int max = Math.max(1, p.getMaxFreezeTicks());
        target = Math.min(max - 1, Math.max(0, target));
        int cur = p.getFreezeTicks();
        // Only raises the value; a current value at or above target is left alone. From 0 with
        // target 80, stepUp 16 and a 20-tick period it sets min(80, 16) + 40 = 56.
        if (cur < target) {
            // The game thaws two ticks per tick outside powder snow, so one period's thaw is added
            // on top, still capped one below the maximum.
            p.setFreezeTicks(Math.min(max - 1, Math.min(target, cur + stepUp) + 2 * taskPeriod));
        }
    }

    /** Baja overlay progresivamente (sanar visualmente). */
    private void thawOverlay(Player p, int thawPerTick) {
        int cur = p.getFreezeTicks();
        if (cur > 0) {
            // Subtracted once per check, not per game tick, floored at 0: 56 with a step of 8
            // becomes 48.
            p.setFreezeTicks(Math.max(0, cur - thawPerTick));
        }
    }

    /* ----------------- Helpers ----------------- */

    private boolean isColdBiome(Location loc) {
        // Matching is by lower-case enum name. Built-in names contain snowy or frozen; each
        // extra_biomes entry matches by equality or substring ignoring case, so "taiga" also
        // matches "snowy_taiga".
        Biome b = loc.getBlock().getBiome();
        String n = b.name().toLowerCase(Locale.ROOT);
        if (n.contains("snowy") || n.contains("frozen")) return true;
        List<String> extra = plugin.getConfig().getStringList("world_tweaks.cold.extra_biomes");
        if (extra != null) {
            for (String s : extra) {
                if (n.equalsIgnoreCase(s) || n.contains(s.toLowerCase(Locale.ROOT))) return true;
            }
        }
        return false;
    }

    private boolean isUnderground(Player p) {
        Location l = p.getLocation();
        // Any block higher than the player's block Y in this column counts as cover, so a roof or
        // tree overhead counts too. Standing on top of the highest block gives highest = feet Y -
        // 1, which is not underground.
        int highest = l.getWorld().getHighestBlockYAt(l.getBlockX(), l.getBlockZ());
        return highest > l.getBlockY();
    }

    private boolean hasPortableTorch(Player p) {
        Material main = p.getInventory().getItemInMainHand().getType();
        Material off = p.getInventory().getItemInOffHand().getType();
        return isTorch(main) || isTorch(off);
    }

    private boolean isTorch(Material m) {
        return m == Material.TORCH || m == Material.SOUL_TORCH || m == Material.REDSTONE_TORCH;
    }

    /**
     * Counts matching leather pieces from 0 to 4; empty slots are checked for null first.
     */
    private int hasLeatherWarmth(Player p) {
        int c = 0;
        if (p.getInventory().getHelmet() != null && p.getInventory().getHelmet().getType() == Material.LEATHER_HELMET) c++;
        if (p.getInventory().getChestplate() != null && p.getInventory().getChestplate().getType() == Material.LEATHER_CHESTPLATE) c++;
        if (p.getInventory().getLeggings() != null && p.getInventory().getLeggings().getType() == Material.LEATHER_LEGGINGS) c++;
        if (p.getInventory().getBoots() != null && p.getInventory().getBoots().getType() == Material.LEATHER_BOOTS) c++;
        return c;
    }

    private boolean hasHeatSourceNearby(Location loc) {
        int r = Math.max(1, plugin.getConfig().getInt("world_tweaks.cold.heat_radius_blocks", 4));
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        // Scans a cube of side 2r + 1 around the feet, 729 blocks at the default radius of 4,
        // returning at the first heat block.
        for (int x = bx - r; x <= bx + r; x++) {
            for (int y = by - r; y <= by + r; y++) {
                for (int z = bz - r; z <= bz + r; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    if (isHeatBlock(b)) return true;
                }
            }
        }
        return false;
    }

    private boolean isHeatBlock(Block b) {
        Material m = b.getType();
        switch (m) {
            case LAVA, MAGMA_BLOCK, CAMPFIRE, SOUL_CAMPFIRE,
                 TORCH, SOUL_TORCH, LANTERN, SOUL_LANTERN,
                 FIRE, FURNACE, BLAST_FURNACE, SMOKER -> {
                // Listed blocks whose data is Lightable count only while lit; the others count
                // whenever present.
                if (b.getBlockData() instanceof Lightable lit) return lit.isLit();
                return true;
            }
            default -> {
                // Blocks outside the list count only if extra_heat_blocks names their material
                // exactly, ignoring case.
                List<String> extra = plugin.getConfig().getStringList("world_tweaks.cold.extra_heat_blocks");
                if (extra != null) {
                    String name = m.name();
                    for (String s : extra) if (name.equalsIgnoreCase(s)) return true;
                }
                return false;
            }
        }
    }

    /**
     * Clamps the configured value into [min, max]; any exception while reading falls back to def
     * unclamped.
     */
    private int clampCfg(String path, int def, int min, int max) {
        try {
            int v = plugin.getConfig().getInt(path, def);
            return Math.max(min, Math.min(max, v));
        } catch (Throwable ignored) {
            return def;
        }
    }
}
