/*
 * Works out the result and level cost of two anvil operations: applying an arcane tome to an item,
 * and merging an enchanted book onto an item when the merge would push some enchantment past its
 * vanilla maximum. Each operation has an inventory overload that reads slots 0 and 1 plus the
 * rename text, and an item overload that does the work. Both return null whenever the pair does
 * not qualify. The returned records hold the result, the cost and which slot held the base and
 * which held the tome or book, so a caller knows which inputs to consume.
 */
package draratec.theosis.modules.arcanedecomposition;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import draratec.theosis.config.ConfigService;
import draratec.theosis.util.EnchantmentLimits;
import draratec.theosis.util.anvil.AnvilTransactionSupport;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class ArcaneDecompositionAnvilOperationService {
    /**
     * Slot numbers are anvil input indices, 0 for the left slot and 1 for the right.
     */
    public record Op(ItemStack result, int levelCost, int baseSlot, int tomeSlot, ArcaneDecompositionService.TomeType tomeType) {}
    public record MergeOp(ItemStack result, int levelCost, int baseSlot, int bookSlot) {}

    private final ConfigService config;
    private final ArcaneDecompositionService service;

    public ArcaneDecompositionAnvilOperationService(ConfigService config, ArcaneDecompositionService service) {
        this.config = config;
        this.service = service;
    }

    public boolean hasAnyTome(AnvilInventory inv) {
        return service.isArcaneTome(inv.getItem(0)) || service.isArcaneTome(inv.getItem(1));
    }

    public Op compute(AnvilInventory inv) {
        ItemStack left = inv.getItem(0);
        ItemStack right = inv.getItem(1);
        return compute(left, right, AnvilTransactionSupport.safeRenameText(inv));
    }

    /**
     * Exactly one input must be an arcane tome; two tomes or none give null. The other input is
     * the base, which must be a non-air item that is neither a plain nor an enchanted book. The
     * service builds the output, and a null from it means there is no operation.
     */
    public Op compute(ItemStack left, ItemStack right, String renameText) {
        var leftType = service.arcaneTomeType(left);
        var rightType = service.arcaneTomeType(right);
        if (leftType == null && rightType == null) {
            return null;
        }

        ArcaneDecompositionService.TomeType tomeType;
        int tomeSlot;
        int baseSlot;
        if (leftType != null && rightType == null) {
            tomeType = leftType;
            tomeSlot = 0;
            baseSlot = 1;
        } else if (rightType != null && leftType == null) {
            tomeType = rightType;
            tomeSlot = 1;
            baseSlot = 0;
        } else {
            return null;
        }

        ItemStack base = baseSlot == 0 ? left : right;
        if (base == null || base.getType().isAir()) {
            return null;
        }
        if (base.getType() == Material.BOOK || base.getType() == Material.ENCHANTED_BOOK) {
            return null;
        }

        ItemStack result = service.buildExtractionResult(base, tomeType);
        if (result == null) {
            return null;
        }

        // The configured cost is floored at 1, so a value of 0 or below still charges one level;
        // the key defaults to 12.
        int cost = Math.max(1, config.main().getInt("arcane_decomposition_table.anvil.level_cost", 12));
        return new Op(result, cost, baseSlot, tomeSlot, tomeType);
    }

    public MergeOp computeOvercapBookMerge(AnvilInventory inv) {
        ItemStack left = inv.getItem(0);
        ItemStack right = inv.getItem(1);
        return computeOvercapBookMerge(left, right, AnvilTransactionSupport.safeRenameText(inv));
    }

    /**
     * Combines the book's stored enchantments onto a copy of the base. Each enchantment must fit
     * the item and must not conflict with those already on the result. Its level follows the anvil
     * rule and is then capped.
     */
    public MergeOp computeOvercapBookMerge(ItemStack left, ItemStack right, String renameText) {
        if (left == null || left.getType().isAir() || right == null || right.getType().isAir()) {
            return null;
        }

        int bookSlot;
        int baseSlot;
        // Exactly one input may be an enchanted book; two books or none give null.
        if (left.getType() == Material.ENCHANTED_BOOK && right.getType() != Material.ENCHANTED_BOOK) {
            bookSlot = 0;
            baseSlot = 1;
        } else if (right.getType() == Material.ENCHANTED_BOOK && left.getType() != Material.ENCHANTED_BOOK) {
            bookSlot = 1;
            baseSlot = 0;
        } else {
            return null;
        }

        ItemStack base = baseSlot == 0 ? left : right;
        ItemStack book = bookSlot == 0 ? left : right;
        if (base == null || base.getType().isAir() || book == null || book.getType().isAir()) {
            return null;
        }
        if (base.getType() == Material.BOOK || base.getType() == Material.ENCHANTED_BOOK) {
            return null;
        }

        if (!(book.getItemMeta() instanceof EnchantmentStorageMeta storageMeta)) {
            return null;
        }
        Map<Enchantment, Integer> stored = storageMeta.getStoredEnchants();
        if (stored.isEmpty()) {
            return null;
        }
        // The merge is only offered when at least one stored enchantment would end above its
        // vanilla maximum.
        if (!wouldExceedVanilla(base, stored)) {
            return null;
        }

        ItemStack result = base.clone();
        result.setAmount(1);
        // The merged map starts as a copy of the base's enchantments, and each accepted entry is
        // added to it. Later book entries are therefore checked for conflicts against earlier ones
        // too.
        Map<Enchantment, Integer> merged = new LinkedHashMap<>(result.getEnchantments());
        int applied = 0;
        for (Map.Entry<Enchantment, Integer> entry : stored.entrySet()) {
            Enchantment enchantment = entry.getKey();
            // Stored levels are floored at 1 and current levels at 0.
            int incoming = Math.max(1, entry.getValue());
            if (!canApplyOnItem(result, enchantment, merged)) {
                continue;
            }
            int current = Math.max(0, merged.getOrDefault(enchantment, 0));
            // Equal non-zero levels step up by one, and otherwise the higher level wins. For
            // example, base 5 with book 5 gives 6, base 3 with book 5 gives 5, and an absent
            // enchantment with book 2 gives 2.
            int outLevel = (current > 0 && current == incoming) ? current + 1 : Math.max(current, incoming);
            // The configured anvil cap can undo the gain. If current is 6, book is 6 and the cap
            // is 6, then 7 is capped to 6, which is not above current, so the entry is skipped and
            // not counted.
            outLevel = Math.min(outLevel, EnchantmentLimits.anvilCap(config.enchants(), enchantment));
            if (outLevel <= current) {
                continue;
            }
            merged.put(enchantment, outLevel);
            applied++;
        }

        // Null unless at least one enchantment was added or raised.
        if (applied <= 0) {
            return null;
        }

        // All existing enchantments are removed and the merged set is re-added with
        // addUnsafeEnchantment, which accepts levels above the normal maximum. The loop walks a
        // copied key set, so removal never touches the set being iterated.
        for (Enchantment enchantment : new HashSet<>(result.getEnchantments().keySet())) {
            result.removeEnchantment(enchantment);
        }
        for (Map.Entry<Enchantment, Integer> entry : merged.entrySet()) {
            result.addUnsafeEnchantment(entry.getKey(), entry.getValue());
        }

        // A null or blank rename text leaves the name unchanged.
        if (renameText != null && !renameText.isBlank()) {
            ItemMeta meta = result.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(renameText);
                result.setItemMeta(meta);
            }
        }
        // Runs after the enchantments and name are final.
        service.refreshEnchantLore(result);

        int baseCost = Math.max(1, config.main().getInt("arcane_decomposition_table.anvil.level_cost", 12));
        // One extra level per applied enchantment beyond the first. With the default 12 and three
        // applied, the cost is 14.
        int cost = Math.max(1, baseCost + Math.max(0, applied - 1));
        return new MergeOp(result, cost, baseSlot, bookSlot);
    }

    /**
     * Applies the same combining rule as the merge against each enchantment's getMaxLevel,
     * ignoring whether it fits the item or conflicts. For example, with a maximum of 5, base 5 and
     * book 5 give 6, so this returns true.
     */
    private static boolean wouldExceedVanilla(ItemStack base, Map<Enchantment, Integer> incoming) {
        if (incoming.isEmpty()) {
            return false;
        }
        Map<Enchantment, Integer> current = base.getEnchantments();
        for (Map.Entry<Enchantment, Integer> entry : incoming.entrySet()) {
            Enchantment enchantment = entry.getKey();
            int inLevel = Math.max(1, entry.getValue());
            int curLevel = Math.max(0, current.getOrDefault(enchantment, 0));
            int outLevel = (curLevel > 0 && curLevel == inLevel) ? curLevel + 1 : Math.max(curLevel, inLevel);
            if (outLevel > enchantment.getMaxLevel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects a null enchantment, one that cannot enchant the item, or one whose check throws. It
     * then tests conflicts in both directions against every other enchantment already in merged.
     * Skipping the same enchantment lets an upgrade pass.
     */
    private static boolean canApplyOnItem(ItemStack base, Enchantment incoming, Map<Enchantment, Integer> merged) {
        if (incoming == null) {
            return false;
        }
        try {
            if (!incoming.canEnchantItem(base)) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
        for (Enchantment existing : merged.keySet()) {
            if (existing.equals(incoming)) {
                continue;
            }
            try {
                if (existing.conflictsWith(incoming) || incoming.conflictsWith(existing)) {
                    return false;
                }
            } catch (Throwable ignored) {
                // If conflict API unsupported, allow evaluation to continue.
            }
        }
        return true;
    }
}
