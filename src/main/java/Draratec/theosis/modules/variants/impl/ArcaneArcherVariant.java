/*
 * Turns some skeletons into iron-armoured archers whose arrows slow what they hit, and who can
 * escape otherwise lethal damage by teleporting. onSpawn equips the skeleton and stores its
 * teleport count on the entity. onShoot tags each fired arrow, onDamageByMob reads that tag to
 * apply slowness, and onAnyDamage spends one stored teleport. The three namespaced keys keep this
 * state in persistent data containers on the entities, not in this object. Each tunable is read
 * from the variants config on every call, with an inline default.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.Variant;
import draratec.theosis.modules.variants.VariantService;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ArcaneArcherVariant implements Variant {
    private final VariantService svc;

    /**
     * Byte flag on an arrow that marks it as fired by this variant.
     */
    private final NamespacedKey KEY_ARROW;
    /**
     * Integer count of teleports the skeleton still has left.
     */
    private final NamespacedKey KEY_TP_LEFT;
    /**
     * Key passed to svc.cdReady for the teleport cooldown.
     */
    private final NamespacedKey CD_TP;

    public ArcaneArcherVariant(VariantService svc) {
        this.svc = svc;
        KEY_ARROW = new NamespacedKey(svc.plugin(), "arcane_arrow");
        KEY_TP_LEFT = new NamespacedKey(svc.plugin(), "arcane_tp_left");
        CD_TP = new NamespacedKey(svc.plugin(), "v_arcane_tp_cd");
    }

    @Override public String id() { return "arcane_archer"; }
    @Override public EntityType type() { return EntityType.SKELETON; }
    @Override public boolean enabled() { return svc.cfgBool("variants.arcane_archer.enabled", true); }
    @Override public double chance() { return svc.cfgDouble("variants.arcane_archer.chance", 0.015); }

    @Override
    public void onSpawn(org.bukkit.entity.LivingEntity mob, CreatureSpawnEvent e) {
        if (!(mob instanceof Skeleton s)) return;

        // Armor and weapon
        s.getEquipment().setHelmet(new ItemStack(Material.IRON_HELMET));
        s.getEquipment().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        s.getEquipment().setLeggings(new ItemStack(Material.IRON_LEGGINGS));
        s.getEquipment().setBoots(new ItemStack(Material.IRON_BOOTS));
        s.getEquipment().setItemInMainHand(new ItemStack(Material.BOW));
        // no drops
        s.getEquipment().setHelmetDropChance(0f);
        s.getEquipment().setChestplateDropChance(0f);
        s.getEquipment().setLeggingsDropChance(0f);
        s.getEquipment().setBootsDropChance(0f);
        s.getEquipment().setItemInMainHandDropChance(0f);

        // With the default of 2, the skeleton can escape two lethal hits; onAnyDamage decrements
        // this value.
        int saves = svc.cfgInt("variants.arcane_archer.teleport_saves", 2);
        s.getPersistentDataContainer().set(KEY_TP_LEFT, PersistentDataType.INTEGER, saves);

        // Sight range of at least 32 blocks
        try {
            var fr = s.getAttribute(TheosisAttributes.GENERIC_FOLLOW_RANGE);
            if (fr != null) {
                double v = fr.getBaseValue();
                fr.setBaseValue(Math.max(v, 32));
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onShoot(EntityShootBowEvent e, org.bukkit.entity.LivingEntity mob) {
        if (!(mob instanceof Skeleton)) return;
        if (!(e.getProjectile() instanceof Arrow a)) return;

        // Mark arcane arrow
        a.getPersistentDataContainer().set(KEY_ARROW, PersistentDataType.BYTE, (byte) 1);
        // Subtle arcane glow
        a.setCritical(true);
        a.getWorld().spawnParticle(Particle.ENCHANT, a.getLocation(), 12, 0.2, 0.2, 0.2, 0.02);
    }

    @Override
    public void onDamageByMob(EntityDamageByEntityEvent e, org.bukkit.entity.LivingEntity mob, org.bukkit.entity.LivingEntity victim) {
        if (!(e.getDamager() instanceof Arrow a)) return;
        Byte flag = a.getPersistentDataContainer().get(KEY_ARROW, PersistentDataType.BYTE);
        // A missing flag, or any value other than 1, means the arrow did not come from an arcane
        // archer.
        if (flag == null || flag != 1) return;

        // Players rejected by svc.canAffect are skipped. Non-player victims are slowed without
        // that check.
        if (victim instanceof Player p && !svc.canAffect(p)) return;

        int secs = svc.cfgInt("variants.arcane_archer.arrow_slowness_seconds", 3);
        int amp = svc.cfgInt("variants.arcane_archer.arrow_slowness_amplifier", 1);
        // Converts seconds to game ticks at 20 per second: the default 3 seconds gives 60 ticks.
        // The default amplifier of 1 means level II slowness.
        int ticks = secs * 20;

        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, amp, true, true, true));
        victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, SoundCategory.HOSTILE, 0.8f, 1.2f);
        victim.getWorld().spawnParticle(Particle.WITCH, victim.getLocation().add(0, 1.0, 0), 14, 0.4, 0.6, 0.4, 0.02);
    }

    @Override
    public void onAnyDamage(EntityDamageEvent e, org.bukkit.entity.LivingEntity mob) {
        if (!(mob instanceof Skeleton s)) return;

        // only intervene on potentially lethal hits
        double fin = e.getFinalDamage();
        double hp = s.getHealth();
        // Compares the final damage, after reductions, with current health. A hit that would leave
        // any health is ignored; for example, 5.0 damage against 6.0 health.
        if (fin < hp) return;

        Integer left = s.getPersistentDataContainer().get(KEY_TP_LEFT, PersistentDataType.INTEGER);
        // A missing count is treated as zero, so a skeleton without the key never teleports.
        if (left == null) left = 0;
        if (left <= 0) return;

        long now = System.currentTimeMillis();
        long cd = svc.cfgInt("variants.arcane_archer.teleport_cooldown_ms", 2500);
        // Uses the current wall-clock time and a default cooldown of 2500 ms. When svc.cdReady
        // reports not ready, the lethal hit goes through.
        if (!svc.cdReady(s, CD_TP, now, cd)) return;

        int range = svc.cfgInt("variants.arcane_archer.teleport_range", 6);
        // If svc.findSafe returns null, the event is left uncancelled and the hit proceeds.
        Location safe = svc.findSafe(s.getLocation(), 18, range);
        if (safe == null) return;

        // Cancelling the event drops the whole hit, not just the damage above the remaining
        // health.
        e.setCancelled(true);

        // Effect: portal flash at old location
        s.getWorld().spawnParticle(Particle.PORTAL, s.getLocation().add(0, 1, 0), 30, 0.6, 0.8, 0.6, 0.02);
        TheosisTeleport.teleport(s, safe);
        s.getWorld().spawnParticle(Particle.PORTAL, s.getLocation().add(0, 1, 0), 30, 0.6, 0.8, 0.6, 0.02);
        s.getWorld().playSound(s.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.HOSTILE, 1f, 1f);

        // Leave them at 1 HP
        try { s.setHealth(1.0); } catch (Throwable ignored) {}

        // The count is decremented only after a successful escape, so a failed cooldown or
        // location check does not use up a teleport.
        s.getPersistentDataContainer().set(KEY_TP_LEFT, PersistentDataType.INTEGER, left - 1);
    }
}
