/*
 * Raises a player's progression tier in response to play and never lowers it, because every change
 * is guarded by a below-target check. On join it writes the current tier back, then applies the
 * armor rule and the dimension rule. Entering the Nether lifts the tier to at least 2, and
 * entering the End lifts it to at least 3. Inventory clicks recount worn armor that carries a
 * rarity tag. The two public boss methods are not event handlers; they lift the tier to 4 when a
 * caller invokes them.
 */
package Draratec.theosis.tier;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class TierProgressListener implements Listener {
    private final TheosisPlugin plugin;

    public TierProgressListener(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
public void onJoin(PlayerJoinEvent e) {
Player p = e.getPlayer();
    // ensure tier persisted
    plugin.tiers().setPlayerTier(p, plugin.tiers().getPlayerTier(p), false);
    // Quick gate: if already wearing 2+ rarity-tagged pieces, bump to 1 (same logic as armor change)
    recalcByArmor(p);
    // Runs after the armor check, so a player who joins while in the Nether or End is lifted to
    // that dimension's floor.
    applyDimensionGate(p);
}

@EventHandler
public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        TierManager tm = plugin.tiers();
    // Only raises the tier. A tier-4 player entering the Nether keeps 4, while a tier-1 player
    // entering the End goes straight to 3 and gets the up message.
    int cur = tm.getPlayerTier(p);
        World.Environment env = p.getWorld().getEnvironment();
        if (env == World.Environment.NETHER) {
            if (cur < 2) tm.setPlayerTier(p, 2, true);
        } else if (env == World.Environment.THE_END) {
            if (cur < 3) tm.setPlayerTier(p, 3, true);
        }
    }

/**
 * This handler and onWorldChange apply the same floors to the same event. Whichever runs second
 * finds the tier already raised and does nothing.
 */
@EventHandler
public void onChangedWorld(PlayerChangedWorldEvent e) { applyDimensionGate(e.getPlayer()); }

@EventHandler
public void onArmorChange(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        switch (e.getSlotType()) {
            // Clicks in these slot types trigger a recount; every other slot type is ignored.
            case ARMOR, QUICKBAR, CONTAINER -> recalcByArmor(p);
            default -> {}
        }
    }

    /**
     * Counts worn pieces whose item data has a rarity tag, whatever its value. Two or more such
     * pieces lift a tier below 1 up to 1.
     */
    private void recalcByArmor(Player p) {
        int pieces = 0;
        for (ItemStack it : p.getInventory().getArmorContents()) {
            if (it == null || !it.hasItemMeta()) continue;
            PersistentDataContainer pdc = it.getItemMeta().getPersistentDataContainer();
            if (pdc.has(DataKeys.RARITY, PersistentDataType.STRING)) pieces++;
        }
    int current = plugin.tiers().getPlayerTier(p);
        if (pieces >= 2 && current < 1) plugin.tiers().setPlayerTier(p, 1, true);
    }

    private void applyDimensionGate(Player p) {
        World.Environment env = p.getWorld().getEnvironment();
        int current = plugin.tiers().getPlayerTier(p);
        if (env == World.Environment.NETHER && current < 2) plugin.tiers().setPlayerTier(p, 2, true);
        else if (env == World.Environment.THE_END && current < 3) plugin.tiers().setPlayerTier(p, 3, true);
    }

    /** Mythic boss kill → Tier 4 */
public void onMythicBossKilled(Player p) { if (plugin.tiers().getPlayerTier(p) < 4) plugin.tiers().setPlayerTier(p, 4, true); }

    /** Boss kill of a given rarity → Tier 4 for mythic, or for epic in the End */
    public void onBossKilled(Player p, Rarity rarity) {
        // An epic boss counts only when the player is in the End at the time of the call. Any
        // other rarity leaves the tier unchanged.
        if (rarity == Rarity.MYTHIC || (rarity == Rarity.EPIC && p.getWorld().getEnvironment() == World.Environment.THE_END)) {
            if (plugin.tiers().getPlayerTier(p) < 4) plugin.tiers().setPlayerTier(p, 4, true);
        }
    }
}
