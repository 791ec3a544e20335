// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Base for smelting recipes; unlike Bukkit, the stub fixes input, experience and cooking time when
 * it is built and has no setters to change them later.
 */
public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final float experience;
    private final int cookingTime;

    public CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        this.key = Objects.requireNonNull(key, "key");
        this.result = Objects.requireNonNull(result, "result").clone();
        this.input = Objects.requireNonNull(input, "input").clone();
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public RecipeChoice getInputChoice() {
        return input.clone();
    }

    public float getExperience() {
        return experience;
    }

    public int getCookingTime() {
        return cookingTime;
    }
}
