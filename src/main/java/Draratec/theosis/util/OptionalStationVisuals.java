/*
 * Spawns non-persistent item display models next to station blocks and keeps them posed, lit and
 * animated while their chunks stay loaded. Startup, chunk loads and block changes schedule rescans
 * that call the subclass's refresh, which answers with show or remove for each barrel root. Each
 * shown group is indexed by its root chunk, by every chunk its parts occupy and, while moving, in
 * a moving index. Those indexes drive one repeating clock per chunk, which ticks fast while any
 * group there moves and slowly otherwise, relighting groups and calling animate only when a player
 * tracks them.
 */
package draratec.theosis.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.TheosisPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Subclasses supply refresh and may override spansChunkBorders and animate; the public and event
 * entry points are final so the index maps stay consistent with groups.
 */
public abstract class OptionalStationVisuals implements Listener {
    /**
     * Delay before a queued chunk scan runs; further requests for the same chunk are dropped while
     * one is queued.
     */
    private static final int SCAN_DELAY_TICKS = 2;
    /**
     * Clock period while a chunk has a moving group, and also the interpolation length given to
     * each display so pose changes blend over one animation step.
     */
    private static final int ANIMATION_TICKS = 4;
    private static final int ACTIVE_LIGHT_TICKS = 20;
    /**
     * Idle clock period, 20 × 4 = 80 ticks. The tick counter wraps at 240, a multiple of 4, 20 and
     * 80, so every modulo check in tickChunk stays aligned across the wrap.
     */
    private static final int IDLE_TICKS = ACTIVE_LIGHT_TICKS * ANIMATION_TICKS;
    protected final TheosisPlugin plugin;
    /**
     * Shown groups keyed by barrel block location; the three index maps below mirror this map, and
     * show and remove keep them in step.
     */
    private final Map<Location, Group> groups = new ConcurrentHashMap<>();
    /**
     * One repeating timer per chunk that holds at least one group root.
     */
    private final Map<ChunkKey, Clock> clocks = new ConcurrentHashMap<>();
    private final Map<ChunkKey, Set<Location>> byChunk = new ConcurrentHashMap<>();
    private final Map<ChunkKey, Set<Location>> movingByChunk = new ConcurrentHashMap<>();
    /**
     * Groups indexed by each chunk any of their parts sits in, so unloading a neighbouring chunk
     * can find groups that reach into it.
     */
    private final Map<ChunkKey, Set<Location>> byPartChunk = new ConcurrentHashMap<>();
    /**
     * Chunks with a scan queued; the value is a per-request token, so a queued task runs only
     * while its own request is still the registered one.
     */
    private final Map<ChunkKey, Object> pendingScans = new ConcurrentHashMap<>();
    /**
     * Roots with a refresh queued, used to collapse repeated refreshLater calls into one task.
     */
    private final Set<Location> pending = ConcurrentHashMap.newKeySet();
    private final Map<String, ItemStack> items = new ConcurrentHashMap<>();
    /**
     * Set only by start and stop; stays false when the carrier probe fails, which turns every
     * entry point into a no-op.
     */
    private volatile boolean enabled;

