/*
 * Holds, for each entity type, the variant entries registered for it in registration order. roll
 * makes one independent draw per entry and returns the first handler whose draw falls below its
 * chance. With two entries of 0.5, the first wins half the time, the second a quarter of the time,
 * and neither a quarter of the time.
 */
package Draratec.theosis.variants;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.bukkit.entity.EntityType;

public final class VariantRegistry {
    public record Entry(double chance, VariantHandler handler) {}

    private final Map<EntityType, List<Entry>> byType = new EnumMap<>(EntityType.class);
    private final Random rng = new Random();

    public void register(EntityType type, double chance, VariantHandler handler) {
        // Entries are appended in order, and registering the same handler twice adds a second
        // entry.
        byType.computeIfAbsent(type, k -> new ArrayList<>()).add(new Entry(chance, handler));
    }

    public Optional<VariantHandler> roll(EntityType type) {
        List<Entry> list = byType.get(type);
        // Types with no registrations never get a variant.
        if (list == null || list.isEmpty()) return Optional.empty();
        for (Entry e : list) {
            if (rng.nextDouble() < e.chance()) return Optional.of(e.handler());
        }
        return Optional.empty();
    }
}
