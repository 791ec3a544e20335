/*
 * Turns two anvil input stacks into a priced result and then applies it to the inventory. preview
 * asks each available operation service in a fixed order: gems first, then the enchant library,
 * then arcane extraction, then the overcap book merge. The first match becomes a Preview that
 * holds a cloned result, an XP level cost and the service's own operation object. execute takes
 * that Preview and re-reads the inputs from slots 11 (left) and 15 (right). It consumes or clears
 * them according to the kind, charges levels and hands the result to the player. A Preview should
 * come from the current slot contents, because execute casts raw by kind and trusts its slot
 * indices.
 */
package draratec.theosis.modules.arcaneanvil;

import java.util.HashMap;

import draratec.theosis.config.LangService;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionAnvilOperationService;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionService;
import draratec.theosis.modules.enchantlibrary.EnchantAnvilOperationService;
import draratec.theosis.modules.gems.listener.GemAnvilOperationService;
import draratec.theosis.util.PersistentDataNumbers;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ArcaneAnvilManager {

    private final ArcaneAnvilConfig config;
    private final LangService lang;
    private final GemAnvilOperationService gemOps;
    private final EnchantAnvilOperationService enchantOps;
    private final ArcaneDecompositionAnvilOperationService arcaneOps;
    private final ArcaneDecompositionService arcaneService;

    public ArcaneAnvilManager(ArcaneAnvilConfig config,
                              LangService lang,
                              GemAnvilOperationService gemOps,
                              EnchantAnvilOperationService enchantOps,
                              ArcaneDecompositionAnvilOperationService arcaneOps,
                              ArcaneDecompositionService arcaneService) {
        this.config = config;
        this.lang = lang;
        this.gemOps = gemOps;
        this.enchantOps = enchantOps;
        this.arcaneOps = arcaneOps;
        this.arcaneService = arcaneService;
    }

    public enum Kind { GEM, ENCHANT_LIBRARY, EXTRACTION, EXTRACTION_MERGE }

    /**
     * raw is the operation object of the service that matched, and execute casts it back according
     * to kind; result is a clone, so editing it does not change the service's item.
     */
    public record Preview(Kind kind, ItemStack result, int xpCost, Object raw) {}

    /**
     * The order of these checks sets priority: a pair that both gems and the enchant library
     * accept becomes a GEM preview. A null service is skipped. Only the gem service receives the
     * locale.
     */
    public Preview preview(String locale, ItemStack left, ItemStack right) {
        if (gemOps != null) {
            GemAnvilOperationService.Op op = gemOps.computeOp(locale, null, left, right);
            if (op != null) {
                // Upgrades are priced by the config from the tier of the output gem and the base
                // level cost; other gem operations use levelCost unchanged.
                int cost = op.type() == GemAnvilOperationService.OpType.UPGRADE
                        ? config.upgradeGemCost(resolveGemOutTier(op), op.levelCost())
                        : op.levelCost();
                return new Preview(Kind.GEM, op.result().clone(), cost, op);
            }
        }
        if (enchantOps != null) {
            EnchantAnvilOperationService.Op op = enchantOps.compute(left, right, null);
            if (op != null) {
                return new Preview(Kind.ENCHANT_LIBRARY, op.result().clone(), op.levelCost(), op);
            }
        }
        if (arcaneOps != null) {
            ArcaneDecompositionAnvilOperationService.Op op = arcaneOps.compute(left, right, null);
            if (op != null) {
                return new Preview(Kind.EXTRACTION, op.result().clone(), config.extractEnchantCost(), op);
            }
            // The merge is tried only when plain extraction returned null; both are charged
            // extractEnchantCost.
            ArcaneDecompositionAnvilOperationService.MergeOp merge = arcaneOps.computeOvercapBookMerge(left, right, null);
            if (merge != null) {
                return new Preview(Kind.EXTRACTION_MERGE, merge.result().clone(), config.extractEnchantCost(), merge);
            }
        }
        // Null means no service recognised the pair, and execute returns false for it.
        return null;
    }

    public boolean execute(Player player, Inventory inv, Preview preview) {
        if (preview == null) return false;
        // Creative players skip both this level check and the deduction further down.
        if (player.getGameMode() != GameMode.CREATIVE && player.getLevel() < preview.xpCost()) {
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
            player.sendMessage(lang.tr(player, "chisel_arcane.arcane_anvil.messages.not_enough_xp"));
            return false;
        }

        // The player receives a single item, even if the previewed result had a larger amount.
        ItemStack out = preview.result().clone();
        out.setAmount(1);

        ItemStack left = inv.getItem(11);
        ItemStack right = inv.getItem(15);
        switch (preview.kind()) {
            case GEM -> {
                GemAnvilOperationService.Op op = (GemAnvilOperationService.Op) preview.raw();
                // An upgrade uses one item from each side. For other gem operations, the base side
                // (baseSlot 0 means left) is cleared entirely and the other side loses one item.
                if (op.type() == GemAnvilOperationService.OpType.UPGRADE) {
                    inv.setItem(11, consumeOne(left));
                    inv.setItem(15, consumeOne(right));
                } else {
                    if (op.baseSlot() == 0) {
                        inv.setItem(11, null);
                        inv.setItem(15, consumeOne(right));
                    } else {
                        inv.setItem(15, null);
                        inv.setItem(11, consumeOne(left));
                    }
                }
            }
            case ENCHANT_LIBRARY -> {
                inv.setItem(11, consumeOne(left));
                inv.setItem(15, consumeOne(right));
            }
            case EXTRACTION -> {
                ArcaneDecompositionAnvilOperationService.Op op = (ArcaneDecompositionAnvilOperationService.Op) preview.raw();
                // tomeSlot 0 means the tome is on the left, which loses one item. With a PERFECT
                // tome the other item comes back as arcaneService.cleanItem of itself; otherwise
                // that item is removed.
                if (op.tomeSlot() == 0) {
                    inv.setItem(11, consumeOne(left));
                    if (op.tomeType() == ArcaneDecompositionService.TomeType.PERFECT) {
                        inv.setItem(15, arcaneService.cleanItem(right));
                    } else {
                        inv.setItem(15, null);
                    }
                } else {
                    inv.setItem(15, consumeOne(right));
                    if (op.tomeType() == ArcaneDecompositionService.TomeType.PERFECT) {
                        inv.setItem(11, arcaneService.cleanItem(left));
                    } else {
                        inv.setItem(11, null);
                    }
                }
            }
            case EXTRACTION_MERGE -> {
                ArcaneDecompositionAnvilOperationService.MergeOp op =
                        (ArcaneDecompositionAnvilOperationService.MergeOp) preview.raw();
                // The book side loses one item and the opposite slot is emptied.
                if (op.bookSlot() == 0) {
                    inv.setItem(11, consumeOne(left));
                    inv.setItem(15, null);
                } else {
                    inv.setItem(15, consumeOne(right));
                    inv.setItem(11, null);
                }
            }
            default -> {}
        }

        if (player.getGameMode() != GameMode.CREATIVE) {
            // Math.max keeps the level at zero or above, although the check at the start already
            // ensures level >= cost for non-creative players.
            player.setLevel(Math.max(0, player.getLevel() - preview.xpCost()));
        }

        // addItem returns whatever did not fit; it is dropped at the player's location so the
        // result is not lost.
        HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(out);
        for (ItemStack rest : leftovers.values()) {
            if (rest != null && !rest.getType().isAir()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
            }
        }
        player.playSound(player, Sound.BLOCK_ANVIL_USE, 0.7f, 1.2f);
        player.sendMessage(lang.tr(player, "chisel_arcane.arcane_anvil.messages.success"));
        return true;
    }

    /**
     * Returns a clone reduced by one, or null for null, air or an amount of 1 or less. For
     * example, a stack of 3 becomes a clone of 2, and a stack of 1 becomes null, which empties the
     * slot once it is set.
     */
    private static ItemStack consumeOne(ItemStack in) {
        if (in == null || in.getType().isAir()) return null;
        ItemStack copy = in.clone();
        if (copy.getAmount() <= 1) return null;
        copy.setAmount(copy.getAmount() - 1);
        return copy;
    }

    /**
     * Reads the output tier from theosis:theosis_gem_tier. Missing meta, a missing value or any
     * throwable gives 1, and values below 1 are raised to 1 (0 → 1, 3 → 3).
     */
    private static int resolveGemOutTier(GemAnvilOperationService.Op op) {
        ItemStack result = op.result();
        if (result == null || !result.hasItemMeta()) return 1;
        try {
            Integer tier = PersistentDataNumbers.getInteger(
                    result.getItemMeta().getPersistentDataContainer(),
                    new NamespacedKey("theosis", "theosis_gem_tier")
            );
            return tier == null ? 1 : Math.max(1, tier);
        } catch (Throwable ignored) {
            return 1;
        }
    }
}
