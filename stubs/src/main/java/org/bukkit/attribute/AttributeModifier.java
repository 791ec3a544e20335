// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.attribute;

import java.util.Objects;
import java.util.UUID;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;

/**
 * Exposes no getter for slot, unlike Bukkit's AttributeModifier, which offers getSlotGroup.
 */
public class AttributeModifier implements Keyed {
    private final NamespacedKey key;
    private final String name;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    @Deprecated
    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this(uuid, name, amount, operation, null);
    }

    @Deprecated
    public AttributeModifier(UUID uuid, String name, double amount, Operation operation, EquipmentSlot slot) {
        this(NamespacedKey.minecraft(Objects.requireNonNull(uuid, "UUID cannot be null").toString()), name, amount, operation,
                slot == null ? EquipmentSlotGroup.ANY : slot.getGroup());
    }

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this(key, key == null ? null : key.getKey(), amount, operation, slot);
    }

    private AttributeModifier(NamespacedKey key, String name, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = Objects.requireNonNull(key, "Key cannot be null");
        this.name = name == null ? key.getKey() : name;
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "Operation cannot be null");
        this.slot = slot == null ? EquipmentSlotGroup.ANY : slot;
    }

    @Deprecated
    public UUID getUniqueId() {
        try {
            return UUID.fromString(key.getKey());
        } catch (IllegalArgumentException notUuid) {
            return UUID.nameUUIDFromBytes(key.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AttributeModifier that)) return false;
        return key.equals(that.key) && Double.compare(amount, that.amount) == 0
                && operation == that.operation && slot.equals(that.slot);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation, slot);
    }

    @Override
    public String toString() {
        return "AttributeModifier{key=" + key + ", name=" + name + ", operation=" + operation
                + ", amount=" + amount + ", slot=" + slot + "}";
    }

    public enum Operation {
        ADD_NUMBER,
        ADD_SCALAR,
        MULTIPLY_SCALAR_1
    }
}
