/*
 * A repeating global timer, started by start(), checks every online player's chestplate and keeps
 * one knockback-resistance modifier, found by a fixed UUID, on the player only while that
 * chestplate carries this perk. The perk must also be enabled, the player must not be spectating,
 * and the world must not be disabled. Otherwise the modifier is stripped. Each apply removes the
 * old copy first, so repeated ticks never stack it. Quitting players lose the modifier, and
 * close() cancels the timer and strips it from everyone online.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.UUID;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Knockback Brace:
 * - Grants knockback resistance while the perk item is equipped in the Chestplate slot.
 */
public final class KnockbackBraceRuntimeListener implements Listener, AutoCloseable {

    private static final String PERK_ID = "theosis:knockback_brace";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * removeModifier finds this listener's modifier only by this UUID, so changing it would leave
     * modifiers added under the old value on players.
     */
    private static final UUID MODIFIER_UUID = UUID.fromString("450b3af7-068d-4bd7-830c-06a203e93d25");

    private ScheduledTask task;

    public KnockbackBraceRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // Interval is clamped to at least 10 ticks: a configured 5 becomes 10, and a missing value
        // gives 20. The first run comes 10 ticks after start().
        long refreshTicks = Math.max(10L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 20L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 10L, refreshTicks);
    }

    private void tick() {
        // Read once per tick, so a config change applies to every player from the next pass on.
        boolean enabled = config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true);
        TheosisScheduler.players(perksModule.plugin(), player -> {
            if (!player.isOnline()) return;
            // Both the shared disabled-world check and the perks.disabled_worlds list are
            // consulted; the list match is an exact, case-sensitive name.
            if (!enabled || player.getGameMode() == GameMode.SPECTATOR || config.isPerkWorldDisabled(player.getWorld().getName()) || config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
                removeModifier(player);
                return;
            }

            ItemStack chest = player.getInventory().getChestplate();
            int level = getPerkLevel(chest);
            if (level <= 0) {
                removeModifier(player);
                return;
            }

            // The same flat amount is used at every level (default 0.15); the level only decides
            // whether the modifier is present.
            double amount = config.perks().getDouble("perks.registry." + PERK_ID + ".settings.knockback_resistance", 0.15);
            applyModifier(player, amount);
        });
    }

    private void applyModifier(Player player, double amount) {
        if (player.getAttribute(TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE) == null) return;
        // Removing before adding lets the per-tick apply replace the previous copy and pick up a
        // changed amount.
        removeModifier(player);
        AttributeModifier modifier = new AttributeModifier(MODIFIER_UUID, "theosis.knockback_brace", amount, AttributeModifier.Operation.ADD_NUMBER);
        player.getAttribute(TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE).addModifier(modifier);
    }

    private void removeModifier(Player player) {
        if (player.getAttribute(TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE) == null) return;
        AttributeInstance instance = player.getAttribute(TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE);
        if (instance == null) return;
        // Every modifier carrying the UUID is removed, not just the first.
        for (AttributeModifier modifier : instance.getModifiers()) {
            if (MODIFIER_UUID.equals(modifier.getUniqueId())) {
                instance.removeModifier(modifier);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // MONITOR priority, so this runs after other quit handlers.
        removeModifier(event.getPlayer());
    }

    /**
     * Returns the highest level among entries whose id matches case-insensitively, or 0 for an
     * empty or air slot or no match.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }
        return max;
    }

    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Strips the modifier from players still online, since the stopped timer can no longer do
        // it.
        TheosisScheduler.players(perksModule.plugin(), this::removeModifier);
    }
}
