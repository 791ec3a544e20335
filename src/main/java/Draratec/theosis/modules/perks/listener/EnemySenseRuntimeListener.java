/*
 * Implements an "enemy sense" helmet perk: holding sneak without moving for a configured charge
 * time makes nearby hostile mobs glow for a while, and Bedrock players also get a particle and
 * action-bar radar. A sneak press starts a delayed charge task, and movement, release, world
 * change or quit cancel it through cancelCharge. When the charge completes, activateSense scans
 * and marks targets, records a cooldown, and schedules per-entity glow removal. Pending charges,
 * cleanup tasks, marked entities and their scoreboard teams live in shared concurrent maps and
 * lists, because callbacks run on entity and global scheduler threads; close() cancels and undoes
 * all of it.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisEffectGuard;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

public final class EnemySenseRuntimeListener implements Listener, AutoCloseable {
    /**
     * Perk id matched on helmet perks and used as the owner tag when enabling or disabling glow,
     * so only glow set by this perk is removed.
     */
    private static final String SOURCE_ID = "theosis:enemy_sense";

    private final PerksModule module;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * One pending charge task per player; keys present here are what onMove uses to decide whether
     * movement matters.
     */
    private final Map<UUID, ScheduledTask> pendingCharge = new ConcurrentHashMap<>();
    /**
     * Location captured at charge start; a missing entry counts as "moved" in moved().
     */
    private final Map<UUID, Location> chargeStartLoc = new ConcurrentHashMap<>();
    private final PerkDeadlines cooldownUntilMs = new PerkDeadlines();

    /**
     * Glow-removal and radar tasks still outstanding, so close() can cancel them.
     */
    private final List<ScheduledTask> cleanupTasks = new CopyOnWriteArrayList<>();
    /**
     * Entities currently glowing from this perk, keyed by UUID, so close() can turn glow off even
     * if their removal tasks were cancelled.
     */
    private final Map<UUID, Entity> markedEntities = new ConcurrentHashMap<>();
    private final Map<UUID, Team> markedTeams = new ConcurrentHashMap<>();
    /**
     * Cleared permanently once any scoreboard call throws UnsupportedOperationException, and
     * starts false when a Folia runtime is detected.
     */
    private volatile boolean scoreboardGlowSupported;

    public EnemySenseRuntimeListener(PerksModule module, ConfigService config, TheosisItemService itemService) {
        this.module = module;
        this.config = config;
        this.itemService = itemService;
        this.scoreboardGlowSupported = !isFoliaRuntime();
    }

    @EventHandler(ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent e) {
        Player p = e.getPlayer();
        // Releasing sneak aborts any charge in progress; the perk only triggers while sneak is
        // held.
        if (!e.isSneaking()) {
            cancelCharge(p);
            return;
        }

        if (!isEnabled() || !canUse(p) || isWorldDisabled(p)) return;

        if (!hasEnemySenseHelmet(p)) return;
        if (isOnCooldown(p)) return;

        // Start charge
        cancelCharge(p);
        chargeStartLoc.put(p.getUniqueId(), p.getLocation().clone());

        boolean bedrock = BedrockPlayerSupport.isBedrock(p) && config.perks().getBoolean("perks.geyser_compatibility.enabled", true);
        // Math.max keeps a zero or negative setting at 1 tick; with defaults, Java players charge
        // for 60 ticks (3 s) and Bedrock players for 20 ticks (1 s).
        long chargeTicks = bedrock
            ? Math.max(1, config.perks().getLong("perks.registry.theosis:enemy_sense.settings.bedrock_charge_ticks", 20L))
            : Math.max(1, config.perks().getLong("perks.registry.theosis:enemy_sense.settings.charge_ticks", 60L));
        if (bedrock) {
            ActionBarCompat.send(p, "§bEscaneando enemigos...");
        }

        ScheduledTask task = TheosisScheduler.entityLater(module.plugin(), p, () -> {
            UUID id = p.getUniqueId();
            // Removed first so that any early return below still leaves no stale pending entry.
            pendingCharge.remove(id);
            // Every condition is checked again because the player may have left, stopped sneaking,
            // swapped helmets or changed game mode during the charge.
            if (!p.isOnline()) return;
            if (!p.isSneaking()) return;
            if (!isEnabled() || !canUse(p) || isWorldDisabled(p)) return;
            if (!hasEnemySenseHelmet(p)) return;
            if (isOnCooldown(p)) return;

            // Check movement
            Location start = chargeStartLoc.get(id);
            if (moved(p, start)) return;

            activateSense(p);

            long cooldownTicks = Math.max(1, config.perks().getLong("perks.registry.theosis:enemy_sense.settings.cooldown_ticks", 60L));
            // Ticks are converted at 50 ms each, so the default 60 ticks gives a deadline 3000 ms
            // from now.
            cooldownUntilMs.put(id, System.currentTimeMillis() + cooldownTicks * 50L);
            chargeStartLoc.remove(id);
        }, chargeTicks);

        pendingCharge.put(p.getUniqueId(), task);
    }

    /**
     * Runs at MONITOR priority after other plugins have decided on the move, and only for players
     * with a pending charge, so idle movement costs just two checks.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        if (!p.isSneaking()) return;
        if (!pendingCharge.containsKey(id)) return;

        Location start = chargeStartLoc.get(id);
        if (moved(p, start)) {
            cancelCharge(p);
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        cancelCharge(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        cancelCharge(e.getPlayer());
    }

    private void activateSense(Player p) {
        // Level is fixed at 1, so the radius is always read from the radius_level_1 key.
        int level = 1;
        double radius = config.perks().getDouble("perks.registry.theosis:enemy_sense.settings.radius_level_" + level, 24.0);
        long glowTicks = Math.max(1, config.perks().getLong("perks.registry.theosis:enemy_sense.settings.glow_ticks", 100L));

        // Scan for entities
        List<Entity> found = p.getNearbyEntities(radius, radius, radius).stream()
            .filter(TheosisRegionOwnership::isOwned)
            .filter(ent -> ent instanceof Monster)
            .toList();

        // Nothing found means no glow, radar or cooldown-visible effect beyond a low-pitch sound
        // and a message; the cooldown is still set by the caller.
        if (found.isEmpty()) {
            p.playSound(p, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.8f, 0.5f);
            ActionBarCompat.send(p, net.kyori.adventure.text.Component.text("No hay enemigos cerca.", net.kyori.adventure.text.format.NamedTextColor.GRAY));
            return;
        }

        // Team colouring is queued before glow is enabled so the outline can take the team's aqua
        // colour.
        colorMarkedEnemies(p, found);

        // Apply glow
        for (Entity ent : found) {
            UUID entityId = ent.getUniqueId();
            TheosisScheduler.entity(module.plugin(), ent, () -> TheosisEffectGuard.enableGlow(module.plugin(), ent, SOURCE_ID));
            markedEntities.put(entityId, ent);
            
            // Schedule removal
            ScheduledTask[] offTaskRef = new ScheduledTask[1];
            // The first callback turns off glow this perk owns; the second callback only drops
            // tracking. Both remove the task from cleanupTasks so that list does not grow.
            ScheduledTask offTask = TheosisScheduler.entityLater(module.plugin(), ent, () -> {
                cleanupTasks.remove(offTaskRef[0]);
                try {
                    TheosisEffectGuard.disableGlowIfOwned(module.plugin(), ent, SOURCE_ID);
                    markedEntities.remove(entityId);
                    removeMarkedTeam(entityId);
                } catch (Exception ignored) {
                    markedEntities.remove(entityId);
                    removeMarkedTeam(entityId);
                }
            }, () -> {
                cleanupTasks.remove(offTaskRef[0]);
                markedEntities.remove(entityId);
                removeMarkedTeam(entityId);
            }, glowTicks);
            offTaskRef[0] = offTask;
            cleanupTasks.add(offTask);
        }

        if (BedrockPlayerSupport.isBedrock(p) && config.perks().getBoolean("perks.geyser_compatibility.enabled", true)) {
            startBedrockRadar(p, found, glowTicks);
        }

        // VFX/SFX
        p.spawnParticle(Particle.SOUL_FIRE_FLAME, p.getLocation().add(0, 1, 0), 40, 0.6, 0.5, 0.6, 0.02);
        p.playSound(p, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.9f, 1.2f);
        ActionBarCompat.send(p, net.kyori.adventure.text.Component.text("Detectados: " + found.size(), net.kyori.adventure.text.format.NamedTextColor.AQUA));
    }

    /**
     * Entity ids are collected on the caller's thread, and the team is edited later on the global
     * scheduler. Any UnsupportedOperationException, here or there, switches scoreboard colouring
     * off for the rest of this listener's life.
     */
    private void colorMarkedEnemies(Player player, List<Entity> enemies) {
        if (!scoreboardGlowSupported) return;

        Scoreboard scoreboard;
        try {
            scoreboard = player.getScoreboard();
        } catch (UnsupportedOperationException ignored) {
            disableScoreboardGlow();
            return;
        }
        if (scoreboard == null) return;

        List<UUID> foundIds = enemies.stream().map(Entity::getUniqueId).toList();
        TheosisScheduler.global(module.plugin(), () -> {
            // Checked again because another task may have disabled the feature between queuing and
            // running.
            if (!scoreboardGlowSupported) return;
            try {
                Team team = ensureSenseTeam(scoreboard);
                for (UUID entityId : foundIds) {
                    // Non-player entities join a team by their UUID string, which is how the
                    // scoreboard identifies them.
                    team.addEntry(entityId.toString());
                    markedTeams.put(entityId, team);
                }
            } catch (UnsupportedOperationException ignored) {
                disableScoreboardGlow();
            }
        });
    }

    private void disableScoreboardGlow() {
        scoreboardGlowSupported = false;
        // Forgetting the teams means later removeMarkedTeam calls do no scoreboard work.
        markedTeams.clear();
    }

    /**
     * Detection succeeds when the server name contains "folia" or when the regionized-server class
     * can be loaded from the server's class loader; loading is done without initialising the
     * class.
     */
    private boolean isFoliaRuntime() {
        String serverName = org.bukkit.Bukkit.getServer().getName();
        if (serverName != null && serverName.toLowerCase(java.util.Locale.ROOT).contains("folia")) return true;
        try {
            Class.forName(
                "io.papermc.paper.threadedregions.RegionizedServer",
                false,
                org.bukkit.Bukkit.getServer().getClass().getClassLoader()
            );
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * The colour and name-tag option are reapplied on every call, so an existing team with this
     * name is reset to these settings.
     */
    private Team ensureSenseTeam(Scoreboard sb) {
        String name = "theosis_enemy_sense";
        Team t = sb.getTeam(name);
        if (t == null) t = sb.registerNewTeam(name);
        t.setColor(org.bukkit.ChatColor.AQUA);
        t.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        return t;
    }

    private boolean hasEnemySenseHelmet(Player p) {
        ItemStack helmet = p.getInventory().getHelmet();
        if (helmet == null || helmet.getType().isAir()) return false;
        List<PerkInstance> perks = itemService.getPerks(helmet);
        if (perks == null || perks.isEmpty()) return false;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            // The perk id comparison ignores case, and null entries or null ids are skipped rather
            // than failing the check.
            if (SOURCE_ID.equalsIgnoreCase(perk.perkId())) return true;
        }
        return false;
    }

    private boolean isEnabled() {
        return config.perks().getBoolean("perks.registry.theosis:enemy_sense.enabled", true);
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        // Spectator mode is the only game mode excluded.
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE || gm == GameMode.CREATIVE;
    }

    /**
     * A world is disabled if any one of three sources lists it: the config service's own check,
     * the global perks list, or this perk's blacklist.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry.theosis:enemy_sense.worlds_blacklist").contains(world);
    }

    private boolean isOnCooldown(Player p) {
        long now = System.currentTimeMillis();
        long until = cooldownUntilMs.get(p.getUniqueId());
        return now < until;
    }

    private boolean moved(Player p, Location start) {
        // A missing start location is treated as movement, which cancels or blocks activation.
        if (start == null) return true;
        Location cur = p.getLocation();
        if (cur.getWorld() != start.getWorld()) return true;
        if (BedrockPlayerSupport.isBedrock(p) && config.perks().getBoolean("perks.geyser_compatibility.enabled", true)) {
            double tolerance = Math.max(0.1, config.perks().getDouble("perks.registry.theosis:enemy_sense.settings.bedrock_move_tolerance", 1.25D));
            double dx = cur.getX() - start.getX();
            double dz = cur.getZ() - start.getZ();
            // Bedrock players only count horizontal movement beyond the tolerance. With the
            // default 1.25, a drift of 1.0 in X and 0.7 in Z gives 1.49, which is under 1.5625 and
            // so is still "not moved".
            return ((dx * dx) + (dz * dz)) > (tolerance * tolerance);
        }
        // Java players may move at most 0.1 blocks in 3D, because the squared limit is 0.01.
        return cur.distanceSquared(start) > 0.01;
    }

    private void startBedrockRadar(Player viewer, List<Entity> initiallyFound, long durationTicks) {
        Map<UUID, Location> targetLocations = new ConcurrentHashMap<>();
        // Each pass adds the period to the age, so with period 5 and a 100-tick glow the task
        // stops on the pass where the age reaches 105, after 20 displaying passes. The period
        // cannot go below 2.
        long period = Math.max(2L, config.perks().getLong("perks.registry.theosis:enemy_sense.settings.bedrock_radar_period_ticks", 5L));
        long[] ageTicks = {0L};
        ScheduledTask[] radarRef = new ScheduledTask[1];

        ScheduledTask task = TheosisScheduler.entityTimer(module.plugin(), viewer, scheduledTask -> {
            ageTicks[0] += period;
            if (ageTicks[0] > durationTicks || !viewer.isOnline()) {
                scheduledTask.cancel();
                cleanupTasks.remove(radarRef[0]);
                return;
            }

            for (Entity target : initiallyFound) {
                UUID targetId = target.getUniqueId();
                // Positions are read on each target's own scheduler and stored in a shared map, so
                // a pass may display locations stored by an earlier pass. The second callback
                // drops targets whose task cannot run.
                TheosisScheduler.entity(module.plugin(), target, () -> {
                    if (target.isValid() && !target.isDead()) {
                        targetLocations.put(targetId, target.getLocation());
                    } else {
                        targetLocations.remove(targetId);
                    }
                }, () -> targetLocations.remove(targetId));
            }

            // Targets in another world are left out, which keeps the distance calls below within
            // one world.
            List<Location> visibleTargets = targetLocations.values().stream()
                .filter(location -> location.getWorld().equals(viewer.getWorld()))
                .toList();

            for (Location targetLocation : visibleTargets) {
                double height = 1.0D;
                viewer.spawnParticle(Particle.SOUL_FIRE_FLAME, targetLocation.clone().add(0, height, 0), 5, 0.3D, 0.45D, 0.3D, 0.01D);
            }

            Location nearest = visibleTargets.stream().min(Comparator.comparingDouble(location -> location.distanceSquared(viewer.getLocation())))
                .orElse(null);
            if (nearest == null) {
                ActionBarCompat.send(viewer, "§7Enemy Sense: sin enemigos");
                return;
            }

            // The distance is rounded to whole metres; the arrow gives the direction of the
            // nearest target relative to where the viewer faces.
            int distance = (int) Math.round(nearest.distance(viewer.getLocation()));
            String arrow = relativeArrow(viewer, nearest);
            ActionBarCompat.send(viewer, "§bEnemy Sense §7| §f" + visibleTargets.size() + " §7| §b" + arrow + " §f" + distance + "m");
        }, 1L, period);

        radarRef[0] = task;
        cleanupTasks.add(task);
    }

    /**
     * The team entry is removed on the global scheduler, matching where it was added, and only
     * while scoreboard colouring is still supported.
     */
    private void removeMarkedTeam(java.util.UUID entityId) {
        Team team = markedTeams.remove(entityId);
        if (team != null && scoreboardGlowSupported) {
            TheosisScheduler.global(module.plugin(), () -> {
                if (!scoreboardGlowSupported) return;
                try {
                    team.removeEntry(entityId.toString());
                } catch (UnsupportedOperationException ignored) {
                    disableScoreboardGlow();
                }
            });
        }
    }

    /**
     * Compares the horizontal facing with the horizontal direction to the target. The signed angle
     * from atan2(cross, dot) is bucketed into 45° sectors. For example, facing +Z with the target
     * along +X gives dot 0 and cross −1, so the angle is −90° and the result is "←".
     */
    private String relativeArrow(Player viewer, Location target) {
        Vector forward = viewer.getLocation().getDirection().setY(0.0D);
        Vector toward = target.toVector().subtract(viewer.getLocation().toVector()).setY(0.0D);
        // Looking straight up or down, or standing on the target's column, gives near-zero vectors
        // that cannot be normalised, so the result falls back to straight ahead.
        if (forward.lengthSquared() < 0.0001D || toward.lengthSquared() < 0.0001D) return "↑";
        forward.normalize();
        toward.normalize();
        double dot = Math.max(-1.0D, Math.min(1.0D, forward.dot(toward)));
        double cross = (forward.getX() * toward.getZ()) - (forward.getZ() * toward.getX());
        double angle = Math.toDegrees(Math.atan2(cross, dot));
        double abs = Math.abs(angle);
        if (abs <= 22.5D) return "↑";
        if (abs >= 157.5D) return "↓";
        if (angle > 0.0D) return abs <= 67.5D ? "↗" : "→";
        return abs <= 67.5D ? "↖" : "←";
    }

    /**
     * Safe to call when nothing is pending; both the task and its start location are dropped.
     */
    private void cancelCharge(Player p) {
        if (p == null) return;
        UUID id = p.getUniqueId();
        ScheduledTask task = pendingCharge.remove(id);
        if (task != null) task.cancel();
        chargeStartLoc.remove(id);
    }

    @Override
    public void close() {
        // Iterates over a snapshot of the pending charges and cancels each charge task.
        for (Map.Entry<UUID, ScheduledTask> entry : new java.util.HashMap<>(pendingCharge).entrySet()) {
            ScheduledTask pending = pendingCharge.remove(entry.getKey());
            if (pending != null) {
                pending.cancel();
            }
            chargeStartLoc.remove(entry.getKey());
        }
        // Cancelling removal tasks means their glow cleanup will not run, so the marked-entity
        // loop below turns glow off directly.
        for (ScheduledTask t : cleanupTasks) {
            if (t != null) t.cancel();
        }
        cleanupTasks.clear();
        for (Map.Entry<UUID, Entity> entry : new java.util.HashMap<>(markedEntities).entrySet()) {
            UUID entityId = entry.getKey();
            Entity ent = entry.getValue();
            TheosisScheduler.entity(module.plugin(), ent, () -> TheosisEffectGuard.disableGlowIfOwned(module.plugin(), ent, SOURCE_ID));
            markedEntities.remove(entityId);
            removeMarkedTeam(entityId);
        }
        // Cooldowns are cleared and the event handlers unregistered last, so no new charge can
        // start after teardown.
        cooldownUntilMs.clear();
        HandlerList.unregisterAll(this);
    }
}
