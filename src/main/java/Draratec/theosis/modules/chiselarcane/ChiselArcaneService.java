/*
 * Turns items into stored resonance points according to their rarity, and spends resonance to
 * remove, upgrade, reroll or inscribe a perk on an item. Each perk operation follows the same
 * order: validate the item and its perk list on a copy, apply the rarity, category, conflict and
 * level rules, check the balance with storage.has, then consume the cost, write the perks back and
 * rebuild the lore. Any failure before the balance check returns an OpResult and leaves both the
 * item and the resonance unchanged. Costs, rarity points, slot counts and level caps are read from
 * the main and perks config on every call, with built-in defaults.
 */
package draratec.theosis.modules.chiselarcane;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.modules.perks.registry.PerkRegistry;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Orquestador de las 4 mecánicas arcanas. Canjea Resonancia
 * contra PerkInstances sobre un item concreto.
 *
 * <p>Cada operación devuelve un {@link OpResult} indicando éxito o razón
 * de fracaso.</p>
 */
public final class ChiselArcaneService {

    private final ConfigService config;
    private final LangService lang;
    private final TheosisItemService itemService;
    private final PerkRegistry perkRegistry;
    private final ChiselArcaneStorage storage;
    private final ItemAwakeningService awakeningService;

    public ChiselArcaneService(ConfigService config,
                               LangService lang,
                               TheosisItemService itemService,
                               PerkRegistry perkRegistry,
                               ChiselArcaneStorage storage,
                               ItemAwakeningService awakeningService) {
        this.config = config;
        this.lang = lang;
        this.itemService = itemService;
        this.perkRegistry = perkRegistry;
        this.storage = storage;
        this.awakeningService = awakeningService;
    }

    /**
     * Reads the balance straight from storage, with no caching.
     */
    public long getResonance(UUID player) {
        return this.storage.get(player);
    }

    /**
     * Reads chisel_arcane_settings.costs.<op> and falls back to a per-operation default; an
     * unknown op name costs 1000. For example, cost("upgrade_perk") with no config entry returns
     * 500.
     */
    public long cost(String op) {
        FileConfiguration cfg = this.config.main();
        String base = "chisel_arcane_settings.costs.";
        long def;
        switch (op) {
            case "inscribe_perk" -> def = 2000L;
            case "reroll_perk" -> def = 750L;
            case "upgrade_perk" -> def = 500L;
            case "remove_perk" -> def = 250L;
            default -> def = 1000L;
        }
        return cfg.getLong(base + op, def);
    }

    /**
     * A value of -1 marks a non-depositable item and skips storage entirely. Otherwise it returns
     * whatever storage.add returns. The item itself is only read here, never removed or changed.
     */
    public long deposit(UUID player, ItemStack item) {
        long amount = this.depositValue(item);
        return amount < 0 ? -1L : this.storage.add(player, amount);
    }

    /**
     * Returns -1 for null, air or items without a rarity. Otherwise it returns the rarity points,
     * with a negative configured value clamped to 0; for example, rarity_points.EPIC: -5 deposits
     * 0.
     */
    public long depositValue(ItemStack item) {
        if (!this.isDepositableItem(item)) {
            return -1L;
        }
        return Math.max(0L, this.rarityPoints(this.itemService.getRarity(item)));
    }

    private boolean isDepositableItem(ItemStack item) {
        return item != null && !item.getType().isAir() && this.itemService.getRarity(item) != null;
    }

    /**
     * A null rarity counts as COMMON. The config key uses the enum name, so a RARE item reads
     * rarity_points.RARE and defaults to 8.
     */
    public long rarityPoints(Rarity rarity) {
        String key = rarity == null ? "COMMON" : rarity.name();
        int def = switch (key) {
            case "UNCOMMON" -> 3;
            case "RARE" -> 8;
            case "EPIC" -> 16;
            case "MYTHIC" -> 64;
            default -> 1;
        };
        return this.config.main().getLong("chisel_arcane_settings.rarity_points." + key, def);
    }

