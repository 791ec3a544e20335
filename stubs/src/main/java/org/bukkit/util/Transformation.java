// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.util;

import java.util.Objects;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    /**
     * This stub returns its own scale vector, so changing it changes this Transformation, while
     * Bukkit returns a copy.
     */
    public Vector3f getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Transformation other)) {
            return false;
        }
        return translation.equals(other.translation) && leftRotation.equals(other.leftRotation)
                && scale.equals(other.scale) && rightRotation.equals(other.rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }

    @Override
    public String toString() {
        return "Transformation{translation=" + translation + ", leftRotation=" + leftRotation
                + ", scale=" + scale + ", rightRotation=" + rightRotation + "}";
    }
}
