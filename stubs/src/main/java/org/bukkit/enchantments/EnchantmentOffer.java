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

    public Enchantment getEnchantment() {
        return enchantment;
    }

    public void setEnchantment(Enchantment enchantment) {
        this.enchantment = Objects.requireNonNull(enchantment, "enchantment");
    }

    public int getEnchantmentLevel() {
        return enchantmentLevel;
    }

    public void setEnchantmentLevel(int enchantmentLevel) {
        if (enchantmentLevel <= 0) {
            throw new IllegalArgumentException("The enchantment level must be greater than 0");
        }
        this.enchantmentLevel = enchantmentLevel;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        if (cost <= 0) {
            throw new IllegalArgumentException("The cost must be greater than 0");
        }
        this.cost = cost;
    }
}
