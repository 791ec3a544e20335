/*
 * Adds flat bonus damage when a survival or adventure player hits a living entity with a sword
 * carrying the shattering_thrust perk. onHit checks the player, world, enable flag, item and perk,
 * and then the target's armor attribute. That attribute selects one of two bonuses, which is added
 * to the event's damage before an optional sound. close() unregisters the handlers.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

/**
 * theosis:shattering_thrust
 *
 * Sword perk:
 * - If the defender has armor: add a small amount of flat damage.
 * - If the defender has no armor: add a larger amount (true damage feel).
 */
public final class ShatteringThrustRuntimeListener implements Listener, AutoCloseable {

    private static final String SOURCE_ID = "theosis:shattering_thrust";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    public ShatteringThrustRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGH priority lets this handler change the damage while HIGHEST and MONITOR listeners still
     * see the raised value; cancelled hits are skipped.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:shattering_thrust.enabled", true)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand)) return;

        PerkInstance found = findPerk(hand);
        if (found == null) return;

        // Clamps the perk level to 1 or 2, so level 0 acts as 1 and level 5 acts as 2.
        int level = Math.max(1, Math.min(2, found.level()));
        String path = "perks.registry.theosis:shattering_thrust.settings.";

        // A target without an armor attribute counts as 0 armor and takes the unarmored bonus.
        double armor = 0.0;
        if (target.getAttribute(TheosisAttributes.GENERIC_ARMOR) != null) {
            armor = target.getAttribute(TheosisAttributes.GENERIC_ARMOR).getValue();
        }

        double bonus;
        if (armor > 0.0) {
            // With no config, level 1 gives 2.0 and level 2 gives 3.0; an unarmored target gets
            // 2.5 at either level.
            bonus = Math.max(0.0, config.perks().getDouble(path + "bonus_damage_level_" + level, 1.0 + level));
        } else {
            bonus = Math.max(0.0, config.perks().getDouble(path + "bonus_true_damage_no_armor", 2.5));
        }

        // A configured bonus of 0 or less skips both the damage change and the sound.
        if (bonus <= 0) return;
        event.setDamage(Math.max(0.0, event.getDamage() + bonus));

        if (config.perks().getBoolean(path + "play_sound", true)) {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_HIT, 0.35f, 1.55f);
        }
    }

    /**
     * Returns the first entry whose id matches ignoring case, skipping null entries, so only that
     * entry's level is used.
     */
    private PerkInstance findPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return null;
        for (PerkInstance pi : perks) {
            if (pi == null || pi.perkId() == null) continue;
            if (SOURCE_ID.equalsIgnoreCase(pi.perkId())) return pi;
        }
        return null;
    }

    private boolean isSword(ItemStack item) {
        // Any material whose name ends in _SWORD qualifies.
        return item != null && !item.getType().isAir() && item.getType().name().endsWith("_SWORD");
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        // Both lists need an exact, case-sensitive world name.
        return config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry.theosis:shattering_thrust.worlds_blacklist").contains(world);
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
