// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.block.data.BlockData;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;

/** A container with a loot table and seed (chests, barrels). */
public abstract class StandInLootableContainer extends StandInContainer implements Lootable {
    StandInLootableContainer(StandInBlock block, BlockData data, TileData origin, boolean live) {
        super(block, data, origin, live);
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
