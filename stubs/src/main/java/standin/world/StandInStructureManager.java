// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;
import standin.persistence.MapDataContainer;

/**
 * Makes, saves and loads stand-in structures. The file format is the stand-in's own YAML text
 * (format: standin-structure): Minecraft's .nbt structure files are not read, and loading one fails
 * with an IOException.
 */
public final class StandInStructureManager implements StructureManager {
    private static final String FORMAT = "standin-structure";

    @Override
    public Structure createStructure() {
        return new StandInStructure();
    }

    @Override
    public Structure loadStructure(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return loadStructure(in);
        }
    }

    @Override
    public Structure loadStructure(InputStream inputStream) throws IOException {
        String text = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
        } catch (InvalidConfigurationException | RuntimeException e) {
            throw new IOException("Not a stand-in structure file (" + e.getMessage() + ")", e);
        }
        if (!FORMAT.equals(yaml.getString("format"))) {
            throw new IOException("Not a stand-in structure file (format: " + FORMAT + " expected)");
        }
        try {
            List<?> size = yaml.getList("size");
            BlockVector vector = new BlockVector(number(size.get(0)).intValue(), number(size.get(1)).intValue(),
                    number(size.get(2)).intValue());
            List<StandInStructure.BlockEntry> palette = null;
            if (yaml.getInt("palettes") > 0) {
                palette = new ArrayList<>();
                for (Map<?, ?> block : yaml.getMapList("blocks")) {
                    palette.add(readBlock(block));
                }
            }
            List<StandInStructure.EntityEntry> entities = new ArrayList<>();
            for (Map<?, ?> entity : yaml.getMapList("entities")) {
                List<?> pos = (List<?>) entity.get("pos");
                entities.add(new StandInStructure.EntityEntry(EntityType.valueOf(String.valueOf(entity.get("type"))),
                        number(pos.get(0)).doubleValue(), number(pos.get(1)).doubleValue(),
                        number(pos.get(2)).doubleValue(), number(entity.get("yaw")).floatValue(),
                        number(entity.get("pitch")).floatValue()));
            }
            return new StandInStructure(vector, palette, entities);
        } catch (RuntimeException e) {
            throw new IOException("Broken stand-in structure file: " + e, e);
        }
    }

    @Override
    public void saveStructure(File file, Structure structure) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            saveStructure(out, structure);
        }
    }

    @Override
    public void saveStructure(OutputStream outputStream, Structure structure) throws IOException {
        if (!(structure instanceof StandInStructure own)) {
            throw new IllegalArgumentException("Not a stand-in structure: " + structure);
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("format", FORMAT);
        BlockVector size = own.getSize();
        yaml.set("size", List.of(size.getBlockX(), size.getBlockY(), size.getBlockZ()));
        yaml.set("palettes", own.getPaletteCount());
        List<Map<String, Object>> blocks = new ArrayList<>();
        if (own.palette() != null) {
            for (StandInStructure.BlockEntry entry : own.palette()) {
                blocks.add(writeBlock(entry));
            }
        }
        yaml.set("blocks", blocks);
        List<Map<String, Object>> entities = new ArrayList<>();
        for (StandInStructure.EntityEntry entry : own.entities()) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", entry.type().name());
            map.put("pos", List.of(entry.x(), entry.y(), entry.z()));
            map.put("yaw", (double) entry.yaw());
            map.put("pitch", (double) entry.pitch());
            entities.add(map);
        }
        yaml.set("entities", entities);
        outputStream.write(yaml.saveToString().getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    private static Map<String, Object> writeBlock(StandInStructure.BlockEntry entry) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("pos", List.of(entry.x(), entry.y(), entry.z()));
        map.put("data", entry.data().getAsString());
        TileData tile = entry.tile();
        if (tile != null) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("pdc", tile.pdc.serializeTyped());
            if (tile.lootTable != null) {
                out.put("loot-table", tile.lootTable.getKey().toString());
            }
            out.put("seed", tile.seed);
            if (!tile.sherds.isEmpty()) {
                Map<String, Object> sherds = new LinkedHashMap<>();
                tile.sherds.forEach((side, sherd) -> sherds.put(side.name(), sherd.name()));
                out.put("sherds", sherds);
            }
            if (tile.brushItem != null) {
                out.put("item", tile.brushItem.clone());
            }
            if (entry.contents() != null) {
                Map<String, Object> contents = new LinkedHashMap<>();
                ItemStack[] items = entry.contents();
                for (int slot = 0; slot < items.length; slot++) {
                    if (items[slot] != null) {
                        contents.put(Integer.toString(slot), items[slot].clone());
                    }
                }
                out.put("size", items.length);
                out.put("contents", contents);
            }
            map.put("tile", out);
        }
        return map;
    }

    private static StandInStructure.BlockEntry readBlock(Map<?, ?> map) {
        List<?> pos = (List<?>) map.get("pos");
        BlockData data = BlockDataImpl.parse(String.valueOf(map.get("data")));
        TileData tile = null;
        ItemStack[] contents = null;
        BlockRules.TileKind kind = BlockRules.tileKind(data.getMaterial());
        if (map.get("tile") instanceof Map<?, ?> in && kind != null) {
            tile = new TileData(kind, data.getMaterial());
            if (in.get("pdc") instanceof Map<?, ?> pdc) {
                tile.pdc = MapDataContainer.deserializeTyped(pdc);
            }
            if (in.get("loot-table") != null) {
                tile.lootTable = lootTable(NamespacedKey.fromString(String.valueOf(in.get("loot-table"))));
            }
            if (in.get("seed") != null) {
                tile.seed = number(in.get("seed")).longValue();
            }
            if (in.get("sherds") instanceof Map<?, ?> sherds) {
                for (Map.Entry<?, ?> e : sherds.entrySet()) {
                    tile.sherds.put(DecoratedPot.Side.valueOf(String.valueOf(e.getKey())),
                            Material.matchMaterial(String.valueOf(e.getValue())));
                }
            }
            if (in.get("item") instanceof ItemStack item) {
                tile.brushItem = item;
            }
            if (in.get("contents") instanceof Map<?, ?> slots) {
                contents = new ItemStack[number(in.get("size")).intValue()];
                for (Map.Entry<?, ?> e : slots.entrySet()) {
                    if (e.getValue() instanceof ItemStack item) {
                        contents[number(e.getKey()).intValue()] = item;
                    }
                }
            }
        }
        return new StandInStructure.BlockEntry(number(pos.get(0)).intValue(), number(pos.get(1)).intValue(),
                number(pos.get(2)).intValue(), data, tile, contents);
    }

    /** The server's loot table of the key, or one known only by its key. */
    private static LootTable lootTable(NamespacedKey key) {
        LootTable table = Bukkit.getServer() == null ? null : Bukkit.getLootTable(key);
        return table != null ? table : new StandInLootTable(key);
    }

    private static Number number(Object value) {
        if (value instanceof Number number) {
            return number;
        }
        return Double.valueOf(String.valueOf(value));
    }
}
