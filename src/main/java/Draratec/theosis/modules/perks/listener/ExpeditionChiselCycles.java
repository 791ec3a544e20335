/*
 * Groups block materials into ordered cycles so a block can be stepped to the next variant in its
 * group and have its block data rebuilt. The static block fills RINGS once. next looks up the
 * cycle and wraps around, and convert copies placement properties onto the new material's fresh
 * data.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

final class ExpeditionChiselCycles {
    /**
     * Every member of a cycle maps to the same shared list; a material registered again by a later
     * cycle is remapped to that later list.
     */
    private static final Map<Material, List<Material>> RINGS = new EnumMap<>(Material.class);

    static {
        family("STONE","COBBLESTONE","MOSSY_COBBLESTONE","STONE_BRICKS","MOSSY_STONE_BRICKS","CRACKED_STONE_BRICKS","CHISELED_STONE_BRICKS","SMOOTH_STONE");
        family("DEEPSLATE","COBBLED_DEEPSLATE","POLISHED_DEEPSLATE","DEEPSLATE_BRICKS","CRACKED_DEEPSLATE_BRICKS","DEEPSLATE_TILES","CRACKED_DEEPSLATE_TILES","CHISELED_DEEPSLATE");
        family("TUFF","POLISHED_TUFF","CHISELED_TUFF","TUFF_BRICKS","CHISELED_TUFF_BRICKS");
        family("SANDSTONE","CUT_SANDSTONE","CHISELED_SANDSTONE","SMOOTH_SANDSTONE");
        family("RED_SANDSTONE","CUT_RED_SANDSTONE","CHISELED_RED_SANDSTONE","SMOOTH_RED_SANDSTONE");
        family("BLACKSTONE","POLISHED_BLACKSTONE","POLISHED_BLACKSTONE_BRICKS","CRACKED_POLISHED_BLACKSTONE_BRICKS","CHISELED_POLISHED_BLACKSTONE");
        family("QUARTZ_BLOCK","QUARTZ_BRICKS","QUARTZ_PILLAR","CHISELED_QUARTZ_BLOCK","SMOOTH_QUARTZ");
        family("GRANITE","POLISHED_GRANITE");
        family("DIORITE","POLISHED_DIORITE");
        family("ANDESITE","POLISHED_ANDESITE");
        family("BASALT","POLISHED_BASALT","SMOOTH_BASALT");
        family("NETHER_BRICKS","RED_NETHER_BRICKS","CRACKED_NETHER_BRICKS","CHISELED_NETHER_BRICKS");
        family("END_STONE","END_STONE_BRICKS");
        family("PURPUR_BLOCK","PURPUR_PILLAR");
        family("PRISMARINE","PRISMARINE_BRICKS","DARK_PRISMARINE");
        family("PACKED_MUD","MUD_BRICKS");
        family("RESIN_BLOCK","RESIN_BRICKS","CHISELED_RESIN_BRICKS");
        // Builds eight copper families, one per age and wax state. The unaged full block is
        // COPPER_BLOCK, while aged ones drop _BLOCK, e.g. WAXED_WEATHERED_COPPER. Shaped names
        // that match no material are dropped by ring.
        for (String age : new String[] {"", "EXPOSED_", "WEATHERED_", "OXIDIZED_"})
            for (String wax : new String[] {"", "WAXED_"})
                family(wax + age + (age.isEmpty() ? "COPPER_BLOCK" : "COPPER"), wax + age + "CUT_COPPER", wax + age + "CHISELED_COPPER", wax + age + "COPPER_GRATE");
        // Terracotta, glazed terracotta and concrete get full-block cycles only, with no stairs,
        // slab or wall cycles.
        String[] colors={"WHITE","ORANGE","MAGENTA","LIGHT_BLUE","YELLOW","LIME","PINK","GRAY","LIGHT_GRAY","CYAN","PURPLE","BLUE","BROWN","GREEN","RED","BLACK"};
        List<String> terracotta = new ArrayList<>(List.of("TERRACOTTA"));
        for (String color : colors) terracotta.add(color + "_TERRACOTTA");
        ring(terracotta.toArray(String[]::new));
        ring(Arrays.stream(colors).map(color -> color + "_GLAZED_TERRACOTTA").toArray(String[]::new));
        ring(Arrays.stream(colors).map(color -> color + "_CONCRETE").toArray(String[]::new));
    }

    /**
     * Adds the full-block cycle plus a parallel cycle for each shape, e.g. POLISHED_GRANITE gives
     * POLISHED_GRANITE_WALL in the wall cycle.
     */
    private static void family(String... values) {
        ring(values);
        for (String suffix : new String[] {"_STAIRS", "_SLAB", "_WALL"})
            ring(Arrays.stream(values).map(value -> stem(value) + suffix).toArray(String[]::new));
    }

    // Shaped variants use the singular name (e.g. STONE_BRICK_STAIRS) or drop the _BLOCK suffix
    private static String stem(String value) {
        if (value.equals("QUARTZ_BLOCK")) return "QUARTZ";
        if (value.equals("PURPUR_BLOCK")) return "PURPUR";
        // Drops the final S, so DEEPSLATE_TILES becomes DEEPSLATE_TILE.
        return value.endsWith("BRICKS") || value.endsWith("TILES") ? value.substring(0, value.length() - 1) : value;
    }

    // Unknown names are skipped; a cycle needs at least two existing materials
    private static void ring(String... names) {
        // Names are resolved with Material.matchMaterial and duplicates removed; the order of the
        // list is the cycle order.
        List<Material> values = Arrays.stream(names).map(Material::matchMaterial).filter(Objects::nonNull).distinct().toList();
        if (values.size() < 2) return;
        for (Material value : values) RINGS.put(value, values);
    }

    static Material next(Material material) {
        List<Material> ring = RINGS.get(material);
        // Wraps at the end: in GRANITE, POLISHED_GRANITE, index 1 gives (1 + 1) % 2 = 0, back to
        // GRANITE. Returns null for materials outside any cycle.
        return ring == null ? null : ring.get((ring.indexOf(material) + 1) % ring.size());
    }

    static BlockData convert(BlockData old, Material material) {
        // Starts from default data and copies only properties both sides support; axis and facing
        // are copied only when the target allows that value. Stairs facing comes through the
        // Directional step, and half and shape are copied below.
        BlockData data = material.createBlockData();
        if (old instanceof Waterlogged source && data instanceof Waterlogged target) target.setWaterlogged(source.isWaterlogged());
        if (old instanceof Orientable source && data instanceof Orientable target && target.getAxes().contains(source.getAxis())) target.setAxis(source.getAxis());
        if (old instanceof Directional source && data instanceof Directional target && target.getFaces().contains(source.getFacing())) target.setFacing(source.getFacing());
        if (old instanceof Slab source && data instanceof Slab target) target.setType(source.getType());
        if (old instanceof Stairs source && data instanceof Stairs target) {
            target.setHalf(source.getHalf());
            target.setShape(source.getShape());
        }
        return data;
    }
}
