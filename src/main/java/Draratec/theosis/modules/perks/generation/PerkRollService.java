/*
 * Rolls a rarity, a list of leveled perks and a socket count for one item, reading the perks
 * config on every call. rollForItem picks the rarity, resolves the item's categories and draws a
 * perk count. Then, for each slot, validCandidates filters the registry and WeightedRandom picks
 * one. The per-call sets usedIds and usedExclusiveGroups, plus the growing rolled list, are fed
 * back into the filter so later slots see earlier picks. Sockets are rolled last, from the same
 * RarityDef.
 */
package draratec.theosis.modules.perks.generation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.RarityDef;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.modules.perks.registry.PerkRegistry;
import draratec.theosis.util.WeightedRandom;

import org.bukkit.inventory.ItemStack;

public final class PerkRollService {
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final PerkRegistry registry;

    public PerkRollService(ConfigService config, TheosisItemService itemService, PerkRegistry registry) {
        this.config = config;
        this.itemService = itemService;
        this.registry = registry;
    }

    /**
     * A null forcedRarity, or one with no matching definition, falls back to a weighted rarity
     * pick. If that pick returns null, a built-in COMMON definition is used so the rest of the
     * roll still has bounds.
     */
    public RollResult rollForItem(ItemStack item, Rarity forcedRarity) {
        Random random = ThreadLocalRandom.current();
        RarityDef rarityDef = pickRarity(forcedRarity, random);
        if (rarityDef == null) {
            rarityDef = new RarityDef(Rarity.COMMON, "&7", 1, 1, 1, 0, 0, 0);
        }

        Set<ItemCategory> itemCats = ItemCategory.resolve(item);
        Set<String> usedExclusiveGroups = new HashSet<>();

        // Clamps keep the count range valid. With minPerks -1 and maxPerks 3 the count is 0..3.
        // With minPerks 2 and maxPerks 1 the count is always 2.
        int minPerks = Math.max(0, rarityDef.minPerks());
        int maxPerks = Math.max(minPerks, rarityDef.maxPerks());
        int perkCount = randomBetween(random, minPerks, maxPerks);

        List<PerkInstance> rolled = new ArrayList<>();
        Set<String> usedIds = new HashSet<>();
        boolean noDup = config.perks().getBoolean("perks.generation.prevent_duplicate_same_perk", true);
        // A configured cap below 1 is raised to 1, so each slot gets at least one attempt.
        int attemptsCap = Math.max(1, config.perks().getInt("perks.generation.roll_attempts_per_slot", 12));

        for (int i = 0; i < perkCount; i++) {
            int attempts = 0;
            PerkType chosen = null;
            // Candidates are rebuilt on every attempt. The loop ends early on an empty list or a
            // non-null pick, so a retry only happens when the weighted pick returns null.
            while (attempts++ < attemptsCap) {
                List<PerkType> candidates = validCandidates(itemCats, rarityDef.rarity(), usedIds, usedExclusiveGroups, noDup, rolled);
                if (candidates.isEmpty()) break;
                chosen = WeightedRandom.pick(candidates, p -> p.weight(config), random);
                if (chosen != null) break;
            }
            // An unfillable slot ends rolling entirely, so the result can hold fewer perks than
            // perkCount.
            if (chosen == null) break;

            int level = rollLevel(chosen, rarityDef, random);
            rolled.add(new PerkInstance(chosen.id(), level));
            // Stored lowercased because validCandidates checks duplicates against the lowercased
            // id.
            usedIds.add(chosen.id().toLowerCase(Locale.ROOT));
            String exGroup = exclusiveGroupOf(chosen);
            if (exGroup != null) usedExclusiveGroups.add(exGroup);
        }

        // The socket count depends only on the rarity definition, not on which perks were rolled.
        int sockets = rollSockets(rarityDef, random);
        return new RollResult(rarityDef.rarity(), rolled, sockets);
    }

