// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    /**
     * Only the effects registered below exist in this stub, so getByName gives null for any other
     * vanilla effect, which a real server would know.
     */
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType ABSORPTION = register("absorption");
    public static final PotionEffectType BLINDNESS = register("blindness");
    public static final PotionEffectType DARKNESS = register("darkness");
    public static final PotionEffectType DOLPHINS_GRACE = register("dolphins_grace");
    public static final PotionEffectType FIRE_RESISTANCE = register("fire_resistance");
    public static final PotionEffectType GLOWING = register("glowing");
    public static final PotionEffectType HASTE = register("haste");
    public static final PotionEffectType HEALTH_BOOST = register("health_boost");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = register("hero_of_the_village");
    public static final PotionEffectType HUNGER = register("hunger");
    public static final PotionEffectType INVISIBILITY = register("invisibility");
    public static final PotionEffectType JUMP_BOOST = register("jump_boost");
    public static final PotionEffectType LEVITATION = register("levitation");
    public static final PotionEffectType MINING_FATIGUE = register("mining_fatigue");
    public static final PotionEffectType NAUSEA = register("nausea");
    public static final PotionEffectType NIGHT_VISION = register("night_vision");
    public static final PotionEffectType POISON = register("poison");
    public static final PotionEffectType REGENERATION = register("regeneration");
    public static final PotionEffectType RESISTANCE = register("resistance");
    public static final PotionEffectType SLOWNESS = register("slowness");
    public static final PotionEffectType SLOW_FALLING = register("slow_falling");
    public static final PotionEffectType SPEED = register("speed");
    public static final PotionEffectType STRENGTH = register("strength");
    public static final PotionEffectType UNLUCK = register("unluck");
    public static final PotionEffectType WATER_BREATHING = register("water_breathing");
    public static final PotionEffectType WEAKNESS = register("weakness");
    public static final PotionEffectType WITHER = register("wither");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType register(String key) {
        PotionEffectType type = new Simple(NamespacedKey.minecraft(key));
        BY_KEY.put(type.getKey(), type);
        return type;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public static PotionEffectType getByName(String name) {
        if (name == null) throw new IllegalArgumentException("name cannot be null");
        NamespacedKey key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT));
        return key == null ? null : BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }

    private static final class Simple extends PotionEffectType {
        private Simple(NamespacedKey key) {
            super(key);
        }
    }
}
