// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;
import standin.world.StandInWorld;

/**
 * A projectile: its shooter, and the state of the projectile kinds' interfaces (arrow damage, pierce,
 * critical hit, pickup and potion effects; spectral glow; fireball direction, yield and fire; the
 * shulker bullet's target).
 */
public class ProjectileImpl extends EntityImpl {
    private ProjectileSource shooter;
    private int knockbackStrength;
    private double damage = 2.0;
    private int pierceLevel;
    private boolean critical;
    private boolean inBlock;
    private AbstractArrow.PickupStatus pickupStatus = AbstractArrow.PickupStatus.DISALLOWED;
    private ItemStack item;
    private PotionType basePotionType;
    private final List<PotionEffect> customEffects = new ArrayList<>();
    private int glowingTicks = 200;
    private Vector direction = new Vector(0, 0, 0);
    private float yield;
    private boolean incendiary;
    private Entity target;

    public ProjectileImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
        switch (type) {
            case ARROW -> item = new ItemStack(Material.ARROW);
            case SPECTRAL_ARROW -> item = new ItemStack(Material.SPECTRAL_ARROW);
            case TRIDENT -> {
                item = new ItemStack(Material.TRIDENT);
                damage = 8.0;
            }
            case FIREBALL -> {
                yield = 1.0f;
                incendiary = true;
            }
            case SMALL_FIREBALL -> incendiary = true;
            default -> {
            }
        }
    }

    public ProjectileSource getShooter() {
        return shooter;
    }

    /** An arrow a player shoots becomes pickable unless already set otherwise, as the game does. */
    public void setShooter(ProjectileSource source) {
        this.shooter = source;
        if (source instanceof org.bukkit.entity.Player && self instanceof AbstractArrow
                && pickupStatus == AbstractArrow.PickupStatus.DISALLOWED) {
            pickupStatus = AbstractArrow.PickupStatus.ALLOWED;
        }
    }

    // ---- AbstractArrow ----

    @Deprecated
    public void setKnockbackStrength(int strength) {
        if (strength < 0) {
            throw new IllegalArgumentException("Knockback value (" + strength + ") cannot be negative");
        }
        this.knockbackStrength = strength;
    }

    @Deprecated

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        if (damage < 0) {
            throw new IllegalArgumentException("Damage value (" + damage + ") must be positive");
        }
        this.damage = damage;
    }

    public void setPierceLevel(int level) {
        if (level < 0 || level > 127) {
            throw new IllegalArgumentException("Pierce level (" + level + ") out of range, expected 0 < level < 127");
        }
        this.pierceLevel = level;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * No code in this stub ever sets inBlock, so this always returns false, unlike the real
     * server, where it reports whether the arrow is stuck in a block.
     */
    public boolean isInBlock() {
        return inBlock;
    }

    public AbstractArrow.PickupStatus getPickupStatus() {
        return pickupStatus;
    }

    public void setPickupStatus(AbstractArrow.PickupStatus status) {
        this.pickupStatus = status;
    }

    public ItemStack getItem() {
        return item == null ? null : item.clone();
    }

    public void setItem(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }

    // ---- Arrow ----

    public void setBasePotionType(PotionType type) {
        this.basePotionType = type;
    }

    public PotionType getBasePotionType() {
        return basePotionType;
    }

    /** Adds the effect; one of the same type already there is replaced only when overwrite is set. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType().equals(effect.getType())) {
                if (!overwrite) {
                    return false;
                }
                customEffects.set(i, effect);
                return true;
            }
        }
        customEffects.add(effect);
        return true;
    }

    public boolean hasCustomEffects() {
        return !customEffects.isEmpty();
    }

    public List<PotionEffect> getCustomEffects() {
        return new ArrayList<>(customEffects);
    }

    public void clearCustomEffects() {
        customEffects.clear();
    }

    // ---- SpectralArrow ----

    public void setGlowingTicks(int duration) {
        this.glowingTicks = duration;
    }

    // ---- Fireball, Explosive ----

    public void setDirection(Vector direction) {
        this.direction = direction.clone();
    }

    public Vector getDirection() {
        return direction.clone();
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

    // ---- ShulkerBullet ----

    public void setTarget(Entity target) {
        this.target = target;
    }

    public Entity getTarget() {
        return target;
    }
}
