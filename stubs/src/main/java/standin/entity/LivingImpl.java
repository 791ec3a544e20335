// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.inventory.StandInEquipment;
import standin.world.StandInWorld;

/**
 * A living entity: health over the max-health attribute, attributes, potion effects (their durations
 * run down with server ticks), air, damage and death, equipment, AI and movement flags, projectiles.
 */
public class LivingImpl extends EntityImpl {
    private static final Random RANDOM = new Random();

    private final Map<Attribute, AttributeImpl> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, Applied> effects = new LinkedHashMap<>();
    protected double health;
    private double absorption;
    protected boolean dead;
    private int remainingAir = 300;
    private int maximumAir = 300;
    private int arrowsInBody;
    private int noDamageTicks;
    private long noDamageTicksSetAt;
    private Player killer;
    private boolean ai = true;
    private boolean collidable = true;
    private boolean removeWhenFarAway;
    private boolean gliding;
    private boolean swimming;
    private boolean leashed;
    private float sidewaysMovement;
    private float forwardsMovement;
    private EntityEquipment equipment;

    private record Applied(PotionEffect effect, long since) {
    }

    public LivingImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
        addAttributes();
        health = getMaxHealth();
    }

    /** The attributes every living entity has; subclasses add theirs. */
    protected void addAttributes() {
        attribute(Attribute.GENERIC_MAX_HEALTH, EntityData.maxHealth(type));
        attribute(Attribute.GENERIC_MOVEMENT_SPEED, EntityData.movementSpeed(type));
        attribute(Attribute.GENERIC_ARMOR, switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIFIED_PIGLIN -> 2.0;
            case WITHER -> 4.0;
            default -> 0.0;
        });
        attribute(Attribute.GENERIC_ARMOR_TOUGHNESS, 0.0);
        attribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE, switch (type) {
            case IRON_GOLEM, WARDEN -> 1.0;
            case RAVAGER -> 0.75;
            case HOGLIN -> 0.6;
            default -> 0.0;
        });
        attribute(Attribute.GENERIC_MAX_ABSORPTION, 0.0);
        attribute(Attribute.GENERIC_SCALE, 1.0);
        attribute(Attribute.GENERIC_STEP_HEIGHT, 0.6);
    }

    protected final void attribute(Attribute attribute, double defaultValue) {
        attributes.put(attribute, new AttributeImpl(attribute, defaultValue));
    }

    /** The entity's instance of the attribute, or null when this kind of entity does not have it. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    private double attributeValue(Attribute attribute, double fallback) {
        AttributeImpl instance = attributes.get(attribute);
        return instance == null ? fallback : instance.getValue();
    }

    // ---- size ----

    /** Size factor over the type's base hitbox: the scale attribute (and half for babies). */
    protected double sizeFactor() {
        return attributeValue(Attribute.GENERIC_SCALE, 1.0);
    }

    @Override
    public double getWidth() {
        return super.getWidth() * sizeFactor();
    }

    @Override
    public double getHeight() {
        return super.getHeight() * sizeFactor();
    }

    public double getEyeHeight() {
        return getHeight() * 0.85;
    }

    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.setY(eye.getY() + getEyeHeight());
        return eye;
    }

    /** The first block (fluids passed through) along the line of sight within the distance, or null. */
    public Block getTargetBlockExact(int maxDistance) {
        return getTargetBlockExact(maxDistance, FluidCollisionMode.NEVER);
    }

    public Block getTargetBlockExact(int maxDistance, FluidCollisionMode mode) {
        Location eye = getEyeLocation();
        RayTraceResult hit = world.rayTraceBlocks(eye, eye.getDirection(), maxDistance, mode, false);
        return hit == null ? null : hit.getHitBlock();
    }

    /** No block with a collision shape lies between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other == null || other.getWorld() != world) {
            return false;
        }
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        Vector between = to.toVector().subtract(from.toVector());
        double distance = between.length();
        if (distance < 1.0E-6) {
            return true;
        }
        RayTraceResult hit = world.rayTraceBlocks(from, between.normalize(), distance, FluidCollisionMode.NEVER, true);
        return hit == null || hit.getHitBlock() == null;
    }

    // ---- health ----

    /** Health never exceeds max health: lowering the max lowers the health with it. */
    public double getHealth() {
        health = Math.min(health, getMaxHealth());
        return health;
    }

    /** Health between 0 and max; 0 kills the entity. */
    public void setHealth(double value) {
        double max = getMaxHealth();
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + max);
        }
        health = value;
        if (value <= 0) {
            die(lastDamageSource());
        }
    }

    public double getMaxHealth() {
        return attributeValue(Attribute.GENERIC_MAX_HEALTH, 20.0);
    }

    @Deprecated

    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double amount) {
        if (amount < 0 || !Double.isFinite(amount)) {
            throw new IllegalArgumentException("amount < 0 or non-finite");
        }
        this.absorption = amount;
    }

    // ---- damage and death ----

    public void damage(double amount) {
        damage(amount, (Entity) null);
    }

    /** Damage dealt by the source entity (a projectile counts as shot by its shooter), or plain damage if null. */
    public void damage(double amount, Entity source) {
        if (source == null) {
            applyDamage(amount, DamageCause.CUSTOM, DamageSources.of("generic", null, null), null);
        } else if (source instanceof Projectile projectile) {
            Entity shooter = projectile.getShooter() instanceof Entity entity ? entity : null;
            String key = projectile instanceof AbstractArrow ? (projectile instanceof Trident ? "trident" : "arrow")
                    : projectile instanceof Fireball ? "fireball" : "thrown";
            applyDamage(amount, DamageCause.PROJECTILE, DamageSources.of(key, shooter, projectile), projectile);
        } else {
            String key = source instanceof Player ? "player_attack" : "mob_attack";
            applyDamage(amount, DamageCause.ENTITY_ATTACK, DamageSources.of(key, source, source), source);
        }
    }

    public void damage(double amount, DamageSource source) {
        String key = source.getDamageType().getKey().getKey();
        applyDamage(amount, DamageSources.causeOf(key), source, DamageSources.directEntity(source));
    }

    /** Whether damage cannot reach this entity at all (no event is fired then). */
    protected boolean isImmune(DamageCause cause) {
        return isInvulnerable() && cause != DamageCause.VOID && cause != DamageCause.KILL;
    }

    /**
     * Fires EntityDamageEvent (EntityDamageByEntityEvent with a damager) and, unless cancelled, takes
     * the final damage from absorption then health; at 0 health the entity dies.
     */
    public boolean applyDamage(double amount, DamageCause cause, DamageSource source, Entity damager) {
        if (removed || dead || isImmune(cause)) {
            return false;
        }
        EntityDamageEvent event = damager != null
                ? blocks(damager) ? blockedEvent(amount, cause, source, damager)
                        : new EntityDamageByEntityEvent(damager, self, cause, source, amount)
                : new EntityDamageEvent(self, cause, source, amount);
        Entities.call(event);
        if (event.isCancelled()) {
            return false;
        }
        setLastDamageCause(event);
        Player attacker = responsiblePlayer(damager);
        if (attacker != null && attacker != self) {
            killer = attacker;
        }
        double damage = Math.max(0, event.getFinalDamage());
        double absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        health = Math.max(0, getHealth() - (damage - absorbed));
        if (health <= 0) {
            die(source);
        }
        return true;
    }

    /** Whether a raised shield takes this damager's hit; only humans block. */
    protected boolean blocks(Entity damager) {
        return false;
    }

    /** A blocked hit: the BLOCKING modifier takes all damage left after the ones before it. */
    private EntityDamageEvent blockedEvent(double amount, DamageCause cause, DamageSource source, Entity damager) {
        Map<EntityDamageEvent.DamageModifier, Double> modifiers = new EnumMap<>(EntityDamageEvent.DamageModifier.class);
        modifiers.put(EntityDamageEvent.DamageModifier.BASE, amount);
        modifiers.put(EntityDamageEvent.DamageModifier.BLOCKING, -amount);
        Map<EntityDamageEvent.DamageModifier, java.util.function.Function<Double, Double>> functions =
                Map.of(EntityDamageEvent.DamageModifier.BLOCKING, remaining -> -remaining);
        return new EntityDamageByEntityEvent(damager, self, cause, source, modifiers, functions);
    }

    private static Player responsiblePlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    private DamageSource lastDamageSource() {
        EntityDamageEvent last = getLastDamageCause();
        return last != null && last.getDamageSource() != null ? last.getDamageSource()
                : DamageSources.of("generic", null, null);
    }

    /** Dies: the death event with the drops, then (unless cancelled) drops spawned and the entity handled. */
    protected void die(DamageSource source) {
        if (dead || removed) {
            return;
        }
        dead = true;
        health = 0;
        EntityDeathEvent event = Entities.call(deathEvent(source, deathDrops(), deathExp()));
        if (event.isCancelled()) {
            dead = false;
            return;
        }
        afterDeath(event);
    }

    protected EntityDeathEvent deathEvent(DamageSource source, List<ItemStack> drops, int exp) {
        return new EntityDeathEvent((LivingEntity) self, source, drops, exp);
    }

    /**
     * What the entity wears or holds, each item by its slot's drop chance as the game rolls it: a
     * chance above 1 always drops, otherwise only when a player killed the entity.
     */
    protected List<ItemStack> deathDrops() {
        List<ItemStack> drops = new ArrayList<>();
        if (equipment != null) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                float chance = equipment instanceof StandInEquipment worn ? worn.getDropChance(slot) : 1.0f;
                if ((chance > 1.0f || killer != null) && RANDOM.nextFloat() < chance) {
                    addDrop(drops, equipment.getItem(slot));
                }
            }
        }
        return drops;
    }

    protected static void addDrop(List<ItemStack> drops, ItemStack item) {
        if (item != null && !item.getType().isAir()) {
            drops.add(item.clone());
        }
    }

    /** The vanilla base experience: 5 for a monster, 1 for an animal, when a player killed it. */
    protected int deathExp() {
        if (killer == null) {
            return 0;
        }
        return self instanceof Enemy ? 5 : self instanceof Animals ? 1 : 0;
    }

    protected void afterDeath(EntityDeathEvent event) {
        Location at = getLocation();
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && !drop.getType().isAir()) {
                world.dropItemNaturally(at, drop);
            }
        }
        if (event.getDroppedExp() > 0) {
            int exp = event.getDroppedExp();
            world.spawn(at, org.bukkit.entity.ExperienceOrb.class, orb -> orb.setExperience(exp));
        }
        remove();
    }

    @Override
    public boolean isDead() {
        return dead || removed;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public int getNoDamageTicks() {
        return (int) Math.max(0, noDamageTicks - (Entities.now() - noDamageTicksSetAt));
    }

    public void setNoDamageTicks(int ticks) {
        this.noDamageTicks = ticks;
        this.noDamageTicksSetAt = Entities.now();
    }

    // ---- air ----

    public int getRemainingAir() {
        return remainingAir;
    }

    public void setRemainingAir(int ticks) {
        this.remainingAir = ticks;
    }

    public int getMaximumAir() {
        return maximumAir;
    }

    public void setArrowsInBody(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("New arrow amount must be >= 0");
        }
        this.arrowsInBody = count;
    }

    // ---- potion effects ----

    /** The effect as it is now: its duration less the ticks passed since it was applied; null once run out. */
    public PotionEffect getPotionEffect(PotionEffectType type) {
        Applied applied = effects.get(type);
        if (applied == null) {
            return null;
        }
        PotionEffect effect = applied.effect();
        if (effect.getDuration() < 0) {
            return effect;
        }
        long left = effect.getDuration() - (Entities.now() - applied.since());
        if (left <= 0) {
            effects.remove(type);
            return null;
        }
        return new PotionEffect(effect.getType(), (int) left, effect.getAmplifier(), effect.isAmbient(),
                effect.hasParticles(), effect.hasIcon());
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return getPotionEffect(type) != null;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> active = new ArrayList<>();
        for (PotionEffectType type : new ArrayList<>(effects.keySet())) {
            PotionEffect effect = getPotionEffect(type);
            if (effect != null) {
                active.add(effect);
            }
        }
        return active;
    }

    /**
     * Applies the effect (EntityPotionEffectEvent first). An effect already running is replaced only by
     * a stronger one, or an equally strong one that lasts longer, as in the game.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = getPotionEffect(effect.getType());
        boolean override = old == null || effect.getAmplifier() > old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && lasts(effect, old);
        EntityPotionEffectEvent event = Entities.call(new EntityPotionEffectEvent((LivingEntity) self, old, effect,
                EntityPotionEffectEvent.Cause.PLUGIN,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED,
                old != null && override));
        if (event.isCancelled()) {
            return false;
        }
        if (old == null || event.isOverride()) {
            effects.put(effect.getType(), new Applied(effect, Entities.now()));
        }
        return true;
    }

    private static boolean lasts(PotionEffect effect, PotionEffect old) {
        if (old.getDuration() < 0) {
            return false;
        }
        return effect.getDuration() < 0 || effect.getDuration() > old.getDuration();
    }

    @Deprecated
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        return addPotionEffect(effect);
    }

    public void removePotionEffect(PotionEffectType type) {
        removePotionEffect(type, EntityPotionEffectEvent.Cause.PLUGIN, EntityPotionEffectEvent.Action.REMOVED);
    }

    /** Ends the effect if it runs (EntityPotionEffectEvent first, with the cause given). */
    protected boolean removePotionEffect(PotionEffectType type, EntityPotionEffectEvent.Cause cause,
            EntityPotionEffectEvent.Action action) {
        PotionEffect old = getPotionEffect(type);
        if (old == null) {
            return false;
        }
        EntityPotionEffectEvent event = Entities.call(new EntityPotionEffectEvent((LivingEntity) self, old, null,
                cause, action, false));
        if (event.isCancelled()) {
            return false;
        }
        effects.remove(type);
        return true;
    }

    // ---- equipment ----

    public EntityEquipment getEquipment() {
        if (equipment == null) {
            equipment = new StandInEquipment((LivingEntity) self);
        }
        return equipment;
    }

    // ---- flags ----

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public boolean hasAI() {
        return ai;
    }

    /**
     * Only stored; this stub never lets the flag change how entities push each other, as it does
     * on the server.
     */
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    /**
     * Only stored; this stub never despawns the entity when players are far away, as the server
     * does for a mob with the flag set.
     */
    public void setRemoveWhenFarAway(boolean remove) {
        this.removeWhenFarAway = remove;
    }

    /**
     * Nothing in this class sets the field, so this stub always reports false; the server reports
     * whether a lead holds the entity.
     */
    public boolean isLeashed() {
        return leashed;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    /**
     * Nothing in this class sets the field, so this stub always reports false, unlike the server,
     * which reports whether the entity is swimming.
     */
    public boolean isSwimming() {
        return swimming;
    }

    /**
     * Both movement inputs stay at 0 in this stub, since nothing in the class sets them; the
     * server reports the entity's current movement input.
     */
    public float getSidewaysMovement() {
        return sidewaysMovement;
    }

    public float getForwardsMovement() {
        return forwardsMovement;
    }

    @Deprecated
    public EntityCategory getCategory() {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIFIED_PIGLIN, ZOMBIE_HORSE, SKELETON, STRAY, WITHER_SKELETON,
                    SKELETON_HORSE, WITHER, PHANTOM -> EntityCategory.UNDEAD;
            case SPIDER, CAVE_SPIDER, BEE, SILVERFISH, ENDERMITE -> EntityCategory.ARTHROPOD;
            case PILLAGER, VINDICATOR, EVOKER, ILLUSIONER -> EntityCategory.ILLAGER;
            case GUARDIAN -> EntityCategory.WATER;
            default -> EntityCategory.NONE;
        };
    }

    // ---- projectiles ----

    public <T extends Projectile> T launchProjectile(Class<? extends T> projectileClass) {
        return launchProjectile(projectileClass, null);
    }

    /**
     * Spawns the projectile at the eyes, heading where the entity looks (or with the given velocity),
     * with this entity as shooter, and fires ProjectileLaunchEvent (cancelled: the projectile is removed).
     */
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectileClass, Vector velocity) {
        Location eye = getEyeLocation();
        Vector direction = eye.getDirection();
        T projectile = Entities.spawn(world, eye, projectileClass);
        ProjectileImpl state = (ProjectileImpl) Entities.state(projectile);
        state.setShooter((ProjectileSource) self);
        if (projectile instanceof Fireball) {
            state.setDirection(direction);
        }
        state.setVelocity(velocity != null ? velocity : direction.multiply(launchSpeed(projectile)));
        if (projectile instanceof AbstractArrow && self instanceof Player) {
            state.setPickupStatus(AbstractArrow.PickupStatus.ALLOWED);
        }
        ProjectileLaunchEvent event = Entities.call(new ProjectileLaunchEvent(projectile));
        if (event.isCancelled()) {
            state.remove();
        }
        return projectile;
    }

    /** Launch speeds of the game: a full bow shot, a trident throw, a thrown item. */
    private static double launchSpeed(Projectile projectile) {
        if (projectile instanceof Trident) {
            return 2.5;
        }
        if (projectile instanceof AbstractArrow || projectile instanceof SpectralArrow) {
            return 3.0;
        }
        if (projectile instanceof Fireball) {
            return 0.1;
        }
        if (projectile instanceof ThrownPotion) {
            return 0.5;
        }
        return 1.5;
    }
}
