/*
 * Grants tool and armor bonuses from gems socketed into items, where each item's persistent data
 * holds a semicolon-separated list of type:tier tokens. readGems parses that list, and highestTier
 * and highestTierArmor pick the best tier of one gem type, either on a single item or across all
 * worn armor. The three handlers turn that tier into a bonus: Haste when switching to a tool with
 * a cut emerald, Dolphin's Grace while the head is in liquid with aquamarine armor, and a chance
 * to cancel durability loss with peridot.
 */
package Draratec.theosis.gems;

import Draratec.theosis.DataKeys;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class UtilityGemListener implements Listener {

    /**
     * Tiers are ranked by enum declaration order. Returns null when the item has no gem of this
     * type, and every caller treats null as no bonus.
     */
    private GemTier highestTier(ItemStack it, GemType type) {
        GemTier best = null;
        for (SocketGem g : readGems(it)) {
            if (g.type != type) continue;
            if (best == null || g.tier.ordinal() > best.ordinal()) best = g.tier;
        }
        return best;
    }

    /**
     * Takes the best tier across all worn pieces, so a cracked gem on the helmet and a flawless
     * one on the boots yield flawless. Empty slots add nothing, because readGems returns an empty
     * list for null.
     */
    private GemTier highestTierArmor(Player p, GemType type) {
    GemTier best = null;
    for (ItemStack a : p.getInventory().getArmorContents()) {
        List<SocketGem> gems = readGems(a);
        for (SocketGem g : gems) {
            if (g.type != type) continue;
            if (best == null || g.tier.ordinal() > best.ordinal()) best = g.tier;
        }
    }
    return best;
}

private static final class SocketGem {
    final GemType type;
    final GemTier tier;
    SocketGem(GemType type, GemTier tier) {
        this.type = type;
        this.tier = tier;
    }
}
    /**
     * A token whose type id is unknown is skipped. A token with no second part, or with a
     * non-numeric one, gets REGULAR. Empty tokens from doubled or trailing semicolons are skipped.
     * The result is never null.
     */
    private List<SocketGem> readGems(ItemStack it) {
    List<SocketGem> out = new ArrayList<>();
    if (it == null || !it.hasItemMeta()) return out;
    ItemMeta m = it.getItemMeta();
    String csv = m.getPersistentDataContainer().get(DataKeys.GEMS_LIST, PersistentDataType.STRING);
    if (csv == null || csv.isEmpty()) return out;

    for (String token : csv.split(";")) {
        if (token == null || token.isEmpty()) continue;
        String[] parts = token.split(":");
        GemType type = GemType.fromId(parts[0]);
        if (type == null) continue;
        GemTier tier = GemTier.REGULAR;
        if (parts.length >= 2) {
            try {
                int id = Integer.parseInt(parts[1]);
                tier = GemTier.fromId(id);
            } catch (NumberFormatException ignored) {}
        }
        out.add(new SocketGem(type, tier));
    }
    return out;
}

    /**
     * Matches by material name suffix, so every material of these four tool families counts.
     */
    private boolean isTool(ItemStack it) {
        if (it == null) return false;
        String n = it.getType().name();
        return n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_AXE") || n.endsWith("_HOE");
    }

    @EventHandler
    public void onHeld(PlayerItemHeldEvent e) {
        Player p = e.getPlayer();
        // Uses the slot index from the event rather than the main-hand item.
        ItemStack it = p.getInventory().getItem(e.getNewSlot());
        if (!isTool(it)) return;

        GemTier tier = highestTier(it, GemType.CUT_EMERALD);
        if (tier == null) return;

        // Amplifier 0 is Haste I, so cracked gives level I, while regular and flawless both give
        // level II.
        int amplifier = switch (tier) {
            case CRACKED -> 0;
            case REGULAR  -> 1;
            case FLAWLESS -> 1;
            default -> 0;
        };

        //Makakatanggap kang tunay na Haste epek kapag hawak hawak ang may rehistro na prangkahang may emerald na kagamyt
        p.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 200, amplifier, true, false, false));
    }

    @EventHandler
public void onMove(PlayerMoveEvent e) {
    Player p = e.getPlayer();
    // Tests the block at eye level, so the bonus needs the head submerged, not just the feet.
    if (!p.getEyeLocation().getBlock().isLiquid()) return;

    GemTier tier = highestTierArmor(p, GemType.AQUAMARINE);
    if (tier == null) return;

    // Only flawless raises the level; cracked and regular both give Dolphin's Grace I.
    int amp;
    switch (tier) {
        case CRACKED: amp = 0; break;
        case REGULAR:  amp = 0; break;
        case FLAWLESS: amp = 1; break;
        default: amp = 0;
    }

    // 60 ticks is three seconds. Each move while submerged renews it, so the effect lapses soon
    // after the player surfaces or stops moving.
    p.addPotionEffect(new PotionEffect(PotionEffectType.DOLPHINS_GRACE, 60, amp, true, false, false));
}

@EventHandler
public void onItemDamage(PlayerItemDamageEvent e) {
    Player p = e.getPlayer();
    ItemStack it = e.getItem();

    // Reads the item that is losing durability, so the gem must be on that piece, whether armor or
    // tool.
    GemTier tier = highestTier(it, GemType.PERIDOT);
    if (tier == null) return;

    double chance;
    switch (tier) {
        case CRACKED: chance = 0.15; break; 
        case REGULAR:  chance = 0.25; break; 
        case FLAWLESS: chance = 0.40; break; 
        default: chance = 0.0;
    }
    // A roll below the chance cancels just this one damage event, so with a regular gem about a
    // quarter of durability hits are skipped.
    if (chance > 0.0 && java.util.concurrent.ThreadLocalRandom.current().nextDouble() < chance) {
        e.setCancelled(true);
    }
}
}
