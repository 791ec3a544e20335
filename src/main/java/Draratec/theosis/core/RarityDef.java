package draratec.theosis.core;

/** One rarity's roll settings from rarities.yml. */
public record RarityDef(Rarity rarity, String color, int weight, int minPerks, int maxPerks,
                        int socketMin, int socketMax, int levelBonus) {
}
