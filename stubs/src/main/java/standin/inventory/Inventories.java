// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.Horse;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Creates inventories of the class that fits their type. */
public final class Inventories {
    private static final Map<InventoryType, String> TITLES = new EnumMap<>(InventoryType.class);

    static {
        TITLES.put(InventoryType.CHEST, "Chest");
        TITLES.put(InventoryType.DISPENSER, "Dispenser");
        TITLES.put(InventoryType.DROPPER, "Dropper");
        TITLES.put(InventoryType.FURNACE, "Furnace");
        TITLES.put(InventoryType.WORKBENCH, "Crafting");
        TITLES.put(InventoryType.CRAFTING, "Crafting");
        TITLES.put(InventoryType.ENCHANTING, "Enchanting");
        TITLES.put(InventoryType.BREWING, "Brewing");
        TITLES.put(InventoryType.PLAYER, "Player");
        TITLES.put(InventoryType.CREATIVE, "Creative");
        TITLES.put(InventoryType.MERCHANT, "Villager");
        TITLES.put(InventoryType.ENDER_CHEST, "Ender Chest");
        TITLES.put(InventoryType.ANVIL, "Repairing");
        TITLES.put(InventoryType.SMITHING, "Upgrade Gear");
        TITLES.put(InventoryType.BEACON, "Beacon");
        TITLES.put(InventoryType.HOPPER, "Item Hopper");
        TITLES.put(InventoryType.SHULKER_BOX, "Shulker Box");
        TITLES.put(InventoryType.BARREL, "Barrel");
        TITLES.put(InventoryType.BLAST_FURNACE, "Blast Furnace");
        TITLES.put(InventoryType.LECTERN, "Lectern");
        TITLES.put(InventoryType.SMOKER, "Smoker");
        TITLES.put(InventoryType.LOOM, "Loom");
        TITLES.put(InventoryType.CARTOGRAPHY, "Cartography Table");
        TITLES.put(InventoryType.GRINDSTONE, "Repair & Disenchant");
        TITLES.put(InventoryType.STONECUTTER, "Stonecutter");
    }

    private Inventories() {
    }

    /**
     * A new inventory: AnvilInventory for ANVIL, CraftingInventory for WORKBENCH and CRAFTING,
     * StonecutterInventory, MerchantInventory, a StandInPlayerInventory for PLAYER (the holder must be
     * a HumanEntity), else a plain inventory of the size. A size of 0 or less means the type's default
     * size; the fixed-layout types take only their default size (Bukkit.createInventory's own size rule
     * for chests is the server's check). A null title means the type's default title.
     */
    public static Inventory create(InventoryHolder holder, InventoryType type, int size, String title) {
        if (type == null) {
            throw new IllegalArgumentException("InventoryType cannot be null");
        }
        int actual = size <= 0 ? type.getDefaultSize() : size;
        switch (type) {
            case ANVIL, WORKBENCH, CRAFTING, STONECUTTER, MERCHANT, PLAYER -> {
                if (actual != type.getDefaultSize()) {
                    throw new IllegalArgumentException(type + " inventories have " + type.getDefaultSize()
                            + " slots, not " + actual);
                }
            }
            default -> {
            }
        }
        return switch (type) {
            case ANVIL -> new StandInAnvilInventory(holder, title);
            case WORKBENCH, CRAFTING -> new StandInCraftingInventory(holder, type, title);
            case STONECUTTER -> new StandInStonecutterInventory(holder, title);
            case MERCHANT -> new StandInMerchantInventory(holder, title);
            case PLAYER -> {
                if (!(holder instanceof HumanEntity human)) {
                    throw new IllegalArgumentException("A PLAYER inventory needs a HumanEntity holder, not " + holder);
                }
                yield new StandInPlayerInventory(human);
            }
            default -> new StandInInventory(holder, type, actual, title);
        };
    }

    /** The inventory of a double chest made of two chest inventories (left side first). */
    public static DoubleChestInventory doubleChest(Inventory left, Inventory right, String title) {
        return new StandInDoubleChestInventory(left, right, title);
    }

    /**
     * The inventory of a horse-like animal (slot 0 saddle, slot 1 armor): a HorseInventory for a horse,
     * an AbstractHorseInventory for the others. A null title means "Horse".
     */
    public static AbstractHorseInventory horse(InventoryHolder holder) {
        return horse(holder, null);
    }

    /** Like {@link #horse(InventoryHolder)}, with the title views show (null: "Horse"). */
    public static AbstractHorseInventory horse(InventoryHolder holder, String title) {
        String shown = title == null ? "Horse" : title;
        return holder instanceof Horse ? new StandInHorseInventory(holder, shown)
                : new StandInAbstractHorseInventory(holder, shown);
    }

    /** The title views of the type show by default. */
    public static String defaultTitle(InventoryType type) {
        return TITLES.getOrDefault(type, type.name());
    }

    /** The inventory's title (its type's default title for inventories of other classes). */
    public static String title(Inventory inventory) {
        return inventory instanceof StandInInventory own ? own.getTitle() : defaultTitle(inventory.getType());
    }
}
