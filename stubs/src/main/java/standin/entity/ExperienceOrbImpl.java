// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

/** An experience orb and the points it holds. */
public class ExperienceOrbImpl extends EntityImpl {
    private int experience;

    public ExperienceOrbImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int value) {
        this.experience = value;
    }
}