    protected OptionalStationVisuals(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs on the root's region thread for a barrel block; implementations decide the model and
     * call show or remove.
     */
    protected abstract void refresh(Block barrel);
    /**
     * Returning true means parts may sit in chunks other than the root's, so a chunk load also
     * rescans its four loaded neighbours.
     */
    protected boolean spansChunkBorders() {return false;}
    /**
     * Called for moving groups that a player tracks, once per 4-tick animation step; tick runs
     * from 0 to 236 in steps of 4.
     */
    protected void animate(Location barrel, List<ItemDisplay> parts, int tick) {}

    /**
     * Probes whether a carrier item can be built at all and leaves the feature off if not;
     * otherwise queues a scan of every loaded chunk in enabled worlds.
     */
    public final void start() {
        enabled = carrier(0, "theosis:visual_probe") != null;
        if (!enabled) return;
        for (World world : Bukkit.getWorlds()) {
            if (plugin.configService().isWorldDisabled(world)) continue;
            for (Chunk chunk : world.getLoadedChunks()) scanLater(world, chunk.getX(), chunk.getZ());
        }
    }

    public final void refreshLater(Location root) {
        // Yaw and pitch are cleared because Location equality includes them, so a faced origin and
        // a bare block location would otherwise count as different roots.
        root = root.clone();
        root.setYaw(0f);
        root.setPitch(0f);
        // add returns false when a refresh is already queued for this root, so repeated changes
        // collapse into one task.
        if (!enabled || !pending.add(root)) return;
        Location immutable = root;
        TheosisScheduler.region(plugin, root, () -> {
            pending.remove(immutable);
            // The chunk may have unloaded, the world been disabled or the feature stopped between
            // scheduling and running.
            if (enabled && loaded(immutable) && !plugin.configService().isWorldDisabled(immutable.getWorld())) refresh(immutable.getBlock());
        });
    }

    /**
     * One display in a model: its spawn location, the numeric and string model data for its
     * carrier item, its transformation, and a flag passed to the lighting levels when choosing
     * brightness.
     */
    public record Part(Location location, int id, String selector, Transformation pose, boolean luminous) {}

    /**
     * Creates or updates the displays for one root. A group is rebuilt when any entity is no
     * longer valid or the part locations changed; otherwise only changed items and poses are
     * applied. The moving flag moves the group into or out of the moving index, which changes its
     * chunk clock's period.
     */
    protected final void show(Block barrel, List<Part> parts, boolean moving) {
        if (!enabled) return;
        Location root = barrel.getLocation();
        Group group = groups.get(root);
        if (group != null && (!group.valid() || !sameLayout(group.parts, parts))) {
            remove(root);
            group = null;
        }
        if (group == null) {
            List<ItemDisplay> entities = new ArrayList<>();
            try {
            for (Part part : parts) {
                ItemStack item = carrier(part.id, part.selector);
                // A missing carrier aborts the whole model and removes the parts already spawned,
                // so a group never has fewer entities than parts.
                if (item == null) {
                    entities.forEach(Entity::remove);
                    return;
                }
                entities.add(part.location.getWorld().spawn(part.location, ItemDisplay.class, display -> {
                    // Not persistent, so the displays are not saved with the chunk; the scan after
                    // the next chunk load rebuilds them.
                    display.setPersistent(false);
                    display.setInvulnerable(true);
                    display.setGravity(false);
                    display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                    display.setItemStack(item.clone());
                    display.setTransformation(part.pose);
                    display.setInterpolationDuration(ANIMATION_TICKS);
                    display.setShadowRadius(0f);
                    display.setDisplayWidth(4f);
                    display.setDisplayHeight(6f);
                }));
            }
            } catch (RuntimeException ex) {
                // Spawning can throw; the partial set is removed so no displays are left without a
                // group.
                entities.forEach(Entity::remove);
                plugin.getLogger().warning("Could not create optional station model: " + ex.getMessage());
                return;
            }
            group = new Group(parts, List.copyOf(entities));
            groups.put(root, group);
            // Registered under the root chunk for the clock and under each part chunk for unload
            // handling.
            index(byChunk, ChunkKey.of(root), root);
            for (ChunkKey chunk : group.partChunks) index(byPartChunk, chunk, root);
        } else {
            for (int i = 0; i < parts.size(); i++) {
                Part part = parts.get(i);
                // A changed selector swaps only the item and keeps the entity.
                if (!group.parts.get(i).selector.equals(part.selector))
                    group.entities.get(i).setItemStack(carrier(part.id, part.selector).clone());
                // While moving, animate owns the pose; when movement stops, the rest pose is
                // reapplied even if unchanged, replacing the last animated frame.
                if (!moving && (group.moving || !group.parts.get(i).pose.equals(part.pose)))
                    pose(group.entities.get(i), part.pose);
            }
            group.parts = List.copyOf(parts);
        }
        // A fresh cache on each call, so every show resamples lighting.
        updateLighting(group, new HashMap<>());
        if (group.moving != moving) {
            group.moving = moving;
            group.waitingForViewer = false;
            if (moving) index(movingByChunk, ChunkKey.of(root), root); else unindex(movingByChunk, ChunkKey.of(root), root);
        }
        // Lets the chunk clock adopt the group's new state.
        syncClock(root);
    }

    /**
     * Drops the group and its index entries, retires its displays, and lets syncClock cancel the
     * chunk clock once the chunk has no roots left.
     */
    protected final void remove(Location root) {
        Group old = groups.remove(root);
        if (old == null) return;
        ChunkKey chunk = ChunkKey.of(root);
        unindex(byChunk, chunk, root);
        if (old.moving) unindex(movingByChunk, chunk, root);
        for (ChunkKey part : old.partChunks) unindex(byPartChunk, part, root);
        for (ItemDisplay entity : old.entities) retire(entity);
        syncClock(root);
    }

    /**
     * compute runs atomically per key, so two concurrent additions cannot create separate sets for
     * the same chunk.
     */
    private static void index(Map<ChunkKey, Set<Location>> map, ChunkKey chunk, Location root) {
        map.compute(chunk, (key, set) -> {
            if (set == null) set = ConcurrentHashMap.newKeySet();
            set.add(root);
            return set;
        });
    }

    /**
     * Returning null deletes an emptied set, so containsKey on these maps means at least one root
     * is present; syncClock relies on that.
     */
    private static void unindex(Map<ChunkKey, Set<Location>> map, ChunkKey chunk, Location root) {
        map.computeIfPresent(chunk, (key, set) -> {
            set.remove(root);
            return set.isEmpty() ? null : set;
        });
    }

    /**
     * Only part locations are compared; selector and pose changes are handled in place by show.
     */
    private boolean sameLayout(List<Part> a, List<Part> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!a.get(i).location.equals(b.get(i).location)) return false;
        return true;
    }

