// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

/**
 * One attribute of one entity: a base value and modifiers keyed by their key. The value is computed
 * as the game does: base plus all ADD_NUMBER amounts, times (1 + the sum of ADD_SCALAR amounts), times
 * (1 + amount) for each MULTIPLY_SCALAR_1, clamped to the attribute's range.
 */
public final class AttributeImpl implements AttributeInstance {
    private static final Map<Attribute, double[]> RANGES = new EnumMap<>(Attribute.class);

    static {
        RANGES.put(Attribute.GENERIC_ARMOR, new double[] {0, 30});
        RANGES.put(Attribute.GENERIC_ARMOR_TOUGHNESS, new double[] {0, 20});
        RANGES.put(Attribute.GENERIC_ATTACK_DAMAGE, new double[] {0, 2048});
        RANGES.put(Attribute.GENERIC_ATTACK_SPEED, new double[] {0, 1024});
        RANGES.put(Attribute.GENERIC_FOLLOW_RANGE, new double[] {0, 2048});
        RANGES.put(Attribute.GENERIC_KNOCKBACK_RESISTANCE, new double[] {0, 1});
        RANGES.put(Attribute.GENERIC_LUCK, new double[] {-1024, 1024});
        RANGES.put(Attribute.GENERIC_MAX_ABSORPTION, new double[] {0, 2048});
        RANGES.put(Attribute.GENERIC_MAX_HEALTH, new double[] {1, 1024});
        RANGES.put(Attribute.GENERIC_MOVEMENT_SPEED, new double[] {0, 1024});
        RANGES.put(Attribute.GENERIC_SCALE, new double[] {0.0625, 16});
        RANGES.put(Attribute.GENERIC_STEP_HEIGHT, new double[] {0, 10});
        RANGES.put(Attribute.PLAYER_BLOCK_BREAK_SPEED, new double[] {0, 1024});
        RANGES.put(Attribute.PLAYER_BLOCK_INTERACTION_RANGE, new double[] {0, 64});
        RANGES.put(Attribute.PLAYER_MINING_EFFICIENCY, new double[] {0, 1024});
    }

    private final Attribute attribute;
    private final double defaultValue;
    private double baseValue;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeImpl(Attribute attribute, double defaultValue) {
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.baseValue = defaultValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    @Override
    public double getBaseValue() {
        return baseValue;
    }

    @Override
    public void setBaseValue(double value) {
        this.baseValue = value;
    }

    @Override
    public Collection<AttributeModifier> getModifiers() {
        return new ArrayList<>(modifiers.values());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (modifier == null) {
            throw new IllegalArgumentException("modifier");
        }
        if (modifiers.containsKey(modifier.getKey())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.getKey(), modifier);
    }

    @Override
    public void addTransientModifier(AttributeModifier modifier) {
        // Transient and ordinary modifiers are kept alike here, whereas Paper leaves transient
        // ones out of the entity's saved data.
        addModifier(modifier);
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        if (modifier == null) {
            throw new IllegalArgumentException("modifier");
        }
        modifiers.remove(modifier.getKey());
    }

    @Override
    @Deprecated
    public void removeModifier(UUID uuid) {
        modifiers.values().removeIf(modifier -> modifier.getUniqueId().equals(uuid));
    }

    public void removeModifier(NamespacedKey key) {
        modifiers.remove(key);
    }

    @Override
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.getOperation() == AttributeModifier.Operation.ADD_NUMBER) {
                value += modifier.getAmount();
            }
        }
        double scalar = 1.0;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.getOperation() == AttributeModifier.Operation.ADD_SCALAR) {
                scalar += modifier.getAmount();
            }
        }
        value *= scalar;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) {
                value *= 1.0 + modifier.getAmount();
            }
        }
        // An attribute missing from RANGES comes back unclamped here, whereas the server clamps
        // every attribute to its own range.
        double[] range = RANGES.get(attribute);
        return range == null ? value : Math.max(range[0], Math.min(range[1], value));
    }

    @Override
    public String toString() {
        return "AttributeInstance{" + attribute + ", base=" + baseValue + ", modifiers=" + modifiers.size() + "}";
    }
}
