// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory, laid out as on the real server: slots 0-8 the hotbar, 9-35 the rest of the
 * storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 the off hand. addItem and the searches
 * use the 36 storage slots. It is also the player's EntityEquipment. The hand getters never return
 * null (an empty hand is air with amount 0); a filled hand returns the stored stack itself.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment {
    public static final int BOOTS = 36;
    public static final int LEGGINGS = 37;
    public static final int CHESTPLATE = 38;
    public static final int HELMET = 39;
    public static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldItemSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, null);
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    // ---- armor and extra slots ----

    /** Boots, leggings, chestplate, helmet (null for empty slots). */
    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET)};
    }

    /** Boots, leggings, chestplate, helmet; a shorter array empties the remaining armor slots. */
    public void setArmorContents(ItemStack[] items) {
        if (items.length > 4) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected 4 or less");
        }
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(HELMET, helmet);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(CHESTPLATE, chestplate);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(LEGGINGS, leggings);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(BOOTS, boots);
    }

    // ---- hands ----

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldItemSlot));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    /** The slot's stack: the hands never null, armor slots null when empty (as their getters). */
    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return switch (Objects.requireNonNull(slot, "slot must not be null")) {
            case HAND -> getItemInMainHand();
            case OFF_HAND -> getItemInOffHand();
            case FEET -> getBoots();
            case LEGS -> getLeggings();
            case CHEST -> getChestplate();
            case HEAD -> getHelmet();
            case BODY -> throw new IllegalArgumentException("BODY is not valid for players");
        };
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        switch (Objects.requireNonNull(slot, "slot must not be null")) {
            case HAND -> setItemInMainHand(item);
            case OFF_HAND -> setItemInOffHand(item);
            case FEET -> setBoots(item);
            case LEGS -> setLeggings(item);
            case CHEST -> setChestplate(item);
            case HEAD -> setHelmet(item);
            case BODY -> throw new IllegalArgumentException("BODY is not valid for players");
        }
    }

    // ---- EntityEquipment: players always drop everything, so drop chances cannot be set ----

    @Override
    public void setItemInMainHandDropChance(float chance) {
        throw new UnsupportedOperationException("Cannot set drop chance for PlayerInventory");
    }

    @Override
    public void setItemInOffHandDropChance(float chance) {
        throw new UnsupportedOperationException("Cannot set drop chance for PlayerInventory");
    }

    @Override
    public void setHelmetDropChance(float chance) {
        throw new UnsupportedOperationException("Cannot set drop chance for PlayerInventory");
    }

    @Override
    public void setChestplateDropChance(float chance) {
        throw new UnsupportedOperationException("Cannot set drop chance for PlayerInventory");
    }

    @Override
    public void setLeggingsDropChance(float chance) {
        throw new UnsupportedOperationException("Cannot set drop chance for PlayerInventory");
    }

    @Override
    public void setBootsDropChance(float chance) {
        throw new UnsupportedOperationException("Cannot set drop chance for PlayerInventory");
    }

    static ItemStack orAir(ItemStack stack) {
        return stack == null ? new ItemStack(Material.AIR, 0) : stack;
    }
}
