/*
 * Answers per-type questions for the boss system: which mobs may be promoted, which can wear
 * armor, which weapon style they use, and the extra health and damage some types get. It keeps
 * only a fixed type set, so one instance is shared by the spawn controller, equipment service and
 * promotion engine.
 */
package Draratec.theosis.boss;

import Draratec.theosis.model.Rarity;

import java.util.EnumSet;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Drowned;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Husk;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Stray;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.entity.Zombie;

/** Reglas y capacidades por tipo de entidad. */
public final class BossRegistry {

    /**
     * Matched against the exact entity type, so each variant (stray, husk, cave spider) must be
     * listed on its own to qualify.
     */
    private static final EnumSet<EntityType> PROMOTABLE = EnumSet.of(
            EntityType.SKELETON, EntityType.STRAY, EntityType.WITHER_SKELETON,
            EntityType.ZOMBIE, EntityType.DROWNED, EntityType.HUSK,
            EntityType.PILLAGER, EntityType.SPIDER, EntityType.CAVE_SPIDER,
            EntityType.ENDERMAN
    );

    public boolean isPromotable(LivingEntity e) {
        return PROMOTABLE.contains(e.getType());
    }

    /**
     * Uses instanceof, unlike isPromotable; spiders, pillagers and endermen get no armor.
     */
    public boolean supportsArmor(LivingEntity e) {
        return (e instanceof Skeleton) ||
                (e instanceof Stray) ||
                (e instanceof WitherSkeleton) ||
                (e instanceof Zombie) ||
                (e instanceof Drowned) ||
                (e instanceof Husk);
    }

    /** Estilo de arma según tipo. */
    public WeaponStyle weaponStyle(LivingEntity le) {
        // Checks run in this order and the first match wins; anything else, such as a spider or
        // enderman, falls through to MELEE.
        if (le instanceof Skeleton) return WeaponStyle.SKELETON_MIX;
        if (le instanceof Pillager) return WeaponStyle.CROSSBOW;
        return (le instanceof Zombie || le instanceof Drowned || le instanceof Husk)
                ? WeaponStyle.ZOMBIE_MELEE : WeaponStyle.MELEE;
    }

    /** Ajustes de atributos según tipo (la rareza aún no se usa). */
    public void applyExtraScaling(LivingEntity entity, Rarity rarity) {
        // Any error from attribute access is swallowed and never reaches the caller; a step
        // already applied stays.
        try {
            // Pillagers get 1.6 times and endermen 2 times their base max health, never below 20;
            // e.g. a base of 24 becomes 38.4. Health is then set to the new maximum so the mob
            // starts full.
            if (entity instanceof Pillager || entity instanceof Enderman) {
                AttributeInstance hpAttr = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                if (hpAttr != null) {
                    double base = hpAttr.getBaseValue();
                    double mult = (entity instanceof Pillager) ? 1.6 : (entity instanceof Enderman) ? 2.0 : 1.0;
                    if (mult != 1.0) { double newMax = Math.max(20, base * mult); hpAttr.setBaseValue(newMax); entity.setHealth(newMax); }
                }
            }
            if (entity instanceof Enderman) {
                AttributeInstance dmg = entity.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
                // Attack damage rises by a quarter with a floor of 4; e.g. 7 becomes 8.75.
                if (dmg != null) dmg.setBaseValue(Math.max(4.0, dmg.getBaseValue() * 1.25));
            }
        } catch (Throwable ignored) {}
    }

    public enum WeaponStyle { MELEE, ZOMBIE_MELEE, CROSSBOW, SKELETON_MIX }
}
