// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import org.bukkit.NamespacedKey;
import org.bukkit.loot.LootTable;

/** A loot table known only by its key (the stand-in rolls no loot); equal when the keys are equal. */
public final class StandInLootTable implements LootTable {
    private final NamespacedKey key;

    public StandInLootTable(NamespacedKey key) {
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInLootTable other && other.key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "LootTable{" + key + "}";
    }
}
