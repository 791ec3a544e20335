// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.structure.Structure;
import org.bukkit.util.BlockVector;

/**
 * A captured box of blocks (one palette: block data, block entity data and container contents per
 * position, relative to the box's lowest corner) and, if asked, the types and places of the entities
 * in it. Placing writes the blocks back, mirrored and then rotated about the placement location.
 */
public final class StandInStructure implements Structure {
    /** One captured block; tile and contents are null for blocks without a block entity. */
    record BlockEntry(int x, int y, int z, BlockData data, TileData tile, ItemStack[] contents) {
    }

    /** One captured entity: its type and position relative to the box corner. */
    record EntityEntry(EntityType type, double x, double y, double z, float yaw, float pitch) {
    }

    private BlockVector size;
    private List<BlockEntry> palette;
    private final List<EntityEntry> entities = new ArrayList<>();

    /** An empty structure: size 0x0x0, no palette. */
    StandInStructure() {
        this(new BlockVector(0, 0, 0), null, List.of());
    }

    StandInStructure(BlockVector size, List<BlockEntry> palette, List<EntityEntry> entities) {
        this.size = size;
        this.palette = palette;
        this.entities.addAll(entities);
    }

    List<BlockEntry> palette() {
        return palette;
    }

    List<EntityEntry> entities() {
        return entities;
    }

    @Override
    public BlockVector getSize() {
        return size.clone();
    }

    /** 1 once filled or loaded with blocks, 0 for a new empty structure. */
    public int getPaletteCount() {
        return palette == null ? 0 : 1;
    }

    /** Captures the box spanned by the two corners, both corners included. */
    @Override
    public void fill(Location corner1, Location corner2, boolean includeEntities) {
        if (corner1.getWorld() != corner2.getWorld()) {
            throw new IllegalArgumentException("The corners must be in the same world");
        }
        Location origin = new Location(corner1.getWorld(), Math.min(corner1.getBlockX(), corner2.getBlockX()),
                Math.min(corner1.getBlockY(), corner2.getBlockY()), Math.min(corner1.getBlockZ(), corner2.getBlockZ()));
        BlockVector span = new BlockVector(Math.abs(corner1.getBlockX() - corner2.getBlockX()) + 1,
                Math.abs(corner1.getBlockY() - corner2.getBlockY()) + 1,
                Math.abs(corner1.getBlockZ() - corner2.getBlockZ()) + 1);
        fill(origin, span, includeEntities);
    }

    /** Captures the box from origin (lowest corner) over size blocks on each axis; structure void is left out. */
    @Override
    public void fill(Location origin, BlockVector size, boolean includeEntities) {
        if (!(origin.getWorld() instanceof StandInWorld world)) {
            throw new IllegalArgumentException("The origin must be in a stand-in world");
        }
        if (size.getBlockX() < 1 || size.getBlockY() < 1 || size.getBlockZ() < 1) {
            throw new IllegalArgumentException("Size must be at least 1x1x1 but was " + size);
        }
        int ox = origin.getBlockX();
        int oy = origin.getBlockY();
        int oz = origin.getBlockZ();
        List<BlockEntry> captured = new ArrayList<>();
        for (int y = 0; y < size.getBlockY(); y++) {
            for (int x = 0; x < size.getBlockX(); x++) {
                for (int z = 0; z < size.getBlockZ(); z++) {
                    BlockData data = world.dataAt(ox + x, oy + y, oz + z).clone();
                    if (data.getMaterial().name().equals("STRUCTURE_VOID")) {
                        continue;
                    }
                    TileData tile = world.tileAt(new BlockPos(ox + x, oy + y, oz + z));
                    TileData tileCopy = null;
                    ItemStack[] contents = null;
                    if (tile != null) {
                        tileCopy = tile.copy();
                        tileCopy.inventory = null;
                        if (tile.inventory != null) {
                            contents = copy(tile.inventory.getContents());
                        }
                    }
                    captured.add(new BlockEntry(x, y, z, data, tileCopy, contents));
                }
            }
        }
        entities.clear();
        if (includeEntities) {
            for (Entity entity : world.getEntities()) {
                Location at = entity.getLocation();
                if (entity instanceof Player || at.getX() < ox || at.getY() < oy || at.getZ() < oz
                        || at.getX() >= ox + size.getBlockX() || at.getY() >= oy + size.getBlockY()
                        || at.getZ() >= oz + size.getBlockZ()) {
                    continue;
                }
                entities.add(new EntityEntry(entity.getType(), at.getX() - ox, at.getY() - oy, at.getZ() - oz,
                        at.getYaw(), at.getPitch()));
            }
        }
        this.size = new BlockVector(size.getBlockX(), size.getBlockY(), size.getBlockZ());
        this.palette = captured;
    }

