// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/** Damage types by their vanilla key ("generic", "player_attack", "hot_floor"...) and damage sources over them. */
public final class DamageSources {
    private static final Map<String, DamageType> TYPES = new ConcurrentHashMap<>();

    private DamageSources() {
    }

    public static DamageType type(String key) {
        // Any key yields a type here, made on first use and reused afterwards, whereas Bukkit's
        // damage type registry gives null for a key it does not hold.
        return TYPES.computeIfAbsent(key, k -> new Type(NamespacedKey.minecraft(k)));
    }

    /** A source of the given type; causing is who is responsible, direct what hit (both may be null). */
    public static DamageSource of(String typeKey, Entity causing, Entity direct) {
        return new Source(type(typeKey), causing, direct, null);
    }

    public static DamageSource at(String typeKey, Location location) {
        return new Source(type(typeKey), null, null, location == null ? null : location.clone());
    }

    /** The entity that hit, for a source made here (others carry none). */
    public static Entity directEntity(DamageSource source) {
        return source instanceof Source made ? made.direct() : null;
    }

    /** The vanilla damage type key a damage cause stands for (the nearest one where several fit). */
    public static String keyOf(DamageCause cause) {
        return switch (cause) {
            case KILL -> "generic_kill";
            case WORLD_BORDER -> "outside_border";
            case CONTACT -> "cactus";
            case ENTITY_ATTACK -> "mob_attack";
            case ENTITY_SWEEP_ATTACK -> "player_attack";
            case PROJECTILE -> "arrow";
            case SUFFOCATION -> "in_wall";
            case FALL -> "fall";
            case FIRE -> "in_fire";
            case FIRE_TICK -> "on_fire";
            case MELTING -> "melting";
            case LAVA -> "lava";
            case DROWNING -> "drown";
            case BLOCK_EXPLOSION -> "bad_respawn_point";
            case ENTITY_EXPLOSION -> "explosion";
            case VOID -> "out_of_world";
            case LIGHTNING -> "lightning_bolt";
            case STARVATION -> "starve";
            case POISON, MAGIC -> "magic";
            case WITHER -> "wither";
            case FALLING_BLOCK -> "falling_block";
            case THORNS -> "thorns";
            case DRAGON_BREATH -> "dragon_breath";
            case FLY_INTO_WALL -> "fly_into_wall";
            case HOT_FLOOR -> "hot_floor";
            case CAMPFIRE -> "campfire";
            case CRAMMING -> "cramming";
            case FREEZE -> "freeze";
            case SONIC_BOOM -> "sonic_boom";
            default -> "generic";
        };
    }

    /** The damage cause an event reports for a damage type key. */
    public static DamageCause causeOf(String typeKey) {
        return switch (typeKey) {
            case "generic_kill" -> DamageCause.KILL;
            case "outside_border" -> DamageCause.WORLD_BORDER;
            case "cactus", "sweet_berry_bush" -> DamageCause.CONTACT;
            case "mob_attack", "mob_attack_no_aggro", "player_attack", "sting" -> DamageCause.ENTITY_ATTACK;
            case "arrow", "trident", "thrown", "mob_projectile", "fireball", "unattributed_fireball", "wither_skull",
                    "fireworks", "wind_charge" -> DamageCause.PROJECTILE;
            case "in_wall" -> DamageCause.SUFFOCATION;
            case "fall", "stalagmite", "ender_pearl" -> DamageCause.FALL;
            case "in_fire" -> DamageCause.FIRE;
            case "on_fire" -> DamageCause.FIRE_TICK;
            case "lava" -> DamageCause.LAVA;
            case "drown" -> DamageCause.DROWNING;
            case "bad_respawn_point" -> DamageCause.BLOCK_EXPLOSION;
            case "explosion", "player_explosion" -> DamageCause.ENTITY_EXPLOSION;
            case "out_of_world" -> DamageCause.VOID;
            case "lightning_bolt" -> DamageCause.LIGHTNING;
            case "starve" -> DamageCause.STARVATION;
            case "magic", "indirect_magic" -> DamageCause.MAGIC;
            case "wither" -> DamageCause.WITHER;
            case "falling_block", "falling_anvil", "falling_stalactite" -> DamageCause.FALLING_BLOCK;
            case "thorns" -> DamageCause.THORNS;
            case "dragon_breath" -> DamageCause.DRAGON_BREATH;
            case "fly_into_wall" -> DamageCause.FLY_INTO_WALL;
            case "hot_floor" -> DamageCause.HOT_FLOOR;
            case "campfire" -> DamageCause.CAMPFIRE;
            case "cramming" -> DamageCause.CRAMMING;
            case "freeze" -> DamageCause.FREEZE;
            case "sonic_boom" -> DamageCause.SONIC_BOOM;
            default -> DamageCause.CUSTOM;
        };
    }

    private record Type(NamespacedKey key) implements DamageType {
        @Override
        public NamespacedKey getKey() {
            return key;
        }
    }

    private record Source(DamageType type, Entity causing, Entity direct, Location location) implements DamageSource {
        @Override
        public DamageType getDamageType() {
            return type;
        }

    }
}
