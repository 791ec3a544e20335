/*
 * Holds one loot profile's settings: id, enabled flag, per-chest and enchant ranges, injection
 * options, rarity weights, per-rarity perk and socket ranges, and allowed materials. Fields are
 * final, but the maps and set are stored as passed and returned directly, so callers share and can
 * see changes to those same instances. Only withAllowedMaterials copies anything, using
 * Set.copyOf, which rejects null elements and yields an unmodifiable set.
 */
package draratec.theosis.modules.loot;

import java.util.EnumMap;
import java.util.Random;
import java.util.Set;

import draratec.theosis.core.Rarity;

import org.bukkit.Material;

public final class LootProfile {
    private final String id;
    private final boolean enabled;

    private final IntRange theosisItemsPerChest;
    private final IntRange enchantLevelRange;
    private final IntRange enchantCountRange;

    private final boolean injectWhenNoEligible;
    private final IntRange injectAmount;

    private final EnumMap<Rarity, Integer> rarityWeights;
    private final EnumMap<Rarity, IntRange> perkCountByRarity;
    private final EnumMap<Rarity, IntRange> socketCountByRarity;

    private final Set<Material> allowedMaterials;

    /**
     * Integer range used across loot profiles, inclusive on both ends when rolled.
     * If min > max, it will be swapped during roll.
     */
    public record IntRange(int min, int max) {
        /**
         * Example: IntRange(5, 2) becomes 2..5 and returns 2 + nextInt(4). When both ends are
         * equal, the value is returned without consuming a random number.
         */
        public int clampRoll(Random random) {
            int a = Math.min(min, max);
            int b = Math.max(min, max);
            if (a == b) return a;
            return a + random.nextInt((b - a) + 1);
        }
    }

    public LootProfile(
            String id,
            boolean enabled,
            IntRange theosisItemsPerChest,
            IntRange enchantLevelRange,
            IntRange enchantCountRange,
            boolean injectWhenNoEligible,
            IntRange injectAmount,
            EnumMap<Rarity, Integer> rarityWeights,
            EnumMap<Rarity, IntRange> perkCountByRarity,
            EnumMap<Rarity, IntRange> socketCountByRarity,
            Set<Material> allowedMaterials
    ) {
        this.id = id;
        this.enabled = enabled;

        this.theosisItemsPerChest = theosisItemsPerChest;
        this.enchantLevelRange = enchantLevelRange;
        this.enchantCountRange = enchantCountRange;

        this.injectWhenNoEligible = injectWhenNoEligible;
        this.injectAmount = injectAmount;

        this.rarityWeights = rarityWeights;
        this.perkCountByRarity = perkCountByRarity;
        this.socketCountByRarity = socketCountByRarity;

        this.allowedMaterials = allowedMaterials;
    }

    /**
     * Every other field, including the rarity maps, is shared with this profile rather than
     * copied.
     */
    public LootProfile withAllowedMaterials(Set<Material> materials) {
        return new LootProfile(
                id,
                enabled,
                theosisItemsPerChest,
                enchantLevelRange,
                enchantCountRange,
                injectWhenNoEligible,
                injectAmount,
                rarityWeights,
                perkCountByRarity,
                socketCountByRarity,
                Set.copyOf(materials)
        );
    }

    public String id() { return id; }
    public boolean enabled() { return enabled; }

    public IntRange theosisItemsPerChest() { return theosisItemsPerChest; }
    public IntRange enchantLevelRange() { return enchantLevelRange; }
    public IntRange enchantCountRange() { return enchantCountRange; }

    public boolean injectWhenNoEligible() { return injectWhenNoEligible; }
    public IntRange injectAmount() { return injectAmount; }

    public EnumMap<Rarity, Integer> rarityWeights() { return rarityWeights; }
    public EnumMap<Rarity, IntRange> perkCountByRarity() { return perkCountByRarity; }
    public EnumMap<Rarity, IntRange> socketCountByRarity() { return socketCountByRarity; }

    public Set<Material> allowedMaterials() { return allowedMaterials; }

    public boolean isMaterialAllowed(Material material) {
        return allowedMaterials.contains(material);
    }

    /**
     * A rarity with no entry gets exactly one perk. A new IntRange is built on each miss, which is
     * harmless because records are immutable.
     */
    public IntRange perkCountRangeFor(Rarity rarity) {
        return perkCountByRarity.getOrDefault(rarity, new IntRange(1, 1));
    }

    /**
     * A rarity with no entry gets 0 or 1 sockets when rolled.
     */
    public IntRange socketCountRangeFor(Rarity rarity) {
        return socketCountByRarity.getOrDefault(rarity, new IntRange(0, 1));
    }
}
