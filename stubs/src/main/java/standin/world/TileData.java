// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.DecoratedPot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import standin.persistence.MapDataContainer;

/**
 * The block entity of one block in a world: its persistent data, container inventory, loot table,
 * pot sherds or brushable item. Snapshots (block states) hold a copy and write it back on update();
 * the inventory is never copied: a container's inventory is the one live inventory of the block.
 */
final class TileData {
    final BlockRules.TileKind kind;
    final Material material;
    MapDataContainer pdc = new MapDataContainer();
    Inventory inventory;
    LootTable lootTable;
    long seed;
    final Map<DecoratedPot.Side, Material> sherds = new EnumMap<>(DecoratedPot.Side.class);
    ItemStack brushItem;

    TileData(BlockRules.TileKind kind, Material material) {
        this.kind = kind;
        this.material = material;
        if (kind == BlockRules.TileKind.DECORATED_POT) {
            for (DecoratedPot.Side side : DecoratedPot.Side.values()) {
                sherds.put(side, Material.BRICK);
            }
        }
    }

    /** A snapshot copy sharing the live inventory. */
    TileData copy() {
        TileData copy = new TileData(kind, material);
        copy.inventory = inventory;
        copy.copyFrom(this);
        return copy;
    }

    /** Takes over the other's data (not its inventory). */
    void copyFrom(TileData other) {
        pdc = other.pdc.copy();
        lootTable = other.lootTable;
        seed = other.seed;
        sherds.clear();
        sherds.putAll(other.sherds);
        brushItem = other.brushItem == null ? null : other.brushItem.clone();
    }
}
