/*
 * Resets a player's equipment effects on respawn. Active effects are cleared at once, then rebuilt
 * from worn equipment by a task that runs one tick later.
 */
package Draratec.theosis.listener;

import Draratec.theosis.effect.EffectManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;

public class RespawnListener implements Listener {
    private final Plugin plugin;
    private final EffectManager effectManager;

    public RespawnListener(Plugin plugin, EffectManager effectManager) {
        this.plugin = plugin;
        this.effectManager = effectManager;
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent e) {
        Player player = e.getPlayer();

        // Clear any existing effects
        effectManager.clearActive(player);

        // Re-apply effects from equipment one tick later
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task can run after the player has quit, so the rebuild happens only while they
            // are still online.
            if (player.isOnline()) {
                effectManager.rebuildFromPlayerEquipment(player);
            }
        }, 1L);
    }
}
