// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import standin.StandInEntityScheduler;
import standin.StandInServer;
import standin.persistence.MapDataContainer;
import standin.world.StandInWorld;

/**
 * State behind every entity proxy: position and world, velocity, names, flags, tags, metadata,
 * persistent data, fire and freeze ticks, passengers and vehicle, permissions. Subclasses add what
 * their interfaces declare; the proxy only exposes the members of the entity's own interface.
 */
public class EntityImpl {
    private static final int MAX_TAGS = 1024;

    protected final EntityType type;
    protected final UUID id;
    protected Entity self;
    protected StandInWorld world;
    protected double x;
    protected double y;
    protected double z;
    protected float yaw;
    protected float pitch;
    private Vector velocity = new Vector(0, 0, 0);
    private Component customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private boolean gravity = true;
    private boolean persistent = true;
    private int fireTicks;
    private long fireTicksSetAt;
    private int freezeTicks;
    private float fallDistance;
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<String, Map<Plugin, MetadataValue>> metadata = new LinkedHashMap<>();
    private final PersistentDataContainer data = new MapDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    protected boolean removed;
    /** Kept out of the world while its chunk is unloaded; not valid meanwhile, as on the real server. */
    private boolean unloaded;
    private EntityDamageEvent lastDamageCause;
    private long spawnTick;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private EntityScheduler scheduler;
    private int effectsPlayed;