    /**
     * Builds a paper item carrying the numeric and string custom model data and an item model. It
     * returns null when the meta or either compat call fails, which also makes start's probe fail;
     * only successful items are cached.
     */
    private ItemStack carrier(int id, String selector) {
        ItemStack cached = items.get(selector);
        if (cached != null) return cached;
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        meta.setCustomModelData(id);
        if (!CustomModelDataCompat.applyString(meta, selector) || !ItemModelCompat.apply(meta, "minecraft:air")) return null;
        item.setItemMeta(meta);
        items.put(selector, item);
        return item;
    }

    /**
     * Translation, a yaw turn about Y, uniform scale, and a fixed half turn about Y as the right
     * rotation.
     */
    public static Transformation modelPose(double x, double y, double z, double yaw, double scale) {
        return new Transformation(new Vector3f((float) x, (float) y, (float) z),
                new Quaternionf().rotationY((float) yaw), new Vector3f((float) scale),
                new Quaternionf().rotationY((float) Math.PI));
    }

    /**
     * A zero interpolation delay starts the blend at once, lasting the ANIMATION_TICKS duration
     * set at spawn.
     */
    protected static void pose(ItemDisplay display, Transformation pose) {
        display.setTransformation(pose);
        display.setInterpolationDelay(0);
    }

    /**
     * Block centre with a yaw taken from a Directional facing: EAST 90, SOUTH 180, WEST 270;
     * NORTH, vertical facings and non-directional blocks keep 0.
     */
    public static Location origin(Block block) {
        Location location = block.getLocation().add(.5, .5, .5);
        if (block.getBlockData() instanceof Directional directional)
            location.setYaw(switch (directional.getFacing()) {
                case EAST -> 90;
                case SOUTH -> 180;
                case WEST -> 270;
                default -> 0;
            });
        return location;
    }

