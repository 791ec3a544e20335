// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public interface RegionAccessor {
    Biome getBiome(int x, int y, int z);

    void setBiome(int x, int y, int z, Biome biome);

    Entity spawnEntity(Location location, EntityType type);

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    <T extends Entity> T spawn(Location location, Class<T> clazz) throws IllegalArgumentException;

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) throws IllegalArgumentException;

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(Location location);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
}
