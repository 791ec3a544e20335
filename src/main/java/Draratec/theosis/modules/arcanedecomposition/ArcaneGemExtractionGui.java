/*
 * Builds and redraws a 54-slot chest view for taking one gem out of a single piece of equipment.
 * Each view carries a Holder that keeps the anchor location, the chosen socket, the current page
 * and the sockets decoded on the last redraw. create fills every slot with gray panes, puts the
 * equipment in slot 13 and empties the dust slot 31, then calls refresh. refresh re-reads the
 * sockets from whatever now sits in slot 13 and redraws the gem row, the info item, the confirm
 * button and the arrows, so changes to selected or page appear only after refresh is called again.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import draratec.theosis.config.LangService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class ArcaneGemExtractionGui {
    /**
     * Slot indices in the 54-slot grid; FIRST_GEM to END_GEM is a half-open range, so slots 18 to
     * 26 form one row of nine, which is one page of sockets.
     */
    static final int EQUIPMENT = 13, DUST = 31, FIRST_GEM = 18, END_GEM = 27;
    /**
     * Bottom-row controls, with CONFIRM in the middle of the row.
     */
    static final int BACK = 45, PREVIOUS = 48, CONFIRM = 49, NEXT = 50;

    /**
     * Marks an inventory as this view and keeps its per-view state; sockets is replaced on every
     * refresh.
     */
    static final class Holder implements InventoryHolder {
        final Location anchor;
        Inventory inventory;
        /**
         * Holds a Socket.index(), the socket's position in the equipment's slot list, not a grid
         * slot or list position; -1 means nothing is chosen.
         */
        int selected = -1;
        int page;
        List<ArcaneGemExtractionService.Socket> sockets = List.of();

        Holder(Location anchor) {
            // Cloned because a Bukkit Location is mutable, so later changes to the caller's object
            // do not move this anchor.
            this.anchor = anchor.clone();
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    static Inventory create(
            Player player,
            Location anchor,
            ItemStack equipment,
            LangService lang,
            ArcaneGemExtractionService extraction,
            ArcaneDecompositionService service
    ) {
        Holder holder = new Holder(anchor);
        String title = lang.tr(player, "arcane_decomposition.extraction.title");
        // Titles longer than 32 characters are cut, so a 40-character translation keeps only its
        // first 32.
        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                title.length() > 32 ? title.substring(0, 32) : title
        );
        // Must be set before refresh, which reads the grid back through holder.inventory.
        holder.inventory = inventory;
        for (int slot = 0; slot < inventory.getSize(); slot += 1) {
            inventory.setItem(
                    slot,
                    ArcaneDecompositionGui.named(
                            Material.GRAY_STAINED_GLASS_PANE,
                            " ",
                            null
                    )
            );
        }
        inventory.setItem(EQUIPMENT, equipment);
        // Cleared after the pane fill so the dust slot starts empty rather than holding filler.
        inventory.setItem(DUST, null);
        refresh(player, holder, lang, extraction, service);
        return inventory;
    }

    static void refresh(
            Player player,
            Holder holder,
            LangService lang,
            ArcaneGemExtractionService extraction,
            ArcaneDecompositionService service
    ) {
        Inventory inventory = holder.inventory;
        // Sockets are decoded from the live item in slot 13, so the list follows any change to
        // that item.
        holder.sockets = extraction.sockets(inventory.getItem(EQUIPMENT));
        // Clamps the page to the range 0 to the last page, (size - 1) / 9. With 10 sockets the
        // last page is 1, so page 5 becomes 1; with 0 sockets Java's truncating division gives -1
        // / 9 = 0.
        holder.page = Math.max(
                0,
                Math.min(
                        holder.page,
                        Math.max(0, (holder.sockets.size() - 1) / 9)
                )
        );
        for (int slot = FIRST_GEM; slot < END_GEM; slot += 1) {
            // Maps a grid slot to a list position, so on page 1 slot 20 shows socket 9 + 2 = 11.
            int socketIndex = holder.page * 9 + slot - FIRST_GEM;
            ItemStack item = ArcaneDecompositionGui.named(
                    Material.GRAY_STAINED_GLASS_PANE,
                    " ",
                    null
            );
            // Grid slots past the end of the list keep the filler pane.
            if (socketIndex < holder.sockets.size()) {
                ArcaneGemExtractionService.Socket socket = holder.sockets.get(socketIndex);
                item = extraction.gem(player.getLocale(), socket);
                ItemMeta meta = item.getItemMeta();
                // Existing lore is copied into a new list so lines can be appended to it.
                List<String> lore = meta.hasLore()
                        ? new ArrayList<>(meta.getLore())
                        : new ArrayList<>();
                lore.add(
                        lang.tr(player, "arcane_decomposition.extraction.socket")
                                .replace("{slot}", String.valueOf(socket.index() + 1))
                );
                lore.add(
                        lang.tr(
                                player,
                                "arcane_decomposition.extraction."
                                        + (holder.selected == socket.index()
                                        ? "selected"
                                        : "select")
                        )
                );
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            inventory.setItem(slot, item);
        }
        // Null means the DUST slot holds nothing the service recognises as dust.
        ArcaneDecompositionService.DustType dust =
                service.arcaneDustType(inventory.getItem(DUST));
        List<String> details = new ArrayList<>();
        // The first line names the dust grade by its lower-cased enum name, so REFINED uses the
        // key ending in "refined"; with no dust it asks for dust instead.
        details.add(
                lang.tr(
                        player,
                        "arcane_decomposition.extraction."
                                + (dust == null
                                ? "need_dust"
                                : dust.name().toLowerCase(Locale.ROOT))
                )
        );
        if (dust != null) {
            // Ticks divided by 20.0 give seconds, so 100 ticks are shown as 5.0.
            details.add(
                    lang.tr(player, "arcane_decomposition.extraction.duration")
                            .replace(
                                    "{seconds}",
                                    String.valueOf(service.extractionTicks(dust) / 20.0D)
                            )
            );
        }
        if (holder.selected < 0) {
            details.add(lang.tr(player, "arcane_decomposition.extraction.select"));
        }
        inventory.setItem(
                4,
                ArcaneDecompositionGui.named(
                        Material.RESPAWN_ANCHOR,
                        lang.tr(player, "arcane_decomposition.extraction.title"),
                        List.of(
                                lang.tr(
                                        player,
                                        "arcane_decomposition.extraction.instructions"
                                )
                        )
                )
        );
        inventory.setItem(
                30,
                ArcaneDecompositionGui.named(
                        Material.PAPER,
                        lang.tr(player, "arcane_decomposition.extraction.dust_slot"),
                        List.of(
                                lang.tr(player, "arcane_decomposition.extraction.crude"),
                                lang.tr(player, "arcane_decomposition.extraction.refined"),
                                lang.tr(player, "arcane_decomposition.extraction.pure")
                        )
                )
        );
        // The button is lime only when dust is present and a socket is chosen; otherwise it is
        // gray, and its lore lists what is still missing.
        inventory.setItem(
                CONFIRM,
                ArcaneDecompositionGui.named(
                        dust == null || holder.selected < 0
                                ? Material.GRAY_DYE
                                : Material.LIME_DYE,
                        lang.tr(player, "arcane_decomposition.extraction.confirm"),
                        details
                )
        );
        // The three arrows are drawn the same way on every refresh, whatever the page count.
        inventory.setItem(
                BACK,
                ArcaneDecompositionGui.named(
                        Material.ARROW,
                        lang.tr(player, "arcane_decomposition.extraction.back"),
                        null
                )
        );
        inventory.setItem(
                PREVIOUS,
                ArcaneDecompositionGui.named(
                        Material.ARROW,
                        lang.tr(player, "arcane_decomposition.extraction.previous"),
                        null
                )
        );
        inventory.setItem(
                NEXT,
                ArcaneDecompositionGui.named(
                        Material.ARROW,
                        lang.tr(player, "arcane_decomposition.extraction.next"),
                        null
                )
        );
    }
}
