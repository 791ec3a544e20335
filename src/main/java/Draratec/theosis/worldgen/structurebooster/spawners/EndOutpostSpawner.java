/*
 * Builds an End outpost at the chunk centre: an eight-block purpur pillar rising from the surface,
 * a four-block end stone brick arm at height four ending in a chest with the end city loot table,
 * and an ender chest marker at the pillar's base. It builds only in THE_END worlds, on ground
 * within 3 blocks of the centre height across a 9x9 area.
 */
package Draratec.theosis.worldgen.structurebooster.spawners;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.worldgen.structurebooster.AbstractSpawner;
import Draratec.theosis.worldgen.structurebooster.StructureBooster;
import Draratec.theosis.worldgen.structurebooster.util.BlockPlacer;

import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class EndOutpostSpawner extends AbstractSpawner {

    public EndOutpostSpawner(TheosisPlugin plugin, StructureBooster booster) {
        super(plugin, booster, "structures.end_outposts");
    }

    @Override protected String markerKey() { return "end_outpost"; }

    @Override
    protected void build(World w, Chunk chunk, Random rng) {
        // Checked at build time, so in other dimensions a scheduled build places nothing, marker
        // included.
        if (w.getEnvironment() != World.Environment.THE_END) return;

        int cx = (chunk.getX() << 4) + 8;
        int cz = (chunk.getZ() << 4) + 8;

        int y = surfaceY(w, cx, cz);
        if (!flatEnough(w, cx, cz, 4, 3)) return;

        // pilar
        for (int dy = 0; dy < 8; dy++) {
            BlockPlacer.place(w.getBlockAt(cx, y + dy, cz), Material.PURPUR_BLOCK);
        }
        // plataforma
        for (int i = 1; i <= 4; i++) {
            // The arm runs from cx+1 to cx+4; the chest placed next replaces its last block.
            BlockPlacer.place(w.getBlockAt(cx + i, y + 4, cz), Material.END_STONE_BRICKS);
        }
        // chest
        Block chest = w.getBlockAt(cx + 4, y + 4, cz);
        chest.setType(Material.CHEST, false);
        BlockPlacer.setLootTable(chest, "chests/end_city_treasure");

        // marker
        Block mark = w.getBlockAt(cx, y, cz);
        mark.setType(Material.ENDER_CHEST, false);
        BlockPlacer.markStructure(mark, "end_outpost");
    }
}
