// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends org.bukkit.RegionAccessor, org.bukkit.persistence.PersistentDataHolder {
    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    java.util.concurrent.CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    Arrow spawnArrow(Location location, Vector direction, float speed, float spread);

    LightningStrike strikeLightningEffect(Location loc);

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);

    Collection<LivingEntity> getNearbyLivingEntities(Location loc, double radius);

    Collection<Player> getNearbyPlayers(Location loc, double radius);

    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, Predicate<? super Entity> filter);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter);

    String getName();

    UUID getUID();

    Location getSpawnLocation();

    long getTime();

    long getSeed();

    boolean getPVP();

    boolean hasStorm();

    boolean isThundering();

    Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();

    int getSeaLevel();

    void spawnParticle(Particle particle, Location location, int count);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    <T> T getGameRuleValue(GameRule<T> rule);

    WorldBorder getWorldBorder();

    void setTime(long time);

    /**
     * Constants carry no numeric id here, unlike Bukkit's Environment with its getId method.
     */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END,
        CUSTOM
    }
}
