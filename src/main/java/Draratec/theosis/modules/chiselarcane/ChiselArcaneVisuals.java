/*
 * Shows an animated model made of ItemDisplay entities over each tracked stonecutter. positions
 * groups the tracked block positions by chunk, displays maps a position to its five spawned
 * entities, and animations holds one repeating region task per chunk that advances a tick counter
 * and re-poses every station in that chunk. start seeds positions from saved "world:x:y:z" keys,
 * and placed, movedTo and removed keep the set current. Chunk load events spawn entities and chunk
 * unload events remove them, while stop cancels every clock and retires every entity. If any
 * display item cannot be built, the instance stays inactive and the spawning paths return early.
 */
package draratec.theosis.modules.chiselarcane;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.modules.chiselarcane.ChiselArcaneModelData.DisplayPart;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.StationDisplayCleanup;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

final class ChiselArcaneVisuals implements Listener {

    private final TheosisPlugin plugin;
    /**
     * One template stack per part; each spawned entity gets its own clone.
     */
    private final Map<DisplayPart, ItemStack> displayItems = new EnumMap<>(DisplayPart.class);
    /**
     * A chunk key stays here only while it holds at least one tracked position, because removed
     * drops empty sets.
     */
    private final Map<ChunkKey, Set<Position>> positions = new ConcurrentHashMap<>();
    /**
     * Holds only stations whose entities are currently spawned; tracked positions in unloaded
     * chunks have no entry.
     */
    private final Map<Position, Station> displays = new ConcurrentHashMap<>();
    private final Map<ChunkKey, AnimationClock> animations = new ConcurrentHashMap<>();
    /**
     * Volatile because scheduled region tasks read it from other threads.
     */
    private volatile boolean active;

    ChiselArcaneVisuals(TheosisPlugin plugin, ChiselArcaneRecipe recipe) {
        this.plugin = plugin;
        for (DisplayPart part : DisplayPart.values()) {
            ItemStack item = recipe.buildDisplayItem(part);
            // If any part cannot be built, the parts built so far are dropped as well, so start
            // finds an empty map and stays inactive.
            if (item == null) {
                displayItems.clear();
                break;
            }
            displayItems.put(part, item);
        }
    }

    void start(Set<String> savedBlocks) {
        active = !displayItems.isEmpty();
        if (!active) return;
        for (String key : savedBlocks) {
            Position position = Position.parse(key);
            // Keys that fail to parse are skipped.
            if (position == null) continue;
            positions.computeIfAbsent(position.chunk(), ignored -> ConcurrentHashMap.newKeySet()).add(position);
        }
        // Only chunks that are loaded when the task runs are refreshed now; the others wait for
        // onChunkLoad. The task checks active again because it runs later, on the chunk's region.
        for (ChunkKey key : positions.keySet()) {
            World world = Bukkit.getWorld(key.world());
            if (world == null) continue;
            TheosisScheduler.region(plugin, world, key.x(), key.z(), () -> {
                if (active && world.isChunkLoaded(key.x(), key.z())) refreshChunk(world, key);
            });
        }
    }

    void placed(Block block) {
        if (!active) return;
        Position position = Position.of(block);
        positions.computeIfAbsent(position.chunk(), ignored -> ConcurrentHashMap.newKeySet()).add(position);
        // Refreshes at once, which spawns the display if the block is already a stonecutter.
        refresh(block, position);
    }

    void movedTo(Block block) {
        if (!active) return;
        Position position = Position.of(block);
        positions.computeIfAbsent(position.chunk(), ignored -> ConcurrentHashMap.newKeySet()).add(position);
        // The refresh is deferred by 3; the shift gives chunk coordinates, so x = 37 gives 2 and x
        // = -1 gives -1, because the arithmetic shift rounds negatives down.
        TheosisScheduler.regionLater(plugin, block.getLocation(), () -> {
            if (active && block.getWorld().isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                refresh(block, position);
            }
        }, 3L);
    }

