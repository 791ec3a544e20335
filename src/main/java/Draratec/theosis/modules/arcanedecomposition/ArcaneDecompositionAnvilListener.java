/*
 * Handles anvil operations for decomposition tomes and for merges of books over the enchantment
 * cap: onPrepare shows the result and its level cost, and onClick on the output slot works out the
 * same operation again, charges levels and changes the inputs itself. Both handlers act only when
 * anvilOps reports a Theosis operation, and they try the tome path first, then the merge. When a
 * result is taken, the click is cancelled and AnvilTransactionSupport hands the item over, so the
 * game's own anvil handling does not run.
 */
package draratec.theosis.modules.arcanedecomposition;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.util.anvil.AnvilOperationUtil;
import draratec.theosis.util.anvil.AnvilTransactionSupport;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public final class ArcaneDecompositionAnvilListener implements Listener {
    private final LangService lang;
    private final ArcaneDecompositionService service;
    private final ArcaneDecompositionAnvilOperationService operations;
    private final AnvilOperationUtil anvilOps;

    public ArcaneDecompositionAnvilListener(ConfigService config, LangService lang, ArcaneDecompositionService service) {
        this.lang = lang;
        this.service = service;
        this.operations = new ArcaneDecompositionAnvilOperationService(config, service);
        // Built with only the decomposition service; the other two arguments are null.
        this.anvilOps = new AnvilOperationUtil(null, service, null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepare(PrepareAnvilEvent e) {
        AnvilInventory inv = e.getInventory();
        if (!anvilOps.isTheosisOperation(inv)) return;

        // When any tome is present, the tome path decides alone; if it has no valid operation the
        // result is cleared and a cost of 0 is shown, so no vanilla result appears.
        if (operations.hasAnyTome(inv)) {
            ArcaneDecompositionAnvilOperationService.Op op = operations.compute(inv);
            if (op == null) {
                e.setResult(null);
                AnvilTransactionSupport.setShownCost(inv, 0);
                return;
            }
            // Cloned so the inventory never holds the operation's own result stack.
            e.setResult(op.result().clone());
            AnvilTransactionSupport.setShownCost(inv, op.levelCost());
            return;
        }

        ArcaneDecompositionAnvilOperationService.MergeOp mergeOp = operations.computeOvercapBookMerge(inv);
        // With neither a tome nor a merge, the vanilla result is left as it is.
        if (mergeOp == null) return;

        e.setResult(mergeOp.result().clone());
        AnvilTransactionSupport.setShownCost(inv, mergeOp.levelCost());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        if (!(e.getInventory() instanceof AnvilInventory inv)) return;
        // Raw slot 2 is the anvil's output slot.
        if (e.getRawSlot() != 2) return;
        if (!anvilOps.isTheosisOperation(inv)) return;

        if (operations.hasAnyTome(inv)) {
            // Computed from the current inputs instead of trusting the shown result, which may be
            // stale.
            ArcaneDecompositionAnvilOperationService.Op op = operations.compute(inv);
            if (op == null) {
                e.setCancelled(true);
                inv.setItem(2, null);
                AnvilTransactionSupport.setShownCost(inv, 0);
                player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
                return;
            }

            ItemStack clicked = e.getCurrentItem();
            // An empty output slot leaves the event uncancelled, so the game handles it.
            if (clicked == null || clicked.getType().isAir()) return;

            // Creative players skip both the level check and the charge.
            if (player.getGameMode() != GameMode.CREATIVE && player.getLevel() < op.levelCost()) {
                e.setCancelled(true);
                player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
                return;
            }

            e.setCancelled(true);
            ItemStack out = op.result().clone();
            // Exactly one item is given, whatever amount the computed result holds.
            out.setAmount(1);
            AnvilTransactionSupport.giveResultToPlayer(e, player, out);
            // Math.max keeps the level from going negative.
            if (player.getGameMode() != GameMode.CREATIVE) player.setLevel(Math.max(0, player.getLevel() - op.levelCost()));

            AnvilTransactionSupport.consumeOne(inv, op.tomeSlot());
            // A PERFECT tome leaves the base item in place, cleaned by the service; any other tome
            // destroys it.
            if (op.tomeType() == ArcaneDecompositionService.TomeType.PERFECT) {
                ItemStack base = inv.getItem(op.baseSlot());
                inv.setItem(op.baseSlot(), service.cleanItem(base));
            } else {
                inv.setItem(op.baseSlot(), null);
            }

            // Clears the output and shown cost so the finished result cannot be taken a second
            // time, then passes 0.12 to damageAnvil.
            inv.setItem(2, null);
            AnvilTransactionSupport.setShownCost(inv, 0);
            AnvilTransactionSupport.damageAnvil(inv, 0.12);

            player.sendMessage(lang.tr(player, "arcane_decomposition.messages.anvil_success"));
            player.playSound(player, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.7f, 1.2f);
            return;
        }

        // Mirrors the tome path, but one book is consumed and the base is always removed.
        ArcaneDecompositionAnvilOperationService.MergeOp mergeOp = operations.computeOvercapBookMerge(inv);
        if (mergeOp == null) return;

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;

        if (player.getGameMode() != GameMode.CREATIVE && player.getLevel() < mergeOp.levelCost()) {
            e.setCancelled(true);
            player.playSound(player, Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
            return;
        }

        e.setCancelled(true);
        ItemStack out = mergeOp.result().clone();
        out.setAmount(1);
        AnvilTransactionSupport.giveResultToPlayer(e, player, out);
        if (player.getGameMode() != GameMode.CREATIVE) player.setLevel(Math.max(0, player.getLevel() - mergeOp.levelCost()));

        AnvilTransactionSupport.consumeOne(inv, mergeOp.bookSlot());
        inv.setItem(mergeOp.baseSlot(), null);
        inv.setItem(2, null);
        AnvilTransactionSupport.setShownCost(inv, 0);
        AnvilTransactionSupport.damageAnvil(inv, 0.12);

        player.sendMessage(lang.tr(player, "arcane_decomposition.messages.anvil_success"));
        player.playSound(player, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.7f, 1.2f);
    }
}
