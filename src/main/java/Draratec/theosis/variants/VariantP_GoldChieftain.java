/*
 * Turns some piglins into a "gold chieftain" variant. register creates H, reads
 * variants.gold_chieftain and registers H for PIGLIN. On spawn, a piglin may be skipped: outside
 * the Nether when require_nether is set, or a baby unless allow_baby is set. Otherwise it is
 * tagged, given full gold armour and a gold sword that never drop, and optionally gets a lightning
 * effect and a raid horn. When a tagged piglin acquires a target and its cooldown is ready, it
 * buffs nearby piglins and weakens the target.
 */
package Draratec.theosis.variants;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Piglin;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class VariantP_GoldChieftain implements VariantHandler {

    public static VariantP_GoldChieftain H;
    private static final String ID = "piglin.gold_chieftain";
    private final VariantUtil util;
    private final Plugin plugin;

    private double chance = 0.60;
    /**
     * Stored in milliseconds, though config gives it in whole seconds.
     */
    private long   spellCdMs = 8000L;
    private boolean requireNether = false;
    private boolean allowBaby = false;
    private boolean thunderOnSpawn = false;
    private boolean hornOnSpawn = true;

    private VariantP_GoldChieftain(VariantUtil util, Plugin plugin) { this.util = util; this.plugin = plugin; }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantP_GoldChieftain(util, plugin);

        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("variants.gold_chieftain");
        if (cfg != null) {
            H.chance = cfg.getDouble("chance", H.chance);
            // Seconds are multiplied by 1000, and the default passed back is 8000/1000 = 8.
            // Because getInt is used, fractional seconds cannot be set.
            H.spellCdMs = 1000L * cfg.getInt("spell_cd_seconds", (int)(H.spellCdMs/1000L));
            H.requireNether = cfg.getBoolean("require_nether", H.requireNether);
            H.allowBaby = cfg.getBoolean("allow_baby", H.allowBaby);
            H.thunderOnSpawn = cfg.getBoolean("thunder_on_spawn", H.thunderOnSpawn);
            H.hornOnSpawn = cfg.getBoolean("horn_on_spawn", H.hornOnSpawn);
        }
        // The registry gets the chance value as it stands at this point.
        reg.register(EntityType.PIGLIN, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Piglin p)) return;
        // When either condition fails, the piglin is left untagged, so the isVariant check in
        // onTarget rejects it.
        if (requireNether && p.getWorld().getEnvironment() != World.Environment.NETHER) return;
        if (!allowBaby && p.isBaby()) return;

        util.tagVariant(p, ID);

     // Visual/″peso″ de líder: armadura + espada de oro (NO drop garantizado)
     p.getEquipment().setHelmet(new ItemStack(Material.GOLDEN_HELMET));
     p.getEquipment().setChestplate(new ItemStack(Material.GOLDEN_CHESTPLATE));
     p.getEquipment().setLeggings(new ItemStack(Material.GOLDEN_LEGGINGS));
     p.getEquipment().setBoots(new ItemStack(Material.GOLDEN_BOOTS));
     p.getEquipment().setItemInMainHand(new ItemStack(Material.GOLDEN_SWORD));

     // Las dropchances 0 → el juego no deja nada
     p.getEquipment().setHelmetDropChance(0f);
     p.getEquipment().setChestplateDropChance(0f);
     p.getEquipment().setLeggingsDropChance(0f);
     p.getEquipment().setBootsDropChance(0f);
     p.getEquipment().setItemInMainHandDropChance(0f);


        // strikeLightningEffect is visual only; it causes no damage or fire.
        if (thunderOnSpawn) p.getWorld().strikeLightningEffect(p.getLocation());
        if (hornOnSpawn)    p.getWorld().playSound(p.getLocation(), Sound.EVENT_RAID_HORN, SoundCategory.HOSTILE, 1f, 1f);
    }

    @Override
    public void onTarget(EntityTargetEvent e) {
        if (!(e.getEntity() instanceof Piglin p)) return;
        // A null target means the piglin is losing its target, so no spell is cast.
        if (e.getTarget() == null) return;
        if (!util.isVariant(p, ID)) return;

        long now = System.currentTimeMillis();
        // The cooldown is checked per piglin against the current wall-clock time; if it is not
        // ready, nothing happens.
        if (!util.cdReady(p, now, spellCdMs)) return;

        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, SoundCategory.HOSTILE, 1f, 0.7f);

        // AoE “warcry”
        for (Entity near : p.getNearbyEntities(8, 4, 8)) {
            if (near instanceof Piglin ally && near != p) {
                ally.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, 0, true, true, true));
                ally.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,    200, 0, true, true, true));
            }
        }
        if (e.getTarget() instanceof LivingEntity le) {
            // Applies Weakness II to the target for 120 ticks (6 s).
            le.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 120, 1, true, true, true));
        }
    }
}
