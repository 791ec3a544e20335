package Draratec.theosis.gems;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Damage-oriented gem effects (outgoing):
 *
 * - Ruby: +flat damage (0.5/1.0/1.8)
 * - Sapphire: +% damage (3/6/10) [also reduces incoming slightly in DefenseGemListener]
 * - Crimson Steel: +15% vs armored (GENERIC_ARMOR > 0)
 * - Sunstone: +10% during daytime
 * - Bloodstone: +20% at or below 30% HP
 * - Wither Shard: apply Wither I for 1s/3s/5s on hit (tier-based)
 * - Void Crystal: lifesteal 10% of hit, capped 1.5 HP per hit
 *
 * Global caps:
 * - % Damage (Sapphire + all pct) capped to +100%
 * - Flat Damage (Ruby) capped to +10
 */
public final class DamageGemListener implements Listener {

    private final TheosisPlugin plugin;

    public DamageGemListener(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancelled hits are skipped, so they get no bonus damage, no Wither and no lifesteal.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        // Counts melee hits by a player and projectiles shot by a player. Any other damager ends
        // the handler with the damage unchanged.
        Player attacker = getAttackingPlayer(e.getDamager());
        if (attacker == null) return;
        if (!(e.getEntity() instanceof LivingEntity target)) return;

        // Only the main-hand item is read, so gems on the off-hand or on armor add nothing to
        // outgoing damage.
        ItemStack held = attacker.getInventory().getItemInMainHand();
        if (held == null || !held.hasItemMeta()) return;

        Map<GemType, Integer> attackerTiers = readGemsWithTier(held);
        if (attackerTiers.isEmpty()) return;

        // Read once and used as the base for every percentage. Bonuses add up and do not compound:
        // base 8 with Ruby tier 2 (+1.8), Sapphire tier 1 (+6%) and Crimson Steel (+15%) gives 8 +
        // 1.8 + 8 * 0.21 = 11.48.
        double base = e.getDamage();

        // Caps
        double flatAdd = 0.0;        // Ruby
        double pctAdd = 0.0;         // Sapphire + conditionals

        // Ruby: flat add by tier
        int tRuby = Math.max(tierOfAny(attackerTiers, GemType.RUBY, GemType.CUT_RUBY), -1);
        if (tRuby >= 0) {
            flatAdd += (tRuby == 0) ? 0.5 : (tRuby == 1) ? 1.0 : 1.8;
        }

        // Sapphire: % by tier
        Integer tSap = attackerTiers.get(GemType.SAPPHIRE);
        if (tSap != null) {
            pctAdd += (tSap == 0) ? 0.03 : (tSap == 1) ? 0.06 : 0.10;
        }

        // Crimson Steel: +15% vs armored
        if (attackerTiers.containsKey(GemType.CRIMSON_STEEL)) {
            double targetArmor = Optional.ofNullable(target.getAttribute(Attribute.GENERIC_ARMOR))
                    .map(AttributeInstance::getValue).orElse(0.0);
            if (targetArmor > 0.0) pctAdd += 0.15;
        }

        // Sunstone: +10% in daytime
        if (attackerTiers.containsKey(GemType.SUNSTONE)) {
            // World time wraps every 24000 ticks. Day is below 12300 or above 23850, which is the
            // exact complement of DefenseGemListener's night window.
            long t = attacker.getWorld().getTime() % 24000L;
            boolean day = t < 12300L || t > 23850L;
            if (day) pctAdd += 0.10;
        }

        // Bloodstone: +20% at or under 30% HP
        if (attackerTiers.containsKey(GemType.BLOODSTONE)) {
            // The threshold follows current max health: with 20 max HP it fires at 6 HP or lower.
            if (attacker.getHealth() <= (attacker.getMaxHealth() * 0.30)) pctAdd += 0.20;
        }

        // Wither Shard: apply Wither on hit by tier (1s/3s/5s)
        Integer tW = attackerTiers.get(GemType.WITHER_SHARD);
        if (tW != null) {
            // Amplifier 0 means Wither I. Tier 0 lasts 20 ticks and tier 2 lasts 100 ticks.
            int dur = tierDurationTicks(tW);
            target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, dur, 0, true, true, true));
        }

        // Void Crystal: lifesteal 10% of this hit, capped 1.5 HP
        if (attackerTiers.containsKey(GemType.VOID_CRYSTAL)) {
            // Example: base 10, flat 1.0 and 6% gives (10 + 1 + 0.6) * 0.10 = 1.16 HP. A hit of 15
            // or more reaches the 1.5 cap.
            double heal = (base + flatAdd + base * pctAdd) * 0.10;
            heal = Math.min(1.5, heal);
            // Clamped to max health because setHealth rejects values above the maximum.
            double newHp = Math.min(attacker.getMaxHealth(), attacker.getHealth() + heal);
            attacker.setHealth(newHp);
        }

        // Apply caps on aggregated pct and flat
        pctAdd = Math.min(pctAdd, 1.00); // +100% cap
        flatAdd = Math.min(flatAdd, 10.0); // +10 flat cap

        double newDamage = base + flatAdd + (base * pctAdd);
        e.setDamage(newDamage);
    }

    private Player getAttackingPlayer(Entity damager) {
        if (damager instanceof Player p) return p;
        // A projectile counts only when its shooter is a player. Dispensers and mobs return null
        // here.
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        return null;
    }

    /** Reads gems with their per-item max tier from DataKeys.GEMS_LIST (e.g., "RUBY:2;SAPPHIRE:1"). */
    private Map<GemType, Integer> readGemsWithTier(ItemStack stack) {
        Map<GemType, Integer> out = new EnumMap<>(GemType.class);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return out;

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

    /**
     * Returns the higher tier of the two gems, or -1 if neither is present. Ruby and Cut Ruby
     * together therefore give one bonus and never stack.
     */
    private int tierOfAny(Map<GemType, Integer> tiers, GemType a, GemType b) {
        int t = -1;
        Integer ta = tiers.get(a);
        if (ta != null) t = ta;
        Integer tb = tiers.get(b);
        if (tb != null && tb > t) t = tb;
        return t;
    }

    /**
     * 20 ticks make one second. Any tier above 1 maps to 5 seconds.
     */
    private int tierDurationTicks(int tierIndex) {
        return switch (tierIndex) {
            case 0 -> 20;       // 1s
            case 1 -> 20 * 3;   // 3s
            default -> 20 * 5;  // 5s
        };
    }
}
