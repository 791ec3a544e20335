// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;
import standin.world.StandInWorld;

/** A lingering cloud: duration, radius and its changes, source, effects, colour and particle. */
public class AreaEffectCloudImpl extends EntityImpl {
    private int duration = 600;
    private int reapplicationDelay = 20;
    private float radius = 3.0f;
    private float radiusOnUse;
    private float radiusPerTick;
    private ProjectileSource source;
    private final List<PotionEffect> effects = new ArrayList<>();
    private Color color;
    private Particle particle;

    public AreaEffectCloudImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
    }

    @Override
    public double getWidth() {
        return radius * 2.0;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The duration is only stored here and never counts down, whereas the server ages the cloud
     * each tick and removes it when the duration runs out.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setReapplicationDelay(int delay) {
        this.reapplicationDelay = delay;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setRadiusOnUse(float radius) {
        this.radiusOnUse = radius;
    }

    /**
     * The rate is only stored; nothing in this stub changes the radius over time, whereas the
     * server adds it to the radius each tick.
     */
    public void setRadiusPerTick(float radius) {
        this.radiusPerTick = radius;
    }

    public ProjectileSource getSource() {
        return source;
    }

    public void setSource(ProjectileSource source) {
        this.source = source;
    }

    /** Adds the effect; one of the same type already there is replaced only when overwrite is set. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getType().equals(effect.getType())) {
                if (!overwrite) {
                    return false;
                }
                effects.set(i, effect);
                return true;
            }
        }
        effects.add(effect);
        return true;
    }

    public List<PotionEffect> getCustomEffects() {
        return new ArrayList<>(effects);
    }

    public boolean hasCustomEffects() {
        return !effects.isEmpty();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

}