    /**
     * Runs even when inactive; dropping an emptied set stops later chunk loads from refreshing
     * that chunk.
     */
    void removed(Block block) {
        Position position = Position.of(block);
        positions.computeIfPresent(position.chunk(), (key, entries) -> {
            entries.remove(position);
            return entries.isEmpty() ? null : entries;
        });
        removeDisplay(position);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();
        ChunkKey key = new ChunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        // Chunks with no tracked stonecutter return here without scheduling anything.
        if (!active || !positions.containsKey(key)) return;
        TheosisScheduler.region(plugin, chunk.getWorld(), chunk.getX(), chunk.getZ(), () -> {
            if (active && chunk.getWorld().isChunkLoaded(key.x(), key.z())) refreshChunk(chunk.getWorld(), key);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        ChunkKey key = new ChunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        // Entities are removed but positions are kept, so the next load of the chunk spawns the
        // displays again.
        for (Position position : positions.getOrDefault(key, Set.of())) removeDisplay(position);
    }

    private void refreshChunk(World world, ChunkKey key) {
        // In disabled worlds no displays are spawned, but the positions stay tracked.
        if (plugin.configService().isWorldDisabled(world)) return;
        for (Position position : positions.getOrDefault(key, Set.of())) {
            // Positions outside the world's current height range are skipped rather than looked
            // up.
            if (position.y() < world.getMinHeight() || position.y() >= world.getMaxHeight()) continue;
            refresh(world.getBlockAt(position.x(), position.y(), position.z()), position);
        }
    }

    private void refresh(Block block, Position position) {
        // The position must still be tracked, so a late task for a removed block does nothing.
        if (!active || !positions.getOrDefault(position.chunk(), Set.of()).contains(position)) {
            return;
        }
        // A block that is no longer a stonecutter loses its display here even if removed was never
        // called for it.
        if (block.getType() != Material.STONECUTTER) {
            removeDisplay(position);
            return;
        }
        Station previous = displays.get(position);
        // A complete, valid station is kept as is; one with any dead entity is torn down and
        // rebuilt.
        if (previous != null && previous.isValid()) return;
        if (previous != null) removeDisplay(position);

        Location origin = block.getLocation().add(0.5, 0.5, 0.5);
        // Yaw comes from the block facing: EAST 90, SOUTH 180, WEST 270, and NORTH or any other
        // facing 0.
        if (block.getBlockData() instanceof Directional data) origin.setYaw(switch (data.getFacing()) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        });

        // The order matters: index 0 is the base, 1 the crystal and 2 to 4 the shards, and
        // Station.animate relies on these indexes.
        List<ItemDisplay> entities = new ArrayList<>(5);
        try {
            entities.add(spawn(origin, DisplayPart.BASE, null));
            entities.add(spawn(origin, DisplayPart.CRYSTAL, ChiselArcaneAnimation.crystal(0)));
            for (int index = 0; index < 3; index++) {
                entities.add(spawn(origin, DisplayPart.SHARD, ChiselArcaneAnimation.shard(0, index)));
            }
        } catch (RuntimeException ex) {
            entities.forEach(Entity::remove);
            throw ex;
        }
        // stop may have run while the entities were spawning; in that case they are discarded
        // instead of registered.
        if (!active) {
            entities.forEach(Entity::remove);
            return;
        }
        displays.put(position, new Station(List.copyOf(entities)));
        startAnimation(block.getWorld(), position.chunk());
    }

    private ItemDisplay spawn(Location origin, DisplayPart part, Transformation pose) {
        return origin.getWorld().spawn(origin, ItemDisplay.class, entity -> {
            // Not persistent, so the entities are not saved with the chunk; refreshChunk spawns
            // them again on load.
            entity.setPersistent(false);
            entity.setInvulnerable(true);
            entity.setGravity(false);
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            entity.setItemStack(displayItems.get(part).clone());
            entity.setDisplayWidth(3.0F);
            entity.setDisplayHeight(4.0F);
            entity.setShadowRadius(0.0F);
            // The base keeps its default pose; the animated parts start at the tick-0 pose with a
            // 4-tick interpolation, matching the timer period.
            if (pose != null) {
                entity.setTransformation(pose);
                entity.setInterpolationDuration(4);
            }
        });
    }

    private void startAnimation(World world, ChunkKey key) {
        // computeIfAbsent keeps a single clock per chunk key while one is registered, however many
        // stations in that chunk ask for it.
        animations.computeIfAbsent(key, ignored -> {
            AnimationClock clock = new AnimationClock();
            clock.task = TheosisScheduler.regionTimer(plugin, world, key.x(), key.z(), task -> {
                // The task cancels itself when visuals stop, when its clock has been replaced or
                // removed from the map, or when the chunk unloads; remove(key, clock) only removes
                // its own entry.
                if (!active || animations.get(key) != clock || !world.isChunkLoaded(key.x(), key.z())) {
                    task.cancel();
                    animations.remove(key, clock);
                    return;
                }

                // The tick goes 0, 4, 8 up to 116 and then wraps to 0, so one animation cycle
                // takes 30 runs.
                clock.tick = (clock.tick + 4) % 120;
                for (Position position : positions.getOrDefault(key, Set.of())) {
                    Station station = displays.get(position);
                    if (station == null) continue;
                    Block block = world.getBlockAt(position.x(), position.y(), position.z());
                    if (block.getType() != Material.STONECUTTER) {
                        removeDisplay(position);
                        continue;
                    }
                    // A station with any dead entity is rebuilt through refresh instead of
                    // animated.
                    if (!station.isValid()) {
                        refresh(block, position);
                        continue;
                    }
                    // Only animate while some player is tracking the station
                    if (!station.entities().getFirst().getTrackedBy().isEmpty()) {
                        station.animate(clock.tick);
                    }
                }
            }, 4L, 4L);
            return clock;
        });
    }

    /**
     * After this station is removed, the chunk's clock is cancelled once no tracked position in
     * that chunk still has a display, which includes a chunk with no tracked positions at all.
     */
    private void removeDisplay(Position position) {
        Station station = displays.remove(position);
        if (station != null) station.entities().forEach(Entity::remove);
        if (positions.getOrDefault(position.chunk(), Set.of())
                .stream()
                .noneMatch(displays::containsKey)) {
            AnimationClock clock = animations.remove(position.chunk());
            if (clock != null) TheosisScheduler.cancel(clock.task);
        }
    }

    void stop() {
        // Cleared first so that tasks already queued see it and stop before the maps are emptied.
        active = false;
        animations.values().forEach(clock -> TheosisScheduler.cancel(clock.task));
        animations.clear();
        displays.values().forEach(station -> station.entities().forEach(entity ->
                StationDisplayCleanup.retire(plugin, entity)));
        displays.clear();
        positions.clear();
    }

    /**
     * Chunk coordinates, not block coordinates.
     */
    private record ChunkKey(UUID world, int x, int z) {}
    private static final class AnimationClock {
        ScheduledTask task;
        int tick;
    }
    private record Station(List<ItemDisplay> entities) {
        /**
         * Valid only while every one of the five entities is valid.
         */
        boolean isValid() {
            return entities.stream().allMatch(Entity::isValid);
        }

        void animate(int tick) {
            update(entities.get(1), ChiselArcaneAnimation.crystal(tick));
            for (int index = 0; index < 3; index++) {
                update(entities.get(index + 2), ChiselArcaneAnimation.shard(tick, index));
            }
        }

        private static void update(ItemDisplay entity, Transformation pose) {
            entity.setTransformation(pose);
            // A zero delay makes each new pose start interpolating at once, over the duration set
            // at spawn.
            entity.setInterpolationDelay(0);
        }
    }
    private record Position(UUID world, int x, int y, int z) {
        static Position of(Block block) {
            return new Position(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }

        static Position parse(String key) {
            try {
                // A world UUID contains no colons, so a well-formed key splits into exactly four
                // parts; a bad number throws NumberFormatException, a subclass of
                // IllegalArgumentException, and also yields null.
                String[] parts = key.split(":");
                if (parts.length != 4) return null;
                return new Position(UUID.fromString(parts[0]),
                        Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }

        ChunkKey chunk() { return new ChunkKey(world, x >> 4, z >> 4); }
    }
}
