/*
 * Gives a configurable saturation bonus when a survival or adventure player eats an edible item
 * while wearing a helmet with this perk. The consume handler checks game mode, the perk's world
 * blacklist, the enabled flag, edibility and the helmet's perk, then reads and bounds the bonus.
 * The saturation change itself runs in a task handed to TheosisScheduler.entity for that player.
 * close() detaches the listener from all events.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Iron Stomach (on helmet):
 * Eating edible items grants extra saturation, capped at the current food level.
 */
public final class IronStomachRuntimeListener implements Listener, AutoCloseable {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    public IronStomachRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        Player p = e.getPlayer();
        if (!canUse(p)) return;
        if (isWorldDisabled(p)) return;

        // The perk ID is written inline in each config key and in hasPerk, so they must be kept in
        // step.
        if (!config.perks().getBoolean("perks.registry.theosis:iron_stomach.enabled", true)) return;

        // Only edible consumption
        ItemStack consumed = e.getItem();
        if (consumed == null || !consumed.getType().isEdible()) return;

        ItemStack helmet = p.getInventory().getHelmet();
        if (!hasPerk(helmet)) return;

        float add = (float) config.perks().getDouble(
                "perks.registry.theosis:iron_stomach.settings.extra_saturation", 0.5D
        );
        // Zero or negative amounts stop here, and values above 4 are cut to 4, so the bonus per
        // meal lies in (0, 4].
        if (add <= 0.0f) return;

        // clamp
        if (add > 4.0f) add = 4.0f;

        final float finalAdd = add;
        // Apply on the player's scheduler
        TheosisScheduler.entity(perksModule.plugin(), p, () -> {
            // Stops without effect if the player has gone offline by the time the task runs.
            if (!p.isOnline()) return;
            float sat = p.getSaturation();
            float newSat = sat + finalAdd;

            // Keep saturation within bounds
            int food = p.getFoodLevel();
            // Saturation is capped at the current food level. For example, with food 6 and
            // saturation 5.8, adding 0.5 gives 6.3, which is reduced to 6.
            if (newSat > food) newSat = food;
            if (newSat < 0.0f) newSat = 0.0f;

            p.setSaturation(newSat);
        });
    }

    /**
     * Only presence is tested, so any level counts the same; null entries are skipped.
     */
    private boolean hasPerk(ItemStack item) {
        if (item == null) return false;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi != null && "theosis:iron_stomach".equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Compares world names case-insensitively against this perk's own blacklist. The global
     * disabled-world settings are not consulted here.
     */
    private boolean isWorldDisabled(Player p) {
        return config.perks().getStringList("perks.registry.theosis:iron_stomach.worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        // Unregisters every handler of this instance so it receives no further events.
        HandlerList.unregisterAll(this);
    }
}
