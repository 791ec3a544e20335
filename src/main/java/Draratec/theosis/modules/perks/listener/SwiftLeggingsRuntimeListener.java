package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;

/**
 * Swift Leggings: a movement speed bonus while the perk leggings are worn. A timer adds or strips
 * the attribute modifier, as Knockback Brace does for the chestplate.
 */
public final class SwiftLeggingsRuntimeListener implements Listener, AutoCloseable {

    private static final String PERK_ID = "theosis:swift_leggings";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * One fixed key, so a refresh replaces this perk's modifier instead of stacking copies.
     */
    private final NamespacedKey modifierKey;

    private ScheduledTask task;

    public SwiftLeggingsRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.modifierKey = new NamespacedKey(perksModule.plugin(), "swift_leggings_speed");
    }

    public void start() {
        // Floored at 10 ticks; read once, so a new period applies after a restart.
        long refreshTicks = Math.max(10L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 20L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 10L, refreshTicks);
    }

    private void tick() {
        boolean enabled = config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true);
        TheosisScheduler.players(perksModule.plugin(), player -> {
            if (!player.isOnline()) return;
            // Every disabling condition strips the modifier, so the bonus never lingers.
            if (!enabled || !canUse(player) || isWorldDisabled(player)) {
                removeModifier(player);
                return;
            }
            if (getPerkLevel(player.getInventory().getLeggings()) <= 0) {
                removeModifier(player);
                return;
            }
            // ADD_SCALAR: 0.10 is +10% of base movement speed. Clamped to 0..1.
            double amount = config.perks().getDouble("perks.registry." + PERK_ID + ".settings.speed_bonus", 0.10);
            amount = Math.max(0.0, Math.min(1.0, amount));
            applyModifier(player, amount);
        });
    }

    private void applyModifier(Player player, double amount) {
        AttributeInstance instance = player.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED);
        if (instance == null) return;
        AttributeModifier current = find(instance);
        // Left alone when unchanged, so the speed does not flicker on every refresh.
        if (current != null && Math.abs(current.getAmount() - amount) < 0.00001) return;
        if (current != null) instance.removeModifier(current);
        if (amount <= 0) return;
        instance.addModifier(new AttributeModifier(modifierKey, amount, AttributeModifier.Operation.ADD_SCALAR, EquipmentSlotGroup.ANY));
    }

    private void removeModifier(Player player) {
        AttributeInstance instance = player.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED);
        if (instance == null) return;
        AttributeModifier current = find(instance);
        // Only this perk's modifier goes; other speed sources stay.
        if (current != null) instance.removeModifier(current);
    }

    private AttributeModifier find(AttributeInstance instance) {
        for (AttributeModifier modifier : instance.getModifiers()) {
            if (modifierKey.equals(modifier.getKey())) return modifier;
        }
        return null;
    }

    /**
     * Stripped on leave; the timer adds it back after rejoin if the leggings still qualify.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        removeModifier(event.getPlayer());
    }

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
     * PerksModule only calls close(), so this also unregisters the quit handler. The modifier is
     * stripped from everyone once the timer stops.
     */
    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        TheosisScheduler.players(perksModule.plugin(), this::removeModifier);
        HandlerList.unregisterAll(this);
    }
}
