/*
 * Builds and animates item display models for an enchant library barrel and its chiseled
 * bookshelves, through the OptionalStationVisuals base. refresh() removes the model unless the
 * barrel is a library, each shelf's chunk is loaded, the structure is valid and every shelf is
 * still a chiseled bookshelf. Otherwise it shows a core, two book covers, a page and one model per
 * shelf. animate() re-poses the cover and page displays on each tick.
 */
package draratec.theosis.modules.enchantlibrary;

import java.util.ArrayList;
import java.util.List;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.util.OptionalStationVisuals;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.ChiseledBookshelf;
import org.bukkit.entity.ItemDisplay;

final class EnchantLibraryVisuals extends OptionalStationVisuals {
    private final EnchantLibraryService service;

    EnchantLibraryVisuals(TheosisPlugin plugin, EnchantLibraryService service) {
        super(plugin);
        this.service = service;
    }

    @Override
    protected boolean spansChunkBorders() { return true; }

    @Override
    protected void refresh(Block barrel) {
        if (!service.isLibraryBlock(barrel)) { remove(barrel.getLocation()); return; }
        List<Block> shelves = service.structureShelves(barrel);
        // Shifting a block coordinate right by 4 gives its chunk coordinate: x = 37 is chunk 2, x
        // = -1 is chunk -1.
        if (shelves.stream().anyMatch(s -> !s.getWorld().isChunkLoaded(s.getX() >> 4, s.getZ() >> 4))
                || !service.isStructureValid(barrel)
                || shelves.stream().anyMatch(s -> !(s.getBlockData() instanceof ChiseledBookshelf))) {
            remove(barrel.getLocation()); return;
        }
        // animate() poses displays 1, 2 and 3 as left cover, right cover and page, matching the
        // order the parts are added here.
        List<Part> parts = new ArrayList<>();
        parts.add(new Part(origin(barrel), 735001, "theosis:arcane_library/core",
                modelPose(0, 0, 0, 0, 1), false));
        parts.add(new Part(origin(barrel), 735002, "theosis:arcane_library/book_left",
                EnchantLibraryAnimation.cover(0, false), true));
        parts.add(new Part(origin(barrel), 735003, "theosis:arcane_library/book_right",
                EnchantLibraryAnimation.cover(0, true), true));
        parts.add(new Part(origin(barrel), 735004, "theosis:arcane_library/page",
                EnchantLibraryAnimation.page(0), true));
        // Each shelf's model id and name follow its occupancy mask: slots 0 and 2 filled give mask
        // 5, id 735105 and shelf_5.
        for (Block shelf : shelves) {
            int mask = occupiedMask((ChiseledBookshelf) shelf.getBlockData());
            parts.add(new Part(origin(shelf), 735100 + mask, "theosis:arcane_library/shelf_" + mask,
                    modelPose(0, 0, 0, 0, 1), false));
        }
        show(barrel, parts, true);
    }

    @Override
    protected void animate(Location root, List<ItemDisplay> displays, int tick) {
        pose(displays.get(1), EnchantLibraryAnimation.cover(tick, false));
        pose(displays.get(2), EnchantLibraryAnimation.cover(tick, true));
        pose(displays.get(3), EnchantLibraryAnimation.page(tick));
    }

    /** Bit i set = inventory slot i occupied (chiseled bookshelf slot order). */
    static int occupiedMask(ChiseledBookshelf shelf) {
        int mask = 0;
        // Six slots, so the mask ranges from 0 to 63.
        for (int i = 0; i < 6; i++) if (shelf.isSlotOccupied(i)) mask |= 1 << i;
        return mask;
    }
}
