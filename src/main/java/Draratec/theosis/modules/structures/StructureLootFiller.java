package draratec.theosis.modules.structures;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.modules.gems.GemItemFactory;
import draratec.theosis.modules.gems.api.GemType;
import draratec.theosis.modules.gems.registry.GemRegistry;
import draratec.theosis.modules.loot.LootAugmentService;
import draratec.theosis.modules.loot.LootModule;
import draratec.theosis.modules.loot.LootProfile;
import draratec.theosis.modules.loot.LootProfileService;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Fills containers inside a placed tower footprint with loot, scanning a
 * budgeted number of blocks per tick. Besides the built-in pools and gems,
 * containers go through the Theosis loot augment pipeline.
 */
public final class StructureLootFiller {

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final GemRegistry gemRegistry;
    private final GemItemFactory gemFactory;
    private final NamespacedKey lootFilledKey;

    /** Marks containers whose contents went through the augment pass. */
    private final NamespacedKey lootAugmentedKey;

    /** Optional bridge to Lootr; may be null. */
    private final TowerLootrCompatibility lootrBridge;

    public StructureLootFiller(TheosisPlugin plugin, ConfigService config,
                               GemRegistry gemRegistry, GemItemFactory gemFactory,
                               NamespacedKey lootFilledKey,
                               TowerLootrCompatibility lootrBridge) {
        this.plugin = plugin;
        this.config = config;
        this.gemRegistry = gemRegistry;
        this.gemFactory = gemFactory;
        this.lootFilledKey = lootFilledKey;
        this.lootAugmentedKey = new NamespacedKey(plugin, "theosis_structure_loot_augmented");
        this.lootrBridge = lootrBridge;
        if (GET_PDC == null) {
            try { GET_PDC = BlockState.class.getMethod("getPersistentDataContainer"); } catch (Throwable ignored) {}
        }
        if (STATE_UPDATE == null) {
            try { STATE_UPDATE = BlockState.class.getMethod("update", boolean.class, boolean.class); } catch (Throwable ignored) {}
        }
    }

