// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A plain inventory: a row of slots. As on the real server, setItem stores a copy, while getItem and
 * getContents hand out the stored stacks themselves, so changing one (setAmount...) changes the slot.
 * An empty slot reads as null. addItem, removeItem and the searches look at the storage slots
 * (all slots here; the player inventory narrows them to its 36 storage slots).
 */
public class StandInInventory implements Inventory {
    private final ItemStack[] slots;
    private final InventoryType type;
    private final InventoryHolder holder;
    private final String title;
    private int maxStackSize = 99;

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (size < 0) {
            throw new IllegalArgumentException("Inventory size must be >= 0, was " + size);
        }
        this.slots = new ItemStack[size];
        this.type = Objects.requireNonNull(type, "type");
        this.holder = holder;
        this.title = title == null ? Inventories.defaultTitle(type) : title;
    }

    /** The title views of this inventory show. */
    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    /** How many slots addItem, removeItem and the searches use (the first ones). */
    protected int storageSize() {
        return getSize();
    }

    @Override
    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** The stack in the slot (the stored one, not a copy), or null when the slot is empty. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        if (stack != null && (stack.getType().isAir() || stack.getAmount() <= 0)) {
            slots[index] = null;
            return null;
        }
        return stack;
    }

    /** Stores a copy of the stack; null, air or an amount below 1 empties the slot. */
    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) throws IllegalArgumentException {
        if (items.length > getSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + getSize()
                    + " or less");
        }
        for (int i = 0; i < getSize(); i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[storageSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    /**
     * Adds the stacks, filling similar stacks first and then empty slots, each up to the smaller of the
     * inventory's and the item's max stack size. Returns what did not fit, keyed by argument index; as
     * on the real server the value is the argument stack itself with its amount lowered.
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException {
        Objects.requireNonNull(items, "items");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("ItemStack cannot be null");
            }
            if (item.getType().isAir() || item.getAmount() <= 0) {
                continue;
            }
            int max = Math.max(1, Math.min(getMaxStackSize(), item.getMaxStackSize()));
            while (item.getAmount() > 0) {
                int partial = firstPartial(item, max);
                if (partial >= 0) {
                    ItemStack present = getItem(partial);
                    int moved = Math.min(max - present.getAmount(), item.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                    continue;
                }
                int free = firstEmpty();
                if (free < 0) {
                    leftover.put(i, item);
                    break;
                }
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(max, item.getAmount()));
                setItem(free, placed);
                item.setAmount(item.getAmount() - placed.getAmount());
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item, int max) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack present = getItem(i);
            if (present != null && present.getAmount() < max && present.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the stacks' amounts from similar stacks, first slots first. Returns what could not be
     * removed, keyed by argument index (the argument stack with its amount set to the missing count).
     */
    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) throws IllegalArgumentException {
        return remove(storageSize(), items);
    }

    private HashMap<Integer, ItemStack> remove(int limit, ItemStack... items) {
        Objects.requireNonNull(items, "items");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("ItemStack cannot be null");
            }
            int toDelete = item.getAmount();
            while (toDelete > 0) {
                int slot = -1;
                for (int s = 0; s < limit && slot < 0; s++) {
                    ItemStack present = getItem(s);
                    if (present != null && present.isSimilar(item)) {
                        slot = s;
                    }
                }
                if (slot < 0) {
                    item.setAmount(toDelete);
                    leftover.put(i, item);
                    break;
                }
                ItemStack present = getItem(slot);
                if (present.getAmount() <= toDelete) {
                    toDelete -= present.getAmount();
                    clear(slot);
                } else {
                    present.setAmount(present.getAmount() - toDelete);
                    toDelete = 0;
                }
            }
        }
        return leftover;
    }

    @Override
    public boolean contains(Material material) throws IllegalArgumentException {
        return first(material) >= 0;
    }

    /** True when some storage slot holds exactly this stack (amount included). */
    public boolean contains(ItemStack item) {
        return first(item) >= 0;
    }

    /** True when at least amount storage slots hold exactly this stack. */
    public boolean contains(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        int found = 0;
        for (int i = 0; i < storageSize(); i++) {
            if (item.equals(getItem(i)) && ++found >= amount) {
                return true;
            }
        }
        return false;
    }

    /** True when the storage slots hold at least amount items of the material in total. */
    public boolean contains(Material material, int amount) {
        Objects.requireNonNull(material, "Material cannot be null");
        if (amount <= 0) {
            return true;
        }
        int total = 0;
        for (int i = 0; i < storageSize(); i++) {
            ItemStack present = getItem(i);
            if (present != null && present.getType() == material && (total += present.getAmount()) >= amount) {
                return true;
            }
        }
        return false;
    }

    /** The storage slots holding the material, with their stacks. */
    public HashMap<Integer, ItemStack> all(Material material) {
        Objects.requireNonNull(material, "Material cannot be null");
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int i = 0; i < storageSize(); i++) {
            ItemStack present = getItem(i);
            if (present != null && present.getType() == material) {
                found.put(i, present);
            }
        }
        return found;
    }

    /** The storage slots holding exactly this stack (amount included). */
    public HashMap<Integer, ItemStack> all(ItemStack item) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        if (item != null) {
            for (int i = 0; i < storageSize(); i++) {
                ItemStack present = getItem(i);
                if (item.equals(present)) {
                    found.put(i, present);
                }
            }
        }
        return found;
    }

    @Override
    public int first(Material material) throws IllegalArgumentException {
        Objects.requireNonNull(material, "Material cannot be null");
        for (int i = 0; i < storageSize(); i++) {
            ItemStack present = getItem(i);
            if (present != null && present.getType() == material) {
                return i;
            }
        }
        return -1;
    }

    /** The first storage slot holding exactly this stack (amount included), or -1. */
    public int first(ItemStack item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < storageSize(); i++) {
            if (item.equals(getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        for (int i = 0; i < getSize(); i++) {
            if (getItem(i) != null) {
                return false;
            }
        }
        return true;
    }

    /** Empties the storage slots holding the material. */
    public void remove(Material material) {
        Objects.requireNonNull(material, "Material cannot be null");
        for (int i = 0; i < storageSize(); i++) {
            ItemStack present = getItem(i);
            if (present != null && present.getType() == material) {
                clear(i);
            }
        }
    }

    /** Empties the storage slots holding exactly this stack (amount included). */
    public void remove(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            if (item != null && item.equals(getItem(i))) {
                clear(i);
            }
        }
    }

    public void clear(int index) {
        setItem(index, null);
    }

    @Override
    public void clear() {
        for (int i = 0; i < getSize(); i++) {
            clear(i);
        }
    }

    /** The players whose open view shows this inventory (as its top or bottom part). */
    @Override
    public List<HumanEntity> getViewers() {
        List<HumanEntity> viewers = new ArrayList<>();
        if (Bukkit.getServer() == null) {
            return viewers;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            InventoryView view = player.getOpenInventory();
            if (view != null && (view.getTopInventory() == this || view.getBottomInventory() == this)) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    /** Closes the views of every viewer; returns how many were closed. */
    public int close() {
        List<HumanEntity> viewers = getViewers();
        viewers.forEach(HumanEntity::closeInventory);
        return viewers.size();
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The block's location for a block inventory, the entity's for an entity inventory, else null. */
    @Override
    public Location getLocation() {
        if (holder instanceof BlockState state) {
            return state.getLocation();
        }
        if (holder instanceof Entity entity) {
            return entity.getLocation();
        }
        return null;
    }

    @Override
    public ListIterator<ItemStack> iterator() {
        return iterator(0);
    }

    /** An iterator over the slots starting at the index; set() writes the slot. */
    public ListIterator<ItemStack> iterator(int index) {
        if (index < 0) {
            index += getSize() + 1;
        }
        if (index < 0 || index > getSize()) {
            throw new IndexOutOfBoundsException("Index " + index + " out of 0.." + getSize());
        }
        return new SlotIterator(index);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", size=" + getSize() + ", title=" + title + "}";
    }

    private final class SlotIterator implements ListIterator<ItemStack> {
        private int next;
        private int last = -1;

        private SlotIterator(int start) {
            this.next = start;
        }

        @Override
        public boolean hasNext() {
            return next < getSize();
        }

        @Override
        public ItemStack next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            last = next++;
            return getItem(last);
        }

        @Override
        public boolean hasPrevious() {
            return next > 0;
        }

        @Override
        public ItemStack previous() {
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }
            last = --next;
            return getItem(last);
        }

        @Override
        public int nextIndex() {
            return next;
        }

        @Override
        public int previousIndex() {
            return next - 1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't change the size of an inventory!");
        }

        @Override
        public void set(ItemStack item) {
            if (last < 0) {
                throw new IllegalStateException("No current item!");
            }
            setItem(last, item);
        }

        @Override
        public void add(ItemStack item) {
            throw new UnsupportedOperationException("Can't change the size of an inventory!");
        }
    }
}