    /**
     * Skips displays the current region thread does not own, samples light once per part location
     * through the shared cache, and writes brightness only when it differs from group.light, which
     * starts null so the first pass always writes.
     */
    private void updateLighting(Group group, Map<Location, StationLighting.Levels> cache) {
        for (int i = 0; i < group.parts.size(); i++) {
            ItemDisplay display = group.entities.get(i);
            if (!TheosisRegionOwnership.isOwned(display)) continue;
            Part part = group.parts.get(i);
            StationLighting.Levels levels = cache.computeIfAbsent(part.location, StationLighting::sample);
            Display.Brightness value = levels.brightness(part.luminous);
            if (!value.equals(group.light[i])) {
                display.setBrightness(value);
                group.light[i] = value;
            }
        }
    }

    /**
     * Keeps the chunk's timer matched to its state: every 4 ticks while any group there moves,
     * every 80 otherwise, and none once the chunk has no roots or the feature is off.
     */
    private void syncClock(Location root) {
        ChunkKey chunk = ChunkKey.of(root);
        Clock current = clocks.get(chunk);
        if (!enabled || !byChunk.containsKey(chunk)) {
            if (current != null) {
                clocks.remove(chunk, current);
                TheosisScheduler.cancel(current.task);
            }
            return;
        }
        int period = movingByChunk.containsKey(chunk) ? ANIMATION_TICKS : IDLE_TICKS;
        if (current != null && current.period == period) return;
        if (current != null) TheosisScheduler.cancel(current.task);
        // The replacement inherits the old tick count, so animation phase and lighting cadence
        // continue across a period switch.
        Clock replacement = new Clock(period, current);
        clocks.put(chunk, replacement);
        replacement.task = TheosisScheduler.regionTimer(plugin, root, task -> {
            // A replaced or unloaded clock stops itself; the identity check lets only the current
            // clock tick.
            if (!enabled || clocks.get(chunk) != replacement || !loaded(root)) {
                task.cancel();
                clocks.remove(chunk, replacement);
                return;
            }
            tickChunk(chunk, replacement);
        }, period, period);
    }

    /**
     * In a moving chunk the moving pass runs every 4 ticks, relighting when tick is a multiple of
     * 20, and idle groups are updated when tick is a multiple of 80. Example: tick 20 animates and
     * relights, and tick 80 also runs the idle pass. In an idle chunk every 80-tick firing runs
     * the idle pass.
     */
    private void tickChunk(ChunkKey chunk, Clock clock) {
        clock.tick = (clock.tick + clock.period) % 240;
        boolean animated = clock.period == ANIMATION_TICKS;
        boolean refreshLight = animated && clock.tick % ACTIVE_LIGHT_TICKS == 0;
        boolean updatePose = !animated || clock.tick % IDLE_TICKS == 0;
        // One sample cache shared by all groups this tick; null means lighting is skipped.
        Map<Location, StationLighting.Levels> lightCache = refreshLight || updatePose ? new HashMap<>() : null;
        if (animated) {
            for (Location root : movingByChunk.getOrDefault(chunk, Set.of()))
                tickGroup(root, clock.tick, refreshLight ? lightCache : null, true);
        }
        if (updatePose)
            for (Location root : byChunk.getOrDefault(chunk, Set.of()))
                tickGroup(root, clock.tick, lightCache, false);
    }

