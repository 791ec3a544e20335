/*
 * A drop rule with a percentage chance and an inclusive rarity band. The constructor normalizes
 * both, and the two roll methods draw from the supplied Random.
 */
package draratec.theosis.modules.loot;

import java.util.Map;
import java.util.Objects;
import java.util.Random;

import draratec.theosis.core.Rarity;

record VanillaMobDropRule(double chancePercent, Rarity minRarity, Rarity maxRarity) {
    /**
     * A null rarity throws. The chance is clamped to 0..100, so 150 becomes 100 and -3 becomes 0,
     * and reversed bounds are swapped so that min is never above max.
     */
    VanillaMobDropRule {
        minRarity = Objects.requireNonNull(minRarity, "minRarity");
        maxRarity = Objects.requireNonNull(maxRarity, "maxRarity");
        chancePercent = Math.max(0.0, Math.min(100.0, chancePercent));
        if (minRarity.ordinal() > maxRarity.ordinal()) {
            Rarity swap = minRarity;
            minRarity = maxRarity;
            maxRarity = swap;
        }
    }

    boolean passesChance(Random random) {
        Objects.requireNonNull(random, "random");
        // The bounds return without drawing a random number.
        if (chancePercent <= 0.0) return false;
        if (chancePercent >= 100.0) return true;
        return random.nextDouble() < chancePercent / 100.0;
    }

    Rarity rollRarity(Map<Rarity, Integer> profileWeights, Random random) {
        Objects.requireNonNull(profileWeights, "profileWeights");
        Objects.requireNonNull(random, "random");

        long total = 0;
        for (Rarity rarity : Rarity.values()) {
            if (!contains(rarity)) continue;
            total += Math.max(0, profileWeights.getOrDefault(rarity, 0));
        }
        // If every rarity in the band has zero weight, the minimum rarity is returned.
        if (total <= 0) return minRarity;

        // Example: band weights 60, 30, 10 give a total of 100. A roll of 75 fails against 60 and
        // passes against 90, so the second rarity is chosen.
        double roll = random.nextDouble() * total;
        long accumulated = 0;
        for (Rarity rarity : Rarity.values()) {
            if (!contains(rarity)) continue;
            int weight = Math.max(0, profileWeights.getOrDefault(rarity, 0));
            if (weight == 0) continue;
            accumulated += weight;
            if (roll < accumulated) return rarity;
        }
        // This line is reached only if the roll is not below the final running sum.
        return maxRarity;
    }

    private boolean contains(Rarity rarity) {
        int ordinal = rarity.ordinal();
        return ordinal >= minRarity.ordinal() && ordinal <= maxRarity.ordinal();
    }
}
