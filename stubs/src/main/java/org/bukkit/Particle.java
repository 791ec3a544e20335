// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Lists far fewer constants than Paper's Particle enum, so ordinals and values() differ from the
 * real ones.
 */
public enum Particle {
    ANGRY_VILLAGER, ASH, BLOCK(BlockData.class), BUBBLE, BUBBLE_POP, CAMPFIRE_COSY_SMOKE,
    CAMPFIRE_SIGNAL_SMOKE, CLOUD, CRIT, DAMAGE_INDICATOR, DRAGON_BREATH, DUST(DustOptions.class),
    DUST_PLUME, ELECTRIC_SPARK, ENCHANT, ENCHANTED_HIT, END_ROD, EXPLOSION, FALLING_DUST(BlockData.class),
    FALLING_NECTAR, FIREWORK, FLAME, FLASH, HAPPY_VILLAGER, HEART, INSTANT_EFFECT, ITEM_SLIME,
    LARGE_SMOKE, LAVA, PORTAL, REVERSE_PORTAL, SCULK_CHARGE_POP, SCULK_SOUL, SMOKE, SNOWFLAKE,
    SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, SPLASH, SPORE_BLOSSOM_AIR, SQUID_INK, SWEEP_ATTACK,
    TOTEM_OF_UNDYING, WAX_ON, WITCH;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
