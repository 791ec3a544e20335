/*
 * Saves station state per block in a YAML file named after the world UID and block coordinates. A
 * State is eight item slots plus an optional Pending operation. read returns null when there is no
 * file and throws IOException on a wrong version or a malformed section, while write stores the
 * same keys that read expects. writeYaml writes to a temporary file, forces it to disk, then moves
 * it over the target in one step, and ArcaneInputRecovery reuses it for its own records. copy and
 * insert work on new arrays and leave the arrays passed in unchanged.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

final class ArcaneStationStore {
    /**
     * Fixed slot count used by read, write, copy and insert alike.
     */
    static final int CAPACITY = 8;

    record Pending(
            UUID id,
            List<ItemStack> outputs,
            int tier,
            int amount,
            long ticks,
            long readyAt
    ) {
    }

    /**
     * items has CAPACITY entries, where null means an empty slot.
     */
    record State(ItemStack[] items, Pending pending) {
    }

    private final Path directory;

    ArcaneStationStore(Path directory) {
        this.directory = directory;
    }

    State read(Location anchor) throws Exception {
        Path file = path(anchor);
        if (!Files.exists(file)) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        // A missing version reads as -1 and is rejected like any version other than 1.
        if (yaml.getInt("version", -1) != 1) {
            throw new IOException("Unsupported station record");
        }
        // An absent items section is allowed and leaves every slot null.
        if (yaml.contains("items") && !yaml.isConfigurationSection("items")) {
            throw new IOException("Invalid station contents");
        }

        ItemStack[] items = new ItemStack[CAPACITY];
        for (int slot = 0; slot < CAPACITY; slot += 1) {
            Object value = yaml.get("items." + slot);
            if (value != null && !(value instanceof ItemStack)) {
                throw new IOException("Invalid stored item " + slot);
            }
            items[slot] = (ItemStack) value;
        }
        Pending pending = null;
        // A pending section without an id is an error; with no pending section, pending stays
        // null.
        if (yaml.contains("pending") && !yaml.contains("pending.id")) {
            throw new IOException("Incomplete pending operation");
        }
        if (yaml.contains("pending.id")) {
            List<ItemStack> outputs = new ArrayList<>();
            for (Object value : yaml.getList("pending.outputs", List.of())) {
                // Each output must be a non-air stack with at least one item, and an empty list is
                // also rejected.
                if (!(value instanceof ItemStack item) || item.getType().isAir()
                        || item.getAmount() < 1) {
                    throw new IOException("Invalid pending output");
                }
                outputs.add(item);
            }
            if (outputs.isEmpty()) {
                throw new IOException("Empty pending output");
            }
            pending = new Pending(
                    UUID.fromString(yaml.getString("pending.id")),
                    List.copyOf(outputs),
                    yaml.getInt("pending.tier"),
                    yaml.getInt("pending.amount"),
                    yaml.getLong("pending.ticks"),
                    yaml.getLong("pending.ready_at")
            );
        }
        return new State(items, pending);
    }

    void write(Location anchor, State state) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", 1);
        for (int slot = 0; slot < CAPACITY; slot += 1) {
            // Setting null removes the key, so read gives back null for that slot.
            yaml.set("items." + slot, state.items()[slot]);
        }
        Pending pending = state.pending();
        // With no pending operation the section is left out, and read then returns null for it.
        if (pending != null) {
            yaml.set("pending.id", pending.id().toString());
            yaml.set("pending.outputs", pending.outputs());
            yaml.set("pending.tier", pending.tier());
            yaml.set("pending.amount", pending.amount());
            yaml.set("pending.ticks", pending.ticks());
            yaml.set("pending.ready_at", pending.readyAt());
        }
        writeYaml(path(anchor), yaml);
    }

    static void writeYaml(Path destination, YamlConfiguration yaml) throws IOException {
        Files.createDirectories(destination.getParent());
        // The temporary file sits in the target's directory, so the move stays on one file system
        // as ATOMIC_MOVE needs.
        Path temporary = Files.createTempFile(destination.getParent(), "arcane-", ".tmp");
        try {
            try (FileChannel file = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                ByteBuffer bytes = StandardCharsets.UTF_8.encode(yaml.saveToString());
                while (bytes.hasRemaining()) {
                    file.write(bytes);
                }
                // Data and metadata are forced to disk before the rename, so the file that
                // replaces the target is complete.
                file.force(true);
            }
            // Readers see either the old file or the new one, never a half-written file.
            Files.move(
                    temporary,
                    destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(temporary);
        }
    }

    private Path path(Location anchor) {
        // A block at 10, 64, -3 maps to the world UID followed by "_10_64_-3.yml".
        return directory.resolve(
                anchor.getWorld().getUID()
                        + "_"
                        + anchor.getBlockX()
                        + "_"
                        + anchor.getBlockY()
                        + "_"
                        + anchor.getBlockZ()
                        + ".yml"
        );
    }

    /**
     * The result always has CAPACITY entries: null input gives all empty slots, longer input is
     * cut off, shorter input is padded with null, and each item is cloned.
     */
    static ItemStack[] copy(ItemStack[] items) {
        ItemStack[] result = new ItemStack[CAPACITY];
        if (items == null) {
            return result;
        }
        for (int slot = 0; slot < Math.min(CAPACITY, items.length); slot += 1) {
            result[slot] = items[slot] == null ? null : items[slot].clone();
        }
        return result;
    }

    /**
     * Returns a new array with every output placed, or null when any output does not fully fit;
     * the array passed in is never changed.
     */
    static ItemStack[] insert(ItemStack[] items, List<ItemStack> outputs) {
        ItemStack[] result = copy(items);
        for (ItemStack output : outputs) {
            int remaining = output.getAmount();
            // Matching stacks fill first, then empty slots, up to the output's own stack size: 60
            // of a 64-stack plus 10 more puts 4 there and 6 into the first empty slot.
            for (int pass = 0; pass < 2 && remaining > 0; pass += 1) {
                for (int slot = 0; slot < CAPACITY && remaining > 0; slot += 1) {
                    ItemStack current = result[slot];
                    boolean empty = current == null || current.getType().isAir();
                    if (pass == 0 && (empty || !current.isSimilar(output))) {
                        continue;
                    }
                    if (pass == 1 && !empty) {
                        continue;
                    }
                    int existing = empty ? 0 : current.getAmount();
                    int moved = Math.min(
                            remaining,
                            Math.max(0, output.getMaxStackSize() - existing)
                    );
                    if (moved == 0) {
                        continue;
                    }
                    ItemStack next = output.clone();
                    next.setAmount(existing + moved);
                    result[slot] = next;
                    remaining -= moved;
                }
            }
            // One output that does not fit makes the whole insert fail, even if earlier outputs
            // were placed in the working copy.
            if (remaining > 0) {
                return null;
            }
        }
        return result;
    }
}
