/*
 * Places loot caches on natural ground as chunks are generated or loaded, and turns a marked cache
 * that is broken or blown up into a drop of its contents with no block drop. Each chunk event
 * schedules attemptSpawnSafe for the next tick. That call passes through a per-chunk hash gate,
 * spacing checks, a dedupe check and a seeded chance roll. It then looks for a surface spot and
 * places a barrel or shulker box, tagged with a persistent-data byte and filled with loot from
 * reflective calls or a food fallback. Placed chunk coordinates go into a per-world index kept in
 * world_loot_caches.yml. registerIfEnabled must run first, or no listener is active and the index
 * is never loaded or saved.
 */
package Draratec.theosis.world;

import Draratec.theosis.TheosisPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Spawner de "caches de exploración" (peso bajo) en terreno natural.
 * Las cachés generadas por el juego (estructuras) NO se tocan.
 *
 * - Dedupe por “cache ya colocado” (TileState con PersistentData marcado).
 * - Solo se considera Container si es barril o shulker.
 * - Único nuevo cache por chunk + spacing por tile-entities cercanos.
 */
public final class ExplorationLootSpawner implements Listener {

    /**
     * Source of every config value read here, of the scheduler owner and the logger, and the
     * namespace of the mark key.
     */
    private final TheosisPlugin plugin;

    // PDC marker
    private final NamespacedKey MARK_KEY;

    // ===== Índice de cachés plantados (chunkX,chunkZ) por mundo =====
    private final Map<String, Set<Long>> cacheIndex = new HashMap<>();
    /**
     * Stays null until registerIfEnabled runs with the feature enabled. While it is null,
     * loadIndex and saveIndex return at once, so the index exists only in memory.
     */
    private File indexFile;

    /**
     * Only builds the "world_cache" key under the plugin's namespace. No listener is registered
     * until registerIfEnabled is called.
     */
    public ExplorationLootSpawner(TheosisPlugin plugin) {
        this.plugin = plugin;
        this.MARK_KEY = new NamespacedKey(plugin, "world_cache");
    }

    /**
     * Reads the enabled flag once at startup: if it is false, nothing is registered for the life
     * of this object. The index is loaded before events are registered, so the first chunk events
     * already see saved cache positions.
     */
    public void registerIfEnabled() {
        if (!plugin.getConfig().getBoolean("world_loot_spawner.enabled", false)) return;

        this.indexFile = new File(plugin.getDataFolder(), "world_loot_caches.yml");
        loadIndex();

        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[Theosis] ExplorationLootSpawner habilitado.");
    }

    // ===== Al generar / cargar chunk =====
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkPopulate(ChunkPopulateEvent e) {
        // Each event re-reads the flag, so setting it to false in a reloaded config stops new
        // caches even after registration.
        if (!plugin.getConfig().getBoolean("world_loot_spawner.enabled", false)) return;
        final Chunk ch = e.getChunk();
        // Placement runs on the next tick, after the event returns. By then the chunk may have
        // been unloaded, which is why attemptSpawnSafe checks it again.
        Bukkit.getScheduler().runTask(plugin, () -> attemptSpawnSafe(ch));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent e) {
        if (!plugin.getConfig().getBoolean("world_loot_spawner.enabled", false)) return;
        // Freshly generated chunks are left to the populate handler. This path only retries chunks
        // that already existed, so older terrain can still receive caches, subject to the dedupe
        // and spacing checks.
        if (e.isNewChunk()) return;
        final Chunk ch = e.getChunk();
        Bukkit.getScheduler().runTask(plugin, () -> attemptSpawnSafe(ch));
    }

    /**
     * Guards the deferred task: a chunk that is no longer loaded, or that is not reported as
     * generated, is skipped without touching the world.
     */
    private void attemptSpawnSafe(Chunk chunk) {
        if (chunk == null) return;
        World w = chunk.getWorld();
        if (w == null) return;
        if (!w.isChunkLoaded(chunk.getX(), chunk.getZ())) return;
        if (!isChunkGeneratedSafe(w, chunk.getX(), chunk.getZ())) return;

        // When the debug_force_place option is on, the thinning, spacing, dedupe and chance checks
        // are all skipped.
        attemptSpawnInChunk(chunk, dbgForce());
    }

