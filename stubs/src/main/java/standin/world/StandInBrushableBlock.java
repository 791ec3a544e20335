// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.Material;
import org.bukkit.block.BrushableBlock;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;

/** Suspicious sand or gravel: the item it holds, or a loot table to roll it from. */
public class StandInBrushableBlock extends StandInTileState implements BrushableBlock {
    StandInBrushableBlock(StandInBlock block, BlockData data, TileData origin, boolean live) {
        super(block, data, origin, live);
    }

    @Override
    public ItemStack getItem() {
        return tile.brushItem == null ? new ItemStack(Material.AIR) : tile.brushItem.clone();
    }

    @Override
    public void setLootTable(LootTable table) {
        tile.lootTable = table;
    }

    @Override
    public LootTable getLootTable() {
        return tile.lootTable;
    }

    @Override
    public void setSeed(long seed) {
        tile.seed = seed;
    }

    @Override
    public boolean hasLootTable() {
        return tile.lootTable != null;
    }
}
