// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * What a player sees: a top inventory over a bottom one (normally the player's own). Raw slots
 * number the top inventory's slots first, then the bottom's as the real client shows them: for a
 * player inventory below, its 27 main slots (9-35) then the hotbar (0-8); in the player's own
 * crafting view (type CRAFTING) the 4 armor slots (helmet first) come before them and the off hand
 * last. The cursor stack is the player's.
 */
public class StandInInventoryView implements InventoryView {
    /** The raw slot of a click outside the window. */
    public static final int OUTSIDE = -999;

    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final InventoryType type;
    private final String originalTitle;
    private String title;
    private ItemStack cursor;
    private boolean askingPlayer;

    public StandInInventoryView(HumanEntity player, Inventory top, Inventory bottom, InventoryType type, String title) {
        this.player = Objects.requireNonNull(player, "player");
        this.top = Objects.requireNonNull(top, "top");
        this.bottom = Objects.requireNonNull(bottom, "bottom");
        this.type = Objects.requireNonNull(type, "type");
        this.originalTitle = title == null ? Inventories.title(top) : title;
        this.title = originalTitle;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    @Deprecated
    public String getTitle() {
        return title;
    }

    /** The title as a component (from its legacy section-sign text). */
    public Component title() {
        return LegacyComponentSerializer.legacySection().deserialize(title);
    }

    /**
     * The player's cursor stack (player.getItemOnCursor(), as on the real server). When the player's
     * own cursor code asks the view back, the view answers from its own field, so either side may keep
     * the cursor. An empty cursor reads as air with amount 0.
     */
    @Override
    public ItemStack getCursor() {
        if (!askingPlayer) {
            askingPlayer = true;
            try {
                return player.getItemOnCursor();
            } finally {
                askingPlayer = false;
            }
        }
        return cursor == null ? new ItemStack(Material.AIR, 0) : cursor;
    }

    /** Puts a copy of the stack on the player's cursor (see getCursor); null or air empties it. */
    @Override
    public void setCursor(ItemStack item) {
        if (!askingPlayer) {
            askingPlayer = true;
            try {
                player.setItemOnCursor(item);
            } finally {
                askingPlayer = false;
            }
            return;
        }
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    private boolean playerBelow() {
        return bottom instanceof PlayerInventory;
    }

    private boolean ownCraftingView() {
        return playerBelow() && (type == InventoryType.CRAFTING || type == InventoryType.CREATIVE);
    }

    /** How many raw slots the view has. */
    public int countSlots() {
        if (!playerBelow()) {
            return top.getSize() + bottom.getSize();
        }
        return top.getSize() + (ownCraftingView() ? 41 : 36);
    }

    /** The inventory the raw slot belongs to; null for a click outside the window (-999) or -1. */
    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) {
            return null;
        }
        checkRawSlot(rawSlot);
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index within the inventory the raw slot belongs to. */
    @Override
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        int slot = rawSlot - topSize;
        if (!playerBelow()) {
            return slot;
        }
        if (ownCraftingView()) {
            if (slot < 4) {
                return 39 - slot;
            }
            if (slot > 39) {
                return slot;
            }
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    public SlotType getSlotType(int rawSlot) {
        if (rawSlot < 0) {
            return SlotType.OUTSIDE;
        }
        if (rawSlot < top.getSize()) {
            return switch (type) {
                case FURNACE, BLAST_FURNACE, SMOKER -> rawSlot == 2 ? SlotType.RESULT
                        : rawSlot == 1 ? SlotType.FUEL : SlotType.CRAFTING;
                case BREWING -> rawSlot == 3 ? SlotType.FUEL : SlotType.CRAFTING;
                case ENCHANTING, BEACON -> SlotType.CRAFTING;
                case WORKBENCH, CRAFTING -> rawSlot == 0 ? SlotType.RESULT : SlotType.CRAFTING;
                case ANVIL, CARTOGRAPHY, GRINDSTONE, MERCHANT -> rawSlot == 2 ? SlotType.RESULT : SlotType.CRAFTING;
                case STONECUTTER -> rawSlot == 1 ? SlotType.RESULT : SlotType.CRAFTING;
                case LOOM, SMITHING -> rawSlot == 3 ? SlotType.RESULT : SlotType.CRAFTING;
                default -> SlotType.CONTAINER;
            };
        }
        if (!playerBelow()) {
            return SlotType.CONTAINER;
        }
        int converted = convertSlot(rawSlot);
        if (converted >= 36 && converted <= 39) {
            return SlotType.ARMOR;
        }
        return converted < 9 || converted == 40 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    /** The raw slot's stack (the stored one), or null when empty or outside the window. */
    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    /** Stores a copy in the raw slot; a stack set outside the window (-999) is dropped at the player. */
    @Override
    public void setItem(int slot, ItemStack item) {
        if (slot == OUTSIDE) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                player.getWorld().dropItemNaturally(player.getLocation(), item.clone());
            }
            return;
        }
        Inventory inventory = getInventory(slot);
        if (inventory == null) {
            throw new IllegalArgumentException("Invalid raw slot " + slot);
        }
        inventory.setItem(convertSlot(slot), item);
    }

    /** Closes the view through the player (who fires the close event), when it is the player's open view. */
    public void close() {
        if (player.getOpenInventory() == this) {
            player.closeInventory();
        }
    }

    private void checkRawSlot(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            throw new IllegalArgumentException("Raw slot " + rawSlot + " is out of 0.." + (countSlots() - 1)
                    + " for this view");
        }
    }

    @Override
    public String toString() {
        return "StandInInventoryView{player=" + player.getName() + ", type=" + type + ", title=" + title + "}";
    }
}
