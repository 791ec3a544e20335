package draratec.theosis.modules.structures;

import java.util.Collection;
import java.util.Set;

/**
 * Tracks which vanilla chest-like containers belonged to the generated site before Theosis placed
 * its loot. Those pre-existing containers are environment features and must never be mutated.
 */
public final class StructureContainerOwnership {
    private StructureContainerOwnership() {}

    public record Position(int x, int y, int z) {}

    public static Set<Position> snapshot(Collection<Position> positions) {
        // Always returns an immutable set, so later changes to the source collection do not affect
        // the snapshot.
        if (positions == null || positions.isEmpty()) return Set.of();
        return Set.copyOf(positions);
    }

    public static boolean canFill(Set<Position> preexistingContainers, int x, int y, int z) {
        // A null set means no snapshot was taken, so every position is fillable.
        return preexistingContainers == null || !preexistingContainers.contains(new Position(x, y, z));
    }
}
