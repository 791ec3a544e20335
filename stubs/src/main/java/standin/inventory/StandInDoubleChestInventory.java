// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.block.DoubleChest;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Two chest inventories seen as one: the left side's slots first, then the right side's. */
public class StandInDoubleChestInventory extends StandInInventory implements DoubleChestInventory {
    private final Inventory left;
    private final Inventory right;
    private final DoubleChest holder;

    public StandInDoubleChestInventory(Inventory left, Inventory right, String title) {
        super(null, InventoryType.CHEST, 0, title == null ? "Large Chest" : title);
        this.left = Objects.requireNonNull(left, "left");
        this.right = Objects.requireNonNull(right, "right");
        this.holder = new DoubleChest(this);
    }

    @Override
    public Inventory getLeftSide() {
        return left;
    }

    @Override
    public Inventory getRightSide() {
        return right;
    }

    @Override
    public DoubleChest getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return left.getSize() + right.getSize();
    }

    @Override
    public ItemStack getItem(int index) {
        return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < left.getSize()) {
            left.setItem(index, item);
        } else {
            right.setItem(index - left.getSize(), item);
        }
    }

    /** Halfway between the two sides' locations. */
    @Override
    public Location getLocation() {
        Location a = left.getLocation();
        Location b = right.getLocation();
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return new Location(a.getWorld(), (a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2,
                (a.getZ() + b.getZ()) / 2);
    }
}
