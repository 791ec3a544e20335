// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.UUID;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.loot.LootTable;
import standin.StandInServer;
import standin.inventory.Inventories;
import standin.world.StandInWorld;

/**
 * A mob: target and loot table, plus the state of the mob kinds' own interfaces (age, creeper fuse,
 * slime and phantom size, taming, bee anger, rabbit type, villager profession, golem, sheep colour,
 * piglin zombification, horse inventory). A proxy only exposes what its interface declares.
 */
public class MobImpl extends LivingImpl {
    private LivingEntity target;
    private LootTable lootTable;
    private long seed;
    private int age;
    private boolean ageLock;
    private int maxFuseTicks = 30;
    private int fuseTicks;
    private int explosionRadius = 3;
    private boolean ignited;
    private int size;
    private boolean tamed;
    private UUID ownerId;
    private AnimalTamer owner;
    private int anger;
    private Rabbit.Type rabbitType = Rabbit.Type.BROWN;
    private Villager.Profession profession = Villager.Profession.NONE;
    private boolean playerCreated;
    private DyeColor color = DyeColor.WHITE;
    private boolean immuneToZombification;
    private Inventory inventory;

    public MobImpl(EntityType type, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
        setRemoveWhenFarAway(true);
        StandInServer server = StandInServer.get();
        if (server != null) {
            lootTable = server.getLootTable(NamespacedKey.minecraft("entities/" + type.getKey().getKey()));
        }
        if (type == EntityType.SLIME || type == EntityType.MAGMA_CUBE) {
            setSize(1);
        }
    }

    @Override
    protected void addAttributes() {
        super.addAttributes();
        attribute(Attribute.GENERIC_FOLLOW_RANGE, switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIFIED_PIGLIN -> 35.0;
            case BLAZE -> 48.0;
            case ENDERMAN -> 64.0;
            case WARDEN -> 24.0;
            default -> 16.0;
        });
        double attack = EntityData.attackDamage(type);
        if (attack >= 0) {
            attribute(Attribute.GENERIC_ATTACK_DAMAGE, attack);
        }
    }

    @Override
    protected double sizeFactor() {
        double factor = super.sizeFactor();
        if (type == EntityType.SLIME || type == EntityType.MAGMA_CUBE) {
            factor *= size;
        }
        return age < 0 ? factor * 0.5 : factor;
    }

    // ---- Mob ----

    /** The new target goes through EntityTargetLivingEntityEvent; a dead or removed target is none. */
    public void setTarget(LivingEntity target) {
        EntityTargetLivingEntityEvent event = Entities.call(new EntityTargetLivingEntityEvent(self, target,
                target == null ? EntityTargetEvent.TargetReason.FORGOT_TARGET : EntityTargetEvent.TargetReason.CUSTOM));
        if (!event.isCancelled()) {
            this.target = event.getTarget();
        }
    }

    public LivingEntity getTarget() {
        if (target != null && !target.isValid()) {
            target = null;
        }
        return target;
    }

    public void setLootTable(LootTable table) {
        this.lootTable = table;
    }

    public LootTable getLootTable() {
        return lootTable;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    public boolean hasLootTable() {
        return lootTable != null;
    }

    // ---- Ageable ----

    public int getAge() {
        return age;
    }

    @Deprecated
    public void setAgeLock(boolean lock) {
        this.ageLock = lock;
    }

    @Deprecated

    public void setBaby() {
        if (age >= 0) {
            age = -24000;
        }
    }

    public void setAdult() {
        if (age < 0) {
            age = 0;
        }
    }

    public boolean isAdult() {
        return age >= 0;
    }

    public boolean isBaby() {
        return age < 0;
    }

    public void setBaby(boolean baby) {
        if (baby) {
            setBaby();
        } else {
            setAdult();
        }
    }

    // ---- Creeper ----

    public void setMaxFuseTicks(int ticks) {
        if (ticks < 0) {
            throw new IllegalArgumentException("ticks < 0");
        }
        this.maxFuseTicks = ticks;
    }

    public int getMaxFuseTicks() {
        return maxFuseTicks;
    }

    public void setFuseTicks(int ticks) {
        if (ticks < 0) {
            throw new IllegalArgumentException("ticks < 0");
        }
        if (ticks > maxFuseTicks) {
            throw new IllegalArgumentException("ticks > maxFuseTicks");
        }
        this.fuseTicks = ticks;
    }

    public int getFuseTicks() {
        return fuseTicks;
    }

    public void setExplosionRadius(int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius < 0");
        }
        this.explosionRadius = radius;
    }

    public void setIgnited(boolean ignited) {
        this.ignited = ignited;
    }

    public boolean isIgnited() {
        return ignited;
    }

    // ---- Slime, Phantom ----

    public int getSize() {
        return size;
    }

    /** A slime's size sets its max health (size squared, health refilled) and attack damage. */
    public void setSize(int size) {
        // No clamping happens here, unlike the server, which clamps a slime's size to 1 to 127 and
        // a phantom's to 0 to 64 before using it. A size of 0 or less therefore reaches the health
        // and damage attributes as given.
        this.size = size;
        if (type == EntityType.SLIME || type == EntityType.MAGMA_CUBE) {
            getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue((double) size * size);
            getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(size);
            health = getMaxHealth();
        } else if (type == EntityType.PHANTOM) {
            getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(6 + size);
        }
    }

    // ---- Tameable ----

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
        if (!tamed) {
            ownerId = null;
            owner = null;
        }
    }

    /** The owner: the online player with the owner's id when there is one, else the tamer given. */
    public AnimalTamer getOwner() {
        if (ownerId == null) {
            return null;
        }
        StandInServer server = StandInServer.get();
        Player online = server == null ? null : server.getPlayer(ownerId);
        return online != null ? online : owner;
    }

    public void setOwner(AnimalTamer tamer) {
        if (tamer == null) {
            ownerId = null;
            owner = null;
            tamed = false;
        } else {
            ownerId = tamer.getUniqueId();
            owner = tamer;
            tamed = true;
        }
    }

    // ---- Bee, Rabbit, Villager, IronGolem, Sheep, PiglinAbstract ----

    public void setAnger(int anger) {
        this.anger = anger;
    }

    public void setRabbitType(Rabbit.Type type) {
        this.rabbitType = type;
    }

    public void setProfession(Villager.Profession profession) {
        this.profession = profession;
    }

    public void setPlayerCreated(boolean playerCreated) {
        this.playerCreated = playerCreated;
    }

    public DyeColor getColor() {
        return color;
    }

    public void setImmuneToZombification(boolean flag) {
        this.immuneToZombification = flag;
    }

    // ---- InventoryHolder: a horse's saddle and armour, a villager's eight slots ----

    public Inventory getInventory() {
        if (inventory == null) {
            InventoryHolder holder = (InventoryHolder) self;
            inventory = self instanceof AbstractHorse ? Inventories.horse(holder, EntityData.displayName(type))
                    : Inventories.create(holder, InventoryType.CHEST, 8, EntityData.displayName(type));
        }
        return inventory;
    }
}
