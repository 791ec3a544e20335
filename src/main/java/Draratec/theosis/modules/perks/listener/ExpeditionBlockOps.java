package draratec.theosis.modules.perks.listener;

import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Campfire;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Territory-aware block helpers for perk listeners. */
final class ExpeditionBlockOps {
    private ExpeditionBlockOps() { }

    /**
     * Per thread, and cleared with remove once dispatch ends.
     */
    private static final ThreadLocal<Boolean> PROBE = ThreadLocal.withInitial(() -> false);

    /** True while a simulated block event is being dispatched, so listeners can ignore it. */
    static boolean probing() {
        return PROBE.get();
    }

    /**
     * Sets the block data without physics, then fires a simulated BlockPlaceEvent; if the event is denied,
     * the previous state is restored and false is returned.
     */
    static boolean change(Player player, Block block, BlockData next, ItemStack probeItem) {
        // Only owned land, in the player's world; tile entities only when a campfire keeps its type.
        if (!TheosisRegionOwnership.isOwned(player) || !TheosisRegionOwnership.isOwned(block)
            || !player.getWorld().equals(block.getWorld())) return false;
        // Tile entities are refused, except a campfire whose material stays the same.
        if (block.getState() instanceof TileState && !(block.getState() instanceof Campfire
            && next.getMaterial() == block.getType())) return false;
        BlockState before = block.getState();
        // Set before the block changes, so every listener run during the event sees probing as
        // true.
        PROBE.set(true);
        try {
            // No physics, so neighbours are not updated by a change that may still be undone.
            block.setBlockData(next, false);
            BlockPlaceEvent event = new BlockPlaceEvent(block, before, block, probeItem, player,
                true, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(event);
            // A refusal restores the earlier state by force, again without physics.
            if (event.isCancelled() || !event.canBuild()) { before.update(true, false); return false; }
            return true;
        } catch (RuntimeException exception) { before.update(true, false); throw exception; }
        finally { PROBE.remove(); }
    }

    /**
     * Checks break permission on owned land by firing a simulated BlockBreakEvent without drops or experience.
     */
    static boolean mayBreak(Player player, Block block) {
        // Both the player and the block must be on owned land before the probe runs.
        if (!TheosisRegionOwnership.isOwned(player) || !TheosisRegionOwnership.isOwned(block)) return false;
        PROBE.set(true);
        try {
            BlockBreakEvent event = new BlockBreakEvent(block, player);
            event.setDropItems(false);
            event.setExpToDrop(0);
            Bukkit.getPluginManager().callEvent(event);
            return !event.isCancelled();
        } finally {
            PROBE.remove();
        }
    }
}
