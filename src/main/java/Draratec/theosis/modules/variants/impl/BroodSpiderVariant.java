/*
 * When a spider of this variant dies, spawns a configurable number of smaller mobs at its body and
 * poisons any cave spiders among them. Each spawned mob is marked through svc.markSpawnling inside
 * the spawn callback. onDeath returns early for marked spiders.
 */
package draratec.theosis.modules.variants.impl;

import draratec.theosis.modules.variants.Variant;
import draratec.theosis.modules.variants.VariantService;

import org.bukkit.EntityEffect;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Spider;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class BroodSpiderVariant implements Variant {
    private final VariantService svc;

    public BroodSpiderVariant(VariantService svc) {
        this.svc = svc;
    }

    @Override
    public String id() {
        return "spider_brood";
    }

    @Override
    public EntityType type() {
        return EntityType.SPIDER;
    }

    @Override
    public boolean enabled() {
        return svc.cfgBool("variants.spider_brood.enabled", true);
    }

    @Override
    public double chance() {
        return svc.cfgDouble("variants.spider_brood.chance", 0.02);
    }

    @Override
    public void onDeath(EntityDeathEvent e, org.bukkit.entity.LivingEntity mob) {
        if (!(mob instanceof Spider sp)) return;

        // spawnlings don't spawn a brood of their own
        if (svc.isSpawnling(sp)) return;

        // If n is zero or negative, the loop runs no times and only the hurt effect plays.
        int n = svc.cfgInt("variants.spider_brood.spiderlings", 3);
        // spiderling_type is read as an EntityType name after trimming and upper-casing, so "
        // cave_spider " parses. Any parse failure falls back to CAVE_SPIDER.
        String typeName = svc.config().variants().getString("variants.spider_brood.spiderling_type", "CAVE_SPIDER");
        EntityType t;
        try {
            t = EntityType.valueOf(typeName.trim().toUpperCase());
        } catch (Throwable ignored) {
            t = EntityType.CAVE_SPIDER;
        }

        int poisonSecs = svc.cfgInt("variants.spider_brood.spiderling_poison_seconds", 6);

        for (int i = 0; i < n; i++) {
            // Marked before the spawn event, so no spawnling becomes a variant; marked spawnlings hit
            // the isSpawnling check above when they die, so broods never chain.
            var ent = sp.getWorld().spawn(sp.getLocation(), t.getEntityClass(), spawned -> { if (spawned instanceof org.bukkit.entity.LivingEntity le) svc.markSpawnling(le); });
            if (ent instanceof org.bukkit.entity.LivingEntity le) {
                // poison for cave spiders
                if (le instanceof CaveSpider cs) {
                    // Converts poison seconds to ticks: 6 seconds becomes 120 ticks, at amplifier
                    // 0 (level I). Spawned mobs of other types get no effect.
                    cs.addPotionEffect(new PotionEffect(PotionEffectType.POISON, poisonSecs * 20, 0, true, true, true));
                }
            }
        }

        // Plays the hurt animation on the dying spider after the brood has spawned.
        sp.playEffect(EntityEffect.HURT);
    }
}
