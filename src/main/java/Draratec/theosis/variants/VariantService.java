/*
 * Turns some mob spawns into custom variants and routes later events for those mobs to per-variant
 * handlers. start() registers this as a listener, fills the registry with each variant, connects
 * the shared VariantVisuals to the handlers, schedules the repeating tick, and reads the
 * player-proximity filter. onSpawn asks the registry to roll a handler for the mob type, and the
 * handler tags the mob. After that, the damage, target and death events and the periodic run()
 * read that tag back through VariantUtil and pass it to dispatchTo. stop() unregisters the
 * listeners and cancels the tick task.
 */
package Draratec.theosis.variants;

import Draratec.theosis.TheosisPlugin;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class VariantService implements Listener, Runnable {

    private final Plugin plugin;
    private final VariantRegistry registry = new VariantRegistry();
    private final VariantUtil util;
    /**
     * Held so stop() can cancel the repeating run() scheduled in start(); it stays null until
     * start() runs.
     */
    private BukkitTask tickTask;

    /**
     * These are read once in the constructor. If the config has no "variants" section, all three
     * are false, so only natural spawns can become variants.
     */
    private final boolean allowSpawner;
    private final boolean allowCommand;
    private final boolean allowEgg;

    private VariantVisuals visuals;

    private VariantGemLoot gemLoot;

    // Filtro “solo si hay jugador cerca”
    private boolean requirePlayerNear;
    private double requireRadius;
    private boolean ignoreSpectators;

    /**
     * Spawn reasons that isAllowedReason accepts without looking at any config flag.
     */
    private static final Set<CreatureSpawnEvent.SpawnReason> NATURAL_REASONS =
            EnumSet.of(
                    CreatureSpawnEvent.SpawnReason.NATURAL,
                    CreatureSpawnEvent.SpawnReason.CHUNK_GEN,
                    CreatureSpawnEvent.SpawnReason.REINFORCEMENTS,
                    CreatureSpawnEvent.SpawnReason.JOCKEY
            );

    public void attachVisuals(VariantVisuals v) {
        this.visuals = v;
    }

    /**
     * If the "variants" section exists but a key is missing, allow_spawner falls back to true;
     * allow_command and allow_egg fall back to false.
     */
    public VariantService(Plugin plugin) {
        this.plugin = plugin;
        this.util = new VariantUtil(plugin);
        ConfigurationSection vcfg = plugin.getConfig().getConfigurationSection("variants");
        this.allowSpawner = vcfg != null && vcfg.getBoolean("allow_spawner", true);
        this.allowCommand = vcfg != null && vcfg.getBoolean("allow_command", false);
        this.allowEgg = vcfg != null && vcfg.getBoolean("allow_egg", false);
    }

    /**
     * A new VariantVisuals is built here and then given to each handler. The tick period comes
     * from that object, so it must exist before the timer is scheduled.
     */
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);

        this.visuals = new VariantVisuals(plugin);

        // Registrar variantes

        VariantW_Spider.register(registry, util, plugin);
        VariantC_BruteCreeper.register(registry, util, plugin);
        VariantS_StormRider.register(registry, util, plugin);
        VariantD_Mariner.register(registry, util, plugin);
        VariantZ_King.register(registry, util, plugin);
        VariantP_Grabber.register(registry, util, plugin);
        VariantE_Warpstalker.register(registry, util, plugin);
        VariantSL_Toxic.register(registry, util, plugin);
        VariantSL_Toxic.H.attachVisuals(visuals);
        VariantWS_BlightKnight.register(registry, util, plugin);
        VariantS_Arcanist.register(registry, util, plugin);
        VariantZ_Warlord.register(registry, util, plugin);
        VariantWS_BlightKnight.H.attachVisuals(visuals);
        VariantS_Arcanist.H.attachVisuals(visuals);
        VariantZ_Warlord.instance.attachVisuals(visuals);
        VariantS_Frostbound.register(registry, util, plugin);
        VariantB_VenomBlaze.register(registry, util, plugin);
        VariantBat_Blooddrinker.register(registry, util, plugin);
        VariantH_Rampager.register(registry, util, plugin);
        VariantZ_Mummified.register(registry, util, plugin);
        VariantZH_Ghastmare.register(registry, util, plugin);
        VariantP_GoldChieftain.register(registry, util, plugin);


        // Conectar visuales a los handlers
        VariantW_Spider.H.attachVisuals(visuals);
        VariantC_BruteCreeper.H.attachVisuals(visuals);
        VariantS_StormRider.H.attachVisuals(visuals);
        VariantD_Mariner.H.attachVisuals(visuals);
        VariantZ_King.H.attachVisuals(visuals);
        VariantP_Grabber.H.attachVisuals(visuals);
        VariantE_Warpstalker.H.attachVisuals(visuals);

        // Tick loop
        // usar el intervalo configurado en visuals
        final int period = (visuals != null) ? Math.max(20, visuals.particlePeriodTicks()) : 20;
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this, period, period);

        // Radius defaults to 96 blocks. The filter stays off unless "enabled" is set, and
        // spectators are counted unless a section exists with ignore_spectators true.
        var cfg = plugin.getConfig().getConfigurationSection("variants.only_when_player_near");
        requirePlayerNear = (cfg != null) && cfg.getBoolean("enabled", false);
        requireRadius     = (cfg != null) ? cfg.getDouble("radius_blocks", 96.0) : 96.0;
        ignoreSpectators  = (cfg != null) && cfg.getBoolean("ignore_spectators", true);

        // Casts the plugin to TheosisPlugin, so this works only when the service is built with
        // that plugin class.
        this.gemLoot = new VariantGemLoot((TheosisPlugin) plugin);

        plugin.getLogger().info("[Theosis] VariantService iniciado.");
    }

    public void stop() {
        HandlerList.unregisterAll(this);
        if (tickTask != null) tickTask.cancel();
    }

    /* ========= Eventos ========= */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        if (!(e.getEntity() instanceof LivingEntity mob)) return;
        if (!isAllowedReason(e.getSpawnReason())) return;

        // With the filter on, a spawn with no qualifying player within requireRadius never gets a
        // roll.
        if (requirePlayerNear && !hasPlayerNearby(mob.getLocation(), requireRadius, ignoreSpectators)) return;

        // roll may return empty, and then the mob stays a plain mob. The id is read back from the
        // entity after decorateOnSpawn, so visuals are applied only if the handler actually stored
        // a variant tag.
        registry.roll(mob.getType()).ifPresent(handler -> {
            handler.decorateOnSpawn(mob, e);
            String id = util.getVariant(mob);
            if (visuals != null && id != null && !id.isEmpty()) {
                visuals.onSpawn(mob, id);
            }
        });
    }

    /**
     * Natural reasons always pass. Spawner, command and egg spawns follow the config flags. Every
     * other reason is rejected; for example, BREEDING returns false.
     */
    private boolean isAllowedReason(CreatureSpawnEvent.SpawnReason r) {
        if (NATURAL_REASONS.contains(r)) return true;
        return switch (r) {
            case SPAWNER     -> allowSpawner;
            case COMMAND     -> allowCommand;
            case SPAWNER_EGG,
                    DISPENSE_EGG -> allowEgg;
            default -> false;
        };
    }

    /**
     * When ignoreSpectators is false, any player in range counts, even a dead one or a spectator.
     * When it is true, at least one player must be alive and not in spectator mode.
     */
    private boolean hasPlayerNearby(Location loc, double radius, boolean ignoreSpectators) {
        World world = loc.getWorld();
        if (world == null) return false;

        Collection<Player> players = world.getNearbyPlayers(loc, radius);
        if (players.isEmpty()) return false;

        if (!ignoreSpectators) return true;

        for (Player p : players) {
            GameMode gm = p.getGameMode();
            if (gm != GameMode.SPECTATOR && !p.isDead()) return true;
        }
        return false;
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        // Both the victim and the damager are checked. If both are variants, each handler gets the
        // same event, and if they share an id, that handler runs twice.
        if (e.getEntity() instanceof LivingEntity le) {
            String id = util.getVariant(le);
            if (!id.isEmpty()) dispatchTo(id, h -> h.onDamage(e));
        }
        if (e.getDamager() instanceof LivingEntity le) {
            String id = util.getVariant(le);
            if (!id.isEmpty()) dispatchTo(id, h -> h.onDamage(e));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetEvent e) {
        if (e.getEntity() instanceof LivingEntity le) {
            String id = util.getVariant(le);
            if (!id.isEmpty()) dispatchTo(id, h -> h.onTarget(e));
        }
    }

    @EventHandler
    public void onDeath(EntityDeathEvent e) {
        // Unlike the other handlers, this has no ignoreCancelled setting, so it reacts to every
        // death event.
        if (!(e.getEntity() instanceof LivingEntity le)) return;

        String id = util.getVariant(le);
        if (id == null || id.isEmpty()) return;

        dispatchTo(id, h -> h.onDeath(e));

        if (gemLoot != null) {
            // getKiller() is null when no player got the kill, and gemLoot receives that null
            // as-is.
            gemLoot.maybeDropGemsOnDeath(le, e.getEntity().getKiller(), id);
        }
    }

    /* ========= Tick ========= */

    @Override
    public void run() {
        // One timestamp in milliseconds is shared by every handler call in this pass. Handlers can
        // compare it against values stored by VariantUtil.cdReady.
        long now = System.currentTimeMillis();
        // Scans every living entity in every loaded world each period. Only entities carrying the
        // variant key are passed on.
        for (World w : Bukkit.getWorlds()) {
            for (LivingEntity e : w.getLivingEntities()) {
                if (util.isAnyVariant(e)) {
                    String id = util.getVariant(e);          // lee el id tagged
                    dispatchTo(id, h -> h.tick(e, now));
                    if (visuals != null && id != null && !id.isEmpty()) {
                        visuals.tickParticles(e, id);
                    }
                }
            }
        }
    }
    /* ========= Router interno ========= */

    private void dispatchTo(String id, Consumer<VariantHandler> fn) {
        switch (id) {
            case "spider.web_stalker" -> fn.accept(VariantW_Spider.H);
            case "creeper.brute" -> fn.accept(VariantC_BruteCreeper.H);
            case "skeleton.storm_rider" -> fn.accept(VariantS_StormRider.H);
            case "drowned.mariner" -> fn.accept(VariantD_Mariner.H);
            case "zombie.king" -> fn.accept(VariantZ_King.H);
            case "phantom.grabber" -> fn.accept(VariantP_Grabber.H);
            case "enderman.warpstalker" -> fn.accept(VariantE_Warpstalker.H);
            case "skeleton.frostbound" -> fn.accept(VariantS_Frostbound.H);
            case "blaze.venomflame" -> fn.accept(VariantB_VenomBlaze.H);
            case "bat.blooddrinker" -> fn.accept(VariantBat_Blooddrinker.H);
            case "hoglin.rampager" -> fn.accept(VariantH_Rampager.H);
            case "zombie.mummified" -> fn.accept(VariantZ_Mummified.H);
            case "zombie_horse.ghastmare" -> fn.accept(VariantZH_Ghastmare.H);
            case "piglin.gold_chieftain" -> fn.accept(VariantP_GoldChieftain.H);
        }
    }
}
