/*
 * Main entry point of the Theosis plugin: onEnable loads and merges config and language files,
 * starts the boss, elite, gem, variant and backpack services, registers world, gem, enchanting and
 * equipment listeners, registers every custom effect into one EffectManager, and binds commands;
 * onDisable stops those services and unregisters the effects. The plugin instance is kept in a
 * static field so other code can reach the shared services through accessors such as lang(),
 * tiers() and runtime(). It also defines chiseled-bookshelf crafting recipes that are removed and
 * re-added by key, an XP cost table for enchanting levels, a per-world timer that periodically
 * tries to spawn an elite squad near a player, and a nested listener that maps each player's
 * client locale to a language bundle.
 */
package Draratec.theosis;

import Draratec.theosis.anvil.AnvilSocketListener;
import Draratec.theosis.backpack.BackpackDyeListener;
import Draratec.theosis.backpack.BackpackListener;
import Draratec.theosis.backpack.BackpackOpenRegistry;
import Draratec.theosis.backpack.BackpackUtils;
import Draratec.theosis.boss.BossCombatListener;
import Draratec.theosis.boss.BossDeathListener;
import Draratec.theosis.boss.BossService;
import Draratec.theosis.boss.EliteBossService;
import Draratec.theosis.commands.BossCommand;
import Draratec.theosis.commands.GemCommand;
import Draratec.theosis.commands.InspectCommand;
import Draratec.theosis.commands.LangCommand;
import Draratec.theosis.commands.TestItemCommand;
import Draratec.theosis.commands.TheosisAreaCommand;
import Draratec.theosis.commands.TheosisBackpackCommand;
import Draratec.theosis.commands.TheosisCaneCommand;
import Draratec.theosis.commands.TheosisCommand;
import Draratec.theosis.commands.TheosisFxCommand;
import Draratec.theosis.commands.TheosisHubCommand;
import Draratec.theosis.commands.TheosisHubListener;
import Draratec.theosis.commands.TheosisReloadCommand;
import Draratec.theosis.commands.TierCommand;
import Draratec.theosis.commands.WorldTierCommand;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.impl.AquaGillsEffect;
import Draratec.theosis.effect.impl.AreaMinerEffect;
import Draratec.theosis.effect.impl.AutoFeedEffect;
import Draratec.theosis.effect.impl.BerserkerHasteEffect;
import Draratec.theosis.effect.impl.ChainsawEffect;
import Draratec.theosis.effect.impl.ChestElytraEffect;
import Draratec.theosis.effect.impl.ClarityEffect;
import Draratec.theosis.effect.impl.CritEffect;
import Draratec.theosis.effect.impl.DodgeEffect;
import Draratec.theosis.effect.impl.EnduranceMountEffect;
import Draratec.theosis.effect.impl.EnemySenseEffect;
import Draratec.theosis.effect.impl.FireWardEffect;
import Draratec.theosis.effect.impl.FlameTouchEffect;
import Draratec.theosis.effect.impl.FlightBootsEffect;
import Draratec.theosis.effect.impl.GravityCrushEffect;
import Draratec.theosis.effect.impl.HarvesterEffect;
import Draratec.theosis.effect.impl.LavaWalkEffect;
import Draratec.theosis.effect.impl.LifestealEffect;
import Draratec.theosis.effect.impl.LightweightEffect;
import Draratec.theosis.effect.impl.MaxHealthEffect;
import Draratec.theosis.effect.impl.NightwatchEffect;
import Draratec.theosis.effect.impl.OverheatEffect;
import Draratec.theosis.effect.impl.ParryEffect;
import Draratec.theosis.effect.impl.PegasusMountEffect;
import Draratec.theosis.effect.impl.QuickdrawEffect;
import Draratec.theosis.effect.impl.ReflectProjectilesEffect;
import Draratec.theosis.effect.impl.ScavengerEffect;
import Draratec.theosis.effect.impl.ScholarEffect;
import Draratec.theosis.effect.impl.ShieldBashEffect;
import Draratec.theosis.effect.impl.SlayerArthropodEffect;
import Draratec.theosis.effect.impl.SlayerEnderEffect;
import Draratec.theosis.effect.impl.SlayerIllagerEffect;
import Draratec.theosis.effect.impl.SlayerUndeadEffect;
import Draratec.theosis.effect.impl.SnowWalkEffect;
import Draratec.theosis.effect.impl.SoulboundEffect;
import Draratec.theosis.effect.impl.StepHighEffect;
import Draratec.theosis.effect.impl.StonebreakerEffect;
import Draratec.theosis.effect.impl.StormSlamEffect;
import Draratec.theosis.effect.impl.SwiftstepEffect;
import Draratec.theosis.effect.impl.TelekinesisEffect;
import Draratec.theosis.effect.impl.ThornsLiteEffect;
import Draratec.theosis.effect.impl.TorchPlacerEffect;
import Draratec.theosis.effect.impl.WarMountEffect;
import Draratec.theosis.effect.impl.WardAuraEffect;
import Draratec.theosis.effect.impl.WardEffect;
import Draratec.theosis.effect.runtime.EffectRuntime;
import Draratec.theosis.enchant.EnchantOvercapScaler;
import Draratec.theosis.enchant.EnchantTableListenerV2;
import Draratec.theosis.enchant.ShelfPlaceBreakListener;
import Draratec.theosis.enchant.ShelfType;
import Draratec.theosis.gems.DamageGemListener;
import Draratec.theosis.gems.DefenseGemListener;
import Draratec.theosis.gems.GemEffectsListener;
import Draratec.theosis.gems.GemEffectsTicker;
import Draratec.theosis.gems.GemFusionAnvilListener;
import Draratec.theosis.gems.TopazDropsListener;
import Draratec.theosis.gems.UtilityGemListener;
import Draratec.theosis.listener.RespawnListener;
import Draratec.theosis.listeners.EquipmentTracker;
import Draratec.theosis.listeners.EquipmentWatcher;
import Draratec.theosis.tier.TierManager;
import Draratec.theosis.tier.TierProgressListener;
import Draratec.theosis.util.ConfigAutoMerge;
import Draratec.theosis.variants.VariantGemLoot;
import Draratec.theosis.variants.VariantService;
import Draratec.theosis.world.BlizzardEffectListener;
import Draratec.theosis.world.CampfireComfortListener;
import Draratec.theosis.world.CaneGrowthTweaks;
import Draratec.theosis.world.ColdExposureListener;
import Draratec.theosis.world.ExplorationLootSpawner;
import Draratec.theosis.world.FrozenWaterListener;
import Draratec.theosis.world.HeatAuraListener;
import Draratec.theosis.world.LootEnchantScaler;
import Draratec.theosis.world.SandstormEffectListener;
import Draratec.theosis.world.WorldLootListener;
import Draratec.theosis.worldgen.structurebooster.StructureBooster;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class TheosisPlugin extends JavaPlugin {
    /**
     * Assigned as the first step of onEnable, so inst() returns null before the plugin is enabled.
     */
    private static TheosisPlugin instance;

    public static TheosisPlugin inst(){ return instance; }

    private LanguageManager languageManager;
    private final DropTables dropTables = new DropTables();
    private final GemConfig gemConfig   = new GemConfig();
    /**
     * Built when the plugin object is constructed, before onEnable runs, unlike the services that
     * onEnable assigns below.
     */
    private final TierManager tierManager = new TierManager(this);
    private TierProgressListener tierListener;
    private VariantService variants;
    private BossService bossService;
    private EliteBossService eliteBosses;
    private EffectManager effectManager;
    private EffectRuntime effectRuntime;
    private StructureBooster structureBooster;
    public TierManager tierManager() { return tierManager; }

    /**
     * Every CustomEffect created in onEnable is kept here so onDisable can unregister the same
     * instances later.
     */
    private final java.util.List<CustomEffect> registered = new java.util.ArrayList<>();
    private GemEffectsTicker gemTicker;
    private BackpackOpenRegistry backpackOpenRegistry;

    public LanguageManager lang() { return languageManager; }
    public DropTables drops() { return dropTables; }
    public GemConfig gemCfg() { return gemConfig; }
    public TierManager tiers() { return tierManager; }
    public EffectManager effectsManager() { return effectManager; }
    public EffectRuntime runtime() { return effectRuntime; }
    public BossService bosses() { return bossService; }

    /**
     * Removes the six recipe keys first so calling this again re-adds them instead of stacking a
     * second registration under a key already in use. There are two head recipes per shelf type;
     * the ids passed here must match the array in removeShelfRecipes, or onDisable will leave
     * recipes behind.
     */
    public void registerShelfRecipes() {
        removeShelfRecipes();

        addBookshelfRingRecipe("shelf_quanta_heads_creeper", makeShelfItem(ShelfType.QUANTA), Material.CREEPER_HEAD);
        addBookshelfRingRecipe("shelf_quanta_heads_zombie", makeShelfItem(ShelfType.QUANTA), Material.ZOMBIE_HEAD);

        addBookshelfRingRecipe("shelf_etherna_heads_skeleton", makeShelfItem(ShelfType.ETHERNA), Material.SKELETON_SKULL);
        addBookshelfRingRecipe("shelf_etherna_heads_piglin", makeShelfItem(ShelfType.ETHERNA), Material.PIGLIN_HEAD);

        addBookshelfRingRecipe("shelf_arcana_heads_wither", makeShelfItem(ShelfType.ARCANA), Material.WITHER_SKELETON_SKULL);
        addBookshelfRingRecipe("shelf_arcana_heads_dragon", makeShelfItem(ShelfType.ARCANA), Material.DRAGON_HEAD);
    }

    /**
     * Builds a chiseled bookshelf whose name is colored by type and localized, and whose
     * persistent data stores the enum name (for example "ARCANA") so the item's type can be read
     * back later. If the item has no meta, the bare bookshelf is returned untagged. Both switches
     * cover every ShelfType constant without a default, so a new constant fails to compile until
     * it gets a key and a color here.
     */
    public org.bukkit.inventory.ItemStack makeShelfItem(ShelfType type) {
        org.bukkit.inventory.ItemStack it = new org.bukkit.inventory.ItemStack(Material.CHISELED_BOOKSHELF);
        org.bukkit.inventory.meta.ItemMeta m = it.getItemMeta();
        // Without meta there is nowhere to put a name or a tag, so the plain stack is the result.
        if (m == null) return it;

        String key = switch (type) {
            case QUANTA   -> "shelf.quanta";
            case ETHERNA  -> "shelf.etherna";
            case ARCANA   -> "shelf.arcana";
        };
        ChatColor color = switch (type) {
            case QUANTA   -> ChatColor.AQUA;
            case ETHERNA  -> ChatColor.LIGHT_PURPLE;
            case ARCANA   -> ChatColor.GOLD;
        };
        // lang() must already be set, so this can only run after onEnable has created the
        // LanguageManager.
        m.setDisplayName(color + lang().formatGlobal(key));

        // Prefer the shared key from DataKeys when it exists, otherwise fall back to a local one
        NamespacedKey shelfKey;
        // The field is read statically by name; any failure, such as the field not existing or not
        // holding a NamespacedKey, falls back to a plugin-namespaced "shelf_type" key.
        try {
            shelfKey = (NamespacedKey) DataKeys.class.getField("SHELF_TYPE").get(null);
        } catch (Throwable ignore) {
            shelfKey = new NamespacedKey(this, "shelf_type");
        }
        m.getPersistentDataContainer().set(shelfKey, org.bukkit.persistence.PersistentDataType.STRING, type.name());
        it.setItemMeta(m);
        return it;
    }

    /**
     * Registers a shaped recipe with eight bookshelves around one center ingredient; the key is
     * namespaced to this plugin, so removeShelfRecipes can find it again with the same string.
     */
    private void addBookshelfRingRecipe(String key, org.bukkit.inventory.ItemStack result, org.bukkit.inventory.RecipeChoice center) {
        NamespacedKey k = new NamespacedKey(this, key);
        org.bukkit.inventory.ShapedRecipe r = new org.bukkit.inventory.ShapedRecipe(k, result);
        // A sees the eight border slots and B the middle slot of a 3x3 grid.
        r.shape("AAA", "ABA", "AAA");
        r.setIngredient('A', new org.bukkit.inventory.RecipeChoice.MaterialChoice(Material.BOOKSHELF));
        r.setIngredient('B', center);
        r.setGroup("theosis_shelves");
        org.bukkit.Bukkit.addRecipe(r);
    }

    /**
     * Convenience overload that wraps a single material as the center ingredient.
     */
    private void addBookshelfRingRecipe(String key, org.bukkit.inventory.ItemStack result, org.bukkit.Material centerMat) {
        addBookshelfRingRecipe(key, result, new org.bukkit.inventory.RecipeChoice.MaterialChoice(centerMat));
    }

    /**
     * Removes by the same plugin-namespaced keys that registerShelfRecipes adds; a key with no
     * recipe behind it simply matches nothing.
     */
    private void removeShelfRecipes() {
        String[] ids = {
                "shelf_quanta_heads_creeper","shelf_quanta_heads_zombie",
                "shelf_etherna_heads_skeleton","shelf_etherna_heads_piglin",
                "shelf_arcana_heads_wither","shelf_arcana_heads_dragon"
        };
        for (String id : ids) {
            org.bukkit.Bukkit.removeRecipe(new NamespacedKey(this, id));
        }
    }

    /**
     * Returns the XP level cost for an enchanting level. A value under enchant_table.cost.<level>
     * in config wins, raised to at least 1, so a configured 0 or -5 becomes 1. Otherwise levels 6
     * to 10 use the built-in table (6 costs 12, 10 costs 36) and every other level uses 2*level+2,
     * so level 3 costs 8 and level 11 costs 24.
     */
    public int xpCostFor(int level) {
        java.util.Map<Integer,Integer> defaults = java.util.Map.of(
                6,  12,
                7,  18,
                8,  24,
                9,  30,
                10, 36
        );

        org.bukkit.configuration.ConfigurationSection sec =
                getConfig().getConfigurationSection("enchant_table.cost");

        // contains() is checked first so a missing entry uses the defaults instead of getInt's 0,
        // which would then be clamped to 1.
        if (sec != null && sec.contains(String.valueOf(level))) {
            return Math.max(1, sec.getInt(String.valueOf(level)));
        }

        return defaults.getOrDefault(level, Math.max(1, (2*level) + 2));
    }
    /**
     * Per-world deadline in epoch milliseconds for the next elite spawn attempt; a world with no
     * entry is never checked by the timer.
     */
    private final java.util.Map<org.bukkit.World, Long> nextEliteAt = new java.util.HashMap<>();
    /**
     * Handle to the repeating elite timer, kept so a restart or onDisable can cancel it.
     */
    private org.bukkit.scheduler.BukkitTask eliteTick;
    private EliteBossService eliteService;

    public EliteBossService elites() { return eliteService; }

    /**
     * Schedules a first deadline for each currently loaded world, cancels any running timer so two
     * never run at once, then polls every 200 ticks (10 seconds at 20 ticks per second), starting
     * after 20 ticks. When a world's deadline has passed, it tries a spawn and immediately picks a
     * new deadline, whether or not the spawn happened.
     */
    private void startEliteAutoSpawns() {
        for (World w : getServer().getWorlds()) scheduleNextElite(w);

        if (eliteTick != null) eliteTick.cancel();
        eliteTick = getServer().getScheduler().runTaskTimer(this, () -> {
            long now = System.currentTimeMillis();
            for (World world : getServer().getWorlds()) {
                Long at = nextEliteAt.get(world);
                // Worlds loaded after this method ran have no entry, so at is null and they are
                // skipped.
                if (at != null && now >= at) {
                    tryEliteSpawn(world);
                    scheduleNextElite(world);
                }
            }
        }, 20L, 200L);
    }
    /**
     * nextInt's upper bound is exclusive, so maxM + 1 yields 1, 2 or 3 minutes; a roll of 2 sets
     * the deadline 120000 ms from now.
     */
    private void scheduleNextElite(World w) {
        int minM = 1;
        int maxM = 3;
        int delayMin = java.util.concurrent.ThreadLocalRandom.current().nextInt(minM, maxM + 1);
        nextEliteAt.put(w, System.currentTimeMillis() + (delayMin * 60_000L));
    }

    /**
     * Picks the living, non-spectator player nearest the world spawn as the target, then counts
     * entities carrying the elite_flag byte 1 within elites.range_blocks of that player. Only when
     * that count is below elites.max_squads_in_area does it ask the elite service to spawn near
     * the target, passing 8 and 16.
     */
    private void tryEliteSpawn(World w) {
        Player target = null;
        double best = Double.MAX_VALUE;
        for (Player p : w.getPlayers()) {
            if (!p.isValid() || p.isDead()) continue;
            if (p.getGameMode() == org.bukkit.GameMode.SPECTATOR) continue;

            // Squared distances are compared directly, which avoids a square root per player while
            // keeping the same order.
            double d = p.getLocation().distanceSquared(w.getSpawnLocation());
            if (d < best) { best = d; target = p; }
        }
        // An empty world, or one holding only dead or spectating players, gets no spawn this
        // cycle.
        if (target == null) return;
        int range = getConfig().getInt("elites.range_blocks", 64);
        int cap   = getConfig().getInt("elites.max_squads_in_area", 1);

        NamespacedKey eliteKey = new NamespacedKey(this, "elite_flag");
        int nearbyLeaders = 0;
        // Compared against squared distance, so with the default range of 64 this is 4096.
        double r2 = range * range;
        for (org.bukkit.entity.LivingEntity le : w.getLivingEntities()) {
            Byte flag = le.getPersistentDataContainer().get(eliteKey, org.bukkit.persistence.PersistentDataType.BYTE);
            if (flag == null || flag != 1) continue;
            if (le.getLocation().distanceSquared(target.getLocation()) <= r2) {
                nearbyLeaders++;
                // Counting can stop once the cap is reached, because the result is already
                // blocked.
                if (nearbyLeaders >= cap) break;
            }
        }
        // With a cap of 0 this is true even when no leaders are nearby, so no elite spawns at all.
        if (nearbyLeaders >= cap) {
            getLogger().fine("[Elites] Bloqueado spawn: leaders=" + nearbyLeaders + " cap=" + cap + " range=" + range + " cerca de " + target.getName());
            return;
        }
        elites().forceSpawnNear(target, 8, 16);
    }



    /**
     * Resends the player's inventory to the client; any failure is ignored, so a language change
     * never throws from here.
     */
    public void refreshLanguageFor(Player p) {
        try { p.updateInventory(); } catch (Throwable ignored) {}
    }

    /**
     * Copies a language file out of the jar only when the jar contains it, and with replace set to
     * false an existing copy on disk is kept.
     */
    private void saveLangIfPresent(String code) {
        if (getResource("lang/" + code + ".yml") != null) {
            saveResource("lang/" + code + ".yml", false);
        }
    }

    @Override
    public void onEnable() {
        instance = this;
        // The default config is written first, then missing keys are merged in from the jar, and
        // only then reloaded so the in-memory config sees the merged keys.
        saveDefaultConfig();
        ConfigAutoMerge.mergeFromJar(this, "config.yml");
        reloadConfig();
        ConfigAutoMerge.mergeFromJar(this, "lang/en_US.yml");
        ConfigAutoMerge.mergeFromJar(this, "lang/es_ES.yml");

        // Runs before the language manager and every listener so they all see initialized keys.
        DataKeys.init(this);
        languageManager = new LanguageManager(this);
        // Languages are loaded before registerShelfRecipes, which localizes item names through
        // lang().
        languageManager.loadAll();

        dropTables.reload(this);
        gemConfig.reload(this);

        this.tierListener = new TierProgressListener(this);
        bossService = new BossService(this);
        bossService.start();
        // Stored in eliteService, which elites() returns and onDisable stops.
        eliteService = new EliteBossService(this, null);
        eliteService.start();

        BackpackUtils.init(this);
        // BackpackUtils has to be initialized first because its get() result is passed in here.
        BackpackOpenRegistry.init(this, BackpackUtils.get());

        new BackpackListener(this);
        new BackpackDyeListener(this);


        PluginManager pm = getServer().getPluginManager();

        // Runs after languages are loaded, since makeShelfItem calls lang().formatGlobal.
        registerShelfRecipes();
        pm.registerEvents(new AnvilSocketListener(this), this);
        pm.registerEvents(new TopazDropsListener(this), this);
        pm.registerEvents(new DamageGemListener(this), this);
        pm.registerEvents(new DefenseGemListener(), this);
        pm.registerEvents(new UtilityGemListener(), this);
        pm.registerEvents(new GemFusionAnvilListener(this), this);
        gemTicker = new GemEffectsTicker(this);
        gemTicker.start();

        variants = new VariantService(this);
        variants.start();

        // The manager must exist before the effect loop and before EquipmentTracker and
        // RespawnListener, which both receive it.
        effectManager = new EffectManager();
        effectRuntime = new EffectRuntime(this, null);


        new EquipmentWatcher(this).register();
        new WorldLootListener(this).register();
        new Draratec.theosis.world.RetroLootRefiller(this).register();
        // Each registerIfEnabled call decides inside its own class whether to register.
        new ExplorationLootSpawner(this).registerIfEnabled();
        new CaneGrowthTweaks(this).registerIfEnabled();
        new ColdExposureListener(this).registerIfEnabled();
        new BlizzardEffectListener(this).registerIfEnabled();
        new HeatAuraListener(this).registerIfEnabled();
        new FrozenWaterListener(this).registerIfEnabled();
        new CampfireComfortListener(this).registerIfEnabled();
        new SandstormEffectListener(this).registerIfEnabled();

        registered.add(new NightwatchEffect());
        registered.add(new BerserkerHasteEffect());
        registered.add(new SwiftstepEffect());
        registered.add(new StepHighEffect());
        registered.add(new FlameTouchEffect());
        registered.add(new TorchPlacerEffect());
        registered.add(new SoulboundEffect());
        registered.add(new LifestealEffect());
        registered.add(new TelekinesisEffect());
        registered.add(new MaxHealthEffect());
        registered.add(new CritEffect());
        registered.add(new DodgeEffect());
        registered.add(new EnemySenseEffect());
        registered.add(new LavaWalkEffect());
        registered.add(new AutoFeedEffect());
        registered.add(new FlightBootsEffect());
        registered.add(new AreaMinerEffect());
        registered.add(new SnowWalkEffect());
        registered.add(new ChainsawEffect());
        registered.add(new ClarityEffect());
        registered.add(new AquaGillsEffect());
        registered.add(new FireWardEffect());
        registered.add(new ScholarEffect());
        registered.add(new ScavengerEffect());
        registered.add(new QuickdrawEffect());
        registered.add(new HarvesterEffect());
        registered.add(new StonebreakerEffect());
        registered.add(new SlayerArthropodEffect());
        registered.add(new SlayerIllagerEffect());
        registered.add(new SlayerEnderEffect());
        registered.add(new ThornsLiteEffect());
        registered.add(new LightweightEffect());
        registered.add(new ChestElytraEffect());
        registered.add(new WardEffect());
        registered.add(new SlayerUndeadEffect());
        registered.add(new ParryEffect());
        registered.add(new WardAuraEffect());
        registered.add(new ShieldBashEffect());
        registered.add(new ReflectProjectilesEffect());
        registered.add(new StormSlamEffect());
        registered.add(new GravityCrushEffect());
        registered.add(new OverheatEffect());
        registered.add(new PegasusMountEffect());
        registered.add(new WarMountEffect());
        registered.add(new EnduranceMountEffect());

        // Each effect attaches itself to this plugin and the shared manager, and its id is logged
        // once registered.
        for (CustomEffect e : registered) {
            e.register(this, effectManager);
            getLogger().info("[FX] Registrado: " + e.id());
        }

        getServer().getPluginManager().registerEvents(new EquipmentTracker(effectManager), this);
        getServer().getPluginManager().registerEvents(this.tierListener, this);
        getServer().getPluginManager().registerEvents(new ShelfPlaceBreakListener(this), this);
        getServer().getPluginManager().registerEvents(new EnchantTableListenerV2(this), this);
        getServer().getPluginManager().registerEvents(new BossDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new BossCombatListener(this), this);

        // This command is looked up without a null check, unlike the guarded ones below, so it has
        // to be declared in plugin.yml.
        getCommand("theosisbackpack").setExecutor(new TheosisBackpackCommand(this));
        getCommand("theosisbackpack").setTabCompleter(new TheosisBackpackCommand(this));
        // The constructor registers the listener itself.
        new EnchantOvercapScaler(this);
        getServer().getPluginManager().registerEvents(new GemEffectsListener(this), this);
        getServer().getPluginManager().registerEvents(new VariantGemLoot(this), this);
        getCommand("theosisreload").setExecutor(new TheosisReloadCommand(this));
        getServer().getPluginManager().registerEvents(new LootEnchantScaler(this), this);
        getServer().getPluginManager().registerEvents(new LocaleBridge(this), this);

        getServer().getPluginManager().registerEvents(new TheosisHubListener(this), this);
        getServer().getPluginManager().registerEvents(new RespawnListener(this, effectManager), this);

        // getCommand returns null for a command missing from plugin.yml; each guard skips that
        // command instead of failing enable.
        if (getCommand("theosis") != null) getCommand("theosis").setExecutor(new TheosisCommand(this));
        if (getCommand("theosislang") != null) getCommand("theosislang").setExecutor(new LangCommand(this));
        if (getCommand("theosistestitem") != null) getCommand("theosistestitem").setExecutor(new TestItemCommand(this));
        if (getCommand("theosisinspect") != null) getCommand("theosisinspect").setExecutor(new InspectCommand(this));
        if (getCommand("theosisgem") != null) getCommand("theosisgem").setExecutor(new GemCommand(this));
        if (getCommand("theosistier") != null) getCommand("theosistier").setExecutor(new TierCommand(this));
        if (getCommand("theosisworldtier") != null) getCommand("theosisworldtier").setExecutor(new WorldTierCommand(this));
        if (getCommand("theosisboss") != null) getCommand("theosisboss").setExecutor(new BossCommand(this, bossService));
        if (getCommand("theosisfx") != null) getCommand("theosisfx").setExecutor(new TheosisFxCommand());
        if (getCommand("theosiscane") != null) {
            var caneCmd = new TheosisCaneCommand();
            getCommand("theosiscane").setExecutor(caneCmd);
        } else {
            getLogger().warning("Comando 'theosiscane' no está en plugin.yml");
        }
        if (getCommand("theosisarea") != null) {
            var areaCmd = new TheosisAreaCommand();
            getCommand("theosisarea").setExecutor(areaCmd);
            getCommand("theosisarea").setTabCompleter(areaCmd);
        }
        if (getCommand("theosishub") != null) {
            getCommand("theosishub").setExecutor(new TheosisHubCommand(this));
        } else {
            getLogger().warning("Comando 'theosishub' no está en plugin.yml");
        }
        Bukkit.getConsoleSender().sendMessage(languageManager.formatGlobal("enabled"));
    }

    @Override
    public void onDisable() {
        // Services are stopped and their fields cleared to null, so their null checks skip them if
        // this runs again.
        if (variants != null) variants.stop();
        if (structureBooster != null) structureBooster.disable();
        // Removes the shelf recipes by key so they do not remain on the server after the plugin is
        // disabled.
        removeShelfRecipes();
        if (eliteService != null) { eliteService.stop(); eliteService = null; }
        if (eliteTick != null) { eliteTick.cancel(); eliteTick = null; }
        if (gemTicker != null) { gemTicker.stop(); gemTicker = null; }
        if (bossService != null) { bossService.stop(); bossService = null; }
        // Each unregister is wrapped separately so one failing effect does not stop the rest from
        // being removed.
        for (CustomEffect e : registered) {
            try { e.unregister(this, effectManager); } catch (Throwable ignored) {}
        }
        Bukkit.getConsoleSender().sendMessage(languageManager.formatGlobal("disabled"));
        getLogger().info("§e[Theosis] Efectos custom descargados.");
    }

    public StructureBooster structures() { return structureBooster; }
    /**
     * Read-only view over the registered list: callers cannot modify it, but it reflects the
     * list's current contents.
     */
    public java.util.List<CustomEffect> effects() { return java.util.Collections.unmodifiableList(registered); }

    /**
     * Sets a player's language on join and again whenever the client reports new options, turning
     * the client locale into a lang_COUNTRY code and falling back to a bundled language when no
     * matching bundle exists.
     */
    private static final class LocaleBridge implements Listener {
        private final TheosisPlugin plugin;
        LocaleBridge(TheosisPlugin plugin) { this.plugin = plugin; }

        @EventHandler
        public void onJoin(PlayerJoinEvent e) {
            final Player p = e.getPlayer();
            String code = normalize(e.getPlayer().locale());
            setLangIfAvailable(p, code);
        }

        @EventHandler
        public void onClientOptions(com.destroystokyo.paper.event.player.PlayerClientOptionsChangeEvent e) {
            final Player p = e.getPlayer();
            String code = normalize(e.getLocale());
            setLangIfAvailable(p, code);
        }

        /**
         * Lowercases the language and uppercases the country, with "en" and "US" filling in empty
         * parts, so a Locale with only "de" becomes "de_US" and a null Locale becomes "en_US".
         */
        private static String normalize(java.util.Locale loc) {
            if (loc == null) return "en_US";
            String lang = (loc.getLanguage() == null || loc.getLanguage().isEmpty()) ? "en" : loc.getLanguage().toLowerCase(java.util.Locale.ROOT);
            String country = (loc.getCountry() == null || loc.getCountry().isEmpty()) ? "US" : loc.getCountry().toUpperCase(java.util.Locale.ROOT);
            return lang + "_" + country;
        }
        /**
         * Splits on either hyphen or underscore, so "pt-br" becomes "pt_BR", "es" becomes "es_US",
         * and a null or empty string becomes "en_US".
         */
        private static String normalize(String raw) {
            if (raw == null || raw.isEmpty()) return "en_US";
            String[] parts = raw.split("[-_]");
            String lang = parts[0].toLowerCase(java.util.Locale.ROOT);
            String country = (parts.length > 1 ? parts[1] : "US").toUpperCase(java.util.Locale.ROOT);
            return lang + "_" + country;
        }
        /**
         * hasBundle is found and called through reflection; if the method is missing or returns
         * false, a code starting with "es" falls back to es_ES and anything else to en_US. For
         * example "es_MX" without a bundle becomes es_ES and "fr_FR" becomes en_US. Any other
         * failure, such as a null result failing to unbox, is swallowed and the player's language
         * is left unchanged.
         */
        private void setLangIfAvailable(Player p, String code) {
            try {
                // hasBundle is looked up reflectively; without it, fall back to the bundled languages
                boolean ok;
                try { ok = (Boolean) plugin.lang().getClass().getMethod("hasBundle", String.class).invoke(plugin.lang(), code); }
                catch (NoSuchMethodException ex) { ok = false; }
                if (!ok) code = code.startsWith("es") ? "es_ES" : "en_US";
                plugin.lang().setPlayerLang(p, code);
                // Runs after the language is set, so the resent inventory goes out once the new
                // code is in place.
                plugin.refreshLanguageFor(p);
            } catch (Throwable ignored) {}
        }
    }
}
