/*
 * Adds extra damage reduction for armour enchanted past vanilla level 4. Levels above 4 are summed
 * over all worn armour for Protection and for the fire, blast, projectile and fall variants.
 * Generic Protection always counts. Only the variant matching the damage cause is added, and a
 * cause-specific cap applies. The event damage is then scaled by one minus that fraction.
 */
package Draratec.theosis.enchant;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class EnchantOvercapScaler implements Listener {
    // Buff mỗi cấp Protection vượt 4 (cộng dồn trên toàn bộ giáp).
    private static final double BONUS_PER_LVL_PROT_GENERIC = 0.02; // +2%/lvl cho damage tổng quát
    private static final double BONUS_PER_LVL_PROT_SPECIAL = 0.03; // +3%/lvl cho FIRE/BLAST/PROJ
    private static final double BONUS_PER_LVL_FEATHER      = 0.05; // +5%/lvl FF
    private static final double MAX_EXTRA_GENERIC = 0.30; // trần giảm thêm tổng quát 30%
    private static final double MAX_EXTRA_SPECIFIC = 0.40; // 40% cho fire/blast/proj
    private static final double MAX_EXTRA_FALL    = 0.50; // 50% cho fall

    private static final int VANILLA_MAX = 4;

    /**
     * The listener registers itself, so building one instance is enough to switch the scaling on.
     */
    public EnchantOvercapScaler(Plugin plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[Theosis] EnchantOvercapScaler ON (protections overcap enabled)");
    }

    /**
     * HIGHEST priority runs this after lower-priority listeners have changed the damage. Cancelled
     * events are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof LivingEntity victim)) return;

        EntityDamageEvent.DamageCause cause = e.getCause();
        double reduce = 0.0;

        int total = levelsOverCap(victim, Enchantment.PROTECTION);
        int fire  = levelsOverCap(victim, Enchantment.FIRE_PROTECTION);
        int blast = levelsOverCap(victim, Enchantment.BLAST_PROTECTION);
        int proj  = levelsOverCap(victim, Enchantment.PROJECTILE_PROTECTION);
        int ff    = levelsOverCap(victim, Enchantment.FEATHER_FALLING);

        // Each piece counts only its levels above 4, and these add up across pieces: four pieces
        // of Protection VII give 12 over and 0.24 generic reduction, four of Protection IV none.
        if (total > 0) reduce += total * BONUS_PER_LVL_PROT_GENERIC;

        // The generic part is already inside reduce before the cap, so it shares the cap with the
        // special part. For example, on fire damage 12 Protection levels over give 0.24 and 8 Fire
        // Protection levels over give 0.24. The sum of 0.48 is clamped to 0.40.
        switch (cause) {
            case FIRE, LAVA, HOT_FLOOR, FIRE_TICK -> {
                if (fire > 0) reduce += fire * BONUS_PER_LVL_PROT_SPECIAL;
                reduce = clamp(reduce, 0.0, MAX_EXTRA_SPECIFIC);
            }
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION -> {
                if (blast > 0) reduce += blast * BONUS_PER_LVL_PROT_SPECIAL;
                reduce = clamp(reduce, 0.0, MAX_EXTRA_SPECIFIC);
            }
            case PROJECTILE -> {
                if (proj > 0) reduce += proj * BONUS_PER_LVL_PROT_SPECIAL;
                reduce = clamp(reduce, 0.0, MAX_EXTRA_SPECIFIC);
            }
            case FALL -> {
                if (ff > 0) reduce += ff * BONUS_PER_LVL_FEATHER;
                reduce = clamp(reduce, 0.0, MAX_EXTRA_FALL);
            }
            // Causes not listed, such as melee, use only the generic part with a 30% cap. Four
            // pieces of Protection X give 24 levels over, which is 0.48, cut to 0.30.
            default -> reduce = clamp(reduce, 0.0, MAX_EXTRA_GENERIC);
        }

        // With nothing over the cap the damage is left exactly as it was.
        if (reduce <= 0) return;
        double dmg = e.getDamage();
        double newVal = dmg * (1.0 - reduce); // giảm thêm trên sát thương cuối cùng
        if (newVal < 0) newVal = 0;
        e.setDamage(newVal);
    }

    /**
     * Every non-null armour piece adds max(0, level − 4), so a piece at or below 4 adds nothing.
     * An entity with no equipment gives 0, and any error reading one piece counts that piece as 0.
     */
    private static int levelsOverCap(LivingEntity le, Enchantment ench) {
        int sum = 0;
        ItemStack[] armor = le.getEquipment() != null ? le.getEquipment().getArmorContents() : null;
        if (armor != null) {
            for (ItemStack a : armor) {
                if (a == null) continue;
                try { sum += Math.max(0, a.getEnchantmentLevel(ench) - VANILLA_MAX); } catch (Throwable ignored) {}
            }
        }
        return sum;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
