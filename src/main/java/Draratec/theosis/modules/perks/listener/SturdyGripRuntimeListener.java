/*
 * Reduces durability loss on pickaxes, shovels, axes and hoes that carry the sturdy grip perk.
 * Each damage event saves a configured fraction of the damage, and the fraction is added to a
 * running total stored in the item's persistent data. Only whole points of that total are taken
 * off the event, so small fractions build up across uses. close unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PersistentDataNumbers;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class SturdyGripRuntimeListener implements Listener, AutoCloseable {

    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Key for the fractional saved damage that is carried between events on each item.
     */
    private final NamespacedKey keySaved;

    public SturdyGripRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
        this.keySaved = new NamespacedKey(perksModule.plugin(), "sturdy_grip_saved_damage");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemDamage(PlayerItemDamageEvent e) {
        Player p = e.getPlayer();
        if (!canUse(p) || isWorldDisabled(p)) return;

        if (!config.perks().getBoolean("perks.registry.theosis:sturdy_grip.enabled", true)) return;

        ItemStack item = e.getItem();
        if (item == null || item.getType().isAir()) return;
        if (!isEligibleTool(item.getType())) return;
        if (!hasPerk(item)) return;

        int dmg = Math.max(0, e.getDamage());
        if (dmg <= 0) return;

        double pct = config.perks().getDouble("perks.registry.theosis:sturdy_grip.settings.reduce_percent", 0.05);
        if (pct <= 0) return;
        // The reduction is capped at half of each event's damage before rounding.
        if (pct > 0.50) pct = 0.50;

        double toSave = dmg * pct;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        Double stored = PersistentDataNumbers.getDouble(pdc, keySaved);
        // Example with reduce_percent 0.25 and damage 1: the stored value goes 0.25, 0.5, 0.75,
        // and on the fourth event it reaches 1.0. That event's damage drops to 0 and the stored
        // value returns to 0.
        double acc = (stored == null ? 0.0 : stored) + toSave;

        int reduce = (int) Math.floor(acc);
        if (reduce <= 0) {
            pdc.set(keySaved, PersistentDataType.DOUBLE, acc);
            // getItemMeta returns a copy, so the updated container only persists once the meta is
            // written back to the item.
            item.setItemMeta(meta);
            return;
        }

        // The reduction can never push damage below 0.
        int newDamage = Math.max(0, dmg - reduce);
        e.setDamage(newDamage);

        acc = acc - reduce;
        pdc.set(keySaved, PersistentDataType.DOUBLE, acc);
        item.setItemMeta(meta);
    }

    private boolean isEligibleTool(Material m) {
        String n = m.name();
        return n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_AXE") || n.endsWith("_HOE");
    }

    private boolean hasPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            if ("theosis:sturdy_grip".equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        // World names are compared ignoring case.
        return config.perks().getStringList("perks.registry.theosis:sturdy_grip.worlds_blacklist")
                .stream()
                .anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
