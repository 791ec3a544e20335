/*
 * Loads tower templates from .nbt files in the plugin's data folder into a registry and places
 * them in worlds, either at once or through a bounded job queue. Each placement is marked in chunk
 * persistent data and in a placement store, so later placements keep their distance. A queued job
 * goes enqueuePlace → pumpQueue → runJob on the region scheduler → placeTowerInternal →
 * markSuccessfulPlacement → waitChunksThenPostFill. That last step retries until the footprint
 * chunks are owned and loaded, then runs post-processing, loot filling and the boss spawn before
 * finishJob frees the slot. The other public methods answer worldgen questions: which towers suit
 * a biome, chance and spacing from config, and whether a site is flat, open and not player-built.
 */
package draratec.theosis.modules.structures;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.gems.GemsModule;
import draratec.theosis.modules.structures.io.StructureDiskLoader;
import draratec.theosis.modules.structures.registry.StructureRegistry;
import draratec.theosis.modules.structures.world.StructureWorldGenListener;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.structure.Structure;
import org.bukkit.util.BlockVector;

/**
 * Scheduler tasks touch this object from region threads. runningJobs is guarded by this object's
 * monitor, pendingPlacements by its own monitor, and active is volatile so those tasks see disable
 * at once.
 */
public final class StructuresModule implements draratec.theosis.modules.Module {

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;
    private final GemsModule gems;

    private StructureRegistry registry;
    private TowerPlacerService placer;
    private TowerPostProcessor postProcessor;
    private StructureLootFiller filler;
    private NamespacedKey filledKey;
    private StructureGemLocaleListener structureGemLocaleListener;
    private TowerLootrCompatibility towerLootrCompatibility;
    private Listener towerLootrListener;
    private TheosisItemService itemService;
    private StructureDiskLoader diskLoader;
    private File towersFolder;
    private BiomeSpoofBridge biomeBridge;
    private StructureBiomeResolver biomeResolver;

    /**
     * Capacity 256. offer returns false when the queue is full, so enqueuePlace refuses the job
     * instead of blocking. The queue is thread-safe, so offer, poll and clear need no extra lock.
     */
    private final Queue<PlaceJob> jobQueue = new ArrayBlockingQueue<>(256);
    /**
     * Reservations for jobs that were accepted but are not placed yet, so two nearby requests
     * cannot both pass the spacing check. The set is a plain HashSet, so every read and write
     * happens while holding its monitor. Records compare by value, so removal matches on fields.
     */
    private final Set<PlacementReservation> pendingPlacements = new HashSet<>();
    /**
     * Jobs handed to the scheduler whose callback chain has not yet reached finishJob. pumpQueue
     * compares it with max_concurrent_jobs.
     */
    private int runningJobs = 0;

    private Listener worldGenListener;
    private NamespacedKey chunkUsedKey;
    private StructurePlacementStore placementStore;

    private volatile boolean active;

