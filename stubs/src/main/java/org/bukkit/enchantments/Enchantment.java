// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * Builds a fixed table of enchantments in static initialisers and registers each one by key in
 * BY_KEY. Item checks come from each entry's Target, and conflict checks from the exclusive-set
 * names passed to register. getByKey and values see only these entries, while Paper reads
 * enchantments from the server's registry, which datapacks can extend.
 */
public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = register("protection", 4, "PROTECTION_ENVIRONMENTAL",
            Target.ARMOR, "armor", "armor");
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", 4, "PROTECTION_FIRE",
            Target.ARMOR, "armor", "armor");
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4, "PROTECTION_FALL",
            Target.ARMOR_FEET, null, null);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", 4, "PROTECTION_EXPLOSIONS",
            Target.ARMOR, "armor", "armor");
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", 4,
            "PROTECTION_PROJECTILE", Target.ARMOR, "armor", "armor");
    public static final Enchantment RESPIRATION = register("respiration", 3, "OXYGEN",
            Target.ARMOR_HEAD, null, null);
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", 1, "WATER_WORKER",
            Target.ARMOR_HEAD, null, null);
    public static final Enchantment THORNS = register("thorns", 3, "THORNS", Target.ARMOR, null, null);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", 3, "DEPTH_STRIDER",
            Target.ARMOR_FEET, "boots", "boots");
    public static final Enchantment FROST_WALKER = register("frost_walker", 2, "FROST_WALKER",
            Target.ARMOR_FEET, "boots", "boots");
    public static final Enchantment BINDING_CURSE = register("binding_curse", 1, "BINDING_CURSE",
            Target.WEARABLE, null, null);
    public static final Enchantment SOUL_SPEED = register("soul_speed", 3, "SOUL_SPEED",
            Target.ARMOR_FEET, null, null);
    public static final Enchantment SHARPNESS = register("sharpness", 5, "DAMAGE_ALL",
            Target.SHARP_WEAPON, "damage", "damage");
    public static final Enchantment SMITE = register("smite", 5, "DAMAGE_UNDEAD",
            Target.WEAPON, "damage", "damage");
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5, "DAMAGE_ARTHROPODS",
            Target.WEAPON, "damage", "damage");
    public static final Enchantment KNOCKBACK = register("knockback", 2, "KNOCKBACK",
            Target.SWORD, null, null);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2, "FIRE_ASPECT",
            Target.WEAPON, null, null);
    public static final Enchantment LOOTING = register("looting", 3, "LOOT_BONUS_MOBS",
            Target.SWORD, null, null);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", 3, "SWEEPING_EDGE",
            Target.SWORD, null, null);
    public static final Enchantment EFFICIENCY = register("efficiency", 5, "DIG_SPEED",
            Target.EFFICIENCY, null, null);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1, "SILK_TOUCH",
            Target.MINING, "mining", "mining");
    public static final Enchantment UNBREAKING = register("unbreaking", 3, "DURABILITY",
            Target.DURABILITY, null, null);
    public static final Enchantment FORTUNE = register("fortune", 3, "LOOT_BONUS_BLOCKS",
            Target.MINING, "mining", "mining");
    public static final Enchantment POWER = register("power", 5, "ARROW_DAMAGE", Target.BOW, null, null);
    public static final Enchantment PUNCH = register("punch", 2, "ARROW_KNOCKBACK", Target.BOW, null, null);
    public static final Enchantment FLAME = register("flame", 1, "ARROW_FIRE", Target.BOW, null, null);
    public static final Enchantment INFINITY = register("infinity", 1, "ARROW_INFINITE",
            Target.BOW, "bow", "bow");
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", 3, "LUCK",
            Target.FISHING_ROD, null, null);
    public static final Enchantment LURE = register("lure", 3, "LURE", Target.FISHING_ROD, null, null);
    public static final Enchantment LOYALTY = register("loyalty", 3, "LOYALTY",
            Target.TRIDENT, "riptide", null);
    public static final Enchantment IMPALING = register("impaling", 5, "IMPALING",
            Target.TRIDENT, "damage", "damage");
    public static final Enchantment RIPTIDE = register("riptide", 3, "RIPTIDE",
            Target.TRIDENT, null, "riptide");
    public static final Enchantment CHANNELING = register("channeling", 1, "CHANNELING",
            Target.TRIDENT, "riptide", null);
    public static final Enchantment MULTISHOT = register("multishot", 1, "MULTISHOT",
            Target.CROSSBOW, "crossbow", "crossbow");
    public static final Enchantment QUICK_CHARGE = register("quick_charge", 3, "QUICK_CHARGE",
            Target.CROSSBOW, null, null);
    public static final Enchantment PIERCING = register("piercing", 4, "PIERCING",
            Target.CROSSBOW, "crossbow", "crossbow");
    public static final Enchantment DENSITY = register("density", 5, "DENSITY",
            Target.MACE, "damage", "damage");
    public static final Enchantment BREACH = register("breach", 4, "BREACH", Target.MACE, "damage", "damage");
    public static final Enchantment WIND_BURST = register("wind_burst", 3, "WIND_BURST",
            Target.MACE, null, null);
    public static final Enchantment MENDING = register("mending", 1, "MENDING",
            Target.DURABILITY, "bow", null);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", 1, "VANISHING_CURSE",
            Target.VANISHABLE, null, null);

    private final NamespacedKey key;
    private final int maxLevel;
    private final String legacyName;
    private final Target target;
    // Name of the exclusive set this enchantment belongs to, and of the set it excludes.
    private final String memberOf;
    private final String excludes;

    private Enchantment(NamespacedKey key, int maxLevel, String legacyName, Target target, String memberOf,
            String excludes) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.legacyName = legacyName;
        this.target = target;
        this.memberOf = memberOf;
        this.excludes = excludes;
    }

    private static Enchantment register(String key, int maxLevel, String legacyName, Target target,
            String memberOf, String excludes) {
        Enchantment enchantment = new Simple(NamespacedKey.minecraft(key), maxLevel, legacyName, target, memberOf,
                excludes);
        BY_KEY.put(enchantment.getKey(), enchantment);
        return enchantment;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return legacyName;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean isCursed() {
        // Only the two curses listed here count as cursed, while Paper takes this from the
        // server's curse tag.
        return this == BINDING_CURSE || this == VANISHING_CURSE;
    }

    public boolean conflictsWith(Enchantment other) {
        if (other == null) return false;
        if (this == other) return true;
        return (excludes != null && excludes.equals(other.memberOf))
                || (other.excludes != null && other.excludes.equals(memberOf));
    }

    /**
     * Decides only by the material's name ending or its maximum durability, while Paper asks the
     * server whether the enchantment supports the item, so the two can differ for items these name
     * rules miss.
     */
    public boolean canEnchantItem(ItemStack item) {
        Objects.requireNonNull(item, "item");
        return target.includes(item.getType());
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + ", " + legacyName + "]";
    }

    private static final class Simple extends Enchantment {
        private Simple(NamespacedKey key, int maxLevel, String legacyName, Target target, String memberOf,
                String excludes) {
            super(key, maxLevel, legacyName, target, memberOf, excludes);
        }
    }

    // Which items an enchantment can be applied to, by material name.
    private enum Target {
        ARMOR, ARMOR_HEAD, ARMOR_FEET, WEARABLE, SWORD, SHARP_WEAPON, WEAPON, MINING, EFFICIENCY, BOW, CROSSBOW,
        TRIDENT, MACE, FISHING_ROD, DURABILITY, VANISHABLE;

        boolean includes(Material material) {
            String n = material.name();
            return switch (this) {
                case ARMOR -> n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                        || n.endsWith("_BOOTS");
                case ARMOR_HEAD -> n.endsWith("_HELMET");
                case ARMOR_FEET -> n.endsWith("_BOOTS");
                case WEARABLE -> ARMOR.includes(material) || n.equals("ELYTRA") || n.endsWith("_HEAD")
                        || n.endsWith("_SKULL") || n.equals("CARVED_PUMPKIN");
                case SWORD -> n.endsWith("_SWORD");
                case SHARP_WEAPON -> n.endsWith("_SWORD") || (n.endsWith("_AXE") && !n.endsWith("_PICKAXE"));
                case WEAPON -> SHARP_WEAPON.includes(material) || n.equals("MACE");
                case MINING -> n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_AXE")
                        || n.endsWith("_HOE");
                case EFFICIENCY -> MINING.includes(material) || n.equals("SHEARS");
                case BOW -> n.equals("BOW");
                case CROSSBOW -> n.equals("CROSSBOW");
                case TRIDENT -> n.equals("TRIDENT");
                case MACE -> n.equals("MACE");
                case FISHING_ROD -> n.equals("FISHING_ROD");
                case DURABILITY -> material.getMaxDurability() > 0;
                case VANISHABLE -> material.getMaxDurability() > 0 || WEARABLE.includes(material)
                        || n.equals("COMPASS") || n.equals("RECOVERY_COMPASS");
            };
        }
    }
}
