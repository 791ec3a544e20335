package Draratec.theosis.tier;

import Draratec.theosis.model.Rarity;

import java.util.EnumSet;
import java.util.Set;

/** Utility for allowed rarity pools by progression tier. */
public final class TierRules {
    private TierRules() {}

    /** Returns the set of allowed boss rarities for a given player tier. */
    public static Set<Rarity> bossRaritiesFor(int tier) {
        // The tier is clamped first, so 0 uses tier 1's pool and 9 uses tier 4's.
        return switch (clamp(tier)) {
            case 1 -> EnumSet.of(Rarity.COMMON, Rarity.UNCOMMON);
            case 2 -> EnumSet.of(Rarity.UNCOMMON, Rarity.RARE);
            case 3 -> EnumSet.of(Rarity.RARE, Rarity.EPIC, Rarity.MYTHIC);
            case 4 -> EnumSet.of(Rarity.EPIC, Rarity.MYTHIC);
            default -> EnumSet.of(Rarity.COMMON);
        };
    }

    /**
     * Limits a tier to the range 1–4, e.g. -3 becomes 1 and 10 becomes 4.
     */
    public static int clamp(int tier) {
        return Math.max(1, Math.min(4, tier));
    }
}
