/*
 * Builds a temple on flat ground at the chunk centre: a 7x7 platform one block below the surface,
 * a four-block pillar on it, a chest beside the pillar and a blast furnace marker in the platform
 * centre. The biome at the centre chooses both the material and the loot table, with three cases:
 * desert or badlands, jungle, or anything else. It makes no dimension check, so it builds in any
 * world its biome filter admits.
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

public final class TempleSpawner extends AbstractSpawner {

    public TempleSpawner(TheosisPlugin plugin, StructureBooster booster) {
        super(plugin, booster, "structures.temples");
    }

    @Override protected String markerKey() { return "temple"; }

    @Override
    protected void build(World w, Chunk chunk, Random rng) {
        int cx = (chunk.getX() << 4) + 8;
        int cz = (chunk.getZ() << 4) + 8;

        int y = surfaceY(w, cx, cz);
        // Radius 5 tests an 11x11 area, which covers the 7x7 platform.
        if (!flatEnough(w, cx, cz, 5, 3)) return;

        String biomeId = getBiomeId(w, cx, y, cz);
        // Substring match, so "minecraft:eroded_badlands" gives sandstone and
        // "minecraft:bamboo_jungle" gives mossy cobblestone.
        Material base = biomeId.contains("desert") || biomeId.contains("badlands") ? Material.SANDSTONE
                : biomeId.contains("jungle") ? Material.MOSSY_COBBLESTONE
                : Material.STONE_BRICKS;

        // plataforma 7x7
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                BlockPlacer.place(w.getBlockAt(cx + dx, y - 1, cz + dz), base);

        // pilares mínimo
        for (int dy = 0; dy < 4; dy++) {
            // The pillar occupies y to y+3, standing on the platform's centre block.
            BlockPlacer.place(w.getBlockAt(cx, y + dy, cz), base);
        }

        // cofre con loot según bioma
        Block chest = w.getBlockAt(cx, y, cz + 1);
        chest.setType(Material.CHEST, false);
        // Queried at the same spot, so it follows the same three cases as the material choice.
        String biomeId2 = getBiomeId(w, cx, y, cz);
        String table2 = "chests/simple_dungeon";
        if (biomeId2.contains("desert") || biomeId2.contains("badlands")) table2 = "chests/desert_pyramid";
        else if (biomeId2.contains("jungle")) table2 = "chests/jungle_temple";
        BlockPlacer.setLootTable(chest, table2);

        // marcador
        Block marker = w.getBlockAt(cx, y - 1, cz);
        marker.setType(Material.BLAST_FURNACE, false);
        BlockPlacer.markStructure(marker, "temple");
    }
}
