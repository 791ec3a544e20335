/*
 * Weapon passive that adds bonus offense only against undead targets: offense returns the effects
 * helper's value for this gem on the weapon when the target's type is in the undead set, and 0
 * otherwise.
 */
package draratec.theosis.modules.gems.impl;

import java.util.Set;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public final class TanzaniteGem extends PassiveGem {
    public TanzaniteGem() { super("tanzanite", "amethyst", Gear.WEAPON, 8, 14, 20); }
    @Override public double offense(PassiveGemEffects effects, ItemStack weapon, LivingEntity target, boolean projectile,
                                    double health, double maxHealth, double distanceSquared) {
        return undead(target.getType()) ? effects.value(weapon, this) : 0;
    }
    /**
     * Matches on the enum name string, not on EntityType constants, so every listed name compiles
     * whether or not that constant exists in the server API in use.
     */
    private static boolean undead(EntityType type) {
        return Set.of("ZOMBIE", "ZOMBIE_VILLAGER", "HUSK", "DROWNED", "ZOMBIFIED_PIGLIN",
                "SKELETON", "STRAY", "WITHER_SKELETON", "BOGGED", "WITHER", "PHANTOM",
                "SKELETON_HORSE", "ZOMBIE_HORSE").contains(type.name());
    }
}
