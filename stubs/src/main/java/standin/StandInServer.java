// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.structure.StructureManager;
import standin.entity.Entities;
import standin.inventory.Inventories;
import standin.inventory.StandInItemFactory;
import standin.world.BlockDataImpl;
import standin.world.StandInLootTable;
import standin.world.StandInStructureManager;
import standin.world.StandInWorld;

/**
 * The in-memory server: worlds, players, plugins, commands, the tick scheduler and recipes, all held
 * in fields. One server at a time is Bukkit's server; shutdown() lets a new one take its place.
 */
public final class StandInServer implements Server {
    /**
     * This is a fixed version, reported by getVersion and getBukkitVersion, whereas Paper takes
     * these from its own build.
     */
    public static final String MINECRAFT_VERSION = "1.21.1";
    private static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());
    private static StandInServer instance;

    private final File directory;
    private final Logger logger;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    /**
     * Ops live only in memory, keyed by lower-case name, whereas Paper keeps them in ops.json by
     * UUID.
     */
    private final Set<String> ops = new HashSet<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<NamespacedKey, LootTable> lootTables = new LinkedHashMap<>();
    private final List<StandInBossBar> bossBars = new ArrayList<>();
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final Scoreboard mainScoreboard = new StandInScoreboard();
    private final ScoreboardManager scoreboardManager = new ScoreboardManagerImpl();
    private final UnsafeValues unsafe = new UnsafeValuesImpl();
    private ItemFactory itemFactory;
    private StructureManager structureManager;
    private String resourcePack = "";

    /** A server whose directory is the system property standin.dir, or a new temporary one. */
    public StandInServer() {
        this(defaultDirectory());
    }

    /** A server in the directory; a stand-in server still running in this JVM is shut down first. */
    public StandInServer(File directory) {
        if (instance != null) {
            instance.shutdown();
        }
        this.directory = directory;
        directory.mkdirs();
        OUTPUT.clear();
        logger = Logger.getLogger("Minecraft");
        routeToLog(logger, "");
        scheduler = new StandInScheduler(this);
        pluginManager = new StandInPluginManager(this, commandMap);
        Bukkit.setServer(this);
        instance = this;
    }

    private static File defaultDirectory() {
        String dir = System.getProperty("standin.dir");
        if (dir != null && !dir.isEmpty()) {
            return new File(dir);
        }
        try {
            return Files.createTempDirectory("standin-server").toFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create a server directory", e);
        }
    }

    public static StandInServer get() {
        return instance;
    }

    /** Prints a line of console output and keeps it in output(). */
    public static void log(String line) {
        OUTPUT.add(line);
        System.out.println(line);
    }

    /** Every line logged since this server started (live list; tests may clear it). */
    public List<String> output() {
        return OUTPUT;
    }

    /** Plain text of a legacy (section sign) formatted string. */
    public static String plain(String legacy) {
        return legacy == null ? "null" : plain(LegacyComponentSerializer.legacySection().deserialize(legacy));
    }

    public static String plain(Component component) {
        return component == null ? "null" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Sends the logger's records to log(), each line starting with the prefix. */
    static void routeToLog(Logger target, String prefix) {
        target.setUseParentHandlers(false);
        for (Handler handler : target.getHandlers()) {
            if (handler instanceof LogHandler) {
                target.removeHandler(handler);
            }
        }
        target.addHandler(new LogHandler(prefix));
    }

    /** Disables the plugins and gives up Bukkit's server slot, so that a new server can be made. */
    public void shutdown() {
        // Players stay in the lists and no world is saved or unloaded, unlike Paper's shutdown,
        // which kicks every player and saves the worlds.
        disablePlugins();
        try {
            Field field = Bukkit.class.getDeclaredField("server");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (instance == this) {
            instance = null;
        }
    }

    public File getDirectory() {
        return directory;
    }

    // ---- worlds and players ----

    public World createWorld(String name, World.Environment env) {
        String key = name.toLowerCase(Locale.ROOT);
        World world = worlds.get(key);
        if (world == null) {
            world = new StandInWorld(name, env);
            worlds.put(key, world);
        }
        return world;
    }

    /** The player joins: made at the first world's spawn, PlayerJoinEvent fired, join message sent. */
    public Player addPlayer(String name) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException("Player " + name + " is already online");
        }
        if (worlds.isEmpty()) {
            throw new IllegalStateException("No world to put " + name + " in: createWorld first");
        }
        // A joining player always appears at the first world's spawn, whereas Paper restores a
        // returning player's saved world and position.
        StandInWorld world = (StandInWorld) worlds.values().iterator().next();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = Entities.player(this, name, id, world.getSpawnLocation());
        players.put(id, player);
        if (!world.getEntities().contains(player)) {
            world.addEntity(player);
        }
        // This join message is literal text, whereas Paper sends a translatable yellow message.
        PlayerJoinEvent event = new PlayerJoinEvent(player,
                Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        broadcast(event.joinMessage());
        return player;
    }

    /** The player quits: PlayerQuitEvent fired, removed from its world, quit message sent. */
    public void removePlayer(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        players.remove(player.getUniqueId());
        World world = player.getWorld();
        if (world instanceof StandInWorld standInWorld) {
            standInWorld.removeEntity(player);
        }
        broadcast(event.quitMessage());
    }

    private void broadcast(Component message) {
        if (message == null) {
            return;
        }
        for (Player player : new ArrayList<>(players.values())) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    /** Operator status by player name (case-insensitive). */
    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void setOp(String name, boolean op) {
        if (op) {
            ops.add(name.toLowerCase(Locale.ROOT));
        } else {
            ops.remove(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // The result is a copy taken now, whereas Paper returns an unmodifiable live view that
        // follows joins and quits.
        return Collections.unmodifiableList(new ArrayList<>(players.values()));
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : worlds.values()) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Player player = players.get(uuid);
        if (player != null) {
            return player;
        }
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    // ---- plugins, scheduler, commands ----

    public Plugin loadPlugin(File jar) {
        return pluginManager.loadPlugin(jar);
    }

    public void enablePlugin(Plugin plugin) {
        pluginManager.enablePlugin(plugin);
    }

    public void disablePlugins() {
        pluginManager.disablePlugins();
    }

    /** Advances the server n ticks, running the tasks that come due. */
    public void tick(int n) {
        scheduler.tick(n);
    }

    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    /** Runs a command line (without the leading slash); an unknown command tells the sender so. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        if (commandMap.dispatch(sender, line, pluginManager)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        return commandMap.tabComplete(sender, line);
    }

    /** The tick scheduler itself (also the regionized schedulers' backend). */
    public StandInScheduler scheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler.regionScheduler();
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler.globalRegionScheduler();
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler.asyncScheduler();
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    // ---- recipes ----

    /** Adds a keyed recipe; a key already in use is refused with IllegalStateException. */
    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) {
            return false;
        }
        NamespacedKey key = keyed.getKey();
        if (recipes.containsKey(key)) {
            throw new IllegalStateException("Duplicate recipe ignored with ID " + key);
        }
        recipes.put(key, recipe);
        return true;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        return new ArrayList<>(recipes.values()).iterator();
    }

    // ---- factories ----

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) throws IllegalArgumentException {
        return createInventory(owner, size, "Chest");
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) throws IllegalArgumentException {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException(
                    "Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return Inventories.create(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return Inventories.create(owner, type, type.getDefaultSize(), title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        StandInBossBar bar = new StandInBossBar(title, color, style, flags);
        bossBars.add(bar);
        return bar;
    }

    /** Every boss bar created so far (shown to its players while visible). */
    public List<StandInBossBar> bossBars() {
        return List.copyOf(bossBars);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return BlockDataImpl.create(material);
    }

    /** Parses "minecraft:name" or "name", either with "[property=value,...]". */
    @Override
    public BlockData createBlockData(String data) throws IllegalArgumentException {
        return BlockDataImpl.parse(data);
    }

    /**
     * The loot table of the key: one registered with registerLootTable, or, in the minecraft
     * namespace, vanilla's table of that key (known by its key only; the stand-in lists none of
     * vanilla's); null for any other key.
     */
    @Override
    public LootTable getLootTable(NamespacedKey key) {
        LootTable table = lootTables.get(key);
        // Any key in the minecraft namespace gets a table here, even one that names no vanilla
        // table, where Paper gives null.
        if (table == null && key != null && key.getNamespace().equals(NamespacedKey.MINECRAFT)) {
            table = new StandInLootTable(key);
            lootTables.put(key, table);
        }
        return table;
    }

    public void registerLootTable(LootTable table) {
        lootTables.put(table.getKey(), table);
    }

    @Override
    public ItemFactory getItemFactory() {
        if (itemFactory == null) {
            itemFactory = new StandInItemFactory();
        }
        return itemFactory;
    }

    @Override
    public StructureManager getStructureManager() {
        if (structureManager == null) {
            structureManager = new StandInStructureManager();
        }
        return structureManager;
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Either name or uniqueId must be non-null and not blank");
        }
        return new StandInPlayerProfile(uniqueId, name);
    }

    @Override
    public UnsafeValues getUnsafe() {
        return unsafe;
    }

    // ---- identity and regions ----

    @Override
    public String getName() {
        return "Paper";
    }

    public String getVersion() {
        return "stand-in (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getResourcePack() {
        return resourcePack;
    }

    public void setResourcePack(String url) {
        resourcePack = url == null ? "" : url;
    }

    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        // The answer is true for any place and on any thread, whereas Paper answers by whether the
        // calling thread ticks that place, so off the tick thread it gives false.
        return true;
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return true;
    }

    @Override
    public boolean isOwnedByCurrentRegion(Block block) {
        return true;
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return true;
    }

    @Override
    public String toString() {
        return "StandInServer{" + getVersion() + "}";
    }

    private final class ScoreboardManagerImpl implements ScoreboardManager {
        @Override
        public Scoreboard getMainScoreboard() {
            return mainScoreboard;
        }
    }

    private static final class UnsafeValuesImpl implements UnsafeValues {
        @Override
        public NamespacedKey getBiomeKey(org.bukkit.RegionAccessor accessor, int x, int y, int z) {
            Biome biome = accessor.getBiome(x, y, z);
            return biome == null ? null : biome.getKey();
        }
    }

    /** Prints each record through log(): prefix, the level unless INFO, the message, any stack trace. */
    private static final class LogHandler extends Handler {
        private final String prefix;
        private final SimpleFormatter formatter = new SimpleFormatter();

        LogHandler(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            StringBuilder line = new StringBuilder(prefix);
            if (record.getLevel() != Level.INFO) {
                line.append(record.getLevel().getName()).append(": ");
            }
            line.append(formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
            }
            log(line.toString());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
