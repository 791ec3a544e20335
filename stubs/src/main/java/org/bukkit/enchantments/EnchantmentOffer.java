// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.enchantments;

import java.util.Objects;

public class EnchantmentOffer {
    private Enchantment enchantment;
    private int enchantmentLevel;
    private int cost;

    public EnchantmentOffer(Enchantment enchantment, int enchantmentLevel, int cost) {
        this.enchantment = Objects.requireNonNull(enchantment, "enchantment");
        this.enchantmentLevel = enchantmentLevel;
        this.cost = cost;
    }

    public int getEnchantmentLevel() {
        return enchantmentLevel;
    }

    public void setCost(int cost) {
        if (cost <= 0) {
            throw new IllegalArgumentException("The cost must be greater than 0");
        }
        this.cost = cost;
    }
}
