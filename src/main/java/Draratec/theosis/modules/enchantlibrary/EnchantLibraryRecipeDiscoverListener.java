/*
 * Unlocks the enchant library recipe for each joining player, at MONITOR priority so it runs after
 * the other join handlers; the key comes from the module that registers this listener.
 */
package draratec.theosis.modules.enchantlibrary;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class EnchantLibraryRecipeDiscoverListener implements Listener {
    private final NamespacedKey recipeKey;

    public EnchantLibraryRecipeDiscoverListener(NamespacedKey recipeKey) {
        this.recipeKey = recipeKey;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        p.discoverRecipe(recipeKey);
    }
}
