/*
 * Refunds a fired arrow, with a level-based chance, when a player shoots a bow or crossbow that
 * carries the theosis:quiver_mastery perk. onShoot first filters on game mode, the world
 * blacklist, the enabled flag, the weapon type and the perk level. It then checks whether the shot
 * really spends ammo and whether that ammo type is switched on, and finally rolls the chance. On
 * success it schedules the return of one copy of the consumed item a tick later, dropping it at
 * the player's feet if the inventory is full.
 */
package draratec.theosis.modules.perks.listener;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;

public final class QuiverMasteryRuntimeListener implements Listener, AutoCloseable {
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    public QuiverMasteryRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR runs after every other priority, so the refund reacts to the final, uncancelled shot
     * and never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!canUse(p) || isWorldDisabled(p)) return;

        if (!config.perks().getBoolean("perks.registry.theosis:quiver_mastery.enabled", true)) return;

        ItemStack bow = e.getBow();
        if (bow == null || bow.getType().isAir()) return;
        if (!isBowLike(bow.getType())) return;

        // The level is capped at 3 here. An item without the perk gives 0 and ends the handler.
        int level = perkLevel(bow, "theosis:quiver_mastery", 3);
        if (level <= 0) return;

        ItemStack consumed = e.getConsumable();
        if (consumed == null || consumed.getType() == Material.AIR) return;
        // Shots marked as not consuming ammo get nothing back, so a refund never adds an arrow
        // that was not spent.
        if (!e.shouldConsumeItem()) return;
        // Vanilla shots on Paper 1.21 report shouldConsumeItem() true even when Infinity saved a
        // plain arrow, so that case is skipped here too (as ExpeditionSupportRuntimeListener does).
        if (consumed.getType() == Material.ARROW && bow.containsEnchantment(Enchantment.INFINITY)) return;
        // Only the three arrow materials can be refunded; other crossbow ammo such as fireworks
        // stops here.
        if (!isSupportedAmmo(consumed.getType())) return;

        // Check ammo-type gates
        String base = "perks.registry.theosis:quiver_mastery.settings.";
        boolean allowNormal = config.perks().getBoolean(base + "works_with_normal", true);
        boolean allowSpectral = config.perks().getBoolean(base + "works_with_spectral", true);
        boolean allowTipped = config.perks().getBoolean(base + "works_with_tipped", true);
        // Each arrow kind has its own switch, all on by default. For example, with
        // works_with_tipped set to false, a tipped arrow returns here.
        if (!allowedByType(consumed.getType(), allowNormal, allowSpectral, allowTipped)) return;

        // Reads save_ammo_chance_by_level.<level>, with defaults of 0.35, 0.60 and 0.85, clamped
        // to [0,1]. Level 2 with no config gives 0.60, and a configured 1.4 becomes 1.0.
        double chance = clamp01(config.perks().getDouble(base + "save_ammo_chance_by_level." + level, defaultChance(level)));
        // nextDouble is in [0,1), so a chance of 0 never refunds and 1.0 always does. With 0.60,
        // any roll of 0.60 or higher returns here.
        if (ThreadLocalRandom.current().nextDouble() >= chance) return;

        // Cloning keeps the item meta, such as a tipped arrow's potion, while the amount is forced
        // to 1 so exactly one arrow comes back.
        ItemStack giveBack = consumed.clone();
        giveBack.setAmount(1);

        // The task runs 1 tick later, after the shot has taken its ammo. The online check skips
        // players who logged out in the meantime.
        TheosisScheduler.entityLater(perksModule.plugin(), p, () -> {
            if (!p.isOnline()) return;
            // addItem returns whatever did not fit, and each leftover is dropped at the player's
            // location, so a full inventory still gets the arrow.
            HashMap<Integer, ItemStack> leftovers = p.getInventory().addItem(giveBack);
            if (!leftovers.isEmpty()) {
                leftovers.values().forEach(it -> p.getWorld().dropItemNaturally(p.getLocation(), it));
            }
        }, 1L);
    }

    private boolean isSupportedAmmo(Material m) {
        return m == Material.ARROW || m == Material.SPECTRAL_ARROW || m == Material.TIPPED_ARROW;
    }

    private boolean allowedByType(Material m, boolean normal, boolean spectral, boolean tipped) {
        if (m == Material.ARROW) return normal;
        if (m == Material.SPECTRAL_ARROW) return spectral;
        if (m == Material.TIPPED_ARROW) return tipped;
        return false;
    }

    /**
     * Returns the first matching perk's level clamped to [1, maxCap]: a stored 0 counts as 1, and
     * 5 with a cap of 3 becomes 3. A result of 0 means the perk is absent.
     */
    private int perkLevel(ItemStack item, String perkId, int maxCap) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return 0;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            if (!perkId.equalsIgnoreCase(pi.perkId())) continue;
            return Math.max(1, Math.min(maxCap, pi.level()));
        }
        return 0;
    }

    private double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Levels above 2 use the default branch; since perkLevel caps at 3, that branch covers level
     * 3.
     */
    private double defaultChance(int level) {
        return switch (level) {
            case 1 -> 0.35;
            case 2 -> 0.60;
            default -> 0.85;
        };
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Only this perk's blacklist is checked, matched case-insensitively against the current
     * world's name.
     */
    private boolean isWorldDisabled(Player p) {
        return config.perks().getStringList("perks.registry.theosis:quiver_mastery.worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }

    /**
     * Only bows and crossbows qualify; the ammo checks above rely on this.
     */
    private boolean isBowLike(Material m) {
        return m == Material.BOW || m == Material.CROSSBOW;
    }
}