    private void tickGroup(Location root, int tick, Map<Location, StationLighting.Levels> lightCache, boolean movingPass) {
        Group group = groups.get(root);
        if (group == null || group.moving != movingPass) return;
        // A moving group that nobody tracked on the last check is rechecked only every 20 ticks.
        if (movingPass && group.waitingForViewer && tick % ACTIVE_LIGHT_TICKS != 0) return;
        // Displays can sit in chunks another region thread owns, so the group is skipped rather
        // than touched from here.
        if (group.entities.stream().anyMatch(entity -> !TheosisRegionOwnership.isOwned(entity))) return;
        if (!group.valid()) {
            // A dead display triggers a full refresh, which rebuilds the group through show.
            refresh(root.getBlock());
            return;
        }
        // Tracking of the first display stands for the whole group.
        boolean watched = !group.entities.getFirst().getTrackedBy().isEmpty();
        if (movingPass) group.waitingForViewer = !watched;
        if (!watched) return;
        if (lightCache != null) updateLighting(group, lightCache);
        if (movingPass) animate(root, group.entities, tick);
    }

    /**
     * A second call while a scan is queued does nothing. The task runs only if its token is still
     * registered, so an unload that clears pendingScans cancels it.
     */
    private void scanLater(World world, int x, int z) {
        if (!enabled) return;
        ChunkKey key = new ChunkKey(world.getUID(), x, z);
        Object token = new Object();
        if (pendingScans.putIfAbsent(key, token) != null) return;
        TheosisScheduler.regionLater(plugin, world, x, z, () -> {
            if (!pendingScans.remove(key, token) || !enabled || !world.isChunkLoaded(x, z) || plugin.configService().isWorldDisabled(world)) return;
            for (BlockState state : BlockStateAccess.barrels(world.getChunkAt(x, z))) refresh(state.getBlock());
        }, SCAN_DELAY_TICKS);
    }

    /**
     * Refreshes the 3×3×3 cube around a changed block, skipping y outside the world's build range,
     * because a group root may sit next to the changed block.
     */
    private void changed(Block changed) {
        for (int dx=-1; dx<=1; dx++) for (int dz=-1; dz<=1; dz++) for (int dy=-1; dy<=1; dy++) {
            Location root = changed.getLocation().add(dx, dy, dz);
            if (root.getBlockY() >= root.getWorld().getMinHeight() && root.getBlockY() < root.getWorld().getMaxHeight()) refreshLater(root);
        }
    }

    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public final void onPlace(BlockPlaceEvent e) {if (interesting(e.getBlockPlaced())) changed(e.getBlockPlaced());}
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public final void onBreak(BlockBreakEvent e) {if (interesting(e.getBlock())) changed(e.getBlock());}
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public final void onExplosion(EntityExplodeEvent e) {e.blockList().stream().filter(this::interesting).forEach(this::changed);}
    /**
     * The exploding block itself is refreshed whatever its type.
     */
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public final void onExplosion(BlockExplodeEvent e) {changed(e.getBlock()); e.blockList().stream().filter(this::interesting).forEach(this::changed);}
    /**
     * Each moved block and the position it moves into are refreshed.
     */
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public final void onPiston(BlockPistonExtendEvent e) {e.getBlocks().stream().filter(this::interesting).forEach(b -> {changed(b); changed(b.getRelative(e.getDirection()));});}
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public final void onPiston(BlockPistonRetractEvent e) {e.getBlocks().stream().filter(this::interesting).forEach(b -> {changed(b); changed(b.getRelative(e.getDirection()));});}
    /**
     * Block types whose change triggers a neighbourhood refresh.
     */
    private boolean interesting(Block block) {return switch (block.getType()) {case BARREL, RESPAWN_ANCHOR, BOOKSHELF, CHISELED_BOOKSHELF -> true; default -> false;};}

