/*
 * Weapon passive that adds bonus offense only against spiders, cave spiders, silverfish and
 * endermites: offense yields the effects value for the weapon on a match and 0 otherwise.
 */
package draratec.theosis.modules.gems.impl;

import java.util.Set;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public final class TourmalineGem extends PassiveGem {
    public TourmalineGem() { super("tourmaline", "malachite", Gear.WEAPON, 10, 18, 26); }
    @Override public double offense(PassiveGemEffects effects, ItemStack weapon, LivingEntity target, boolean projectile,
                                    double health, double maxHealth, double distanceSquared) {
        return arthropod(target.getType()) ? effects.value(weapon, this) : 0;
    }
    /**
     * The type's enum name is looked up in a fixed string set, so any type not listed returns
     * false.
     */
    private static boolean arthropod(EntityType type) {
        return Set.of("SPIDER", "CAVE_SPIDER", "SILVERFISH", "ENDERMITE").contains(type.name());
    }
}