    /**
     * @param onDone called when the fill finishes, is skipped, or times out.
     */
    public void fillLootBudgeted(String towerId,
                                 TowerPlacerService.PlacedStructure area,
                                 Random random,
                                 String locale,
                                 Runnable onDone) {
        // With no area, or a world disabled in config, nothing is scanned, but onDone still runs
        // so the caller's completion logic always fires.
        if (area == null || config.isWorldDisabled(area.origin())) { if (onDone != null) onDone.run(); return; }
        String base = "structures.towers." + towerId + ".loot.";
        if (!config.structures().getBoolean(base + "enabled", true)) { if (onDone != null) onDone.run(); return; }

        // The config level is forced into 1..3 because the pool, stack-count and gem-roll switches
        // only distinguish 1, 2 and everything else. For example, a configured 5 becomes 3 and 0
        // becomes 1.
        int level = clamp(config.structures().getInt(base + "level", 2), 1, 3);

        // Blocks scanned per tick; most are a cheap material-name check.
        int budget = Math.max(80, config.structures().getInt("structures.performance.loot_blocks_per_tick", 2500));

        // A single cursor is shared by every tick of this task, so each tick resumes where the
        // previous one stopped.
        final BoundingCursor cursor = new BoundingCursor(area);

        // Containers with viewers are deferred and retried until the viewers leave.
        final ArrayDeque<CursorPos> deferredQueue = new ArrayDeque<>();

        // This is a one-element array because the timer lambda must mutate a counter that outlives
        // each tick.
        final int[] idleTicks = new int[]{0};

        // The task runs every tick, on the scheduler for the origin's region, until one of the
        // cancel paths below calls task.cancel().
        TheosisScheduler.regionTimer(plugin, area.origin(), task -> {
            if (config.isWorldDisabled(area.origin())) { task.cancel(); if (onDone != null) onDone.run(); return; }
            // While any chunk of the footprint is not owned, the whole tick is skipped. The cursor
            // does not advance and the idle counter is untouched.
            if (!ownsFootprint(area)) return;

            int processed = 0;
            boolean changedAny = false;
            // Each deferred container is retried at most once per tick so the cursor keeps moving.
            int deferredBudget = deferredQueue.size();

            while (processed < budget) {
                CursorPos p;
                // Deferred positions are drained before the cursor. A position re-queued during
                // this tick goes to the tail beyond deferredBudget, so it is not retried until the
                // next tick.
                if (deferredBudget > 0) { deferredBudget--; p = deferredQueue.pollFirst(); }
                else p = cursor.hasNext() ? cursor.next() : null;
                if (p == null) break;

                World w = area.origin().getWorld();
                if (w == null) break;
                Block b = w.getBlockAt(p.x(), p.y(), p.z());
                // The material name is checked before getState, so most blocks cost only a name
                // comparison. Every skip still counts against the budget.
                if (!isPotentialContainer(b.getType())) { processed++; continue; }
                // Skip positions the placed structure marks as not fillable.
                if (!area.canFillContainerAt(p.x(), p.y(), p.z())) { processed++; continue; }

                BlockState state = b.getState();
                // Blocks whose names match but have no inventory, such as an ender chest if its
                // state lacks one, are dropped here.
                if (!(state instanceof InventoryHolder holder)) { processed++; continue; }
                // Skip already-stamped containers so a re-stamp over the
                // same footprint doesn't double-fill on top of items we already rolled.
                if (isLootFilled(state)) { processed++; continue; }

                Inventory inv = holder.getInventory();
                if (inv == null) { processed++; continue; }

                // Don't mutate an inventory that is currently open; retry next tick.
                if (hasHumanViewers(inv)) {
                    deferredQueue.offerLast(p);
                    processed++;
                    continue;
                }

                // Let Lootr handle the container when the bridge accepts it;
                // otherwise fill it directly below.
                if (lootrBridge != null
                        && lootrBridge.prepare(state, towerId, level, random.nextLong())) {
                    changedAny = true;
                    processed++;
                    continue;
                }

                populateTowerLoot(inv, towerId, level, w, random, locale);
                // The filled marker is written after the loot is placed. A container is only
                // skipped on a later pass once it actually holds rolled loot.
                markLootFilled(state);
                markLootAugmented(state);
                changedAny = true;
                processed++;
            }

            // The fill is finished only when the cursor is exhausted and no deferred container is
            // left.
            boolean doneFooting = !cursor.hasNext() && deferredQueue.isEmpty();
            if (doneFooting) { task.cancel(); if (onDone != null) onDone.run(); return; }

            // Safety: if the cursor is done but deferred containers remain active
            // for too long (e.g. a player AFK'd inside a chest), cap at a timeout.
            if (!cursor.hasNext() && !deferredQueue.isEmpty()) {
                // Only a tick that wrote something resets the timeout. Ticks spent retrying
                // still-open containers count as idle.
                if (changedAny) {
                    idleTicks[0] = 0;
                } else {
                    idleTicks[0]++;
                    // 600 idle ticks is about 30 seconds at the normal 20 ticks per second. After
                    // that onDone runs even though the deferred containers stay unfilled.
                    if (idleTicks[0] >= 600) { task.cancel(); if (onDone != null) onDone.run(); }
                }
            } else {
                // The timeout only applies once the cursor is exhausted. While blocks remain to
                // scan, the counter stays at zero.
                idleTicks[0] = 0;
            }
        }, 1L, 1L);
    }

