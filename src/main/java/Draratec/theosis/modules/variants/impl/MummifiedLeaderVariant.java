/*
 * Turns some husks, by default only in desert and badlands biomes, into leaders that summon armed
 * zombies when hurt. At spawn the leader gets a golden helmet and a visible name. Each damage
 * event that passes a per-husk cooldown spawns a group of zombies flagged as spawnlings, gives
 * them chainmail and an iron weapon, and points them at the damager or, failing that, at the
 * husk's current target.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.Variant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Husk;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

public final class MummifiedLeaderVariant implements Variant {
    private final VariantService svc;
    /**
     * Cooldown key passed to cdReady with the husk, which limits how often one leader can summon.
     */
    private final NamespacedKey CD;

    public MummifiedLeaderVariant(VariantService svc){
        this.svc = svc;
        this.CD = new NamespacedKey(svc.plugin(), "v_mummy_cd");
    }

    @Override public String id() { return "mummified_leader"; }
    @Override public EntityType type() { return EntityType.HUSK; }
    @Override public boolean enabled() { return svc.cfgBool("variants.mummified_leader.enabled", true); }
    @Override public double chance() { return svc.cfgDouble("variants.mummified_leader.chance", 0.015); }

    @Override
    public boolean isEligible(LivingEntity ent, CreatureSpawnEvent e) {
        if (!(ent instanceof Husk)) return false;
        // With desert_only turned off, every husk is eligible regardless of biome.
        if (!svc.cfgBool("variants.mummified_leader.desert_only", true)) return true;

        Biome b = ent.getLocation().getBlock().getBiome();
        return b == Biome.DESERT
                || b == Biome.BADLANDS
                || b == Biome.ERODED_BADLANDS
                || b == Biome.WOODED_BADLANDS;
    }

    @Override
    public void onSpawn(LivingEntity ent, CreatureSpawnEvent e) {
        if (!(ent instanceof Husk)) return;
        Husk z = (Husk) ent;

        z.getEquipment().setHelmet(new ItemStack(Material.GOLDEN_HELMET));
        // A drop chance of zero keeps the marker helmet from dropping on death.
        z.getEquipment().setHelmetDropChance(0f);
        z.setCustomName("§6Mummified Leader");
        z.setCustomNameVisible(true);
    }

    @Override
    public void onMobDamaged(EntityDamageByEntityEvent e, LivingEntity mob, LivingEntity damager) {
        if (!(mob instanceof Husk)) return;
        Husk z = (Husk) mob;

        long now = System.currentTimeMillis();
        long cd = svc.cfgInt("variants.mummified_leader.cooldown_ms", 10_000);
        if (!svc.cdReady(z, CD, now, cd)) return;

        // Without a damager, fall back to the husk's own target. That target may itself be null.
        LivingEntity target = damager != null ? damager : z.getTarget();
        // summon runs whenever the cooldown allows, even when no target could be found.
        summon(z, target);
    }

    private void summon(Husk z, LivingEntity target) {
        // A setting of zero or less skips the loop, but the sound below still plays.
        int minions = svc.cfgInt("variants.mummified_leader.minions", 6);

        for (int i = 0; i < minions; i++) {
            // Marked before the spawn event, where variants are assigned to all but spawnlings.
            Entity ent = z.getWorld().spawn(z.getLocation(), Zombie.class, svc::markSpawnling);
            // Anything spawn returns that is not a Zombie gets no gear or target.
            if (!(ent instanceof Zombie)) continue;
            Zombie zm = (Zombie) ent;

            zm.getEquipment().setHelmet(new ItemStack(Material.CHAINMAIL_HELMET));
            zm.getEquipment().setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
            zm.getEquipment().setLeggings(new ItemStack(Material.CHAINMAIL_LEGGINGS));
            zm.getEquipment().setBoots(new ItemStack(Material.CHAINMAIL_BOOTS));

            // Every piece of gear is given a zero drop chance, so killing the minions yields none
            // of it.
            zm.getEquipment().setHelmetDropChance(0f);
            zm.getEquipment().setChestplateDropChance(0f);
            zm.getEquipment().setLeggingsDropChance(0f);
            zm.getEquipment().setBootsDropChance(0f);

            // Random iron weapon; mostly axes
            Material weapon = (svc.rng().nextDouble() < 0.80) ? Material.IRON_AXE : Material.IRON_SWORD;
            zm.getEquipment().setItemInMainHand(new ItemStack(weapon));
            zm.getEquipment().setItemInMainHandDropChance(0f);

            // The target is checked for each minion, and one that is null, no longer valid or dead
            // is not assigned.
            if (target != null && target.isValid() && !target.isDead()) {
                zm.setTarget(target);
            }
        }

        // One sound per summon, played at the leader after all minions have spawned.
        z.getWorld().playSound(
                z.getLocation(),
                Sound.ENTITY_ZOMBIE_VILLAGER_CURE,
                SoundCategory.HOSTILE,
                1f, 0.7f
        );
    }
}
