// Stand-in for the LootrPlugin plugin API (not the real plugin): only what the project reaches by reflection.
package com.fetal.lootr;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the LootrPlugin plugin (per-player container loot), which Theosis reaches only by
 * reflection: the members it calls, over plain state. A test loads it through a plugin.yml naming
 * this class (name: LootrPlugin).
 */
public class LootrPlugin extends JavaPlugin {
    private final LootManager lootManager = new LootManager();
    private final Set<String> disabledWorlds = new HashSet<>();
    private boolean perPlayerLoot = true;
    private int maxTrackedChests;

    public boolean isWorldDisabled(String worldName) {
        return worldName != null && disabledWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    public boolean isPerPlayerLoot() {
        return perPlayerLoot;
    }

    public LootManager getLootManager() {
        return lootManager;
    }

    /** 0 or less: no limit. */
    public int getMaxTrackedChests() {
        return maxTrackedChests;
    }
}
