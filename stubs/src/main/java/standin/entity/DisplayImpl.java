// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import standin.world.StandInWorld;

/** A display entity: transformation, interpolation, shadow, size, brightness, and an item display's item. */
public class DisplayImpl extends EntityImpl {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(),
            new Vector3f(1, 1, 1), new Quaternionf());
    private int interpolationDelay;
    private int interpolationDuration;
    private float shadowRadius;
    private float displayWidth;
    private float displayHeight;
    private Display.Brightness brightness;
    private ItemStack itemStack;
    private ItemDisplay.ItemDisplayTransform itemDisplayTransform = ItemDisplay.ItemDisplayTransform.NONE;

    public DisplayImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
    }

    public void setTransformation(Transformation transformation) {
        if (transformation == null) {
            throw new IllegalArgumentException("Transformation cannot be null");
        }
        this.transformation = transformation;
    }

    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    public void setInterpolationDuration(int duration) {
        this.interpolationDuration = duration;
    }

    public void setShadowRadius(float radius) {
        this.shadowRadius = radius;
    }

    public void setDisplayWidth(float width) {
        this.displayWidth = width;
    }

    public void setDisplayHeight(float height) {
        this.displayHeight = height;
    }

    public void setBrightness(Display.Brightness brightness) {
        this.brightness = brightness;
    }

    /**
     * A display with no item gives null here, unlike Paper, which gives an item stack of air.
     */
    public ItemStack getItemStack() {
        return itemStack == null ? null : itemStack.clone();
    }

    public void setItemStack(ItemStack item) {
        this.itemStack = item == null ? null : item.clone();
    }

    public void setItemDisplayTransform(ItemDisplay.ItemDisplayTransform transform) {
        if (transform == null) {
            throw new IllegalArgumentException("Display cannot be null");
        }
        this.itemDisplayTransform = transform;
    }
}
