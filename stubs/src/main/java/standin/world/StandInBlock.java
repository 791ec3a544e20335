// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/** A view onto one position of a world's block map; two views of the same position are equal. */
public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    StandInWorld world() {
        return world;
    }

    BlockPos pos() {
        return new BlockPos(x, y, z);
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Material getType() {
        return world.dataAt(x, y, z).getMaterial();
    }

    @Override
    public byte getLightLevel() {
        return (byte) Math.max(world.blockLight(x, y, z), world.skyLight(x, y, z) - world.skyDarkening());
    }

    @Override
    public byte getLightFromSky() {
        return (byte) world.skyLight(x, y, z);
    }

    @Override
    public byte getLightFromBlocks() {
        return (byte) world.blockLight(x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    /** No physics runs in the stand-in; applyPhysics changes nothing. */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setData(x, y, z, data);
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // Here too applyPhysics is ignored and no neighbour updates follow, unlike on the server.
        world.setData(x, y, z, BlockDataImpl.create(type));
    }

    @Override
    public BlockState getState() {
        return world.stateAt(this, false);
    }

    @Override
    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        return BlockRules.isLiquid(getType());
    }

    @Override
    public boolean isPassable() {
        return BlockRules.isPassable(getType());
    }

    @Override
    public boolean breakNaturally() {
        return breakNaturally(null);
    }

    @Override
    public boolean breakNaturally(ItemStack tool) {
        return breakNaturally(tool, false);
    }

    /**
     * Drops what the tool gets from the block (and a container's contents) at the block's centre and
     * sets the block to air; false for air. No break effect is shown in the stand-in.
     */
    @Override
    public boolean breakNaturally(ItemStack tool, boolean triggerEffect) {
        Material type = getType();
        if (type.isAir()) {
            return false;
        }
        List<ItemStack> drops = new ArrayList<>(getDrops(tool));
        TileData tile = world.tileAt(pos());
        if (tile != null && tile.inventory != null) {
            for (ItemStack item : tile.inventory.getContents()) {
                if (item != null && !item.getType().isAir()) {
                    drops.add(item.clone());
                }
            }
            tile.inventory.clear();
        }
        setType(Material.AIR);
        Location centre = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        for (ItemStack drop : drops) {
            world.dropItemNaturally(centre, drop);
        }
        return true;
    }

    /** The block's own item (or the item that places it) when the tool is right for it; nothing for air or liquids. */
    @Override
    public Collection<ItemStack> getDrops(ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        Material type = getType();
        if (!isPreferredTool(tool)) {
            return drops;
        }
        // Enchantments on the tool, such as silk touch or fortune, do not change the drops here,
        // unlike on the server.
        Material item = BlockRules.dropItem(type);
        if (item != null) {
            drops.add(new ItemStack(item));
        }
        return drops;
    }

    @Override
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        // The entity is ignored here, while the server hands it to the loot context.
        return getDrops(tool);
    }

    /** True unless the block needs a pickaxe (of a tier) for its drops and the tool is not one. */
    @Override
    public boolean isPreferredTool(ItemStack tool) {
        return BlockRules.isPreferredTool(getType(), tool);
    }

    /** Full cube for blocks, half for slabs, thin for carpets and snow; empty (a point) for air and liquids. */
    @Override
    public BoundingBox getBoundingBox() {
        BlockData data = world.dataAt(x, y, z);
        Material type = data.getMaterial();
        String name = type.name();
        if (type.isAir() || BlockRules.isLiquid(type)) {
            return new BoundingBox(x, y, z, x, y, z);
        }
        if (data instanceof Slab slab) {
            return switch (slab.getType()) {
                case BOTTOM -> new BoundingBox(x, y, z, x + 1, y + 0.5, z + 1);
                case TOP -> new BoundingBox(x, y + 0.5, z, x + 1, y + 1, z + 1);
                case DOUBLE -> new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
            };
        }
        if (name.endsWith("_CARPET")) {
            return new BoundingBox(x, y, z, x + 1, y + 0.0625, z + 1);
        }
        // The height is one snow layer whatever the layer count, while in the game deeper snow is
        // taller.
        if (name.equals("SNOW")) {
            return new BoundingBox(x, y, z, x + 1, y + 0.125, z + 1);
        }
        // Every other block, including fences, stairs, torches and flowers, gets a full cube here,
        // whereas the server returns the block's real shape.
        return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
    }

    // ---- metadata (kept by the world per position) ----

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        world.blockMetadata(pos(), true).setMetadata(metadataKey, newMetadataValue);
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        MetadataMap map = world.blockMetadata(pos(), false);
        return map == null ? new ArrayList<>() : map.getMetadata(metadataKey);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        MetadataMap map = world.blockMetadata(pos(), false);
        return map != null && map.hasMetadata(metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        MetadataMap map = world.blockMetadata(pos(), false);
        if (map != null) {
            map.removeMetadata(metadataKey, owningPlugin);
        }
    }

    // ---- Object ----

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInBlock other && other.world == world && other.x == x && other.y == y
                && other.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandInBlock{world=" + world.getName() + ", x=" + x + ", y=" + y + ", z=" + z + ", type="
                + getType() + "}";
    }
}
