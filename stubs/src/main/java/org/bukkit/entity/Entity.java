// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {
    Location getLocation();

    void setVelocity(Vector velocity);

    Vector getVelocity();

    double getHeight();

    double getWidth();

    BoundingBox getBoundingBox();

    boolean isOnGround();

    boolean isInWater();

    boolean isInWaterOrRain();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, TeleportCause cause);

    CompletableFuture<Boolean> teleportAsync(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    int getFireTicks();

    void setFireTicks(int ticks);

    int getFreezeTicks();

    int getMaxFreezeTicks();

    void setFreezeTicks(int ticks);

    void remove();

    boolean isDead();

    boolean isValid();

    void setPersistent(boolean persistent);

    @Deprecated
    Entity getPassenger();

    List<Entity> getPassengers();

    boolean isEmpty();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    boolean eject();

    float getFallDistance();

    void setFallDistance(float distance);

    UUID getUniqueId();

    int getTicksLived();

    EntityType getType();

    boolean isInsideVehicle();

    Entity getVehicle();

    void setCustomNameVisible(boolean flag);

    void setGlowing(boolean flag);

    boolean isGlowing();

    boolean isInvulnerable();

    EntityDamageEvent getLastDamageCause();

    void setInvulnerable(boolean flag);

    boolean isSilent();

    void setSilent(boolean flag);

    void setGravity(boolean gravity);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    Set<org.bukkit.entity.Player> getTrackedBy();

    boolean isInWaterOrBubbleColumn();

    @Deprecated
    void playEffect(EntityEffect type);

    EntityScheduler getScheduler();

    /**
     * Declared here directly, whereas in Bukkit the custom-name getter and setter come from the
     * Nameable interface, which this stub's Entity does not extend.
     */
    String getCustomName();

    void setCustomName(String name);
}
