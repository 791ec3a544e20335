// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();
    private String group = "";

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = Objects.requireNonNull(key, "key");
        if (result == null || result.getType().isAir()) {
            throw new IllegalArgumentException("Recipe must have non-AIR result.");
        }
        this.result = result.clone();
    }

    /** Sets the rows (top first); each non-space character stands for an ingredient set separately. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        }
        int width = shape[0] == null ? 0 : shape[0].length();
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) {
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, not " + row);
            }
            if (row.length() != width) {
                throw new IllegalArgumentException("Crafting recipes must be rectangular");
            }
        }
        Map<Character, RecipeChoice> updated = new LinkedHashMap<>();
        for (String row : shape) {
            for (char c : row.toCharArray()) {
                if (c != ' ') {
                    updated.put(c, ingredients.get(c));
                }
            }
        }
        this.rows = shape.clone();
        this.ingredients = updated;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        // The choice is cloned on the way in, so later changes to the caller's object do not reach
        // the recipe; Bukkit stores the given instance.
        ingredients.put(key, ingredient == null ? null : ingredient.clone());
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> result = new HashMap<>();
        ingredients.forEach((c, choice) -> result.put(c, choice == null ? null : choice.clone()));
        return result;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = Objects.requireNonNull(group, "group");
    }
}
