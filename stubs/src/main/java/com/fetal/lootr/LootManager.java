// Stand-in for the LootrPlugin plugin API (not the real plugin): only what the project reaches by reflection.
package com.fetal.lootr;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Location;

/** LootrPlugin's registry of per-player chests, keyed "world,x,y,z". */
public class LootManager {
    /** One registered chest: the loot table key, the seed and the inventory size it was registered with. */
    public record RegisteredChest(String lootTable, long seed, int size) {
    }

    private final Map<String, RegisteredChest> chests = new LinkedHashMap<>();

    public String toKey(Location location) {
        return location.getWorld().getName() + "," + location.getBlockX() + "," + location.getBlockY() + ","
                + location.getBlockZ();
    }

    public boolean isRegistered(String key) {
        return chests.containsKey(key);
    }

    public int getRegisteredChestCount() {
        return chests.size();
    }

    public void registerChest(String key, String lootTable, long seed, int size) {
        chests.put(key, new RegisteredChest(lootTable, seed, size));
    }

    public RegisteredChest chest(String key) {
        return chests.get(key);
    }
}
