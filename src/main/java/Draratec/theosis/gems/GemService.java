/*
 * Keeps the gems socketed in an item in step with their effects. The item's GEMS_LIST persistent
 * string holds entries like "TYPE:tier" separated by ';'; hasGem and readGemsWithTier parse it,
 * canSocket decides by material name which items accept a gem, applyAttributeForInsert adds a
 * behaviour flag to the GEM_FLAGS string, and recomputeAttributes turns the parsed tiers into
 * attribute modifiers. Recompute first strips every modifier this class owns, found by fixed UUID
 * or name prefix, so calling it again after any change to the gem list rebuilds the bonuses
 * without stacking them.
 */
package Draratec.theosis.gems;

import Draratec.theosis.DataKeys;
import Draratec.theosis.GemConfig;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Servicio para Gemas:
 * - Verificaciones de encaje.
 * - Parsing de la lista de gemas en PDC (GEMS_LIST).
 * - Aplicación de efectos 'flags' para cálculo dinámico.
 * - Recompute de ATRIBUTOS (ADD/MULT) según tier (0..2).
 *
 * Tiers: 0 = CRACKED, 1 = REGULAR, 2 = FLAWLESS
 */
public final class GemService {
    private GemService() {}

    /**
     * Every modifier name built here starts with this prefix, which clearGemModifiers uses to find
     * them again.
     */
    private static final String GEM_MOD_PREFIX = "theosis-gem-";

    /* ===== UUIDs de modificadores por tipo (constantes) ===== */
    private static final UUID UUID_BLOODSTONE_AD = UUID.fromString("7a86c1e0-9b3f-4a4e-8a3f-0f6a8b1b0011"); // MULTIPLY_SCALAR_1
    /**
     * Fixed UUIDs let clearGemModifiers recognise these modifiers even if their names differ; the
     * Sapphire one is shared by all four armour-slot modifiers.
     */
    private static final UUID UUID_SAPPHIRE_KBRES = UUID.fromString("0b9e8f2a-2c47-41a9-9d6c-2f2c9a5a0022"); // ADD_NUMBER (0..1)
    private static final UUID UUID_TOPAZ_LUCK = UUID.fromString("4d2f69c1-54a9-4b10-8a1f-6b0e3d3e0033"); // ADD_NUMBER

    /* ===== Detección/escritura de flags ===== */

