// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import standin.world.StandInWorld;

/** A dropped item: its stack, the pickup delay (runs down with server ticks), owner and thrower. */
public class ItemImpl extends EntityImpl {
    private ItemStack stack;
    private int pickupDelay = 10;
    private long pickupDelaySetAt;
    private UUID owner;
    private UUID thrower;

    public ItemImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
        pickupDelaySetAt = Entities.now();
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public void setItemStack(ItemStack stack) {
        if (stack == null) {
            throw new IllegalArgumentException("Cannot set an item entity's stack to null");
        }
        this.stack = stack.clone();
    }

    public int getPickupDelay() {
        return (int) Math.max(0, pickupDelay - (Entities.now() - pickupDelaySetAt));
    }

    public void setPickupDelay(int delay) {
        this.pickupDelay = Math.min(delay, Short.MAX_VALUE);
        this.pickupDelaySetAt = Entities.now();
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public UUID getOwner() {
        return owner;
    }

}
