// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    AREA_EFFECT_CLOUD(false), ARMOR_STAND(true), ARROW(false), BAT(true), BEE(true), BLAZE(true),
    BOAT(false), CAVE_SPIDER(true), CHICKEN(true), COW(true), CREEPER(true), DROWNED(true),
    ENDERMAN(true), ENDERMITE(true), ENDER_DRAGON(true), ENDER_PEARL(false), EVOKER(true),
    EVOKER_FANGS(false), EXPERIENCE_ORB(false), FALLING_BLOCK(false), FIREBALL(false),
    FISHING_BOBBER(false), GHAST(true), GUARDIAN(true), HOGLIN(true), HORSE(true), HUSK(true),
    ILLUSIONER(true), IRON_GOLEM(true), ITEM(false), ITEM_DISPLAY(false), LIGHTNING_BOLT(false),
    MAGMA_CUBE(true), PHANTOM(true), PIG(true), PIGLIN(true), PILLAGER(true), PLAYER(true), RABBIT(true),
    RAVAGER(true), SHEEP(true), SHULKER(true), SHULKER_BULLET(false), SILVERFISH(true),
    SKELETON(true), SKELETON_HORSE(true), SLIME(true), SMALL_FIREBALL(false), SNOWBALL(false),
    SPECTRAL_ARROW(false), SPIDER(true), STRAY(true), TNT(false), TRIDENT(false), VILLAGER(true),
    VINDICATOR(true), WARDEN(true), WITCH(true), WITHER(true), WITHER_SKELETON(true), WOLF(true),
    ZOMBIE(true), ZOMBIE_HORSE(true), ZOMBIFIED_PIGLIN(true);

    private final boolean living;
    private final NamespacedKey key;

    EntityType(boolean living) {
        this.living = living;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAlive() {
        return living;
    }

    /** The entity interface the stand-in makes this type with. */
    @SuppressWarnings("unchecked")
    public Class<? extends Entity> getEntityClass() {
        return (Class<? extends Entity>) standin.entity.Entities.interfacesOf(this)[0];
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