    public StructuresModule(TheosisPlugin plugin, ConfigService config, LangService lang, GemsModule gems) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
        this.gems = gems;
    }

    @Override
    public String id() {
        return "structures";
    }

    @Override
    public void enable() {
        // Cleared first, so an enable that stops early because of structures.enabled leaves the
        // module inactive, and every placement entry point returns false or null.
        active = false;
        if (!config.structures().getBoolean("structures.enabled", true)) {
            plugin.getLogger().info("Structures disabled by structures.yml");
            return;
        }

        registry = new StructureRegistry();
        placer = new TowerPlacerService(plugin, config);
        postProcessor = new TowerPostProcessor(plugin, config);
        diskLoader = new StructureDiskLoader(plugin);
        biomeBridge = new BiomeSpoofBridge(plugin);
        biomeResolver = new StructureBiomeResolver(biomeBridge, config.structures());
        // The string value under this key has the form "towerId:centerX:centerZ". markChunkUsed
        // writes it, and isChunkUsed, recoverPlacementFromChunk and hasStructureChunkNear read it.
        chunkUsedKey = new NamespacedKey(plugin, "theosis_tower_chunk");

        towersFolder = new File(plugin.getDataFolder(), "structures/towers");
        if (!towersFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            towersFolder.mkdirs();
        }
        placementStore = new StructurePlacementStore(plugin);

        // One key is shared by the Lootr compatibility layer, the loot filler and the gem locale
        // listener, so all three agree on which containers were already filled.
        filledKey = new NamespacedKey(plugin, "theosis_structure_loot_filled");
        towerLootrCompatibility = new TowerLootrCompatibility(plugin, config, filledKey);
        itemService = new TheosisItemService(plugin, config, lang);
        // The gems module is optional. Without it the filler gets null for the gem registry and
        // item factory, and no gem locale listener is registered.
        filler = new StructureLootFiller(plugin, config, gems != null ? gems.registry() : null, gems != null ? gems.itemFactory() : null, filledKey, towerLootrCompatibility);
        if (gems != null) {
            structureGemLocaleListener = new StructureGemLocaleListener(plugin, config, lang, filledKey, gems.registry(), itemService);
            ModuleEventRegistrar.register(structureGemLocaleListener, plugin);
        }
        towerLootrListener = new TowerLootrListener(plugin, config, filler, towerLootrCompatibility);
        ModuleEventRegistrar.register(towerLootrListener, plugin);
        // Only logs. Per-player instancing is left to TowerLootrListener and
        // TowerLootrCompatibility.
        if (Bukkit.getPluginManager().isPluginEnabled("LootrPlugin")) {
            plugin.getLogger().info("[Structures] LootrPlugin detected; tower loot will be instanced per player.");
        }

        // Runs before loading, so a first run has templates on disk. Files already present are
        // never overwritten, so edited copies survive.
        copyDefaultTowersIfMissing();
        loadAllTowersFromDisk();
        // Set only after the registry is filled and before the worldgen listener is registered, so
        // the first worldgen event already finds an active module with towers.
        active = true;

        // With worldgen off, towers can still be placed through placeTowerNow and enqueuePlace.
        if (config.structures().getBoolean("structures.worldgen.enabled", true)) {
            worldGenListener = new StructureWorldGenListener(this, config);
            ModuleEventRegistrar.register(worldGenListener, plugin);
        }

        plugin.getLogger().info("StructuresModule enabled with " + registry.size() + " tower(s).");
    }

    @Override
    public void disable() {
        // Cleared first, so scheduler tasks already in flight see the module as inactive, release
        // their reservations and stop.
        active = false;
        if (worldGenListener != null) {
            HandlerList.unregisterAll(worldGenListener);
            worldGenListener = null;
        }
        // Drops queued jobs without running them. Their reservations are discarded along with the
        // set below.
        jobQueue.clear();
        synchronized (pendingPlacements) {
            pendingPlacements.clear();
        }
        synchronized (this) {
            // Resets the slot counter. Late finishJob calls from tasks still running clamp at zero
            // instead of going negative.
            runningJobs = 0;
        }
        if (structureGemLocaleListener != null) {
            HandlerList.unregisterAll(structureGemLocaleListener);
            structureGemLocaleListener = null;
        }
        if (towerLootrListener != null) {
            HandlerList.unregisterAll(towerLootrListener);
            towerLootrListener = null;
        }
        if (placementStore != null) {
            placementStore.close();
            placementStore = null;
        }
        itemService = null;
        filler = null;
        towerLootrCompatibility = null;
        biomeBridge = null;
    }

    public TheosisPlugin plugin() {
        return plugin;
    }

    public boolean isActive() {
        return active;
    }

    public StructureRegistry registry() {
        return registry;
    }

    /**
     * Returns null for an unknown id. The registry only exists once enable has passed the
     * structures.enabled check.
     */
    public BlockVector getTowerSize(String id) {
        var s = registry.get(id);
        return s == null ? null : s.getSize();
    }

    public StructurePlacementStore placementStore() {
        return placementStore;
    }

    /**
     * Queues without any reservation, so no spacing check happens before or during the job.
     */
    public boolean enqueuePlace(String id, org.bukkit.Location origin, Random random) {
        return enqueuePlace(id, origin, random, null);
    }

    /**
     * Reserves the spot first, then queues. If the queue refuses the job, the reservation is
     * released at once so it does not block neighbouring placements. Returns false when spacing
     * fails or the job is refused.
     */
    public boolean enqueuePlaceReserved(String id, org.bukkit.Location origin, Random random, BlockVector size, int minDistanceBlocks) {
        PlacementReservation reservation = reservePlacement(id, origin, size, minDistanceBlocks);
        if (reservation == null) {
            return false;
        }
        if (!enqueuePlace(id, origin, random, reservation)) {
            releasePlacementReservation(reservation);
            return false;
        }
        return true;
    }

    /**
     * Returns true once the job is queued, not once it is placed. The origin is cloned so the
     * caller can reuse its Location, and a null Random is replaced with a fresh one.
     */
    private boolean enqueuePlace(String id, org.bukkit.Location origin, Random random, PlacementReservation reservation) {
        if (!active || id == null || origin == null) {
            return false;
        }
        if (config.isWorldDisabled(origin)) {
            return false;
        }
        if (registry.get(id) == null) {
            return false;
        }
        boolean offered = jobQueue.offer(new PlaceJob(id, origin.clone(), random == null ? new Random() : random, reservation));
        if (!offered) {
            return false;
        }
        // Runs right away so the job starts at once if a concurrency slot is free.
        pumpQueue();
        return true;
    }

    /**
     * The reservation point is the footprint centre, not the origin. For example, origin x=100
     * with size x=15 gives 100 + 15/2 = 107. With a radius above zero, three sources are checked
     * in order: markers in loaded chunks, the persistent store, then pending reservations. With
     * radius 0 all checks are skipped but the reservation is still recorded.
     */
    private PlacementReservation reservePlacement(String id, org.bukkit.Location origin, BlockVector size, int minDistanceBlocks) {
        if (!active || id == null || origin == null || origin.getWorld() == null || size == null) {
            return null;
        }
        if (config.isWorldDisabled(origin)) {
            return null;
        }

        World world = origin.getWorld();
        int x = origin.getBlockX() + Math.max(1, size.getBlockX()) / 2;
        int z = origin.getBlockZ() + Math.max(1, size.getBlockZ()) / 2;
        int radius = Math.max(0, minDistanceBlocks);

        // Checking and adding under one lock stops two concurrent callers from both passing the
        // pending check for the same area.
        synchronized (pendingPlacements) {
            // Checked again inside the lock, because disable clears the set while holding this
            // same monitor.
            if (!active) {
                return null;
            }
            if (radius > 0) {
                if (hasStructureChunkNear(world, x, z, radius)) {
                    return null;
                }
                if (placementStore != null && !placementStore.isFarEnough(world.getName(), x, z, radius)) {
                    return null;
                }
                if (hasPendingPlacementNear(world.getName(), x, z, radius)) {
                    return null;
                }
            }

            // World name and id are lowercased, so hasPendingPlacementNear can compare world names
            // case-insensitively.
            PlacementReservation reservation = new PlacementReservation(world.getName().toLowerCase(Locale.ROOT), id.toLowerCase(Locale.ROOT), x, z, radius);
            pendingPlacements.add(reservation);
            return reservation;
        }
    }

    /**
     * Must be called while holding the pendingPlacements monitor, which reservePlacement does. The
     * test is strictly less than: with a minimum of 100, dx=60 and dz=80 give 10000, which is not
     * below 10000, so the spot counts as clear. Long arithmetic keeps the squares from
     * overflowing.
     */
    private boolean hasPendingPlacementNear(String worldName, int x, int z, int minDistanceBlocks) {
        if (worldName == null || minDistanceBlocks <= 0) {
            return false;
        }
        String w = worldName.toLowerCase(Locale.ROOT);
        long min2 = (long) minDistanceBlocks * minDistanceBlocks;
        for (PlacementReservation reservation : pendingPlacements) {
            if (reservation == null || !reservation.worldName.equals(w)) {
                continue;
            }
            long dx = (long) x - reservation.x;
            long dz = (long) z - reservation.z;
            if (dx * dx + dz * dz < min2) {
                return true;
            }
        }
        return false;
    }

    private void releasePlacementReservation(PlacementReservation reservation) {
        if (reservation == null) {
            return;
        }
        synchronized (pendingPlacements) {
            pendingPlacements.remove(reservation);
        }
    }

    /** Places immediately, then post-processes once the footprint chunks are loaded. */
    public TowerPlacerService.PlacedStructure placeTowerNow(String id, org.bukkit.Location origin, Random random) {
        // Places synchronously on the caller's thread. It bypasses the queue, the concurrency
        // limit and any reservation or spacing check. Returns null on any refusal, including a Y
        // range outside the world.
        if (!active || id == null || origin == null) {
            return null;
        }
        if (config.isWorldDisabled(origin)) {
            return null;
        }
        // Lowercased to match the registry, whose ids come lowercased from loadAllTowersFromDisk.
        String key = id.toLowerCase(Locale.ROOT);
        Random r = random == null ? new Random() : random;
        TowerPlacerService.PlacedStructure placed = placeTowerInternal(key, origin, r);
        if (placed == null) {
            return null;
        }
        // The markers are written before post-processing, so nearby worldgen sees the tower even
        // while its loot is still being filled.
        markSuccessfulPlacement(key, placed);
        TheosisScheduler.regionLater(plugin, placed.origin(), () -> waitChunksThenPostFillNow(key, placed, r), 10L);
        return placed;
    }

    /**
     * Reschedules itself every 10 ticks while any footprint chunk is not owned by the current
     * region or not loaded. This variant never calls finishJob, because placeTowerNow never took a
     * queue slot.
     */
    private void waitChunksThenPostFillNow(String id, TowerPlacerService.PlacedStructure placed, Random random) {
        if (placed == null || config.isWorldDisabled(placed.origin())) {
            return;
        }
        if (!ownsFootprint(placed) || !areAllChunksLoaded(placed)) {
            TheosisScheduler.regionLater(plugin, placed.origin(), () -> waitChunksThenPostFillNow(id, placed, random), 10L);
            return;
        }
        // The chain runs in order: budgeted post-processing, then budgeted loot filling if
        // enabled, then the boss spawn as the last callback.
        postProcessor.applyBudgeted(id, placed, () -> {
            Runnable done = () -> spawnStructureBoss(id, placed, random);
            org.bukkit.configuration.ConfigurationSection towerConfig = towerSection(id);
            boolean fill = towerConfig == null || towerConfig.getBoolean("fill_containers", true);
            if (fill && filler != null) {
                // Loot is always filled in the server's default locale, falling back to en_us when
                // that value is null or blank after normalizing.
                String fixedLootLocale = LangService.normalize(config.defaultLocale());
                if (fixedLootLocale == null || fixedLootLocale.isBlank()) {
                    fixedLootLocale = "en_us";
                }
                filler.fillLootBudgeted(id, placed, random, fixedLootLocale, done);
            } else {
                done.run();
            }
        });
    }

    /** Check if a chunk already has a tower marker in PDC. */
    public boolean isChunkUsed(org.bukkit.Chunk chunk) {
        // Any failure while reading persistent data counts as "not used".
        try {
            var pdc = chunk.getPersistentDataContainer();
            return pdc.has(chunkUsedKey, org.bukkit.persistence.PersistentDataType.STRING);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Rebuilds the placement index entry from a chunk marker. */
    public void recoverPlacementFromChunk(org.bukkit.Chunk chunk) {
        if (!active || chunk == null || placementStore == null) {
            return;
        }
        try {
            String raw = chunk.getPersistentDataContainer().get(chunkUsedKey, PersistentDataType.STRING);
            if (raw == null || raw.isBlank()) {
                return;
            }
            String[] parts = raw.split(":");
            // Needs an id plus two coordinates. A non-numeric coordinate throws
            // NumberFormatException, which the catch below swallows.
            if (parts.length < 3 || parts[0].isBlank()) {
                return;
            }
            int centerX = Integer.parseInt(parts[1]);
            int centerZ = Integer.parseInt(parts[2]);
            // The marker stores no Y, so this call records only the horizontal centre, unlike
            // markSuccessfulPlacement.
            placementStore.markPlaced(chunk.getWorld().getName(), parts[0], centerX, centerZ);
        } catch (RuntimeException ignored) {
            // Recovery is best-effort; a malformed marker is ignored.
        }
    }

    /** Marks a chunk so worldgen will not place again nearby. */
    public void markChunkUsed(org.bukkit.Chunk chunk, String towerId, int centerX, int centerZ) {
        try {
            var pdc = chunk.getPersistentDataContainer();
            // Overwrites any earlier marker in this chunk. Failures are ignored, so a chunk may
            // stay unmarked.
            pdc.set(chunkUsedKey, org.bukkit.persistence.PersistentDataType.STRING, towerId + ":" + centerX + ":" + centerZ);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scans the square of chunks around the point. Radius 100 gives (100+15)>>4 = 7 chunks each
     * way, so 15×15 = 225 chunks. The distance is measured to each marker's saved centre,
     * inclusive of the radius. A radius of zero or less returns false with no scan.
     */
    public boolean hasStructureChunkNear(org.bukkit.World world, int centerX, int centerZ, int radiusBlocks) {
        if (world == null) {
            return false;
        }
        if (radiusBlocks <= 0) {
            return false;
        }
        // An arithmetic shift floors for negative coordinates too: block -1 maps to chunk -1, not
        // 0.
        int centerChunkX = centerX >> 4;
        int centerChunkZ = centerZ >> 4;
        int radiusChunks = (radiusBlocks + 15) >> 4;
        long maxDistSq = (long) radiusBlocks * radiusBlocks;

        for (int cx = centerChunkX - radiusChunks; cx <= centerChunkX + radiusChunks; cx++) {
            for (int cz = centerChunkZ - radiusChunks; cz <= centerChunkZ + radiusChunks; cz++) {
                if (!world.isChunkLoaded(cx, cz)) {
                    // Do not force-load chunks here; unloaded chunks are skipped.
                    continue;
                }
                org.bukkit.Chunk chunk = world.getChunkAt(cx, cz);
                try {
                    var pdc = chunk.getPersistentDataContainer();
                    String raw = pdc.get(chunkUsedKey, org.bukkit.persistence.PersistentDataType.STRING);
                    if (raw == null || raw.isBlank()) {
                        continue;
                    }
                    String[] parts = raw.split(":");
                    // A marker without coordinates cannot be measured, so the whole area counts as
                    // taken.
                    if (parts.length < 3) {
                        // Marker with no coordinates: treat it as nearby.
                        return true;
                    }
                    int savedX = Integer.parseInt(parts[1]);
                    int savedZ = Integer.parseInt(parts[2]);
                    long dx = (long) centerX - (long) savedX;
                    long dz = (long) centerZ - (long) savedZ;
                    if (dx * dx + dz * dz <= maxDistSq) {
                        return true;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Writes the same centre into every loaded chunk the footprint covers. For example, origin
     * x=10 with width 20 gives maxX=29, so chunks 0 and 1. Unloaded chunks are skipped and stay
     * unmarked.
     */
    public void markFootprintChunksUsed(World world, String towerId, int originX, int originZ, BlockVector size) {
        if (world == null || towerId == null || size == null) {
            return;
        }

        int minX = originX;
        int minZ = originZ;
        int maxX = originX + Math.max(1, size.getBlockX()) - 1;
        int maxZ = originZ + Math.max(1, size.getBlockZ()) - 1;

        int minChunkX = minX >> 4;
        int maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4;
        int maxChunkZ = maxZ >> 4;
        int centerX = originX + Math.max(1, size.getBlockX()) / 2;
        int centerZ = originZ + Math.max(1, size.getBlockZ()) / 2;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (world.isChunkLoaded(cx, cz)) {
                    org.bukkit.Chunk chunk = world.getChunkAt(cx, cz);
                    markChunkUsed(chunk, towerId, centerX, centerZ);
                }
            }
        }
    }

    /**
     * Converts the biome to a resolver sample and uses the sample-based overload.
     */
    public java.util.List<String> pickCandidatesFor(World world, Biome biome) {
        return pickCandidatesFor(world, StructureBiomeResolver.fromBiome(biome));
    }

    /**
     * Builds a list in which each tower appears once per unit of weight, so a uniform pick from it
     * is a weighted pick. With weights 10 and 30 the list has 40 entries, giving 25% and 75%.
     * Without a towers section, every registry id is returned once, with no biome or enabled
     * filtering.
     */
    public java.util.List<String> pickCandidatesFor(World world, StructureBiomeResolver.Sample biome) {
        org.bukkit.configuration.ConfigurationSection sec = config.structures().getConfigurationSection("structures.worldgen.towers");
        if (sec == null) {
            return new java.util.ArrayList<>(registry.ids());
        }
        java.util.List<String> weighted = new java.util.ArrayList<>();
        for (String idRaw : sec.getKeys(false)) {
            String id = idRaw.toLowerCase(Locale.ROOT);
            if (!sec.getBoolean(idRaw + ".enabled", true)) {
                continue;
            }
            if (registry.get(id) == null) {
                continue;
            }
            if (!canSpawnStructureHere(id, world, biome)) {
                continue;
            }
            // Weights of zero or less become 1, so an enabled tower that fits the biome is never
            // left out.
            int weight = Math.max(1, sec.getInt(idRaw + ".weight", 10));
            for (int i = 0; i < weight; i++) {
                weighted.add(id);
            }
        }
        return weighted;
    }

    /**
     * The chance is looked up in order: the tower's own key, then the global new/old key, then the
     * older chunk_chance key, then 0.001. The result is clamped to [0,1], so a typo like 5 means
     * "always".
     */
    public double chunkChanceFor(String towerId, boolean newChunk) {
        String key = newChunk ? "chunk_chance_new" : "chunk_chance_old";
        double legacy = config.structures().getDouble("structures.worldgen.chunk_chance", 0.001);
        double global = config.structures().getDouble("structures.worldgen." + key, legacy);
        org.bukkit.configuration.ConfigurationSection ts = towerSection(towerId);
        double chance = ts == null ? global : ts.getDouble(key, global);
        return Math.max(0.0, Math.min(1.0, chance));
    }

    /**
     * A per-tower value overrides the global one. Negative values become 0, which turns the
     * spacing checks off.
     */
    public int minDistanceBetweenStructures(String towerId) {
        int global = Math.max(0, config.structures().getInt("structures.worldgen.min_distance_between_structures_blocks", 0));
        org.bukkit.configuration.ConfigurationSection ts = towerSection(towerId);
        return ts == null ? global : Math.max(0, ts.getInt("min_distance_between_structures_blocks", global));
    }

    public boolean canSpawnStructureHere(String towerId, World world, Biome biome) {
        return canSpawnStructureHere(towerId, world, StructureBiomeResolver.fromBiome(biome));
    }

    /**
     * Checks run in order: environment, excluded biomes, excluded tags, allowed biomes, biome
     * tags. Exclusions win over inclusions. A non-empty allowed_biomes decides alone and
     * biome_tags is then ignored. With no list set, every biome passes. A tower with no config
     * section is refused, with a warning logged on every call.
     */
    public boolean canSpawnStructureHere(String towerId, World world, StructureBiomeResolver.Sample biome) {
        org.bukkit.configuration.ConfigurationSection ts = towerSection(towerId);
        if (ts == null) {
            plugin.getLogger().warning("[Structures] Skipping '" + towerId + "' in worldgen: missing structures.towers." + towerId + " config.");
            return false;
        }

        // An empty list means any environment. Names are compared with World.Environment names,
        // ignoring case, for example NETHER.
        java.util.List<String> envs = ts.getStringList("environments");
        if (envs != null && !envs.isEmpty()) {
            String envName = world.getEnvironment().name();
            boolean ok = false;
            for (String e : envs) {
                if (e != null && e.equalsIgnoreCase(envName)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) return false;
        }

        java.util.List<String> excludedBiomes = ts.getStringList("excluded_biomes");
        if (excludedBiomes != null && !excludedBiomes.isEmpty()) {
            for (String s : excludedBiomes) {
                if (biomeResolver.matches(s, biome, false)) {
                    return false;
                }
            }
        }

        java.util.List<String> excludedTags = ts.getStringList("excluded_biome_tags");
        if (excludedTags != null && !excludedTags.isEmpty()) {
            for (String tag : excludedTags) {
                if (biomeResolver.matches(tag, biome, true)) {
                    return false;
                }
            }
        }

        java.util.List<String> allowedBiomes = ts.getStringList("allowed_biomes");
        if (allowedBiomes != null && !allowedBiomes.isEmpty()) {
            for (String s : allowedBiomes) {
                if (biomeResolver.matches(s, biome, false)) {
                    return true;
                }
            }
            return false;
        }

        java.util.List<String> tags = ts.getStringList("biome_tags");
        if (tags != null && !tags.isEmpty()) {
            for (String tag : tags) {
                if (biomeResolver.matches(tag, biome, true)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * An exact key is tried first, then a case-insensitive scan. With keys differing only in case,
     * the first one returned by getKeys wins.
     */
    private org.bukkit.configuration.ConfigurationSection towerSection(String towerId) {
        if (towerId == null || towerId.isBlank()) {
            return null;
        }
        org.bukkit.configuration.ConfigurationSection towers = config.structures().getConfigurationSection("structures.towers");
        if (towers == null) {
            return null;
        }
        org.bukkit.configuration.ConfigurationSection exact = towers.getConfigurationSection(towerId);
        if (exact != null) {
            return exact;
        }
        String wanted = towerId.toLowerCase(Locale.ROOT);
        for (String key : towers.getKeys(false)) {
            if (key != null && key.toLowerCase(Locale.ROOT).equals(wanted)) {
                return towers.getConfigurationSection(key);
            }
        }
        return null;
    }

    /**
     * Checks run in order: global disallowed biomes, slope, ground block, share of liquid surface,
     * open air inside the footprint, and player-made blocks. The first failure returns false. One
     * Random seeded from the coordinates feeds every stage, so the same site always draws the same
     * samples.
     */
    public boolean isGoodPlacement(String towerId, Location at, BlockVector size) {
        World w = at.getWorld();
        if (w == null) return false;
        boolean nether = w.getEnvironment() == World.Environment.NETHER;
        org.bukkit.configuration.ConfigurationSection towerConfig = towerSection(towerId);
        boolean ignoreGlobalDisallowed = towerConfig != null && towerConfig.getBoolean("ignore_global_disallowed_biomes", false);

        // Biome filter
        java.util.List<String> disallowed = config.structures().getStringList("structures.worldgen.disallowed_biomes");
        if (!ignoreGlobalDisallowed && disallowed != null && !disallowed.isEmpty()) {
            // Overworld sites read the biome at the surface column. Other dimensions read it at
            // the site's own Y, which matters for Nether layers.
            StructureBiomeResolver.Sample biome = w.getEnvironment() == World.Environment.NORMAL
                    ? structureBiomeAt(w, at.getBlockX(), at.getBlockZ())
                    : biomeResolver.sample(w, at.getBlockX(), at.getBlockY(), at.getBlockZ());
            for (String s : disallowed) {
                if (biomeResolver.matches(s, biome, false)) return false;
            }
        }

        int minX = at.getBlockX();
        int minZ = at.getBlockZ();

        // Sample surface heights across the footprint to reject slopes
        int samples = Math.max(8, config.structures().getInt("structures.worldgen.site_samples", 12));
        int maxSlope = Math.max(1, config.structures().getInt("structures.worldgen.max_slope_blocks", 4));
        if (nether) {
            // The Nether allows a larger height spread.
            maxSlope = Math.max(maxSlope, config.structures().getInt("structures.worldgen.nether_max_slope_blocks", 8));
        }
        // X goes in the high 32 bits and Z in the low 32. For example, minX=1 and minZ=2 give the
        // seed 0x0000000100000002, so neighbouring sites get different sequences.
        Random r = new Random(((long) minX << 32) ^ (minZ & 0xffffffffL));
        int minGround = Integer.MAX_VALUE;
        int maxGround = Integer.MIN_VALUE;
        int sxMax = Math.max(1, size.getBlockX());
        int szMax = Math.max(1, size.getBlockZ());
        for (int i = 0; i < samples; i++) {
            int sx = minX + r.nextInt(sxMax);
            int sz = minZ + r.nextInt(szMax);
            int sy = surfaceY(w, sx, sz);
            if (sy == Integer.MIN_VALUE) return false;
            minGround = Math.min(minGround, sy);
            maxGround = Math.max(maxGround, sy);
        }
        // Rejects the site when the sampled surface varies more than allowed. Heights 64..69 give
        // a spread of 5, which fails with the default 4.
        if (maxGround - minGround > maxSlope) return false;

        // Ground/block checks at center
        int cx = minX + sxMax / 2;
        int cz = minZ + szMax / 2;
        int cy = surfaceY(w, cx, cz);
        if (cy == Integer.MIN_VALUE) return false;
        // surfaceY is one above the top block, so cy-1 is the ground the tower would stand on.
        Material ground = w.getBlockAt(cx, cy - 1, cz).getType();

                // A water surface allowed by the tower config relaxes three checks: the ground
                // block, the liquid ratio and which blocks count as open space.
                boolean allowWaterSurface = towerConfig != null && towerConfig.getBoolean("allow_water_surface", false);
                // The per-tower value is used if present, otherwise the global worldgen value,
                // otherwise true.
                boolean rejectPlayerMadeSupport = towerConfig == null
                    ? config.structures().getBoolean("structures.worldgen.reject_player_made_support", true)
                    : towerConfig.getBoolean("reject_player_made_support", config.structures().getBoolean("structures.worldgen.reject_player_made_support", true));

        // Reject lava and bedrock; water only when the tower config allows a water surface.
        if (ground == Material.LAVA || ground == Material.BEDROCK) return false;
        // In the Nether, water ground is not rejected here. Lava and bedrock are rejected
        // everywhere.
        if (!nether && ground == Material.WATER && !allowWaterSurface) return false;

        // Reject ground that looks player-made.
        if (rejectPlayerMadeSupport && SiteHeuristics.looksPlayerMade(ground)) {
            return false;
        }

        // Reject trees (leaves, logs, wood)
        if (!nether) {
            String gn = ground.name();
            if (gn.endsWith("_LEAVES")) return false;
            if (gn.endsWith("_LOG") || gn.endsWith("_WOOD")) return false;
        }

        // Reject sites where too much of the surface is liquid.
        if (!allowWaterSurface && config.structures().getBoolean("structures.worldgen.avoid_water_surface", true)) {
            double maxRatio = Math.max(0.0, Math.min(1.0, config.structures().getDouble("structures.worldgen.max_water_surface_ratio", 0.10)));
            int liquidHits = 0;
            for (int i = 0; i < samples; i++) {
                int sx = minX + r.nextInt(sxMax);
                int sz = minZ + r.nextInt(szMax);
                int sy = surfaceY(w, sx, sz);
                if (sy == Integer.MIN_VALUE) return false;
                Material top = w.getBlockAt(sx, sy - 1, sz).getType();
                if (top == Material.LAVA || (!nether && top == Material.WATER)) {
                    liquidHits++;
                }
            }
            if ((double) liquidHits / samples > maxRatio) {
                return false;
            }
        }

        // Probes random blocks from the site's Y up to airHeight (at most 12 outside the Nether)
        // and counts those that are not open. The site fails as soon as the count passes
        // maxSolidHits. In the Nether the hit limit is replaced, not raised, and may go as low as
        // 0.
        int airChecks = Math.max(80, config.structures().getInt("structures.worldgen.air_checks", 180));
        int maxSolidHits = Math.max(10, config.structures().getInt("structures.worldgen.max_solid_hits", 18));
        int airHeight = Math.max(1, Math.min(12, size.getBlockY()));
        if (nether) {
            airChecks = Math.max(airChecks, config.structures().getInt("structures.worldgen.nether_air_checks", 180));
            maxSolidHits = Math.max(0, config.structures().getInt("structures.worldgen.nether_max_solid_hits", 24));
            int openHeight = Math.max(8, config.structures().getInt("structures.worldgen.nether_open_height_blocks", 20));
            airHeight = Math.max(airHeight, Math.min(openHeight, size.getBlockY()));
        }
        int hits = 0;
        int yBase = at.getBlockY();
        for (int i = 0; i < airChecks; i++) {
            int sx = minX + r.nextInt(sxMax);
            int sz = minZ + r.nextInt(szMax);
            int sy = yBase + r.nextInt(airHeight);
            Material m = w.getBlockAt(sx, sy, sz).getType();
            if (!isOpenStructureSpace(m, allowWaterSurface) && (++hits > maxSolidHits)) return false;
        }

        // Samples at most 10 blocks high and fails only once more than pbMaxHits blocks look
        // player-made, so a few stray matches are tolerated.
        if (config.structures().getBoolean("structures.worldgen.check_player_blocks", true)) {
            int pbSamples = Math.max(50, config.structures().getInt("structures.worldgen.player_block_samples", 120));
            int pbMaxHits = Math.max(0, config.structures().getInt("structures.worldgen.max_player_block_hits", 10));
            int pbHits = 0;
            for (int i = 0; i < pbSamples; i++) {
                int sx = minX + r.nextInt(sxMax);
                int sz = minZ + r.nextInt(szMax);
                int sy = yBase + r.nextInt(Math.max(1, Math.min(10, size.getBlockY())));
                Material mat = w.getBlockAt(sx, sy, sz).getType();
                if (SiteHeuristics.looksPlayerMade(mat) && (++pbHits > pbMaxHits)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns Integer.MIN_VALUE when no valid Y exists. END_ISLAND needs the highest block to
     * reach min_ground_y and to be named require_top_block (END_STONE by default), then spawns one
     * above it. For example, top 60 with y_offset -2 gives 59. Any other mode uses surfaceY. The
     * final Y must lie strictly inside the world's height range.
     */
    public int resolveSpawnY(String towerId, World world, int x, int z) {
        org.bukkit.configuration.ConfigurationSection ts = towerSection(towerId);
        String mode = ts == null ? "SURFACE" : ts.getString("y_mode", "SURFACE");
        int yOffset = ts == null ? 0 : ts.getInt("y_offset", 0);

        int y;
        if ("END_ISLAND".equalsIgnoreCase(mode)) {
            int minY = ts == null ? 40 : ts.getInt("min_ground_y", 40);
            String requireTop = ts == null ? "END_STONE" : ts.getString("require_top_block", "END_STONE");
            int topY = world.getHighestBlockYAt(x, z);
            if (topY < minY) {
                return Integer.MIN_VALUE;
            }
            String topMat = world.getBlockAt(x, topY, z).getType().name();
            if (!topMat.equalsIgnoreCase(requireTop)) {
                return Integer.MIN_VALUE;
            }
            y = topY + 1;
        } else {
            y = surfaceY(world, x, z);
            if (y == Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            }
        }

        int finalY = y + yOffset;
        if (finalY < world.getMinHeight() + 1) {
            return Integer.MIN_VALUE;
        }
        if (finalY >= world.getMaxHeight() - 1) {
            return Integer.MIN_VALUE;
        }
        return finalY;
    }

    /**
     * In each sampled column, probes downward from baseY-1 up to support_search_depth blocks. The
     * first solid block counts as support, lava or the world floor ends the column, and non-solid
     * blocks are skipped. Any player-made support fails the site outright when rejection is on.
     * Otherwise 7 solid out of 12 gives 0.583, which meets the default 0.55. The caller's Random
     * is used, so results follow its sequence.
     */
    public boolean hasEnoughSupport(String towerId, World world, int baseX, int baseY, int baseZ, BlockVector size, Random r) {
        org.bukkit.configuration.ConfigurationSection ts = towerSection(towerId);
        double ratio = ts == null ? 0.55 : ts.getDouble("require_support_ratio", 0.55);
        boolean rejectPlayerMadeSupport = ts == null
                ? config.structures().getBoolean("structures.worldgen.reject_player_made_support", true)
                : ts.getBoolean("reject_player_made_support", config.structures().getBoolean("structures.worldgen.reject_player_made_support", true));
        // At least 12 samples here, while isGoodPlacement allows as few as 8.
        int samples = Math.max(12, config.structures().getInt("structures.worldgen.site_samples", 12));
        int sxMax = Math.max(1, size.getBlockX());
        int szMax = Math.max(1, size.getBlockZ());
        int supportSearchDepth = ts == null ? 1 : Math.max(1, ts.getInt("support_search_depth", 1));
        int solid = 0;
        int playerMade = 0;

        for (int i = 0; i < samples; i++) {
            int sx = baseX + r.nextInt(sxMax);
            int sz = baseZ + r.nextInt(szMax);
            for (int depth = 1; depth <= supportSearchDepth; depth++) {
                int sampleY = baseY - depth;
                if (sampleY < world.getMinHeight()) {
                    break;
                }
                Material under = world.getBlockAt(sx, sampleY, sz).getType();
                if (under == Material.LAVA) {
                    break;
                }
                if (!under.isSolid() || under == Material.WATER) {
                    continue;
                }
                solid++;
                if (rejectPlayerMadeSupport && SiteHeuristics.looksPlayerMade(under)) {
                    playerMade++;
                }
                break;
            }
        }

        if (rejectPlayerMadeSupport && playerMade > 0) {
            return false;
        }

        double actualRatio = (double) solid / samples;
        return actualRatio >= ratio;
    }

    /**
     * Starts queued jobs until max_concurrent_jobs are running. The limit is read from config on
     * every call, so changes apply at once. runJob only schedules the work, so this lock is never
     * held during placement. When the module is inactive the queue is emptied instead.
     */
    private synchronized void pumpQueue() {
        if (!active) {
            jobQueue.clear();
            return;
        }
        int max = Math.max(1, config.structures().getInt("structures.performance.max_concurrent_jobs", 1));
        while (runningJobs < max) {
            PlaceJob job = jobQueue.poll();
            if (job == null) {
                return;
            }
            runningJobs++;
            runJob(job);
        }
    }

    /**
     * Every failure path releases the reservation and calls finishJob exactly once. On success,
     * finishJob is deferred to the end of the post-fill chain. The reservation is released right
     * after markSuccessfulPlacement, since the chunk markers and store entry now keep others away.
     */
    private void runJob(PlaceJob job) {
        TheosisScheduler.region(plugin, job.origin, () -> {
            try {
                if (!active) {
                    releasePlacementReservation(job.reservation);
                    finishJob();
                    return;
                }
                if (config.isWorldDisabled(job.origin)) {
                    releasePlacementReservation(job.reservation);
                    finishJob();
                    return;
                }
                // Time passes between reserving and running, so placements made in the meantime,
                // for example by placeTowerNow or worldgen, are checked again here.
                if (!isReservationStillClear(job)) {
                    releasePlacementReservation(job.reservation);
                    finishJob();
                    return;
                }

                TowerPlacerService.PlacedStructure placed = placeTowerInternal(job.id, job.origin, job.random);
                if (placed == null) {
                    releasePlacementReservation(job.reservation);
                    finishJob();
                    return;
                }

                markSuccessfulPlacement(job.id, placed);
                releasePlacementReservation(job.reservation);

                // Negative delays are raised to 0.
                int delay = Math.max(0, config.structures().getInt("structures.performance.delay_ticks_after_place", 1));
                TheosisScheduler.regionLater(plugin, placed.origin(), () -> waitChunksThenPostFill(job, placed), delay);
            } catch (Throwable t) {
                releasePlacementReservation(job.reservation);
                t.printStackTrace();
                finishJob();
            }
        });
    }

    /**
     * Only chunk markers and the store are checked again. Pending reservations are skipped,
     * because this job's own reservation is still in the set and would always match. Jobs without
     * a reservation or with zero distance always pass.
     */
    private boolean isReservationStillClear(PlaceJob job) {
        PlacementReservation reservation = job == null ? null : job.reservation;
        if (reservation == null || reservation.minDistanceBlocks <= 0) {
            return true;
        }
        if (job.origin == null || job.origin.getWorld() == null) {
            return false;
        }
        World world = job.origin.getWorld();
        if (hasStructureChunkNear(world, reservation.x, reservation.z, reservation.minDistanceBlocks)) {
            return false;
        }
        return placementStore == null || placementStore.isFarEnough(
                world.getName(), reservation.x, reservation.z, reservation.minDistanceBlocks);
    }

    /**
     * The queued counterpart of waitChunksThenPostFillNow. The job keeps its concurrency slot
     * while it waits for ownership and loading. A disabled world ends the job at once, and
     * otherwise finishJob runs only after the boss spawn.
     */
    private void waitChunksThenPostFill(PlaceJob job, TowerPlacerService.PlacedStructure placed) {
        if (placed == null || config.isWorldDisabled(placed.origin())) {
            finishJob();
            return;
        }
        if (!ownsFootprint(placed) || !areAllChunksLoaded(placed)) {
            TheosisScheduler.regionLater(plugin, placed.origin(), () -> waitChunksThenPostFill(job, placed), 10L);
            return;
        }

        postProcessor.applyBudgeted(job.id, placed, () -> {
            Runnable done = () -> {
                spawnStructureBoss(job.id, placed, job.random);
                finishJob();
            };
            org.bukkit.configuration.ConfigurationSection towerConfig = towerSection(job.id);
            boolean fill = towerConfig == null || towerConfig.getBoolean("fill_containers", true);
            if (fill && filler != null) {
                String fixedLootLocale = LangService.normalize(config.defaultLocale());
                if (fixedLootLocale == null || fixedLootLocale.isBlank()) {
                    fixedLootLocale = "en_us";
                }
                filler.fillLootBudgeted(job.id, placed, job.random, fixedLootLocale, done);
            } else {
                done.run();
            }
        });
    }

    /**
     * Clamped because disable may have reset the counter while this job was running. It then
     * refills the freed slot from the queue.
     */
    private synchronized void finishJob() {
        runningJobs = Math.max(0, runningJobs - 1);
        pumpQueue();
    }

    /**
     * Only runs when the bosses module and its service exist. Any error is logged and swallowed,
     * so the done callback still reaches finishJob.
     */
    private void spawnStructureBoss(String id, TowerPlacerService.PlacedStructure placed, Random random) {
        try {
            if (placed == null || config.isWorldDisabled(placed.origin())) {
                return;
            }
            draratec.theosis.modules.bosses.BossesModule bosses = plugin.moduleManager() == null ? null : plugin.moduleManager().bossesModule();
            if (bosses == null || bosses.service() == null) return;
            bosses.service().spawnStructureBoss(id, placed.origin(), placed.size(), random);
        } catch (Throwable t) {
            plugin.getLogger().warning("[Structures] Failed spawning structure boss for " + id + ": " + t.getMessage());
        }
    }

    /**
     * Checks the whole height against world bounds. For example, origin Y 300 with height 20 gives
     * top 319, which is accepted when the max height is 320.
     */
    private TowerPlacerService.PlacedStructure placeTowerInternal(String id, org.bukkit.Location origin, Random random) {
        if (!active) {
            return null;
        }
        Structure s = registry.get(id);
        if (s == null || origin == null || origin.getWorld() == null) {
            return null;
        }
        if (config.isWorldDisabled(origin)) {
            return null;
        }

        World world = origin.getWorld();
        int originY = origin.getBlockY();
        int topY = originY + s.getSize().getBlockY() - 1;
        if (originY < world.getMinHeight() || topY >= world.getMaxHeight()) {
            plugin.getLogger().info("[Structures] Skip " + id + " at " + origin.getBlockX() + "," + originY + "," + origin.getBlockZ() + " because Y is outside world bounds (" + originY + " .. " + topY + ").");
            return null;
        }
        return placer.place(s, origin, random);
    }

    /**
     * The centre is computed the same way as in reservePlacement, so for the same origin and size
     * the stored point matches the reserved one. The store also gets Y, unlike marker recovery.
     */
    private void markSuccessfulPlacement(String id, TowerPlacerService.PlacedStructure placed) {
        if (id == null || placed == null || placed.origin() == null || placed.origin().getWorld() == null) {
            return;
        }
        World world = placed.origin().getWorld();
        int x = placed.origin().getBlockX();
        int y = placed.origin().getBlockY();
        int z = placed.origin().getBlockZ();
        int centerX = x + Math.max(1, placed.size().getBlockX()) / 2;
        int centerZ = z + Math.max(1, placed.size().getBlockZ()) / 2;
        markFootprintChunksUsed(world, id, x, z, placed.size());
        if (placementStore != null) {
            placementStore.markPlaced(world.getName(), id, centerX, y, centerZ);
        }
    }

        /**
         * Every chunk under the footprint must pass TheosisRegionOwnership.isOwned before
         * post-processing may touch it from the current thread. Otherwise the caller retries
         * later.
         */
        private boolean ownsFootprint(TowerPlacerService.PlacedStructure placed) {
                if (placed == null || placed.origin().getWorld() == null) {
                        return false;
                }
                for (int chunkX = placed.minX() >> 4; chunkX <= placed.maxX() >> 4; chunkX++) {
                        for (int chunkZ = placed.minZ() >> 4; chunkZ <= placed.maxZ() >> 4; chunkZ++) {
                                if (!draratec.theosis.util.TheosisRegionOwnership.isOwned(placed.origin().getWorld(), chunkX, chunkZ)) {
                                        return false;
                                }
                        }
                }
                return true;
        }

        /**
         * On the first unloaded chunk it calls getChunkAt to start loading it and returns false.
         * The callers retry every 10 ticks, so a footprint may take several rounds to be fully
         * ready.
         */
        public boolean areAllChunksLoaded(TowerPlacerService.PlacedStructure area) {
        org.bukkit.World w = area.origin().getWorld();
        if (w == null) {
            return false;
        }
        int minChunkX = area.minX() >> 4;
        int maxChunkX = area.maxX() >> 4;
        int minChunkZ = area.minZ() >> 4;
        int maxChunkZ = area.maxZ() >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (!w.isChunkLoaded(cx, cz)) {
                    w.getChunkAt(cx, cz);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The id is the file name without ".nbt", lowercased, so "Tower_Desert.nbt" becomes
     * "tower_desert". Files whose names differ only in case collide, and a registration that
     * throws is logged as a likely duplicate. listFiles returns null when the folder cannot be
     * read.
     */
    private void loadAllTowersFromDisk() {
        File[] files = towersFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".nbt"));
        if (files == null) {
            return;
        }
        for (File f : files) {
            String id = f.getName().substring(0, f.getName().length() - 4).toLowerCase(Locale.ROOT);
            Structure s = diskLoader.loadFromFile(f);
            if (s != null) {
                try {
                    registry.register(id, s);
                    plugin.getLogger().info("Loaded structure: " + id + " (" + f.getName() + ")");
                } catch (Exception ex) {
                    plugin.getLogger().warning("Skipping structure (duplicate id?): " + id);
                }
            }
        }
    }

    /**
     * Copies bundled templates out of the plugin jar only when no file of that name exists. A
     * template missing from the jar is skipped without a message, and copy errors are logged per
     * file.
     */
    private void copyDefaultTowersIfMissing() {
        String[] defaults = new String[]{
                "medieval_tower.nbt",
                "molino_medieval.nbt",
                "Tower.nbt",
                "Tower_Desert.nbt",
                "END_TOWER.nbt",
                "Darktower.nbt",
                "Nether_For.nbt",
                "Tower_Frost.nbt",
                "Airship.nbt",
                "Swamp_base.nbt",
                "ship.nbt",
                "Tower_Jungle.nbt"
        };
        for (String name : defaults) {
            File out = new File(towersFolder, name);
            if (out.exists()) {
                continue;
            }
            String jarPath = "structures/towers/" + name;
            try (InputStream in = plugin.getResource(jarPath)) {
                if (in == null) {
                    continue;
                }
                Files.copy(in, out.toPath());
                plugin.getLogger().info("Copied default structure to disk: " + name);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed copying default structure " + name + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Returns the first Y above the ground. In the Nether the result comes from
     * SiteHeuristics.getNetherSurface, and a negative result means no surface, reported as
     * Integer.MIN_VALUE. Elsewhere it is one above the highest block.
     */
    private int surfaceY(org.bukkit.World w, int x, int z) {
        if (w.getEnvironment() == World.Environment.NETHER) {
            int solidY = SiteHeuristics.getNetherSurface(w, x, z);
            return solidY >= 0 ? solidY + 1 : Integer.MIN_VALUE;
        }
        return w.getHighestBlockYAt(x, z) + 1;
    }

    /**
     * Air variants and fire always count as open. When a water surface is allowed, any non-solid
     * block other than lava also counts, so water and plants do not add to the hit count.
     */
    private boolean isOpenStructureSpace(Material material, boolean allowWaterSurface) {
        return material == Material.AIR
                || material == Material.CAVE_AIR
                || material == Material.VOID_AIR
                || material == Material.FIRE
                || material == Material.SOUL_FIRE
                || (allowWaterSurface && material != Material.LAVA && !material.isSolid());
    }

    /**
     * Falls back to the world's own biome when the bridge is absent, for example after disable.
     */
    public Biome biomeForLogic(org.bukkit.World w, int x, int y, int z) {
        if (biomeBridge == null) return w.getBiome(x, y, z);
        return biomeBridge.biomeForLogic(w, x, y, z);
    }

    /**
     * Overworld biomes are sampled at the top block of the column. Other dimensions use sea level,
     * clamped into the world's height range.
     */
    public StructureBiomeResolver.Sample structureBiomeAt(org.bukkit.World world, int x, int z) {
        int y = world.getEnvironment() == World.Environment.NORMAL
                ? world.getHighestBlockYAt(x, z)
                : world.getSeaLevel();
        y = Math.max(world.getMinHeight(), Math.min(world.getMaxHeight() - 1, y));
        return biomeResolver.sample(world, x, y, z);
    }

    /**
     * A queued placement. The reservation is null when the job was queued without a spacing check.
     */
    private record PlaceJob(String id, Location origin, Random random, PlacementReservation reservation) {}

    /**
     * Lowercased world and id plus the centre and radius that were checked. Value equality lets
     * releasePlacementReservation remove it from the set.
     */
    private record PlacementReservation(String worldName, String id, int x, int z, int minDistanceBlocks) {}
}
