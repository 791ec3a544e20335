/*
 * Gives a sprinting survival or adventure player, whose leggings carry the paso_agil perk, a
 * configured chance to ignore each drop in food level. The handler compares the player's current
 * food with the event's new value and only rolls on a real decrease.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.inventory.ItemStack;

public final class PasoAgilRuntimeListener implements Listener, AutoCloseable {

    private final ConfigService config;
    private final TheosisItemService itemService;

    public PasoAgilRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST with ignoreCancelled: the cancel decision comes late and drops already cancelled by
     * others are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFoodDrop(FoodLevelChangeEvent e) {

        if (!(e.getEntity() instanceof Player p)) return;
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:paso_agil.enabled", true)) return;

        // The player still holds the value from before the change; an equal or higher new value,
        // as from eating, passes through.
        int oldFood = p.getFoodLevel();
        int newFood = e.getFoodLevel();

        // no es una baja de hambre
        if (newFood >= oldFood) return;

        // solo mientras sprintea
        if (!p.isSprinting()) return;

        // perk en leggings
        ItemStack legs = p.getInventory().getLeggings();
        if (!hasPerk(legs)) return;

        // Clamped to [0, 1]; nextDouble is in [0, 1), so 1 cancels every drop, 0 none, and the
        // default 0.40 about 40% of them.
        double chance = config.perks().getDouble(
                "perks.registry.theosis:paso_agil.settings.ignore_hunger_loss_chance",
                0.40
        );
        if (chance < 0) chance = 0;
        if (chance > 1) chance = 1;

        // roll
        if (ThreadLocalRandom.current().nextDouble() < chance) {
            // cancela completamente la baja de hambre
            e.setCancelled(true);
            // The old level is also written back into the event, so the drop stays undone if a
            // later listener uncancels it.
            e.setFoodLevel(oldFood);
        }
        // si no procede, vanilla hace lo suyo
    }

    private boolean hasPerk(ItemStack item) {
        if (item == null) return false;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi != null && "theosis:paso_agil".equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Reads only this perk's blacklist, ignoring case, not the global disabled-world lists the
     * other listeners check.
     */
    private boolean isWorldDisabled(Player p) {
        List<String> wl = config.perks().getStringList("perks.registry.theosis:paso_agil.worlds_blacklist");
        return wl.stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }

}