    /**
     * Looks up isChunkGenerated by reflection. A result that is not a Boolean counts as generated,
     * and a missing method also counts as generated. Any other failure returns false, so the chunk
     * is skipped.
     */
    private boolean isChunkGeneratedSafe(World w, int cx, int cz) {
        try {
            Method m = w.getClass().getMethod("isChunkGenerated", int.class, int.class);
            Object gen = m.invoke(w, cx, cz);
            return !(gen instanceof Boolean) || ((Boolean) gen);
        } catch (NoSuchMethodException ignored) {
            // Compat older API: assume generated
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ===== Rotura de estas cachés por jugadores o TNT/Creeper =====
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreakMarkedContainer(BlockBreakEvent e) {
        // Only barrels and shulker boxes that carry the mark are handled. Unmarked containers
        // break normally.
        Block b = e.getBlock();
        if (!isLootContainerType(b.getType())) return;
        if (!isMarked(b)) return;

        // Vaporizar: no hay drop del bloque, pero si alguien rompe, suelta loot adentro.
        e.setDropItems(false);
        try {
            if (b.getState() instanceof Container cont) {
                for (ItemStack it : cont.getInventory().getContents()) {
                    if (it != null && it.getType() != Material.AIR) {
                        b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), it);
                    }
                }
                // The inventory is emptied before the block is removed, so the stacks exist only
                // as the dropped item entities.
                cont.getInventory().clear();
            }
        } catch (Throwable ignored) {}
        // Removes the block directly with physics off. The break event itself is left uncancelled.
        b.setType(Material.AIR, false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        // Block explosions (for example beds or respawn anchors) and entity explosions (TNT,
        // creepers) share one handler.
        handleExplosionBlocks(e.blockList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        handleExplosionBlocks(e.blockList());
    }

    /**
     * Changes the event's own block list. Marked caches are taken out of it so the explosion does
     * not drop them as blocks, and their contents are dropped by hand instead.
     */
    private void handleExplosionBlocks(List<Block> blocks) {
        if (blocks == null || blocks.isEmpty()) return;
        for (Iterator<Block> it = blocks.iterator(); it.hasNext();) {
            Block b = it.next();
            if (b == null) continue;
            if (!isLootContainerType(b.getType())) continue;
            if (!isMarked(b)) continue;

            // Se quita de la explosión para que el bloque no suelte drop propio
            it.remove();

            // Suelta el contenido cuando el cache se “vaporiza”
            try {
                if (b.getState() instanceof Container cont) {
                    for (ItemStack stack : cont.getInventory().getContents()) {
                        if (stack != null && stack.getType() != Material.AIR) {
                            b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.5, 0.5), stack);
                        }
                    }
                    cont.getInventory().clear();
                }
            } catch (Throwable ignored) {}

            // Only marked caches reach this line. Other blocks stay in the list and explode
            // normally.
            b.setType(Material.AIR, false);
        }
    }

    /**
     * Chests and other containers are excluded, so the mark is only honoured on barrels and
     * shulker boxes. Any material whose name ends in _SHULKER_BOX counts, which covers every dyed
     * variant.
     */
    private boolean isLootContainerType(Material m) {
        if (m == null) return false;
        if (m == Material.BARREL) return true;
        if (m == Material.SHULKER_BOX) return true;
        // Shulkers de colores
        return m.name().endsWith("_SHULKER_BOX");
    }

