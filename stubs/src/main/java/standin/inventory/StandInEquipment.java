// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A non-player entity's equipment: one stack per slot and a drop chance per slot. As on the real
 * server the getters return copies (air with amount 0 for an empty slot) and the setters store
 * copies. Drop chances start at 0.085 for mobs and 1 for other living entities (armor stands).
 */
public class StandInEquipment implements EntityEquipment {
    private static final float MOB_DROP_CHANCE = 0.085F;

    private final LivingEntity owner;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    public StandInEquipment(LivingEntity owner) {
        this.owner = owner;
        float start = owner instanceof Mob ? MOB_DROP_CHANCE : 1.0F;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            dropChances.put(slot, start);
        }
    }

    public LivingEntity getHolder() {
        return owner;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        Objects.requireNonNull(slot, "slot must not be null");
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            items.remove(slot);
        } else {
            items.put(slot, item.clone());
        }
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack stack = items.get(Objects.requireNonNull(slot, "slot must not be null"));
        return stack == null ? new ItemStack(Material.AIR, 0) : stack.clone();
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(EquipmentSlot.HEAD);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(EquipmentSlot.HEAD, helmet);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(EquipmentSlot.CHEST);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(EquipmentSlot.CHEST, chestplate);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(EquipmentSlot.LEGS);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(EquipmentSlot.LEGS, leggings);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(EquipmentSlot.FEET);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(EquipmentSlot.FEET, boots);
    }

    /** Boots, leggings, chestplate, helmet. */
    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getBoots(), getLeggings(), getChestplate(), getHelmet()};
    }

    /** Boots, leggings, chestplate, helmet; a shorter array empties the remaining armor slots. */
    public void setArmorContents(ItemStack[] items) {
        if (items.length > 4) {
            throw new IllegalArgumentException("Invalid armor size (" + items.length + "); expected 4 or less");
        }
        EquipmentSlot[] order = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        for (int i = 0; i < order.length; i++) {
            setItem(order[i], i < items.length ? items[i] : null);
        }
    }

    public void clear() {
        items.clear();
    }

    public float getDropChance(EquipmentSlot slot) {
        return dropChances.get(Objects.requireNonNull(slot, "slot must not be null"));
    }

    /**
     * This stub stores the chance for any living owner, mob or not, whereas the real server
     * refuses to set a drop chance on an entity that is not a mob.
     */
    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(Objects.requireNonNull(slot, "slot must not be null"), chance);
    }

    @Override
    public void setItemInMainHandDropChance(float chance) {
        setDropChance(EquipmentSlot.HAND, chance);
    }

    @Override
    public void setItemInOffHandDropChance(float chance) {
        setDropChance(EquipmentSlot.OFF_HAND, chance);
    }

    @Override
    public void setHelmetDropChance(float chance) {
        setDropChance(EquipmentSlot.HEAD, chance);
    }

    @Override
    public void setChestplateDropChance(float chance) {
        setDropChance(EquipmentSlot.CHEST, chance);
    }

    @Override
    public void setLeggingsDropChance(float chance) {
        setDropChance(EquipmentSlot.LEGS, chance);
    }

    @Override
    public void setBootsDropChance(float chance) {
        setDropChance(EquipmentSlot.FEET, chance);
    }

    @Override
    public String toString() {
        return "StandInEquipment{" + items + ", dropChances=" + dropChances + "}";
    }
}
