/*
 * Bridges tower loot containers to LootrPlugin through reflection. prepare writes a marker, tower
 * id, level and seed into a container's persistent data, gives it a vanilla trigger loot table,
 * and registers its location with the plugin's loot manager. findSpec, readSpec and
 * isTowerLootHolder later rebuild that spec from one of three places: the block itself, the
 * location in a Lootr holder's chest key, or either half of a double chest. stableSeed and
 * playerSeed derive deterministic seeds, so one container gives repeatable loot to each player.
 * When a reflective method is missing or throws, the call falls back to a fixed result instead of
 * throwing.
 */
package draratec.theosis.modules.structures;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.TileState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Reflection bridge for LootrPlugin; the plugin is not a compile-time dependency.
 */
public final class TowerLootrCompatibility {
    /**
     * The plugin is looked up by this name through the plugin manager on every call, with no
     * cached reference, so enabling or disabling it at runtime takes effect.
     */
    static final String LOOTR_PLUGIN_NAME = "LootrPlugin";
    /**
     * Compared with an inventory holder's runtime class name to recognise holders that carry a
     * chest key instead of being block states.
     */
    static final String LOOTR_HOLDER_CLASS = "com.fetal.lootr.LootrHolder";

    /**
     * Key names for persistent data on container tile entities; readSpec rebuilds a TowerLootSpec
     * from the id, level and seed keys.
     */
    static final String MARKER_KEY = "theosis_structure_lootr";
    static final String TOWER_ID_KEY = "theosis_structure_tower_id";
    static final String TOWER_LEVEL_KEY = "theosis_structure_loot_level";
    static final String TOWER_SEED_KEY = "theosis_structure_loot_seed";

    /**
     * Chunk-level string whose part before the first ':' names the tower in that chunk; read by
     * recoverTowerId.
     */
    private static final String CHUNK_TOWER_KEY = "theosis_tower_chunk";
    /**
     * Set on prepared containers so the game fires a loot-generation event when they are opened;
     * clearPendingEmptyTable removes a table only while its key still equals this one.
     */
    private static final NamespacedKey TRIGGER_LOOT_TABLE_KEY =
            NamespacedKey.minecraft("chests/simple_dungeon");

    private final TheosisPlugin plugin;
    private final ConfigService config;
    /**
     * Supplied by the caller rather than built here; prepare sets it to 1 and hasFilledMarker
     * reads it.
     */
    private final NamespacedKey filledKey;
    private final NamespacedKey markerKey;
    private final NamespacedKey augmentedKey;
    private final NamespacedKey towerIdKey;
    private final NamespacedKey towerLevelKey;
    private final NamespacedKey towerSeedKey;
    private final NamespacedKey chunkTowerKey;

    TowerLootrCompatibility(TheosisPlugin plugin, ConfigService config, NamespacedKey filledKey) {
        this.plugin = plugin;
        this.config = config;
        this.filledKey = filledKey;
        this.markerKey = new NamespacedKey(plugin, MARKER_KEY);
        this.augmentedKey = new NamespacedKey(plugin, "theosis_structure_loot_augmented");
        this.towerIdKey = new NamespacedKey(plugin, TOWER_ID_KEY);
        this.towerLevelKey = new NamespacedKey(plugin, TOWER_LEVEL_KEY);
        this.towerSeedKey = new NamespacedKey(plugin, TOWER_SEED_KEY);
        this.chunkTowerKey = new NamespacedKey(plugin, CHUNK_TOWER_KEY);
    }

    /**
     * Returns false for a null world, for a plugin that is absent or disabled, or for a world the
     * plugin reports as disabled. Otherwise it returns true unless an isPerPlayerLoot getter
     * exists and returns exactly Boolean.FALSE. A missing reflective method never makes the bridge
     * inactive.
     */
    boolean isActive(World world) {
        if (world == null) return false;
        Plugin lootr = Bukkit.getPluginManager().getPlugin(LOOTR_PLUGIN_NAME);
        if (lootr == null || !lootr.isEnabled()) return false;
        try {
            Method disabledWorld = lootr.getClass().getMethod("isWorldDisabled", String.class);
            if (Boolean.TRUE.equals(disabledWorld.invoke(lootr, world.getName()))) return false;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // No world scoping available; treat every world as enabled.
        }
        // An exposed per-player setting that is explicitly false disables the bridge; a missing
        // getter counts as active.
        try {
            Method perPlayer = lootr.getClass().getMethod("isPerPlayerLoot");
            return !Boolean.FALSE.equals(perPlayer.invoke(lootr));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return true;
        }
    }

