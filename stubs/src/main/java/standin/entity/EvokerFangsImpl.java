// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import standin.world.StandInWorld;

/** Evoker fangs and the entity that summoned them. */
public class EvokerFangsImpl extends EntityImpl {
    private LivingEntity owner;

    public EvokerFangsImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
    }

    public LivingEntity getOwner() {
        return owner;
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

}