    /**
     * Rolls tower loot into the given inventory: vanilla pools, gems,
     * allowed-material injection and the Theosis augment pass.
     */
    void populateTowerLoot(Inventory inv, String towerId, int level,
                           World world, Random random, String locale) {
        if (inv == null || towerId == null || world == null || random == null) return;

        // Any tower id containing "end" in any letter case selects the End pools, whatever the
        // world. An End-environment world always does.
        final boolean isEnd = world.getEnvironment() == World.Environment.THE_END
                || towerId.equalsIgnoreCase("end_tower")
                || towerId.toLowerCase(Locale.ROOT).contains("end");

        // 1) Vanilla loot.
        applyVanillaLoot(inv, level, isEnd, random);

        // 2) Custom gem loot off the Theosis GemRegistry.
        applyGems(inv, towerId, level, random, locale);

        // 3) Allowed-materials injection (does nothing if an allowed item is already present).
        //    Runs before augmentation so injected items can be augmented too.
        injectAllowedMaterialsIfNeeded(inv, world.getEnvironment(), random);

        // 4) Theosis loot augment, as configured for this dimension's loot profile.
        applyTheosisAugment(inv, world, random, locale);
    }

    /**
     * True if anyone is currently viewing the inventory.
     */
    private boolean hasHumanViewers(Inventory inv) {
        if (inv == null) return false;
        try { return !inv.getViewers().isEmpty(); }
        catch (Throwable ignored) { return false; }
    }

    // Loot pools

    private void applyVanillaLoot(Inventory inv, int level, boolean isEnd, Random r) {
        // The stack count is rolled from min..max inclusive. For example, End level 2 gives 3 +
        // nextInt(4), so 3 to 6 stacks. Overworld level 3 gives 5 to 10 stacks.
        int stacksMin = isEnd ? switch (level) { case 1 -> 2; case 2 -> 3; default -> 4; }
                              : switch (level) { case 1 -> 2; case 2 -> 3; default -> 5; };
        int stacksMax = isEnd ? switch (level) { case 1 -> 4; case 2 -> 6; default -> 9; }
                              : switch (level) { case 1 -> 4; case 2 -> 7; default -> 10; };
        int stacks = stacksMin + r.nextInt(stacksMax - stacksMin + 1);

        LootPool pool = isEnd ? endPool(level) : overworldPool(level);
        for (int i = 0; i < stacks; i++) {
            ItemStack it = pool.roll(r);
            if (it == null) continue;
            addItemSmart(inv, it, r);
        }
    }

    private LootPool overworldPool(int level) {
        LootPool p = new LootPool();
        // Filler (common)
        p.add(Material.BREAD, 1, 4, 25);
        p.add(Material.COOKED_BEEF, 1, 3, 14);
        p.add(Material.COOKED_CHICKEN, 1, 4, 14);
        p.add(Material.TORCH, 8, 24, 18);
        p.add(Material.ARROW, 6, 18, 14);
        p.add(Material.COAL, 4, 16, 18);
        p.add(Material.IRON_INGOT, 1, 6, 16);
        p.add(Material.GOLD_INGOT, 1, 5, 10);
        p.add(Material.WHEAT_SEEDS, 2, 10, 12);
        p.add(Material.MELON_SEEDS, 1, 4, 6);
        p.add(Material.PUMPKIN_SEEDS, 1, 4, 6);

        // Levels add entries on top of the lower tiers' entries, so a level 3 pool contains every
        // level 1 and level 2 entry too.
        if (level >= 2) {
            p.add(Material.REDSTONE, 2, 12, 10);
            p.add(Material.LAPIS_LAZULI, 2, 10, 8);
            p.add(Material.GUNPOWDER, 1, 8, 9);
            p.add(Material.EMERALD, 1, 3, 3);
            p.add(Material.SADDLE, 1, 1, 2);
        }
        if (level >= 3) {
            p.add(Material.DIAMOND, 1, 2, 2);
            p.add(Material.NAME_TAG, 1, 1, 1);
            p.add(Material.GOLDEN_APPLE, 1, 1, 1);
        }
        return p;
    }

