// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Boss;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Drowned;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Flying;
import org.bukkit.entity.Guardian;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Husk;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.MagmaCube;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Pig;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Ravager;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.ShulkerBullet;
import org.bukkit.entity.SizedFireball;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.entity.Slime;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.Spider;
import org.bukkit.entity.Stray;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.entity.ZombieHorse;
import org.bukkit.event.Event;
import standin.StandInServer;
import standin.world.StandInWorld;

/**
 * Makes entities: one java.lang.reflect.Proxy per entity, implementing the interface of its
 * EntityType, over one state object (EntityImpl and its subclasses) that holds everything. Maps each
 * entity interface to its EntityType and back. Types with no interface of their own in this API
 * (witch, evoker, ghast...) get the nearest ones the game gives them.
 */
public final class Entities {
    private static final Map<EntityType, Class<?>[]> INTERFACES = new EnumMap<>(EntityType.class);
    private static final Map<Class<?>, EntityType> TYPES = new LinkedHashMap<>();

    static {
        map(EntityType.AREA_EFFECT_CLOUD, AreaEffectCloud.class);
        map(EntityType.ARMOR_STAND, ArmorStand.class);
        map(EntityType.ARROW, Arrow.class);
        map(EntityType.BAT, Bat.class);
        map(EntityType.BEE, Bee.class);
        map(EntityType.BLAZE, Blaze.class);
        map(EntityType.BOAT, Boat.class);
        map(EntityType.CAVE_SPIDER, CaveSpider.class);
        map(EntityType.CHICKEN, Chicken.class);
        map(EntityType.COW, Cow.class);
        map(EntityType.CREEPER, Creeper.class);
        map(EntityType.DROWNED, Drowned.class);
        map(EntityType.ENDERMAN, Enderman.class);
        map(EntityType.ENDER_PEARL, EnderPearl.class);
        map(EntityType.EVOKER_FANGS, EvokerFangs.class);
        map(EntityType.EXPERIENCE_ORB, ExperienceOrb.class);
        map(EntityType.FALLING_BLOCK, FallingBlock.class);
        map(EntityType.FIREBALL, LargeFireball.class);
        map(EntityType.FISHING_BOBBER, FishHook.class);
        map(EntityType.GUARDIAN, Guardian.class);
        map(EntityType.HOGLIN, Hoglin.class);
        map(EntityType.HORSE, Horse.class);
        map(EntityType.HUSK, Husk.class);
        map(EntityType.IRON_GOLEM, IronGolem.class);
        map(EntityType.ITEM, Item.class);
        map(EntityType.ITEM_DISPLAY, ItemDisplay.class);
        map(EntityType.LIGHTNING_BOLT, LightningStrike.class);
        map(EntityType.MAGMA_CUBE, MagmaCube.class);
        map(EntityType.PHANTOM, Phantom.class);
        map(EntityType.PIG, Pig.class);
        map(EntityType.PIGLIN, Piglin.class);
        map(EntityType.PILLAGER, Pillager.class);
        map(EntityType.PLAYER, Player.class);
        map(EntityType.RABBIT, Rabbit.class);
        map(EntityType.RAVAGER, Ravager.class);
        map(EntityType.SHEEP, Sheep.class);
        map(EntityType.SHULKER, Shulker.class);
        map(EntityType.SHULKER_BULLET, ShulkerBullet.class);
        map(EntityType.SKELETON, Skeleton.class);
        map(EntityType.SKELETON_HORSE, SkeletonHorse.class);
        map(EntityType.SLIME, Slime.class);
        map(EntityType.SMALL_FIREBALL, SmallFireball.class);
        map(EntityType.SNOWBALL, Snowball.class);
        map(EntityType.SPECTRAL_ARROW, SpectralArrow.class);
        map(EntityType.SPIDER, Spider.class);
        map(EntityType.STRAY, Stray.class);
        map(EntityType.TNT, TNTPrimed.class);
        map(EntityType.TRIDENT, Trident.class);
        map(EntityType.VILLAGER, Villager.class);
        map(EntityType.WARDEN, Warden.class);
        map(EntityType.WITHER, Wither.class);
        map(EntityType.WITHER_SKELETON, WitherSkeleton.class);
        map(EntityType.WOLF, Wolf.class);
        map(EntityType.ZOMBIE, Zombie.class);
        map(EntityType.ZOMBIE_HORSE, ZombieHorse.class);
        map(EntityType.ZOMBIFIED_PIGLIN, PigZombie.class);
        // No interface of their own here: the ones the game's would extend.
        INTERFACES.put(EntityType.ENDERMITE, new Class<?>[] {Monster.class});
        INTERFACES.put(EntityType.SILVERFISH, new Class<?>[] {Monster.class});
        INTERFACES.put(EntityType.ENDER_DRAGON, new Class<?>[] {Mob.class, Boss.class, Enemy.class});
        INTERFACES.put(EntityType.EVOKER, new Class<?>[] {Raider.class});
        INTERFACES.put(EntityType.ILLUSIONER, new Class<?>[] {Raider.class});
        INTERFACES.put(EntityType.VINDICATOR, new Class<?>[] {Raider.class});
        INTERFACES.put(EntityType.WITCH, new Class<?>[] {Raider.class});
        INTERFACES.put(EntityType.GHAST, new Class<?>[] {Flying.class, Enemy.class});
        // Spawning by a general interface makes the plain kind, as the game does.
        TYPES.put(Fireball.class, EntityType.FIREBALL);
        TYPES.put(SizedFireball.class, EntityType.FIREBALL);
        TYPES.put(AbstractArrow.class, EntityType.ARROW);
    }

