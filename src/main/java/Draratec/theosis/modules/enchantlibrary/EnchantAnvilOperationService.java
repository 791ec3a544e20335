/*
 * Decides what applying a library enchant book to an item in an anvil yields. compute checks the
 * pair, with the target in slot 0 and the book in slot 1, and resolves the book's single stored
 * enchantment. It then checks applicability and conflicts and works out the output level. It
 * returns the enchanted copy with its level cost, or null when the operation is not allowed.
 * computeOp only collects the inputs and rename text from a live anvil.
 */
package draratec.theosis.modules.enchantlibrary;

import draratec.theosis.util.anvil.AnvilTransactionSupport;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class EnchantAnvilOperationService {

    public record Op(ItemStack result, int levelCost) {
    }

    private final EnchantLibraryService svc;

    public EnchantAnvilOperationService(EnchantLibraryService svc) {
        this.svc = svc;
    }

    public boolean hasAnyLibraryBook(AnvilInventory inv) {
        if (inv == null) return false;
        return svc.isLibraryEnchantBook(inv.getItem(0)) || svc.isLibraryEnchantBook(inv.getItem(1));
    }

    public Op computeOp(AnvilInventory inv) {
        ItemStack left = inv.getItem(0);
        ItemStack right = inv.getItem(1);
        String rename = AnvilTransactionSupport.safeRenameText(inv);
        return compute(left, right, rename);
    }

    public Op compute(ItemStack left, ItemStack right, String renameText) {
        if (left == null || left.getType().isAir()) return null;
        if (!svc.isLibraryEnchantBook(right)) return null;

        if (svc.isLibraryEnchantBook(left)) return null;

        // Plain and enchanted books are rejected as targets, so this path never merges a library
        // book into another book.
        if (left.getType() == Material.BOOK || left.getType() == Material.ENCHANTED_BOOK) return null;

        var stored = svc.readSingleStoredEnchant(right);
        if (stored == null) return null;

        Enchantment ench = svc.enchantmentFromKey(stored.key);
        if (ench == null) return null;

        if (!canApply(left, ench)) return null;
        if (hasConflict(left, ench)) return null;

        int cur = left.getEnchantmentLevel(ench);
        // A stored level below 1 counts as 1, and a level above the library's maximum for that
        // enchant rejects the book.
        int inLvl = Math.max(1, stored.level);
        int maxLvl = svc.maxLevelForEnchant(stored.key);

        if (inLvl > maxLvl) return null;

        int outLvl;
        // Equal levels combine one step up: item 2 with book 2 and max 4 gives 3. Otherwise the
        // higher level wins. Item 0 with book 3 gives 3, while item 3 with book 2 gives 3, which
        // is no gain, so null is returned below.
        if (cur > 0 && cur == inLvl && cur < maxLvl) {
            outLvl = cur + 1;
        } else {
            outLvl = Math.max(cur, inLvl);
        }
        outLvl = Math.max(1, Math.min(maxLvl, outLvl));
        if (outLvl <= cur) return null;

        ItemStack out = left.clone();
        out.setAmount(1);
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return null;

        // The true flag lets the level exceed the enchantment's vanilla maximum; the library
        // maximum was already enforced above.
        meta.addEnchant(ench, outLvl, true);
        if (renameText != null && !renameText.isBlank()) {
            meta.setDisplayName(renameText);
        }
        out.setItemMeta(meta);

        var stats = svc.plugin() == null ? null : svc.plugin().rarityStatsService();
        if (stats != null) {
            stats.refreshEnchantLore(out);
        }

        // The cost is the output level, plus one when the item already had the enchant. For
        // example, raising 2 to 3 costs 4.
        int cost = Math.max(1, outLvl);
        if (cur > 0) cost += 1;

        return new Op(out, cost);
    }

    private boolean canApply(ItemStack target, Enchantment ench) {
        if (target == null || ench == null) return false;
        if (target.containsEnchantment(ench)) return true;
        try {
            // If the server's applicability check throws, the enchant is allowed and the anvil is
            // not blocked.
            return ench.canEnchantItem(target);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private boolean hasConflict(ItemStack target, Enchantment add) {
        for (Enchantment existing : target.getEnchantments().keySet()) {
            if (existing.equals(add)) continue;
            try {
                // Conflicts are checked in both directions, and a pair whose check throws counts
                // as not conflicting.
                if (existing.conflictsWith(add) || add.conflictsWith(existing)) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