    /**
     * Turns a chest, trapped chest or barrel into a Lootr-managed tower container and returns
     * whether the block was stamped and updated. The result does not depend on whether
     * registration with the plugin succeeded. It requires a non-blank tower id, an active bridge,
     * a supported material and a tracked-chest limit not yet reached. The level is stored clamped
     * to 1..3, so 5 becomes 3, and the id is stored lower-cased.
     */
    boolean prepare(BlockState state, String towerId, int level, long seed) {
        if (state == null || towerId == null || towerId.isBlank()) return false;
        if (!isActive(state.getWorld()) || !supports(state.getType())) return false;

        // Reads the live block state again so the writes go to the block's current data rather
        // than to the passed snapshot.
        BlockState fresh = state.getBlock().getState();
        if (!(fresh instanceof TileState tile) || !(fresh instanceof Lootable lootable)
                || !(fresh instanceof InventoryHolder holder)) return false;
        // Checked before any data is written, so a full registry leaves the block untouched.
        if (isRegistrationLimitReached()) return false;

        LootTable trigger = Bukkit.getLootTable(TRIGGER_LOOT_TABLE_KEY);
        if (trigger == null) {
            plugin.getLogger().warning("[Structures] Cannot activate LootrPlugin tower compatibility: missing trigger loot table " + TRIGGER_LOOT_TABLE_KEY + ".");
            return false;
        }

        PersistentDataContainer pdc = tile.getPersistentDataContainer();
        // All three byte flags use 1 as the only set value; hasFilledMarker, hasInstanceMarker and
        // readSpec each test for exactly 1.
        pdc.set(filledKey, PersistentDataType.BYTE, (byte) 1);
        pdc.set(markerKey, PersistentDataType.BYTE, (byte) 1);
        pdc.set(augmentedKey, PersistentDataType.BYTE, (byte) 1);
        pdc.set(towerIdKey, PersistentDataType.STRING, towerId.toLowerCase(Locale.ROOT));
        pdc.set(towerLevelKey, PersistentDataType.INTEGER, clamp(level, 1, 3));
        pdc.set(towerSeedKey, PersistentDataType.LONG, seed);
        lootable.setLootTable(trigger);
        lootable.setSeed(seed);
        // Forced update without applying physics; if it fails, nothing is registered and the
        // inventory is left as it was.
        if (!tile.update(true, false)) return false;

        // Register the chest with Lootr, empty the block inventory, and once registered drop the
        // trigger table from the block itself.
        int inventorySize = Math.max(1, holder.getInventory().getSize());
        // The size is at least 1, so a zero-size inventory is never registered; the manager
        // receives the trigger table's key string and the same seed that was stored on the block.
        boolean registered = registerWithLootr(state.getLocation(), trigger.getKey().toString(), seed, inventorySize);
        // Cleared whether or not registration worked, so the block itself holds no items.
        holder.getInventory().clear();
        if (registered) {
            // Takes a new state because the earlier one was already committed. The trigger table
            // and seed are removed only once the manager holds the chest, so an unregistered block
            // keeps its trigger table.
            BlockState registeredState = state.getBlock().getState();
            if (registeredState instanceof TileState registeredTile && registeredState instanceof Lootable registeredLootable) {
                registeredLootable.setLootTable(null);
                registeredLootable.setSeed(0L);
                registeredTile.update(true, false);
            }
        }
        return true;
    }

    /**
     * Checks four places in order and returns the first spec found. First the holder itself when
     * it is a block state, then the block at the backing location resolved from the holder, then
     * the left half and then the right half of a double chest there. Returns empty when none of
     * them carries a valid marker.
     */
    Optional<TowerLootSpec> findSpec(InventoryHolder holder, World eventWorld) {
        if (holder == null) return Optional.empty();
        if (holder instanceof BlockState state) {
            Optional<TowerLootSpec> direct = readSpec(state);
            if (direct.isPresent()) return direct;
        }
        Location backing = resolveBackingLocation(holder, eventWorld);
        if (backing == null) return Optional.empty();
        Optional<TowerLootSpec> direct = readSpec(backing.getBlock().getState());
        if (direct.isPresent()) return direct;
        return findDoubleChestPartnerSpec(backing);
    }

