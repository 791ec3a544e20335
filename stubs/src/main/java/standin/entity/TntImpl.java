// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import standin.world.StandInWorld;

/** Primed TNT: the fuse, who lit it, and the explosion's yield and fire. */
public class TntImpl extends EntityImpl {
    private int fuseTicks = 80;
    private Entity source;
    private float yield = 4.0f;
    private boolean incendiary;

    public TntImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
    }

    public int getFuseTicks() {
        return fuseTicks;
    }

    public void setFuseTicks(int ticks) {
        this.fuseTicks = ticks;
    }

    public Entity getSource() {
        return source;
    }

    public void setSource(Entity source) {
        this.source = source;
    }

    public void setYield(float yield) {
        this.yield = yield;
    }


    public void setIsIncendiary(boolean incendiary) {
        this.incendiary = incendiary;
    }

    public boolean isIncendiary() {
        return incendiary;
    }
}
