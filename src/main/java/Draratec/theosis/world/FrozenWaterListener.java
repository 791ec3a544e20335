/*
 * Runs a repeating timer that punishes staying in water. A player whose feet or eyes are in water
 * and who passes the biome, underground, leather-boot and heat-source checks has freeze ticks
 * raised, mining fatigue and slowness refreshed and snowflakes shown. When enabled, that player is
 * also damaged once enough ticks accumulate. The first check that fails calls coolDown, which
 * drops both per-player counters so exposure and damage timing restart from zero.
 * registerIfEnabled starts the timer and quit handler, and unregister cancels them and clears both
 * maps.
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
import org.bukkit.HeightMap;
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * En cada check mientras el jugador está en el agua:
 * - Overlay de congelación +N ticks.
 * - Minado lento (mining fatigue), Slowness extra si querés.
 * - Partículas/sonidos de splash.
 * - Exposición larga => pequeño daño cada X segundos (opcional).
 *
 * Inmunidad: botas de cuero, subterráneo, o calor cercano (lava/campfire/etc).
 * Bioma: si require_cold_biome=true y no hay lista, usa snowy/frozen.
 */
public final class FrozenWaterListener implements Listener, Runnable {

    private final TheosisPlugin plugin;
    private BukkitTask task;
    private int taskPeriod = 20;

    // ticks acumulados en agua
    private final Map<UUID, Integer> exposureTicks = new ConcurrentHashMap<>();
    /**
     * Gains one period per exposed check and resets to 0 after each hit.
     */
    private final Map<UUID, Integer> damageTicker = new ConcurrentHashMap<>();

    public FrozenWaterListener(TheosisPlugin plugin) { this.plugin = plugin; }

