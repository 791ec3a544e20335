/*
 * Decides which perk ids can roll on an item, from its material and rarity. categoryOf,
 * armorSlotOf and toolKindOf sort a material by the suffix of its enum name. getPoolForMaterial
 * feeds those three results into getPool, which picks a hard-coded id list for the category. It
 * then drops any id whose minimum rarity, read fresh from the "effects_min_rarity" config section
 * on every call, is above the requested rarity.
 */
package Draratec.theosis.boss;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.EquipmentSlot;

/** Central registry of which perks can appear on which item types/parts. */
public final class PerkPools {
    private PerkPools() {}

    public enum ItemCategory { ARMOR, WEAPON, TOOLS, BOW, CROSSBOW, TRIDENT, UNKNOWN, SHIELD, MOUNT }

    /**
     * Shared by weaponPool, which appends it for maces, and toolPool, which returns it directly
     * for the "MACE" kind.
     */
    public static final List<String> MACE_CORE = List.of("theosis:storm_slam","theosis:gravity_crush","theosis:overheat");

    /** Categorize a material type. */
    public static ItemCategory categoryOf(Material m) {
        // Checks run in order and the first match wins. Armor suffixes are tested first, and horse
        // armor falls to MOUNT only because "_HORSE_ARMOR" matches none of the four armor
        // suffixes.
        String n = m.name();
        if (n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS"))
            return ItemCategory.ARMOR;
        if (n.equals("BOW") || n.endsWith("_BOW")) return ItemCategory.BOW;
        if (n.equals("CROSSBOW") || n.endsWith("CROSSBOW")) return ItemCategory.CROSSBOW;
        if (n.equals("TRIDENT") || n.endsWith("TRIDENT")) return ItemCategory.TRIDENT;
        // Axes and maces land in WEAPON here, so getPoolForMaterial never reaches toolPool's "AXE"
        // or "MACE" branches; only a direct getPool call with TOOLS does.
        if (n.equals("MACE") || n.endsWith("_MACE") || n.endsWith("_SWORD") || (n.endsWith("_AXE") && !n.endsWith("_PICKAXE"))) return ItemCategory.WEAPON;
        if (n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE")) return ItemCategory.TOOLS;
        if (n.equals("SHIELD") || n.endsWith("SHIELD")) return ItemCategory.SHIELD;
        if (n.equals("SADDLE") || n.endsWith("_HORSE_ARMOR")) return ItemCategory.MOUNT;
        return ItemCategory.UNKNOWN;
    }

    /** Armor slot by material suffix. */
    public static EquipmentSlot armorSlotOf(Material m) {
        String n = m.name();
        if (n.endsWith("_HELMET"))     return EquipmentSlot.HEAD;
        if (n.endsWith("_CHESTPLATE")) return EquipmentSlot.CHEST;
        if (n.endsWith("_LEGGINGS"))   return EquipmentSlot.LEGS;
        if (n.endsWith("_BOOTS"))      return EquipmentSlot.FEET;
        // Null for anything that is not a helmet, chestplate, leggings or boots; armorPool turns
        // that into an empty pool.
        return null;
    }

    /** Tool variant by material suffix (or "MACE" for maces). */
    public static String toolKindOf(Material m) {
        String n = m.name();
        if (n.endsWith("_PICKAXE")) return "PICKAXE";
        if (n.endsWith("_SHOVEL"))  return "SHOVEL";
        if (n.endsWith("_HOE"))     return "HOE";
        if (n.endsWith("_AXE"))     return "AXE";
        // Null for swords and all non-tools, which weaponPool treats the same as a plain weapon.
        if (n.equals("MACE") || n.endsWith("_MACE")) return "MACE";
        return null;
    }

    /** Convenience: pool for a material at a given rarity. */
    public static List<String> getPoolForMaterial(Material m, Rarity rarity) {
        ItemCategory cat = categoryOf(m);
        // The slot is only resolved for armor; the tool kind is computed for every material, since
        // weapons use it too, for example to detect maces.
        EquipmentSlot slot = (cat == ItemCategory.ARMOR) ? armorSlotOf(m) : null;
        String kind = toolKindOf(m);
        return getPool(cat, rarity, slot, kind);
    }

    /** Main call if you already know category/slot/kind. */
    public static List<String> getPool(ItemCategory cat, Rarity rarity,
                                       EquipmentSlot armorSlot, String toolKind) {
        // UNKNOWN, and any category without a branch, yields an empty list, so filtering returns
        // an empty pool.
        List<String> raw = switch (cat) {
            case ARMOR -> armorPool(armorSlot);
            case WEAPON -> weaponPool(toolKind);
            case TOOLS -> toolPool(toolKind);
            case BOW -> bowPool();
            case CROSSBOW -> crossbowPool();
            case TRIDENT -> tridentPool();
            case SHIELD -> shieldPool();
            case MOUNT -> mountPool();
            default -> List.of();
        };
        return applyMinRarity(raw, rarity);
    }

    // ===== Category pools =====
    private static List<String> armorPool(EquipmentSlot slot) {
        if (slot == null) return List.of();
        return switch (slot) {
            case HEAD -> List.of(
                    "theosis:nightwatch","theosis:aqua_gills","theosis:clarity",
                    "theosis:auto_feed","theosis:max_health","theosis:ward","theosis:soulbound"
            );
            case CHEST -> List.of(
                    "theosis:fire_ward","theosis:dodge","theosis:thorns_lite",
                    "theosis:max_health","theosis:ward","theosis:chest_elytra","theosis:soulbound"
            );
            case LEGS -> List.of(
                    "theosis:dodge","theosis:max_health","theosis:ward","theosis:soulbound"
            );
            case FEET -> List.of(
                    "theosis:swiftstep","theosis:stephigh","theosis:lava_walk","theosis:snow_walk",
                    "theosis:flight","theosis:fire_ward","theosis:max_health","theosis:ward","theosis:soulbound"
            );
            default -> List.of();
        };
    }

    private static List<String> mountPool() {
        // Mount-related perks
        return List.of("theosis:pegasus_mount", "theosis:war_mount", "theosis:endurance_mount");
    }

    private static List<String> weaponPool(String toolKind) {
        // A mutable copy is needed because maces append MACE_CORE. A mace gets these nine ids plus
        // three, twelve in total.
        List<String> pool = new ArrayList<>(List.of(
                "theosis:crit","theosis:lifesteal","theosis:telekinesis","theosis:scavenger",
                "theosis:slayer_undead","theosis:slayer_arthropod","theosis:slayer_illager","theosis:slayer_end",
                "theosis:soulbound"
        ));
        if ("MACE".equals(toolKind)) {
            pool.addAll(MACE_CORE);
        }
        return pool;
    }

    private static List<String> toolPool(String kind) {
        if (kind == null) return List.of();
        return switch (kind) {
            case "PICKAXE" -> List.of(
                    "theosis:stonebreaker","theosis:flame_touch","theosis:area_miner",
                    "theosis:torch_placer","theosis:scholar","theosis:lightweight","theosis:soulbound"
            );
            case "SHOVEL"  -> List.of(
                    "theosis:harvester","theosis:torch_placer","theosis:scholar","theosis:soulbound","theosis:lightweight"
            );
            case "HOE"     -> List.of(
                    "theosis:harvester","theosis:scholar","theosis:lightweight"
            );
            case "AXE"     -> List.of(
                    "theosis:chainsaw","theosis:lifesteal","theosis:scavenger","theosis:scholar","theosis:lightweight","theosis:soulbound"
            );
            // Returns the shared immutable constant itself rather than a copy.
            case "MACE"    -> MACE_CORE;
            default        -> List.of();
        };
    }

    private static List<String> bowPool() {
        // Identical to crossbowPool; changing one does not change the other.
        return List.of("theosis:quickdraw","theosis:lifesteal","theosis:scholar","theosis:soulbound");
    }

    private static List<String> crossbowPool() {
        return List.of("theosis:quickdraw","theosis:lifesteal","theosis:scholar","theosis:soulbound");
    }

    private static List<String> tridentPool() {
        return List.of("theosis:lifesteal","theosis:scholar","theosis:soulbound");
    }

    private static List<String> shieldPool() {
        return List.of("theosis:parry","theosis:ward_aura","theosis:bash","theosis:reflect");
    }

    // ===== Config-driven min-rarity gating =====
    private static List<String> applyMinRarity(List<String> ids, Rarity current) {
        // Reloaded on every call, so config edits take effect on the next pool request without
        // caching.
        Map<String,Rarity> minMap = loadMinRarity();
        // An id stays when the item's rarity ordinal is at least its configured minimum. Ids
        // absent from the config are compared against COMMON.
        return ids.stream()
                .filter(id -> current.ordinal() >= minMap.getOrDefault(id, Rarity.COMMON).ordinal())
                .collect(Collectors.toList());
    }

    private static Map<String,Rarity> loadMinRarity() {
        Map<String,Rarity> out = new HashMap<>();
        FileConfiguration cfg = TheosisPlugin.inst().getConfig();
        ConfigurationSection sec = cfg.getConfigurationSection("effects_min_rarity");
        if (sec == null) return out;
        for (String id : sec.getKeys(false)) {
            // Values are upper-cased before lookup, so "rare" and "RARE" map to the same constant.
            // Unknown names throw, are skipped, and that id then falls back to COMMON.
            try { out.put(id, Rarity.valueOf(sec.getString(id,"COMMON").toUpperCase(Locale.ROOT))); }
            catch (Exception ignored) {}
        }
        return out;
    }
}
