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
 * Light Step (leggings): fall damage is cut by a fraction that grows with the perk level.
 */
public final class LightStepRuntimeListener implements Listener, AutoCloseable {

    private static final String PERK_ID = "theosis:light_step";

    private final ConfigService config;
    private final TheosisItemService itemService;

    public LightStepRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGH, so HIGHEST handlers still see the reduced damage. Cancelled falls are skipped.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFall(EntityDamageEvent e) {
        if (e.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (!(e.getEntity() instanceof Player p)) return;
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        int level = getPerkLevel(p.getInventory().getLeggings());
        if (level <= 0) return;
        // Same 1..3 clamp as the lore, so the shown level is the one applied.
        int lvl = Math.max(1, Math.min(3, level));

        // Defaults 0.15 / 0.30 / 0.45. Clamped to 0..1; 1 removes the fall damage entirely.
        double reduction = config.perks().getDouble(
                "perks.registry." + PERK_ID + ".settings.fall_reduction_by_level." + lvl,
                0.15 * lvl
        );
        if (reduction <= 0) return;
        if (reduction > 1) reduction = 1;

        e.setDamage(e.getDamage() * (1.0 - reduction));
    }

    /**
     * Highest level among the leggings' matching entries, 0 when there is none.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return 0;
        int max = 0;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            if (PERK_ID.equalsIgnoreCase(pi.perkId()) && pi.level() > max) max = pi.level();
        }
        return max;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(world));
    }

    /**
     * PerksModule only calls close() on this listener, so it unregisters itself here.
     */
    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
