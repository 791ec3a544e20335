/*
 * Turns some hoglins into a "rampager" variant. register creates the single static instance H,
 * reads variants.rampager, and registers H with the VariantRegistry for HOGLIN. On spawn the
 * hoglin is tagged and sped up. When a tagged hoglin deals damage, it slows the victim, breaks
 * soft blocks in a square at its own height and plays an attack sound.
 */
package Draratec.theosis.variants;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class VariantH_Rampager implements VariantHandler {

    /**
     * Assigned by register; holds the values read from config there.
     */
    public static VariantH_Rampager H;
    private static final String ID = "hoglin.rampager";
    private final VariantUtil util;
    private final Plugin plugin;

    private double chance = 0.80;
    /**
     * slowTicks 60 is three seconds at 20 ticks per second. slowAmpl 2 is Slowness III.
     * breakRadius 2 covers a 5×5 square of blocks.
     */
    private int slowTicks = 60, slowAmpl = 2, breakRadius = 2;

    private VariantH_Rampager(VariantUtil util, Plugin plugin) { this.util = util; this.plugin = plugin; }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantH_Rampager(util, plugin);

        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("variants.rampager");
        if (cfg != null) {
            H.chance = cfg.getDouble("chance", H.chance);
            H.slowTicks = cfg.getInt("slow_ticks", H.slowTicks);
            // Amplifier and radius are clamped to zero; a radius of 0 checks only the block column
            // at the hoglin's own position.
            H.slowAmpl  = Math.max(0, cfg.getInt("slow_ampl", H.slowAmpl));
            H.breakRadius = Math.max(0, cfg.getInt("break_radius", H.breakRadius));
        }
        // The chance is passed by value after config is read, so changing H.chance later does not
        // affect the registry entry.
        reg.register(EntityType.HOGLIN, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Hoglin h)) return;
        util.tagVariant(h, ID);
        // Ligero sprint boost
        util.multSpeed(h, 1.15);
    }

    @Override
    public void onDamage(EntityDamageByEntityEvent e) {
        // Only runs when a hoglin is the attacker, and ordinary hoglins are filtered out by the
        // tag check.
        if (!(e.getDamager() instanceof Hoglin h)) return;
        if (!util.isVariant(h, ID)) return;

        if (e.getEntity() instanceof LivingEntity le) {
            le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowTicks, slowAmpl, true, true, true));
        }

        World w = h.getWorld();
        Location loc = h.getLocation();
        // “Bulldoze”: rompe bloques blandos simples
        for (int dx=-breakRadius; dx<=breakRadius; dx++) for (int dz=-breakRadius; dz<=breakRadius; dz++) {
            // Only the layer at the hoglin's block Y is scanned, not the blocks above or below it.
            Block b = w.getBlockAt(loc.getBlockX()+dx, loc.getBlockY(), loc.getBlockZ()+dz);
            Material m = b.getType();
            // Only these grass, dirt, moss and leaf types are broken, with their natural drops.
            if (m==Material.GRASS_BLOCK || m==Material.DIRT || m==Material.ROOTED_DIRT || m==Material.MOSS_BLOCK
             || m==Material.SHORT_GRASS || m==Material.TALL_GRASS || m==Material.OAK_LEAVES || m==Material.SPRUCE_LEAVES
             || m==Material.BIRCH_LEAVES) b.breakNaturally();
        }
        w.playSound(loc, Sound.ENTITY_HOGLIN_ATTACK, SoundCategory.HOSTILE, 1f, 0.8f);
    }
}
