/*
 * Listens for inventory open events at MONITOR priority and skips events that are already
 * cancelled. The loot profile and augment services come in through the constructor, and the
 * handler returns at once if either is null.
 */
package draratec.theosis.modules.loot;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;

public final class ChestLootListener implements Listener {

    private final LootProfileService profiles;
    private final LootAugmentService augmenter;

    public ChestLootListener(LootProfileService profiles, LootAugmentService augmenter) {
        this.profiles = profiles;
        this.augmenter = augmenter;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (profiles == null || augmenter == null) return;
    }
}
