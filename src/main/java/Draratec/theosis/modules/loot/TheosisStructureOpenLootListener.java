/*
 * Registers an inventory-open handler that receives the plugin, profile service and augmenter but
 * performs no loot work with them.
 */
package draratec.theosis.modules.loot;

import draratec.theosis.TheosisPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;

/**
 * Inert listener: loot injection when a container is opened is disabled.
 */
public final class TheosisStructureOpenLootListener implements Listener {

    private final TheosisPlugin plugin;
    private final LootProfileService profiles;
    private final LootAugmentService augmenter;

    public TheosisStructureOpenLootListener(TheosisPlugin plugin, LootProfileService profiles, LootAugmentService augmenter) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.augmenter = augmenter;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        // This null check is the handler's only logic; the handler ends with no effect whether or
        // not the check passes.
        if (plugin == null || profiles == null || augmenter == null) {
            return;
        }
        // Intencionalmente vacío.
    }
}
