// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A material, an amount and an optional meta; stored in YAML and Bukkit object streams through serialize(). */
public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    /** A copy of the stack: same type and amount, a copy of its meta. */
    public ItemStack(ItemStack stack) {
        this(Objects.requireNonNull(stack, "Cannot copy null stack").getType(), stack.getAmount());
        if (stack.meta != null) {
            this.meta = stack.meta.clone();
        }
    }

    /** An empty stack (air, amount 0). */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    /** True for air or an amount below 1. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        if (meta != null) {
            meta = Bukkit.getItemFactory().asMetaFor(meta, type);
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The meta's max stack size when it sets one, else the material's. */
    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !Bukkit.getItemFactory().equals(meta, null);
    }

    /** A copy of this stack's meta, or a fresh one for its type (null for air). */
    public ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    /** Stores a copy of the meta (as the kind this type uses); false when the meta does not fit this stack's type. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!Bukkit.getItemFactory().isApplicable(itemMeta, type)) {
            return false;
        }
        ItemMeta converted = Bukkit.getItemFactory().asMetaFor(itemMeta, type);
        meta = converted == itemMeta ? itemMeta.clone() : converted;
        return true;
    }

    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        return stack == this || (type == stack.type && Bukkit.getItemFactory().equals(meta, stack.meta));
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public boolean containsEnchantment(Enchantment ench) {
        return meta != null && meta.hasEnchant(ench);
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    /** Adds the enchantment within its level range to an item it can enchant, else throws IllegalArgumentException. */
    public void addEnchantment(Enchantment ench, int level) {
        Objects.requireNonNull(ench, "Enchantment cannot be null");
        if (level < 1 || level > ench.getMaxLevel()) {
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level
                    + ", bounds are 1 to " + ench.getMaxLevel() + ")");
        }
        if (!ench.canEnchantItem(this)) {
            throw new IllegalArgumentException("Specified enchantment cannot be applied to this itemstack");
        }
        addUnsafeEnchantment(ench, level);
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        ItemMeta target = meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta;
        if (target != null) {
            target.addEnchant(ench, level, true);
            meta = target;
        }
    }

    public void addUnsafeEnchantments(Map<Enchantment, Integer> enchantments) {
        enchantments.forEach(this::addUnsafeEnchantment);
    }

    /** Removes the enchantment and returns the level it had (0 when absent). */
    public int removeEnchantment(Enchantment ench) {
        int level = getEnchantmentLevel(ench);
        if (level > 0 && meta != null) {
            meta.removeEnchant(ench);
        }
        return level;
    }

    @Deprecated
    public String getI18NDisplayName() {
        return Bukkit.getItemFactory().getI18NDisplayName(this);
    }

    /** Type name, amount (when not 1) and meta (when set). */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());
        if (amount != 1) {
            result.put("amount", amount);
        }
        if (hasItemMeta()) {
            result.put("meta", meta);
        }
        return result;
    }

    /** Reverses serialize(); the meta may also be given as a map holding its "==" class alias. */
    public static ItemStack deserialize(Map<String, Object> args) {
        Object typeName = args.get("type");
        if (!(typeName instanceof String name)) {
            throw new IllegalArgumentException("Missing item type: " + typeName);
        }
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown item type: " + name);
        }
        Object count = args.get("amount");
        ItemStack result = new ItemStack(material, count instanceof Number n ? n.intValue() : 1);
        Object itemMeta = args.get("meta");
        if (itemMeta instanceof Map<?, ?> map && map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
            Map<String, Object> typed = new LinkedHashMap<>();
            map.forEach((k, v) -> typed.put(String.valueOf(k), v));
            itemMeta = ConfigurationSerialization.deserializeObject(typed);
            if (itemMeta == null) {
                throw new IllegalArgumentException("Could not restore the meta of a " + material + " stack");
            }
        }
        if (itemMeta instanceof ItemMeta m) {
            if (!result.setItemMeta(m)) {
                throw new IllegalArgumentException("Meta " + m + " does not fit " + material);
            }
        } else if (itemMeta != null) {
            throw new IllegalArgumentException("Not an item meta: " + itemMeta);
        }
        return result;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) {
                copy.meta = meta.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 31 * type.hashCode() + amount;
        return 31 * hash + (hasItemMeta() ? meta.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
