/*
 * Turns ordinary living mobs into persistent bosses and runs their life cycle through per-entity,
 * per-region and global scheduler tasks. Random spawns are timed per world, manual spawns come
 * from spawnBossFor or spawnBossAt, and structure spawns come from spawnStructureBoss. Each path
 * ends in promote, which writes persistent-data flags, scales attributes, equips a kit, names the
 * mob and registers a boss bar. The repeating tick that start installs rescans loaded chunks,
 * updates bars, despawns idle bosses, rescues them from lava, leashes ship bosses and hands combat
 * to the behaviour registry. The bar, entity and world-id maps change together under one lock, and
 * cleanupBossState undoes every per-boss entry.
 */
package draratec.theosis.modules.bosses;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.arcane_lantern.ArcaneLanternService;
import draratec.theosis.modules.bosses.boss.BossBehaviorRegistry;
import draratec.theosis.modules.bosses.boss.BossContext;
import draratec.theosis.modules.bosses.boss.BossCooldowns;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Slime;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.BlockVector;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class BossService {
    /**
     * Five minutes, 300,000 ms. tickTrackedBoss removes a non-structure boss once the KEY_LAST_DMG
     * time is this old. promote sets that time at spawn and markDamaged refreshes it, so a boss
     * that is hit at least every five minutes stays.
     */
    private static final long DESPAWN_IF_NOT_DAMAGED_MS = 5 * 60 * 1000L;
    
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;
    private final ArcaneLanternService arcaneLanterns;
    
    /**
     * Keys for the boss's persistent data container. Flags are stored as BYTE 1, rarity as the
     * enum name, owner as a UUID string and last damage as epoch milliseconds, so boss status can
     * be rebuilt from the entity alone after a chunk reload.
     */
    private final NamespacedKey KEY_BOSS, KEY_RARITY, KEY_OWNER, KEY_LAST_DMG, KEY_PHASE50, KEY_TROLL, KEY_MINIONS;
    /**
     * Home block and footprint bounds that spawnStructureBoss writes and that
     * keepStructureBossInArena and shipCaptainNeedsReturn read back to leash a structure boss.
     */
    private final NamespacedKey KEY_STRUCTURE_BOSS, KEY_STRUCTURE_HOME_X, KEY_STRUCTURE_HOME_Y, KEY_STRUCTURE_HOME_Z;
    private final NamespacedKey KEY_STRUCTURE_MIN_X, KEY_STRUCTURE_MAX_X, KEY_STRUCTURE_MIN_Y, KEY_STRUCTURE_MIN_Z, KEY_STRUCTURE_MAX_Z;
    /**
     * Player-side keys read by tierOf. When present, the override value is used instead of the
     * stored tier.
     */
    private final NamespacedKey KEY_PLAYER_TIER;
    private final NamespacedKey KEY_PLAYER_TIER_OVERRIDE;

    /**
     * Boss bar per tracked boss id. Entries are created only by createBossBar and removed by
     * cleanupBossState or stop, in each case while bossBarLifecycleLock is held.
     */
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
    /**
     * Every boss the tick visits. A boss enters this map through ensureBossBar or promote, and
     * leaves it through cleanupBossState.
     */
    private final Map<UUID, LivingEntity> bossEntities = new ConcurrentHashMap<>();
    /**
     * Lets clearBosses filter by world using the world UID recorded at registration, without
     * reading the entity itself.
     */
    private final Map<UUID, UUID> bossWorldIds = new ConcurrentHashMap<>();
    /**
     * Per-boss ability cooldowns, created lazily the first time tickBossAI reaches the behaviour
     * tick.
     */
    private final Map<UUID, BossCooldowns> cooldowns = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of the next random spawn per world. A world with no entry is skipped by
     * tick until scheduleNext has run for it.
     */
    private final Map<World, Long> nextAt = new ConcurrentHashMap<>();
    /**
     * Maps a boss id to the string added as a scoreboard team entry, so the entry can be removed
     * from the glow team later.
     */
    private final Map<UUID, String> glowEntries = new ConcurrentHashMap<>();
    /**
     * lastSafeBossLocations holds the latest lava-free standing spot per boss. nextLavaRescueAt
     * holds the earliest time in ms at which the next rescue may run.
     */
    private final Map<UUID, Location> lastSafeBossLocations = new ConcurrentHashMap<>();
    private final Map<UUID, Long> nextLavaRescueAt = new ConcurrentHashMap<>();
    private final Set<UUID> structureBossIds = ConcurrentHashMap.newKeySet();
    /**
     * Guards the joint update of bars, bossEntities and bossWorldIds, so createBossBar never adds
     * a bar for a boss that cleanup has already removed.
     */
    private final Object bossBarLifecycleLock = new Object();

    private ScheduledTask tickTask;
    /**
     * Keeps the ZOMBIE fallback warning in pickMobType to one log line for the life of this
     * instance.
     */
    private boolean warnedMobTypesOnce = false;
    /**
     * Volatile because the glow callbacks on the global scheduler may clear it while other tasks
     * read it. It starts false when isFoliaRuntime detects Folia.
     */
    private volatile boolean scoreboardGlowSupported;
    /**
     * Epoch-ms throttles checked by tick: the chunk rescan runs every 5 s, and Bedrock radar
     * output runs at the configured interval.
     */
    private long nextBossScanAtMs = 0L;
    private long nextBedrockRadarAtMs = 0L;
    private final BossContext bossContext;
    private final BossBehaviorRegistry bossBehaviors;

    public BossService(TheosisPlugin plugin, ConfigService config, LangService lang,
                       ArcaneLanternService arcaneLanterns) {
        this.plugin = plugin; this.config = config; this.lang = lang;
        this.arcaneLanterns = arcaneLanterns;
        // Scoreboard team colouring is switched off up front on Folia. The glow code also switches
        // it off later if the scoreboard throws UnsupportedOperationException.
        this.scoreboardGlowSupported = !isFoliaRuntime();
        
        KEY_BOSS = new NamespacedKey(plugin, "boss");
        KEY_RARITY = new NamespacedKey(plugin, "boss_rarity");
        KEY_OWNER = new NamespacedKey(plugin, "boss_owner");
        KEY_LAST_DMG = new NamespacedKey(plugin, "boss_last_dmg");
        KEY_PHASE50 = new NamespacedKey(plugin, "boss_phase50");
        KEY_TROLL = new NamespacedKey(plugin, "boss_troll");
        KEY_MINIONS = new NamespacedKey(plugin, "boss_minions");
        KEY_STRUCTURE_BOSS = new NamespacedKey(plugin, "structure_boss");
        KEY_STRUCTURE_HOME_X = new NamespacedKey(plugin, "structure_boss_home_x");
        KEY_STRUCTURE_HOME_Y = new NamespacedKey(plugin, "structure_boss_home_y");
        KEY_STRUCTURE_HOME_Z = new NamespacedKey(plugin, "structure_boss_home_z");
        KEY_STRUCTURE_MIN_X = new NamespacedKey(plugin, "structure_boss_min_x");
        KEY_STRUCTURE_MAX_X = new NamespacedKey(plugin, "structure_boss_max_x");
        KEY_STRUCTURE_MIN_Y = new NamespacedKey(plugin, "structure_boss_min_y");
        KEY_STRUCTURE_MIN_Z = new NamespacedKey(plugin, "structure_boss_min_z");
        KEY_STRUCTURE_MAX_Z = new NamespacedKey(plugin, "structure_boss_max_z");
        KEY_PLAYER_TIER = new NamespacedKey(plugin, "player_tier");
        KEY_PLAYER_TIER_OVERRIDE = new NamespacedKey(plugin, "player_tier_override");
        // One context is shared by this service and the behaviour registry, and promote records
        // each boss kind through it.
        this.bossContext = new BossContext(plugin, config, arcaneLanterns);
        this.bossBehaviors = new BossBehaviorRegistry(bossContext);
    }

    public ConfigService config() { return config; }

    public TheosisPlugin plugin() { return plugin; }

    /**
     * False for null. A player standing at a location that an arcane lantern protects is also out
     * of reach for boss targeting, spawning and lava-rescue anchoring.
     */
    public boolean canAffectPlayer(Player player) {
        return player != null
                && (arcaneLanterns == null || !arcaneLanterns.isProtected(player.getLocation()));
    }

    /**
     * Repairs leftover rabbit-curse state for each online player on that player's own scheduler,
     * then arms the first random spawn for each eligible world. After that it replaces any earlier
     * tick timer. The period is read from config, raised to at least 5 ticks (default 10), and the
     * first run comes after 20 ticks.
     */
    public void start() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            TheosisScheduler.entity(plugin, player, () -> bossBehaviors.repairStaleRabbitCurse(player));
        }
        scheduleAllWorlds();
        if (tickTask != null) tickTask.cancel();
        long period = Math.max(5L, config.bosses().getLong("bosses.tick_period_ticks", 10L));
        tickTask = TheosisScheduler.globalTimer(plugin, this::tick, 20L, period);
    }

    /**
     * plugin.isEnabled() is true only for a module reload while the server runs. In that case
     * curses, death behaviours, bars and glow entries are undone in the world. On plugin disable
     * only the in-memory state is dropped.
     */
    public void stop() {
        boolean liveModuleReload = plugin.isEnabled();
        if (liveModuleReload) bossBehaviors.clearAllRabbitCurses();

        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }

        if (liveModuleReload) {
            for (LivingEntity boss : bossEntities.values()) {
                TheosisScheduler.entity(plugin, boss, () -> bossBehaviors.onDeath(boss));
            }
        }

        // The bars are copied and the three linked maps cleared in one locked step. The copied
        // bars are hidden after the lock is released.
        List<BossBar> barsToRemove;
        synchronized (bossBarLifecycleLock) {
            barsToRemove = new ArrayList<>(bars.values());
            bars.clear();
            bossEntities.clear();
            bossWorldIds.clear();
        }
        if (liveModuleReload) {
            for (BossBar bar : barsToRemove) hideBossBarNow(bar);
        }

        cooldowns.clear();
        nextAt.clear();
        lastSafeBossLocations.clear();
        nextLavaRescueAt.clear();
        structureBossIds.clear();
        nextBossScanAtMs = 0L;
        // On a live reload each glow entry goes through removeGlowEntry, which schedules the
        // scoreboard removal. On disable the map is simply emptied.
        if (liveModuleReload) {
            for (UUID id : new ArrayList<>(glowEntries.keySet())) {
                removeGlowEntry(id);
            }
        } else {
            glowEntries.clear();
        }
    }

    /**
     * Runs the death behaviour only while the entity is still valid. Tracking state is cleared in
     * every case, so an unknown id is harmless.
     */
    public void cleanupBoss(UUID bossId) {
        LivingEntity boss = bossEntities.get(bossId);
        if (boss != null && boss.isValid()) bossBehaviors.onDeath(boss);
        cleanupBossState(bossId);
    }

    /**
     * A false answer also triggers repairStaleRabbitCurse, so asking about a player clears
     * leftover curse state as a side effect.
     */
    public boolean isRabbitCursed(Player player) {
        if (bossBehaviors.isRabbitCursed(player)) return true;
        bossBehaviors.repairStaleRabbitCurse(player);
        return false;
    }

    public boolean clearRabbitCurse(Player player) {
        return bossBehaviors.clearRabbitCurse(player);
    }

    public boolean repairStaleRabbitCurse(Player player) {
        return bossBehaviors.repairStaleRabbitCurse(player);
    }
    
    /**
     * Only the byte value 1 counts. A missing key or any other value means the entity is not a
     * boss.
     */
    public boolean isBoss(LivingEntity e) {
        Byte b = e.getPersistentDataContainer().get(KEY_BOSS, PersistentDataType.BYTE);
        return b!=null && b==1;
    }

    /**
     * Returns true for any boss while lava safety is enabled, whether or not rescueBossFromLava
     * moved it. That call can skip because of its cooldown or because no destination was found.
     */
    public boolean handleBossLavaDamage(LivingEntity boss) {
        if (boss == null || !isBoss(boss)) return false;
        if (!config.bosses().getBoolean("bosses.lava_safety.enabled", true)) return false;
        rescueBossFromLava(boss, System.currentTimeMillis());
        return true;
    }
    
    public boolean isTroll(LivingEntity e) {
        Byte b = e.getPersistentDataContainer().get(KEY_TROLL, PersistentDataType.BYTE);
        return b!=null && b==1;
    }
    
    /**
     * A missing or unparseable stored rarity falls back to COMMON. Trimming and upper-casing
     * accept values such as " rare".
     */
    public Rarity bossRarity(LivingEntity e) {
        String s = e.getPersistentDataContainer().get(KEY_RARITY, PersistentDataType.STRING);
        if (s == null) return Rarity.COMMON;
        try {
            return Rarity.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Rarity.COMMON;
        }
    }
    
    /**
     * Refreshes the time tickTrackedBoss compares against DESPAWN_IF_NOT_DAMAGED_MS, so every hit
     * restarts the five-minute idle window.
     */
    public void markDamaged(LivingEntity e) {
        e.getPersistentDataContainer().set(KEY_LAST_DMG, PersistentDataType.LONG, System.currentTimeMillis());
    }
    
    /**
     * Persistent marker for the half-health phase, using the same BYTE 1 convention as the other
     * flags, so the phase is not repeated after a reload.
     */
    public boolean phase50Done(LivingEntity e) {
        Byte b = e.getPersistentDataContainer().get(KEY_PHASE50, PersistentDataType.BYTE);
        return b!=null && b==1;
    }
    
    public void setPhase50Done(LivingEntity e) {
        e.getPersistentDataContainer().set(KEY_PHASE50, PersistentDataType.BYTE, (byte)1);
    }

    /**
     * Runs on the global timer. Time, the radar decision and a snapshot of online players are
     * captured once here and shared by every boss task scheduled below.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        // Example: with the interval at its default 1000 ms and ticks every 500 ms, every other
        // tick is a radar tick. The interval never drops below 250 ms.
        boolean radarTick = now >= nextBedrockRadarAtMs;
        if (radarTick) {
            long interval = Math.max(250L, config.bosses().getLong("bosses.geyser_compatibility.radar_interval_ms", 1000L));
            nextBedrockRadarAtMs = now + interval;
        }
        if (now >= nextBossScanAtMs) {
            nextBossScanAtMs = now + 5000L;
            scanLoadedBosses();
        }
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());

        // Each boss is processed on its own entity scheduler. cleanupBossState is passed as the
        // second callback to the scheduler.
        for (Map.Entry<UUID, LivingEntity> entry : bossEntities.entrySet()) {
            UUID bossId = entry.getKey();
            LivingEntity boss = entry.getValue();
            TheosisScheduler.entity(plugin, boss,
                    () -> tickTrackedBoss(bossId, boss, now, radarTick, online),
                    () -> cleanupBossState(bossId));
        }

        // Only worlds whose scheduled time has passed dispatch a spawn. scheduleNext runs first,
        // so the next time is set even when no player claims this spawn.
        for (World w : Bukkit.getWorlds()) {
            if (!automaticSpawnsAllowed(w)) continue;
            Long at = nextAt.get(w);
            if (at == null || now < at) continue;
            scheduleNext(w);
            dispatchRandomSpawn(w, online);
        }
    }

    /**
     * Runs on the boss's own scheduler. Anything the player tasks need from the boss is copied
     * into locals here, because those tasks run on other threads.
     */
    private void tickTrackedBoss(UUID bossId, LivingEntity boss, long now, boolean radarTick,
                                 List<Player> online) {
        if (!boss.isValid() || boss.isDead()) {
            cleanupBossState(bossId);
            return;
        }
        // A boss in a disabled world stays tracked but gets no bar updates, despawn check or AI
        // this tick.
        if (!worldAllowed(boss.getWorld())) return;

        boolean structureBoss = structureBossId(boss) != null;
        Long last = boss.getPersistentDataContainer().get(KEY_LAST_DMG, PersistentDataType.LONG);
        // Structure bosses are exempt from the idle despawn. A boss without a stored damage time
        // is also never despawned by this check.
        if (!structureBoss && last != null && now - last >= DESPAWN_IF_NOT_DAMAGED_MS) {
            bossBehaviors.onDeath(boss);
            boss.remove();
            cleanupBossState(bossId);
            return;
        }

        // Progress is current health over max health, clamped to 0..1. For example, 60 of 120
        // gives 0.5. It is applied on the global scheduler, and only if the map still holds this
        // same bar object.
        BossBar bar = bars.get(bossId);
        AttributeInstance max = boss.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        if (bar != null && max != null && max.getValue() > 0.0) {
            double progress = Math.max(0.0, Math.min(1.0, boss.getHealth() / max.getValue()));
            TheosisScheduler.global(plugin, () -> {
                if (bars.get(bossId) == bar) bar.setProgress(progress);
            });
        }

        Location bossLocation = boss.getLocation().clone();
        UUID worldId = boss.getWorld().getUID();
        // The radar marker sits three quarters of the way up the boss, clamped to 0.8..3.0 blocks.
        // A 2-block-tall zombie gives 1.5.
        double markerHeight = Math.max(0.8, Math.min(3.0, boss.getHeight() * 0.75));
        String customName = boss.getCustomName();
        String bossName = customName != null && !customName.isBlank() ? customName : "Boss";
        // bossbar.radius_blocks falls back to announce.radius_blocks and then to 128. The distance
        // test compares squared distances to avoid a square root.
        double radius = config.bosses().getDouble("bosses.bossbar.radius_blocks",
                config.bosses().getDouble("bosses.announce.radius_blocks", 128.0));
        double radiusSquared = radius * radius;
        // A boss with this scoreboard tag shows its bar to everyone in the same world, regardless
        // of distance.
        boolean wholeBattlefield = boss.getScoreboardTags().contains("theosis_bossbar_world");

        for (Player player : online) {
            // Nearness is decided on the player's scheduler, and bar membership on the global one.
            // If the bar has been replaced or removed in between, the player is taken off the old
            // bar.
            TheosisScheduler.entity(plugin, player, () -> {
                boolean near = player.isOnline() && !player.isDead()
                        && player.getWorld().getUID().equals(worldId)
                        && (wholeBattlefield || player.getLocation()
                                .distanceSquared(bossLocation) <= radiusSquared);
                if (bar != null) {
                    TheosisScheduler.global(plugin, () -> {
                        if (bars.get(bossId) != bar) bar.removePlayer(player);
                        else if (near) bar.addPlayer(player);
                        else bar.removePlayer(player);
                    });
                }
                // The Bedrock radar runs only on radar ticks, for nearby Bedrock players, and only
                // while Geyser compatibility is enabled.
                if (near && radarTick
                        && config.bosses().getBoolean("bosses.geyser_compatibility.enabled", true)
                        && BedrockPlayerSupport.isBedrock(player)) {
                    showBedrockBossRadar(player, bossLocation, markerHeight, bossName);
                }
            });
        }

        tickBossAI(boss, now);
    }

    /**
     * Sends a particle column above the boss plus an action-bar line with the boss name, a
     * direction arrow and the rounded distance, for example "Boss | ↗ 37m".
     */
    private void showBedrockBossRadar(Player viewer, Location bossLocation,
                                      double markerHeight, String name) {
        viewer.spawnParticle(Particle.END_ROD,
                bossLocation.clone().add(0, markerHeight, 0), 8, 0.45, 0.7, 0.45, 0.01);

        int distance = (int) Math.round(viewer.getLocation().distance(bossLocation));
        // Colour codes are stripped from the custom name, and the text falls back to "Boss" when
        // nothing is left.
        String cleanName = ChatColor.stripColor(name);
        if (cleanName == null || cleanName.isBlank()) cleanName = "Boss";
        ActionBarCompat.send(viewer, "§5" + cleanName + " §7| §d"
                + relativeArrow(viewer, bossLocation) + " §f" + distance + "m");
    }

    /**
     * Offers the spawn to each online player's scheduler. The shared AtomicBoolean lets at most
     * one eligible player, the first whose task wins compareAndSet, receive a boss per dispatch.
     */
    private void dispatchRandomSpawn(World world, List<Player> online) {
        if (!automaticSpawnsAllowed(world)) return;
        AtomicBoolean claimed = new AtomicBoolean();
        for (Player player : online) {
            TheosisScheduler.entity(plugin, player, () -> {
                if (claimed.get() || !player.isOnline() || player.isDead()
                        || !player.getWorld().equals(world)
                        || player.getGameMode() == GameMode.SPECTATOR
                        || !canAffectPlayer(player)) return;
                if (claimed.compareAndSet(false, true)) spawnBossFor(player);
            });
        }
    }

    /**
     * Each loaded chunk is revisited on its region's scheduler, and the chunk is fetched again
     * there by its coordinates, so entities are read only on the owning thread. This re-registers
     * bosses that are in the world but not in bossEntities.
     */
    private void scanLoadedBosses() {
        for (World world : Bukkit.getWorlds()) {
            if (!worldAllowed(world)) continue;
            for (Chunk chunk : world.getLoadedChunks()) {
                int chunkX = chunk.getX(), chunkZ = chunk.getZ();
                TheosisScheduler.region(plugin, world, chunkX, chunkZ,
                        () -> trackChunk(world.getChunkAt(chunkX, chunkZ)));
            }
        }
    }

    /**
     * Registers every living entity in the chunk that carries the boss flag. A null chunk or a
     * disabled world is ignored.
     */
    public void trackChunk(Chunk chunk) {
        if (chunk == null || !worldAllowed(chunk.getWorld())) return;
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof LivingEntity boss && isBoss(boss)) trackBoss(boss);
        }
    }

    /**
     * Reapplies persistence so a reloaded boss is not despawned by distance, then registers it and
     * its bar through ensureBossBar.
     */
    private void trackBoss(LivingEntity boss) {
        UUID bossId = boss.getUniqueId();
        if (structureBossId(boss) != null) structureBossIds.add(bossId);
        boss.setPersistent(true);
        boss.setRemoveWhenFarAway(false);
        ensureBossBar(boss);
    }

    /**
     * Removes every per-boss entry. The map removals happen under the lock, while hiding the bar
     * and removing the glow entry are scheduled onto the global scheduler. Calling it twice for
     * the same id does nothing extra.
     */
    private void cleanupBossState(UUID bossId) {
        BossBar bar;
        synchronized (bossBarLifecycleLock) {
            bossEntities.remove(bossId);
            bossWorldIds.remove(bossId);
            bar = bars.remove(bossId);
        }
        if (bar != null) TheosisScheduler.global(plugin, () -> hideBossBarNow(bar));
        cooldowns.remove(bossId);
        clearLavaSafetyState(bossId);
        structureBossIds.remove(bossId);
        removeGlowEntry(bossId);
    }

    /**
     * Picks one of eight arrows from the signed horizontal angle between the viewer's facing and
     * the direction to the target. atan2(cross, dot) gives -180..180 degrees, and each arrow
     * covers 45 degrees.
     */
    private String relativeArrow(Player viewer, Location target) {
        Vector forward = viewer.getLocation().getDirection().setY(0);
        Vector toward = target.toVector().subtract(viewer.getLocation().toVector()).setY(0);
        // Looking straight up or down, or standing on the target, leaves no horizontal direction,
        // so "↑" is returned instead of normalising a zero vector.
        if (forward.lengthSquared() < 0.0001 || toward.lengthSquared() < 0.0001) return "↑";
        forward.normalize();
        toward.normalize();
        double dot = Math.max(-1,
                Math.min(1, forward.dot(toward)));
        double cross = forward.getX() * toward.getZ()
                - forward.getZ() * toward.getX();
        // Example: facing south (0,0,1) with the target to the south-east at (0.71,0,0.71) gives
        // dot 0.71, cross -0.71 and angle -45. That is within 67.5 degrees on the negative side,
        // so the result is "↖".
        double angle = Math.toDegrees(Math.atan2(cross, dot));
        double abs = Math.abs(angle);
        if (abs <= 22.5) return "↑";
        if (abs >= 157.5) return "↓";
        if (angle > 0) return abs <= 67.5 ? "↗" : "→";
        return abs <= 67.5 ? "↖" : "←";
    }
    
    private void trackLoadedBosses() {
        scanLoadedBosses();
    }

    /**
     * Returns early when a bar already exists. Otherwise the boss is registered under the lock
     * before createBossBar runs, because that task only builds a bar for a still-registered boss.
     */
    private void ensureBossBar(LivingEntity mob) {
        if (mob == null || bars.containsKey(mob.getUniqueId())) return;

        UUID bossId = mob.getUniqueId();
        synchronized (bossBarLifecycleLock) {
            bossEntities.put(bossId, mob);
            bossWorldIds.put(bossId, mob.getWorld().getUID());
        }

        // An unnamed boss gets its rarity colour plus a readable form of its entity type as the
        // bar title.
        String name = mob.getCustomName();
        if (name == null || name.isBlank()) {
            name = LangService.color(rarityColor(bossRarity(mob)) + BossNameUtil.pretty(mob.getType().name()));
        }

        createBossBar(bossId, name, isTroll(mob));
    }
    
    /**
     * Order matters here. A lava rescue uses up the whole tick, and only Mob instances have
     * targets. A boss inside an arcane lantern barrier drops its target and does nothing else.
     */
    private void tickBossAI(LivingEntity boss, long now) {
        if (handleLavaSafetyTick(boss, now)) return;

        if (!(boss instanceof Mob mob)) return;

        keepStructureBossInArena(boss, mob);
        if (arcaneLanterns != null && arcaneLanterns.isInsideBarrier(boss.getLocation())) {
            mob.setTarget(null);
            return;
        }

        boolean disengageEnabled = config.bosses().getBoolean("bosses.ai.disengage.enabled", true);
        double disengageR = config.bosses().getDouble("bosses.ai.disengage.radius_blocks", 48.0);
        double disengageR2 = disengageR * disengageR;

        // Drops a player target that is lantern-protected, dead, spectating, in another world or
        // beyond the disengage radius (48 blocks by default). Each case ends the tick.
        LivingEntity tgt = mob.getTarget();
        if (tgt instanceof Player p) {
            if (!canAffectPlayer(p)) {
                mob.setTarget(null);
                return;
            }
            if (!p.isValid() || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) {
                mob.setTarget(null);
                return;
            }
            if (!p.getWorld().equals(boss.getWorld())) {
                mob.setTarget(null);
                return;
            }
            if (disengageEnabled && p.getLocation().distanceSquared(boss.getLocation()) > disengageR2) {
                mob.setTarget(null);
                return;
            }
        }

        // The engage radius is the disengage radius clamped to 12..64. The default of 48 stays 48,
        // and a configured 100 becomes 64.
        double engageR = Math.max(12.0, Math.min(64.0, disengageR));
        boolean hasNearby = false;
        Collection<Entity> nearby = boss.getNearbyEntities(engageR, engageR, engageR);
        for (Entity e : nearby) {
            // Entities that TheosisRegionOwnership does not report as owned are skipped before any
            // of their fields are read.
            if (!TheosisRegionOwnership.isOwned(e)) continue;
            if (!(e instanceof Player p)) continue;
            if (!p.isValid() || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;
            if (!canAffectPlayer(p)) continue;
            if (!p.getWorld().equals(boss.getWorld())) continue;
            if (p.getLocation().distanceSquared(boss.getLocation()) <= engageR * engageR) {
                hasNearby = true;
                break;
            }
        }

        // With no target and no eligible player in range the boss idles, so the behaviour tick and
        // its cooldowns only run during a fight.
        if (tgt == null && !hasNearby) return;

        BossCooldowns cd = cooldowns.computeIfAbsent(boss.getUniqueId(), k -> new BossCooldowns());
        bossBehaviors.tick(boss, mob, tgt, cd, now, bossRarity(boss));
    }
    
    /**
     * A world must pass three checks: bosses enabled globally, not disabled in the main config,
     * and not named, ignoring case, in bosses.disabled_worlds.
     */
    boolean worldAllowed(World w) {
        if (w == null) return false;
        if (!config.bosses().getBoolean("bosses.enabled", true)) return false;
        if (config.isWorldDisabled(w)) return false;
        List<String> local = config.bosses().getStringList("bosses.disabled_worlds");
        if (local == null) return true;
        for (String s : local) {
            if (s == null) continue;
            if (s.trim().equalsIgnoreCase(w.getName())) return false;
        }
        return true;
    }

    /**
     * Adds the automatic-spawn exclusion list on top of worldAllowed. This gate covers random and
     * structure spawns only, not spawnBossAt or spawnBossFor.
     */
    boolean automaticSpawnsAllowed(World world) {
        if (!worldAllowed(world)) return false;
        List<String> disabled = config.bosses().getStringList("bosses.automatic_spawn_disabled_worlds");
        for (String name : disabled) {
            if (name != null && name.trim().equalsIgnoreCase(world.getName())) return false;
        }
        return true;
    }
    
    private void scheduleAllWorlds() {
        for (World w : Bukkit.getWorlds()) {
            if (!automaticSpawnsAllowed(w)) continue;
            scheduleNext(w);
        }
    }
    
    /**
     * Picks a whole number of minutes between min and max, inclusive. min is at least 1 and max at
     * least min. With the defaults of 18 and 35, a roll of 20 schedules the spawn 1,200,000 ms
     * from now.
     */
    private void scheduleNext(World w) {
        int min = Math.max(1, config.bosses().getInt("bosses.random_spawn_minutes.min", 18));
        int max = Math.max(min, config.bosses().getInt("bosses.random_spawn_minutes.max", 35));
        int m = ThreadLocalRandom.current().nextInt(min, max+1);
        nextAt.put(w, System.currentTimeMillis() + m*60_000L);
    }

    /**
     * Maps the dimension to a config key. Unknown environments use the overworld lists.
     */
    private PickedType pickMobType(World.Environment env) {
        String key = switch (env) {
            case NORMAL -> "overworld";
            case NETHER -> "nether";
            case THE_END -> "end";
            default -> "overworld";
        };

        boolean trollEnabled = config.bosses().getBoolean("bosses.troll.enabled", true);
        double trollChance = config.bosses().getDouble("bosses.troll.chance_percent", 1.0);
        // chance_percent is compared with a draw from 0 up to 100, so the default 1.0 makes about
        // one boss in a hundred a troll. Trolls fall back to BEE.
        if (trollEnabled && trollChance > 0.0 && ThreadLocalRandom.current().nextDouble(100.0) < trollChance) {
            return pickBossTypeList("bosses.troll.mob_types." + key, "bosses.troll.types", EntityType.BEE, true);
        }
        PickedType picked = pickBossTypeList("bosses.mob_types." + key, "bosses.mob-types." + key, EntityType.ZOMBIE, false);
        // Logs once when a non-empty configured list still produced plain ZOMBIE, which happens
        // when every draw failed to parse.
        if (picked.type == EntityType.ZOMBIE && "ZOMBIE".equals(picked.kind) && !warnedMobTypesOnce) {
            List<String> list = config.bosses().getStringList("bosses.mob_types." + key);
            if (list != null && !list.isEmpty()) {
                plugin.getLogger().warning("[Bosses] mob_types for '" + key
                        + "' parsed to ZOMBIE. Check names such as WITHER_SKELETON. List=" + list);
                warnedMobTypesOnce = true;
            }
        }
        return picked;
    }

    /**
     * Reads a YAML list at primaryPath, then at altPath, then a comma-separated string at either
     * path. It tries up to 10 random entries and falls back when none is a living entity type.
     */
    private PickedType pickBossTypeList(String primaryPath, String altPath, EntityType fallback, boolean troll) {
        List<String> list = config.bosses().getStringList(primaryPath);
        if (list == null || list.isEmpty()) list = config.bosses().getStringList(altPath);

        if (list == null || list.isEmpty()) {
            String raw = config.bosses().getString(primaryPath);
            if (raw == null || raw.isBlank()) raw = config.bosses().getString(altPath);
            if (raw != null && !raw.isBlank()) list = java.util.Arrays.asList(raw.split(","));
        }
        if (list == null || list.isEmpty()) return new PickedType(fallback, troll, fallback.name());

        for (int i = 0; i < 10; i++) {
            String raw = list.get(ThreadLocalRandom.current().nextInt(list.size()));
            if (raw == null || raw.isBlank()) continue;

            String kind = raw.trim().toUpperCase(Locale.ROOT);
            // "STEVE" spawns a zombie but keeps "STEVE" as the kind, so naming and behaviour
            // lookups see the configured kind rather than ZOMBIE.
            if ("STEVE".equals(kind)) return new PickedType(EntityType.ZOMBIE, troll, kind);
            try {
                EntityType type = EntityType.valueOf(kind);
                if (type.isAlive()) return new PickedType(type, troll, type.name());
            } catch (IllegalArgumentException ignored) {}
        }
        return new PickedType(fallback, troll, fallback.name());
    }

    /**
     * Reads the dimension's rarity cap and falls back to EPIC when the name is unknown.
     * spawnManualBoss uses it as the rarity of troll bosses.
     */
    private Rarity capForWorld(World w) {
        String dim = switch (w.getEnvironment()) {
            case NORMAL -> "overworld";
            case NETHER -> "nether";
            case THE_END -> "end";
            default -> "overworld";
        };
        String capName = config.bosses().getString("bosses.dimension_caps." + dim, "EPIC");
        try {
            return Rarity.valueOf(capName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Rarity.EPIC;
        }
    }

    /**
     * Weighted draw among the rarities whose ordinal is not above the dimension cap. Negative
     * weights count as 0. If every weight is 0, the result is the cap or RARE, whichever has the
     * lower ordinal.
     */
    private Rarity pickRarity(World.Environment env) {
        String dim = switch (env) {
            case NORMAL -> "overworld";
            case NETHER -> "nether";
            case THE_END -> "end";
            default -> "overworld";
        };
        Rarity cap = readCap(dim);

        org.bukkit.configuration.ConfigurationSection sec = config.bosses()
                .getConfigurationSection("bosses.rarity_weights." + dim);

        EnumMap<Rarity, Integer> weights = new EnumMap<>(Rarity.class);
        for (Rarity r : Rarity.values()) {
            if (r.ordinal() <= cap.ordinal()) {
                int w = (sec != null) ? sec.getInt(r.name(), 0) : 0;
                weights.put(r, Math.max(0, w));
            }
        }

        int total = 0;
        for (int v : weights.values()) total += v;
        if (total <= 0) return cap.ordinal() < Rarity.RARE.ordinal() ? cap : Rarity.RARE;

        // EnumMap iterates in ordinal order. Example: weights 50, 30 and 20 give a total of 100,
        // and a roll of 65 passes the running sums 50 and 80 at the second rarity.
        int roll = ThreadLocalRandom.current().nextInt(total);
        int acc = 0;
        for (var e : weights.entrySet()) {
            acc += e.getValue();
            if (roll < acc) return e.getKey();
        }
        return Rarity.COMMON;
    }

    /**
     * Returns the configured cap for a dimension key, with EPIC for missing or unknown names.
     */
    private Rarity readCap(String dimKey) {
        String s = config.bosses().getString("bosses.dimension_caps." + dimKey, "EPIC");
        try {
            return Rarity.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Rarity.EPIC;
        }
    }
    
    /**
     * Convenience overloads. The first uses the entity type name as the boss kind, and the second
     * takes the owner's UUID from the player, or null.
     */
    private void promote(LivingEntity mob, Player owner, Rarity rarity, boolean troll) {
        promote(mob, owner, rarity, troll, mob.getType().name());
    }

    private void promote(LivingEntity mob, Player owner, Rarity rarity, boolean troll, String bossKind) {
        promote(mob, owner, owner == null ? null : owner.getUniqueId(), rarity, troll, bossKind);
    }

    /**
     * Turns a freshly spawned mob into a boss. The order is persistent flags, tags and name, then
     * glow, stats, kit and spawn behaviour, then a health refill, owner targeting and finally
     * registration with a bar.
     */
    private void promote(LivingEntity mob, Player owner, UUID ownerId,
                         Rarity rarity, boolean troll, String bossKind) {
        // Slimes are grown to the boss size first, at least 2 with a default of 4, and never
        // shrunk.
        if (mob instanceof Slime slime) {
            int bossSize = Math.max(2, config.bosses().getInt("bosses.kits.slime.boss_size", 4));
            if (slime.getSize() < bossSize) slime.setSize(bossSize);
        }
        // Writes the flags that isBoss, bossRarity and isTroll read. The last-damage time is set
        // to now so the idle despawn counts from the spawn.
        var pdc = mob.getPersistentDataContainer();
        pdc.set(KEY_BOSS, PersistentDataType.BYTE, (byte)1);
        pdc.set(KEY_RARITY, PersistentDataType.STRING, rarity.name());
        if (ownerId != null) pdc.set(KEY_OWNER, PersistentDataType.STRING, ownerId.toString());
        pdc.set(KEY_LAST_DMG, PersistentDataType.LONG, System.currentTimeMillis());
        if (troll) pdc.set(KEY_TROLL, PersistentDataType.BYTE, (byte)1);
        bossContext.setBossKind(mob, bossKind);
        
        // Scoreboard tags mirror the flags: one general tag, one per rarity and one for trolls.
        mob.addScoreboardTag("theosis_boss");
        mob.addScoreboardTag("theosis_boss:" + rarity.name());
        if (troll) mob.addScoreboardTag("theosis_boss:troll");
        
        mob.setPersistent(true);
        mob.setRemoveWhenFarAway(false);
        
        String rarityColor = rarityColor(rarity);
        String prettyType = BossNameUtil.pretty(bossKind);
        String displayName = pickBossNameFromNamesYml(rarity, prettyType, bossKind);
        String fullName = LangService.color(rarityColor + displayName);
        
        mob.setCustomName(fullName);
        mob.setCustomNameVisible(true);
        
        // GLOWING is applied for 20*60 = 1200 ticks, one minute. The rarity team colour is only
        // applied when scoreboard teams are supported.
        if (config.bosses().getBoolean("bosses.visual.glow", true)) {
            mob.addPotionEffect(BossUtil.effect(PotionEffectType.GLOWING, 20*60, 0));
            applyRarityGlowColor(mob, rarity);
        }
        
        // Stats come before the kit. For a troll, the kit then raises attack damage to at least 18
        // after scaling.
        scaleStats(mob, rarity, troll);
        applyEquipmentAndPassives(mob, rarity, troll);

        // The safe location is recorded before and after the spawn behaviour. An unsafe position
        // at either point does not overwrite the earlier record.
        rememberSafeBossLocation(mob);
        bossBehaviors.onSpawn(mob, owner, rarity);
        rememberSafeBossLocation(mob);

        // Refill health once kits and spawn behaviour have been applied.
        fillBossHealth(mob);

        // The owner is targeted only when the mob has a target slot and the owner is not
        // lantern-protected.
        if (owner != null && canAffectPlayer(owner) && mob instanceof Mob asMob) {
            asMob.setTarget(owner);
        }

        UUID bossId = mob.getUniqueId();
        synchronized (bossBarLifecycleLock) {
            bossEntities.put(bossId, mob);
            bossWorldIds.put(bossId, mob.getWorld().getUID());
        }
        createBossBar(bossId, fullName, troll);
    }

    /**
     * Runs on the global scheduler. Under the lock it builds nothing when the boss has been
     * cleaned up or already has a bar. Trolls get a red bar, other bosses purple, both with 10
     * segments.
     */
    private void createBossBar(UUID bossId, String name, boolean troll) {
        TheosisScheduler.global(plugin, () -> {
            synchronized (bossBarLifecycleLock) {
                if (!bossEntities.containsKey(bossId) || bars.containsKey(bossId)) return;
                BossBar bar = Bukkit.createBossBar(name, troll ? BarColor.RED : BarColor.PURPLE,
                        BarStyle.SEGMENTED_10);
                bar.setVisible(true);
                bars.put(bossId, bar);
            }
        });
    }

    /**
     * Hides the bar and detaches every viewer. A null bar is ignored.
     */
    private void hideBossBarNow(BossBar bar) {
        if (bar == null) return;
        bar.setVisible(false);
        bar.removeAll();
    }
    
    /**
     * Multiplies base max health and attack by the rarity multipliers from config, or by the
     * built-in defaults. Knockback resistance, speed and armor are added or multiplied on top.
     */
    private void scaleStats(LivingEntity mob, Rarity rarity, boolean troll) {
        double hm = config.bosses().getDouble(
                "bosses.scaling.health_multiplier." + rarity.name(),
                switch (rarity) {
                    case COMMON -> 2.0;
                    case UNCOMMON -> 2.8;
                    case RARE -> 3.8;
                    case EPIC -> 5.0;
                    case MYTHIC -> 6.5;
                    default -> 3.0;
                });
        double dm = config.bosses().getDouble(
                "bosses.scaling.damage_multiplier." + rarity.name(),
                switch (rarity) {
                    case COMMON -> 1.4;
                    case UNCOMMON -> 1.7;
                    case RARE -> 2.1;
                    case EPIC -> 2.6;
                    case MYTHIC -> 3.2;
                    default -> 2.0;
                });
        
        // Trolls trade health for damage. For example, RARE 3.8 × 0.85 = 3.23 health and 2.1 × 1.9
        // = 3.99 damage.
        if (troll) {
            hm *= 0.85;
            dm *= 1.9;
        }
        
        // New max health is at least 30 and at most 1024. A 20-health zombie at COMMON 2.0 gives
        // 40, and at RARE 3.8 gives 76.
        AttributeInstance max = mob.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        if (max != null) {
            double base = max.getBaseValue();
            double newMax = Math.max(30.0, base * hm);
            double safeMax = Math.min(1024.0, newMax);
            max.setBaseValue(safeMax);
            fillBossHealth(mob);
        }
        
        AttributeInstance atk = mob.getAttribute(TheosisAttributes.GENERIC_ATTACK_DAMAGE);
        if (atk != null) {
            double base = atk.getBaseValue();
            atk.setBaseValue(Math.max(4.0, base * dm));
        }
        
        // Knockback resistance gets +0.35, or +1.0 for trolls, capped at 1.0, which means full
        // resistance.
        AttributeInstance kb = mob.getAttribute(TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE);
        if (kb != null) {
            double base = kb.getBaseValue();
            kb.setBaseValue(Math.min(1.0, base + (troll ? 1.0 : 0.35)));
        }
        
        // Speed is multiplied by 1.15, or by 2.0 for trolls, capped at 1.0. A base of 0.23 becomes
        // 0.2645.
        AttributeInstance spd = mob.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED);
        if (spd != null) {
            double base = spd.getBaseValue();
            double mult = troll ? 2.0 : 1.15;
            spd.setBaseValue(Math.min(1.0, base * mult));
        }
        
        // Armor points are added to the base: 2, 4, 6, 9 or 12 by rarity, plus 10 for trolls.
        AttributeInstance armor = mob.getAttribute(TheosisAttributes.GENERIC_ARMOR);
        if (armor != null) {
            double base = armor.getBaseValue();
            double armorBase = switch (rarity) {
                case COMMON -> 2.0;
                case UNCOMMON -> 4.0;
                case RARE -> 6.0;
                case EPIC -> 9.0;
                case MYTHIC -> 12.0;
                default -> 6.0;
            };
            double add = armorBase;
            if (troll) add += 10.0;
            armor.setBaseValue(base + add);
        }
        
        // Blazes are extinguished and given fire resistance for 20*9999 ticks.
        if (mob.getType() == EntityType.BLAZE) {
            mob.setFireTicks(0);
            mob.addPotionEffect(BossUtil.effect(PotionEffectType.FIRE_RESISTANCE, 20*9999, 0));
        }
    }

    /**
     * Sets health to the current max, never above 1024. It is called again after the kits and
     * spawn behaviour, which can change the max.
     */
    private void fillBossHealth(LivingEntity mob) {
        AttributeInstance max = mob.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        if (max == null) return;
        mob.setHealth(Math.min(max.getValue(), 1024.0));
    }
    
    /**
     * Equips rarity-based armor and, for some mob types, a weapon. Every equipped slot gets a drop
     * chance of zero.
     */
    private void applyEquipmentAndPassives(LivingEntity mob, Rarity rarity, boolean troll) {
        EntityEquipment eq = mob.getEquipment();
        if (eq == null) return;

        ArmorTier tier = ArmorTier.forRarity(rarity, config);
        EntityType t = mob.getType();

        // Blazes and wither skeletons are capped at diamond armor. Trolls always wear leather.
        if ((t == EntityType.BLAZE || t == EntityType.WITHER_SKELETON) && tier == ArmorTier.NETHERITE) {
            tier = ArmorTier.DIAMOND;
        }
        
        if (troll) tier = ArmorTier.LEATHER;

        // The protection and unbreaking levels happen to match: 1 for COMMON and UNCOMMON, 2 for
        // RARE and EPIC, 3 for MYTHIC.
        int prot = switch (rarity) {
            case COMMON -> 1;
            case UNCOMMON -> 1;
            case RARE -> 2;
            case EPIC -> 2;
            case MYTHIC -> 3;
            default -> 2;
        };
        
        int unb = switch (rarity) {
            case COMMON -> 1;
            case UNCOMMON -> 1;
            case RARE -> 2;
            case EPIC -> 2;
            case MYTHIC -> 3;
            default -> 2;
        };
        
        ItemStack helm = tier.helmet();
        ItemStack chest = tier.chestplate();
        ItemStack legs = tier.leggings();
        ItemStack boots = tier.boots();
        
        // Leather pieces are dyed a near-black RGB(18, 18, 22).
        if (tier == ArmorTier.LEATHER) {
            dye(helm, 18, 18, 22);
            dye(chest, 18, 18, 22);
            dye(legs, 18, 18, 22);
            dye(boots, 18, 18, 22);
        }
        
        enchantSafe(helm, Enchantment.PROTECTION, prot);
        enchantSafe(chest, Enchantment.PROTECTION, prot);
        enchantSafe(legs, Enchantment.PROTECTION, prot);
        enchantSafe(boots, Enchantment.PROTECTION, prot);
        
        enchantSafe(helm, Enchantment.UNBREAKING, unb);
        enchantSafe(chest, Enchantment.UNBREAKING, unb);
        enchantSafe(legs, Enchantment.UNBREAKING, unb);
        enchantSafe(boots, Enchantment.UNBREAKING, unb);
        
        eq.setHelmet(helm);
        eq.setChestplate(chest);
        eq.setLeggings(legs);
        eq.setBoots(boots);
        
        // Skeletons get a bow with Power one level above protection, capped at 5. Pillagers get a
        // crossbow. Wither skeletons get a sword whose material goes from stone to iron at RARE
        // and to diamond at EPIC.
        switch (t) {
            case SKELETON -> {
                ItemStack bow = new ItemStack(Material.BOW);
                enchantSafe(bow, Enchantment.POWER, Math.min(5, prot + 1));
                enchantSafe(bow, Enchantment.UNBREAKING, unb);
                eq.setItemInMainHand(bow);
            }
            case PILLAGER -> {
                ItemStack cross = new ItemStack(Material.CROSSBOW);
                enchantSafe(cross, Enchantment.PIERCING, Math.min(4, prot));
                enchantSafe(cross, Enchantment.QUICK_CHARGE, Math.min(3, prot));
                eq.setItemInMainHand(cross);
            }
            case WITHER_SKELETON -> {
                ItemStack sword = new ItemStack(Material.STONE_SWORD);
                if (rarity.ordinal() >= Rarity.RARE.ordinal()) sword = new ItemStack(Material.IRON_SWORD);
                if (rarity.ordinal() >= Rarity.EPIC.ordinal()) sword = new ItemStack(Material.DIAMOND_SWORD);
                
                enchantSafe(sword, Enchantment.SHARPNESS, Math.min(5, prot + 1));
                enchantSafe(sword, Enchantment.UNBREAKING, unb);
                eq.setItemInMainHand(sword);
            }
            default -> {}
        }
        
        // A troll's melee damage never ends below 18, whatever scaleStats produced.
        if (troll) {
            AttributeInstance atk = mob.getAttribute(TheosisAttributes.GENERIC_ATTACK_DAMAGE);
            if (atk != null) {
                atk.setBaseValue(Math.max(atk.getBaseValue(), 18.0));
            }
        }
        
        eq.setHelmetDropChance(0f);
        eq.setChestplateDropChance(0f);
        eq.setLeggingsDropChance(0f);
        eq.setBootsDropChance(0f);
        eq.setItemInMainHandDropChance(0f);
    }

    /**
     * Colours only items whose meta is LeatherArmorMeta. Other items and null are left unchanged.
     */
    private void dye(ItemStack it, int r, int g, int b) {
        if (it == null) return;
        if (it.getItemMeta() instanceof LeatherArmorMeta lm) {
            lm.setColor(Color.fromRGB(clamp(r), clamp(g), clamp(b)));
            it.setItemMeta(lm);
        }
    }
    
    /**
     * Keeps a colour channel within 0..255.
     */
    private int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    /**
     * Adds the enchantment without the vanilla level and compatibility checks. Null items, null
     * enchantments and levels at or below zero are ignored, and any failure is swallowed so the
     * kit keeps being built.
     */
    private void enchantSafe(ItemStack it, Enchantment ench, int level) {
        if (it == null || ench == null || level <= 0) return;
        try {
            it.addUnsafeEnchantment(ench, level);
        } catch (Throwable ignored) {}
    }

    /**
     * Plays the announce sound and, if enabled, sends a localised action-bar message to players
     * within the announce radius (128 blocks by default). Trolls get a lower pitch, 0.55 instead
     * of 0.65.
     */
    private void announceSpawn(LivingEntity mob, Rarity rarity, boolean troll) {
        ConfigurationSection settings = config.bosses();
        int radius = settings.getInt("bosses.announce.radius_blocks", 128);
        boolean actionbar = settings.getBoolean("bosses.announce.actionbar", true);
        BossSound sound = announcementSound(settings, "bosses.announce",
                "BLOCK_END_PORTAL_SPAWN", Sound.ENTITY_ELDER_GUARDIAN_CURSE,
                0.85, troll ? 0.55 : 0.65);
        String rarityColor = rarityColor(rarity);
        BossUtil.forNearbyPlayers(plugin, mob.getLocation(), radius, (player, location) -> {
            if (sound != null) sound.play(player, location);
            if (!actionbar) return;
            String message = color(lang.trf(player.getLocale(), "bosses.spawn.actionbar",
                    Map.of("rarity", rarity.name(), "rarity_color", rarityColor)));
            // If the Spigot action-bar API fails or is missing at runtime, the message goes to
            // chat instead.
            try {
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(message));
            } catch (RuntimeException | LinkageError ignored) {
                player.sendMessage(message);
            }
        });
    }

    /**
     * Builds the sound settings found under a base path. The name "none" returns null, which
     * disables the sound. An unknown category name keeps HOSTILE.
     */
    private BossSound announcementSound(ConfigurationSection settings, String base,
                                        String defaultName, Sound fallback,
                                        double defaultVolume, double defaultPitch) {
        String name = settings.getString(base + ".sound", defaultName).trim();
        if (name.equalsIgnoreCase("none")) return null;
        SoundCategory category = SoundCategory.HOSTILE;
        String categoryName = settings.getString(base + ".sound_category", "HOSTILE");
        try {
            category = SoundCategory.valueOf(categoryName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
        }
        return new BossSound(resolveSound(base + ".sound", name, fallback),
                category,
                (float) settings.getDouble(base + ".sound_volume", defaultVolume),
                (float) settings.getDouble(base + ".sound_pitch", defaultPitch));
    }

    /**
     * Falls back to the given sound when lookup fails or returns null. An IllegalArgumentException
     * from valueOf, meaning an unknown name, is not logged as an error, but the fallback warning
     * is still logged.
     */
    private Sound resolveSound(String path, String name, Sound fallback) {
        Sound sound = null;
        try {
            sound = lookupSound(name);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof IllegalArgumentException)) {
                plugin.getLogger().log(Level.WARNING,
                        "[Bosses] Failed to resolve " + path, e.getCause());
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().log(Level.WARNING,
                    "[Bosses] Failed to resolve " + path, e);
        }
        if (sound != null) return sound;
        plugin.getLogger().warning("[Bosses] Cannot use sound '" + name + "' for "
                + path + ". Using " + fallback + ".");
        return fallback;
    }

    /**
     * Names containing ':' or '.' are looked up as namespaced keys in the sound registry. Other
     * names go through Sound.valueOf by reflection, so an unknown name arrives wrapped in
     * InvocationTargetException.
     */
    private static Sound lookupSound(String name) throws ReflectiveOperationException {
        if (name.contains(":") || name.contains(".")) {
            org.bukkit.NamespacedKey key = org.bukkit.NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
            return key == null ? null : org.bukkit.Registry.SOUNDS.get(key);
        }
        return (Sound) Sound.class.getMethod("valueOf", String.class).invoke(null, name.toUpperCase(Locale.ROOT));
    }

    /**
     * Resolved sound, category, volume and pitch, played at a given location for a single player.
     */
    private record BossSound(Sound sound, SoundCategory category,
                             float volume, float pitch) {
        void play(Player player, Location location) {
            player.playSound(location, sound, category, volume, pitch);
        }
    }
    
    /**
     * Legacy '&' colour string for a rarity, taken from the rarities config. A missing or blank
     * value becomes "&f".
     */
    private String rarityColor(Rarity rarity) {
        String c = config.rarities().getString("rarities." + rarity.name() + ".color", "&f");
        return (c == null || c.isBlank()) ? "&f" : c;
    }
    
    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }

    /**
     * The scoreboard work is moved to the global scheduler and keyed by UUID, so the entity itself
     * is not touched there.
     */
    private void applyRarityGlowColor(LivingEntity mob, Rarity rarity) {
        if (mob == null || rarity == null || !scoreboardGlowSupported) return;

        UUID mobId = mob.getUniqueId();
        TheosisScheduler.global(plugin, () -> applyRarityGlowColorNow(mobId, rarity));
    }

    /**
     * Puts the boss's UUID string into a per-rarity team whose colour gives the glow its colour.
     * The entry is first removed from any other team. If the scoreboard throws
     * UnsupportedOperationException, team glow is switched off for the rest of this instance's
     * life.
     */
    private void applyRarityGlowColorNow(UUID mobId, Rarity rarity) {
        if (!scoreboardGlowSupported) return;

        try {
        Scoreboard sb = Bukkit.getScoreboardManager() == null ? null : Bukkit.getScoreboardManager().getMainScoreboard();
            if (sb == null) return;

            String entry = mobId.toString();

            // Team names are "theosis_glow_" plus the lower-case rarity. If registerNewTeam throws
            // because the name was taken in the meantime, the existing team is fetched.
            String teamName = "theosis_glow_" + rarity.name().toLowerCase(Locale.ROOT);
            Team team = sb.getTeam(teamName);
            if (team == null) {
                try {
                    team = sb.registerNewTeam(teamName);
                } catch (IllegalArgumentException ignored) {
                    team = sb.getTeam(teamName);
                }
            }
            if (team == null) return;

            team.setColor(toGlowChatColor(rarityColor(rarity)));

            Team current = sb.getEntryTeam(entry);
            if (current != null && !current.getName().equals(team.getName())) {
                current.removeEntry(entry);
            }
            if (!team.hasEntry(entry)) {
                team.addEntry(entry);
            }
            glowEntries.put(mobId, entry);
        } catch (UnsupportedOperationException ignored) {
            scoreboardGlowSupported = false;
            glowEntries.clear();
        }
    }

    /**
     * Removes the id from the map straight away. The scoreboard change is then scheduled with the
     * saved entry string, so an id that was never added does nothing.
     */
    private void removeGlowEntry(UUID bossId) {
        if (bossId == null) return;

        String entry = glowEntries.remove(bossId);
        if (entry == null) return;

        TheosisScheduler.global(plugin, () -> removeGlowEntryNow(entry));
    }

    private void removeGlowEntryNow(String entry) {
        if (!scoreboardGlowSupported) return;

        try {
        Scoreboard sb = Bukkit.getScoreboardManager() == null ? null : Bukkit.getScoreboardManager().getMainScoreboard();
            if (sb == null) return;
            Team t = sb.getEntryTeam(entry);
            if (t != null) t.removeEntry(entry);
        } catch (UnsupportedOperationException ignored) {
            scoreboardGlowSupported = false;
            glowEntries.clear();
        }
    }

    /**
     * Detects Folia either from the server name or from the presence of Paper's regionized server
     * class. The class is only checked for existence, not initialised.
     */
    private boolean isFoliaRuntime() {
        String serverName = Bukkit.getServer().getName();
        if (serverName != null && serverName.toLowerCase(Locale.ROOT).contains("folia")) return true;
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer", false,
                    Bukkit.getServer().getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Returns the first real colour code in the translated string and skips formatting codes.
     * "&l&c" becomes "§l§c", 'l' is bold, so RED is returned. With no colour code the result is
     * WHITE.
     */
    private ChatColor toGlowChatColor(String legacyColor) {
        String translated = ChatColor.translateAlternateColorCodes('&', legacyColor == null ? "&f" : legacyColor);
        for (int i = 0; i < translated.length() - 1; i++) {
            if (translated.charAt(i) == '§') {
                ChatColor c = ChatColor.getByChar(translated.charAt(i + 1));
                if (c != null && c.isColor()) return c;
            }
        }
        return ChatColor.WHITE;
    }
    
    /**
     * Loads names.yml from disk on each call. A fixed name for the boss kind wins. Otherwise a
     * random prefix and suffix are drawn for the rarity, falling back to the UNIVERSAL lists when
     * the rarity has neither.
     */
    private String pickBossNameFromNamesYml(Rarity rarity, String fallbackTypeName, String bossKind) {
        try {
            File f = new File(plugin.getDataFolder(), "names.yml");
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            
            String fixedName = y.getString("boss_names.types." + bossKind.toUpperCase(Locale.ROOT));
            if (fixedName != null && !fixedName.isBlank()) return fixedName.trim();
            
            String base = "boss_names." + rarity.name() + ".";
            List<String> prefixes = y.getStringList(base + "prefixes");
            List<String> suffixes = y.getStringList(base + "suffixes");
            
            if ((prefixes == null || prefixes.isEmpty()) && (suffixes == null || suffixes.isEmpty())) {
                prefixes = y.getStringList("boss_names.UNIVERSAL.prefixes");
                suffixes = y.getStringList("boss_names.UNIVERSAL.suffixes");
            }
            
            String pref = (prefixes == null || prefixes.isEmpty()) ? "" : prefixes.get(ThreadLocalRandom.current().nextInt(prefixes.size()));
            String suf = (suffixes == null || suffixes.isEmpty()) ? "" : suffixes.get(ThreadLocalRandom.current().nextInt(suffixes.size()));
            
            pref = pref == null ? "" : pref.trim();
            suf = suf == null ? "" : suf.trim();
            
            // Example: a prefix alone gives "Grim Zombie", a suffix alone gives "Zombie the
            // Cruel", neither gives "Zombie", and both give prefix plus suffix without the type.
            // Any exception returns the plain type name.
            if (!pref.isEmpty() && !suf.isEmpty()) return pref + " " + suf;
            if (!pref.isEmpty()) return pref + " " + fallbackTypeName;
            if (suf.isEmpty()) return fallbackTypeName;
            return fallbackTypeName + " " + suf;
        } catch (Throwable t) {
            return fallbackTypeName;
        }
    }

    /**
     * The id in persistent data wins. Otherwise the first "theosis_structure_boss:" tag supplies
     * it, lower-cased. The plain "theosis_structure_boss" tag has no colon and yields no id.
     */
    private String structureBossId(LivingEntity boss) {
        if (boss == null) return null;
        String id = boss.getPersistentDataContainer().get(KEY_STRUCTURE_BOSS, PersistentDataType.STRING);
        if (id != null && !id.isBlank()) return id;
        for (String tag : boss.getScoreboardTags()) {
            if (tag == null) continue;
            String low = tag.toLowerCase(Locale.ROOT);
            if (low.startsWith("theosis_structure_boss:")) {
                return low.substring("theosis_structure_boss:".length());
            }
        }
        return null;
    }

    /**
     * Returns true only when the boss touches lava, which tells tickBossAI to skip AI this tick.
     * Out of lava, the current spot is offered to rememberSafeBossLocation.
     */
    private boolean handleLavaSafetyTick(LivingEntity boss, long now) {
        if (!config.bosses().getBoolean("bosses.lava_safety.enabled", true)) return false;
        if (!isTouchingLava(boss)) {
            rememberSafeBossLocation(boss);
            return false;
        }

        rescueBossFromLava(boss, now);
        return true;
    }

    private boolean rescueBossFromLava(LivingEntity boss, long now) {
        UUID bossId = boss.getUniqueId();
        Long nextAllowed = nextLavaRescueAt.get(bossId);
        // The cooldown is stored before the search, so a failed search is also throttled.
        // Configured ticks × 50 ms, with a default of 20 ticks, gives 1000 ms.
        if (nextAllowed != null && now < nextAllowed) return false;
        long cooldownMs = Math.max(1L, config.bosses().getLong("bosses.lava_safety.rescue_cooldown_ticks", 20L)) * 50L;
        nextLavaRescueAt.put(bossId, now + cooldownMs);

        Location destination = findLavaRescueDestination(boss);
        if (destination == null) return false;

        // After the teleport, the boss gets a slight upward push and has its fall distance and
        // fire cleared. The destination becomes the new remembered safe spot.
        Location from = boss.getLocation().clone();
        TheosisTeleport.teleport(boss, destination);
        boss.setVelocity(new Vector(0, 0.08, 0));
        boss.setFallDistance(0f);
        boss.setFireTicks(0);
        lastSafeBossLocations.put(bossId, destination.clone());

        World world = destination.getWorld();
        if (world != null) {
            world.spawnParticle(Particle.LARGE_SMOKE, from.clone().add(0, 0.8, 0),
                    24, 0.45, 0.45, 0.45, 0.03);
            world.spawnParticle(Particle.PORTAL, destination.clone().add(0, 0.8, 0),
                    36, 0.65, 0.6, 0.65, 0.08);
            world.playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT,
                    SoundCategory.HOSTILE, 0.9f, 0.75f);
        }
        return true;
    }

    /**
     * Tries destinations in this order: near the player the boss is fighting, near the nearest
     * other player within the search radius (96 by default), the remembered safe spot if it is
     * still safe, and finally a wider search around the boss itself.
     */
    private Location findLavaRescueDestination(LivingEntity boss) {
        int radius = Math.max(4, config.bosses().getInt("bosses.lava_safety.rescue_radius", 18));
        int vertical = Math.max(3, config.bosses().getInt("bosses.lava_safety.vertical_search", 10));
        int attempts = Math.max(32, Math.min(256, config.bosses().getInt("bosses.lava_safety.search_attempts", 96)));
        int playerRadius = Math.max(2, config.bosses().getInt("bosses.lava_safety.player_destination_radius", 8));
        Player combatTarget = null;

        // Player-anchored searches use the player radius, at most 6 blocks of vertical range and
        // half the attempts, but never fewer than 32.
        if (boss instanceof Mob mob && mob.getTarget() instanceof Player player
                && player.isValid() && !player.isDead()
                && canAffectPlayer(player)) {
            combatTarget = player;
            Location byTarget = findSafeStandForBoss(boss, player.getLocation(),
                    playerRadius, Math.min(vertical, 6), Math.max(32, attempts / 2));
            if (byTarget != null) return byTarget;
        }

        double playerSearch = Math.max(radius, config.bosses().getDouble("bosses.lava_safety.player_search_radius", 96.0));
        Player nearest = nearestPlayer(boss.getWorld(), boss.getLocation(), playerSearch);
        if (nearest != null && nearest != combatTarget) {
            Location byPlayer = findSafeStandForBoss(boss, nearest.getLocation(),
                    playerRadius, Math.min(vertical, 6), Math.max(32, attempts / 2));
            if (byPlayer != null) return byPlayer;
        }

        Location remembered = lastSafeBossLocations.get(boss.getUniqueId());
        if (isSafeDestinationForBoss(boss, remembered)) return remembered.clone();

        return findSafeStandForBoss(boss, boss.getLocation(), radius, vertical, attempts);
    }

    /**
     * Tries the centre column first, then up to `attempts` random columns within the square
     * radius. The centre column is not retried.
     */
    private Location findSafeStandForBoss(LivingEntity boss, Location center,
                                          int radius, int vertical, int attempts) {
        if (center == null || center.getWorld() == null || !center.getWorld().equals(boss.getWorld())) {
            return null;
        }
        World world = center.getWorld();
        Location direct = findSafeBossColumn(boss, world, center.getBlockX(), center.getBlockY(), center.getBlockZ(), vertical);
        if (direct != null) return direct;

        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < attempts; i++) {
            int dx = random.nextInt(-radius, radius + 1);
            int dz = random.nextInt(-radius, radius + 1);
            if (dx == 0 && dz == 0) continue;
            Location candidate = findSafeBossColumn(boss, world, center.getBlockX() + dx,
                    center.getBlockY(), center.getBlockZ() + dz, vertical);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Searches outward from centreY: offset 0, then +1, -1, +2, -2 and so on up to the vertical
     * range. Heights within two blocks of the world floor or three of the top are skipped.
     */
    private Location findSafeBossColumn(LivingEntity boss, World world,
                                        int x, int centerY, int z, int vertical) {
        // A column whose chunk is not owned by this region is rejected before any block is read. x
        // >> 4 and z >> 4 convert block coordinates to chunk coordinates.
        if (!TheosisRegionOwnership.isOwned(world, x >> 4, z >> 4)) return null;

        for (int offset = 0; offset <= vertical; offset++) {
            int high = centerY + offset;
            if (high > world.getMinHeight() + 1 && high < world.getMaxHeight() - 2) {
                Location at = new Location(world, x + 0.5, high, z + 0.5);
                if (isSafeDestinationForBoss(boss, at)) return at;
            }
            if (offset == 0) continue;
            int low = centerY - offset;
            if (low > world.getMinHeight() + 1 && low < world.getMaxHeight() - 2) {
                Location at = new Location(world, x + 0.5, low, z + 0.5);
                if (isSafeDestinationForBoss(boss, at)) return at;
            }
        }
        return null;
    }

    /**
     * A destination must be in the boss's world, pass BossUtil.isSafeStand, lie outside any
     * lantern barrier, and give the boss's full hitbox room with no lava.
     */
    private boolean isSafeDestinationForBoss(LivingEntity boss, Location destination) {
        if (destination == null || destination.getWorld() == null
                || !destination.getWorld().equals(boss.getWorld())) return false;
        if (!BossUtil.isSafeStand(destination)) return false;
        if (arcaneLanterns != null && arcaneLanterns.isInsideBarrier(destination)) return false;
        return !intersectsLavaAt(boss, destination) && isCollisionFreeAt(boss, destination);
    }

    /**
     * Records the current spot only when it is a safe stand, free of lava and outside barriers.
     * Otherwise the previous record is kept.
     */
    private void rememberSafeBossLocation(LivingEntity boss) {
        Location location = boss.getLocation();
        if (BossUtil.isSafeStand(location)
                && !intersectsLavaAt(boss, location)
                && (arcaneLanterns == null || !arcaneLanterns.isInsideBarrier(location))) {
            lastSafeBossLocations.put(boss.getUniqueId(), location.clone());
        }
    }

    private boolean isTouchingLava(LivingEntity boss) {
        return intersectsLavaAt(boss, boss.getLocation());
    }

    /**
     * Moves the boss's bounding box by the offset to the destination and checks every block it
     * covers. Blocks the region does not own, and a different world, count as lava, which here
     * means unsafe.
     */
    private boolean intersectsLavaAt(LivingEntity boss, Location destination) {
        World world = destination.getWorld();
        if (world == null || !world.equals(boss.getWorld())) return true;

        BoundingBox bounds = boss.getBoundingBox();
        Location current = boss.getLocation();
        double dx = destination.getX() - current.getX();
        double dy = destination.getY() - current.getY();
        double dz = destination.getZ() - current.getZ();
        // The 1e-7 nudges keep a box edge that lies exactly on a block boundary from pulling in
        // the neighbour. minX 10.0 and maxX 11.0 both floor to 10, so only one block column is
        // checked.
        int minX = floorBlock(bounds.getMinX() + dx + 1.0E-7);
        int maxX = floorBlock(bounds.getMaxX() + dx - 1.0E-7);
        int minY = Math.max(world.getMinHeight(), floorBlock(bounds.getMinY() + dy + 1.0E-7));
        int maxY = Math.min(world.getMaxHeight() - 1, floorBlock(bounds.getMaxY() + dy - 1.0E-7));
        int minZ = floorBlock(bounds.getMinZ() + dz + 1.0E-7);
        int maxZ = floorBlock(bounds.getMaxZ() + dz - 1.0E-7);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!TheosisRegionOwnership.isOwned(block)) return true;
                    if (block.getType() == Material.LAVA) return true;
                }
            }
        }
        return false;
    }

    /**
     * Same box translation as intersectsLavaAt, but every covered block must be owned and
     * passable.
     */
    private boolean isCollisionFreeAt(LivingEntity boss, Location destination) {
        World world = destination.getWorld();
        if (world == null || !world.equals(boss.getWorld())) return false;

        BoundingBox bounds = boss.getBoundingBox();
        Location current = boss.getLocation();
        double dx = destination.getX() - current.getX();
        double dy = destination.getY() - current.getY();
        double dz = destination.getZ() - current.getZ();
        int minX = floorBlock(bounds.getMinX() + dx + 1.0E-7);
        int maxX = floorBlock(bounds.getMaxX() + dx - 1.0E-7);
        int minY = Math.max(world.getMinHeight(), floorBlock(bounds.getMinY() + dy + 1.0E-7));
        int maxY = Math.min(world.getMaxHeight() - 1, floorBlock(bounds.getMaxY() + dy - 1.0E-7));
        int minZ = floorBlock(bounds.getMinZ() + dz + 1.0E-7);
        int maxZ = floorBlock(bounds.getMaxZ() + dz - 1.0E-7);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!TheosisRegionOwnership.isOwned(block) || !block.isPassable()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Math.floor before the cast rounds negative coordinates down. -0.5 becomes -1 rather than 0.
     */
    private int floorBlock(double value) {
        return (int) Math.floor(value);
    }

    private void clearLavaSafetyState(UUID bossId) {
        lastSafeBossLocations.remove(bossId);
        nextLavaRescueAt.remove(bossId);
    }

    /**
     * Only bosses with the structure id "ship" are leashed. If the stored home is incomplete or
     * the captain is still aboard, nothing happens.
     */
    private void keepStructureBossInArena(LivingEntity boss, Mob mob) {
        String id = structureBossId(boss);
        if (!"ship".equalsIgnoreCase(id)) return;
        if (!config.bosses().getBoolean("bosses.structure_bosses.ship.keep_on_ship", true)) return;

        var pdc = boss.getPersistentDataContainer();
        Integer homeX = pdc.get(KEY_STRUCTURE_HOME_X, PersistentDataType.INTEGER);
        Integer homeY = pdc.get(KEY_STRUCTURE_HOME_Y, PersistentDataType.INTEGER);
        Integer homeZ = pdc.get(KEY_STRUCTURE_HOME_Z, PersistentDataType.INTEGER);
        if (homeX == null || homeY == null || homeZ == null) return;
        if (!shipCaptainNeedsReturn(boss)) return;

        World world = boss.getWorld();
        Location home = new Location(world, homeX + 0.5, homeY, homeZ + 0.5);
        // The return spot is drawn within 6 blocks horizontally and 4 vertically of home. If no
        // safe stand is found, the boss stays where it is this tick.
        Location safe = findNearbySafeStand(home, 6, 4);
        if (safe == null) return;

        boss.getWorld().spawnParticle(Particle.SQUID_INK, boss.getLocation().add(0, 1.0, 0),
                28, 0.45, 0.5, 0.45, 0.02);
        TheosisTeleport.teleport(boss, safe);
        boss.setFallDistance(0f);
        boss.getWorld().spawnParticle(Particle.SPLASH, safe.clone().add(0, 1.0, 0),
                30, 0.6, 0.4, 0.6, 0.03);
        boss.getWorld().playSound(safe, Sound.ENTITY_ENDERMAN_TELEPORT,
                SoundCategory.HOSTILE, 0.75f, 0.7f);

        // After the return, a boss without a living player target picks the nearest eligible
        // player within 36 blocks.
        LivingEntity target = mob.getTarget();
        if (!(target instanceof Player) || !target.isValid() || target.isDead()) {
            Player nearest = nearestPlayer(world, safe, 36.0);
            if (nearest != null) mob.setTarget(nearest);
        }
    }

    /**
     * Example: with minX 100, maxX 120 and margin 3, any X below 97 or above 123 counts as
     * overboard. Y below max(minY - 1, homeY - 4) also counts. Missing keys mean no return is
     * needed.
     */
    private boolean shipCaptainNeedsReturn(LivingEntity boss) {
        var pdc = boss.getPersistentDataContainer();
        Integer homeY = pdc.get(KEY_STRUCTURE_HOME_Y, PersistentDataType.INTEGER);
        Integer minX = pdc.get(KEY_STRUCTURE_MIN_X, PersistentDataType.INTEGER);
        Integer maxX = pdc.get(KEY_STRUCTURE_MAX_X, PersistentDataType.INTEGER);
        Integer minY = pdc.get(KEY_STRUCTURE_MIN_Y, PersistentDataType.INTEGER);
        Integer minZ = pdc.get(KEY_STRUCTURE_MIN_Z, PersistentDataType.INTEGER);
        Integer maxZ = pdc.get(KEY_STRUCTURE_MAX_Z, PersistentDataType.INTEGER);
        if (homeY == null || minX == null || maxX == null || minY == null || minZ == null || maxZ == null) {
            return false;
        }

        int margin = Math.max(0, config.bosses().getInt("bosses.structure_bosses.ship.leash_margin_blocks", 3));
        int fallTolerance = Math.max(1, config.bosses().getInt("bosses.structure_bosses.ship.fall_tolerance_blocks", 4));
        Location loc = boss.getLocation();
        if (loc.getBlockX() < minX - margin || loc.getBlockX() > maxX + margin) return true;
        if (loc.getBlockZ() < minZ - margin || loc.getBlockZ() > maxZ + margin) return true;
        if (loc.getBlockY() < Math.max(minY - 1, homeY - fallTolerance)) return true;

        // Standing in water, kelp, seagrass or a bubble column, or standing at deck level or below
        // over such a block, counts as overboard.
        Material feet = loc.getBlock().getType();
        Material below = loc.clone().subtract(0, 1, 0).getBlock().getType();
        return isWaterLike(feet) || (loc.getBlockY() <= homeY + 1 && isWaterLike(below));
    }

    private boolean isWaterLike(Material material) {
        if (material == null) return false;
        String name = material.name();
        return material == Material.WATER
                || name.contains("KELP")
                || name.contains("SEAGRASS")
                || name.equals("BUBBLE_COLUMN");
    }

    /**
     * Makes up to 32 random draws. For each it scans downward from baseY + vertical and returns
     * the first owned, safe, barrier-free stand.
     */
    private Location findNearbySafeStand(Location center, int radius, int vertical) {
        if (center == null || center.getWorld() == null) return null;
        World world = center.getWorld();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < 32; i++) {
            int dx = rnd.nextInt(-radius, radius + 1);
            int dz = rnd.nextInt(-radius, radius + 1);
            int baseY = center.getBlockY() + rnd.nextInt(-vertical, vertical + 1);
            for (int dy = vertical; dy >= -vertical; dy--) {
                int y = baseY + dy;
                if (y <= world.getMinHeight() + 1 || y >= world.getMaxHeight() - 2) continue;
                Location at = new Location(world,
                        center.getBlockX() + dx + 0.5, y, center.getBlockZ() + dz + 0.5);
                if (!TheosisRegionOwnership.isOwned(world, at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                    continue;
                }
                if (!BossUtil.isSafeStand(at)) continue;
                if (arcaneLanterns != null && arcaneLanterns.isInsideBarrier(at)) continue;
                return at;
            }
        }
        return null;
    }
    
    /**
     * Random and command spawns near a player. The spawn point comes from BossSpawnUtil and skips
     * lantern barriers.
     */
    public LivingEntity spawnBossFor(Player target) {
        return spawnBossFor(target, null);
    }

    public LivingEntity spawnBossFor(Player target, Rarity requestedRarity) {
        if (target == null || !target.isValid() || target.isDead()) return null;
        target.getWorld();
        Location spawn = BossSpawnUtil.findSpawn(plugin, config, target,
                location -> arcaneLanterns != null && arcaneLanterns.isInsideBarrier(location));
        if (spawn == null) return null;
        // The player's tier only matters when no rarity is requested. A requested rarity is used
        // directly by spawnManualBoss.
        int tier = requestedRarity == null ? tierOf(target) : 1;
        return spawnManualBoss(spawn, target, target.getUniqueId(), requestedRarity, tier);
    }

    /**
     * Reasons spawnBossAt reports, in the order it checks them.
     */
    public enum SpawnFailure {
        REGION_UNAVAILABLE,
        CHUNK_UNLOADED,
        OUTSIDE_BORDER,
        UNSAFE_GROUND,
        PROTECTED,
        REJECTED
    }

    /**
     * Results from spawnBossAt carry either a location with a null failure, or a null location
     * with a failure.
     */
    public record SpawnAtResult(Location location, SpawnFailure failure) {}

    /**
     * Checks ownership, chunk loading, world border, ground and lantern barrier in order, then
     * spawns. The requested location is snapped to a command spawn point by
     * BossUtil.resolveCommandSpawn.
     */
    public SpawnAtResult spawnBossAt(Location requested, Player target, UUID ownerId,
                                     Rarity rarity, int tier) {
        World world = requested.getWorld();
        if (world == null || !TheosisRegionOwnership.isOwned(requested)) {
            return new SpawnAtResult(null, SpawnFailure.REGION_UNAVAILABLE);
        }
        if (!world.isChunkLoaded(requested.getBlockX() >> 4, requested.getBlockZ() >> 4)) {
            return new SpawnAtResult(null, SpawnFailure.CHUNK_UNLOADED);
        }
        if (!world.getWorldBorder().isInside(requested)) {
            return new SpawnAtResult(null, SpawnFailure.OUTSIDE_BORDER);
        }
        Location spawn = BossUtil.resolveCommandSpawn(requested);
        if (spawn == null) return new SpawnAtResult(null, SpawnFailure.UNSAFE_GROUND);
        if (arcaneLanterns != null && arcaneLanterns.isInsideBarrier(spawn)) {
            return new SpawnAtResult(null, SpawnFailure.PROTECTED);
        }
        // The target becomes the local owner, who is targeted and gets onSpawn, only if they are
        // owned by this region, alive and in the same world. The ownerId is stored either way.
        Player localOwner = TheosisRegionOwnership.isOwned(target)
                && target.isValid() && !target.isDead() && target.getWorld().equals(world)
                ? target : null;
        LivingEntity boss = spawnManualBoss(spawn, localOwner, ownerId, rarity, tier);
        return boss == null ? new SpawnAtResult(null, SpawnFailure.REJECTED)
                : new SpawnAtResult(spawn, null);
    }

    /**
     * Chooses a type for the dimension and spawns it. A non-living result is removed. Rarity is
     * the requested one if given, the world cap for trolls, or a tier-weighted draw otherwise.
     */
    private LivingEntity spawnManualBoss(Location spawn, Player owner, UUID ownerId,
                                         Rarity requestedRarity, int tier) {
        World w = spawn.getWorld();
        PickedType pick = pickMobType(w.getEnvironment());
        if (pick.type == null) return null;
        Entity ent;
        try {
            ent = w.spawnEntity(spawn, pick.type);
        } catch (Throwable t) {
            return null;
        }
        if (!(ent instanceof LivingEntity mob)) {
            ent.remove();
            return null;
        }
        if (!mob.isValid() || mob.isDead()) return null;
        Rarity rarity = requestedRarity != null ? requestedRarity
                : pick.troll ? capForWorld(w) : rarityForTier(tier, w.getEnvironment());
        promote(mob, owner, ownerId, rarity, pick.troll, pick.kind);
        announceSpawn(mob, rarity, pick.troll);
        BossBeamEffect.startBeam(plugin, mob.getLocation(), config);
        return mob;
    }

    /**
     * Structure spawns need automatic spawns in the world, the global structure switch, and a
     * per-structure enabled flag that defaults to false. The structure id is lower-cased for
     * config paths and tags.
     */
    public LivingEntity spawnStructureBoss(String structureId, Location origin, BlockVector size, Random random) {
        if (structureId == null || origin == null || origin.getWorld() == null || size == null) return null;
        if (!automaticSpawnsAllowed(origin.getWorld())) return null;
        if (!config.bosses().getBoolean("bosses.structure_bosses.enabled", true)) return null;

        String id = structureId.toLowerCase(Locale.ROOT);
        String base = "bosses.structure_bosses." + id + ".";
        if (!config.bosses().getBoolean(base + "enabled", false)) return null;

        World world = origin.getWorld();
        Random rng = random == null ? ThreadLocalRandom.current() : random;
        EntityType type = rollStructureBossType(base, rng);

        // Per-structure substitutions: swamp_base turns a pillager into a vindicator, and
        // nether_for turns a wither into a wither skeleton.
        if ("swamp_base".equalsIgnoreCase(id) && type == EntityType.PILLAGER) {
            type = EntityType.VINDICATOR;
        }
        if ("nether_for".equalsIgnoreCase(id) && type == EntityType.WITHER) {
            type = EntityType.WITHER_SKELETON;
        }

        Location spawn = resolveStructureBossSpawn(base, origin, size);
        if (spawn == null) return null;

        Entity ent;
        try {
            ent = world.spawnEntity(spawn, type);
        } catch (Throwable t) {
            plugin.getLogger().warning("[Bosses] Could not spawn structure boss '" + id + "': " + t.getMessage());
            return null;
        }
        if (!(ent instanceof LivingEntity mob)) {
            ent.remove();
            return null;
        }

        Rarity rarity = rollStructureBossRarity(base, rng);
        Player owner = nearestPlayer(world, spawn, config.bosses().getDouble(
                "bosses.structure_bosses.announce.radius_blocks", 96.0));
        // promote registers the boss and its bar before the structure keys exist, so the home and
        // bounds are written right after it.
        promote(mob, owner, rarity, false);

        var pdc = mob.getPersistentDataContainer();
        pdc.set(KEY_STRUCTURE_BOSS, PersistentDataType.STRING, id);
        pdc.set(KEY_STRUCTURE_HOME_X, PersistentDataType.INTEGER, spawn.getBlockX());
        pdc.set(KEY_STRUCTURE_HOME_Y, PersistentDataType.INTEGER, spawn.getBlockY());
        pdc.set(KEY_STRUCTURE_HOME_Z, PersistentDataType.INTEGER, spawn.getBlockZ());
        pdc.set(KEY_STRUCTURE_MIN_X, PersistentDataType.INTEGER, origin.getBlockX());
        // Bounds are inclusive. Origin X 100 with size 21 gives maxX 120. A size of 0 or less is
        // treated as 1.
        pdc.set(KEY_STRUCTURE_MAX_X, PersistentDataType.INTEGER, origin.getBlockX() + Math.max(1, size.getBlockX()) - 1);
        pdc.set(KEY_STRUCTURE_MIN_Y, PersistentDataType.INTEGER, origin.getBlockY());
        pdc.set(KEY_STRUCTURE_MIN_Z, PersistentDataType.INTEGER, origin.getBlockZ());
        pdc.set(KEY_STRUCTURE_MAX_Z, PersistentDataType.INTEGER, origin.getBlockZ() + Math.max(1, size.getBlockZ()) - 1);

        mob.addScoreboardTag("theosis_structure_boss");
        mob.addScoreboardTag("theosis_structure_boss:" + id);
        mob.setPersistent(true);
        mob.setRemoveWhenFarAway(false);
        structureBossIds.add(mob.getUniqueId());

        applyStructureBossKit(id, mob, rarity);
        announceStructureBoss(mob);
        return mob;
    }

    /**
     * Tries the configured offset, by default the centre in X and Z and one third of the height.
     * Otherwise it searches outward in Y and across X and Z, with every candidate clamped into the
     * structure footprint.
     */
    private Location resolveStructureBossSpawn(String base, Location origin, BlockVector size) {
        World world = origin.getWorld();
        if (world == null) return null;

        int ox = config.bosses().getInt(base + "spawn_offset.x", Math.max(1, size.getBlockX() / 2));
        int oy = config.bosses().getInt(base + "spawn_offset.y", Math.max(1, size.getBlockY() / 3));
        int oz = config.bosses().getInt(base + "spawn_offset.z", Math.max(1, size.getBlockZ() / 2));

        int x = origin.getBlockX() + ox;
        int y = origin.getBlockY() + oy;
        int z = origin.getBlockZ() + oz;
        Location preferred = new Location(world, x + 0.5, y, z + 0.5);
        if (BossUtil.isSafeStand(preferred)) return preferred;

        int radius = Math.max(1, config.bosses().getInt(base + "spawn_search_radius", 8));
        int minX = origin.getBlockX();
        int maxX = origin.getBlockX() + Math.max(1, size.getBlockX()) - 1;
        int minY = Math.max(world.getMinHeight() + 1, origin.getBlockY());
        int maxY = Math.min(world.getMaxHeight() - 3, origin.getBlockY() + Math.max(1, size.getBlockY()) - 1);
        int minZ = origin.getBlockZ();
        int maxZ = origin.getBlockZ() + Math.max(1, size.getBlockZ()) - 1;

        for (int dy = 0; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Clamping means offsets outside the footprint retest edge columns. Large
                    // radii repeat candidates but never leave the structure.
                    int sx = clampInt(x + dx, minX, maxX);
                    int sy1 = y + dy;
                    int sy2 = y - dy;
                    int sz = clampInt(z + dz, minZ, maxZ);
                    if (sy1 >= minY && sy1 <= maxY) {
                        Location at = new Location(world, sx + 0.5, sy1, sz + 0.5);
                        if (BossUtil.isSafeStand(at)) return at;
                    }
                    if (dy > 0 && sy2 >= minY && sy2 <= maxY) {
                        Location at = new Location(world, sx + 0.5, sy2, sz + 0.5);
                        if (BossUtil.isSafeStand(at)) return at;
                    }
                }
            }
        }
        return null;
    }

    private int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Structure bosses are RARE or EPIC only, 70 to 30 by default. Both weights at zero give RARE.
     */
    private Rarity rollStructureBossRarity(String base, Random random) {
        ConfigurationSection sec = config.bosses().getConfigurationSection(base + "rarity_weights");
        int rare = sec == null ? 70 : Math.max(0, sec.getInt("RARE", 70));
        int epic = sec == null ? 30 : Math.max(0, sec.getInt("EPIC", 30));
        int total = rare + epic;
        if (total <= 0) return Rarity.RARE;
        int roll = random.nextInt(total);
        return roll < rare ? Rarity.RARE : Rarity.EPIC;
    }

    /**
     * Draws from the parsed living types in the list. If none parse, the single "type" value is
     * used, then SKELETON.
     */
    private EntityType rollStructureBossType(String base, Random random) {
        List<String> types = config.bosses().getStringList(base + "types");
        if (types != null && !types.isEmpty()) {
            List<EntityType> parsed = new ArrayList<>();
            for (String raw : types) {
                if (raw == null || raw.isBlank()) continue;
                try {
                    EntityType type = EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
                    if (type.isAlive()) parsed.add(type);
                } catch (Throwable ignored) {}
            }
            if (!parsed.isEmpty()) return parsed.get(random.nextInt(parsed.size()));
        }
        try {
            return EntityType.valueOf(config.bosses().getString(base + "type", "SKELETON").trim().toUpperCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return EntityType.SKELETON;
        }
    }

    /**
     * Nearest living, non-spectator, region-owned, lantern-unprotected player within a cube of
     * half-size radius, filtered again by the sphere radius. Ties keep the first found.
     */
    private Player nearestPlayer(World world, Location center, double radius) {
        if (world == null || center == null) return null;
        double r2 = radius * radius;
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity entity : world.getNearbyEntities(center, radius, radius, radius)) {
            if (!TheosisRegionOwnership.isOwned(entity)) continue;
            if (!(entity instanceof Player p)) continue;
            if (!p.isValid() || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;
            if (!canAffectPlayer(p)) continue;
            double d = p.getLocation().distanceSquared(center);
            if (d > r2 || d >= bestD) continue;
            best = p;
            bestD = d;
        }
        return best;
    }

    /**
     * Adds structure-specific extras after promote. nether_for gives long fire resistance and
     * resistance, which is stronger at EPIC, and enlarges slimes. ship and swamp_base get weapons
     * and potion effects.
     */
    private void applyStructureBossKit(String id, LivingEntity mob, Rarity rarity) {
        if ("nether_for".equalsIgnoreCase(id)) {
            mob.addPotionEffect(BossUtil.effect(PotionEffectType.FIRE_RESISTANCE, 20 * 9999, 0));
            mob.addPotionEffect(BossUtil.effect(PotionEffectType.RESISTANCE, 20 * 9999, rarity == Rarity.EPIC ? 1 : 0));
            if (mob instanceof Slime slime) {
                AttributeInstance maxHp = mob.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
                AttributeInstance atk = mob.getAttribute(TheosisAttributes.GENERIC_ATTACK_DAMAGE);
                double hpBase = maxHp == null ? 0.0 : maxHp.getBaseValue();
                double atkBase = atk == null ? 0.0 : atk.getBaseValue();
                // Slimes grow to size 5 at EPIC and 4 otherwise. Their health and attack bases are
                // read before resizing and put back afterwards, and health is then refilled.
                slime.setSize(rarity == Rarity.EPIC ? 5 : 4);
                // Resizing resets the slime's stats, so the scaled boss values are put back.
                if (maxHp != null) maxHp.setBaseValue(hpBase);
                if (atk != null) atk.setBaseValue(atkBase);
                fillBossHealth(mob);
                mob.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, 20 * 9999, rarity == Rarity.EPIC ? 2 : 1));
            }
        }

        EntityEquipment eq = mob.getEquipment();
        if (eq == null) return;
        // Weapon levels are Sharpness 5 and Unbreaking 3 at EPIC, and 4 and 2 otherwise. Structure
        // bosses are only ever RARE or EPIC.
        int sharp = rarity == Rarity.EPIC ? 5 : 4;
        int unb = rarity == Rarity.EPIC ? 3 : 2;

        if ("ship".equalsIgnoreCase(id)) {
            ItemStack sword = new ItemStack(rarity == Rarity.EPIC ? Material.DIAMOND_SWORD : Material.IRON_SWORD);
            enchantSafe(sword, Enchantment.SHARPNESS, sharp);
            enchantSafe(sword, Enchantment.SWEEPING_EDGE, rarity == Rarity.EPIC ? 3 : 2);
            enchantSafe(sword, Enchantment.UNBREAKING, unb);
            eq.setItemInMainHand(sword);
            mob.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, 20 * 9999, 0));
            mob.addPotionEffect(BossUtil.effect(PotionEffectType.WATER_BREATHING, 20 * 9999, 0));
        } else if ("swamp_base".equalsIgnoreCase(id)) {
            ItemStack axe = new ItemStack(rarity == Rarity.EPIC ? Material.DIAMOND_AXE : Material.IRON_AXE);
            enchantSafe(axe, Enchantment.SHARPNESS, sharp);
            enchantSafe(axe, Enchantment.UNBREAKING, unb);
            eq.setItemInMainHand(axe);

            // Boots from promote's kit are kept and enchanted further. New iron or diamond boots
            // are made only if the slot is empty.
            ItemStack boots = eq.getBoots();
            if (boots == null || boots.getType().isAir()) {
                boots = new ItemStack(rarity == Rarity.EPIC ? Material.DIAMOND_BOOTS : Material.IRON_BOOTS);
            }
            enchantSafe(boots, Enchantment.FROST_WALKER, 2);
            enchantSafe(boots, Enchantment.DEPTH_STRIDER, 3);
            enchantSafe(boots, Enchantment.UNBREAKING, unb);
            eq.setBoots(boots);

            mob.addPotionEffect(BossUtil.effect(PotionEffectType.RESISTANCE, 20 * 9999, 0));
            mob.addPotionEffect(BossUtil.effect(PotionEffectType.WATER_BREATHING, 20 * 9999, 0));
            mob.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, 20 * 9999, 0));
        }

        eq.setItemInMainHandDropChance(0f);
        eq.setBootsDropChance(0f);
    }

    /**
     * Plays the structure horn sound to players within 96 blocks by default. With the sound set to
     * none, nothing is announced.
     */
    private void announceStructureBoss(LivingEntity mob) {
        ConfigurationSection settings = config.bosses();
        String base = "bosses.structure_bosses.announce";
        BossSound sound = announcementSound(settings, base, "ITEM_GOAT_HORN_SOUND_1",
                Sound.ITEM_GOAT_HORN_SOUND_0, 0.9, 0.8);
        if (sound == null) return;
        int radius = settings.getInt(base + ".radius_blocks", 96);
        BossUtil.forNearbyPlayers(plugin, mob.getLocation(), radius, sound::play);
    }

    /**
     * The damage and attack hooks below pass straight through to the behaviour registry.
     */
    public boolean handleBossProjectileDamage(Projectile projectile, LivingEntity victim) {
        return bossBehaviors.handleProjectileDamage(projectile, victim);
    }

    public void handleBossDamaged(LivingEntity boss, EntityDamageEvent.DamageCause cause,
                                  double finalDamage) {
        bossBehaviors.onDamaged(boss, cause, finalDamage);
    }

    public void handleBossIncomingDamage(LivingEntity boss, EntityDamageByEntityEvent event) {
        bossBehaviors.onIncomingDamage(boss, event);
    }

    public void handleBossOutgoingDamage(LivingEntity boss, LivingEntity victim,
                                         EntityDamageByEntityEvent event) {
        bossBehaviors.onOutgoingDamage(boss, victim, event);
    }

    /**
     * Only a boss can cancel the vanilla split, and only if its behaviour asks for it.
     */
    public boolean shouldCancelVanillaSplit(LivingEntity boss) {
        return isBoss(boss) && bossBehaviors.cancelVanillaSplit(boss);
    }

    public void handleBossMeleeAttack(LivingEntity boss, LivingEntity victim) {
        bossBehaviors.onMeleeAttack(boss, victim);
    }

    /**
     * A behaviour-specific death sound takes precedence. Otherwise the configured sound, with a
     * wither death fallback, plays for players within 48 blocks.
     */
    public void playBossDeathSound(LivingEntity boss) {
        if (bossBehaviors.playDeathSound(boss)) return;
        ConfigurationSection settings = config.bosses();
        String path = "bosses.death.sound";
        String name = settings.getString(path, "ENTITY_WITHER_DEATH").trim();
        BossSound sound = new BossSound(
                resolveSound(path, name, Sound.ENTITY_WITHER_DEATH),
                SoundCategory.HOSTILE,
                (float) settings.getDouble("bosses.death.volume", 0.9),
                (float) settings.getDouble("bosses.death.pitch", 0.8));
        BossUtil.forNearbyPlayers(plugin, boss.getLocation(), 48.0, sound::play);
    }

    public boolean handleBossSummonDeath(LivingEntity summon) {
        return bossBehaviors.handleSummonDeath(summon);
    }

    /**
     * Counts bosses whose removal was scheduled, not confirmed removals. A null world means all
     * worlds, and a boss with no recorded world is skipped by a world filter.
     */
    public int clearBosses(World worldOrNull) {
        int removed = 0;
        UUID requestedWorld = worldOrNull == null ? null : worldOrNull.getUID();
        for (Map.Entry<UUID, LivingEntity> entry : bossEntities.entrySet()) {
            UUID bossId = entry.getKey();
            if (requestedWorld != null && !requestedWorld.equals(bossWorldIds.get(bossId))) continue;

            LivingEntity boss = entry.getValue();
            TheosisScheduler.entity(plugin, boss, () -> {
                bossBehaviors.onDeath(boss);
                boss.remove();
                cleanupBossState(bossId);
            });
            removed++;
        }
        return removed;
    }
    
    /**
     * The override wins over the stored tier. The result is clamped to 1..5, and a player with
     * neither key is tier 1.
     */
    public int tierOf(Player p) {
        Integer ov = p.getPersistentDataContainer().get(KEY_PLAYER_TIER_OVERRIDE, PersistentDataType.INTEGER);
        Integer t = (ov != null) ? ov : p.getPersistentDataContainer().get(KEY_PLAYER_TIER, PersistentDataType.INTEGER);
        if (t == null) return 1;
        return Math.max(1, Math.min(5, t));
    }

    /**
     * The tier's weights are filtered to positive values at or below the dimension cap. If none
     * remain, the cap itself is returned.
     */
    private Rarity rarityForTier(int tier, World.Environment env) {
        tier = Math.max(1, Math.min(5, tier));
        String dim = switch (env) {
            case NORMAL -> "overworld";
            case NETHER -> "nether";
            case THE_END -> "end";
            default -> "overworld";
        };
        // Example: tier 4 defaults to EPIC 98 and MYTHIC 2. With a cap of EPIC, MYTHIC is removed
        // and EPIC is certain.
        Rarity cap = readCap(dim);

        EnumMap<Rarity, Integer> weights = readRarityByTierWeights(tier);

        int total = 0;
        for (var it = weights.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            int w = (e.getValue() == null) ? 0 : e.getValue();
            if (w <= 0) { it.remove(); continue; }
            if (e.getKey().ordinal() > cap.ordinal()) { it.remove(); continue; }
            total += w;
        }
        if (total <= 0) return cap;

        int roll = ThreadLocalRandom.current().nextInt(total);
        int acc = 0;
        for (var e : weights.entrySet()) {
            acc += e.getValue();
            if (roll < acc) return e.getKey();
        }
        return weights.keySet().iterator().next();
    }

    /**
     * Accepts either "rarity_by_tier.3" or "rarity_by_tier.tier3". Only positive weights are kept,
     * and an empty result uses the built-in defaults.
     */
    private EnumMap<Rarity, Integer> readRarityByTierWeights(int tier) {
        var sec = config.bosses().getConfigurationSection("bosses.rarity_by_tier." + tier);
        if (sec == null) sec = config.bosses().getConfigurationSection("bosses.rarity_by_tier.tier" + tier);

        EnumMap<Rarity, Integer> out = new EnumMap<>(Rarity.class);
        if (sec != null) {
            for (Rarity r : Rarity.values()) {
                int w = sec.getInt(r.name(), 0);
                if (w > 0) out.put(r, w);
            }
        }
        if (out.isEmpty()) out.putAll(defaultRarityByTierWeights(tier));
        return out;
    }

    private EnumMap<Rarity, Integer> defaultRarityByTierWeights(int tier) {
        EnumMap<Rarity, Integer> m = new EnumMap<>(Rarity.class);
        switch (tier) {
            case 1 -> { m.put(Rarity.COMMON, 100); }
            case 2 -> { m.put(Rarity.COMMON, 70); m.put(Rarity.UNCOMMON, 30); }
            case 3 -> { m.put(Rarity.UNCOMMON, 65); m.put(Rarity.RARE, 35); }
            case 4 -> { m.put(Rarity.EPIC, 98); m.put(Rarity.MYTHIC, 2); }
            case 5 -> { m.put(Rarity.MYTHIC, 85); m.put(Rarity.EPIC, 15); }
            default -> { m.put(Rarity.COMMON, 100); }
        }
        return m;
    }

    /**
     * Result of a type pick. kind can differ from type.name(), as with STEVE on a zombie.
     */
    private static final class PickedType {
        final EntityType type; final boolean troll; final String kind;
        PickedType(EntityType type, boolean troll, String kind) { this.type = type; this.troll = troll; this.kind = kind; }
    }

    /**
     * Armor materials by tier. The tier comes from config per rarity, or from the built-in
     * mapping: COMMON to leather up through MYTHIC to netherite.
     */
    private enum ArmorTier {
        LEATHER, CHAIN, IRON, DIAMOND, NETHERITE;
        static ArmorTier forRarity(Rarity r, ConfigService config) {
            String s = config.bosses().getString("bosses.scaling.armor_tier." + r.name(), "");
            if (s != null && !s.isBlank()) {
                try {
                    return ArmorTier.valueOf(s.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {}
            }
            return switch (r) {
                case COMMON -> LEATHER;
                case UNCOMMON -> CHAIN;
                case RARE -> IRON;
                case EPIC -> DIAMOND;
                case MYTHIC -> NETHERITE;
                default -> IRON;
            };
        }

        /**
         * Each call returns a new single ItemStack, so the dyeing and enchanting in
         * applyEquipmentAndPassives affect only that boss's gear.
         */
        ItemStack helmet() {
            return new ItemStack(switch (this) {
            case LEATHER -> Material.LEATHER_HELMET;
            case CHAIN -> Material.CHAINMAIL_HELMET;
            case IRON -> Material.IRON_HELMET;
            case DIAMOND -> Material.DIAMOND_HELMET;
            case NETHERITE -> Material.NETHERITE_HELMET;
            });
        }
        ItemStack chestplate() {
            return new ItemStack(switch (this) {
            case LEATHER -> Material.LEATHER_CHESTPLATE;
            case CHAIN -> Material.CHAINMAIL_CHESTPLATE;
            case IRON -> Material.IRON_CHESTPLATE;
            case DIAMOND -> Material.DIAMOND_CHESTPLATE;
            case NETHERITE -> Material.NETHERITE_CHESTPLATE;
            });
        }
        ItemStack leggings() {
            return new ItemStack(switch (this) {
            case LEATHER -> Material.LEATHER_LEGGINGS;
            case CHAIN -> Material.CHAINMAIL_LEGGINGS;
            case IRON -> Material.IRON_LEGGINGS;
            case DIAMOND -> Material.DIAMOND_LEGGINGS;
            case NETHERITE -> Material.NETHERITE_LEGGINGS;
            });
        }
        ItemStack boots() {
            return new ItemStack(switch (this) {
            case LEATHER -> Material.LEATHER_BOOTS;
            case CHAIN -> Material.CHAINMAIL_BOOTS;
            case IRON -> Material.IRON_BOOTS;
            case DIAMOND -> Material.DIAMOND_BOOTS;
            case NETHERITE -> Material.NETHERITE_BOOTS;
            });
        }
    }
}
