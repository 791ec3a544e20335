/*
 * Package-level helpers that measure a bundle's contents by a weight per item and insert a stack
 * into a BundleMeta up to a given capacity. weight and unitWeight set the cost of each item, and
 * allowed screens out empty items, nested bundles and shulker boxes. insert copies the stored
 * stacks, works out how many items fit, tops up matching stacks, appends new stacks for the rest,
 * and writes the list back with setItems. It returns the count it took and never changes the
 * source stack, so the caller must subtract that count.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;

final class BundleStorage {

    private BundleStorage() {
    }

    /**
     * Skips null and air entries. For example, 10 ender pearls (stack size 16) weigh 40.
     */
    static int weight(List<ItemStack> items) {
        int total = 0;
        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) continue;
            total += item.getAmount() * unitWeight(item);
        }
        return total;
    }

    // Weight of one item: 64 divided by its max stack size, rounded up.
    static int unitWeight(ItemStack item) {
        // The floor of 1 keeps a zero stack size from dividing by zero. Examples: stack size 64
        // gives 1, 16 gives 4, and 1 gives 64.
        int stackSize = Math.max(1, item.getMaxStackSize());
        return Math.max(1, (64 + stackSize - 1) / stackSize);
    }

    /**
     * Rejects any material whose enum name ends in SHULKER_BOX, covering every shulker colour.
     */
    static boolean allowed(ItemStack item) {
        return item != null
                && item.getType() != Material.AIR
                && item.getAmount() > 0
                && !(item.getItemMeta() instanceof BundleMeta)
                && !item.getType().name().endsWith("SHULKER_BOX");
    }

    static int insert(BundleMeta bundle, ItemStack source, int capacity, boolean matchingOnly) {
        if (!allowed(source)) return 0;

        List<ItemStack> contents = new ArrayList<>();
        // Edits happen on these clones and reach the bundle only through setItems at the end.
        for (ItemStack stored : bundle.getItems()) contents.add(stored.clone());

        // In matchingOnly mode an empty bundle, or one without a similar stack, accepts nothing.
        if (matchingOnly && contents.stream().noneMatch(item -> item.isSimilar(source))) return 0;

        // Integer division drops partial room. With capacity 64, contents weighing 41 and pearls
        // weighing 4 each, 23/4 = 5 pearls fit.
        int accepted = Math.min(source.getAmount(), Math.max(0, capacity - weight(contents)) / unitWeight(source));
        if (accepted <= 0) return 0;

        int remaining = accepted;

        // Existing similar stacks are filled to their max stack size before any new stack is
        // added.
        for (ItemStack stored : contents) {
            if (!stored.isSimilar(source)) continue;

            int added = Math.min(remaining, Math.max(0, stored.getMaxStackSize() - stored.getAmount()));
            stored.setAmount(stored.getAmount() + added);
            remaining -= added;
        }

        // Whatever is left is appended as new stacks of at most the source's max stack size.
        while (remaining > 0) {
            int count = Math.min(remaining, Math.max(1, source.getMaxStackSize()));
            ItemStack added = source.clone();
            added.setAmount(count);
            contents.add(added);
            remaining -= count;
        }

        bundle.setItems(contents);
        return accepted;
    }
}
