/*
 * Pastes a Bukkit Structure into the world with its minimum corner at a given location, unrotated
 * and unmirrored, after checking that every chunk the footprint touches is owned through
 * TheosisRegionOwnership. Before pasting, place records which blocks inside the footprint already
 * look like storage blocks. It hands that set back in a PlacedStructure, together with the origin
 * and size. That record gives later steps inclusive block bounds and a per-position check,
 * canFillContainerAt, that consults the recorded set. Palette and integrity are read from the
 * structures config on every call.
 */
package draratec.theosis.modules.structures;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.structure.Structure;
import org.bukkit.util.BlockVector;

/**
 * Places structures (generated or loaded) into the world.
 */
public final class TowerPlacerService {

    public static final String PDC_FILLED = "theosis_structure_filled";

    private final TheosisPlugin plugin;
    /**
     * Source of the structures settings read by place.
     */
    private final ConfigService config;

    public TowerPlacerService(TheosisPlugin plugin, ConfigService config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** Result of a placement - where it was placed and its size. */
    public record PlacedStructure(Location origin, BlockVector size,
                                  Set<StructureContainerOwnership.Position> preexistingContainers) {
        /**
         * The compact constructor passes the container set through
         * StructureContainerOwnership.snapshot before storing it, so the empty set from the
         * two-argument constructor and the set built in place take the same path.
         */
        public PlacedStructure {
            preexistingContainers = StructureContainerOwnership.snapshot(preexistingContainers);
        }

        /**
         * Convenience form for a placement with no recorded containers; canFillContainerAt then
         * consults an empty set.
         */
        public PlacedStructure(Location origin, BlockVector size) {
            this(origin, size, Set.of());
        }

        public int minX() { return origin.getBlockX(); }
        public int minY() { return origin.getBlockY(); }
        public int minZ() { return origin.getBlockZ(); }
        /**
         * Bounds are inclusive: origin x 100 with size x 5 covers 100 to 104, so max is origin
         * plus size minus one. A size of 0 gives a max one below the min.
         */
        public int maxX() { return origin.getBlockX() + size.getBlockX() - 1; }
        public int maxY() { return origin.getBlockY() + size.getBlockY() - 1; }
        public int maxZ() { return origin.getBlockZ() + size.getBlockZ() - 1; }

        /**
         * Delegates to StructureContainerOwnership.canFill with the positions that held
         * storage-type blocks before the paste.
         */
        public boolean canFillContainerAt(int x, int y, int z) {
            return StructureContainerOwnership.canFill(preexistingContainers, x, y, z);
        }
    }

    /**
     * Place a structure at origin.
     *
     * @param structure the Bukkit Structure (loaded/generated)
     * @param origin world + min corner
     * @param rng random
     * @return placed area, or null if the world is missing or the region is not owned
     */
    public PlacedStructure place(Structure structure, Location origin, Random rng) {
        // Negative palette values are clamped to 0; integrity defaults to 1.0 and is passed on
        // unchanged.
        int palette = Math.max(0, config.structures().getInt("structures.placement.palette", 0));
        float integrity = (float) config.structures().getDouble("structures.placement.integrity", 1.0);

        // Cloned so the returned record does not hold the caller's Location object.
        Location at = origin.clone();
        BlockVector size = structure.getSize();

        World world = at.getWorld();
        // A missing world or any unowned chunk stops the call before any block is read or written,
        // and null is returned.
        if (world == null || !ownsFootprint(world, at, size)) return null;

        // Must run before the paste, because afterwards the structure's own chests could not be
        // told apart from those already in the world.
        Set<StructureContainerOwnership.Position> preexistingContainers =
                capturePreexistingContainers(world, at, size);

        // Paste blocks.
        structure.place(at, false, StructureRotation.NONE, Mirror.NONE, palette, integrity, rng);
        // The stored origin and size describe the footprint correctly only because the paste above
        // uses no rotation or mirror.
        return new PlacedStructure(at, size, preexistingContainers);
    }

    private Set<StructureContainerOwnership.Position> capturePreexistingContainers(World world,
                                                                                   Location origin,
                                                                                   BlockVector size) {
        Set<StructureContainerOwnership.Position> found = new HashSet<>();
        int minX = origin.getBlockX();
        int minY = origin.getBlockY();
        int minZ = origin.getBlockZ();
        // Math.max(1, ...) makes a zero-size axis still scan the single origin layer instead of an
        // empty range.
        int maxX = minX + Math.max(1, size.getBlockX()) - 1;
        int maxY = minY + Math.max(1, size.getBlockY()) - 1;
        int maxZ = minZ + Math.max(1, size.getBlockZ()) - 1;
        // Scans y, then x, then z, calling getBlockAt for every block in the box, so the cost
        // grows with the full volume.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (isPotentialContainer(world.getBlockAt(x, y, z).getType())) {
                        found.add(new StructureContainerOwnership.Position(x, y, z));
                    }
                }
            }
        }
        return StructureContainerOwnership.snapshot(found);
    }

    /**
     * Matches by enum name, so any material whose name ends in CHEST or SHULKER_BOX, such as
     * TRAPPED_CHEST or RED_SHULKER_BOX, counts, alongside the exact names listed.
     */
    private boolean isPotentialContainer(Material material) {
        if (material == null) return false;
        String name = material.name();
        return name.endsWith("CHEST")
                || name.equals("BARREL")
                || name.endsWith("SHULKER_BOX")
                || name.equals("HOPPER")
                || name.equals("DISPENSER")
                || name.equals("DROPPER")
                || name.equals("FURNACE")
                || name.equals("SMOKER")
                || name.equals("BLAST_FURNACE");
    }

    private boolean ownsFootprint(World world, Location origin, BlockVector size) {
        // The arithmetic shift by 4 floors to the chunk index, negatives included: block -1 is in
        // chunk -1 and block 30 is in chunk 1.
        int minChunkX = origin.getBlockX() >> 4;
        int minChunkZ = origin.getBlockZ() >> 4;
        // Example: origin x 30 with size 5 spans blocks 30 to 34, which is chunks 1 to 2, so both
        // chunk columns must be owned.
        int maxChunkX = (origin.getBlockX() + Math.max(1, size.getBlockX()) - 1) >> 4;
        int maxChunkZ = (origin.getBlockZ() + Math.max(1, size.getBlockZ()) - 1) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!TheosisRegionOwnership.isOwned(world, chunkX, chunkZ)) return false;
            }
        }
        return true;
    }
}