    private LootPool endPool(int level) {
        LootPool p = new LootPool();
        p.add(Material.CHORUS_FRUIT, 2, 10, 26);
        p.add(Material.ENDER_PEARL, 1, 5, 18);
        p.add(Material.END_STONE, 8, 32, 16);
        p.add(Material.OBSIDIAN, 2, 10, 14);

        if (level >= 2) {
            p.add(Material.END_ROD, 2, 8, 10);
            p.add(Material.EXPERIENCE_BOTTLE, 1, 6, 10);
            p.add(Material.PHANTOM_MEMBRANE, 1, 2, 6);
        }
        if (level >= 3) {
            p.add(Material.SHULKER_SHELL, 1, 2, 2);
            p.add(Material.DIAMOND, 1, 2, 2);
        }
        return p;
    }

    private void addItemSmart(Inventory inv, ItemStack it, Random r) {
        // Up to 12 random slots are tried so items scatter across the container. After that,
        // addItem stacks or places the item wherever the inventory allows.
        int tries = 12;
        int size = inv.getSize();
        for (int i = 0; i < tries; i++) {
            int slot = r.nextInt(size);
            ItemStack cur = inv.getItem(slot);
            if (cur == null || cur.getType() == Material.AIR) {
                inv.setItem(slot, it);
                return;
            }
        }
        inv.addItem(it);
    }

    // Gem loot

    private void applyGems(Inventory inv, String towerId, int level, Random random, String locale) {
        if (gemRegistry == null || gemFactory == null) return;

        String base = "structures.towers." + towerId + ".loot.";
        // hardCap is at least 1 even if the config says 0 or less.
        int hardCap = Math.max(1, config.structures().getInt(base + "gems_max_tier", 2)); // default <= II

        int rollsMin = switch (level) { case 1 -> 1; case 2 -> 2; default -> 3; };
        int rollsMax = switch (level) { case 1 -> 2; case 2 -> 4; default -> 6; };

        int tierMin = 1;
        // Tiers never exceed II, even if gems_max_tier is set higher. For example, hardCap 1
        // forces tier 1 and hardCap 5 still allows only 1 or 2.
        int tierMax = Math.min(2, hardCap);

        int rolls = rollsMin + random.nextInt(rollsMax - rollsMin + 1);
        for (int i = 0; i < rolls; i++) {
            GemType gem = pickGem(random);
            // If no gem type is enabled with a positive weight, the remaining rolls are abandoned.
            if (gem == null) break;

            int tier = tierMin + random.nextInt(tierMax - tierMin + 1);
            // The tier is also held to the gem's own maxTier, so a gem type with maxTier 1 always
            // drops as tier I.
            tier = Math.min(tier, Math.min(gem.maxTier(), hardCap));

            ItemStack it = gemFactory.createGem(locale, gem, tier);
            addItemSmart(inv, it, random);
        }
    }

    private GemType pickGem(Random random) {
        List<GemType> list = new ArrayList<>();
        for (GemType g : gemRegistry.all()) {
            if (!g.enabled(config)) continue;
            int w = g.weight(config);
            if (w <= 0) continue;
            list.add(g);
        }
        if (list.isEmpty()) return null;

        int total = 0;
        for (GemType g : list) total += Math.max(1, g.weight(config));
        // This is a cumulative weight pick. For weights 3 and 1 the total is 4; rolls 0 to 2 pick
        // the first gem and roll 3 picks the second.
        int roll = random.nextInt(total);
        int acc = 0;
        for (GemType g : list) {
            acc += Math.max(1, g.weight(config));
            if (roll < acc) return g;
        }
        return list.get(list.size() - 1);
    }

    // Fill markers and chunk ownership

