/*
 * Gives players near a lit campfire relief from cold. A repeating task thaws freeze ticks, removes
 * Slowness, Mining Fatigue and Hunger, and grants Regeneration for a limited window per player and
 * per campfire. Windows live in campfireRegenUntil as end times keyed by player UUID and then by
 * campfire position, with -1 marking a used-up window. Placing or breaking a campfire drops that
 * position's entries for every player, so a rebuilt fire starts fresh, and quitting drops that
 * player's entries. registerIfEnabled must run before anything happens, and unregister cancels the
 * task and clears all state.
 */
package Draratec.theosis.world;

import Draratec.theosis.TheosisPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * CampfireComfortListener — confort por fogatas con regeneración limitada por fogata.
 */
public final class CampfireComfortListener implements Listener, Runnable {

    private final TheosisPlugin plugin;
    private BukkitTask task;

    private final Map<UUID, Integer> regenCooldown = new ConcurrentHashMap<>();
    /**
     * Per-player ticks accumulated toward the next crackle sound.
     */
    private final Map<UUID, Integer> soundCooldown = new ConcurrentHashMap<>();
    // Regeneración limitada por fogata: UUID -> (locKey -> endEpochMs)
    private final Map<UUID, Map<String, Long>> campfireRegenUntil = new ConcurrentHashMap<>();