    private Entities() {
    }

    private static void map(EntityType type, Class<? extends Entity> kind) {
        INTERFACES.put(type, new Class<?>[] {kind});
        TYPES.put(kind, type);
    }

    /** The entity interface(s) an entity of the type implements. */
    public static Class<?>[] interfacesOf(EntityType type) {
        Class<?>[] kinds = INTERFACES.get(type);
        if (kinds == null) {
            throw new IllegalArgumentException("No entity interface for " + type);
        }
        return kinds.clone();
    }

    public static Map<Class<?>, EntityType> types() {
        return Collections.unmodifiableMap(TYPES);
    }

    /** A new entity of the class's kind at the location, added to the world. */
    public static <T extends Entity> T spawn(StandInWorld world, Location location, Class<T> type) {
        EntityType entityType = TYPES.get(type);
        if (entityType == null) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        }
        return type.cast(spawn(world, location, entityType));
    }

    /** A new entity of the type at the location, added to the world. */
    public static Entity spawn(StandInWorld world, Location location, EntityType type) {
        if (type == EntityType.PLAYER) {
            throw new IllegalArgumentException("Players join through the server (StandInServer.addPlayer)");
        }
        Location at = new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(),
                location.getPitch());
        EntityImpl state = newState(type, UUID.randomUUID(), world, at);
        // Each entity is a java.lang.reflect.Proxy rather than a server entity class as in Paper:
        // getClass() gives a generated proxy class, and equals, hashCode and toString run on the
        // state object.
        Entity entity = proxy(state, interfacesOf(type));
        world.addEntity(entity);
        return entity;
    }

    /** A player (not yet listed online: the server does that) standing at the location, in its world. */
    public static Player player(StandInServer server, String name, UUID id, Location location) {
        StandInWorld world = (StandInWorld) location.getWorld();
        PlayerImpl state = new PlayerImpl(server, name, id, world, location);
        Player player = (Player) proxy(state, interfacesOf(EntityType.PLAYER));
        if (world != null && !world.getEntities().contains(player)) {
            world.addEntity(player);
        }
        return player;
    }

    private static EntityImpl newState(EntityType type, UUID id, StandInWorld world, Location at) {
        return switch (type) {
            case ITEM -> new ItemImpl(type, id, world, at);
            case ITEM_DISPLAY -> new DisplayImpl(type, id, world, at);
            case ARROW, SPECTRAL_ARROW, TRIDENT, SNOWBALL, ENDER_PEARL, FIREBALL, SMALL_FIREBALL, SHULKER_BULLET,
                    FISHING_BOBBER -> new ProjectileImpl(type, id, world, at);
            case AREA_EFFECT_CLOUD -> new AreaEffectCloudImpl(type, id, world, at);
            case EXPERIENCE_ORB -> new ExperienceOrbImpl(type, id, world, at);
            case FALLING_BLOCK -> new FallingBlockImpl(type, id, world, at);
            case TNT -> new TntImpl(type, id, world, at);
            case EVOKER_FANGS -> new EvokerFangsImpl(type, id, world, at);
            case ARMOR_STAND -> new LivingImpl(type, id, world, at);
            // Non-living types not listed above, such as BOAT or LIGHTNING_BOLT, get a plain
            // EntityImpl, so any method of their interface that EntityImpl lacks throws
            // UnsupportedOperationException unless the interface gives a default body, unlike
            // Paper, where those methods work.
            default -> type.isAlive() ? new MobImpl(type, id, world, at) : new EntityImpl(type, id, world, at);
        };
    }

    private static Entity proxy(EntityImpl state, Class<?>[] kinds) {
        Entity entity = (Entity) Proxy.newProxyInstance(kinds[0].getClassLoader(), kinds, new EntityHandler(state));
        state.bind(entity);
        return entity;
    }

    /** The state object behind a stand-in entity (tests and the stand-in reach state-only members through it). */
    public static EntityImpl state(Entity entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass())
                && Proxy.getInvocationHandler(entity) instanceof EntityHandler handler
                && handler.state() instanceof EntityImpl state) {
            return state;
        }
        throw new IllegalArgumentException("Not a stand-in entity: " + entity);
    }

    public static PlayerImpl state(Player player) {
        return (PlayerImpl) state((Entity) player);
    }

    /** Fires the event on the server's plugin manager (no server: nothing listens) and returns it. */
    static <E extends Event> E call(E event) {
        StandInServer server = StandInServer.get();
        if (server != null) {
            server.getPluginManager().callEvent(event);
        }
        return event;
    }

    /** The server's current tick (0 without a server). */
    static long now() {
        StandInServer server = StandInServer.get();
        return server == null ? 0 : server.getCurrentTick();
    }
}
