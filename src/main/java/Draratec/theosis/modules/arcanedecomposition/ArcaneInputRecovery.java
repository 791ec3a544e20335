/*
 * Keeps a per-player list of items in a file named after the player's UUID, so they can be handed
 * back later. save appends clones to whatever is already stored. restore puts the stored items
 * into the player's inventory, writes back only what did not fit, and puts the inventory back as
 * it was if that write fails. Both public methods are synchronized, so on one instance a
 * read-then-write of a file is not interleaved with another.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class ArcaneInputRecovery {
    private final Path directory;

    ArcaneInputRecovery(Path dataDirectory) {
        this.directory = dataDirectory;
    }

    synchronized void save(UUID ownerId, List<ItemStack> inputs) throws Exception {
        // An empty list returns before any file is read or written.
        if (inputs.isEmpty()) {
            return;
        }
        // New inputs are added after the stored ones instead of replacing them.
        List<ItemStack> saved = read(ownerId);
        for (ItemStack input : inputs) {
            saved.add(input.clone());
        }
        write(ownerId, saved);
    }

    synchronized boolean restore(Player player) throws Exception {
        List<ItemStack> saved = read(player.getUniqueId());
        if (saved.isEmpty()) {
            return false;
        }
        // Snapshot of cloned contents taken before any item is added, so a failed write can put
        // the inventory back.
        ItemStack[] originalContents = Arrays.stream(player.getInventory().getContents())
                .map(item -> item == null ? null : item.clone())
                .toArray(ItemStack[]::new);
        List<ItemStack> remaining = new ArrayList<>();
        try {
            for (ItemStack item : saved) {
                // addItem returns the part that did not fit, and those leftovers are collected.
                remaining.addAll(player.getInventory().addItem(item.clone()).values());
            }
            // The record is rewritten with only the leftovers, or as an empty list when everything
            // fitted.
            write(player.getUniqueId(), remaining);
        } catch (Exception exception) {
            player.getInventory().setContents(originalContents);
            throw exception;
        }
        // True when any amount was delivered: 10 stored with 4 left over gives true, and 10 left
        // over gives false.
        return remaining.stream().mapToInt(ItemStack::getAmount).sum()
                < saved.stream().mapToInt(ItemStack::getAmount).sum();
    }

    private List<ItemStack> read(UUID ownerId) throws Exception {
        List<ItemStack> items = new ArrayList<>();
        Path file = directory.resolve(ownerId + ".yml");
        // A missing file counts as an empty record.
        if (!Files.exists(file)) {
            return items;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        // A malformed record throws instead of reading as empty, so save stops before it can write
        // over the file.
        if (!yaml.isList("inputs")) {
            throw new IllegalStateException("Invalid recovery record");
        }
        for (Object value : yaml.getList("inputs", List.of())) {
            if (value instanceof ItemStack item) {
                items.add(item);
            } else {
                throw new IllegalStateException("Invalid recovery item");
            }
        }
        return items;
    }

    private void write(UUID ownerId, List<ItemStack> items) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("inputs", items);
        ArcaneStationStore.writeYaml(directory.resolve(ownerId + ".yml"), yaml);
    }
}