    public enum OpResult {
        OK,
        NOT_ENOUGH_RESONANCE,
        NO_ITEM,
        NO_PERKS,
        MAX_LEVEL,
        INVALID_PERK,
        PERK_NOT_COMPATIBLE,
        MAX_PERKS_REACHED,
        ALREADY_HAS_PERK,
        NO_COMPATIBLE_PERKS
    }

    /** 1. Eliminar perk: quita el perk del item. */
    public OpResult removePerk(UUID player, ItemStack item, String perkId, String locale) {
        if (!this.itemService.isValid(item)) return OpResult.NO_ITEM;
        // The perk list is copied so that edits reach the item only through setPerks at the end.
        List<PerkInstance> perks = new ArrayList<>(this.itemService.getPerks(item));
        if (perks.isEmpty()) return OpResult.NO_PERKS;
        int idx = this.indexOfPerk(perks, perkId);
        if (idx < 0) return OpResult.INVALID_PERK;

        long cost = this.cost("remove_perk");
        // The balance is checked before any change, so NOT_ENOUGH_RESONANCE leaves the item
        // untouched.
        if (!this.storage.has(player, cost)) return OpResult.NOT_ENOUGH_RESONANCE;
        perks.remove(idx);
        this.storage.consume(player, cost);
        this.itemService.setPerks(item, perks);
        this.itemService.rebuildLore(item, locale, this.perkRegistry);
        return OpResult.OK;
    }

    /** 2. Mejorar perk: incrementa el level de un perk existente. */
    public OpResult upgradePerk(UUID player, ItemStack item, String perkId, String locale) {
        if (!this.itemService.isValid(item)) return OpResult.NO_ITEM;
        List<PerkInstance> perks = new ArrayList<>(this.itemService.getPerks(item));
        if (perks.isEmpty()) return OpResult.NO_PERKS;
        int idx = this.indexOfPerk(perks, perkId);
        if (idx < 0) return OpResult.INVALID_PERK;

        // A perk present on the item but unknown to the registry counts as INVALID_PERK, so it
        // cannot be upgraded.
        PerkType perkType = this.perkRegistry.get(perkId);
        if (perkType == null) return OpResult.INVALID_PERK;
        PerkInstance cur = perks.get(idx);
        // The cap depends on the item's rarity through maxLevelForRarity. For example, a perk
        // already at the cap returns MAX_LEVEL and costs nothing.
        int maxLv = this.maxLevelForRarity(perkType, this.itemService.getRarity(item));
        if (cur.level() >= maxLv) return OpResult.MAX_LEVEL;

        long cost = this.cost("upgrade_perk");
        if (!this.storage.has(player, cost)) return OpResult.NOT_ENOUGH_RESONANCE;
        // The replacement uses perkId exactly as the caller spelled it, because the lookup above
        // ignores case.
        perks.set(idx, new PerkInstance(perkId, cur.level() + 1));
        this.storage.consume(player, cost);
        this.itemService.setPerks(item, perks);
        // PerkUpgradeStats receives the level from before the upgrade, after the new perks are
        // written.
        PerkUpgradeStats.update(
                item, perkType.id(), cur.level(), this.config, this.itemService.plugin());
        this.itemService.rebuildLore(item, locale, this.perkRegistry);
        return OpResult.OK;
    }

