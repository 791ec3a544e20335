/*
 * Keeps a pair of item displays, a base and a crystal, over each tracked anvil block and moves the
 * crystal on a timer. Tracked positions come from saved keys in start and from placed, movedTo and
 * removed; they are grouped by chunk in positions, while displays holds the spawned Station per
 * position and animations holds one repeating timer per chunk. Entities are spawned by refresh on
 * the block's region when a chunk loads or a block changes, and are removed when the chunk unloads
 * or the anvil is gone. The active flag, cleared by stop, is checked around each spawn so no
 * station survives shutdown.
 */
package draratec.theosis.modules.arcaneanvil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.TheosisPlugin;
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
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

/**
 * Shows registered anvils as item display stations: a base and a floating
 * crystal. Stations are spawned while their chunk is loaded, and one
 * periodic task per chunk animates the crystals in it.
 */
final class ArcaneAnvilVisuals implements Listener {
    private final TheosisPlugin plugin;
    /**
     * Either holds an item for every DisplayPart or is empty; an empty map keeps active false in
     * start, so spawn never looks up a missing part.
     */
    private final Map<ArcaneAnvilModelData.DisplayPart, ItemStack> displayItems = new EnumMap<>(ArcaneAnvilModelData.DisplayPart.class);
    /**
     * Tracked anvil positions grouped by chunk, in concurrent key sets; removed drops a chunk's
     * entry once its set is empty.
     */
    private final Map<ChunkKey, Set<Position>> positions = new ConcurrentHashMap<>();
    /**
     * Stations currently spawned; refresh only adds an entry for a position that is also in
     * positions.
     */
    private final Map<Position, Station> displays = new ConcurrentHashMap<>();
    /**
     * One clock per chunk that has at least one displayed station; removeDisplay and the timer
     * itself take entries out.
     */
    private final Map<ChunkKey, AnimationClock> animations = new ConcurrentHashMap<>();
    /**
     * Volatile so tasks on region threads see stop() clearing it.
     */
    private volatile boolean active;

    /**
     * Builds one display item per part; if any part yields null the whole map is cleared, so the
     * visuals stay off rather than spawning half a station.
     */
    ArcaneAnvilVisuals(TheosisPlugin plugin, ArcaneAnvilRecipe recipe) {
        this.plugin = plugin;
        for (ArcaneAnvilModelData.DisplayPart part : ArcaneAnvilModelData.DisplayPart.values()) {
            ItemStack item = recipe.buildDisplayItem(part);
            if (item == null) {
                displayItems.clear();
                break;
            }
            displayItems.put(part, item);
        }
    }

    /**
     * Saved keys that fail to parse are skipped; nothing is spawned here directly, only through
     * region tasks.
     */
    void start(Set<String> savedBlocks) {
        active = !displayItems.isEmpty();
        if (!active) return;
        for (String key : savedBlocks) {
            Position position = Position.parse(key);
            if (position == null) continue;
            // Positions are bucketed by chunk; for example x = -17 gives chunk x -2, since >> 4
            // rounds toward negative infinity.
            positions.computeIfAbsent(position.chunk(), ignored -> ConcurrentHashMap.newKeySet()).add(position);
        }
        // Chunks that are already loaded get their displays restored on their own region.
        for (ChunkKey key : positions.keySet()) {
            World world = Bukkit.getWorld(key.world());
            if (world == null) continue;
            TheosisScheduler.region(plugin, world, key.x(), key.z(), () -> {
                // The task runs later, so active and the chunk's loaded state are checked again
                // inside it.
                if (active && world.isChunkLoaded(key.x(), key.z())) refreshChunk(world, key);
            });
        }
    }

    /**
     * Registers the position and spawns its station at once.
     */
    void placed(Block block) {
        if (!active) return;
        Position position = Position.of(block);
        positions.computeIfAbsent(position.chunk(), ignored -> ConcurrentHashMap.newKeySet()).add(position);
        refresh(block, position);
    }

    void movedTo(Block block) {
        if (!active) return;
        Position position = Position.of(block);
        positions.computeIfAbsent(position.chunk(), ignored -> ConcurrentHashMap.newKeySet()).add(position);
        // Spawning waits a delay of 3, then checks again that the visuals are active and the
        // target chunk is still loaded.
        TheosisScheduler.regionLater(plugin, block.getLocation(), () -> {
            if (active && block.getWorld().isChunkLoaded(position.x() >> 4, position.z() >> 4)) {
                refresh(block, position);
            }
        }, 3L);
    }

