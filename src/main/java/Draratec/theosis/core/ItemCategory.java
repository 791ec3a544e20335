package draratec.theosis.core;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * What an item is, by its material: a specific kind (SWORD, HELMET...) and, for weapons, tools and
 * armour, the broad group as well. UNIVERSAL is the fallback name group.
 */
public enum ItemCategory {
    SWORD, AXE, PICKAXE, SHOVEL, HOE, BOW, CROSSBOW, TRIDENT, POLEARM, MACE, SHIELD,
    HELMET, CHESTPLATE, LEGGINGS, BOOTS, FISHING_ROD, SHEARS, FLINT_AND_STEEL, BRUSH, SPYGLASS,
    BUNDLE, WOLF_ARMOR, HORSE_ARMOR,
    WEAPON, TOOL, ARMOR, UNIVERSAL;

    /** The categories of the item's material; empty for null, air or anything without a category. */
    public static Set<ItemCategory> resolve(ItemStack item) {
        Set<ItemCategory> out = EnumSet.noneOf(ItemCategory.class);
        if (item == null || item.getType().isAir()) return out;
        String n = item.getType().name();
        if (n.endsWith("_SWORD")) out.addAll(EnumSet.of(SWORD, WEAPON));
        else if (n.endsWith("_PICKAXE")) out.addAll(EnumSet.of(PICKAXE, TOOL));
        else if (n.endsWith("_AXE")) out.addAll(EnumSet.of(AXE, WEAPON));
        else if (n.endsWith("_SHOVEL")) out.addAll(EnumSet.of(SHOVEL, TOOL));
        else if (n.endsWith("_HOE")) out.addAll(EnumSet.of(HOE, TOOL));
        else if (n.endsWith("_SPEAR")) out.addAll(EnumSet.of(POLEARM, WEAPON));
        else if (n.endsWith("_HELMET")) out.addAll(EnumSet.of(HELMET, ARMOR));
        else if (n.endsWith("_CHESTPLATE")) out.addAll(EnumSet.of(CHESTPLATE, ARMOR));
        else if (n.endsWith("_LEGGINGS")) out.addAll(EnumSet.of(LEGGINGS, ARMOR));
        else if (n.endsWith("_BOOTS")) out.addAll(EnumSet.of(BOOTS, ARMOR));
        else if (n.endsWith("HORSE_ARMOR")) out.add(HORSE_ARMOR);
        else if (n.equals("BUNDLE") || n.endsWith("_BUNDLE")) out.add(BUNDLE);
        else switch (n) {
            case "BOW" -> out.addAll(EnumSet.of(BOW, WEAPON));
            case "CROSSBOW" -> out.addAll(EnumSet.of(CROSSBOW, WEAPON));
            case "TRIDENT" -> out.addAll(EnumSet.of(TRIDENT, WEAPON));
            case "MACE" -> out.addAll(EnumSet.of(MACE, WEAPON));
            case "SHIELD" -> out.add(SHIELD);
            case "FISHING_ROD" -> out.addAll(EnumSet.of(FISHING_ROD, TOOL));
            case "SHEARS" -> out.addAll(EnumSet.of(SHEARS, TOOL));
            case "FLINT_AND_STEEL" -> out.addAll(EnumSet.of(FLINT_AND_STEEL, TOOL));
            case "BRUSH" -> out.addAll(EnumSet.of(BRUSH, TOOL));
            case "SPYGLASS" -> out.addAll(EnumSet.of(SPYGLASS, TOOL));
            case "WOLF_ARMOR" -> out.add(WOLF_ARMOR);
            default -> { }
        }
        return out;
    }
}