    /** 3. Rerollear perk: cambia el perk manteniendo su level actual. */
    public OpResult rerollPerk(UUID player, ItemStack item, String perkId, String locale) {
        if (!this.itemService.isValid(item)) return OpResult.NO_ITEM;
        List<PerkInstance> perks = new ArrayList<>(this.itemService.getPerks(item));
        if (perks.isEmpty()) return OpResult.NO_PERKS;
        int idx = this.indexOfPerk(perks, perkId);
        if (idx < 0) return OpResult.INVALID_PERK;

        PerkInstance cur = perks.get(idx);
        int keepLevel = cur.level();

        Rarity itemRarity = this.itemService.getRarity(item);
        Set<ItemCategory> cats = ItemCategory.resolve(item);
        // Passing perkId as skipId excludes the current perk. Conflicts are still checked against
        // every existing perk, including the one being replaced.
        List<PerkType> candidates = this.compatiblePerks(item, itemRarity, cats, perkId);
        if (candidates.isEmpty()) return OpResult.NO_COMPATIBLE_PERKS;

        long cost = this.cost("reroll_perk");
        if (!this.storage.has(player, cost)) return OpResult.NOT_ENOUGH_RESONANCE;
        // compatiblePerks returns a fresh list, so shuffling and taking the first entry makes a
        // uniform random pick without touching the registry.
        Collections.shuffle(candidates);
        PerkType chosen = candidates.get(0);
        // Alineamos el nivel mantenido con el nuevo perk, por si las rarity_level_caps difieren.
        int newLevel = Math.min(keepLevel, this.maxLevelForRarity(chosen, itemRarity));
        perks.set(idx, new PerkInstance(chosen.id(), newLevel));
        this.storage.consume(player, cost);
        this.itemService.setPerks(item, perks);
        this.itemService.rebuildLore(item, locale, this.perkRegistry);
        return OpResult.OK;
    }

    /** 4. Inscribir perk: añade un nuevo perk al item si hay slots libres. */
    public OpResult inscribePerk(UUID player, ItemStack item, String perkId, int level, String locale) {
        if (!this.itemService.isValid(item)) return OpResult.NO_ITEM;
        Rarity itemRarity = this.itemService.getRarity(item);
        // Unlike allowedByRarity, which accepts a null rarity, inscribing requires the item to
        // have a rarity.
        if (itemRarity == null) return OpResult.PERK_NOT_COMPATIBLE;
        List<PerkInstance> perks = new ArrayList<>(this.itemService.getPerks(item));
        if (this.indexOfPerk(perks, perkId) >= 0) return OpResult.ALREADY_HAS_PERK;

        int maxPerks = this.maxPerkSlots(itemRarity);
        // For example, a RARE item has 3 slots by default, so a fourth perk returns
        // MAX_PERKS_REACHED.
        if (perks.size() >= maxPerks) return OpResult.MAX_PERKS_REACHED;

        PerkType perkType = this.perkRegistry.get(perkId);
        if (perkType == null || !perkType.isEnabled(this.config)) return OpResult.INVALID_PERK;
        if (!this.allowedByRarity(perkType, itemRarity)) return OpResult.PERK_NOT_COMPATIBLE;
        Set<ItemCategory> cats = ItemCategory.resolve(item);
        if (!perkType.matchesAnyCategory(cats, this.config)) return OpResult.PERK_NOT_COMPATIBLE;
        if (this.hasConflict(perkType, perks)) return OpResult.PERK_NOT_COMPATIBLE;

        // The requested level is clamped into the range from 1 to the rarity cap. For example,
        // level 0 becomes 1, and level 10 with a cap of 4 becomes 4.
        int clampedLevel = Math.min(Math.max(1, level),
                this.maxLevelForRarity(perkType, itemRarity));
        long cost = this.cost("inscribe_perk");
        if (!this.storage.has(player, cost)) return OpResult.NOT_ENOUGH_RESONANCE;
        perks.add(new PerkInstance(perkId, clampedLevel));
        this.storage.consume(player, cost);
        this.itemService.setPerks(item, perks);
        this.itemService.rebuildLore(item, locale, this.perkRegistry);
        return OpResult.OK;
    }

