/*
 * Builds a nether remnant at the chunk centre: a 9x9 blackstone floor at a random height, with
 * nether brick pillars five blocks tall at its four corners. A chest with the nether bridge loot
 * table sits at the centre, above a lodestone marker. It builds only in NETHER worlds and does not
 * check the terrain or what occupies the chosen height, so it can end up inside netherrack or over
 * lava. The floor, pillars, chest and marker together mark one remnant.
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

public final class NetherRemnantSpawner extends AbstractSpawner {

    public NetherRemnantSpawner(TheosisPlugin plugin, StructureBooster booster) {
        super(plugin, booster, "structures.nether_remnants");
    }

    @Override protected String markerKey() { return "nether_remnant"; }

    @Override
    protected void build(World w, Chunk chunk, Random rng) {
        if (w.getEnvironment() != World.Environment.NETHER) return;

        int cx = (chunk.getX() << 4) + 8;
        int cz = (chunk.getZ() << 4) + 8;

        // 50 + nextInt(20) gives 50 to 69, then it is clamped into [minHeight+30, maxHeight-20].
        // In a world spanning 0 to 256 the clamp leaves it unchanged, so a draw of 7 gives y = 57.
        int y = Math.max(w.getMinHeight() + 30, Math.min(w.getMaxHeight() - 20, 50 + rng.nextInt(20)));

        // base 9x9 em Blackstone
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                BlockPlacer.place(w.getBlockAt(cx + dx, y, cz + dz), Material.BLACKSTONE);
            }
        }
        // pilares de nether bricks nos cantos
        for (int dy = 1; dy <= 5; dy++) {
            BlockPlacer.place(w.getBlockAt(cx - 4, y + dy, cz - 4), Material.NETHER_BRICKS);
            BlockPlacer.place(w.getBlockAt(cx + 4, y + dy, cz - 4), Material.NETHER_BRICKS);
            BlockPlacer.place(w.getBlockAt(cx - 4, y + dy, cz + 4), Material.NETHER_BRICKS);
            BlockPlacer.place(w.getBlockAt(cx + 4, y + dy, cz + 4), Material.NETHER_BRICKS);
        }

        Block chest = w.getBlockAt(cx, y + 1, cz);
        chest.setType(Material.CHEST, false);
        BlockPlacer.setLootTable(chest, "chests/nether_bridge");

        // Overwrites the centre of the blackstone floor, directly under the chest.
        Block marker = w.getBlockAt(cx, y, cz);
        marker.setType(Material.LODESTONE, false);
        BlockPlacer.markStructure(marker, "nether_remnant");
    }
}