    public CampfireComfortListener(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerIfEnabled() {
        if (!plugin.getConfig().getBoolean("world_tweaks.campfire_comfort.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Period of at least 1 tick; the task keeps this fixed period until unregister.
        int period = Math.max(1, plugin.getConfig().getInt("world_tweaks.campfire_comfort.tick_period_ticks", 20));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, period, period);
        plugin.getLogger().info("[Theosis] CampfireComfortListener activo (period=" + period + "t)");
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        if (task != null) task.cancel();
        campfireRegenUntil.clear();
        regenCooldown.clear();
        soundCooldown.clear();
    }

    @EventHandler public void onQuit(PlayerQuitEvent e) {
        regenCooldown.remove(e.getPlayer().getUniqueId());
        soundCooldown.remove(e.getPlayer().getUniqueId());
        campfireRegenUntil.remove(e.getPlayer().getUniqueId());
    }

    /**
     * ignoreCancelled skips cancelled placements, so a refused campfire does not reset anyone's
     * window.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCampfirePlace(BlockPlaceEvent e) {
        Material m = e.getBlockPlaced().getType();
        if (m == Material.CAMPFIRE || m == Material.SOUL_CAMPFIRE) {
            // Resetting on place means a campfire rebuilt at the same coordinates gives every
            // player a fresh window, including players who had used it up.
            String key = keyOf(e.getBlockPlaced());
            clearKeyForAllPlayers(key);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCampfireBreak(BlockBreakEvent e) {
        // The type is read during the break event, while the block still holds the campfire.
        Material m = e.getBlock().getType();
        if (m == Material.CAMPFIRE || m == Material.SOUL_CAMPFIRE) {
            String key = keyOf(e.getBlock());
            clearKeyForAllPlayers(key);
        }
    }

    @Override
    public void run() {
        if (!plugin.getConfig().getBoolean("world_tweaks.campfire_comfort.enabled", true)) return;

        // Re-read on each run; it only sets how much the sound counter advances, not the timer
        // itself.
        int period = Math.max(1, plugin.getConfig().getInt("world_tweaks.campfire_comfort.tick_period_ticks", 20));
        // Half-extent of a search cube, not a sphere: radius 6 scans 13×13×13 = 2197 blocks per
        // player, twice per run.
        int radius = Math.max(1, plugin.getConfig().getInt("world_tweaks.campfire_comfort.radius_blocks", 6));

        int reduceOverlay = Math.max(0, plugin.getConfig().getInt("world_tweaks.campfire_comfort.overlay_reduce_per_tick", 20));
        boolean clearDebuffs = plugin.getConfig().getBoolean("world_tweaks.campfire_comfort.clear_cold_debuffs", true);

        int regenSeconds = Math.max(0, plugin.getConfig().getInt("world_tweaks.campfire_comfort.regen_seconds", 2));
        int regenLevel = Math.max(0, plugin.getConfig().getInt("world_tweaks.campfire_comfort.regen_level", 0));
        // Clamped to the range 0 to 1 so it can be compared directly with a uniform random draw.
        double feedChance = Math.min(1.0, Math.max(0.0, plugin.getConfig().getDouble("world_tweaks.campfire_comfort.hunger_restore_chance", 0.15)));
        int feedAmt = Math.max(0, plugin.getConfig().getInt("world_tweaks.campfire_comfort.hunger_restore_amount", 1));

        boolean particles = plugin.getConfig().getBoolean("world_tweaks.campfire_comfort.particles", true);
        boolean sound = plugin.getConfig().getBoolean("world_tweaks.campfire_comfort.play_sound", true);

        // Length in minutes of the regeneration window for each campfire, at least 1; the default
        // gives 60,000 ms.
        int minsTotal = Math.max(1, plugin.getConfig().getInt("world_tweaks.campfire_comfort.regen_cooldown_minutes", 1));

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.isValid() || p.isDead()) continue;
            Location l = p.getLocation();

            // Players away from lit campfires are skipped entirely, so their sound counters do not
            // advance.
            if (!hasLitCampfireNearby(l, radius)) continue;

            // Reducir congelación
            if (reduceOverlay > 0) {
                int cur = p.getFreezeTicks();
                // For example, 50 freeze ticks with the default reduction of 20 drop to 30, and
                // the result never goes below 0.
                if (cur > 0) p.setFreezeTicks(Math.max(0, cur - reduceOverlay));
            }

            // Quitar debuffs
            if (clearDebuffs) {
                // Runs whether or not the regeneration window is still open.
                p.removePotionEffect(PotionEffectType.SLOWNESS);
                p.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                p.removePotionEffect(PotionEffectType.HUNGER);
            }

            boolean comfortActive = false;

            // Regeneración limitada por fogata (-1 = agotado)
            if (regenSeconds > 0) {
                // The window is tied to the closest lit campfire, so walking to another campfire
                // starts a separate window under a different key.
                Block camp = nearestLitCampfire(l, radius);
                if (camp != null) {
                    String key = keyOf(camp);
                    long now = System.currentTimeMillis();

                    // Created on a player's first contact with any campfire and kept until quit,
                    // unregister or a campfire reset.
                    Map<String, Long> perCamp = campfireRegenUntil.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>());
                    Long until = perCamp.get(key);

                    if (until == null) { // primera vez en esta fogata
                        // On the first visit the end time is set once and never extended by later
                        // visits; with the default it is now plus one minute.
                        until = now + (minsTotal * 60_000L);
                        perCamp.put(key, until);
                    }

                    // -1 is the used-up marker set below; it stays until the campfire is placed or
                    // broken again or the player quits.
                    if (until == -1L) {
                        // AGOTADO
                        p.sendActionBar(net.kyori.adventure.text.Component.text("Confort agotado"));
                    } else if (now <= until) {
                        // REGEN LIMITADO ACTIVO
                        comfortActive = true;
                        // Regeneration lasts regenSeconds*20 ticks and is re-added once half has
                        // run out. With the defaults (40 ticks and a 20-tick period) it is topped
                        // up on each run.
                        applyOrRefresh(p, PotionEffectType.REGENERATION, regenSeconds * 20, regenLevel);
                        long msLeft = until - now;
                        // Minutes and seconds for the action bar; for example, 75,500 ms left
                        // gives 01:15.
                        long mm = (msLeft / 60_000L);
                        long ss = (msLeft % 60_000L) / 1000L;
                        p.sendActionBar(net.kyori.adventure.text.Component.text(String.format("Campfire: %02d:%02d", mm, ss)));
                    } else {
                        // EXPIRADO
                        perCamp.put(key, -1L); // sentinel: agotado para este jugador/fogata
                        p.sendActionBar(net.kyori.adventure.text.Component.text("Confort agotado"));
                    }
                }
            }

            // Restaurar hambre muy leve con probabilidad (solo si comfort está activo)
            if (comfortActive && feedAmt > 0 && java.util.concurrent.ThreadLocalRandom.current().nextDouble() < feedChance) {
                // Food and saturation are each capped at 20, and saturation gains half the food
                // amount, which is 0.5 for the default of 1.
                p.setFoodLevel(Math.min(20, p.getFoodLevel() + feedAmt));
                p.setSaturation(Math.min(20f, p.getSaturation() + feedAmt * 0.5f));
            }

            // Feedback discreto SOLO si comfort está activo
            if (comfortActive && particles) {
                spawnComfortParticles(l);
            }
            if (comfortActive && sound) {
                // Adds one period per active run; with the default 20 the count hits 60 on the
                // third run, plays the crackle and resets to 0.
                int acc = soundCooldown.merge(p.getUniqueId(), period, Integer::sum);
                if (acc >= 60) {
                    soundCooldown.put(p.getUniqueId(), 0);
                    l.getWorld().playSound(l, Sound.BLOCK_CAMPFIRE_CRACKLE, 0.25f, 1.0f);
                }
            }
        }
    }

    /**
     * Any lit campfire or soul campfire in the cube is enough; unlit ones fail the Lightable
     * check.
     */
    private boolean hasLitCampfireNearby(Location loc, int r) {
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        for (int x = bx - r; x <= bx + r; x++)
            for (int y = by - r; y <= by + r; y++)
                for (int z = bz - r; z <= bz + r; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    Material m = b.getType();
                    if (m == Material.CAMPFIRE || m == Material.SOUL_CAMPFIRE) {
                        if (b.getBlockData() instanceof Lightable lit && lit.isLit()) return true;
                    }
                }
        return false;
    }

    /**
     * Same cube scan as hasLitCampfireNearby, but keeps the lit campfire with the smallest squared
     * distance from the player's block. On ties, the strict comparison keeps the first one found
     * in x, y, z order, and the method returns null if there is none.
     */
    private Block nearestLitCampfire(Location loc, int r) {
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        Block best = null; double bestD2 = Double.MAX_VALUE;
        for (int x = bx - r; x <= bx + r; x++)
            for (int y = by - r; y <= by + r; y++)
                for (int z = bz - r; z <= bz + r; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    Material m = b.getType();
                    if (m == Material.CAMPFIRE || m == Material.SOUL_CAMPFIRE) {
                        if (b.getBlockData() instanceof Lightable lit && lit.isLit()) {
                            double dx = x - bx, dy = y - by, dz = z - bz;
                            double d2 = dx*dx + dy*dy + dz*dz;
                            if (d2 < bestD2) { bestD2 = d2; best = b; }
                        }
                    }
                }
        return best;
    }

    private String keyOf(Block block) {
        // The key is the world UID, a colon, then x,y,z, so the same coordinates in different
        // worlds stay distinct.
        return block.getWorld().getUID().toString() + ":" + block.getX() + "," + block.getY() + "," + block.getZ();
    }

    private void clearKeyForAllPlayers(String key) {
        // Removes both open windows and used-up markers at that position for every tracked player.
        for (Map<String, Long> map : campfireRegenUntil.values()) {
            map.remove(key);
        }
    }

    private void applyOrRefresh(Player p, PotionEffectType type, int dur, int amp) {
        PotionEffect cur = p.getPotionEffect(type);
        // Refreshes when the effect is absent, at or below half its duration, or weaker. The new
        // effect is ambient, has no particles and shows its icon.
        if (cur == null || cur.getDuration() <= dur / 2 || cur.getAmplifier() < amp) {
            p.addPotionEffect(new PotionEffect(type, dur, amp, true, false, true));
        }
    }

    /** Partículas: corazones sutiles + chispas suaves. */
    private void spawnComfortParticles(Location l) {
        World w = l.getWorld();
        var rng = java.util.concurrent.ThreadLocalRandom.current();
        // Six points scattered around the player at 0.5 to 1.7 blocks horizontally.
        for (int i = 0; i < 6; i++) {
            double radius = 0.5 + rng.nextDouble() * 1.2;
            double ang = rng.nextDouble() * Math.PI * 2;
            double ox = Math.cos(ang) * radius;
            double oz = Math.sin(ang) * radius;
            // With count 0 and zero direction and speed, each particle stays where it is placed.
            // Hearts sit 1.3 to 1.9 above the feet and sparkles 1.1 to 1.7.
            double oy = 0.1 + rng.nextDouble() * 0.6;

         // HEART con extra 0
         w.spawnParticle(Particle.HEART,
                 l.getX() + ox, l.getY() + 1.2 + oy, l.getZ() + oz,
                 0, 0, 0, 0, 0);

         // Sparkles soft con velocidades 0
         if (rng.nextDouble() < 0.4) {
             // About 40% of the points also get a sparkle, 0.2 below the heart.
             w.spawnParticle(Particle.HAPPY_VILLAGER,
                     l.getX() + ox, l.getY() + 1.0 + oy, l.getZ() + oz,
                     0, 0, 0, 0, 0);
         }
        }
    }
}
