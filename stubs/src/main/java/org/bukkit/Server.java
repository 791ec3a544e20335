// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.structure.StructureManager;

public interface Server {
    String getName();

    String getBukkitVersion();

    String getResourcePack();

    Collection<? extends Player> getOnlinePlayers();

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    Entity getEntity(UUID uuid);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);

    Logger getLogger();

    ConsoleCommandSender getConsoleSender();

    ScoreboardManager getScoreboardManager();

    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);

    Iterator<Recipe> recipeIterator();

    Inventory createInventory(InventoryHolder owner, int size) throws IllegalArgumentException;

    Inventory createInventory(InventoryHolder owner, int size, String title) throws IllegalArgumentException;

    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    BlockData createBlockData(Material material);

    BlockData createBlockData(String data) throws IllegalArgumentException;

    LootTable getLootTable(NamespacedKey key);

    ItemFactory getItemFactory();

    StructureManager getStructureManager();

    PlayerProfile createPlayerProfile(UUID uniqueId, String name);

    UnsafeValues getUnsafe();

    RegionScheduler getRegionScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    boolean isOwnedByCurrentRegion(Location location);

    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);

    boolean isOwnedByCurrentRegion(Block block);

    boolean isOwnedByCurrentRegion(Entity entity);
}