    /**
     * A perk passes only if it is enabled, has weight above 0 and meets its minimum rarity. It
     * must also not be in an exclusive group already used. If allowed_roll_rarities is set, it
     * must list this rarity. It must match one of the item's categories, not repeat an id when
     * noDup is on, and not conflict with a rolled perk.
     */
    private List<PerkType> validCandidates(Set<ItemCategory> itemCats, Rarity rarity, Set<String> usedIds, Set<String> usedExclusiveGroups, boolean noDup, List<PerkInstance> alreadyRolled) {
        List<PerkType> list = new ArrayList<>();
        for (PerkType p : this.registry.all()) {
            if (!p.isEnabled(this.config)) {
                continue;
            }
            if (p.weight(this.config) <= 0) {
                continue;
            }
            if (!rarity.isAtLeast(p.minRarity(this.config))) {
                continue;
            }
            String exGroup = exclusiveGroupOf(p);
            if (exGroup != null && usedExclusiveGroups.contains(exGroup)) {
                continue;
            }

            List<String> allowedRollRarities = this.config.perks().getStringList("perks.registry." + p.id() + ".allowed_roll_rarities");
            // An empty or absent list means no rarity restriction. Entries are trimmed and
            // compared case-insensitively, so " rare" admits RARE.
            if (allowedRollRarities != null && !allowedRollRarities.isEmpty()) {
                boolean allowed = false;
                for (String raw : allowedRollRarities) {
                    if (raw != null && rarity.name().equalsIgnoreCase(raw.trim())) {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed) continue;
            }

            if (p.matchesAnyCategory(itemCats, this.config)) {
                if (noDup && usedIds.contains(p.id().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                if (conflictsWithAlreadyRolled(p, alreadyRolled)) {
                    continue;
                }
                list.add(p);
            }
        }
        return list;
    }

    /**
     * The level cap comes from the perk's max level, lowered by an optional per-rarity cap, and is
     * never below 1. Configured per-level weights switch to a weighted pick. Otherwise a uniform
     * roll is nudged upward by the rarity's level bonus.
     */
    private int rollLevelWithWeights(PerkType perk, RarityDef rarityDef, Random random) {
        int max = perk.maxLevel(this.config);
        if (max <= 1) return 1;

        int rarityCap = this.config.perks().getInt("perks.registry." + perk.id() + ".settings.rarity_level_caps." + rarityDef.rarity().name(), max);
        max = Math.max(1, Math.min(max, rarityCap));
        if (max <= 1) return 1;

        String weightPath = "perks.registry." + perk.id() + ".rarity_level_weights." + rarityDef.rarity().name();
        java.util.List<Integer> weights = new java.util.ArrayList<>();
        boolean hasCustomWeights = false;
        // A missing weight reads as -1 and counts as 1. Configured weights below 1 are raised to
        // 1, but any configured value other than 1 still marks the weights as custom. With max 3
        // and weights 5,1,1, level 1 comes up 5 times in 7.
        for (int i = 1; i <= max; i++) {
            int weight = this.config.perks().getInt(weightPath + "." + i, -1);
            if (weight == -1) {
                weights.add(1);
            } else {
                weights.add(Math.max(1, weight));
                if (weight != 1) hasCustomWeights = true;
            }
        }

        if (hasCustomWeights) {
            java.util.List<WeightedOption> options = new java.util.ArrayList<>();
            for (int i = 0; i < weights.size(); i++) {
                int level = i + 1;
                options.add(new WeightedOption(weights.get(i), level));
            }
            return WeightedRandom.pick(options, opt -> opt.weight, random).value;
        }

        // Example: bonus 3 and max 5 give min 3, a uniform start in 3..5, then three 35% chances
        // to add one level, stopping at 5. A bonus of 0 or 1 gives min 1.
        int bonus = Math.max(0, rarityDef.levelBonus());
        int min = Math.max(1, Math.min(max, 1 + Math.max(0, bonus - 1)));
        int level = randomBetween(random, min, max);
        for (int i = 0; i < bonus; i++) {
            if (level < max && random.nextDouble() < 0.35) level++;
        }
        return Math.min(max, Math.max(1, level));
    }

    /**
     * Pairs a level with its weight for WeightedRandom.
     */
    private static class WeightedOption {
        final int weight;
        final int value;
        WeightedOption(int weight, int value) {
            this.weight = weight;
            this.value = value;
        }
    }

    private int rollLevel(PerkType perk, RarityDef rarityDef, Random random) {
        return rollLevelWithWeights(perk, rarityDef, random);
    }

    /**
     * With sockets disabled the result is 0. Otherwise the rarity's range is clamped into the
     * configured caps. For example, hard caps 0..3 with a rarity range of 1..5 give a uniform
     * 1..3.
     */
    private int rollSockets(RarityDef rarityDef, Random random) {
        boolean socketsEnabled = this.config.perks().getBoolean("perks.sockets.enabled", true);
        if (!socketsEnabled) return 0;

        int hardMin = Math.max(0, this.config.perks().getInt("perks.sockets.min_sockets_cap", 0));
        int hardMax = Math.max(hardMin, this.config.perks().getInt("perks.sockets.max_sockets_cap", 3));

        int min = Math.min(hardMax, Math.max(hardMin, rarityDef.socketMin()));
        int max = Math.min(hardMax, Math.max(min, rarityDef.socketMax()));
        return randomBetween(random, min, max);
    }

    /**
     * Definitions are reloaded on each call. The first definition whose rarity equals forced wins.
     */
    private RarityDef pickRarity(Rarity forced, Random random) {
        java.util.List<RarityDef> defs = this.itemService.loadRarityDefs();
        if (forced != null) {
            for (RarityDef d : defs) {
                if (d.rarity() == forced) return d;
            }
        }
        return WeightedRandom.pick(defs, RarityDef::weight, random);
    }

    /**
     * Inclusive on both ends: (2, 4) returns 2 plus nextInt(3), so 2..4. An inverted or equal
     * range returns min.
     */
    private int randomBetween(Random random, int min, int max) {
        if (max <= min) return min;
        return min + random.nextInt((max - min) + 1);
    }

    public record RollResult(Rarity rarity, List<PerkInstance> perks, int sockets) {}

    /**
     * Null or blank means no group. Values are trimmed and lowercased, so "Fire " and "fire" name
     * the same group.
     */
    private String exclusiveGroupOf(PerkType perk) {
        String raw = this.config.perks().getString("perks.registry." + perk.id() + ".exclusive_group", "");
        if (raw == null) return null;
        raw = raw.trim();
        return raw.isEmpty() ? null : raw.toLowerCase(Locale.ROOT);
    }

    /**
     * Conflicts are checked both ways: either perk listing the other blocks the candidate. Ids are
     * compared lowercased, and null entries in the rolled list are skipped.
     */
    private boolean conflictsWithAlreadyRolled(PerkType candidate, List<PerkInstance> alreadyRolled) {
        if (candidate == null || alreadyRolled == null || alreadyRolled.isEmpty()) return false;

        String candidateId = candidate.id().toLowerCase(Locale.ROOT);
        Set<String> candidateConflicts = loadConflicts(candidate.id());

        for (PerkInstance existing : alreadyRolled) {
            if (existing == null || existing.perkId() == null) continue;
            String existingId = existing.perkId().toLowerCase(Locale.ROOT);
            if (candidateConflicts.contains(existingId)) return true;

            Set<String> existingConflicts = loadConflicts(existing.perkId());
            if (existingConflicts.contains(candidateId)) return true;
        }

        return false;
    }

    /**
     * Merges both conflicts_with and incompatible_with into one lowercased set. The config path
     * uses perkId exactly as given, and a null or blank id yields an empty set.
     */
    private Set<String> loadConflicts(String perkId) {
        Set<String> normalized = new HashSet<>();
        if (perkId == null || perkId.isBlank()) return normalized;

        for (String path : List.of("conflicts_with", "incompatible_with")) {
            List<String> values = this.config.perks().getStringList("perks.registry." + perkId + "." + path);
            if (values == null || values.isEmpty()) continue;
            for (String raw : values) {
                if (raw == null || raw.isBlank()) continue;
                normalized.add(raw.trim().toLowerCase(Locale.ROOT));
            }
        }
        return normalized;
    }
}