    public EntityImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        this.type = type;
        this.id = id;
        this.world = world;
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
        this.yaw = location.getYaw();
        this.pitch = location.getPitch();
        this.spawnTick = Entities.now();
    }

    /** Called once by Entities with the proxy that stands for this state. */
    void bind(Entity proxy) {
        this.self = proxy;
    }

    public Entity self() {
        return self;
    }

    // ---- position, movement, world ----

    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    public Location getLocation(Location into) {
        if (into != null) {
            into.setX(x);
            into.setY(y);
            into.setZ(z);
            into.setYaw(yaw);
            into.setPitch(pitch);
        }
        return into;
    }

    public World getWorld() {
        return world;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public double getWidth() {
        // The width and height are fixed per type here, so a slime's size or a baby mob does not
        // change them, as it does in the game.
        return EntityData.width(type);
    }

    public double getHeight() {
        return EntityData.height(type);
    }

    public BoundingBox getBoundingBox() {
        double half = getWidth() / 2.0;
        return new BoundingBox(x - half, y, z - half, x + half, y + getHeight(), z + half);
    }

    /** Standing on a solid block: the block just below the entity's feet is solid. */
    public boolean isOnGround() {
        // Computed on each call from the block under the point at the entity's feet, not from
        // movement as in the game. An entity straddling an edge therefore counts only by the block
        // under its centre.
        if (world == null) {
            return false;
        }
        return world.getBlockAt(floor(x), floor(y - 0.01), floor(z)).getType().isSolid();
    }

    public boolean isInWater() {
        // Only a block of type WATER at the feet counts here, so a waterlogged block or water
        // reaching up from below does not, unlike the game.
        return world != null && world.getBlockAt(floor(x), floor(y), floor(z)).getType() == Material.WATER;
    }

    public boolean isInWaterOrBubbleColumn() {
        if (world == null) {
            return false;
        }
        Material at = world.getBlockAt(floor(x), floor(y), floor(z)).getType();
        return at == Material.WATER || at == Material.BUBBLE_COLUMN;
    }

    /** In water, or out in the rain: the world has a storm and no block stands above the entity. */
    public boolean isInWaterOrRain() {
        if (isInWater()) {
            return true;
        }
        // Biome is not checked here, so during a storm a snowy or dry biome counts as rain under
        // open sky, unlike the game.
        return world != null && world.hasStorm() && world.getHighestBlockYAt(floor(x), floor(z)) < y;
    }

    protected static int floor(double value) {
        return (int) Math.floor(value);
    }

    public boolean teleport(Location location) {
        return teleport(location, TeleportCause.PLUGIN);
    }

    /** Moves the entity (fails while it carries passengers); a player's move fires PlayerTeleportEvent first. */
    public boolean teleport(Location location, TeleportCause cause) {
        if (location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("location and its world cannot be null");
        }
        if (removed || !passengers.isEmpty()) {
            return false;
        }
        if (vehicle != null) {
            leaveVehicle();
        }
        Location to = location.clone();
        if (self instanceof Player player) {
            PlayerTeleportEvent event = Entities.call(new PlayerTeleportEvent(player, getLocation(), to, cause));
            if (event.isCancelled()) {
                return false;
            }
            to = event.getTo();
        }
        moveTo(to);
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location location) {
        // The teleport runs at once and the future is already complete on return, whereas Paper's
        // future can complete later, once the target chunk has loaded.
        return CompletableFuture.completedFuture(teleport(location));
    }

    public CompletableFuture<Boolean> teleportAsync(Location location, TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(location, cause));
    }

    /** Sets the position; crossing into another world moves the entity between the worlds' lists. */
    protected void moveTo(Location to) {
        StandInWorld target = (StandInWorld) to.getWorld();
        StandInWorld old = world;
        x = to.getX();
        y = to.getY();
        z = to.getZ();
        yaw = to.getYaw();
        pitch = to.getPitch();
        if (target != old) {
            if (old != null) {
                old.removeEntity(self);
            }
            world = target;
            if (!removed) {
                target.addEntity(self);
            }
            changedWorld(old);
        }
    }

    /** Hook for a world change (players fire PlayerChangedWorldEvent). */
    protected void changedWorld(World from) {
    }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> found = new ArrayList<>(world.getNearbyEntities(getLocation(), dx, dy, dz));
        found.remove(self);
        return found;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    // ---- fire and freezing ----

    /** Burning counts down one tick per server tick from the value set. */
    public int getFireTicks() {
        if (fireTicks <= 0) {
            return fireTicks;
        }
        // Derived only from the ticks elapsed since the value was set: 100 set at tick 10 reads 70
        // at tick 40. Water, rain and fire immunity do not put it out here, as they would in the
        // game.
        return (int) Math.max(0, fireTicks - (Entities.now() - fireTicksSetAt));
    }

    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
        this.fireTicksSetAt = Entities.now();
    }

    public int getFreezeTicks() {
        return freezeTicks;
    }

    public int getMaxFreezeTicks() {
        return 140;
    }

    public void setFreezeTicks(int ticks) {
        if (ticks < 0) {
            throw new IllegalArgumentException("Ticks (" + ticks + ") cannot be less than 0");
        }
        this.freezeTicks = ticks;
    }

    // ---- life ----

    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        eject();
        if (vehicle != null) {
            leaveVehicle();
        }
        if (world != null) {
            world.removeEntity(self);
        }
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !removed && !isDead() && !unloaded;
    }

    /** Set by the chunk as it unloads (true) and loads again (false). */
    public void setUnloaded(boolean unloaded) {
        this.unloaded = unloaded;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public UUID getUniqueId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public int getTicksLived() {
        return (int) Math.max(0, Entities.now() - spawnTick);
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }

    public EntityScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new StandInEntityScheduler(self);
        }
        return scheduler;
    }

    // ---- passengers ----

    @Deprecated
    public Entity getPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public boolean isEmpty() {
        return passengers.isEmpty();
    }

    public boolean addPassenger(Entity passenger) {
        if (passenger == null) {
            throw new IllegalArgumentException("Entity cannot be null");
        }
        EntityImpl rider = Entities.state(passenger);
        if (rider == this || passengers.contains(passenger)) {
            return false;
        }
        if (rider.vehicle != null && !rider.leaveVehicle()) {
            return false;
        }
        passengers.add(passenger);
        rider.vehicle = self;
        return true;
    }

    /** The passenger gets off (EntityDismountEvent first; cancelling it keeps the passenger on). */
    public boolean removePassenger(Entity passenger) {
        if (passenger == null || !passengers.contains(passenger)) {
            return false;
        }
        EntityDismountEvent event = Entities.call(new EntityDismountEvent(passenger, self));
        if (event.isCancelled()) {
            return false;
        }
        passengers.remove(passenger);
        Entities.state(passenger).vehicle = null;
        return true;
    }

    public boolean eject() {
        boolean any = false;
        for (Entity passenger : new ArrayList<>(passengers)) {
            any |= removePassenger(passenger);
        }
        return any;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean leaveVehicle() {
        return vehicle != null && Entities.state(vehicle).removePassenger(self);
    }

    // ---- names and flags ----

    public String getCustomName() {
        return customName == null ? null : LegacyComponentSerializer.legacySection().serialize(customName);
    }

    public void setCustomName(String name) {
        this.customName = name == null || name.isEmpty()
                ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    /** The custom name as plain text, else the type's name. */
    public String getName() {
        return customName != null ? StandInServer.plain(customName) : EntityData.displayName(type);
    }

    public Component name() {
        return customName != null ? customName : Component.text(EntityData.displayName(type));
    }

    public void setGlowing(boolean flag) {
        this.glowing = flag;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setSilent(boolean flag) {
        this.silent = flag;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean hasGravity() {
        return gravity;
    }

    public Set<String> getScoreboardTags() {
        return tags;
    }

    public boolean addScoreboardTag(String tag) {
        return tags.size() < MAX_TAGS && tags.add(tag);
    }

    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    /** Players in the same world that can see this entity. */
    public Set<Player> getTrackedBy() {
        Set<Player> viewers = new LinkedHashSet<>();
        if (world == null || removed) {
            return viewers;
        }
        // Every player in the world who can see the entity counts here, at any distance, unlike
        // Paper, which tracks only players within the entity's tracking range.
        for (Player player : world.getPlayers()) {
            if (player != self && Entities.state(player) instanceof PlayerImpl viewer && viewer.canSee(self)) {
                viewers.add(player);
            }
        }
        return viewers;
    }

    @Deprecated
    public void playEffect(EntityEffect effect) {
        effectsPlayed++;
    }

    /** How many entity effects were played (they are only shown to clients). */
    public int effectsPlayed() {
        return effectsPlayed;
    }

    // ---- metadata and persistent data ----

    public void setMetadata(String key, MetadataValue value) {
        if (value.getOwningPlugin() == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        metadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(value.getOwningPlugin(), value);
    }

    public List<MetadataValue> getMetadata(String key) {
        Map<Plugin, MetadataValue> values = metadata.get(key);
        return values == null ? Collections.emptyList() : new ArrayList<>(values.values());
    }

    public boolean hasMetadata(String key) {
        Map<Plugin, MetadataValue> values = metadata.get(key);
        return values != null && !values.isEmpty();
    }

    public void removeMetadata(String key, Plugin plugin) {
        Map<Plugin, MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.remove(plugin);
            if (values.isEmpty()) {
                metadata.remove(key);
            }
        }
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // ---- command sender and permissions ----

    /** Entities other than players ignore messages, as in the game. */
    public void sendMessage(String message) {
    }

    public Server getServer() {
        return StandInServer.get();
    }

    public boolean isOp() {
        return false;
    }

    /** A permission set explicitly wins; an unset one is granted to operators (the default "op"). */
    public boolean hasPermission(String name) {
        // Paper applies a registered permission's own default (true, false, op or not op). Here
        // every unset permission follows isOp instead.
        Boolean value = permissions.get(name.toLowerCase(Locale.ROOT));
        return value != null ? value : isOp();
    }

    public void addPermission(String name) {
        addPermission(name, true);
    }

    public void addPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    // ---- object ----

    @Override
    public boolean equals(Object other) {
        return other == this || (other != null && other == self);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StandIn" + EntityData.displayName(type).replace(" ", "") + "{name=" + getName() + ", uuid=" + id
                + ", world=" + (world == null ? null : world.getName()) + ", x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