    /**
     * Runs even while inactive; returning null from computeIfPresent deletes the chunk entry when
     * its last position goes.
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
        // Chunks with no tracked anvils are ignored, so most loads cost one map lookup.
        if (!active || !positions.containsKey(key)) return;
        TheosisScheduler.region(plugin, chunk.getWorld(), chunk.getX(), chunk.getZ(), () -> {
            if (active && chunk.getWorld().isChunkLoaded(key.x(), key.z())) refreshChunk(chunk.getWorld(), key);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        ChunkKey key = new ChunkKey(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        // Only the entities go; positions stay tracked, so the station is spawned again on the
        // next load of the chunk.
        for (Position position : positions.getOrDefault(key, Set.of())) removeDisplay(position);
    }

    private void refreshChunk(World world, ChunkKey key) {
        // Worlds disabled in config get no stations; positions outside the world's height range
        // are skipped before getBlockAt.
        if (plugin.configService().isWorldDisabled(world)) return;
        for (Position position : positions.getOrDefault(key, Set.of())) {
            if (position.y() < world.getMinHeight() || position.y() >= world.getMaxHeight()) continue;
            refresh(world.getBlockAt(position.x(), position.y(), position.z()), position);
        }
    }

    private void refresh(Block block, Position position) {
        // A position removed between scheduling and running is dropped here, so a late task cannot
        // bring back a removed station.
        if (!active || !positions.getOrDefault(position.chunk(), Set.of()).contains(position)) return;
        if (!isAnvil(block.getType())) {
            removeDisplay(position);
            return;
        }
        Station previous = displays.get(position);
        // An intact station is kept; one with an invalid entity is removed and spawned again.
        if (previous != null && previous.isValid()) return;
        if (previous != null) removeDisplay(position);
        // Centre of the block, turned by the anvil's facing: EAST 90, SOUTH 180, WEST 270, and
        // NORTH or anything else 0.
        Location origin = block.getLocation().add(0.5D, 0.5D, 0.5D);
        if (block.getBlockData() instanceof Directional directional) {
            origin.setYaw(switch (directional.getFacing()) {
                case EAST -> 90.0F;
                case SOUTH -> 180.0F;
                case WEST -> 270.0F;
                default -> 0.0F;
            });
        }
        List<ItemDisplay> entities = new ArrayList<>(2);
        // If the crystal spawn throws, the base already spawned is removed before rethrowing, so
        // no entity is left without a station.
        try {
            entities.add(spawn(origin, ArcaneAnvilModelData.DisplayPart.BASE, null));
            // The base keeps its default transformation; the crystal starts at the tick-0 pose.
            entities.add(spawn(origin, ArcaneAnvilModelData.DisplayPart.CRYSTAL, ArcaneAnvilAnimation.crystal(0)));
        } catch (RuntimeException ex) {
            entities.forEach(Entity::remove);
            throw ex;
        }
        if (!active) {
            entities.forEach(Entity::remove);
            return;
        }
        Station station = new Station(List.copyOf(entities));
        displays.put(position, station);
        // stop() may also have run during the insertion and missed this station, so active is
        // checked again once it is in displays.
        if (!active) {
            displays.remove(position, station);
            entities.forEach(Entity::remove);
            return;
        }
        startAnimation(block.getWorld(), position.chunk());
    }

    /**
     * Entities are set up in the spawn callback, before they enter the world; they are
     * non-persistent so the chunk never saves them, and each gets its own copy of the item.
     */
    private ItemDisplay spawn(Location origin, ArcaneAnvilModelData.DisplayPart part, Transformation pose) {
        return origin.getWorld().spawn(origin, ItemDisplay.class, entity -> {
            entity.setPersistent(false);
            entity.setInvulnerable(true);
            entity.setGravity(false);
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            entity.setItemStack(displayItems.get(part).clone());
            entity.setDisplayWidth(3.0F);
            entity.setDisplayHeight(4.0F);
            entity.setShadowRadius(0.0F);
            // Full block and sky light on the crystal only.
            if (part == ArcaneAnvilModelData.DisplayPart.CRYSTAL) entity.setBrightness(new Display.Brightness(15, 15));
            if (pose != null) {
                entity.setTransformation(pose);
                // An interpolation length of 4 matches the timer period of 4 in startAnimation.
                entity.setInterpolationDuration(4);
            }
        });
    }

