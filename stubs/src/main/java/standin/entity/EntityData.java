// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.entity.EntityType;

/**
 * Vanilla figures per entity type: hitbox width and height, and for living ones the base max health,
 * attack damage (-1 where the mob has no such attribute) and movement speed.
 */
final class EntityData {
    private static final Map<EntityType, double[]> DATA = new EnumMap<>(EntityType.class);

    static {
        // Non-living: width, height.
        put(EntityType.AREA_EFFECT_CLOUD, 6.0, 0.5);
        put(EntityType.ARROW, 0.5, 0.5);
        put(EntityType.BOAT, 1.375, 0.5625);
        put(EntityType.ENDER_PEARL, 0.25, 0.25);
        put(EntityType.EVOKER_FANGS, 0.5, 0.8);
        put(EntityType.EXPERIENCE_ORB, 0.5, 0.5);
        put(EntityType.FALLING_BLOCK, 0.98, 0.98);
        put(EntityType.FIREBALL, 1.0, 1.0);
        put(EntityType.FISHING_BOBBER, 0.25, 0.25);
        put(EntityType.ITEM, 0.25, 0.25);
        put(EntityType.ITEM_DISPLAY, 0.0, 0.0);
        put(EntityType.LIGHTNING_BOLT, 0.0, 0.0);
        put(EntityType.SHULKER_BULLET, 0.3125, 0.3125);
        put(EntityType.SMALL_FIREBALL, 0.3125, 0.3125);
        put(EntityType.SNOWBALL, 0.25, 0.25);
        put(EntityType.SPECTRAL_ARROW, 0.5, 0.5);
        put(EntityType.TNT, 0.98, 0.98);
        put(EntityType.TRIDENT, 0.5, 0.5);
        // Living: width, height, max health, attack damage, movement speed.
        put(EntityType.ARMOR_STAND, 0.5, 1.975, 20, -1, 0.7);
        put(EntityType.BAT, 0.5, 0.9, 6, -1, 0.7);
        put(EntityType.BEE, 0.7, 0.6, 10, 2, 0.3);
        put(EntityType.BLAZE, 0.6, 1.8, 20, 6, 0.23);
        put(EntityType.CAVE_SPIDER, 0.7, 0.5, 12, 2, 0.3);
        put(EntityType.CHICKEN, 0.4, 0.7, 4, -1, 0.25);
        put(EntityType.COW, 0.9, 1.4, 10, -1, 0.2);
        put(EntityType.CREEPER, 0.6, 1.7, 20, 2, 0.25);
        put(EntityType.DROWNED, 0.6, 1.95, 20, 3, 0.23);
        put(EntityType.ENDERMAN, 0.6, 2.9, 40, 7, 0.3);
        put(EntityType.ENDERMITE, 0.4, 0.3, 8, 2, 0.25);
        put(EntityType.ENDER_DRAGON, 16.0, 8.0, 200, -1, 0.7);
        put(EntityType.EVOKER, 0.6, 1.95, 24, 2, 0.5);
        put(EntityType.GHAST, 4.0, 4.0, 10, -1, 0.7);
        put(EntityType.GUARDIAN, 0.85, 0.85, 30, 6, 0.5);
        put(EntityType.HOGLIN, 1.3965, 1.4, 40, 6, 0.3);
        put(EntityType.HORSE, 1.3965, 1.6, 15, -1, 0.225);
        put(EntityType.HUSK, 0.6, 1.95, 20, 3, 0.23);
        put(EntityType.ILLUSIONER, 0.6, 1.95, 32, 2, 0.5);
        put(EntityType.IRON_GOLEM, 1.4, 2.7, 100, 15, 0.25);
        put(EntityType.MAGMA_CUBE, 0.52, 0.52, 1, 1, 0.3);
        put(EntityType.PHANTOM, 0.9, 0.5, 20, 6, 0.7);
        put(EntityType.PIG, 0.9, 0.9, 10, -1, 0.25);
        put(EntityType.PIGLIN, 0.6, 1.95, 16, 5, 0.35);
        put(EntityType.PILLAGER, 0.6, 1.95, 24, 5, 0.35);
        put(EntityType.PLAYER, 0.6, 1.8, 20, 1, 0.1);
        put(EntityType.RABBIT, 0.4, 0.5, 3, -1, 0.3);
        put(EntityType.RAVAGER, 1.95, 2.2, 100, 12, 0.3);
        put(EntityType.SHEEP, 0.9, 1.3, 8, -1, 0.23);
        put(EntityType.SHULKER, 1.0, 1.0, 30, -1, 0.7);
        put(EntityType.SILVERFISH, 0.4, 0.3, 8, 1, 0.25);
        put(EntityType.SKELETON, 0.6, 1.99, 20, 2, 0.25);
        put(EntityType.SKELETON_HORSE, 1.3965, 1.6, 15, -1, 0.2);
        put(EntityType.SLIME, 0.52, 0.52, 1, 0, 0.3);
        put(EntityType.SPIDER, 1.4, 0.9, 16, 2, 0.3);
        put(EntityType.STRAY, 0.6, 1.99, 20, 2, 0.25);
        put(EntityType.VILLAGER, 0.6, 1.95, 20, -1, 0.5);
        put(EntityType.VINDICATOR, 0.6, 1.95, 24, 5, 0.35);
        put(EntityType.WARDEN, 0.9, 2.9, 500, 30, 0.3);
        put(EntityType.WITCH, 0.6, 1.95, 26, 2, 0.25);
        put(EntityType.WITHER, 0.9, 3.5, 300, 2, 0.6);
        put(EntityType.WITHER_SKELETON, 0.7, 2.4, 20, 2, 0.25);
        put(EntityType.WOLF, 0.6, 0.85, 8, 4, 0.3);
        put(EntityType.ZOMBIE, 0.6, 1.95, 20, 3, 0.23);
        put(EntityType.ZOMBIE_HORSE, 1.3965, 1.6, 15, -1, 0.2);
        put(EntityType.ZOMBIFIED_PIGLIN, 0.6, 1.95, 20, 5, 0.23);
    }

    private EntityData() {
    }

    private static void put(EntityType type, double... values) {
        DATA.put(type, values);
    }

    private static double value(EntityType type, int index, double fallback) {
        double[] values = DATA.get(type);
        // A type missing from the table gets width and height 0, max health 20, no attack damage
        // and speed 0.7 here, whereas in the game every entity type has its own real size.
        return values == null || values.length <= index ? fallback : values[index];
    }

    static double width(EntityType type) {
        return value(type, 0, 0.0);
    }

    static double height(EntityType type) {
        return value(type, 1, 0.0);
    }

    static double maxHealth(EntityType type) {
        return value(type, 2, 20.0);
    }

    static double attackDamage(EntityType type) {
        return value(type, 3, -1.0);
    }

    static double movementSpeed(EntityType type) {
        return value(type, 4, 0.7);
    }

    /** The type's English name, as the game shows an unnamed entity: ZOMBIFIED_PIGLIN -> Zombified Piglin. */
    static String displayName(EntityType type) {
        StringBuilder name = new StringBuilder();
        // The name is built from the enum constant, so it can differ from the game's English name:
        // TNT gives "Tnt" here, while the game shows "Primed TNT".
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
