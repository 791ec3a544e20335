// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/**
 * A crafting grid: slot 0 the result, then the matrix (9 slots for a workbench, 4 for the player's
 * own grid). The recipe is what the server (or a test) found for the matrix, set through setRecipe.
 */
public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {
    private Recipe recipe;

    public StandInCraftingInventory(InventoryHolder holder, InventoryType type, String title) {
        super(holder, type, type.getDefaultSize(), title);
        if (type != InventoryType.WORKBENCH && type != InventoryType.CRAFTING) {
            throw new IllegalArgumentException("Not a crafting inventory type: " + type);
        }
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }

    /** The matrix slots' stacks (the stored ones; null for empty slots). */
    @Override
    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[getSize() - 1];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = getItem(i + 1);
        }
        return matrix;
    }

    @Override
    public void setMatrix(ItemStack[] contents) {
        if (contents.length > getSize() - 1) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected "
                    + (getSize() - 1) + " or less");
        }
        for (int i = 0; i < getSize() - 1; i++) {
            setItem(i + 1, i < contents.length ? contents[i] : null);
        }
    }

    @Override
    public Recipe getRecipe() {
        return recipe;
    }

    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
    }
}