    /** Lista perks compatibles para un item: enabled + categoría + rareza + sin conflictos + no existentes. */
    public List<PerkType> compatiblePerks(ItemStack item, Rarity itemRarity,
                                          Set<ItemCategory> cats, String skipId) {
        // Checks are ordered from cheap to config-heavy: enabled, skipped id, already present,
        // rarity, category, then conflicts. Id comparisons ignore case.
        List<PerkInstance> existing = this.itemService.getPerks(item);
        List<PerkType> out = new ArrayList<>();
        for (PerkType pt : this.perkRegistry.all()) {
            if (!pt.isEnabled(this.config)) continue;
            if (skipId != null && pt.id().equalsIgnoreCase(skipId)) continue;
            if (this.indexOfPerk(existing, pt.id()) >= 0) continue;
            if (!this.allowedByRarity(pt, itemRarity)) continue;
            if (!pt.matchesAnyCategory(cats, this.config)) continue;
            if (this.hasConflict(pt, existing)) continue;
            out.add(pt);
        }
        return out;
    }

    public int maxPerkSlots(Rarity rarity) {
        // A null rarity gets one slot without any config lookup.
        if (rarity == null) return 1;
        // The switch expression lists every Rarity constant without a default branch, so adding a
        // rarity requires a case here.
        int def = switch (rarity) {
            case COMMON -> 1;
            case UNCOMMON -> 2;
            case RARE -> 3;
            case EPIC -> 4;
            case MYTHIC -> 6;
        };
        return this.config.main().getInt(
                "chisel_arcane_settings.max_perks_by_rarity." + rarity.name(), def);
    }

    /**
     * A null rarity passes. A non-empty allowed_roll_rarities list acts as an exact whitelist,
     * where unparseable names never match; for example, [RARE, MYTHIC] rejects an EPIC item.
     * Without that list, the item only needs to be at least the perk's minimum rarity.
     */
    private boolean allowedByRarity(PerkType pt, Rarity itemRarity) {
        if (itemRarity == null) {
            return true;
        }
        List<String> allowed = this.config.perks().getStringList(pt.configPath() + ".allowed_roll_rarities");
        if (allowed != null && !allowed.isEmpty()) {
            for (String name : allowed) {
                Rarity r = Rarity.fromString(name, null);
                if (r == itemRarity) return true;
            }
            return false;
        }
        return itemRarity.isAtLeast(pt.minRarity(this.config));
    }

    /**
     * The perk's maximum is at least 1. The per-rarity cap defaults to that maximum, and the
     * result stays between 1 and the maximum; for example, with a maximum of 5, a cap of 0 gives 1
     * and a cap of 8 gives 5.
     */
    private int maxLevelForRarity(PerkType perk, Rarity rarity) {
        int max = Math.max(1, perk.maxLevel(this.config));
        if (rarity == null) {
            return max;
        }
        return Math.max(1, Math.min(max, this.config.perks().getInt(
                perk.configPath() + ".settings.rarity_level_caps." + rarity.name(), max)));
    }

    private boolean hasConflict(PerkType pt, List<PerkInstance> existing) {
        // Only the candidate's own conflicts_with list is consulted. The existing perks' lists are
        // not read, so a conflict is found only when the candidate declares it.
        List<String> conflicts = this.config.perks().getStringList(pt.configPath() + ".conflicts_with");
        if (conflicts == null || conflicts.isEmpty()) return false;
        for (PerkInstance inst : existing) {
            for (String id : conflicts) {
                if (id.equalsIgnoreCase(inst.perkId())) return true;
            }
        }
        return false;
    }

    /**
     * Returns the first case-insensitive match, or -1 when nothing matches, including when perkId
     * is null.
     */
    private int indexOfPerk(List<PerkInstance> perks, String perkId) {
        for (int i = 0; i < perks.size(); i++) {
            if (perks.get(i).perkId().equalsIgnoreCase(perkId)) return i;
        }
        return -1;
    }

    /**
     * The getters return the same instances given to the constructor.
     */
    public ChiselArcaneStorage storage() {
        return this.storage;
    }

    public ItemAwakeningService awakening() {
        return this.awakeningService;
    }

    public PerkRegistry perkRegistry() {
        return this.perkRegistry;
    }

    public TheosisItemService itemService() {
        return this.itemService;
    }

    public ConfigService config() {
        return this.config;
    }

    public LangService lang() {
        return this.lang;
    }
}
