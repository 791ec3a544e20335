/*
 * Keeps this plugin's own crafting recipes from working in worlds the config marks disabled. It
 * also closes the inventory of any player who arrives in such a world. The prepare handler clears
 * the result preview. The craft handler cancels the craft itself and empties the result, as a
 * second barrier. A recipe counts as the plugin's own when its key namespace matches the plugin
 * name or "theosis".
 */
package draratec.theosis.modules;

import java.util.Locale;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;

import org.bukkit.Keyed;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Recipe;

public final class DisabledWorldListener implements Listener {
    private final TheosisPlugin plugin;
    private final ConfigService config;

    public DisabledWorldListener(TheosisPlugin plugin, ConfigService config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * HIGHEST runs after lower priorities, so a result set by other handlers is still cleared
     * here.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        // The world is taken from the first viewer that is a Player; with no player viewer nothing
        // is blocked.
        Player player = firstPlayer(event);
        if (player == null || !this.config.isWorldDisabled(player.getWorld())) {
            return;
        }

        if (this.isTheosisRecipe(event.getRecipe())) {
            event.getInventory().setResult(null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !this.config.isWorldDisabled(player.getWorld())) {
            return;
        }

        if (this.isTheosisRecipe(event.getRecipe())) {
            event.setCancelled(true);
            // Clearing the current item as well as cancelling empties the result slot the player
            // clicked.
            event.setCurrentItem(null);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChanged(PlayerChangedWorldEvent event) {
        if (!this.config.isWorldDisabled(event.getPlayer().getWorld())) {
            return;
        }

        // Fires after the move; any inventory the player had open is closed as they enter the
        // disabled world.
        event.getPlayer().closeInventory();
    }

    private Player firstPlayer(PrepareItemCraftEvent event) {
        return event.getViewers().stream()
                .filter(Player.class::isInstance)
                .map(Player.class::cast)
                .findFirst()
                .orElse(null);
    }

    /**
     * Non-keyed recipes never match. The namespace comparison ignores case, so a namespace in any
     * casing of the plugin name or "theosis" is blocked.
     */
    private boolean isTheosisRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) {
            return false;
        }

        String namespace = keyed.getKey().getNamespace();
        return namespace.equalsIgnoreCase(this.plugin.getName().toLowerCase(Locale.ROOT))
                || namespace.equalsIgnoreCase("theosis");
    }
}