    @EventHandler(priority=EventPriority.MONITOR)
    public final void onLoad(ChunkLoadEvent e) {
        World world=e.getWorld(); int x=e.getChunk().getX(), z=e.getChunk().getZ(); scanLater(world, x, z);
        // Neighbours are rescanned because their groups may have parts in this chunk that need
        // entities again.
        if (!spansChunkBorders()) return;
        if (world.isChunkLoaded(x-1, z)) scanLater(world, x-1, z);
        if (world.isChunkLoaded(x+1, z)) scanLater(world, x+1, z);
        if (world.isChunkLoaded(x, z-1)) scanLater(world, x, z-1);
        if (world.isChunkLoaded(x, z+1)) scanLater(world, x, z+1);
    }

    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public final void onUnload(ChunkUnloadEvent e) {
        World world=e.getWorld(); ChunkKey unloading=new ChunkKey(world.getUID(), e.getChunk().getX(), e.getChunk().getZ());
        // Drops a queued scan for this chunk so its task does nothing.
        pendingScans.remove(unloading);
        for (Location root : byPartChunk.getOrDefault(unloading, Set.of())) {
            ChunkKey chunk = ChunkKey.of(root);
            // When the root chunk itself unloads, or this thread owns the root's region, the group
            // is removed at once.
            if (chunk.equals(unloading) || TheosisRegionOwnership.isOwned(root)) {
                remove(root);
                continue;
            }
            Group group = groups.get(root);
            if (group == null || !group.partChunks.contains(unloading)) continue;
            // Otherwise removal runs on the root's region thread; it is skipped if the group was
            // replaced meanwhile, and the root is refreshed if the chunk is loaded again by then.
            TheosisScheduler.region(plugin, root, () -> {
                if (groups.get(root) != group) return;
                remove(root);
                if (world.isChunkLoaded(unloading.x, unloading.z)) refreshLater(root);
            });
        }
    }

    /**
     * Disables first so queued tasks and clock ticks bail out, then cancels clocks, retires every
     * display and empties all state.
     */
    public final void stop() {
        enabled = false;
        clocks.values().forEach(clock -> TheosisScheduler.cancel(clock.task));
        clocks.clear();
        groups.values().forEach(g -> g.entities.forEach(this::retire));
        groups.clear(); byChunk.clear(); movingByChunk.clear(); byPartChunk.clear(); pending.clear(); pendingScans.clear(); items.clear();
    }

    private void retire(ItemDisplay entity) { StationDisplayCleanup.retire(plugin, entity); }

    /**
     * Block coordinates shifted right by 4 give chunk coordinates and floor negatives: x = -1 maps
     * to chunk -1, x = 17 to chunk 1.
     */
    private static boolean loaded(Location root) {return root.getWorld()!=null && root.getWorld().isChunkLoaded(root.getBlockX()>>4, root.getBlockZ()>>4);}

    private record ChunkKey(UUID world, int x, int z) {static ChunkKey of(Location location) {return new ChunkKey(location.getWorld().getUID(), location.getBlockX()>>4, location.getBlockZ()>>4);}}
    /**
     * Displays for one root, parallel to parts by index.
     */
    private static final class Group {
        /**
         * Replaced in place by show, while entities and partChunks stay fixed; this is why a
         * location change forces a rebuild.
         */
        List<Part> parts;
        final List<ItemDisplay> entities;
        /**
         * Last brightness sent to each display, null until first set.
         */
        final Display.Brightness[] light;
        final Set<ChunkKey> partChunks;
        boolean moving;
        /**
         * Set when a moving pass found no player tracking the group; limits further checks to
         * every 20 ticks.
         */
        boolean waitingForViewer;
        Group(List<Part> parts, List<ItemDisplay> entities) {this.parts = List.copyOf(parts); this.entities = entities; this.light=new Display.Brightness[entities.size()]; Set<ChunkKey> chunks=new HashSet<>(); for (Part part : parts) chunks.add(ChunkKey.of(part.location)); this.partChunks = Set.copyOf(chunks);}
        boolean valid() {return entities.stream().allMatch(Entity::isValid);}
    }

    /**
     * Per-chunk timer state; tick advances by period modulo 240.
     */
    private static final class Clock {
        final int period;
        int tick;
        ScheduledTask task;
        Clock(int period, Clock previous) {this.period=period; if (previous != null) tick=previous.tick;}
    }
}
