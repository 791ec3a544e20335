// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import standin.inventory.Inventories;
import standin.inventory.StandInInventoryView;
import standin.inventory.StandInPlayerInventory;
import standin.world.StandInWorld;

/**
 * A human: name, inventory and ender chest, the open inventory view (the own crafting grid when
 * nothing is open), item on cursor, item cooldowns (run down with server ticks), game mode, food.
 */
public class HumanImpl extends LivingImpl {
    protected final String name;
    private PlayerInventory inventory;
    private Inventory enderChest;
    private InventoryView craftingView;
    private InventoryView openView;
    private ItemStack cursor;
    private final Map<Material, Long> cooldowns = new EnumMap<>(Material.class);
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5.0f;
    private float exhaustion;
    private float attackCooldown = 1.0f;
    private boolean blocking;
    private boolean handRaised;
    private ItemStack itemInUse;
    private final Set<NamespacedKey> recipes = new LinkedHashSet<>();

    public HumanImpl(EntityType type, String name, UUID id, StandInWorld world, Location location) {
        super(type, id, world, location);
        this.name = name;
    }

    @Override
    protected void addAttributes() {
        super.addAttributes();
        attribute(Attribute.GENERIC_ATTACK_DAMAGE, 1.0);
        attribute(Attribute.GENERIC_ATTACK_SPEED, 4.0);
        attribute(Attribute.GENERIC_LUCK, 0.0);
        attribute(Attribute.PLAYER_BLOCK_BREAK_SPEED, 1.0);
        attribute(Attribute.PLAYER_BLOCK_INTERACTION_RANGE, 4.5);
        attribute(Attribute.PLAYER_MINING_EFFICIENCY, 0.0);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getEyeHeight() {
        return 1.62 * sizeFactor();
    }

    @Override
    protected boolean isImmune(DamageCause cause) {
        if (cause != DamageCause.VOID && cause != DamageCause.KILL
                && (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR)) {
            return true;
        }
        return super.isImmune(cause);
    }

    // ---- inventories ----

    public PlayerInventory getInventory() {
        if (inventory == null) {
            inventory = new StandInPlayerInventory((HumanEntity) self);
        }
        return inventory;
    }

    /** A player's equipment is its inventory's armour and hands. */
    @Override
    public EntityEquipment getEquipment() {
        return getInventory() instanceof EntityEquipment equipment ? equipment : super.getEquipment();
    }

    public Inventory getEnderChest() {
        if (enderChest == null) {
            enderChest = Inventories.create((InventoryHolder) self, InventoryType.ENDER_CHEST, 27, "Ender Chest");
        }
        return enderChest;
    }

    public InventoryView getOpenInventory() {
        if (openView != null) {
            return openView;
        }
        if (craftingView == null) {
            Inventory crafting = Inventories.create((InventoryHolder) self, InventoryType.CRAFTING, 5, "Crafting");
            craftingView = new StandInInventoryView((HumanEntity) self, crafting, getInventory(), InventoryType.CRAFTING,
                    "Crafting");
        }
        return craftingView;
    }

    /**
     * Opens the inventory over the player's own (whatever was open is closed first); InventoryOpenEvent
     * decides. Returns the view, or null when the event was cancelled.
     */
    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        InventoryView view = new StandInInventoryView((HumanEntity) self, top, getInventory(), top.getType(),
                Inventories.title(top));
        InventoryOpenEvent event = Entities.call(new InventoryOpenEvent(view));
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        return view;
    }

    /** Closes the open inventory (InventoryCloseEvent); the item on the cursor goes back into the inventory. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        Entities.call(new InventoryCloseEvent(view));
        openView = null;
        ItemStack held = cursor;
        cursor = null;
        if (held != null && !held.getType().isAir()) {
            for (ItemStack left : getInventory().addItem(held).values()) {
                world.dropItemNaturally(getLocation(), left);
            }
        }
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null ? null : item.clone();
    }

    // ---- cooldowns, hands ----

    public int getCooldown(Material material) {
        Long until = cooldowns.get(material);
        if (until == null) {
            return 0;
        }
        long left = until - Entities.now();
        if (left <= 0) {
            cooldowns.remove(material);
            return 0;
        }
        return (int) left;
    }

    /**
     * A count of zero or less simply removes the cooldown here and any material is accepted,
     * whereas CraftBukkit throws IllegalArgumentException for a negative count or a material that
     * is not an item.
     */
    public void setCooldown(Material material, int ticks) {
        if (ticks <= 0) {
            cooldowns.remove(material);
        } else {
            cooldowns.put(material, Entities.now() + ticks);
        }
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /** Blocking takes a hit whose damager is in front, by the horizontal facing (pitch ignored). */
    @Override
    protected boolean blocks(org.bukkit.entity.Entity damager) {
        if (!blocking) {
            return false;
        }
        org.bukkit.util.Vector toSelf = getLocation().toVector().subtract(damager.getLocation().toVector()).setY(0);
        double yaw = Math.toRadians(getLocation().getYaw());
        return toSelf.lengthSquared() > 1.0E-7 && toSelf.normalize().dot(new org.bukkit.util.Vector(-Math.sin(yaw), 0, Math.cos(yaw))) < 0;
    }

    public boolean isHandRaised() {
        return handRaised;
    }

    public ItemStack getItemInUse() {
        return itemInUse;
    }

    /** Starts (item) or stops (null) using an item, as when holding right click; for tests. */
    public void setItemInUse(ItemStack item) {
        this.itemInUse = item;
        this.handRaised = item != null;
    }

    /**
     * Always 1.0 in this stub, since nothing in the class changes the field; the server derives
     * the value from the ticks since the last swing.
     */
    public float getAttackCooldown() {
        return attackCooldown;
    }

    public boolean discoverRecipe(NamespacedKey recipe) {
        return recipes.add(recipe);
    }

    public boolean hasDiscoveredRecipe(NamespacedKey recipe) {
        return recipes.contains(recipe);
    }

    // ---- game mode, food ----

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("GameMode cannot be null");
        }
        this.gameMode = mode;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float value) {
        this.saturation = value;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public void setExhaustion(float value) {
        this.exhaustion = value;
    }
}
