/*
 * Matches a biome tag written in configuration against a Bukkit biome. matches() trims and
 * upper-cases the tag and accepts an exact biome name first. It then checks named groups, several
 * of which take synonyms such as END, RED_SAND or COLD. Unknown tags, and null input, match
 * nothing.
 */
package draratec.theosis.modules.structures;

import java.util.Locale;
import java.util.Set;

import org.bukkit.block.Biome;

public final class BiomeTags {

    private BiomeTags() {}

    private static final Set<Biome> DESERT = Set.of(Biome.DESERT);

    private static final Set<Biome> BADLANDS = Set.of(Biome.BADLANDS, Biome.ERODED_BADLANDS, Biome.WOODED_BADLANDS);

    private static final Set<Biome> BIRCH = Set.of(Biome.BIRCH_FOREST, Biome.OLD_GROWTH_BIRCH_FOREST);
    private static final Set<Biome> CHERRY = Set.of(Biome.CHERRY_GROVE);
    private static final Set<Biome> DARK_FOREST = Set.of(Biome.DARK_FOREST);
    private static final Set<Biome> MUSHROOM = Set.of(Biome.MUSHROOM_FIELDS);

    private static final Set<Biome> PLAINS = Set.of(Biome.PLAINS, Biome.SUNFLOWER_PLAINS);

    private static final Set<Biome> FOREST_CORE = Set.of(Biome.FOREST, Biome.FLOWER_FOREST);
    /**
     * Holds dark forest and cherry grove only; plain forests are left to the FOREST tag.
     */
    private static final Set<Biome> OTHER_FORESTS = Set.of(Biome.DARK_FOREST, Biome.CHERRY_GROVE);

    private static final Set<Biome> SAVANNA = Set.of(Biome.SAVANNA, Biome.SAVANNA_PLATEAU, Biome.WINDSWEPT_SAVANNA);
    private static final Set<Biome> SWAMP = Set.of(Biome.SWAMP, Biome.MANGROVE_SWAMP);
    private static final Set<Biome> JUNGLE = Set.of(Biome.JUNGLE, Biome.SPARSE_JUNGLE, Biome.BAMBOO_JUNGLE);
    private static final Set<Biome> THE_END = Set.of(
            Biome.THE_END,
            Biome.END_HIGHLANDS,
            Biome.END_MIDLANDS,
            Biome.SMALL_END_ISLANDS,
            Biome.END_BARRENS
    );

    private static final Set<Biome> NETHER_FORESTS = Set.of(Biome.CRIMSON_FOREST, Biome.WARPED_FOREST);
    private static final Set<Biome> NETHER_ALL = Set.of(
            Biome.NETHER_WASTES,
            Biome.SOUL_SAND_VALLEY,
            Biome.CRIMSON_FOREST,
            Biome.WARPED_FOREST,
            Biome.BASALT_DELTAS
    );

    /**
     * SNOWY_TAIGA is listed here and in TAIGA, so both the FROZEN and TAIGA tags match it.
     */
    private static final Set<Biome> FROZEN = Set.of(
            Biome.FROZEN_PEAKS,
            Biome.JAGGED_PEAKS,
            Biome.SNOWY_SLOPES,
            Biome.FROZEN_RIVER,
            Biome.FROZEN_OCEAN,
            Biome.DEEP_FROZEN_OCEAN,
            Biome.ICE_SPIKES,
            Biome.SNOWY_PLAINS,
            Biome.SNOWY_TAIGA,
            Biome.GROVE,
            Biome.SNOWY_BEACH
    );

    private static final Set<Biome> TAIGA = Set.of(
            Biome.TAIGA,
            Biome.SNOWY_TAIGA,
            Biome.OLD_GROWTH_PINE_TAIGA,
            Biome.OLD_GROWTH_SPRUCE_TAIGA
    );

    public static boolean matches(String tagRaw, Biome biome) {
        if (tagRaw == null || biome == null) return false;
        String tag = tagRaw.trim().toUpperCase(Locale.ROOT);

        // The exact-name check runs before the groups, so "dark_forest" matches DARK_FOREST
        // directly. Any tag that spells a biome's name matches that biome even when a group of the
        // same name is wider or narrower.
        if (tag.equalsIgnoreCase(biome.name())) return true;

        return switch (tag) {
            case "DESERT" -> DESERT.contains(biome);

            case "BADLANDS", "RED_SAND", "TERRACOTTA" -> BADLANDS.contains(biome);

            case "BIRCH" -> BIRCH.contains(biome);

            // FOREST is wider than FOREST_CORE: it adds both birch forests and dark forest, but
            // not cherry grove.
            case "FOREST" -> FOREST_CORE.contains(biome) || BIRCH.contains(biome) || biome == Biome.DARK_FOREST;

            case "OTHER_FORESTS" -> OTHER_FORESTS.contains(biome);

            case "CHERRY" -> CHERRY.contains(biome);
            case "DARK_FOREST" -> DARK_FOREST.contains(biome);
            case "MUSHROOM" -> MUSHROOM.contains(biome);

            case "PLAINS" -> PLAINS.contains(biome);

            case "SAVANNA" -> SAVANNA.contains(biome);
            case "SWAMP" -> SWAMP.contains(biome);
            case "JUNGLE" -> JUNGLE.contains(biome);
            case "THE_END", "END" -> THE_END.contains(biome);

            case "NETHER_FORESTS" -> NETHER_FORESTS.contains(biome);
            case "NETHER_ALL" -> NETHER_ALL.contains(biome);

            case "SOUL_VALLEY", "SOUL_SAND_VALLEY" -> biome == Biome.SOUL_SAND_VALLEY;
            case "BASALT_DELTAS" -> biome == Biome.BASALT_DELTAS;
            case "NETHER_WASTES" -> biome == Biome.NETHER_WASTES;

            case "FROZEN", "SNOWY", "ICE", "COLD" -> FROZEN.contains(biome);
            case "TAIGA" -> TAIGA.contains(biome);

            // Any unknown tag is false here; it matched only if it was an exact biome name.
            default -> false;
        };
    }
}