    /**
     * The cheap checks come first: chance greater than zero, the hash gate, index spacing,
     * loaded-chunk spacing, dedupe, and then the seeded roll. Only after all of them does it
     * search for a spot and change blocks.
     */
    private void attemptSpawnInChunk(Chunk chunk, boolean force) {
        if (!plugin.getConfig().getBoolean("world_loot_spawner.enabled", false)) return;

        World world = chunk.getWorld();
        World.Environment env = world.getEnvironment();
        // Any environment other than NORMAL, NETHER or THE_END gets a chance of 0, and the method
        // returns.
        double chance = switch (env) {
            case NORMAL -> plugin.getConfig().getDouble("world_loot_spawner.overworld_chance_per_chunk", 0.006);
            case NETHER -> plugin.getConfig().getDouble("world_loot_spawner.nether_chance_per_chunk", 0.010);
            case THE_END -> plugin.getConfig().getDouble("world_loot_spawner.end_chance_per_chunk", 0.014);
            default -> 0.0;
        };
        if (chance <= 0) return;

        // The same salt feeds passesThinning and the Random seed. Changing it reshuffles which
        // chunks pass and where in them caches land.
        long salt = plugin.getConfig().getLong("world_loot_spawner.seed_salt", 987654321L);

        // Thinning y spacing primero (se saltan en debug/force)
        if (!force && !passesThinning(chunk, salt)) {
            log("thinning gate FAIL en " + chunk.getX() + "," + chunk.getZ());
            return;
        }

        // A negative value is clamped to 0, and 0 turns off both spacing checks. The default of
        // 256 blocks becomes a radius of 16 chunks in both helpers.
        int minSpacing = Math.max(0, plugin.getConfig().getInt("world_loot_spawner.min_spacing_blocks", 256));
        if (!force && minSpacing > 0) {
            // (1) Índice persistente
            if (isTooCloseByIndex(world, chunk.getX(), chunk.getZ(), minSpacing)) {
                log("skip: index spacing (<" + minSpacing + "b)");
                return;
            }
            // (2) Tile-entities cargados
            if (hasNearbyCacheLoaded(chunk, minSpacing)) {
                log("skip: loaded spacing (<" + minSpacing + "b)");
                return;
            }
        }

        // === DEDUPE: si ya hay un cache con marca en este chunk, no spawnear otro ===
        if (!force && hasMarkedCacheInChunk(chunk)) {
            log("ya existe cache marcado en este chunk, skip");
            return;
        }

        // Seeding from world seed, chunk key and salt makes the roll and the spot positions repeat
        // for a given chunk on every load. For chunk (2,-1), the key is (2<<32) ^ 0xFFFFFFFF =
        // 0x00000002FFFFFFFF, because masking keeps -1 from sign-extending into x.
        long worldSeed = world.getSeed();
        long key = ((long) chunk.getX() << 32) ^ (chunk.getZ() & 0xffffffffL);
        long seeded = worldSeed ^ key ^ salt;
        Random rng = new Random(seeded);

        // nextDouble is in [0,1). With the default overworld chance of 0.006, about 6 in 1000
        // chunks that got this far pass the roll.
        final boolean pass = force || (rng.nextDouble() < chance);
        if (!pass) return;

        // Un único sitio por chunk (más prolijo). Si quieres probar más, pon en false en config.
        boolean forceOne = plugin.getConfig().getBoolean("world_loot_spawner.force_single_spot", true);
        // force_single_spot defaults to true, giving one attempt. With it false,
        // try_spots_per_chunk is used, with a floor of 1.
        int attempts = forceOne ? 1 : Math.max(1, plugin.getConfig().getInt("world_loot_spawner.try_spots_per_chunk", 8));

        boolean placed = false;

        for (int i = 0; i < attempts; i++) {
            // Picks a column inside the chunk: chunkX*16 plus 0..15. Chunk -1, for example, covers
            // x from -16 to -1.
            int x = (chunk.getX() << 4) + rng.nextInt(16);
            int z = (chunk.getZ() << 4) + rng.nextInt(16);

            int y = findSurfaceY(world, x, z, env);
            // findSurfaceY returns the world's minimum height when it finds nothing, which always
            // fails this check, so the attempt is skipped.
            if (y < world.getMinHeight() + 5) continue;

            Block base = world.getBlockAt(x, y, z);
            if (!isGoodBase(base, env)) continue;

            int minClear = plugin.getConfig().getInt("world_loot_spawner.min_clear_air", 3);
            // With the default of 3, the three blocks above the base must be AIR. Cave air or any
            // other block fails, which leaves room for the container and the torch.
            if (!hasClearAirAbove(base, minClear)) continue;

            Block up = base.getRelative(BlockFace.UP);

            // Si ya hay un bloque marcado aquí, no superponer
            if (isMarked(up)) {
                // A marked cache already standing here counts as placed, which ends the attempts
                // and suppresses the failure log.
                placed = true; // donde esté, basta.
                break;
            }

            Material contMat = chooseContainerMaterial(env);

            // The base is re-skinned before the container goes on top. If the container state
            // check below fails, the themed base stays changed and the loop moves to the next
            // attempt.
            applyThemeBelow(base, env);
            up.setType(contMat, false);

            // The new block only gets a mark, loot, torch, visuals and an index entry if its state
            // is a Container.
            if (up.getState() instanceof Container cont) {
                // Marcar como cache de loot worldgen
                markPlaced(up);

                // ==== LOOT ====
                List<ItemStack> items = getTheosisLoot(env);
                // Drops null and air entries so an empty result is detected reliably.
                items.removeIf(it -> it == null || it.getType() == Material.AIR);
                // This fallback uses the chunk's seeded Random, so its contents are deterministic
                // per chunk. The fallback inside getTheosisLoot does not work this way.
                if (items.isEmpty()) items.addAll(fallbackFoodLoot(rng));

                int added = 0;
                for (ItemStack it : items) { cont.getInventory().addItem(it); added++; }

                // Persistir (snapshot) para que no se “corra” el inventario
                try { if (up.getState() instanceof TileState ts) ts.update(true, false); } catch (Throwable ignored) {}

                // Antorcha temática encima
                if (plugin.getConfig().getBoolean("world_loot_spawner.theme.place_top_torch", true)) {
                    // The block above the container is only replaced when it is plain AIR. With
                    // the default clear-air check it always is.
                    Block top = up.getRelative(BlockFace.UP);
                    if (top.getType() == Material.AIR) {
                        top.setType(themeTorchFor(env), false);
                    }
                }

                // Sonido+partículas
                playVisuals(world, up.getLocation().add(0.5, 0.5, 0.5), env, rng);

                // Índice
                addToIndex(world, chunk.getX(), chunk.getZ());

                placed = true;
                break; // ← por defecto, quedarse con uno solo
            }
        }

        // Printed only when debug logging is on and no attempt placed or found a cache.
        if (!placed) log("NO colocado en chunk " + chunk.getX() + "," + chunk.getZ());
    }

