/*
 * Zombie king variant: tagged zombies get extra health, armour, an iron sword, lasting speed, a
 * longer follow range and a visible red name. When a living entity hits a tagged king and the
 * per-mob cooldown allows, the king may knock the attacker back and gives regeneration to up to
 * three nearby zombies. It also leaves a weakness cloud at its feet. Flags gate speed, aura,
 * knockback and spawn particles. register reads no config, so the chance and flags keep their
 * field values.
 */
package Draratec.theosis.variants;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class VariantZ_King implements VariantHandler {
    public static VariantZ_King H;
    private static final String ID = "zombie.king";

    private final VariantUtil u;
    private final Plugin plugin;
    private VariantVisuals visuals;

    // Config
    private double chance = 0.02;        // 2%
    /**
     * One cooldown of 12 seconds covers all the on-hit abilities together.
     */
    private long   cdMs   = 12000;       // cd de habilidades al ser golpeado
    private boolean enableSpeed = true;
    private boolean enableAuraBuff = true;
    private boolean enableKnockback = true;
    private boolean enableVisuals = true;

    public void attachVisuals(VariantVisuals v){ this.visuals = v; }

    public static void register(VariantRegistry reg, VariantUtil u, Plugin plugin){
        H = new VariantZ_King(u, plugin);
        reg.register(EntityType.ZOMBIE, H.chance, H);
    }

    private VariantZ_King(VariantUtil u, Plugin plugin){ this.u = u; this.plugin = plugin; }

    @Override public String id(){ return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e){
        if (!(mob instanceof Zombie z)) return;
        u.tagVariant(z, ID);

        // Vida y equipo básico
        u.addHealth(z, 14.0);                 // ~7 corazones extra (base 20)
        u.equipArmor(z,
                new ItemStack(Material.DIAMOND_HELMET),
                new ItemStack(Material.IRON_CHESTPLATE),
                new ItemStack(Material.IRON_LEGGINGS),
                new ItemStack(Material.IRON_BOOTS));
        u.equipHand(z, new ItemStack(Material.IRON_SWORD), null);

        // Velocidad y persecución
        if (enableSpeed) {
            // Integer.MAX_VALUE ticks lasts for the mob's life in practice; amplifier 0 is Speed
            // I, ambient with no particles.
            z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 0, true, false));
            var FR = z.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
            // Raises the follow range to at least 32 and keeps a higher base.
            if (FR != null) FR.setBaseValue(Math.max(FR.getBaseValue(), 32));
        }

        // Nombre/visual
        z.setCustomName("§cRey Zombi");
        z.setCustomNameVisible(true);
        if (enableVisuals) z.getWorld().spawnParticle(Particle.SMOKE, z.getLocation().add(0,1.5,0), 8, 0.25,0.25,0.25, 0.01);
    }

    @Override
    public void onDamage(EntityDamageByEntityEvent e){
        if (!(e.getEntity() instanceof Zombie z)) return;
        if (!u.isVariant(z, ID)) return;
        if (!(e.getDamager() instanceof LivingEntity le)) return;

        long now = System.currentTimeMillis();
        // When the cooldown isn't ready, the visuals hook, the knockback, the aura and the cloud
        // are all skipped.
        if (!u.cdReady(z, now, cdMs)) return;
        if (visuals != null) visuals.onAbility(z, ID);

        // 1) Knockback fuerte (65%)
        if (enableKnockback && ThreadLocalRandom.current().nextDouble() < 0.65) {
            // Direction from the king to the attacker, scaled to 0.45; Y is then fixed at 0.25,
            // and the result replaces the attacker's whole velocity.
            Vector knock = le.getLocation().toVector().subtract(z.getLocation().toVector()).normalize().multiply(0.45);
            knock.setY(0.25);
            le.setVelocity(knock);
            z.getWorld().playSound(z.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, SoundCategory.HOSTILE, 0.9f, 0.9f);
        }

        // 2) Aura de regeneración para otros zombis cercanos
        if (enableAuraBuff) {
            int buffed = 0;
            // Searches a box with half-extents 6, 3, 6 around the king and stops after three
            // zombies, taken in the order getNearbyEntities returns them.
            for (Entity ent : z.getNearbyEntities(6, 3, 6)) {
                if (buffed >= 3) break;
                // Any Zombie subtype qualifies, including other tagged kings.
                if (ent instanceof Zombie mate && mate != z) {
                    mate.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 20*4, 0, true, true, true));
                    buffed++;
                }
            }
        }

        // 3) Nube de debilidad
        AreaEffectCloud cloud = (AreaEffectCloud) z.getWorld().spawnEntity(z.getLocation(), EntityType.AREA_EFFECT_CLOUD);
        cloud.setRadius(2.5f);
        cloud.setDuration(20*2);
        cloud.setColor(Color.fromRGB(120, 0, 0));
        cloud.addCustomEffect(new PotionEffect(PotionEffectType.WEAKNESS, 20*3, 0, true, true, true), true);

        z.getWorld().playSound(z.getLocation(), Sound.ITEM_TRIDENT_RETURN, SoundCategory.HOSTILE, 0.9f, 0.8f);
        z.getWorld().spawnParticle(Particle.CRIT, z.getLocation().add(0,1.2,0), 10, 0.35,0.35,0.35, 0.02);
    }
}
