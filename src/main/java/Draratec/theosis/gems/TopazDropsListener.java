/*
 * Rewards kills made with a Topaz-socketed main-hand weapon. When topaz is enabled in config, the
 * weapon's highest Topaz tier is read from its GEMS_LIST string; any tier moves dropped items
 * straight into the killer's inventory, and tier 1 or higher also pulls nearby item entities
 * toward the killer.
 */
package Draratec.theosis.gems;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;

import java.util.HashMap;
import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class TopazDropsListener implements Listener {
    private final TheosisPlugin plugin;
    public TopazDropsListener(TheosisPlugin plugin) { this.plugin = plugin; }

    @EventHandler(ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        if (!plugin.gemCfg().topazEnabled) return;

        Player killer = event.getEntity().getKiller();
        // getKiller is null unless a player caused the death, so such deaths end here.
        if (killer == null) return;

        // Arma que usó el killer (mano principal)
        ItemStack used = killer.getInventory().getItemInMainHand();
        int tier = tierOnItem(used, GemType.TOPAZ); // -1 si no tiene
        if (tier < 0) return;

        // (A) Botín directo al jugador
        Iterator<ItemStack> it = event.getDrops().iterator();
        while (it.hasNext()) {
            ItemStack drop = it.next();
            HashMap<Integer, ItemStack> leftover = killer.getInventory().addItem(drop);
            // A stack leaves the drops only when it fit entirely; otherwise it stays in the list
            // and still drops.
            if (leftover.isEmpty()) it.remove(); // quitó del suelo
            // Si leftover no está vacío, el resto se queda en el suelo
        }

        // (B) Tier >= 1: atracción extra en radio
        if (tier >= 1) {
            // 3 blocks for tier 1, 6 for tier 2; comparing squared distances (9 or 36) avoids a
            // square root.
            double radius = (tier == 1) ? 3.0 : 6.0;

            Location c = event.getEntity().getLocation();
            // También atraemos ítems que pudieran quedar en el mundo
            for (Item itemEnt : c.getWorld().getEntitiesByClass(Item.class)) {
                if (itemEnt.getLocation().distanceSquared(c) <= radius * radius) {
                    // Direction from item to killer, normalised and scaled to 0.35, so near and
                    // far items move at the same speed.
                    Vector pull = killer.getLocation().toVector()
                            .subtract(itemEnt.getLocation().toVector())
                            .normalize()
                            .multiply(0.35);
                    itemEnt.setVelocity(pull);
                }
            }
        }
    }

    /**
     * Returns the highest tier of the given type clamped to 0..2, 1 when the tier is missing or
     * not a number, and -1 if absent; "TOPAZ:0;TOPAZ:7" gives 2.
     */
    private int tierOnItem(ItemStack it, GemType type) {
        if (it == null || !it.hasItemMeta()) return -1;
        ItemMeta m = it.getItemMeta();
        String csv = m.getPersistentDataContainer().get(DataKeys.GEMS_LIST, PersistentDataType.STRING);
        if (csv == null || csv.isEmpty()) return -1;
        int best = -1;
        for (String token : csv.split(";")) {
            String[] parts = token.split(":");
            GemType t = GemType.fromId(parts[0]);
            if (t == type) {
                int tier = 1;
                if (parts.length >= 2) {
                    try {
                        tier = Math.max(0, Math.min(2, Integer.parseInt(parts[1]))); // clamp 0..2
                    } catch (Exception ignored) {}
                }
                if (tier > best) best = tier;
            }
        }
        return best;
    }
}
