/*
 * Runs arcane decomposition stations, each a respawn anchor standing on a barrel, with an 8-slot
 * virtual storage and at most one pending batch per block location, both saved through
 * ArcaneStationStore. A batch is checked by checkOutputs, claimed in busyAnchors, written to the
 * store as pending, then given a finish task and a four-phase charge animation. finishProcess
 * inserts the outputs, saves, clears the busy mark, resets the anchor charge and notifies both
 * listeners. ensureLoaded reads saved state lazily, or migrates legacy barrel data, and
 * resumeProcess restarts or completes a pending batch from its saved ready time. The class also
 * builds dust and tome items, tome recipes and extracted enchanted books, and shutdown sets
 * stopped so later finish and animation steps do nothing.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.util.BlockStateAccess;
import draratec.theosis.util.CustomModelDataCompat;
import draratec.theosis.util.ItemModelCompat;
import draratec.theosis.util.PersistentDataNumbers;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ArcaneDecompositionService {
    private final TheosisPlugin plugin;

    private final ConfigService config;
    private final LangService lang;
    /**
     * Persistent data keys that tag items with gem, dust, tome and extracted-book markers, plus
     * the key holding legacy barrel storage.
     */
    private final NamespacedKey gemIdKey;
    private final NamespacedKey gemTierKey;
    private final NamespacedKey dustTypeKey;
    private final NamespacedKey tomeTypeKey;
    private final NamespacedKey extractedBookKey;
    private final NamespacedKey barrelStorageKey;
    /**
     * Recipe keys use the same strings as the TomeType pdcValue entries.
     */
    private final NamespacedKey recipeDustCrude;
    private final NamespacedKey recipeDustRefined;
    private final NamespacedKey recipeDustPure;

    /**
     * Callback fired by finishProcess only after a batch's outputs are inserted and saved; it
     * receives the normalized anchor location itself, not a copy.
     */
    @FunctionalInterface
    public interface OutputListener {
        void onOutputInserted(Location anchor);
    }

    /**
     * Dust grades; tier is the gem tier that produces the dust and also selects its model data.
     */
    public enum DustType {
        CRUDE(1, Material.GUNPOWDER, "arcane_decomposition.item.dust_crude_name", "arcane_decomposition.item.dust_crude_lore"),
        REFINED(2, Material.SUGAR, "arcane_decomposition.item.dust_refined_name", "arcane_decomposition.item.dust_refined_lore"),
        PURE(3, Material.GLOWSTONE_DUST, "arcane_decomposition.item.dust_pure_name", "arcane_decomposition.item.dust_pure_lore");

        final int tier;
        final Material material;
        final String nameKey;
        final String loreKey;

        DustType(int tier, Material material, String nameKey, String loreKey) {
            this.tier = tier;
            this.material = material;
            this.nameKey = nameKey;
            this.loreKey = loreKey;
        }

        /**
         * Tiers 1 and 2 map directly, and every other value, such as 0 or 7, falls through to
         * PURE.
         */
        public static DustType fromTier(int tier) {
            return switch (tier) {
                case 1 -> CRUDE;
                case 2 -> REFINED;
                default -> PURE;
            };
        }
    }

    /**
     * Tome grades; pdcValue is written under tomeTypeKey and matched case-insensitively in
     * arcaneTomeType, and each tome pairs with the dust of the same rank.
     */
    public enum TomeType {
        CRUDE(Material.ENCHANTED_BOOK, DustType.CRUDE, "arcane_decomposition.item.tome_crude_name", "arcane_decomposition.item.tome_crude_lore", "arcane_tome_crude"),
        REFINED(Material.ENCHANTED_BOOK, DustType.REFINED, "arcane_decomposition.item.tome_refined_name", "arcane_decomposition.item.tome_refined_lore", "arcane_tome_refined"),
        PERFECT(Material.ENCHANTED_BOOK, DustType.PURE, "arcane_decomposition.item.tome_perfect_name", "arcane_decomposition.item.tome_perfect_lore", "arcane_tome_perfect");

        final Material material;
        final DustType dust;
        final String nameKey;
        final String loreKey;
        final String pdcValue;

        TomeType(Material material, DustType dust, String nameKey, String loreKey, String pdcValue) {
            this.material = material;
            this.dust = dust;
            this.nameKey = nameKey;
            this.loreKey = loreKey;
            this.pdcValue = pdcValue;
        }
    }

    /**
     * In-memory record of a running batch; finishProcess removes it with remove(anchor, data), so
     * only this exact instance is cleared.
     */
    public static final class ProcessData {
        final Location anchorLoc;
        final ArcaneStationStore.Pending pending;
        final VisualBatch visual;

        ProcessData(Location anchor, ArcaneStationStore.Pending pending) {
            this.anchorLoc = anchor;
            this.pending = pending;
            this.visual = new VisualBatch(pending.tier(), pending.amount(), pending.ticks());
        }
    }

    /**
     * Outcome of a start attempt; INVALID_STRUCTURE also covers invalid gem input and an empty
     * output list.
     */
    public enum StartResult {
        STARTED,
        BUSY,
        NO_SPACE,
        INVALID_STRUCTURE,
        SAVE_FAILED
    }

    /**
     * Anchors with a pending batch; set on start or when a pending batch is loaded, and cleared
     * only after finishProcess saves the outputs.
     */
    private final Set<Location> busyAnchors = ConcurrentHashMap.newKeySet();
    /**
     * Pending batch per anchor; the pending id inside it is what finish and animation tasks
     * compare against.
     */
    private final Map<Location, ProcessData> activeByAnchor = new ConcurrentHashMap<>();
    /**
     * Scheduled finish task per anchor; its presence stops resumeProcess from scheduling a second
     * one.
     */
    private final Map<Location, ScheduledTask> activeTasks = new ConcurrentHashMap<>();
    /**
     * Working copy of each station's storage; it is replaced only after the matching store write
     * succeeds.
     */
    private final Map<Location, ItemStack[]> virtualStorageByAnchor = new ConcurrentHashMap<>();
    /**
     * At most one viewer per anchor, claimed with putIfAbsent in openStorage.
     */
    private final Map<Location, UUID> storageViewers = new ConcurrentHashMap<>();
    /**
     * Anchors whose saved state has already been read, so ensureLoaded reads the store once per
     * anchor.
     */
    private final Set<Location> loadedStations = ConcurrentHashMap.newKeySet();
    private final ArcaneStationStore store;
    /**
     * Once true, starts, storage opens, saves and finishes are refused, and pending animation
     * phases stop.
     */
    private volatile boolean stopped;

    private volatile OutputListener outputListener;

    private volatile Consumer<Location> visualListener;

    public record VisualBatch(int tier, int amount, long durationTicks) {
    }

    /**
     * Returns null when the anchor has no pending batch.
     */
    public VisualBatch visualBatch(Location anchor) {
        var data = activeByAnchor.get(normalizeBlockLoc(anchor));
        return data == null ? null : data.visual;
    }

    public void setVisualListener(Consumer<Location> listener) {
        this.visualListener = listener;
    }

    /**
     * Hands the listener a clone, so it cannot move the stored key. Runtime failures are logged,
     * so a listener error cannot abort finishProcess partway through.
     */
    private void notifyVisual(Location anchor) {
        var listener = visualListener;
        if (listener == null) return;
        try {
            listener.accept(anchor.clone());
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Decomposition visual update: " + ex.getMessage());
        }
    }

    public ArcaneDecompositionService(TheosisPlugin plugin, ConfigService config, LangService lang) {
        this.plugin = plugin;
        // Station state lives in an arcane-stations folder inside the plugin data folder.
        this.store = new ArcaneStationStore(plugin.getDataFolder().toPath().resolve("arcane-stations"));

        this.config = config;
        this.lang = lang;
        this.gemIdKey = new NamespacedKey(plugin, "theosis_gem_id");
        this.gemTierKey = new NamespacedKey(plugin, "theosis_gem_tier");
        this.dustTypeKey = new NamespacedKey(plugin, "theosis_arcane_dust_type");
        this.tomeTypeKey = new NamespacedKey(plugin, "theosis_arcane_tome_type");
        this.extractedBookKey = new NamespacedKey(plugin, "theosis_arcane_extracted_book");
        this.barrelStorageKey = new NamespacedKey(plugin, "theosis_arcane_barrel_storage");
        this.recipeDustCrude = new NamespacedKey(plugin, "arcane_tome_crude");
        this.recipeDustRefined = new NamespacedKey(plugin, "arcane_tome_refined");
        this.recipeDustPure = new NamespacedKey(plugin, "arcane_tome_perfect");
    }

    /**
     * Clears any earlier registration first, so a reload does not add duplicates. Recipe results
     * are built with en_us text, and localizeArcaneItem rebuilds them for other locales.
     */
    public void registerRecipes() {
        if (!plugin.recipeRegistryChangesAllowed()) { return; }
        unregisterRecipes();
        addTomeRecipe(recipeDustCrude,
                createTome("en_us", TomeType.CRUDE),
                createDust("en_us", DustType.CRUDE));
        addTomeRecipe(recipeDustRefined,
                createTome("en_us", TomeType.REFINED),
                createDust("en_us", DustType.REFINED));
        addTomeRecipe(recipeDustPure,
                createTome("en_us", TomeType.PERFECT),
                createDust("en_us", DustType.PURE));
    }

    public void unregisterRecipes() {
        if (!plugin.recipeRegistryChangesAllowed()) { return; }
        Bukkit.removeRecipe(recipeDustCrude);
        Bukkit.removeRecipe(recipeDustRefined);
        Bukkit.removeRecipe(recipeDustPure);
    }

    /**
     * Cancels only the finish tasks; animation phases are not tracked and simply see stopped.
     * Pending batches stay saved in the store, so resumeProcess can continue them after a restart.
     */
    public void shutdown() {
        stopped = true;
        activeTasks.values().forEach(ScheduledTask::cancel);
        activeTasks.clear();
        this.outputListener = null;
        unregisterRecipes();
    }

    public void setOutputListener(OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    /**
     * On the first call for an anchor, this reads saved state. When none exists, legacy barrel
     * items are migrated and written at once, so the migration does not repeat. A saved pending
     * batch marks the anchor busy without scheduling it, and resumeProcess handles that. Any
     * failure is rethrown as IllegalStateException before the anchor is marked loaded, so the next
     * call retries.
     */
    private void ensureLoaded(Location anchorLoc) {
        Location anchor = normalizeBlockLoc(anchorLoc);
        if (loadedStations.contains(anchor)) return;
        try {
            ArcaneStationStore.State saved = store.read(anchor);
            if (saved == null) {
                ItemStack[] migrated = migratedBarrelItems(anchor);
                saved = new ArcaneStationStore.State(migrated, null);
                store.write(anchor, saved);
            }
            virtualStorageByAnchor.put(anchor, ArcaneStationStore.copy(saved.items()));
            if (saved.pending() != null) {
                busyAnchors.add(anchor);
                activeByAnchor.put(anchor, new ProcessData(anchor, saved.pending()));
            }
            loadedStations.add(anchor);
        } catch (Exception ex) {
            throw new IllegalStateException("Could not load Arcane station " + anchor, ex);
        }
    }

    public void resumeProcess(Location anchorLoc) {
        Location anchor = normalizeBlockLoc(anchorLoc);
        ensureLoaded(anchor);
        ProcessData data = activeByAnchor.get(anchor);
        // Does nothing when idle, already scheduled or stopped, so repeated calls never
        // double-schedule.
        if (data == null || activeTasks.containsKey(anchor) || stopped) return;
        // Converts the remaining milliseconds to ticks, rounding up: 1234 ms left gives (1234 +
        // 49) / 50 = 25 ticks. An overdue batch gives a negative value, which is clamped to 1 and
        // finished immediately.
        long remaining = Math.max(1, (data.pending.readyAt() - System.currentTimeMillis() + 49) / 50);
        if (remaining <= 1) finishProcess(anchor, data.pending.id());
        else scheduleProcess(data, remaining);
    }

    /**
     * Returns a copy, so callers cannot change the live array.
     */
    public ItemStack[] getVirtualStorageSnapshot(Location anchorLoc) {
        ensureLoaded(anchorLoc);
        return ArcaneStationStore.copy(virtualStorageByAnchor.get(normalizeBlockLoc(anchorLoc)));
    }

    /**
     * Resumes first, so an overdue batch finishes before the busy check. Opening fails while
     * stopped, while busy, or when another player already holds the view.
     */
    public boolean openStorage(Location anchorLoc, UUID player) {
        resumeProcess(anchorLoc);
        Location anchor = normalizeBlockLoc(anchorLoc);
        return !stopped && !isBusy(anchor) && storageViewers.putIfAbsent(anchor, player) == null;
    }

    /**
     * Two-argument remove releases the view only if this player holds it.
     */
    public void closeStorage(Location anchorLoc, UUID player) { storageViewers.remove(normalizeBlockLoc(anchorLoc), player); }

    /**
     * Only the current viewer may save, and never while busy. The store is written first and
     * memory updated afterwards, so memory never holds unsaved contents.
     */
    public boolean saveStorage(Location anchorLoc, UUID player, ItemStack[] snapshot) {
        Location anchor = normalizeBlockLoc(anchorLoc);
        if (stopped || isBusy(anchor) || !player.equals(storageViewers.get(anchor))) return false;
        ItemStack[] copy = ArcaneStationStore.copy(snapshot);
        if (!persist(anchor, copy, null)) return false;
        virtualStorageByAnchor.put(anchor, copy);
        return true;
    }

    /**
     * Silently ignored while a batch runs or a player is viewing, and memory is updated only if
     * the write succeeds.
     */
    public void applyVirtualStorageSnapshot(Location anchorLoc, ItemStack[] snapshot) {
        Location anchor = normalizeBlockLoc(anchorLoc);
        ensureLoaded(anchor);
        if (isBusy(anchor) || storageViewers.containsKey(anchor)) return;
        ItemStack[] copy = ArcaneStationStore.copy(snapshot);
        if (persist(anchor, copy, null)) virtualStorageByAnchor.put(anchor, copy);
    }

    /**
     * Busy, viewed, or any non-air slot counts as protected.
     */
    public boolean hasProtectedContents(Location anchorLoc) {
        ensureLoaded(anchorLoc);
        Location anchor = normalizeBlockLoc(anchorLoc);
        if (isBusy(anchor) || storageViewers.containsKey(anchor)) return true;
        for (ItemStack item : virtualStorageByAnchor.get(anchor)) if (item != null && !item.getType().isAir()) return true;
        return false;
    }

    /**
     * Writes an empty 8-slot storage only when nothing is protected, which means every slot is
     * already air.
     */
    public void clearVirtualStorage(Location anchorLoc) {
        if (!hasProtectedContents(anchorLoc)) applyVirtualStorageSnapshot(anchorLoc, new ItemStack[8]);
    }

    /**
     * Logs and returns false instead of throwing, so callers can roll back or leave memory
     * unchanged.
     */
    private boolean persist(Location anchor, ItemStack[] items, ArcaneStationStore.Pending pending) {
        try { store.write(anchor, new ArcaneStationStore.State(items, pending)); return true; }
        catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save Arcane station " + anchor, ex);
            return false;
        }
    }

    /**
     * Legacy data is a YAML string under barrelStorageKey with entries items.0 through items.7. A
     * missing barrel or blank data yields 8 empty slots, and a non-item entry aborts the whole
     * load.
     */
    private ItemStack[] migratedBarrelItems(Location anchor) throws InvalidConfigurationException {
        ItemStack[] migrated = new ItemStack[8];
        Barrel barrel = findBarrelState(anchor);
        if (barrel == null) return migrated;
        String raw = barrel.getPersistentDataContainer().get(this.barrelStorageKey, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) return migrated;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(raw);
        for (int i = 0; i < migrated.length; i++) {
            Object value = yaml.get("items." + i);
            if (value != null && !(value instanceof ItemStack)) throw new IllegalStateException("Invalid legacy barrel item " + i);
            migrated[i] = (ItemStack) value;
        }
        return migrated;
    }

    /**
     * The barrel is the block directly below the normalized anchor; a non-barrel block or other
     * state gives null.
     */
    private Barrel findBarrelState(Location anchorLoc) {
        if (anchorLoc == null || anchorLoc.getWorld() == null) return null;
        Block block = normalizeBlockLoc(anchorLoc).getBlock().getRelative(0, -1, 0);
        return block.getType() == Material.BARREL
                && BlockStateAccess.readOnlyState(block) instanceof Barrel barrel ? barrel : null;
    }

    /**
     * Eight dust items surround a book. The choice matches by material only, so any item of the
     * dust's material fits, tagged or not.
     */
    private void addTomeRecipe(NamespacedKey key, ItemStack result, ItemStack dustIngredient) {
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        recipe.shape("PPP", "PLP", "PPP");
        recipe.setIngredient('P', new RecipeChoice.MaterialChoice(dustIngredient.getType()));
        recipe.setIngredient('L', Material.BOOK);
        Bukkit.addRecipe(recipe);
    }

    /**
     * Checks block types only: a respawn anchor with a barrel directly below.
     */
    public boolean isArcaneTableAnchor(Block block) {
        if (block == null || block.getType() != Material.RESPAWN_ANCHOR) return false;
        Block below = block.getRelative(0, -1, 0);
        return below.getType() == Material.BARREL;
    }

    public Block getBarrelUnderAnchor(Block anchor) {
        if (anchor == null) return null;
        Block below = anchor.getRelative(0, -1, 0);
        return below.getType() == Material.BARREL ? below : null;
    }

    /**
     * Tags the item with the dust type name and sets numeric model data only when the default id
     * is positive. Literal backslash-n sequences in the lore text become line breaks, blank lines
     * are dropped, and lore containing a "<missing:" marker is skipped entirely.
     */
    public ItemStack createDust(String locale, DustType type) {
        ItemStack item = new ItemStack(type.material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(dustTypeKey, PersistentDataType.STRING, type.name());
            int modelData = ArcaneDustModelData.defaultId(type.tier);
            if (modelData > 0) { meta.setCustomModelData(modelData); }
            CustomModelDataCompat.applyString(meta, ArcaneDustModelData.itemModelId(type.tier));
            meta.setDisplayName(lang.tr(locale, type.nameKey));
            String loreRaw = lang.tr(locale, type.loreKey).replace("\\n", "\n");
            if (loreRaw != null && !loreRaw.contains("<missing:")) {
                List<String> lore = new ArrayList<>();
                for (String line : loreRaw.split("\n")) {
                    if (line.isBlank()) continue;
                    lore.add(LangService.color(line));
                }
                if (!lore.isEmpty()) meta.setLore(lore);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds the tome the same way as createDust, but without model data or item flags.
     */
    public ItemStack createTome(String locale, TomeType type) {
        ItemStack item = new ItemStack(type.material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(tomeTypeKey, PersistentDataType.STRING, type.pdcValue);
            meta.setDisplayName(lang.tr(locale, type.nameKey));
            String loreRaw = lang.tr(locale, type.loreKey).replace("\\n", "\n");
            if (loreRaw != null && !loreRaw.contains("<missing:")) {
                List<String> lore = new ArrayList<>();
                for (String line : loreRaw.split("\n")) {
                    if (line.isBlank()) continue;
                    lore.add(LangService.color(line));
                }
                if (!lore.isEmpty()) meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    public boolean isArcaneTome(ItemStack item) {
        return arcaneTomeType(item) != null;
    }

    /**
     * Only enchanted books carrying the byte 1 mark set by buildExtractionResult qualify.
     */
    public boolean isArcaneExtractedBook(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getType() != Material.ENCHANTED_BOOK || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        Byte mark = meta.getPersistentDataContainer().get(extractedBookKey, PersistentDataType.BYTE);
        return mark != null && mark == (byte) 1;
    }

    /**
     * Returns null for air, for items without meta or tag, and for tag values that match no tome.
     */
    public TomeType arcaneTomeType(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String raw = meta.getPersistentDataContainer().get(tomeTypeKey, PersistentDataType.STRING);
        if (raw == null) return null;
        for (TomeType type : TomeType.values()) {
            if (type.pdcValue.equalsIgnoreCase(raw)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches the stored name case-insensitively; unknown names give null instead of throwing.
     */
    public DustType arcaneDustType(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        String raw = meta.getPersistentDataContainer().get(dustTypeKey, PersistentDataType.STRING);
        if (raw == null) return null;
        try { return DustType.valueOf(raw.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { return null; }
    }

    /**
     * Reports a change when numeric model data is missing or differs, or when clearIfMatches
     * reports a change for this selector. Only then is the string model reapplied and the meta
     * written back.
     */
    public boolean refreshDustModel(ItemStack item) {
        DustType type = arcaneDustType(item);
        if (type == null) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        int expectedModelData = ArcaneDustModelData.defaultId(type.tier);
        boolean changed = !meta.hasCustomModelData() || meta.getCustomModelData() != expectedModelData;
        if (expectedModelData > 0) { meta.setCustomModelData(expectedModelData); }
        String selector = ArcaneDustModelData.itemModelId(type.tier);
        changed |= ItemModelCompat.clearIfMatches(meta, selector);
        if (changed) {
            CustomModelDataCompat.applyString(meta, selector);
            item.setItemMeta(meta);
        }
        return changed;
    }

    /**
     * gemTier clamps any stored integer into 1..3, so a stored 0 still reads as tier 1; only a
     * missing value gives 0 and fails this check.
     */
    public boolean isGem(ItemStack item) {
        return gemId(item) != null && gemTier(item) > 0;
    }

    public String gemId(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(gemIdKey, PersistentDataType.STRING);
    }

    public int gemTier(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return 0;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0;
        Integer t = PersistentDataNumbers.getInteger(
                meta.getPersistentDataContainer(), gemTierKey);
        // Clamps the stored tier: 7 becomes 3 and -2 becomes 1.
        return t == null ? 0 : Math.max(1, Math.min(3, t));
    }

    public boolean isBusy(Location anchorLoc) {
        return busyAnchors.contains(normalizeBlockLoc(anchorLoc));
    }

    /**
     * The barrel location is not used; the result is reduced to started or not.
     */
    public boolean beginProcess(String locale, Location anchorLoc, Location barrelLoc, ItemStack gems) {
        return beginDecomposition(locale, anchorLoc, gems) == StartResult.STARTED;
    }

    /**
     * Accepts 1 to 16 gems of one stack. Dust amount is gems times outputPerGem: 5 tier-2 gems at
     * 3 per gem give 15 refined dust. An out-of-range stack reports INVALID_STRUCTURE.
     */
    public StartResult beginDecomposition(String locale, Location anchor, ItemStack gems) {
        if (!isGem(gems) || gems.getAmount() < 1 || gems.getAmount() > 16) {
            return StartResult.INVALID_STRUCTURE;
        }
        int tier = gemTier(gems);
        String lang = LangService.normalize(locale);
        ItemStack dust = createDust(lang, DustType.fromTier(tier));
        dust.setAmount(gems.getAmount() * outputPerGem(tier));
        return beginOutputs(anchor, List.of(dust), tier, gems.getAmount(),
                processTicksForBatch(tier, gems.getAmount()));
    }

    /**
     * Order matters: validate, build the pending batch with readyAt = now + ticks × 50 ms, claim
     * the anchor atomically, then save. A failed save releases the claim. A scheduling failure
     * still returns STARTED, because the batch is saved and a later resumeProcess can schedule it.
     */
    public StartResult beginOutputs(Location anchorLoc, List<ItemStack> outputs, int tier, int amount, long ticks) {
        Location anchor = normalizeBlockLoc(anchorLoc);
        StartResult check = checkOutputs(anchor, outputs);
        if (check != StartResult.STARTED) return check;
        ItemStack[] items = virtualStorageByAnchor.get(anchor);
        ArcaneStationStore.Pending pending = new ArcaneStationStore.Pending(UUID.randomUUID(),
                outputs.stream().map(ItemStack::clone).toList(), tier, amount, ticks,
                System.currentTimeMillis() + ticks * 50L);
        if (!busyAnchors.add(anchor)) return StartResult.BUSY;
        if (!persist(anchor, items, pending)) {
            busyAnchors.remove(anchor);
            return StartResult.SAVE_FAILED;
        }
        ProcessData data = new ProcessData(anchor, pending);
        activeByAnchor.put(anchor, data);
        try { scheduleProcess(data, ticks); }
        catch (RuntimeException ex) { plugin.getLogger().warning("Arcane animation deferred: " + ex.getMessage()); }
        return StartResult.STARTED;
    }

    /**
     * Resumes before the busy check, so an overdue batch is finished first. NO_SPACE means insert
     * returned null because the outputs would not fit in the current storage.
     */
    public StartResult checkOutputs(Location anchorLoc, List<ItemStack> outputs) {
        Location anchor = normalizeBlockLoc(anchorLoc);
        if (stopped || !isArcaneTableAnchor(anchor.getBlock()) || outputs.isEmpty()) {
            return StartResult.INVALID_STRUCTURE;
        }
        resumeProcess(anchor);
        if (isBusy(anchor) || storageViewers.containsKey(anchor)) return StartResult.BUSY;
        return ArcaneStationStore.insert(virtualStorageByAnchor.get(anchor), outputs) == null
                ? StartResult.NO_SPACE : StartResult.STARTED;
    }

    /**
     * Defaults to 160, 120 and 80 ticks from crude to pure, overridable per dust type, with a
     * floor of 20 ticks.
     */
    public long extractionTicks(DustType dust) {
        long defaultTicks = switch (dust) {
            case CRUDE -> 160L;
            case REFINED -> 120L;
            case PURE -> 80L;
        };
        return Math.max(20L, config.main().getLong("arcane_decomposition_table.extraction.process_ticks."
                + dust.name().toLowerCase(Locale.ROOT), defaultTicks));
    }

    /**
     * The finish task carries the pending id, so a task left from an earlier batch does nothing in
     * finishProcess.
     */
    private void scheduleProcess(ProcessData data, long ticks) {
        schedulePhasedAnimation(data.anchorLoc, ticks, data.pending.id());
        activeTasks.put(data.anchorLoc, TheosisScheduler.regionLater(plugin, data.anchorLoc,
                () -> finishProcess(data.anchorLoc, data.pending.id()), ticks));
        notifyVisual(data.anchorLoc);
    }

    /**
     * Rebuilds dust or tomes from their type in the new locale, keeping only the amount; any other
     * item is returned unchanged.
     */
    public ItemStack localizeArcaneItem(ItemStack item, String locale) {
        if (item == null || item.getType().isAir()) return item;
        DustType dustType = arcaneDustType(item);
        if (dustType != null) {
            ItemStack localized = createDust(locale, dustType);
            localized.setAmount(item.getAmount());
            return localized;
        }
        TomeType tomeType = arcaneTomeType(item);
        if (tomeType != null) {
            ItemStack localized = createTome(locale, tomeType);
            localized.setAmount(item.getAmount());
            return localized;
        }
        return item;
    }

    /**
     * Completes rather than discards: the pending outputs are delivered immediately through
     * finishProcess.
     */
    public void cancelProcessAtAnchor(Location anchorLoc) {
        Location anchor = normalizeBlockLoc(anchorLoc);
        ensureLoaded(anchor);
        ProcessData data = activeByAnchor.get(anchor);
        if (data != null) finishProcess(anchor, data.pending.id());
    }

    /**
     * Acts only if the pending id still matches. When the outputs no longer fit or the save fails,
     * it returns with the batch still pending and busy, and a later resumeProcess sees no task and
     * retries.
     */
    private void finishProcess(Location anchor, UUID operation) {
        if (stopped) return;
        ProcessData data = activeByAnchor.get(anchor);
        if (data == null || !data.pending.id().equals(operation)) return;
        ScheduledTask task = activeTasks.remove(anchor);
        if (task != null) task.cancel();
        ItemStack[] result = ArcaneStationStore.insert(virtualStorageByAnchor.get(anchor), data.pending.outputs());
        if (result == null || !persist(anchor, result, null)) return;
        virtualStorageByAnchor.put(anchor, result);
        activeByAnchor.remove(anchor, data);
        busyAnchors.remove(anchor);
        setAnchorCharge(anchor, 0);
        notifyVisual(anchor);
        if (outputListener != null) outputListener.onOutputInserted(anchor);
    }

    /**
     * Centered on the anchor block, 0.8 above its base.
     */
    public void spawnAnchorChargeParticles(Location anchorLoc) {
        Location center = normalizeBlockLoc(anchorLoc).add(0.5, 0.8, 0.5);
        center.getWorld().spawnParticle(Particle.REVERSE_PORTAL, center, 20, 0.25, 0.25, 0.25, 0.03);
        center.getWorld().spawnParticle(Particle.PORTAL, center, 12, 0.2, 0.2, 0.2, 0.05);
    }

    /**
     * Configured per tier, defaulting to and floored at 1.
     */
    public int outputPerGem(int tier) {
        return Math.max(1, config.main().getInt("arcane_decomposition_table.output_per_gem.tier_" + tier, 1));
    }

    public long processTicksForTier(int tier) {
        return processTicksForBatch(tier, 1);
    }

    /**
     * Tier is clamped to 1..3 and amount to 1..16. Total = tierTicks + (amount − 1) × extraPerGem,
     * floored at 20. With defaults, 5 tier-2 gems: 80 + 4 × max(10, round(9.6)) = 120 ticks.
     */
    public long processTicksForBatch(int tier, int amount) {
        int normalizedTier = Math.max(1, Math.min(3, tier));
        int normalizedAmount = Math.max(1, Math.min(16, amount));
        long baseTicks = config.main().getLong("arcane_decomposition_table.process_ticks", 80L);
        long tierTicks = config.main().getLong("arcane_decomposition_table.process_ticks_by_tier.tier_" + normalizedTier, baseTicks);
        long extraPerGem = config.main().getLong(
                "arcane_decomposition_table.extra_ticks_per_gem_by_tier.tier_" + normalizedTier,
                defaultExtraTicksPerGem(tierTicks, normalizedTier));
        long totalTicks = tierTicks + Math.max(0, normalizedAmount - 1) * Math.max(0L, extraPerGem);
        return Math.max(20L, totalTicks);
    }

    /**
     * Defaults to 10%, 12% or 15% of the tier time, with minimums of 5, 10 and 15 ticks.
     */
    private long defaultExtraTicksPerGem(long tierTicks, int tier) {
        return switch (tier) {
            case 1 -> Math.max(5, Math.round(tierTicks * 0.10D));
            case 2 -> Math.max(10, Math.round(tierTicks * 0.12D));
            default -> Math.max(15, Math.round(tierTicks * 0.15D));
        };
    }

    /**
     * Sets charges 1 to 4 at multiples of max(4, total / 4): 120 ticks gives steps at 30, 60, 90
     * and 120. Each step rechecks the pending id, so steps after a finish or replacement do
     * nothing. With 10 ticks, steps at 12 and 16 run after the finish and are skipped.
     */
    private void schedulePhasedAnimation(Location anchor, long totalTicks, UUID operation) {
        setAnchorCharge(anchor, 0);
        long phaseTicks = Math.max(4L, totalTicks / 4L);
        for (int phase = 1; phase <= 4; phase++) {
            int charge = phase;
            long delay = phaseTicks * phase;
            TheosisScheduler.regionLater(plugin, anchor, () -> {
                ProcessData current = activeByAnchor.get(anchor);
                if (stopped || current == null || !current.pending.id().equals(operation)) return;
                setAnchorCharge(anchor, charge);
                spawnAnchorChargeParticles(anchor);
                playChargePhaseSound(anchor, charge);
            }, delay);
        }
    }

    /**
     * Rises with the phase: volume goes from 0.70 to 0.85, anchor pitch from 0.98 to 1.22, and
     * glass pitch from 0.80 to 0.95.
     */
    private void playChargePhaseSound(Location anchorLoc, int phase) {
        Location soundLoc = normalizeBlockLoc(anchorLoc).add(0.5, 0.8, 0.5);
        if (soundLoc.getWorld() == null) return;
        float volume = Math.min(1.0f, 0.65f + phase * 0.05f);
        float anchorPitch = 0.9f + phase * 0.08f;
        float glowPitch = 0.75f + phase * 0.05f;
        soundLoc.getWorld().playSound(soundLoc, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, volume, anchorPitch);
        soundLoc.getWorld().playSound(soundLoc, Sound.BLOCK_GLASS_PLACE, volume * 0.9f, glowPitch);
    }

    /**
     * Merges applied and stored enchantments, and stored levels win on overlap. Crude keeps a
     * random half rounded up, refined keeps all, and perfect keeps all except binding and
     * vanishing curses. Returns null when nothing remains, and the book keeps levels above vanilla
     * limits.
     */
    public ItemStack buildExtractionResult(ItemStack base, TomeType tomeType) {
        if (base == null || base.getType().isAir()) {
            return null;
        }
        Map<Enchantment, Integer> all = extractAllEnchantments(base);
        if (all.isEmpty()) {
            return null;
        }
        Map<Enchantment, Integer> kept;
        switch (tomeType) {
            case CRUDE -> kept = pickHalfRandom(all);
            case REFINED -> kept = new LinkedHashMap<>(all);
            case PERFECT -> {
                kept = new LinkedHashMap<>();
                for (Map.Entry<Enchantment, Integer> entry : all.entrySet()) {
                    Enchantment enchantment = entry.getKey();
                    if (enchantment.getKey().getKey().equalsIgnoreCase("binding_curse")
                            || enchantment.getKey().getKey().equalsIgnoreCase("vanishing_curse")) {
                        continue;
                    }
                    kept.put(enchantment, entry.getValue());
                }
            }
            // Unreachable for the three constants; a null tomeType throws from the switch instead.
            default -> kept = new LinkedHashMap<>();
        }
        if (kept.isEmpty()) return null;
        ItemStack out = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) out.getItemMeta();
        if (meta == null) return null;
        for (Map.Entry<Enchantment, Integer> e : kept.entrySet()) {
            meta.addStoredEnchant(e.getKey(), e.getValue(), true);
        }
        meta.getPersistentDataContainer().set(extractedBookKey, PersistentDataType.BYTE, (byte) 1);
        out.setItemMeta(meta);
        return out;
    }

    /**
     * Skipped when there is no plugin or no rarity stats service.
     */
    void refreshEnchantLore(ItemStack item) {
        var stats = plugin == null ? null : plugin.rarityStatsService();
        if (stats != null) {
            stats.refreshEnchantLore(item);
        }
    }

    /**
     * Works on a clone, so the caller's item is unchanged. Enchantments are removed from the stack
     * and then from the meta fetched before that removal, so the meta written back is also free of
     * them. Stored book enchantments are left in place.
     */
    public ItemStack cleanItem(ItemStack base) {
        ItemStack out = base.clone();
        if (out.getType().isAir()) {
            return out;
        }
        if (!out.hasItemMeta()) {
            return out;
        }
        ItemMeta meta = out.getItemMeta();
        if (meta == null) {
            return out;
        }

        for (Enchantment enchantment : new HashSet<>(out.getEnchantments().keySet())) {
            out.removeEnchantment(enchantment);
        }
        for (Enchantment enchantment : new HashSet<>(meta.getEnchants().keySet())) {
            meta.removeEnchant(enchantment);
        }

        out.setItemMeta(meta);
        refreshEnchantLore(out);
        return out;
    }

    private Map<Enchantment, Integer> extractAllEnchantments(ItemStack base) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        out.putAll(base.getEnchantments());
        if (base.getItemMeta() instanceof EnchantmentStorageMeta storageMeta) {
            out.putAll(storageMeta.getStoredEnchants());
        }
        return out;
    }

    private Map<Enchantment, Integer> pickHalfRandom(Map<Enchantment, Integer> source) {
        List<Map.Entry<Enchantment, Integer>> entries = new ArrayList<>(source.entrySet());
        Collections.shuffle(entries);
        // Rounds up: 1 entry keeps 1, 3 keep 2, and 4 keep 2.
        int keep = (int) Math.ceil(entries.size() * 0.5);
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < keep; i++) {
            Map.Entry<Enchantment, Integer> e = entries.get(i);
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * Drops fractions, yaw and pitch, so any position inside a block maps to the same key in every
     * map and set.
     */
    private static Location normalizeBlockLoc(Location loc) {
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * Clamps charges to the anchor's range and does nothing if the block is no longer a respawn
     * anchor.
     */
    private void setAnchorCharge(Location anchorLoc, int charges) {
        Block block = normalizeBlockLoc(anchorLoc).getBlock();
        if (block.getType() != Material.RESPAWN_ANCHOR) return;
        var data = block.getBlockData();
        if (!(data instanceof RespawnAnchor anchorData)) return;
        anchorData.setCharges(Math.max(0, Math.min(anchorData.getMaximumCharges(), charges)));
        block.setBlockData(anchorData, true);
    }
}
