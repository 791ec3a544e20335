/*
 * Reads the gem sockets of a piece of equipment and works out what taking one gem out gives back.
 * sockets decodes each stored slot string of the form type@tier, up to the item's socket count,
 * and keeps only entries with a known type and a tier in range. prepare looks up one socket by its
 * index, clones the equipment with that slot set to "empty" and its lore rebuilt, and returns the
 * outputs together with a level count that depends on the dust grade. The source item passed in is
 * cloned and is never edited.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.util.ArrayList;
import java.util.List;

import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.gems.GemItemFactory;
import draratec.theosis.modules.gems.api.GemType;
import draratec.theosis.modules.gems.registry.GemRegistry;

import org.bukkit.inventory.ItemStack;

final class ArcaneGemExtractionService {
    private final TheosisItemService items;
    private final GemRegistry registry;
    private final GemItemFactory factory;

    /**
     * index is the entry's position in the stored slot list, so indices can skip over empty
     * entries.
     */
    record Socket(int index, GemType type, int tier) {
    }

    /**
     * outputs always starts with the emptied equipment, followed by the gem when the dust grade
     * returns it.
     */
    record Extraction(List<ItemStack> outputs, int levels) {
    }

    ArcaneGemExtractionService(
            TheosisItemService items,
            GemRegistry registry,
            GemItemFactory factory
    ) {
        this.items = items;
        this.registry = registry;
        this.factory = factory;
    }

    boolean hasGems(ItemStack equipment) {
        return !sockets(equipment).isEmpty();
    }

    List<Socket> sockets(ItemStack equipment) {
        // Only a single valid item has sockets; a stack of two or more yields an empty list.
        if (!items.isValid(equipment) || equipment.getAmount() != 1) {
            return List.of();
        }
        List<String> encodedSlots = items.getGemSlots(equipment);
        List<Socket> result = new ArrayList<>();
        // Stops at the smaller of the socket count and the number of stored entries, so entries
        // past the socket count are ignored.
        for (int index = 0; index < Math.min(items.getSockets(equipment), encodedSlots.size()); index += 1) {
            String encoded = encodedSlots.get(index);
            // Skipped entries still use up an index, so the sockets after them keep their
            // positions.
            if (encoded == null || encoded.isBlank() || encoded.equalsIgnoreCase("empty")) {
                continue;
            }
            // The last '@' splits type from tier, so "ruby@3" gives type "ruby" and tier 3, and a
            // plain "ruby" gives tier 1.
            int separator = encoded.lastIndexOf('@');
            String typeId = separator < 0 ? encoded : encoded.substring(0, separator);
            try {
                int tier = separator < 0 ? 1 : Integer.parseInt(encoded.substring(separator + 1));
                GemType type = registry.get(typeId);
                // Unknown types, a tier outside 1 to maxTier, and an unparsable tier all drop the
                // entry without an error.
                if (type != null && tier > 0 && tier <= type.maxTier()) {
                    result.add(new Socket(index, type, tier));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return List.copyOf(result);
    }

    ItemStack gem(String locale, Socket socket) {
        return factory.createGem(locale, socket.type(), socket.tier());
    }

    Extraction prepare(
            String locale,
            ItemStack source,
            int socketIndex,
            ArcaneDecompositionService.DustType dust
    ) {
        if (dust == null) {
            return null;
        }
        // The socket is decoded again from source, so an index that no longer holds a gem returns
        // null.
        Socket socket = sockets(source).stream()
                .filter(value -> value.index() == socketIndex)
                .findFirst()
                .orElse(null);
        if (socket == null) {
            return null;
        }

        ItemStack changedEquipment = source.clone();
        // The index is within this list because a matching socket was decoded from the same
        // entries.
        List<String> slots = new ArrayList<>(items.getGemSlots(source));
        slots.set(socketIndex, "empty");
        items.setGemSlots(changedEquipment, slots);
        items.rebuildLore(changedEquipment, locale, null);

        List<ItemStack> outputs = new ArrayList<>();
        outputs.add(changedEquipment);
        // CRUDE gives back only the emptied equipment; every other grade also returns the gem.
        if (dust != ArcaneDecompositionService.DustType.CRUDE) {
            outputs.add(gem(locale, socket));
        }
        return new Extraction(List.copyOf(outputs), levels(dust));
    }

    static int levels(ArcaneDecompositionService.DustType dust) {
        // Only REFINED is worth 3 levels; every other grade, CRUDE included, gives 0.
        return dust == ArcaneDecompositionService.DustType.REFINED ? 3 : 0;
    }
}
