// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Declares fewer constants than Bukkit's Attribute enum, in another order, so ordinals differ from
 * the real ones.
 */
public enum Attribute implements Keyed {
    GENERIC_ARMOR("generic.armor"),
    GENERIC_ARMOR_TOUGHNESS("generic.armor_toughness"),
    GENERIC_ATTACK_DAMAGE("generic.attack_damage"),
    GENERIC_ATTACK_SPEED("generic.attack_speed"),
    GENERIC_FOLLOW_RANGE("generic.follow_range"),
    GENERIC_KNOCKBACK_RESISTANCE("generic.knockback_resistance"),
    GENERIC_LUCK("generic.luck"),
    GENERIC_MAX_ABSORPTION("generic.max_absorption"),
    GENERIC_MAX_HEALTH("generic.max_health"),
    GENERIC_MOVEMENT_SPEED("generic.movement_speed"),
    GENERIC_SCALE("generic.scale"),
    GENERIC_STEP_HEIGHT("generic.step_height"),
    PLAYER_BLOCK_BREAK_SPEED("player.block_break_speed"),
    PLAYER_BLOCK_INTERACTION_RANGE("player.block_interaction_range"),
    PLAYER_MINING_EFFICIENCY("player.mining_efficiency");

    private final NamespacedKey key;

    Attribute(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getTranslationKey() {
        return "attribute.name." + key.getKey();
    }
}