    // ===== Marca / dedupe PDC =====
    private void markPlaced(Block containerBlock) {
        // Writes byte 1 under the mark key and forces a state update without physics. Any
        // exception is swallowed, which leaves that container unmarked and invisible to the dedupe
        // and break handling.
        try {
            BlockState st = containerBlock.getState();
            if (st instanceof TileState ts) {
                ts.getPersistentDataContainer().set(MARK_KEY, PersistentDataType.BYTE, (byte) 1);
                ts.update(true, false);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Only exactly byte 1 counts as marked. Blocks without a tile state, and any error, give
     * false.
     */
    private boolean isMarked(Block b) {
        try {
            BlockState st = b.getState();
            if (!(st instanceof TileState ts)) return false;
            Byte val = ts.getPersistentDataContainer().get(MARK_KEY, PersistentDataType.BYTE);
            return val != null && val == (byte) 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans every tile entity in the chunk, not only barrels and shulkers, and stops at the first
     * one with the mark. Errors count as "not present".
     */
    private boolean hasMarkedCacheInChunk(Chunk chunk) {
        try {
            for (BlockState st : chunk.getTileEntities()) {
                if (st instanceof TileState ts) {
                    Byte val = ts.getPersistentDataContainer().get(MARK_KEY, PersistentDataType.BYTE);
                    if (val != null && val == (byte) 1) return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ====== Checks de spacing ======
    private boolean hasNearbyCacheLoaded(Chunk center, int minSpacingBlocks) {
        World w = center.getWorld();
        // Rounds up to whole chunks with a minimum of 1: 256 gives (256+15)/16 = 16, and anything
        // from 1 to 16 blocks gives 1.
        int radiusChunks = Math.max(1, (minSpacingBlocks + 15) / 16);
        int cx = center.getX(), cz = center.getZ();
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                if (dx == 0 && dz == 0) continue;
                int nx = cx + dx, nz = cz + dz;
                // Only chunks that are already loaded are inspected, so this check never loads
                // terrain. Unloaded neighbours are covered only by the persistent index.
                if (!w.isChunkLoaded(nx, nz)) continue;
                Chunk ch = w.getChunkAt(nx, nz);
                if (hasMarkedCacheInChunk(ch)) return true; // <- con PDC
            }
        }
        return false;
    }

    /**
     * Checks a square of chunks, not a circle. With radius 16, a cache in chunk (0,0) blocks chunk
     * (16,-16) but not (17,0). Every entry of the world's set is scanned linearly.
     */
    private boolean isTooCloseByIndex(World w, int chunkX, int chunkZ, int minSpacingBlocks) {
        int radiusChunks = Math.max(1, (minSpacingBlocks + 15) / 16);
        String worldKey = w.getUID().toString();
        Set<Long> set = cacheIndex.get(worldKey);
        if (set == null || set.isEmpty()) return false;
        for (long packed : set) {
            int cx = unpackX(packed);
            int cz = unpackZ(packed);
            int dx = Math.abs(cx - chunkX);
            int dz = Math.abs(cz - chunkZ);
            if (dx <= radiusChunks && dz <= radiusChunks) return true;
        }
        return false;
    }

    /**
     * Entries are keyed by world UUID, and the whole file is rewritten on every addition.
     */
    private void addToIndex(World w, int chunkX, int chunkZ) {
        String worldKey = w.getUID().toString();
        cacheIndex.computeIfAbsent(worldKey, k -> new HashSet<>()).add(pack(chunkX, chunkZ));
        saveIndex();
    }

    // ===== Persistencia del índice =====
    private void loadIndex() {
        // Expects entries such as "12,-5" under worlds.<uuid>. Malformed entries are skipped one
        // by one, and worlds left with no valid entry are not added.
        if (indexFile == null) return;
        if (!indexFile.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(indexFile);
        ConfigurationSection root = yml.getConfigurationSection("worlds");
        if (root == null) return;
        for (String worldId : root.getKeys(false)) {
            List<String> list = root.getStringList(worldId);
            Set<Long> set = new HashSet<>();
            for (String s : list) {
                try {
                    String[] parts = s.split(",");
                    int x = Integer.parseInt(parts[0].trim());
                    int z = Integer.parseInt(parts[1].trim());
                    set.add(pack(x, z));
                } catch (Throwable ignored) {}
            }
            if (!set.isEmpty()) cacheIndex.put(worldId, set);
        }
    }

    /**
     * Rebuilds the file from the in-memory map each time. A failed save is ignored, and the
     * in-memory index keeps working until restart.
     */
    private void saveIndex() {
        if (indexFile == null) return;
        if (!indexFile.getParentFile().exists()) indexFile.getParentFile().mkdirs();
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<String, Set<Long>> e : cacheIndex.entrySet()) {
            List<String> list = new ArrayList<>();
            for (long packed : e.getValue()) {
                list.add(unpackX(packed) + "," + unpackZ(packed));
            }
            yml.set("worlds." + e.getKey(), list);
        }
        try { yml.save(indexFile); } catch (IOException ignored) {}
    }

    /**
     * Puts x in the high 32 bits and z in the low 32. The mask stops a negative z from
     * sign-extending over x: pack(1,-1) = 0x00000001FFFFFFFF, which unpacks to x=1 and z=-1.
     */
    private long pack(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
    private int unpackX(long packed) { return (int) (packed >> 32); }
    private int unpackZ(long packed) { return (int) packed; }

    // ===== Heurísticas de asentamiento =====
    private int findSurfaceY(World w, int x, int z, World.Environment env) {
        // Caps the start at maxHeight-2 so the block above stays inside the world. It then walks
        // down to minHeight+5 and returns the first good base with plain AIR directly above, which
        // can find floors under overhangs.
        int top = Math.min(w.getMaxHeight() - 2, w.getHighestBlockYAt(x, z));
        for (int yy = top; yy >= w.getMinHeight() + 5; yy--) {
            Block b = w.getBlockAt(x, yy, z);
            if (!isGoodBase(b, env)) continue;
            Block up = b.getRelative(BlockFace.UP);
            if (up.getType() == Material.AIR) return yy;
        }
        return w.getMinHeight();
    }

    /**
     * Any block whose state is a container is rejected, so caches never stack on chests, barrels
     * or other caches.
     */
    private boolean isGoodBase(Block b, World.Environment env) {
        // No sobre otro container / TE
        try { if (b.getState() instanceof Container) return false; } catch (Throwable ignored) {}

        Material m = b.getType();
        if (env == World.Environment.NETHER) {
            // Nether bases must be solid and not soul sand or magma. LAVA is listed here as well.
            return m.isSolid() && m != Material.LAVA && m != Material.SOUL_SAND && m != Material.MAGMA_BLOCK;
        }
        if (env == World.Environment.THE_END) {
            // In the End, end stone or any other solid block except bedrock is accepted.
            return m == Material.END_STONE || (m.isSolid() && m != Material.BEDROCK);
        }
        // Overworld: sólido, pero no hojas ni agua
        return m.isSolid() && switch (m) {
            // Only the leaf types listed here are rejected in the overworld. Any other solid block
            // is accepted.
            case OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES,
                 DARK_OAK_LEAVES, MANGROVE_LEAVES, CHERRY_LEAVES, WATER -> false;
            default -> true;
        };
    }

    /**
     * Counts only Material.AIR. A minAir of 0 or less always returns true.
     */
    private boolean hasClearAirAbove(Block base, int minAir) {
        Block b = base;
        for (int i = 0; i < minAir; i++) {
            b = b.getRelative(BlockFace.UP);
            if (b.getType() != Material.AIR) return false;
        }
        return true;
    }

    // ===== Decoración y contenedores temáticos =====
    private Material chooseContainerMaterial(World.Environment env) {
        // Only the End can get a plain shulker box, and only while use_shulker_in_end is true.
        // Everything else gets a barrel.
        boolean useShulker = plugin.getConfig().getBoolean("world_loot_spawner.use_shulker_in_end", true);
        if (env == World.Environment.THE_END && useShulker) return Material.SHULKER_BOX;
        return Material.BARREL;
    }

    private void applyThemeBelow(Block base, World.Environment env) {
        // When theme.enabled is false, the natural base block is kept as it is.
        if (!plugin.getConfig().getBoolean("world_loot_spawner.theme.enabled", true)) return;

        Material below = switch (env) {
            case NETHER  -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE_BRICKS;
            default      -> Material.MOSS_BLOCK;
        };

        // Failures are swallowed, leaving the original base in place.
        try { base.setType(below, false); } catch (Throwable ignored) {}
    }

    private Material themeTorchFor(World.Environment env) {
        // Soul torch in the Nether, a regular torch everywhere else.
        return (env == World.Environment.NETHER) ? Material.SOUL_TORCH : Material.TORCH;
    }

    // ===== Visuales =====
    private void playVisuals(World w, Location loc, World.Environment env, Random rng) {
        // With visuals turned off, neither sound nor particles play. The config can name the
        // sound, and a name that does not resolve throws, which skips only the sound.
        if (!plugin.getConfig().getBoolean("world_loot_spawner.visuals.enabled", true)) return;

        // Sonido (tema según dimensión con fallback)
        try {
            String soundName = plugin.getConfig().getString("world_loot_spawner.visuals.sound", defaultSoundFor(env));
            Sound s = Sound.valueOf(soundName);
            float vol = (float) plugin.getConfig().getDouble("world_loot_spawner.visuals.volume", 0.9);
            float pit = (float) plugin.getConfig().getDouble("world_loot_spawner.visuals.pitch", 1.0);
            w.playSound(loc, s, SoundCategory.AMBIENT, vol, pit);
        } catch (Throwable ignored) {}

        // Columna de partículas
        if (plugin.getConfig().getBoolean("world_loot_spawner.visuals.particle_column", true)) {
            Particle p = particleFor(env);
            // Height has a floor of 4. The default of 10 puts particle bursts from the container
            // centre up to 9 * 0.35 = 3.15 blocks above it.
            int height = Math.max(4, plugin.getConfig().getInt("world_loot_spawner.visuals.column_height", 10));
            for (int dy = 0; dy < height; dy++) {
                // Each step spawns 6 particles spread by 0.18 on each axis, with speed 0.01.
                w.spawnParticle(p, loc.clone().add(0, dy * 0.35, 0), 6, 0.18, 0.18, 0.18, 0.01);
            }
        }
    }

    /**
     * Used as the config default, so a configured sound name overrides this per-dimension choice.
     */
    private String defaultSoundFor(World.Environment env) {
        return switch (env) {
            case NETHER  -> "BLOCK_RESPAWN_ANCHOR_CHARGE";
            case THE_END -> "ENTITY_ENDERMAN_TELEPORT";
            default      -> "BLOCK_AMETHYST_BLOCK_CHIME";
        };
    }

    private Particle particleFor(World.Environment env) {
        return switch (env) {
            case NETHER  -> Particle.SOUL;
            case THE_END -> Particle.PORTAL;
            default      -> Particle.ENCHANT;
        };
    }

    // ===== Thinning =====
    private boolean passesThinning(Chunk chunk, long salt) {
        // A deterministic per-chunk gate: only chunks whose mixed hash is divisible by grid pass,
        // so with the default of 8 about one chunk in eight is eligible. A value of 0 or less is
        // clamped to 1, which lets every chunk pass.
        int grid = Math.max(1, plugin.getConfig().getInt("world_loot_spawner.grid_thinning", 8));
        long h = (chunk.getX() * 73428767L) ^ (chunk.getZ() * 912931L) ^ salt;
        // mezcla leve
        long v = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        // The shift-xor-multiply rounds make the remainder below depend on every bit of h, not
        // only its low bits.
        v = (v ^ (v >>> 33)) * 0xc4ceb9fe1a85ec53L;
        v = v ^ (v >>> 33);
        // floorMod keeps the result in 0..grid-1 even when v is negative, so the test against 0
        // stays valid.
        int mod = Math.floorMod(v, grid);
        return mod == 0;
    }

    // ===== Loot =====
    private List<ItemStack> getTheosisLoot(World.Environment env) {
        // Tries, in order, generateWorldLootForContainer(Environment), generateFor(Environment,
        // TheosisPlugin) and generateFor(Environment) on the named class. Each step runs only
        // while items is still empty, and any result, even an empty one, ends with the food
        // fallback when nothing usable remains.
        List<ItemStack> items = new ArrayList<>();
        boolean hadError = false;

        try {
            Class<?> ref = Class.forName("Draratec.theosis.world.RetroLootRefiller");
            Object inst = null;

            // 1) Intentar construir instancia probando firmas comunes
            try { inst = tryMakeRefillerInstance(ref, plugin); } catch (Throwable t) { if (dbgLog()) logReflectError("instanciar RetroLootRefiller", t); }

            // 2) generateWorldLootForContainer(Environment)
            if (items.isEmpty()) {
                try {
                    var m = ref.getDeclaredMethod("generateWorldLootForContainer", World.Environment.class);
                    m.setAccessible(true);
                    // An instance is used when one exists and the method is not static. Otherwise
                    // the method is invoked with a null receiver, which for an instance method
                    // throws and is recorded as an error.
                    Object res = (inst != null && !Modifier.isStatic(m.getModifiers()))
                            ? safeInvokeInstance(inst, m, env)
                            : safeInvokeStatic(m, env);
                    // This variant must return ItemStack[]. The generateFor variants must return a
                    // List.
                    if (res instanceof ItemStack[] arr) items.addAll(Arrays.asList(arr));
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable t) { hadError = true; logReflectError("generateWorldLootForContainer(Environment)", t); }
            }

            // 3) generateFor(Environment, TheosisPlugin)
            if (items.isEmpty()) {
                try {
                    var m = ref.getDeclaredMethod("generateFor", World.Environment.class, TheosisPlugin.class);
                    m.setAccessible(true);
                    Object res = (inst != null && !Modifier.isStatic(m.getModifiers()))
                            ? safeInvokeInstance(inst, m, env, plugin)
                            : safeInvokeStatic(m, env, plugin);
                    if (res instanceof List<?> list && list != null) items.addAll((List<ItemStack>) list);
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable t) { hadError = true; logReflectError("generateFor(Environment, TheosisPlugin)", t); }
            }

            // 4) generateFor(Environment)
            if (items.isEmpty()) {
                try {
                    var m = ref.getDeclaredMethod("generateFor", World.Environment.class);
                    m.setAccessible(true);
                    Object res = (inst != null && !Modifier.isStatic(m.getModifiers()))
                            ? safeInvokeInstance(inst, m, env)
                            : safeInvokeStatic(m, env);
                    if (res instanceof List<?> list && list != null) items.addAll((List<ItemStack>) list);
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable t) { hadError = true; logReflectError("generateFor(Environment)", t); }
            }

            // 5) Segundo intento de instanciar si nada ha funcionado
            if (items.isEmpty() && inst == null) {
                // Retries construction only when the first attempt gave no instance. It then calls
                // only generateFor(Environment), and only as an instance method.
                try {
                    inst = tryMakeRefillerInstance(ref, plugin);
                    if (inst != null) {
                        var m = ref.getDeclaredMethod("generateFor", World.Environment.class);
                        m.setAccessible(true);
                        Object res = safeInvokeInstance(inst, m, env);
                        if (res instanceof List<?> list && list != null) items.addAll((List<ItemStack>) list);
                    }
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable t) { hadError = true; logReflectError("new RetroLootRefiller(...).generateFor(Environment)", t); }
            }

        } catch (ClassNotFoundException e) {
            // A missing class is not an error. Loot silently comes from the fallback unless debug
            // logging is on.
            if (dbgLog()) plugin.getLogger().info("[Caches] RetroLootRefiller no encontrado, usando fallback.");
        } catch (Throwable t) { hadError = true; logReflectError("cargar clase RetroLootRefiller", t); }

        // --- Limpieza + fallback si sigue vacío ---
        items.removeIf(it -> it == null || it.getType() == Material.AIR);
        if (items.isEmpty()) {
            if (dbgLog()) plugin.getLogger().info("[Caches] Loot vacío; usando fallback de comida.");
            // An unseeded Random, so this fallback differs on every call, unlike the chunk-seeded
            // fallback used during placement.
            var rng = new Random();
            items.addAll(fallbackFoodLoot(rng));
        } else if (hadError && dbgLog()) {
            plugin.getLogger().info("[Caches] Loot ok, pero hubo warnings de reflexión (debug).");
        }
        return items;
    }

    // --- Helpers de reflexión/logging para loot ---
    private Object safeInvokeStatic(Method m, Object... args) throws Throwable {
        // Unwraps InvocationTargetException so callers and logs see the exception thrown inside
        // the target method.
        try { return m.invoke(null, args); }
        catch (InvocationTargetException ite) { throw ite.getCause() != null ? ite.getCause() : ite; }
    }
    private Object safeInvokeInstance(Object inst, Method m, Object... args) throws Throwable {
        // Fails fast with a message naming the method instead of letting Method.invoke reject the
        // null receiver.
        if (inst == null) throw new NullPointerException("Receiver instance is null for non-static method " + m);
        try { return m.invoke(inst, args); }
        catch (InvocationTargetException ite) { throw ite.getCause() != null ? ite.getCause() : ite; }
    }
    private void logReflectError(String where, Throwable t) {
        // Silent unless debug_log is on. It then logs the exception type, its message and at most
        // the top three stack frames.
        if (!dbgLog()) return;
        StringBuilder sb = new StringBuilder();
        sb.append("RetroLootRefiller fallo en ").append(where).append(": ").append(t.getClass().getSimpleName())
                .append(": ").append(String.valueOf(t.getMessage()));
        StackTraceElement[] st = t.getStackTrace();
        int max = Math.min(3, st.length);
        for (int i = 0; i < max; i++) sb.append(" | ").append(st[i].getClassName()).append(".").append(st[i].getMethodName()).append(":").append(st[i].getLineNumber());
        plugin.getLogger().info("[Caches] " + sb);
    }
    private List<ItemStack> fallbackFoodLoot(Random rng) {
        Material[] foods = new Material[]{
                Material.BREAD, Material.COOKED_PORKCHOP, Material.COOKED_BEEF, Material.COOKED_CHICKEN,
                Material.BAKED_POTATO, Material.APPLE, Material.COOKED_MUTTON, Material.COOKED_SALMON
        };
        // Gives 1 or 2 stacks, each of 2 to 6 items drawn from eight foods, and the same food may
        // repeat. For example, 2 stacks could be 4 bread and 6 apples.
        int stacks = 1 + rng.nextInt(2);
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < stacks; i++) {
            Material m = foods[rng.nextInt(foods.length)];
            int amt = 2 + rng.nextInt(5);
            out.add(new ItemStack(m, amt));
        }
        return out;
    }
    /**
     * Tries constructors in order: (TheosisPlugin), (Plugin), then no-arg. It returns null when
     * none exists, while exceptions thrown by a constructor propagate to the caller.
     */
    private Object tryMakeRefillerInstance(Class<?> ref, TheosisPlugin plugin) throws Exception {
        try {
            Constructor<?> c = ref.getDeclaredConstructor(TheosisPlugin.class);
            c.setAccessible(true);
            return c.newInstance(plugin);
        } catch (NoSuchMethodException e) {
            try {
                Constructor<?> c = ref.getDeclaredConstructor(Plugin.class);
                c.setAccessible(true);
                return c.newInstance(plugin);
            } catch (NoSuchMethodException e2) {
                try {
                    Constructor<?> c0 = ref.getDeclaredConstructor();
                    c0.setAccessible(true);
                    return c0.newInstance();
                } catch (NoSuchMethodException e3) {
                    return null;
                }
            }
        }
    }

    // ===== Debug helpers =====
    private boolean dbgForce() { return plugin.getConfig().getBoolean("world_loot_spawner.debug_force_place", false); }
    /**
     * Gates every diagnostic message in this listener, including reflection errors and skipped
     * spots.
     */
    private boolean dbgLog()   { return plugin.getConfig().getBoolean("world_loot_spawner.debug_log", false); }
    /**
     * Prefixes spawner diagnostics so they can be told apart from the [Caches] loot messages.
     */
    private void log(String msg) {
        if (!dbgLog()) return;
        plugin.getLogger().info("[LootSpawner] " + msg);
    }
}
