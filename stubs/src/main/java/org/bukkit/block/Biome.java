// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.block;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Lists fewer constants than Bukkit's Biome enum, so ordinals and values() differ from the real
 * ones.
 */
public enum Biome implements Keyed {
    BADLANDS, BAMBOO_JUNGLE, BASALT_DELTAS, BIRCH_FOREST, CHERRY_GROVE, CRIMSON_FOREST,
    DARK_FOREST, DEEP_FROZEN_OCEAN, DESERT, END_BARRENS, END_HIGHLANDS, END_MIDLANDS,
    ERODED_BADLANDS, FLOWER_FOREST, FOREST, FROZEN_OCEAN, FROZEN_PEAKS, FROZEN_RIVER, GROVE,
    ICE_SPIKES, JAGGED_PEAKS, JUNGLE, LUSH_CAVES, MANGROVE_SWAMP, MUSHROOM_FIELDS, NETHER_WASTES,
    OLD_GROWTH_BIRCH_FOREST, OLD_GROWTH_PINE_TAIGA, OLD_GROWTH_SPRUCE_TAIGA, PLAINS, SAVANNA,
    SAVANNA_PLATEAU, SMALL_END_ISLANDS, SNOWY_BEACH, SNOWY_PLAINS, SNOWY_SLOPES, SNOWY_TAIGA,
    SOUL_SAND_VALLEY, SPARSE_JUNGLE, SUNFLOWER_PLAINS, SWAMP, TAIGA, THE_END, WARPED_FOREST,
    WINDSWEPT_SAVANNA, WOODED_BADLANDS, CUSTOM;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
