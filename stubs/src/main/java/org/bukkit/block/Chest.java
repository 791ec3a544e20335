// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block;

public interface Chest extends org.bukkit.block.Container, org.bukkit.loot.Lootable {
}