    public void registerIfEnabled() {
        if (!plugin.getConfig().getBoolean("world_tweaks.frozen_water.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Floored at 10 ticks; the first check runs one period after registration.
        int period = Math.max(10, plugin.getConfig().getInt("world_tweaks.frozen_water.check_period_ticks", 20));
        this.taskPeriod = period;
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this, period, period);
        plugin.getLogger().info("[Theosis] FrozenWaterListener activo (period=" + period + "t)");
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        // task is null when registration was skipped because the feature was disabled.
        if (task != null) task.cancel();
        exposureTicks.clear();
        damageTicker.clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Dropping the entries makes a rejoining player start with no accumulated exposure.
        exposureTicks.remove(e.getPlayer().getUniqueId());
        damageTicker.remove(e.getPlayer().getUniqueId());
    }

    @Override
    public void run() {
        // Re-read every check, so disabling in config halts effects while the timer keeps running.
        if (!plugin.getConfig().getBoolean("world_tweaks.frozen_water.enabled", true)) return;

        // The period read at registration, which the timer keeps, added to the exposure and damage
        // counters as the ticks elapsed per check.
        int period = taskPeriod;

        boolean requireColdBiome = plugin.getConfig().getBoolean("world_tweaks.frozen_water.require_cold_biome", true);
        // Underground players are exempt when this is false; when true the underground check is
        // skipped.
        boolean ignoreUnderground = plugin.getConfig().getBoolean("world_tweaks.frozen_water.ignore_underground", false);
        boolean bootsLeatherImmunity = plugin.getConfig().getBoolean("world_tweaks.frozen_water.boots_leather_immunity", true);
        boolean checkHeat = plugin.getConfig().getBoolean("world_tweaks.frozen_water.respect_heat_sources", true);

        // A value of 0 switches off the overlay, and 0 seconds for fatigue or slowness switches
        // off that effect.
        int overlayAdd = Math.max(0, plugin.getConfig().getInt("world_tweaks.frozen_water.overlay_freeze_add", 30));
        int fatigueSec = Math.max(0, plugin.getConfig().getInt("world_tweaks.frozen_water.apply_mining_fatigue_seconds", 5));
        int slowSec   = Math.max(0, plugin.getConfig().getInt("world_tweaks.frozen_water.extra_slow_seconds", 2));

        boolean damageLong = plugin.getConfig().getBoolean("world_tweaks.frozen_water.damage_if_long_exposure", true);
        // Zero hearts disables damage; the interval has a floor of 2 seconds.
        double dmgHearts = Math.max(0.0, plugin.getConfig().getDouble("world_tweaks.frozen_water.damage_hearts", 0.5));
        double dmgEverySec = Math.max(2.0, plugin.getConfig().getDouble("world_tweaks.frozen_water.damage_every_seconds", 12.0));

        int heatRadius = Math.max(1, plugin.getConfig().getInt("world_tweaks.frozen_water.heat_radius_blocks", 4));
        boolean particles = plugin.getConfig().getBoolean("world_tweaks.frozen_water.particles", true);

        // Rebuilt each check with trimmed upper-case names, so config entries match biome names in
        // any case.
        Set<String> biomeList = new HashSet<>();
        for (String b : plugin.getConfig().getStringList("world_tweaks.frozen_water.biomes")) {
            biomeList.add(b.trim().toUpperCase(Locale.ROOT));
        }

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.isValid() || p.isDead()) continue;

            // Estar “en agua”: pies u ojos en WATER
            boolean inWater = isInWater(p);
            // The checks run in order and the first that fails clears the player's counters.
            if (!inWater) { coolDown(p.getUniqueId()); continue; }

            // Inmunidades
            if (requireColdBiome && !isColdBiome(p.getLocation(), biomeList)) { coolDown(p.getUniqueId()); continue; }
            if (!ignoreUnderground && isUnderground(p)) { coolDown(p.getUniqueId()); continue; }
            if (bootsLeatherImmunity && hasLeatherBoots(p)) { coolDown(p.getUniqueId()); continue; }
            if (checkHeat && hasHeatSourceNearby(p.getLocation(), heatRadius)) { coolDown(p.getUniqueId()); continue; }

            // Aplicar efectos
            UUID id = p.getUniqueId();
            exposureTicks.merge(id, period, Integer::sum);
            // Overlay (congela visualmente)
            if (overlayAdd > 0) {
                // Grows by overlayAdd per check net of the game's thaw of two ticks per tick, capped
                // one below the maximum. With 30 per check at a 20-tick period and a maximum of 140
                // it is set to 70, 100, 130, 139.
                p.setFreezeTicks(Math.min(p.getMaxFreezeTicks() - 1, p.getFreezeTicks() + overlayAdd + 2 * period));
            }
            // Minado lento
            if (fatigueSec > 0) {
                // Seconds converted at 20 ticks each: the default 5 seconds gives 100 ticks,
                // refreshed once 50 or fewer remain.
                applyOrRefresh(p, PotionEffectType.MINING_FATIGUE, fatigueSec * 20, 0);
            }
            // Slow extra (corto)
            if (slowSec > 0) {
                applyOrRefresh(p, PotionEffectType.SLOWNESS, slowSec * 20, 0);
            }
            // Splash feedback en cada check
            if (particles) spawnColdSplash(p);

            // Daño si estás mucho rato nadando “frío”
            if (damageLong && dmgHearts > 0) {
                // The default 12 seconds gives 240 ticks, so with a 20-tick period the hit lands
                // on the 12th consecutive exposed check. 0.5 hearts becomes 1.0 health point.
                int needTicks = (int) Math.round(20 * dmgEverySec);
                int d = damageTicker.merge(id, period, Integer::sum);
                if (d >= needTicks) {
                    damageTicker.put(id, 0);
                    p.damage(dmgHearts * 2.0);
                }
            }
        }
    }

    private void coolDown(UUID id) {
        exposureTicks.remove(id);
        damageTicker.remove(id);
    }

    /**
     * Only a block whose type is WATER counts at either position.
     */
    private boolean isInWater(Player p) {
        Material f = p.getLocation().getBlock().getType(); // en agua
        Material e = p.getEyeLocation().getBlock().getType(); // ojo bajo el agua
        return f == Material.WATER || e == Material.WATER;
    }

    private boolean hasLeatherBoots(Player p) {
        return p.getInventory().getBoots() != null && p.getInventory().getBoots().getType() == Material.LEATHER_BOOTS;
    }

    private boolean isColdBiome(Location loc, Set<String> conf) {
        String name = loc.getBlock().getBiome().name().toUpperCase(Locale.ROOT);
        // A configured list replaces the default rule and needs exact names; no substring matching
        // is done here.
        if (!conf.isEmpty()) return conf.contains(name);
        // default por nombre
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("snowy") || n.contains("frozen");
    }

    private boolean isUnderground(Player p) {
        Location l = p.getLocation();
        // The OCEAN_FLOOR heightmap ignores water, so only solid cover above counts. The +1 means
        // cover must sit at least two blocks above the feet: feet at 60 with highest 61 is not
        // underground, with 62 it is.
        int highest = l.getWorld().getHighestBlockYAt(l.getBlockX(), l.getBlockZ(), HeightMap.OCEAN_FLOOR);
        return highest > l.getBlockY() + 1;
    }

    private boolean hasHeatSourceNearby(Location loc, int r) {
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        // Scans a cube of side 2r + 1, 729 blocks at the default radius of 4, stopping at the
        // first heat block.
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
            case LAVA, MAGMA_BLOCK, CAMPFIRE, SOUL_CAMPFIRE, TORCH, SOUL_TORCH,
                 LANTERN, SOUL_LANTERN, FIRE, FURNACE, BLAST_FURNACE, SMOKER -> {
                // Listed blocks whose data is Lightable count only while lit; there is no
                // configurable extra list here.
                if (b.getBlockData() instanceof Lightable lit) return lit.isLit();
                return true;
            }
            default -> { return false; }
        }
    }

    private void applyOrRefresh(Player p, PotionEffectType type, int dur, int amp) {
        PotionEffect ex = p.getPotionEffect(type);
        // Re-adds only when the effect is missing, has half or less of dur left, or has a weaker
        // amplifier; it is ambient, hidden from particles and shows an icon.
        if (ex == null || ex.getDuration() <= dur/2 || ex.getAmplifier() < amp) {
            p.addPotionEffect(new PotionEffect(type, dur, amp, true, false, true));
        }
    }

    private void spawnColdSplash(Player p) {
        // copos de nieve + sonido
        Location l = p.getLocation().add(0, 0.8, 0);
        World w = l.getWorld();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Six snowflakes spread 0.3 blocks either way horizontally and up to 0.5 above a point 0.8
        // over the feet. With a count of 0 the offsets act as a direction, so each drifts downward
        // at speed 0.01.
        for (int i = 0; i < 6; i++) {
            double ox = (rng.nextDouble() - 0.5) * 0.6;
            double oy = rng.nextDouble() * 0.5;
            double oz = (rng.nextDouble() - 0.5) * 0.6;
            w.spawnParticle(Particle.SNOWFLAKE, l.getX() + ox, l.getY() + oy, l.getZ() + oz, 0, 0, -0.03, 0, 0.01);
        }
        w.playSound(p.getLocation(), Sound.BLOCK_POWDER_SNOW_STEP, 0.2f, 1.2f);
    }
}