    /**
     * Requires the marker byte to be 1 and a non-blank tower id. A missing level falls back to the
     * configured level for that tower, and a missing seed falls back to stableSeed of the block's
     * location, so containers without those keys still yield a spec.
     */
    Optional<TowerLootSpec> readSpec(BlockState state) {
        if (!(state instanceof TileState tile)) return Optional.empty();
        PersistentDataContainer pdc = tile.getPersistentDataContainer();
        Byte marker = pdc.get(markerKey, PersistentDataType.BYTE);
        String towerId = pdc.get(towerIdKey, PersistentDataType.STRING);
        Integer level = pdc.get(towerLevelKey, PersistentDataType.INTEGER);
        Long seed = pdc.get(towerSeedKey, PersistentDataType.LONG);
        if (marker == null || marker != (byte) 1 || towerId == null || towerId.isBlank()) return Optional.empty();
        return Optional.of(new TowerLootSpec(towerId, clamp(level != null ? level : configuredLevel(towerId), 1, 3),
                seed != null ? seed : stableSeed(state.getLocation(), towerId), state.getLocation()));
    }

    boolean hasFilledMarker(BlockState state) {
        if (!(state instanceof TileState tile)) return false;
        Byte filled = tile.getPersistentDataContainer().get(filledKey, PersistentDataType.BYTE);
        return filled != null && filled == (byte) 1;
    }

    boolean hasInstanceMarker(BlockState state) {
        if (!(state instanceof TileState tile)) return false;
        Byte marker = tile.getPersistentDataContainer().get(markerKey, PersistentDataType.BYTE);
        return marker != null && marker == (byte) 1;
    }

    /**
     * The tower id comes from the persistent data of the chunk the block sits in, not from the
     * block.
     */
    String recoverTowerId(BlockState state) {
        return state != null ? recoverTowerId(state.getChunk()) : null;
    }

    String recoverTowerId(Chunk chunk) {
        if (chunk == null) return null;
        String raw = chunk.getPersistentDataContainer().get(chunkTowerKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) return null;
        // Takes everything before the first ':', so a stored "Spire:extra" gives "spire"; a value
        // with no ':' is used whole.
        int separator = raw.indexOf(':');
        String towerId = separator >= 0 ? raw.substring(0, separator) : raw;
        return towerId.isBlank() ? null : towerId.toLowerCase(Locale.ROOT);
    }

    int configuredLevel(String towerId) {
        // Reads structures.towers.<id>.loot.level with a default of 2 and clamps it to 1..3, so a
        // configured 0 yields 1.
        return clamp(config.structures().getInt("structures.towers." + towerId + ".loot.level", 2), 1, 3);
    }

    /**
     * Deterministic per tower id, world UID and block coordinates. The id's hash is xored with the
     * UID's high bits, then the UID's low bits, x, y and z are each folded in as (seed * 31) ^
     * value, and mix64 scrambles the result. Without a world only the id hash is mixed, and a null
     * id starts from 0.
     */
    long stableSeed(Location location, String towerId) {
        long seed = towerId != null ? towerId.hashCode() : 0L;
        if (location == null || location.getWorld() == null) return mix64(seed);
        seed ^= location.getWorld().getUID().getMostSignificantBits();
        seed = seed * 31L ^ location.getWorld().getUID().getLeastSignificantBits();
        seed = seed * 31L ^ location.getBlockX();
        seed = seed * 31L ^ location.getBlockY();
        seed = seed * 31L ^ location.getBlockZ();
        return mix64(seed);
    }

    /**
     * The player UUID's halves are rotated left by 17 and right by 11 and xored into the container
     * seed, so one player always gets the same roll from one container while other UUIDs change
     * the seed. A null player mixes the container seed alone.
     */
    long playerSeed(TowerLootSpec spec, UUID playerId) {
        long seed = spec.seed();
        if (playerId != null) {
            seed ^= Long.rotateLeft(playerId.getMostSignificantBits(), 17);
            seed ^= Long.rotateRight(playerId.getLeastSignificantBits(), 11);
        }
        return mix64(seed);
    }