    /**
     * True only if every chunk covered by the footprint is owned according to
     * {@link TheosisRegionOwnership#isOwned(World, int, int)}.
     */
    private boolean ownsFootprint(TowerPlacerService.PlacedStructure area) {
        World w = area.origin().getWorld();
        if (w == null) return false;
        // The arithmetic shift floors toward negative infinity, which matches chunk coordinates
        // for negative blocks. For example, -1 >> 4 = -1 and -17 >> 4 = -2, while 15 >> 4 = 0.
        int minCX = area.minX() >> 4, maxCX = area.maxX() >> 4;
        int minCZ = area.minZ() >> 4, maxCZ = area.maxZ() >> 4;
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                if (!TheosisRegionOwnership.isOwned(w, cx, cz)) return false;
            }
        }
        return true;
    }

    private boolean isPotentialContainer(Material m) {
        if (m == null) return false;
        String n = m.name();
        // The suffix checks also match variants such as TRAPPED_CHEST and every colored
        // SHULKER_BOX.
        return n.endsWith("CHEST")
                || n.equals("BARREL")
                || n.endsWith("SHULKER_BOX")
                || n.equals("HOPPER")
                || n.equals("DISPENSER")
                || n.equals("DROPPER")
                || n.equals("FURNACE")
                || n.equals("SMOKER")
                || n.equals("BLAST_FURNACE");
    }

    private boolean isLootFilled(BlockState state) {
        if (state == null) return false;
        if (state instanceof TileState ts) {
            Byte b = ts.getPersistentDataContainer().get(lootFilledKey, PersistentDataType.BYTE);
            // Only the exact byte 1 counts as filled. A missing key or any other value means the
            // container has not been filled.
            return b != null && b == (byte) 1;
        }
        return false;
    }

    private void markLootFilled(BlockState state) {
        if (state == null) return;
        // The state is re-read from the block so the forced update writes the block as it is now,
        // after the fill. update(true, false) forces the write and applies no physics.
        BlockState fresh = state.getBlock().getState();
        if (fresh instanceof TileState ts) {
            ts.getPersistentDataContainer().set(lootFilledKey, PersistentDataType.BYTE, (byte) 1);
            ts.update(true, false);
        }
    }

    private PersistentDataContainer getPdc(BlockState state) {
        if (state instanceof TileState ts) return ts.getPersistentDataContainer();
        return null;
    }

    // small utils

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    // bounding cursor + loot pool

    private record CursorPos(int x, int y, int z) {}

    /** Walks the placed footprint one block at a time. */
    private static final class BoundingCursor {
        private final int minX, minY, minZ, maxX, maxY, maxZ;
        private int x, y, z;
        private boolean started = false;
        private boolean done = false;

        BoundingCursor(TowerPlacerService.PlacedStructure area) {
            this.minX = area.minX();
            this.minY = area.minY();
            this.minZ = area.minZ();
            this.maxX = area.maxX();
            this.maxY = area.maxY();
            this.maxZ = area.maxZ();
        }

        boolean hasNext() {
            if (done) return false;
            if (!started) return true;
            // hasNext turns false as soon as the cursor sits on the max corner. A next() call past
            // that point returns the max corner once more, then null.
            return !(x == maxX && y == maxY && z == maxZ);
        }

        /**
         * Iteration order is z fastest, then x, then y. For example, a 2x1x2 box yields (0,0,0),
         * (0,0,1), (1,0,0), (1,0,1).
         */
        CursorPos next() {
            if (done) return null;
            if (!started) {
                started = true;
                x = minX; y = minY; z = minZ;
                return new CursorPos(x, y, z);
            }
            if (z < maxZ) {
                z++;
            } else {
                z = minZ;
                if (x < maxX) {
                    x++;
                } else {
                    x = minX;
                    if (y < maxY) {
                        y++;
                    } else {
                        done = true;
                    }
                }
            }
            if (done) return new CursorPos(maxX, maxY, maxZ);
            return new CursorPos(x, y, z);
        }
    }

    /** Weighted loot roll. */
    private static final class LootPool {
        private static final class Entry {
            final Material mat; final int min; final int max; final int weight;
            Entry(Material mat, int min, int max, int weight) {
                this.mat = mat; this.min = min; this.max = max; this.weight = weight;
            }
        }
        private final List<Entry> entries = new ArrayList<>();
        private int total = 0;

        void add(Material mat, int min, int max, int weight) {
            if (mat == null || weight <= 0) return;
            // The amount range is normalized to min at least 1 and max at least the given min. For
            // example, add(BREAD, 1, 4, 25) yields 1 to 4 bread.
            entries.add(new Entry(mat, Math.max(1, min), Math.max(min, max), weight));
            total += weight;
        }

        ItemStack roll(Random r) {
            if (entries.isEmpty() || total <= 0) return null;
            // The roll falls into the entry whose cumulative weight first exceeds it. With BREAD
            // 25 then COOKED_BEEF 14, rolls 0 to 24 give bread and 25 to 38 give beef.
            int roll = r.nextInt(total);
            int acc = 0;
            for (Entry e : entries) {
                acc += e.weight;
                if (roll < acc) {
                    int amt = e.min + r.nextInt(e.max - e.min + 1);
                    return new ItemStack(e.mat, amt);
                }
            }
            Entry last = entries.get(entries.size() - 1);
            return new ItemStack(last.mat, last.min);
        }
    }

    // INJECT: allowed-materials top-up, configured per world environment in
    // loot/<env>.yml.

    /**
     * Parsed inject settings from loot/<env>.yml, loaded lazily and cached
     * per environment.
     */
    private final EnumMap<World.Environment, InjectCfg> injectCache = new EnumMap<>(World.Environment.class);

    private record InjectCfg(boolean enabled,
                             boolean injectWhenNoEligible,
                             int min,
                             int max,
                             List<Material> allowed) {
        int rollAmount(Random r) {
            // A reversed range is swapped, and a non-positive minimum becomes 1. For example, min
            // 5 and max 2 roll 2 to 5. A range whose top is 0 or less yields 0.
            int a = Math.min(min, max), b = Math.max(min, max);
            if (b <= 0) return 0;
            if (a <= 0) a = 1;
            if (a == b) return a;
            return a + r.nextInt(b - a + 1);
        }
    }

    /**
     * Each environment's file is parsed on first use and cached. Later edits to the file are not
     * re-read by this instance.
     */
    private InjectCfg injectCfgFor(World.Environment env) {
        InjectCfg cached = injectCache.get(env);
        if (cached != null) return cached;

        String id = switch (env) {
            case NETHER -> "nether";
            case THE_END -> "end";
            default -> "overworld";
        };
        String path = "loot/" + id + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            // A missing file is copied from the plugin jar; a copy failure is ignored. An
            // unreadable or absent file loads as empty, so its defaults (enabled true,
            // inject_when_no_eligible false) turn injection off.
            try { plugin.saveResource(path, false); } catch (Throwable ignored) {}
        }
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        boolean enabled = cfg.getBoolean("enabled", true);
        boolean inject  = cfg.getBoolean("inject_when_no_eligible", false);
        int min = cfg.getInt("inject_amount.min", 1);
        int max = cfg.getInt("inject_amount.max", 1);

        List<Material> allowed = new ArrayList<>();
        for (String entry : cfg.getStringList("allowed_materials")) {
            if (entry == null) continue;
            // Names are matched case-insensitively after trimming. Unknown names are dropped.
            try { allowed.add(Material.valueOf(entry.trim().toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ignored) {}
        }
        InjectCfg out = new InjectCfg(enabled, inject, min, max, allowed);
        injectCache.put(env, out);
        return out;
    }

    /**
     * Top-up for structure loot after normal generation. If no item in the
     * container matches the allowed materials for the environment, one to
     * three entries from that list are placed into the container. Malformed
     * material names are ignored.
     */
    private void injectAllowedMaterialsIfNeeded(Inventory inv,
                                                World.Environment env,
                                                Random r) {
        if (inv == null) return;
        InjectCfg cfg = injectCfgFor(env);
        // Injection only happens when the file explicitly enables inject_when_no_eligible.
        if (!cfg.enabled || !cfg.injectWhenNoEligible) return;
        if (cfg.allowed.isEmpty()) return;

        boolean hasEligible = false;
        for (ItemStack it : inv.getContents()) {
            if (it == null || it.getType().isAir()) continue;
            if (cfg.allowed.contains(it.getType())) { hasEligible = true; break; }
        }
        if (hasEligible) return;

        // A rolled 0 from rollAmount still becomes 1 after the clamp below.
        int amount = cfg.rollAmount(r);

        // Clamp to keep a broken config from spamming the chest.
        amount = Math.max(1, Math.min(3, amount));

        for (int i = 0; i < amount; i++) {
            Material mat = cfg.allowed.get(r.nextInt(cfg.allowed.size()));
            ItemStack gear = new ItemStack(mat, 1);
            addItemForce(inv, gear, r);
        }
    }

    /**
     * Places the item into a random free slot if one is found within a few
     * tries; otherwise takes the first slot that doesn't hold a gem,
     * overwriting whatever is there.
     */
    private void addItemForce(Inventory inv, ItemStack it, Random r) {
        int size = inv.getSize();
        // Prefer a random free slot so injected items don't cluster at the top.
        for (int tries = 0; tries < 16; tries++) {
            int slot = r.nextInt(size);
            ItemStack cur = inv.getItem(slot);
            if (cur == null || cur.getType() == Material.AIR) {
                inv.setItem(slot, it);
                return;
            }
        }
        // Fallback: first slot that isn't a gem, empty or not.
        for (int slot = 0; slot < size; slot++) {
            ItemStack cur = inv.getItem(slot);
            if (cur != null && cur.getType() != Material.AIR && looksLikeGem(cur)) continue; // Protect gems.
            inv.setItem(slot, it);
            return;
        }
    }

    /** Cheap guard: true if any PDC key of the item contains "gem". */
    private boolean looksLikeGem(ItemStack it) {
        try {
            ItemMeta meta = it.getItemMeta();
            if (meta == null) return false;
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            for (org.bukkit.NamespacedKey k : pdc.getKeys()) {
                // This matches the key part only, so any plugin's key containing "gem" protects
                // the item.
                if (k.getKey().toLowerCase(Locale.ROOT).contains("gem")) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // Theosis LootAugment bridge ---------------------------------------------------
    // After vanilla loot and gems are placed, walk the container and convert
    // eligible items through the LootModule's augmenter.

    /**
     * Walks the target inventory and, for any item that {@link
     * LootAugmentService#isTheosisEligible(Material)} calls eligible AND the
     * LootProfile allows by material, runs {@link LootAugmentService#tryAugment}
     * on it. Does nothing while the inventory has viewers, or when the loot
     * module, its services or the environment's profile are missing or disabled.
     * If nothing is converted and the profile asks for it, freshly augmented
     * items are injected into empty slots instead.
     */
    private void applyTheosisAugment(Inventory inv,
                                     World world,
                                     Random random,
                                     String openerLocale) {
        if (inv == null || world == null) return;
        // Any viewer aborts the whole augment pass for this container. It is not retried later.
        if (hasHumanViewers(inv)) return;

        // The LootModule owns the augment pipeline; without it the stock
        // structure loot is left as is.
        if (plugin.moduleManager() == null) return;
        LootModule lm = plugin.moduleManager().lootModule();
        if (lm == null) return;
        LootProfileService profiles = lm.profiles();
        LootAugmentService augmenter = lm.augmenter();
        if (profiles == null || augmenter == null) return;

        World.Environment env = world.getEnvironment();
        LootProfile profile = profiles.byWorldEnvironment(env);
        if (profile == null || !profile.enabled()) return;

        // Capture every slot we'd want to augment, plus the empty ones for injection.
        java.util.List<Integer> eligibleSlots = new java.util.ArrayList<>();
        java.util.List<Integer> emptySlots = new java.util.ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType().isAir()) {
                emptySlots.add(i);
                continue;
            }
            Material type = it.getType();
            // The profile's material filter runs before the eligibility check; both must pass for
            // a slot to be collected.
            if (!profile.isMaterialAllowed(type)) continue;
            if (LootAugmentService.isTheosisEligible(type)) eligibleSlots.add(i);
        }

        if (eligibleSlots.isEmpty()) {
            if (profile.injectWhenNoEligible()) {
                injectFreshAugmented(inv, profile, world, random, openerLocale, emptySlots);
            }
            return;
        }

        // Shuffle the iteration order so repeated runs with different seeds
        // don't always favor the same slot ordering.
        Collections.shuffle(eligibleSlots, random);
        int converted = 0;
        for (int slot : eligibleSlots) {
            // Yield if someone opened the chest mid-augment.
            if (hasHumanViewers(inv)) return;
            ItemStack item = inv.getItem(slot);
            // The slot is re-read and re-checked because earlier steps may have changed its
            // contents since the scan.
            if (item == null || item.getType().isAir()) continue;
            Material type = item.getType();
            if (!profile.isMaterialAllowed(type)) continue;
            if (!LootAugmentService.isTheosisEligible(type)) continue;
            boolean ok = augmenter.tryAugment(item, profile, world, random, openerLocale);
            if (ok) {
                // The same stack is written back so the augmented result is stored in the
                // inventory.
                inv.setItem(slot, item);
                converted++;
            }
        }
        // Nothing converted: fall back to injecting freshly augmented items.
        if (converted <= 0 && profile.injectWhenNoEligible()) {
            injectFreshAugmented(inv, profile, world, random, openerLocale, emptySlots);
        }
    }

    /**
     * Puts up to three items from the profile's allowed materials into empty
     * slots, each passed through the Theosis augmenter first.
     */
    private void injectFreshAugmented(Inventory inv,
                                      LootProfile profile,
                                      World world,
                                      Random random,
                                      String openerLocale,
                                      List<Integer> emptySlots) {
        if (plugin.moduleManager() == null) return;
        LootModule lm = plugin.moduleManager().lootModule();
        if (lm == null || lm.augmenter() == null) return;
        // Only slots that were empty at scan time are used. emptySlots is shuffled in place.
        if (emptySlots == null || emptySlots.isEmpty()) return;
        List<Material> pool = new ArrayList<>(profile.allowedMaterials());
        if (pool.isEmpty()) return;
        Collections.shuffle(emptySlots, random);
        // At least one and at most three items are placed, and never more than the number of empty
        // slots.
        int amount = Math.max(1, profile.injectAmount().clampRoll(random));
        amount = Math.min(amount, 3);
        int placed = 0;
        // Each empty slot is tried once. A failed tryAugment leaves that slot empty and moves on,
        // so fewer than amount items may be placed.
        for (int i = 0; i < emptySlots.size() && placed < amount; i++) {
            Material mat = pool.get(random.nextInt(pool.size()));
            ItemStack fresh = new ItemStack(mat, 1);
            boolean ok = lm.augmenter().tryAugment(fresh, profile, world, random, openerLocale);
            if (ok) {
                inv.setItem(emptySlots.get(i), fresh);
                placed++;
            }
        }
    }

    /**
     * Writes the augmented marker onto the container's tile state.
     */
    private void markLootAugmented(BlockState state) {
        if (state == null) return;
        // As with the filled marker, the block is re-read so the forced update carries the current
        // contents.
        BlockState fresh = state.getBlock().getState();
        if (fresh instanceof TileState ts) {
            ts.getPersistentDataContainer().set(lootAugmentedKey, PersistentDataType.BYTE, (byte) 1);
            ts.update(true, false);
        }
    }

    /**
     * This field is looked up once, in the constructor. If the lookup fails it stays null and is
     * tried again on the next construction.
     */
    private static Method GET_PDC;

    private static Method STATE_UPDATE;

}
