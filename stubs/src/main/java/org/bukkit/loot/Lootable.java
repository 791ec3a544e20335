// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.loot;

public interface Lootable {
    void setLootTable(LootTable table);

    LootTable getLootTable();

    void setSeed(long seed);

    boolean hasLootTable();
}