    /**
     * Tri-state result. It is null when the plugin is missing or disabled, the location or manager
     * is null, or reflection fails; otherwise it is the manager's answer for the key that toKey
     * builds. migrate acts only on an explicit FALSE, so an unknown state never triggers
     * re-preparation.
     */
    Boolean isRegistered(Location location) {
        Plugin lootr = Bukkit.getPluginManager().getPlugin(LOOTR_PLUGIN_NAME);
        if (lootr == null || !lootr.isEnabled() || location == null) return null;
        try {
            Object manager = lootr.getClass().getMethod("getLootManager").invoke(lootr);
            if (manager == null) return null;
            String key = (String) manager.getClass().getMethod("toKey", Location.class).invoke(manager, location);
            return (Boolean) manager.getClass().getMethod("isRegistered", String.class).invoke(manager, key);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Removes the trigger table from the backing block and, for a double chest, from both halves;
     * the listener calls it after loot is generated through a Lootr holder.
     */
    void clearPendingEmptyTables(Location backing) {
        if (backing == null) return;
        clearPendingEmptyTable(backing.getBlock().getState());
        // Fetched again because the call above may already have updated the block.
        BlockState state = backing.getBlock().getState();
        if (!(state instanceof Chest chest)) return;
        Inventory inventory = chest.getInventory();
        InventoryHolder inventoryHolder = inventory.getHolder();
        if (!(inventoryHolder instanceof DoubleChest doubleChest)) return;
        if (doubleChest.getLeftSide() instanceof Chest left) clearPendingEmptyTable(left);
        if (doubleChest.getRightSide() instanceof Chest right) clearPendingEmptyTable(right);
    }

    /**
     * Acts only on marked containers whose table is still the trigger table, so a container given
     * any other table is left alone.
     */
    private void clearPendingEmptyTable(BlockState state) {
        if (!(state instanceof TileState tile) || !(state instanceof Lootable lootable)) return;
        if (!hasInstanceMarker(state) || lootable.getLootTable() == null) return;
        if (!TRIGGER_LOOT_TABLE_KEY.equals(lootable.getLootTable().getKey())) return;
        lootable.setLootTable(null);
        lootable.setSeed(0L);
        tile.update(true, false);
    }

    /**
     * Returns true at once for a key that is already registered, without registering it again.
     * Otherwise it refuses once a positive limit is reached, for example 500 tracked with a limit
     * of 500. A limit of 0 or less means unlimited.
     */
    private boolean registerWithLootr(Location location, String tableKey, long seed, int inventorySize) {
        Plugin lootr = Bukkit.getPluginManager().getPlugin(LOOTR_PLUGIN_NAME);
        if (lootr == null || !lootr.isEnabled()) return false;
        try {
            Object manager = lootr.getClass().getMethod("getLootManager").invoke(lootr);
            if (manager == null) return false;
            Method toKey = manager.getClass().getMethod("toKey", Location.class);
            Method isRegistered = manager.getClass().getMethod("isRegistered", String.class);
            String chestKey = (String) toKey.invoke(manager, location);
            if (Boolean.TRUE.equals(isRegistered.invoke(manager, chestKey))) return true;
            Method count = manager.getClass().getMethod("getRegisteredChestCount");
            Method max = lootr.getClass().getMethod("getMaxTrackedChests");
            int tracked = ((Number) count.invoke(manager)).intValue();
            int limit = ((Number) max.invoke(lootr)).intValue();
            if (limit > 0 && tracked >= limit) return false;
            manager.getClass().getMethod("registerChest", String.class, String.class, long.class, int.class)
                    .invoke(manager, chestKey, tableKey, seed, inventorySize);
            return true;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return false;
        }
    }

    /**
     * Same limit rule as registerWithLootr, but a reflective failure counts as not reached, so
     * prepare goes on and leaves the decision to registration.
     */
    private boolean isRegistrationLimitReached() {
        Plugin lootr = Bukkit.getPluginManager().getPlugin(LOOTR_PLUGIN_NAME);
        if (lootr == null || !lootr.isEnabled()) return false;
        try {
            Object manager = lootr.getClass().getMethod("getLootManager").invoke(lootr);
            if (manager == null) return false;
            Number tracked = (Number) manager.getClass().getMethod("getRegisteredChestCount").invoke(manager);
            Number limit = (Number) lootr.getClass().getMethod("getMaxTrackedChests").invoke(lootr);
            return limit.intValue() > 0 && tracked.intValue() >= limit.intValue();
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return false;
        }
    }

    /**
     * The left half is checked first; the right half's result is returned as is, empty or not.
     */
    private Optional<TowerLootSpec> findDoubleChestPartnerSpec(Location location) {
        BlockState state = location.getBlock().getState();
        if (!(state instanceof Chest chest)) return Optional.empty();
        Inventory inventory = chest.getInventory();
        InventoryHolder inventoryHolder = inventory.getHolder();
        if (!(inventoryHolder instanceof DoubleChest doubleChest)) return Optional.empty();
        if (doubleChest.getLeftSide() instanceof Chest left) {
            Optional<TowerLootSpec> spec = readSpec(left);
            if (spec.isPresent()) return spec;
        }
        if (doubleChest.getRightSide() instanceof Chest right) return readSpec(right);
        return Optional.empty();
    }

    private boolean supports(Material material) {
        return material == Material.CHEST
                || material == Material.TRAPPED_CHEST
                || material == Material.BARREL;
    }

    /**
     * Returns true when the holder, its backing block or either half of a double chest carries
     * the Theosis Lootr marker.
     *
     * <p>Works without LootrPlugin being installed.</p>
     */
    public static boolean isTowerLootHolder(TheosisPlugin plugin, InventoryHolder holder, World eventWorld) {
        // Builds the marker key locally from the plugin, so no bridge instance is needed; only the
        // marker byte is checked, not the tower id or the other keys.
        if (plugin == null || holder == null) return false;
        NamespacedKey markerKey = new NamespacedKey(plugin, MARKER_KEY);
        if (holder instanceof TileState tile && hasMarker(tile, markerKey)) return true;
        Location location = resolveBackingLocation(holder, eventWorld);
        if (location == null) return false;
        BlockState state = location.getBlock().getState();
        if (state instanceof TileState tile && hasMarker(tile, markerKey)) return true;
        if (!(state instanceof Chest chest)) return false;
        Inventory inventory = chest.getInventory();
        InventoryHolder inventoryHolder = inventory.getHolder();
        if (!(inventoryHolder instanceof DoubleChest doubleChest)) return false;
        return (doubleChest.getLeftSide() instanceof TileState left && hasMarker(left, markerKey))
                || (doubleChest.getRightSide() instanceof TileState right && hasMarker(right, markerKey));
    }

    private static boolean hasMarker(TileState tile, NamespacedKey markerKey) {
        Byte marker = tile.getPersistentDataContainer().get(markerKey, PersistentDataType.BYTE);
        return marker != null && marker == (byte) 1;
    }

    /**
     * A block-state holder gives its own location. Only holders whose class name matches
     * LOOTR_HOLDER_CLASS are asked for getChestKey, and that string is parsed. Any other holder,
     * or a key that is not a string, gives null.
     */
    static Location resolveBackingLocation(InventoryHolder holder, World eventWorld) {
        if (holder instanceof BlockState state) return state.getLocation();
        if (!LOOTR_HOLDER_CLASS.equals(holder.getClass().getName())) return null;
        try {
            Object raw = holder.getClass().getMethod("getChestKey").invoke(holder);
            return parseChestKey(raw instanceof String value ? value : null, eventWorld);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Splits on the last three commas so the world name may itself contain commas;
     * "my,world,10,64,-3" gives world "my,world" at 10,64,-3. The event world is used only when
     * lookup by name fails and its name matches. An empty world name, unparsable numbers or an
     * unknown world give null.
     */
    static Location parseChestKey(String chestKey, World fallbackWorld) {
        if (chestKey == null || chestKey.isBlank()) return null;
        int zSeparator = chestKey.lastIndexOf(',');
        int ySeparator = zSeparator > 0 ? chestKey.lastIndexOf(',', zSeparator - 1) : -1;
        int xSeparator = ySeparator > 0 ? chestKey.lastIndexOf(',', ySeparator - 1) : -1;
        if (xSeparator <= 0 || ySeparator <= xSeparator || zSeparator <= ySeparator) return null;
        try {
            String worldName = chestKey.substring(0, xSeparator);
            World world = Bukkit.getWorld(worldName);
            if (world == null && fallbackWorld != null && fallbackWorld.getName().equals(worldName)) {
                world = fallbackWorld;
            }
            if (world == null) return null;
            int x = Integer.parseInt(chestKey.substring(xSeparator + 1, ySeparator));
            int y = Integer.parseInt(chestKey.substring(ySeparator + 1, zSeparator));
            int z = Integer.parseInt(chestKey.substring(zSeparator + 1));
            return new Location(world, x, y, z);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Bit-mixing step made of xor-shifts and multiplications that spreads input bits across the
     * whole long; it is the final step of stableSeed and playerSeed.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        value ^= value >>> 31;
        return value;
    }

    /**
     * backingLocation is the block the spec was read from; clearPendingEmptyTables uses it after
     * loot generation.
     */
    record TowerLootSpec(String towerId, int level, long seed, Location backingLocation) {}
}
