/*
 * Cancels contact and freeze damage for survival or adventure players whose leggings carry the
 * herbal_ward perk. The effect is skipped when the perk is disabled in config or the player's
 * world is on its blacklist. The handler runs at HIGHEST priority and ignores events that are
 * already cancelled. A blocked freeze hit also resets the player's freeze ticks, and close() only
 * unregisters the handler.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;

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
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Herbal Ward (bonus passivo): leggings con immunità ai danni da contatto e da congelamento.
 */
public final class HerbalWardRuntimeListener implements Listener, AutoCloseable {

    private final ConfigService config;
    private final TheosisItemService itemService;

    public HerbalWardRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Only players are protected; damage to other entities is left alone.
        if (!(e.getEntity() instanceof Player p)) return;
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:herbal_ward.enabled", true)) return;

        // Only the leggings slot is checked, so the perk on any other armor piece has no effect
        // here.
        ItemStack legs = p.getInventory().getLeggings();
        if (!hasPerk(legs)) return;

        EntityDamageEvent.DamageCause cause = e.getCause();
        if (cause == EntityDamageEvent.DamageCause.CONTACT) {
            e.setCancelled(true);
            // Damage is zeroed as well as cancelled, so the event carries no damage even if a
            // later handler un-cancels it.
            e.setDamage(0.0);
            return;
        }

        // The cause is matched by its enum name, so any cause named FREEZE qualifies; the
        // freeze-tick reset is guarded so that a failure there does not undo the cancellation.
        if (cause.name().equals("FREEZE")) {
            e.setCancelled(true);
            e.setDamage(0.0);
            try { p.setFreezeTicks(0); } catch (Throwable ignored) {}
        }
    }

    /**
     * Any entry whose id matches ignoring case is enough; the perk's level plays no part.
     */
    private boolean hasPerk(ItemStack item) {
        if (item == null) return false;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            if ("theosis:herbal_ward".equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Only this perk's own blacklist is consulted, comparing world names ignoring case.
     */
    private boolean isWorldDisabled(Player p) {
        return config.perks().getStringList("perks.registry.theosis:herbal_ward.worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