    public static boolean hasGem(ItemStack it, GemType type) {
        // Missing meta or an empty list both mean no gems.
        if (it == null || !it.hasItemMeta()) return false;
        String csv = it.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.GEMS_LIST, PersistentDataType.STRING);
        if (csv == null || csv.isEmpty()) return false;
        for (String s : csv.split(";")) {
            if (s == null || s.isEmpty()) continue;
            String[] parts = s.split(":");
            String id = parts[0];
            // Only the part before ':' is compared, ignoring case, so "ruby:2" and "RUBY" both
            // count as a Ruby and the tier is not checked.
            if (id.equalsIgnoreCase(type.name())) return true;
        }
        return false;
    }

    /** Copia el efecto tipo FLAG de la gema (no atributos) a FLAGS del ítem destino. */
    public static void applyAttributeForInsert(ItemStack result, GemType type, GemConfig cfg) {
        if (result == null || type == null || !result.hasItemMeta()) return;
        ItemMeta meta = result.getItemMeta(); if (meta == null) return;

        switch (type) {
            default -> {
                // Existing flags keep their order in a LinkedHashSet, so a second Void Crystal
                // leaves "LIFESTEAL" listed once instead of adding it again.
                String current = meta.getPersistentDataContainer().getOrDefault(DataKeys.GEM_FLAGS, PersistentDataType.STRING, "");
                Set<String> flags = new LinkedHashSet<>();
                if (!current.isEmpty()) flags.addAll(Arrays.asList(current.split(";")));
                switch (type) {
                    case OBSIDIAN_SHARD -> flags.add("KB_RESIST");
                    case CRIMSON_STEEL  -> flags.add("VS_ARMORED");
                    case SUNSTONE       -> flags.add("DAY_DAMAGE");
                    case BLOODSTONE     -> flags.add("LOWHP_DAMAGE");
                    case MOONSTONE      -> flags.add("NIGHT_RESIST");
                    case AEGIS_CRYSTAL  -> flags.add("PROJ_REDUCE");
                    case AQUAMARINE     -> flags.add("WATER_SPEED");
                    case VOID_CRYSTAL   -> flags.add("LIFESTEAL");
                    case WITHER_SHARD   -> flags.add("WITHER_ON_HIT");
                    // Types with no flag, such as Ruby or Topaz, still pass through and rewrite
                    // the existing flag string.
                    default -> {}
                }
                meta.getPersistentDataContainer().set(DataKeys.GEM_FLAGS, PersistentDataType.STRING, String.join(";", flags));
                result.setItemMeta(meta);
            }
        }
    }

    /* ===================== Verificación de encaje ===================== */

    /** Reglas simples de encaje por tipo de gema. */
    public static boolean canSocket(GemType gem, ItemStack target) {
        // Decided by material name suffix, so every material grade counts, e.g. WOODEN_SWORD and
        // NETHERITE_SWORD both take a Ruby; target must not be null.
        String name = target.getType().name();

        return switch (gem) {
            case RUBY           -> name.endsWith("_SWORD") || name.endsWith("_AXE") || target.getType() == Material.TRIDENT;
            case SAPPHIRE       -> name.endsWith("_SWORD") || name.endsWith("_AXE") || target.getType() == Material.TRIDENT
                    || name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                    || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
            case EMERALD        -> name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_PICKAXE")
                    || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
                    || name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                    || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")
                    || target.getType() == Material.TRIDENT
                    || target.getType() == Material.BOW
                    || target.getType() == Material.CROSSBOW;
            case TOPAZ -> name.endsWith("_SWORD")
                    || name.endsWith("_AXE")
                    || target.getType() == Material.TRIDENT
                    || target.getType() == Material.BOW
                    || target.getType() == Material.CROSSBOW;
            // Gem types not listed above cannot be socketed through this check.
            default -> false;
        };
    }

    /* ===================== Lista de gemas en PDC + niveles ===================== */

    /**
     * Lee la lista de gemas "GEMS_LIST" como "TIPO:tier" separado por ';'.
     * Tolera entradas legacy sin ":tier" asumiendo tier 1.
     * Si hay duplicados del mismo tipo, conserva la mayor.
     */
    public static Map<GemType, Integer> readGemsWithTier(ItemStack item) {
        Map<GemType, Integer> map = new EnumMap<>(GemType.class);
        if (item == null || !item.hasItemMeta()) return map;
        ItemMeta meta = item.getItemMeta();
        String csv = meta.getPersistentDataContainer().get(DataKeys.GEMS_LIST, PersistentDataType.STRING);
        if (csv == null || csv.isEmpty()) return map;

        // Example: "RUBY:5; TOPAZ;RUBY:0" gives RUBY 2 (5 clamped to 2, then kept over 0) and
        // TOPAZ 1 after the token is trimmed.
        for (String token : csv.split(";")) {
            token = token.trim();
            if (token.isEmpty()) continue;
            String[] parts = token.split(":");
            // A bad type name or a non-numeric tier throws IllegalArgumentException
            // (NumberFormatException is a subclass), and only that token is dropped.
            try {
                // Unlike hasGem, valueOf is case-sensitive, so a lowercase type name is skipped
                // here.
                GemType type = GemType.valueOf(parts[0]);
                int tier = 1;
                if (parts.length >= 2) {
                    tier = Integer.parseInt(parts[1]);
                    if (tier < 0) tier = 0;
                    if (tier > 2) tier = 2;
                }
                // The -1 default lets the first occurrence win even at tier 0; later duplicates
                // can only raise it.
                map.put(type, Math.max(map.getOrDefault(type, -1), tier));
            } catch (IllegalArgumentException ignored) {}
        }
        return map;
    }

    /* ===================== Recompute de ATRIBUTOS por gemas ===================== */

    /**
     * Reaplica TODOS los bonus de atributos según las gemas + tier del ítem.
     * MULT para AD (x1.05 / x1.10 / x1.20); ADD para Sapphire (KB, 0.05/0.10/0.15) y Topaz (LUCK, 0.03/0.06/0.10)
     */
    public static void recomputeAttributes(ItemStack item, GemConfig cfg) {
        // Air or meta-less items are left untouched.
        if (item == null || item.getType().isAir()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        // 1) Limpia modificadores previos de gemas
        clearGemModifiers(meta);

        // 2) Aplica según tier actual de cada gema
        Map<GemType, Integer> gems = readGemsWithTier(item);
        // Defaults are copied only when no modifiers remain after cleanup; defaults copied by an
        // earlier call are not ours, so they survive clearGemModifiers and this check keeps them
        // from being added twice.
        if (!gems.isEmpty() && (meta.getAttributeModifiers() == null || meta.getAttributeModifiers().isEmpty())) {
            // Custom modifiers replace the material defaults, so keep them explicitly.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Every slot's defaults are added, so the item keeps its base stats in whichever
                // slot they applied.
                item.getType().getDefaultAttributeModifiers(slot).forEach(meta::addAttributeModifier);
            }
        }

        for (var e : gems.entrySet()) {
            GemType type = e.getKey();
            // The tier is 0..2 because readGemsWithTier clamps it, and 2 falls into each default
            // branch below.
            int tier = e.getValue();

            switch (type) {
                case SAPPHIRE -> {
                    // KB-resist por pieza (HEAD/CHEST/LEGS/FEET)
                    double reduction = switch (tier) {
                        case 0 -> 0.05;
                        case 1 -> 0.10;
                        default -> 0.15;
                    };
                    // Example: a tier-1 Sapphire adds 0.10 knockback resistance, 10% on the
                    // attribute's 0..1 scale.
                    applySapphire(meta, reduction);
                }
                case TOPAZ -> {
                    // Hand-only: +Luck
                    double luck = switch (tier) {
                        case 0 -> 0.03;
                        case 1 -> 0.06;
                        default -> 0.10;
                    };
                    applyTopaz(meta, luck);
                }
                case BLOODSTONE -> {
                    double bonus = switch (tier) {
                        case 0 -> 0.05;
                        case 1 -> 0.10;
                        default -> 0.20;
                    };
                    // MULTIPLY_SCALAR_1 multiplies by 1 + amount, so a tier-2 Bloodstone gives
                    // attack damage x1.20.
                    applyBloodstone(meta, bonus);
                }
                default -> {}
            }
        }

        // getItemMeta works on a copy, so none of the removals or additions above reach the item
        // until this line.
        item.setItemMeta(meta);
    }

    /** AD multiplicador. */
    private static void applyBloodstone(ItemMeta meta, double bonusMul) {
        // Bound to HAND, so the multiplier applies only while the item is in the main hand.
        AttributeModifier mod = new AttributeModifier(
                UUID_BLOODSTONE_AD,
                GEM_MOD_PREFIX + "bloodstone-ad",
                bonusMul,
                AttributeModifier.Operation.MULTIPLY_SCALAR_1,
                EquipmentSlot.HAND
        );
        meta.addAttributeModifier(Attribute.GENERIC_ATTACK_DAMAGE, mod);
    }

    /** KB-resist por cada pieza (HEAD/CHEST/LEGS/FEET). */
    private static void applySapphire(ItemMeta meta, double kbRes) {
        // One modifier per armour slot, all with the same amount, so the bonus applies in
        // whichever armour slot the item is worn.
        AttributeModifier head = new AttributeModifier(
                UUID_SAPPHIRE_KBRES, GEM_MOD_PREFIX + "sapphire-kbres", kbRes,
                AttributeModifier.Operation.ADD_NUMBER, EquipmentSlot.HEAD
        );
        AttributeModifier chest = new AttributeModifier(
                UUID_SAPPHIRE_KBRES, GEM_MOD_PREFIX + "sapphire-kbres", kbRes,
                AttributeModifier.Operation.ADD_NUMBER, EquipmentSlot.CHEST
        );
        AttributeModifier legs = new AttributeModifier(
                UUID_SAPPHIRE_KBRES, GEM_MOD_PREFIX + "sapphire-kbres", kbRes,
                AttributeModifier.Operation.ADD_NUMBER, EquipmentSlot.LEGS
        );
        AttributeModifier feet = new AttributeModifier(
                UUID_SAPPHIRE_KBRES, GEM_MOD_PREFIX + "sapphire-kbres", kbRes,
                AttributeModifier.Operation.ADD_NUMBER, EquipmentSlot.FEET
        );
        meta.addAttributeModifier(Attribute.GENERIC_KNOCKBACK_RESISTANCE, head);
        meta.addAttributeModifier(Attribute.GENERIC_KNOCKBACK_RESISTANCE, chest);
        meta.addAttributeModifier(Attribute.GENERIC_KNOCKBACK_RESISTANCE, legs);
        meta.addAttributeModifier(Attribute.GENERIC_KNOCKBACK_RESISTANCE, feet);
    }

    /** Luck solo en mano principal. */
    private static void applyTopaz(ItemMeta meta, double luck) {
        AttributeModifier mod = new AttributeModifier(
                UUID_TOPAZ_LUCK,
                GEM_MOD_PREFIX + "topaz-luck",
                luck,
                AttributeModifier.Operation.ADD_NUMBER,
                EquipmentSlot.HAND
        );
        // With tier 1 the holder gains +0.06 luck while the item is in the main hand.
        meta.addAttributeModifier(Attribute.GENERIC_LUCK, mod);
    }

    /** Borra todos los modificadores que seamos nosotros (por UUID o prefijo en nombre). */
    private static void clearGemModifiers(ItemMeta meta) {
        Multimap<Attribute, AttributeModifier> all = meta.getAttributeModifiers();
        if (all == null || all.isEmpty()) return;

        // Matches are collected first and removed afterwards, so the multimap being iterated is
        // not changed during the loop.
        List<Map.Entry<Attribute, AttributeModifier>> toRemove = new ArrayList<>();
        for (var e : all.entries()) {
            AttributeModifier am = e.getValue();
            if (am == null) continue;
            String name = am.getName();
            UUID id = am.getUniqueId();

            // Either test is enough: the prefix catches gem modifiers with other UUIDs, the UUIDs
            // catch ones whose name differs.
            boolean isOurName = name != null && name.startsWith(GEM_MOD_PREFIX);
            boolean isOurUUID = UUID_BLOODSTONE_AD.equals(id)
                    || UUID_SAPPHIRE_KBRES.equals(id)
                    || UUID_TOPAZ_LUCK.equals(id);

            if (isOurName || isOurUUID) toRemove.add(e);
        }
        for (var e : toRemove) {
            // Removal targets the exact attribute and modifier pair, leaving other modifiers on
            // the same attribute in place.
            meta.removeAttributeModifier(e.getKey(), e.getValue());
        }
    }
}
