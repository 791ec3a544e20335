package Draratec.theosis.gems;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Effect-based (non-attribute) gems, reapplied every second:
 *
 * - Aquamarine (armor): Dolphin's Grace I while in water or liquid
 * - Cut Emerald (main hand): Haste I
 *
 * Effect duration depends on the gem tier (1s/3s/5s).
 */
public final class GemEffectsListener implements Listener {

    private final TheosisPlugin plugin;

    public GemEffectsListener(TheosisPlugin plugin) {
        this.plugin = plugin;
        // Building this class starts the timer. It first runs after 20 ticks, then every 20 ticks.
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                // Invalid, dead and spectator players are skipped, and effects they already have
                // are left to run out.
                if (!p.isValid() || p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;

                // Aquamarine effects (tiers)
                int aqTier = bestTierOnArmor(p, GemType.AQUAMARINE);
                // isLiquid is true for lava as well as water, so either one grants the effect.
                if (aqTier >= 0 && (p.isInWater() || p.getLocation().getBlock().isLiquid())) {
                    // Always add Dolphin's Grace at level 0 in water.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.DOLPHINS_GRACE, tierDurationTicks(aqTier), 0, true, false, false));
                }

                // Cut Emerald Haste while in hand (tier-based duration)
                ItemStack hand = p.getInventory().getItemInMainHand();
                // Only the main hand is checked, so a Cut Emerald in the off-hand gives no Haste.
                int ceTier = tierOnItem(hand, GemType.CUT_EMERALD);
                if (ceTier >= 0) {
                    p.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, tierDurationTicks(ceTier), 0, true, false, false));
                }
            }
        }, 20L, 20L);
    }

    /** Returns best tier (0..2) for a given gem among the four armor slots, or -1 if none. */
    private int bestTierOnArmor(Player p, GemType g) {
        int best = -1;
        for (ItemStack s : p.getInventory().getArmorContents()) {
            int t = tierOnItem(s, g);
            if (t > best) best = t;
        }
        return best;
    }

    /** Returns tier of gem on a single item, or -1 if none. */
    private int tierOnItem(ItemStack stack, GemType g) {
        if (stack == null || !stack.hasItemMeta()) return -1;
        ItemMeta meta = stack.getItemMeta();
        String raw = meta.getPersistentDataContainer().get(DataKeys.GEMS_LIST, PersistentDataType.STRING);
        if (raw == null || raw.isEmpty()) return -1;
        int best = -1;
        for (String s : raw.split(";")) {
            String[] kv = s.split(":");
            // Splitting an entry made only of colons gives an empty array, so this check prevents
            // an index error on kv[0].
            if (kv.length == 0) continue;
            GemType gg = GemType.fromId(kv[0]);
            if (gg != g) continue;
            int tier = 1;
            if (kv.length >= 2) {
                // An unparseable tier keeps the default of 1. Out-of-range numbers are clamped to
                // 0..2.
                try { tier = Math.max(0, Math.min(2, Integer.parseInt(kv[1]))); } catch (Exception ignored) {}
            }
            if (tier > best) best = tier;
        }
        return best;
    }

    /** Translates tier index to potion duration ticks (short for periodic reapply). */
    private int tierDurationTicks(int tier) {
        // 20 ticks make one second. Any tier above 1 maps to 5 seconds.
        return switch (tier) {
            case 0 -> 20;      // 1 second (reapplied every second by scheduler)
            case 1 -> 3 * 20;  // 3 seconds
            default -> 5 * 20; // 5 seconds
        };
    }
}
