/*
 * Adds gem operations to the standard anvil screen. onPrepare computes the operation from slots 0
 * and 1, sets a cloned result and the shown level cost. onClick recomputes the operation on a
 * click in the result slot instead of trusting the preview, cancels the vanilla handling, hands
 * over one result item, charges levels, consumes the inputs by operation type and may damage the
 * anvil. Both handlers ignore anvils that the shared utility does not treat as Theosis operations.
 */
package draratec.theosis.modules.gems.listener;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.gems.GemItemFactory;
import draratec.theosis.modules.gems.registry.GemRegistry;
import draratec.theosis.util.anvil.AnvilOperationUtil;
import draratec.theosis.util.anvil.AnvilTransactionSupport;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public final class GemAnvilListener implements Listener {
    private final ConfigService config;
    private final GemAnvilOperationService operations;
    private final AnvilOperationUtil anvilOps;

    public GemAnvilListener(ConfigService config, TheosisItemService itemService,
                            GemRegistry gemRegistry, GemItemFactory itemFactory) {
        // Convenience constructor that builds its own operation service from the registry and item
        // factory.
        this(config, itemService, new GemAnvilOperationService(config, itemService, gemRegistry, itemFactory));
    }

    public GemAnvilListener(ConfigService config, TheosisItemService itemService,
                            GemAnvilOperationService operations) {
        this.config = config;
        this.operations = operations;
        // The utility is built with only the item service and is used here just for the
        // isTheosisOperation check.
        this.anvilOps = new AnvilOperationUtil(itemService, null, null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepare(PrepareAnvilEvent e) {
        AnvilInventory inv = e.getInventory();
        if (!anvilOps.isTheosisOperation(inv)) return;

        ItemStack left = inv.getItem(0);
        ItemStack right = inv.getItem(1);
        if (left == null || left.getType().isAir() || right == null || right.getType().isAir()) return;

        // Only the first Player viewer is used; with no viewer the locale falls back to en_us and
        // the undiscounted cost is shown.
        Player viewer = firstViewer(inv);
        String locale = viewerLocale(inv, viewer);

        GemAnvilOperationService.Op op = operations.computeOp(locale, inv, left, right);
        if (op == null) return;

        int shownCost = op.levelCost();
        if (viewer != null) shownCost = operations.applyAmethystDiscount(viewer, shownCost);

        // Cloned so that the stack placed in the result slot is a separate object from the
        // operation's result.
        e.setResult(op.result().clone());
        AnvilTransactionSupport.setShownCost(inv, shownCost);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!(e.getInventory() instanceof AnvilInventory inv)) return;
        if (e.getRawSlot() != 2) return; // anvil result slot
        if (!anvilOps.isTheosisOperation(inv)) return;

        ItemStack left = inv.getItem(0);
        ItemStack right = inv.getItem(1);
        if (left == null || left.getType().isAir() || right == null || right.getType().isAir()) return;

        String locale = viewerLocale(inv, p);
        GemAnvilOperationService.Op op = operations.computeOp(locale, inv, left, right);
        if (op == null) return;

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;

        // The discount is computed for everyone, but creative players skip both the level check
        // and the deduction.
        int cost = operations.applyAmethystDiscount(p, op.levelCost());
        if (p.getGameMode() != GameMode.CREATIVE && p.getLevel() < cost) {
            e.setCancelled(true);
            p.playSound(p, Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // Cancelling stops vanilla from moving the result and charging its own cost; this handler
        // performs the whole transaction itself.
        e.setCancelled(true);

        ItemStack out = op.result().clone();
        out.setAmount(1);
        AnvilTransactionSupport.giveResultToPlayer(e, p, out);

        // Math.max keeps levels from going negative if the level count changed since the check.
        if (p.getGameMode() != GameMode.CREATIVE) p.setLevel(Math.max(0, p.getLevel() - cost));

        // Socketing clears the whole base slot and takes one gem, while an upgrade takes one item
        // from each input slot.
        switch (op.type()) {
            case SOCKET, ADD_SOCKET -> {
                inv.setItem(op.baseSlot(), null);
                AnvilTransactionSupport.consumeOne(inv, op.gemSlot());
            }
            case UPGRADE -> {
                AnvilTransactionSupport.consumeOne(inv, 0);
                AnvilTransactionSupport.consumeOne(inv, 1);
            }
        }

        // Clearing the result slot and the shown cost stops a stale preview from being taken again
        // before the next prepare event.
        inv.setItem(2, null);
        AnvilTransactionSupport.setShownCost(inv, 0);

        damageAnvil(inv);

        p.playSound(p, Sound.BLOCK_ANVIL_USE, 0.7f, 1.2f);
    }

    private void damageAnvil(AnvilInventory inv) {
        // Damage is on by default, with a break chance of 0.12 unless configured otherwise.
        if (!config.gems().getBoolean("gems.anvil.damage_anvil", true)) return;
        double breakChance = config.gems().getDouble("gems.anvil.break_chance", 0.12);
        AnvilTransactionSupport.damageAnvil(inv, breakChance);
    }

    private static Player firstViewer(AnvilInventory inv) {
        for (HumanEntity he : inv.getViewers()) {
            if (he instanceof Player p) return p;
        }
        return null;
    }

    private static String viewerLocale(AnvilInventory inv, Player p) {
        if (p == null) return "en_us";
        String loc = p.getLocale();
        if (loc == null || loc.isBlank()) return "en_us";
        // Normalises to lower case with underscores; for example, "en-US" becomes "en_us".
        return loc.toLowerCase().replace('-', '_');
    }
}
