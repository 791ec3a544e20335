/*
 * Adds up to two random enchantments to weapons, tools and armor. kindOf maps a material name to a
 * Kind by its suffix or exact name, and POOL gives the enchantments allowed for that Kind.
 * applyRandom shuffles a copy of that pool, skips any enchantment that clashes with one already on
 * the item, and picks a level from the rarity's range capped at the enchantment's own maximum.
 * Items whose material matches no Kind are left as they are.
 */
package Draratec.theosis.util;

import Draratec.theosis.model.Rarity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public final class EnchantUtil {
    private EnchantUtil() {}

    public enum Kind {
        SWORD, AXE, MACE, PICKAXE, SHOVEL, HOE, BOW, CROSSBOW, TRIDENT, SHIELD,
        HELMET, CHEST, LEGS, BOOTS
    }

    /**
     * Checks run in order and the first match wins; any material outside these names returns null.
     */
    public static Kind kindOf(Material m) {
        String n = m.name();
        if (n.endsWith("_SWORD")) return Kind.SWORD;
        if (n.endsWith("_AXE")) return Kind.AXE;
        if (n.equals("MACE")) return Kind.MACE;
        if (n.endsWith("_PICKAXE")) return Kind.PICKAXE;
        if (n.endsWith("_SHOVEL")) return Kind.SHOVEL;
        if (n.endsWith("_HOE")) return Kind.HOE;
        if (n.equals("BOW")) return Kind.BOW;
        if (n.equals("CROSSBOW")) return Kind.CROSSBOW;
        if (n.equals("TRIDENT")) return Kind.TRIDENT;
        if (n.equals("SHIELD")) return Kind.SHIELD;
        if (n.endsWith("_HELMET")) return Kind.HELMET;
        if (n.endsWith("_CHESTPLATE")) return Kind.CHEST;
        if (n.endsWith("_LEGGINGS")) return Kind.LEGS;
        if (n.endsWith("_BOOTS")) return Kind.BOOTS;
        return null;
    }

    /**
     * Filled once in the static block; several kinds share the very same list, so PICKAXE, SHOVEL
     * and HOE hold one list, and CHEST and LEGS hold another.
     */
    private static final Map<Kind, List<Enchantment>> POOL = new EnumMap<>(Kind.class);
    static {
        // armas
        POOL.put(Kind.SWORD, List.of(
                Enchantment.SHARPNESS, Enchantment.SMITE, Enchantment.BANE_OF_ARTHROPODS,
                Enchantment.KNOCKBACK, Enchantment.FIRE_ASPECT, Enchantment.SWEEPING_EDGE,
                Enchantment.UNBREAKING, Enchantment.MENDING, Enchantment.VANISHING_CURSE
        ));
        POOL.put(Kind.AXE, List.of(
                Enchantment.SHARPNESS, Enchantment.SMITE, Enchantment.BANE_OF_ARTHROPODS,
                Enchantment.KNOCKBACK, Enchantment.FIRE_ASPECT, Enchantment.UNBREAKING,
                Enchantment.MENDING, Enchantment.VANISHING_CURSE, Enchantment.EFFICIENCY
        ));
        // Must follow the SWORD entry, since it reads that list back from the map.
        POOL.put(Kind.MACE, POOL.get(Kind.SWORD)); // mismo pool que la espada

        // herramientas
        List<Enchantment> toolCommon = List.of(
                Enchantment.EFFICIENCY, Enchantment.UNBREAKING, Enchantment.MENDING,
                Enchantment.FORTUNE, Enchantment.VANISHING_CURSE
        );
        POOL.put(Kind.PICKAXE, toolCommon);
        POOL.put(Kind.SHOVEL, toolCommon);
        POOL.put(Kind.HOE, toolCommon);

        // ranged
        POOL.put(Kind.BOW, List.of(
                Enchantment.POWER, Enchantment.PUNCH, Enchantment.FLAME, Enchantment.INFINITY,
                Enchantment.UNBREAKING, Enchantment.MENDING, Enchantment.VANISHING_CURSE
        ));
        POOL.put(Kind.CROSSBOW, List.of(
                Enchantment.QUICK_CHARGE, Enchantment.MULTISHOT, Enchantment.PIERCING,
                Enchantment.UNBREAKING, Enchantment.MENDING, Enchantment.VANISHING_CURSE
        ));
        POOL.put(Kind.TRIDENT, List.of(
                Enchantment.IMPALING, Enchantment.RIPTIDE, Enchantment.LOYALTY, Enchantment.CHANNELING,
                Enchantment.UNBREAKING, Enchantment.MENDING, Enchantment.VANISHING_CURSE
        ));

        // defensas
        POOL.put(Kind.SHIELD, List.of(Enchantment.UNBREAKING, Enchantment.MENDING, Enchantment.VANISHING_CURSE));
        List<Enchantment> armorCommon = List.of(
                Enchantment.PROTECTION, Enchantment.FIRE_PROTECTION, Enchantment.BLAST_PROTECTION,
                Enchantment.PROJECTILE_PROTECTION, Enchantment.UNBREAKING, Enchantment.MENDING,
                Enchantment.THORNS, Enchantment.VANISHING_CURSE, Enchantment.BINDING_CURSE
        );
        POOL.put(Kind.CHEST, armorCommon);
        POOL.put(Kind.LEGS, armorCommon);
        // Helmet and boots get new lists made of the shared armor set plus their own extras, so
        // armorCommon itself is not altered.
        POOL.put(Kind.HELMET, concat(armorCommon, List.of(Enchantment.RESPIRATION, Enchantment.AQUA_AFFINITY)));
        POOL.put(Kind.BOOTS, concat(armorCommon, List.of(Enchantment.FEATHER_FALLING, Enchantment.DEPTH_STRIDER, Enchantment.FROST_WALKER, Enchantment.SOUL_SPEED)));
    }

    private static List<Enchantment> concat(List<Enchantment> a, List<Enchantment> b) {
        ArrayList<Enchantment> out = new ArrayList<>(a.size() + b.size());
        out.addAll(a); out.addAll(b); return out;
    }

    /**
     * Symmetric test, so argument order doesn't matter; only these three pairs count as conflicts.
     */
    private static boolean incompatible(Enchantment a, Enchantment b) {
        // reglas mínimas relevantes a tu pool
        if ((a == Enchantment.INFINITY && b == Enchantment.MENDING) || (b == Enchantment.INFINITY && a == Enchantment.MENDING)) return true;
        if ((a == Enchantment.MULTISHOT && b == Enchantment.PIERCING) || (b == Enchantment.MULTISHOT && a == Enchantment.PIERCING)) return true;
        if ((a == Enchantment.LOYALTY && b == Enchantment.RIPTIDE) || (b == Enchantment.LOYALTY && a == Enchantment.RIPTIDE)) return true;
        return false;
    }

    /** @param it item creado (vacío) ; @param rarity para escalar niveles */
    public static void applyRandom(ItemStack it, Rarity rarity) {
        Kind kind = kindOf(it.getType());
        if (kind == null) return;
        List<Enchantment> pool = POOL.get(kind);
        if (pool == null || pool.isEmpty()) return;

        var rnd = ThreadLocalRandom.current();
        // Shuffling a copy keeps the shared POOL lists in their set order.
        List<Enchantment> candidates = new ArrayList<>(pool);
        Collections.shuffle(candidates, rnd);

        // nextInt(2) yields 0 or 1, so the target is 1 or 2; the loop may apply fewer if the
        // candidates run out.
        int toApply = 1 + rnd.nextInt(2); // 1-2
        int applied = 0;

        for (Enchantment ench : candidates) {
            if (applied >= toApply) break;
            // compatibilidad con los encantos ya presentes en el item
            boolean ok = it.getEnchantments().keySet().stream()
                    .noneMatch(e -> incompatible(e, ench));
            if (!ok) continue;

            int lvl = randomLevel(rarity, ench);
            if (lvl <= 0) continue;

            // The unsafe variant is used so the API does not enforce item type or level limits
            // here.
            it.addUnsafeEnchantment(ench, lvl);
            applied++;
        }
        // Validación de Channeling/Loyalty si aplicaste Channeling
        if (kind == Kind.TRIDENT && it.containsEnchantment(Enchantment.CHANNELING) && !it.containsEnchantment(Enchantment.LOYALTY)) {
            it.addUnsafeEnchantment(Enchantment.LOYALTY, 1);
        }
    }

    /**
     * The level range is the rarity's minEnchant..maxEnchant, each clamped into 1..getMaxLevel();
     * for example, SHARPNESS (max 5) with a 3..7 rarity gives 3, 4 or 5, and a 0..0 rarity gives
     * 1.
     */
    private static int randomLevel(Rarity rarity, Enchantment ench) {
        int maxVanilla = ench.getMaxLevel(); // nivel vanilla como tope
        int min = clamp(1, maxVanilla, rarity.minEnchant);
        int max = clamp(1, maxVanilla, Math.max(rarity.minEnchant, rarity.maxEnchant));
        if (max < min) max = min;
        // The upper bound of nextInt is exclusive, hence max + 1.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * Argument order is lo, hi, then the value.
     */
    private static int clamp(int lo, int hi, int v) { return Math.max(lo, Math.min(hi, v)); }
}