    /**
     * Writes the palette's blocks at the location (the box's lowest corner before turning): each block
     * mirrored, then rotated about the location, kept with probability integrity. Palette -1 or 0.
     */
    @Override
    public void place(Location location, boolean includeEntities, StructureRotation structureRotation, Mirror mirror,
                      int palette, float integrity, Random random) {
        if (!(location.getWorld() instanceof StandInWorld world)) {
            throw new IllegalArgumentException("The location must be in a stand-in world");
        }
        if (integrity < 0 || integrity > 1) {
            throw new IllegalArgumentException("Integrity must be between 0 and 1 but was " + integrity);
        }
        if (this.palette == null) {
            return;
        }
        if (palette < -1 || palette >= getPaletteCount()) {
            throw new IllegalArgumentException("The palette index must be between -1 and " + (getPaletteCount() - 1)
                    + " but was " + palette);
        }
        StructureRotation rotation = structureRotation == null ? StructureRotation.NONE : structureRotation;
        Mirror mirrored = mirror == null ? Mirror.NONE : mirror;
        Random rng = random == null ? new Random() : random;
        int ox = location.getBlockX();
        int oy = location.getBlockY();
        int oz = location.getBlockZ();
        for (BlockEntry entry : this.palette) {
            if (integrity < 1 && rng.nextFloat() > integrity) {
                continue;
            }
            double[] turned = turn(entry.x(), entry.z(), rotation, mirrored);
            BlockPos pos = new BlockPos(ox + (int) turned[0], oy + entry.y(), oz + (int) turned[1]);
            world.setData(pos.x(), pos.y(), pos.z(), BlockDataImpl.of(entry.data()).transformed(rotation, mirrored));
            if (entry.tile() != null) {
                world.applyTile(pos, entry.tile(), entry.contents());
            }
        }
        if (includeEntities) {
            for (EntityEntry entry : entities) {
                // Turned about the centre of the block the entity is in, like the blocks themselves.
                double cellX = Math.floor(entry.x());
                double cellZ = Math.floor(entry.z());
                double[] cell = turn(cellX, cellZ, rotation, mirrored);
                double[] inside = turn(entry.x() - cellX - 0.5, entry.z() - cellZ - 0.5, rotation, mirrored);
                Location at = new Location(world, ox + cell[0] + 0.5 + inside[0], oy + entry.y(),
                        oz + cell[1] + 0.5 + inside[1], turnYaw(entry.yaw(), rotation, mirrored), entry.pitch());
                world.spawnEntity(at, entry.type());
            }
        }
    }

    /** Mirror (LEFT_RIGHT flips z, FRONT_BACK flips x), then rotate clockwise seen from above. */
    static double[] turn(double x, double z, StructureRotation rotation, Mirror mirror) {
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        }
        return switch (rotation) {
            case NONE -> new double[] {x, z};
            case CLOCKWISE_90 -> new double[] {-z, x};
            case CLOCKWISE_180 -> new double[] {-x, -z};
            case COUNTERCLOCKWISE_90 -> new double[] {z, -x};
        };
    }

    private static float turnYaw(float yaw, StructureRotation rotation, Mirror mirror) {
        float turned = switch (mirror) {
            case LEFT_RIGHT -> 180 - yaw;
            case FRONT_BACK -> -yaw;
            case NONE -> yaw;
        };
        turned += switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 90;
            case CLOCKWISE_180 -> 180;
            case COUNTERCLOCKWISE_90 -> 270;
        };
        return turned % 360;
    }

    static ItemStack[] copy(ItemStack[] items) {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] == null ? null : items[i].clone();
        }
        return copy;
    }

    @Override
    public String toString() {
        return "StandInStructure{size=" + size + ", blocks=" + (palette == null ? 0 : palette.size()) + ", entities="
                + entities.size() + "}";
    }
}
