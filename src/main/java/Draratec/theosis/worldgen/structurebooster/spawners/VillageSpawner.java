package Draratec.theosis.worldgen.structurebooster.spawners;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.worldgen.structurebooster.AbstractSpawner;
import Draratec.theosis.worldgen.structurebooster.StructureBooster;
import Draratec.theosis.worldgen.structurebooster.util.BlockPlacer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

public final class VillageSpawner extends AbstractSpawner {

    private int minHouses;
    private int maxHouses;
    private boolean spawnVillagers;

    public VillageSpawner(TheosisPlugin plugin, StructureBooster booster) {
        super(plugin, booster, "structures.villages");
        ConfigurationSection sec = booster.section("structures.villages");
        minHouses = Math.max(1, sec.getInt("house_count_min", 2));
        // Clamping max to at least min keeps the nextInt bound below positive. With min 2 and max
        // 4 it draws from 0..2, giving 2..4 houses.
        maxHouses = Math.max(minHouses, sec.getInt("house_count_max", 4));
        spawnVillagers = sec.getBoolean("spawn_villagers", true);
    }


    @Override
    protected String markerKey() {
        return "village";
    }

    @Override
    protected void build(World w, Chunk chunk, Random rng) {
        // Center plaza
        BlockPlacer.Anchor anchor = BlockPlacer.chooseAnchorInChunk(chunk, 5, 5);
        int cx = anchor.x(), cz = anchor.z();
        // Sampled before the plaza and lamp are placed. It also sets the villager count center and
        // the barrel height.
        int plazaY = groundY(w, cx, cz);

        // Require a relatively flat 7x7 so our plaza fits
        if (!isAreaFlatEnough(w, cx - 3, cz - 3, 7, 7, 3)) return;

        // Skip if villages already exist nearby (chunkRadius=1, max=2)
        if (hasTooManyVillagesNearby(w, cx, cz, 1,2)) return;

        // neighbors to safely place paths/houses
        BlockPlacer.ensureNeighborChunksLoaded(w, chunk, 1);

        // Place cobblestone plaza 5x5 into the ground surface
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = cx + dx, z = cz + dz;
                int y = groundY(w, x, z) - 1;
                BlockPlacer.place(w.getBlockAt(x, y, z), Material.COBBLESTONE);
            }
        }

        // Lantern post at center top
        makeLamp(w, cx, plazaY, cz);

        // Determine house count (config min..max, capped at 3)
        int housesRaw = rng.nextInt(maxHouses - minHouses + 1) + minHouses;
        // Config values above 3 only shift the odds: with min 2 and max 6, four of the five raw
        // values give 3 houses.
        int houses = Math.min(housesRaw, 3);

        // House footprint & placement ring
        final int houseW = 5, houseD = 5;
        final int baseRadius = 7;   // minimum radius from hub
        final int extraRadius = 4;  // up to +4 blocks outward
        final int minSpacing  = 6;  // min center-to-center distance between houses

        List<int[]> placedCenters = new ArrayList<>();
        List<Location> villagerSpots = new ArrayList<>();
        int maxAttempts = houses * 10;
        int placed = 0;

        // Each candidate uses up one attempt, including those rejected below by spacing or
        // flatness, so fewer houses than planned, even none, can result.
        while (placed < houses && maxAttempts-- > 0) {
            double ang = rng.nextDouble() * Math.PI * 2.0;
            // Ring radius is 7..11, so house centers always stay clear of the 5x5 plaza.
            int ring = baseRadius + rng.nextInt(extraRadius + 1);

            int centerX = cx + (int) Math.round(Math.cos(ang) * ring);
            int centerZ = cz + (int) Math.round(Math.sin(ang) * ring);

            // spacing check from previously placed houses
            boolean tooClose = false;
            for (int[] c : placedCenters) {
                int dx = c[0] - centerX;
                int dz = c[1] - centerZ;
                // Squared distances avoid a square root: 6*6 = 36, so centers 4 and 4 apart (16 +
                // 16 = 32) are rejected.
                if (dx*dx + dz*dz < minSpacing*minSpacing) { tooClose = true; break; }
            }
            if (tooClose) continue;

            // footprint start (house spans startX..startX+houseW-1)
            int startX = centerX - (houseW / 2);
            int startZ = centerZ - (houseD / 2);

            // tighter flatness: allow at most 2 blocks difference across the footprint
            if (!isAreaFlatEnough(w, startX, startZ, houseW, houseD, 2)) continue;

            // level the footprint to the ground height at the house center
            int floorY = groundY(w, centerX, centerZ);
            flattenForHouse(w, startX, startZ, houseW, houseD, floorY);

            // build house and get a villager spawn spot inside it
            Location villagerSpot = buildSimpleHouse(w, startX, floorY, startZ, rng);

            // a short path from plaza toward the door (door is centered on north wall, startZ row)
            int doorX = startX + (houseW / 2);
            int doorZ = startZ; // north wall in our layout
            roughPath(w, cx, cz, doorX, doorZ);

            placedCenters.add(new int[]{centerX, centerZ});
            villagerSpots.add(villagerSpot);
            placed++;
        }

        // Villagers (optional)
        if (spawnVillagers && !villagerSpots.isEmpty()) {
            Location plazaCenter = new Location(w, cx + 0.5, plazaY + 1, cz + 0.5);
            int checkRadius = 32;          // measure villagers near this village
            int maxVillagersInArea = 6;    // hard cap per area

            // Only count *nearby* villagers, not global
            int nearby = 0;
            for (Entity e : plazaCenter.getNearbyEntities(checkRadius, checkRadius, checkRadius)) {
                if (e instanceof Villager) nearby++;
            }

            // The 32-block half-extent box caps villagers there at 6 in total: with 4 already
            // nearby, only 2 more spawn.
            int allowedNew = Math.max(0, maxVillagersInArea - nearby);
            if (allowedNew > 0) {
                // Shuffling varies which houses get villagers when the cap is lower than the house
                // count.
                Collections.shuffle(villagerSpots, rng);
                // At most one villager per built house.
                int toSpawn = Math.min(allowedNew, villagerSpots.size());
                for (int i = 0; i < toSpawn; i++) {
                    Location spot = villagerSpots.get(i);
                    Villager v = (Villager) w.spawnEntity(spot, EntityType.VILLAGER);
                    v.setProfession(Villager.Profession.values()[rng.nextInt(Villager.Profession.values().length)]);
                }
            }
        }

        // Village barrel marker just below plaza center
        Block mark = w.getBlockAt(cx, plazaY - 1, cz);
        // hasTooManyVillagesNearby scans for this barrel type, so it must stay a barrel.
        mark.setType(Material.BARREL, false);
        BlockPlacer.markStructure(mark, "village");
    }

    // -------- helpers --------

    private void makeLamp(World w, int x, int y, int z) {
        // fence pole 3 high + lantern on top
        y = groundY(w, x, z);
        for (int i = 0; i < 3; i++) {
            BlockPlacer.place(w.getBlockAt(x, y + i, z), Material.OAK_FENCE);
        }
        BlockPlacer.place(w.getBlockAt(x, y + 3, z), Material.LANTERN);
    }

    private Location buildSimpleHouse(World w, int x, int floorY, int z, Random rng) {
        int wdx = 5, wdz = 5, wallHeight = 3;
        Material wall = rng.nextBoolean() ? Material.OAK_PLANKS : Material.SPRUCE_PLANKS;
        Material floor = Material.SPRUCE_PLANKS;
        Material foundation = Material.COBBLESTONE;
        Material roof = Material.OAK_SLAB;
        Material cornerLog = rng.nextBoolean() ? Material.OAK_LOG : Material.SPRUCE_LOG;

        // Foundation + floor
        for (int dx = 0; dx < wdx; dx++) {
            for (int dz = 0; dz < wdz; dz++) {
                w.getBlockAt(x + dx, floorY - 1, z + dz).setType(foundation, false);
                w.getBlockAt(x + dx, floorY, z + dz).setType(floor, false);
            }
        }

        // Clear interior up to the roof level
        for (int dy = 1; dy <= wallHeight + 1; dy++) {
            for (int dx = 0; dx < wdx; dx++) {
                for (int dz = 0; dz < wdz; dz++) {
                    w.getBlockAt(x + dx, floorY + dy, z + dz).setType(Material.AIR, false);
                }
            }
        }

        // Solid walls
        for (int dy = 1; dy <= wallHeight; dy++) {
            for (int dx = 0; dx < wdx; dx++) {
                w.getBlockAt(x + dx, floorY + dy, z).setType(wall, false);         // north
                w.getBlockAt(x + dx, floorY + dy, z + wdz - 1).setType(wall, false); // south
            }
            for (int dz = 0; dz < wdz; dz++) {
                w.getBlockAt(x, floorY + dy, z + dz).setType(wall, false);         // west
                w.getBlockAt(x + wdx - 1, floorY + dy, z + dz).setType(wall, false); // east
            }
        }

        // Logs at corners for style
        for (int dy = 1; dy <= wallHeight + 1; dy++) {
            w.getBlockAt(x, floorY + dy, z).setType(cornerLog, false);
            w.getBlockAt(x + wdx - 1, floorY + dy, z).setType(cornerLog, false);
            w.getBlockAt(x, floorY + dy, z + wdz - 1).setType(cornerLog, false);
            w.getBlockAt(x + wdx - 1, floorY + dy, z + wdz - 1).setType(cornerLog, false);
        }

        // Roof
        int roofY = floorY + wallHeight + 1;
        // Running from -1 to wdx gives a 7x7 roof overhanging each wall by one block.
        for (int dx = -1; dx <= wdx; dx++) {
            for (int dz = -1; dz <= wdz; dz++) {
                w.getBlockAt(x + dx, roofY, z + dz).setType(roof, false);
            }
        }

        // Door (north wall, centered; both halves are placed)
        int doorX = x + (wdx / 2);
        int doorY = floorY + 1;
        Block lower = w.getBlockAt(doorX, doorY, z);
        Block upper = w.getBlockAt(doorX, doorY + 1, z);
        // Both door cells are cleared first so the wall block above the lower half is removed.
        lower.setType(Material.AIR, false);
        upper.setType(Material.AIR, false);
        lower.setType(Material.OAK_DOOR, false);
        upper.setType(Material.OAK_DOOR, false);
        Bisected top = (Bisected) upper.getBlockData();
        top.setHalf(Bisected.Half.TOP);
        upper.setBlockData(top, false);

        // Window
        w.getBlockAt(x + wdx/2, floorY + 2, z + wdz - 1).setType(Material.GLASS_PANE, false);

        // Bed + chest + crafting table
        w.getBlockAt(x + 1, floorY + 1, z + 2).setType(Material.WHITE_BED, false);
        Block chest = w.getBlockAt(x + 3, floorY + 1, z + 2);
        chest.setType(Material.CHEST, false);
        w.getBlockAt(x + 2, floorY + 1, z + 2).setType(Material.CRAFTING_TABLE, false);

        // Loot based on biome
        String biomeId = getBiomeId(w, x, floorY, z);
        String table;
        // Order matters: a biome id containing both "snow" and "taiga" gets the snowy table.
        if (biomeId.contains("snow"))          table = "chests/village/village_snowy_house";
        else if (biomeId.contains("taiga"))    table = "chests/village/village_taiga_house";
        else if (biomeId.contains("desert"))   table = "chests/village/village_desert_house";
        else if (biomeId.contains("savanna"))  table = "chests/village/village_savanna_house";
        else                                   table = "chests/village/village_plains_house";
        BlockPlacer.setLootTable(chest, table);

        // Return a villager spawn spot inside
        return new Location(w, x + 2.5, floorY + 1, z + 2.5);
    }

    private void roughPath(World w, int x0, int z0, int x1, int z1) {
        int dx = Integer.signum(x1 - x0);
        int dz = Integer.signum(z1 - z0);
        int x = x0, z = z0;
        // Steps along whichever axis has more distance left. The farthest door is at most 18 steps
        // away, so 48 iterations always reach it.
        for (int i = 0; i < 48; i++) {
            int y = groundY(w, x, z) - 1;
            Block b = w.getBlockAt(x, y, z);
            if (b.getType() != Material.LANTERN && b.getType() != Material.OAK_SLAB) {
                BlockPlacer.place(b, Material.DIRT_PATH);
            }
            if (x == x1 && z == z1) break;
            if (Math.abs(x1 - x) > Math.abs(z1 - z)) x += dx; else z += dz;
        }
    }

    /**
     * Checks if the ground heights across an axis-aligned rectangle footprint differ by at most maxDiff.
     */
    private boolean isAreaFlatEnough(World w, int startX, int startZ, int wdx, int wdz, int maxDiff) {
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int dx = 0; dx < wdx; dx++) {
            for (int dz = 0; dz < wdz; dz++) {
                int gx = startX + dx, gz = startZ + dz;
                int gy = groundY(w, gx, gz);
                if (gy < minY) minY = gy;
                if (gy > maxY) maxY = gy;
                // Returns as soon as the spread exceeds maxDiff, so rough ground stops sampling
                // early.
                if (maxY - minY > maxDiff) return false;
            }
        }
        return true;
    }

    /**
     * Levels the footprint to targetY:
     * - fills columns below targetY up to targetY with DIRT
     * - clears solid blocks above targetY in columns that are higher
     */
    private void flattenForHouse(World w, int startX, int startZ, int wdx, int wdz, int targetY) {
        for (int dx = 0; dx < wdx; dx++) {
            for (int dz = 0; dz < wdz; dz++) {
                int x = startX + dx, z = startZ + dz;
                int gy = groundY(w, x, z);
                if (gy < targetY) { // fill up
                    // Fills gy+1 through targetY: ground at 62 and target 64 fills 63 and 64.
                    for (int y = gy + 1; y <= targetY; y++) {
                        w.getBlockAt(x, y, z).setType(Material.DIRT, false);
                    }
                } else if (gy > targetY) { // clear above
                    // Liquids and empty blocks are left in place. Only solid blocks above targetY
                    // become air.
                    for (int y = gy; y > targetY; y--) {
                        Block b = w.getBlockAt(x, y, z);
                        if (!b.isEmpty() && !b.isLiquid()) b.setType(Material.AIR, false);
                    }
                }
            }
        }
    }

    /**
     * Returns true if there are at least 'maxVillages' village barrels within 'chunkRadius'
     * of the given center chunk. Keeps villages from clustering in one area.
     */
    private boolean hasTooManyVillagesNearby(World w, int cx, int cz, int chunkRadius, int maxVillages) {
        // Arithmetic shift floors for negative coordinates too: -1 >> 4 is -1, not 0.
        final int centerChunkX = cx >> 4;
        final int centerChunkZ = cz >> 4;

        int found = 0;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int chunkX = centerChunkX + dx;
                int chunkZ = centerChunkZ + dz;

                // sample a small vertical band at the chunk center below the surface
                int worldX = (chunkX << 4) + 8;  // chunk center-ish X
                int worldZ = (chunkZ << 4) + 8;  // chunk center-ish Z
                int topY = w.getHighestBlockYAt(worldX, worldZ);
                // Scans up to 9 blocks, topY down to topY - 8, never below the world's minimum
                // height.
                int minY = Math.max(w.getMinHeight(), topY - 8); // scan 8 blocks below top

                for (int y = topY; y >= minY; y--) {
                    Block b = w.getBlockAt(worldX, y, worldZ);
                    if (b.getType() == Material.BARREL) { // our village marker
                        // Each column adds at most one, so the count is the number of sampled
                        // chunks holding a barrel.
                        if (++found >= maxVillages) return true;
                        break; // one barrel in this column is enough
                    }
                }
            }
        }
        return false;
    }
}