    /**
     * computeIfAbsent makes sure a chunk gets at most one timer; the timer first runs after 4 and
     * then every 4.
     */
    private void startAnimation(World world, ChunkKey key) {
        animations.computeIfAbsent(key, ignored -> {
            AnimationClock clock = new AnimationClock();
            clock.task = TheosisScheduler.regionTimer(plugin, world, key.x(), key.z(), task -> {
                // The timer cancels itself when the visuals stop, when its clock was removed or
                // replaced in animations, or when the chunk unloads.
                if (!active || animations.get(key) != clock || !world.isChunkLoaded(key.x(), key.z())) {
                    task.cancel();
                    animations.remove(key, clock);
                    return;
                }
                // Steps 4 per run and wraps at 160, so 156 goes to 0 and one full cycle takes 40
                // runs.
                clock.tick = (clock.tick + 4) % 160;
                for (Position position : positions.getOrDefault(key, Set.of())) {
                    Station station = displays.get(position);
                    if (station == null) continue;
                    Block block = world.getBlockAt(position.x(), position.y(), position.z());
                    // A station whose block is no longer an anvil is removed during animation,
                    // even without a block event.
                    if (!isAnvil(block.getType())) {
                        removeDisplay(position);
                        continue;
                    }
                    // Respawn a station whose entities are no longer valid.
                    if (!station.isValid()) {
                        refresh(block, position);
                        continue;
                    }
                    // Skip the update while no player tracks the station.
                    if (station.entities().getFirst().getTrackedBy().isEmpty()) continue;
                    station.animate(clock.tick);
                }
            }, 4L, 4L);
            return clock;
        });
    }

    /**
     * Removes the entities if a station exists, then cancels the chunk's timer when no tracked
     * position in that chunk still has a station.
     */
    private void removeDisplay(Position position) {
        Station station = displays.remove(position);
        if (station != null) station.entities().forEach(Entity::remove);
        // Stop the chunk's animation timer once no station in it is displayed.
        if (positions.getOrDefault(position.chunk(), Set.of()).stream().noneMatch(displays::containsKey)) {
            AnimationClock clock = animations.remove(position.chunk());
            if (clock != null) TheosisScheduler.cancel(clock.task);
        }
    }

    /**
     * active is cleared first so pending region tasks and timers exit; positions are cleared too,
     * so start must be called again to track anything.
     */
    void stop() {
        active = false;
        for (AnimationClock clock : animations.values()) TheosisScheduler.cancel(clock.task);
        animations.clear();
        for (Station station : displays.values()) {
            for (ItemDisplay display : station.entities()) StationDisplayCleanup.retire(plugin, display);
        }
        displays.clear();
        positions.clear();
    }

    private record ChunkKey(UUID world, int x, int z) {}

    private static final class AnimationClock {
        /**
         * Set inside computeIfAbsent as the timer is created, and read on cancellation.
         */
        ScheduledTask task;
        /**
         * Current animation step, from 0 to 156 in steps of 4, written only by the chunk's timer.
         */
        int tick;
    }

    /**
     * Entities in spawn order: index 0 is the base, index 1 the crystal.
     */
    private record Station(List<ItemDisplay> entities) {
        boolean isValid() {
            // False if either entity has been removed or unloaded, which makes refresh respawn
            // both.
            return entities.stream().allMatch(Entity::isValid);
        }

        void animate(int tick) {
            // Only the crystal moves; the base never changes after it spawns.
            update(entities.get(1), ArcaneAnvilAnimation.crystal(tick));
        }

        private static void update(ItemDisplay entity, Transformation pose) {
            entity.setTransformation(pose);
            // Start interpolating toward the new pose right away.
            entity.setInterpolationDelay(0);
        }
    }

    private record Position(UUID world, int x, int y, int z) {
        static Position of(Block block) {
            return new Position(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }

        /**
         * Accepts world:x:y:z, where world is a UUID or the name of a currently loaded world; for
         * example "world:10:64:-5" fails as a UUID and is looked up by name. NumberFormatException
         * is an IllegalArgumentException, so bad numbers also return null.
         */
        static Position parse(String key) {
            try {
                String[] parts = key.split(":");
                if (parts.length != 4) return null;
                UUID worldId;
                try {
                    worldId = UUID.fromString(parts[0]);
                } catch (IllegalArgumentException ex) {
                    World world = Bukkit.getWorld(parts[0]);
                    if (world == null) return null;
                    worldId = world.getUID();
                }
                return new Position(worldId, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }

        ChunkKey chunk() {
            // For example x = 35, z = -1 gives chunk (2, -1).
            return new ChunkKey(world, x >> 4, z >> 4);
        }
    }

    /**
     * All three damage states count as anvils.
     */
    static boolean isAnvil(Material type) {
        return type == Material.ANVIL || type == Material.CHIPPED_ANVIL || type == Material.DAMAGED_ANVIL;
    }
}
