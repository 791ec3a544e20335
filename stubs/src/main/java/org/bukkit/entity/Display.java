// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);

    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int duration);

    void setShadowRadius(float radius);

    void setDisplayWidth(float width);

    void setDisplayHeight(float height);

    void setBrightness(Brightness brightness);

    /**
     * Unlike Bukkit's Brightness, this one has no getters, so callers can only build, compare and
     * print it.
     */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15) throw new IllegalArgumentException("Block brightness out of range: " + blockLight);
            if (skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("Sky brightness out of range: " + skyLight);
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Brightness that && blockLight == that.blockLight && skyLight == that.skyLight;
        }

        @Override
        public int hashCode() {
            return 31 * blockLight + skyLight;
        }

        @Override
        public String toString() {
            return "Brightness{blockLight=" + blockLight + ", skyLight=" + skyLight + "}";
        }
    }
}
