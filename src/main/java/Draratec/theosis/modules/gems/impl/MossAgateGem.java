/*
 * Hoe gem that may replant a crop a player has just broken. The drop handler checks survival mode,
 * PassiveGemEffects.mature and a roll against the main-hand moss agate value, then schedules work
 * for the block's region. That task puts the same crop back and takes one plain seed from the
 * player's inventory.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class MossAgateGem extends PassiveGem {
    public MossAgateGem() {
        super("moss_agate", "jade", Gear.HOE, 35, 65, 100);
    }

    public void replant(PassiveGemEffects effects, BlockDropItemEvent event) {
        Player player = event.getPlayer();
        if (!effects.active(player) || !PassiveGemEffects.survival(player) || !PassiveGemEffects.mature(event) || !PassiveGemEffects.roll(effects.value(player.getInventory().getItemInMainHand(), this))) return;
        Location source = event.getBlock().getLocation();
        Material crop = event.getBlockState().getType();
        // Location and crop type are captured now because the task runs later; it rechecks
        // closing, cancellation, ownership and activity since any of them may have changed.
        TheosisScheduler.region(effects.plugin(), source, () -> {
            if (effects.isClosed() || event.isCancelled() || !TheosisRegionOwnership.isOwned(player) || !effects.active(player)) return;
            Block block = source.getBlock();
            Block soil = block.getRelative(0, -1, 0);
            // Only an empty space above the right soil is refilled: soul sand for nether wart,
            // farmland for any other crop.
            if (!TheosisRegionOwnership.isOwned(soil) || !block.getType().isAir() || soil.getType() != (crop == Material.NETHER_WART ? Material.SOUL_SAND : Material.FARMLAND)) return;
            int slot = player.getInventory().first(PassiveGemEffects.seed(crop));
            if (slot < 0) return;
            ItemStack seed = player.getInventory().getItem(slot);
            // Seeds carrying item meta are left alone, so customised stacks are never consumed.
            if (seed == null || seed.hasItemMeta()) return;
            BlockState replaced = block.getState();
            // The crop is set without physics before the place event fires so listeners see the
            // placed block; the saved state lets a refusal be undone.
            block.setType(crop, false);
            BlockPlaceEvent placed = new BlockPlaceEvent(block, replaced, soil, seed.clone(), player, true, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(placed);
            // A cancelled or unbuildable placement restores the previous block state and consumes
            // no seed.
            if (placed.isCancelled() || !placed.canBuild()) {
                replaced.update(true, false);
                return;
            }
            // Exactly one seed is taken only after placement is accepted; a stack that reaches 0
            // clears the slot instead of being left empty.
            seed.setAmount(seed.getAmount() - 1);
            player.getInventory().setItem(slot, seed.getAmount() == 0 ? null : seed);
        });
    }
}
