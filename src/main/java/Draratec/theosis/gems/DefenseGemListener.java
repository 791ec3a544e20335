/*
 * Reduces damage taken by a player. Each of the player's armor pieces is parsed into a map of gem
 * types to tiers, and every matching gem adds its reduction fraction to one running total. The
 * total is clamped to 80% and applied as a multiplier to the event's damage. Gems add up across
 * pieces, so the same gem on two pieces counts twice. Moonstone only counts at night, and Aegis
 * Crystal only counts for projectile hits.
 */
package Draratec.theosis.gems;

import Draratec.theosis.DataKeys;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Incoming damage reduction gems:
 * - Sapphire (+% reduction): 3/6/10%
 * - Moonstone (night): 5/8/12% (night reduction bonus)
 * - Aegis Crystal (projectile reduction): 10/15/20% on projectile hits
 *
 * Global max 80% reduction clamp.
 */
public final class DefenseGemListener implements Listener {

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;

        double cumulative = 0.0;

        long t = p.getWorld().getTime() % 24000L;
        // Night is world time 12300 to 23850 inclusive, after taking the time modulo one day of
        // 24000 ticks.
        boolean night = t >= 12300L && t <= 23850L;
        boolean isProjectile = e.getCause() == EntityDamageEvent.DamageCause.PROJECTILE;

        // Empty armor slots can come back as null, and readGemsWithTier returns an empty map for
        // them.
        for (ItemStack armor : p.getInventory().getArmorContents()) {
            Map<GemType, Integer> gems = readGemsWithTier(armor);
            for (Map.Entry<GemType, Integer> en : gems.entrySet()) {
                GemType g = en.getKey();
                int tier = en.getValue();
                switch (g) {
                    case SAPPHIRE, CUT_SAPPHIRE -> {
                        // Tier 0 adds 3%, tier 1 adds 6%, and any other tier adds 10%.
                        cumulative += (tier == 0) ? 0.03 : (tier == 1) ? 0.06 : 0.10;
                    }
                    case MOONSTONE -> {
                        if (night) cumulative += (tier == 0) ? 0.05 : (tier == 1) ? 0.08 : 0.12;
                    }
                    case AEGIS_CRYSTAL -> {
                        if (isProjectile) cumulative += (tier == 0) ? 0.10 : (tier == 1) ? 0.15 : 0.20;
                    }
                    default -> { }
                }
            }
        }

        // Cap reduction to 80%
        cumulative = Math.min(cumulative, 0.80);

        // For example, 10 damage with Sapphire tier 2 (0.10) and Moonstone tier 2 at night (0.12)
        // gives 10 × 0.78 = 7.8. Any total above 0.80 still leaves 20% of the damage.
        double newDamage = e.getDamage() * (1.0 - cumulative);
        e.setDamage(newDamage);
    }

    /**
     * Parses the item's "GEM:tier" entries, which are separated by ';'. A missing tier or one that
     * is not a number becomes 1, and numbers are clamped to 0..2, so "MOONSTONE:7" gives 2.
     * Entries whose id fromId does not resolve are dropped. When the same gem appears more than
     * once, the highest tier wins.
     */
    private Map<GemType, Integer> readGemsWithTier(ItemStack stack) {
        Map<GemType, Integer> out = new EnumMap<>(GemType.class);
        if (stack == null || !stack.hasItemMeta()) return out;

        ItemMeta meta = stack.getItemMeta();
        String raw = meta.getPersistentDataContainer().get(DataKeys.GEMS_LIST, PersistentDataType.STRING);
        if (raw == null || raw.isEmpty()) return out;

        String[] parts = raw.split(";");
        for (String s : parts) {
            if (s.isEmpty()) continue;
            String[] kv = s.split(":");
            GemType g = GemType.fromId(kv[0]);
            if (g == null) continue;
            int tier = 1;
            if (kv.length >= 2) {
                try { tier = Math.max(0, Math.min(2, Integer.parseInt(kv[1]))); } catch (Exception ignored) { tier = 1; }
            }
            out.put(g, Math.max(out.getOrDefault(g, -1), tier));
        }
        return out;
    }
}
