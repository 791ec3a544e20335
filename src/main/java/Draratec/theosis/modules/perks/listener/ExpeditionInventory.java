/*
 * Static item helpers for expedition perks. consume removes material costs all-or-nothing, taking
 * only items without meta from storage and the off-hand. give adds a copy to the inventory and
 * drops whatever does not fit. unload and unloadMatching move a list of stacks into a container,
 * reducing the list's stacks in place and returning how many items were moved.
 */
package draratec.theosis.modules.perks.listener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class ExpeditionInventory {
    private ExpeditionInventory() {}
    /**
     * Works on clones first and commits nothing unless every cost is covered. With costs of 5 iron
     * and slots holding 3 and 4, the first slot empties and the second keeps 2.
     */
    static boolean consume(Inventory inventory, Map<Material, Integer> costs) {
        Map<Material, Integer> remaining = new HashMap<>(costs);
        ItemStack[] storage = inventory.getStorageContents();
        ItemStack[] next = new ItemStack[storage.length]; boolean[] changed = new boolean[storage.length];
        for (int i = 0; i < storage.length; i++) { ItemStack source = storage[i]; if (source==null) continue; int need=remaining.getOrDefault(source.getType(),0); if (need<=0||source.hasItemMeta()) continue; next[i]=source.clone(); changed[i]=true; int take=Math.min(need,source.getAmount()); remaining.put(source.getType(),need-take); next[i].setAmount(source.getAmount()-take); if(next[i].getAmount()==0)next[i]=null; }
        // The off-hand is drawn on only after main storage, for whatever amount is still needed.
        ItemStack offhand = null; if (inventory instanceof PlayerInventory pi) { ItemStack source=pi.getItemInOffHand(); int need=remaining.getOrDefault(source.getType(),0); if(need>0&&!source.hasItemMeta()){offhand=source.clone(); int take=Math.min(need,source.getAmount()); offhand.setAmount(source.getAmount()-take); remaining.put(source.getType(),need-take);}}
        // Returns false here with the inventory untouched, since no setItem has run yet.
        if (remaining.values().stream().anyMatch(n -> n > 0)) return false;
        for (int i=0;i<storage.length;i++) if(changed[i]) inventory.setItem(i,next[i]);
        if (inventory instanceof PlayerInventory pi && offhand!=null) pi.setItemInOffHand(offhand.getAmount()==0?null:offhand);
        return true;
    }
    static void give(Player player, ItemStack item) {
        if(item==null||item.getAmount()<=0)return;
        // addItem returns the leftovers that did not fit, and each one is dropped naturally at the
        // player's location.
        for(ItemStack rest:player.getInventory().addItem(item.clone()).values())player.getWorld().dropItemNaturally(player.getLocation(),rest);
    }
    static int unloadMatching(Inventory target,List<ItemStack> contents){
        int transferred=0;
        // Only tops up stacks that already match, limited by the smaller of the container's and
        // the stack's max size. For example, 10 items onto a stack of 60 with a limit of 64 moves
        // 4 and leaves 6 in the source.
        for(ItemStack source:contents)for(int slot=0;slot<target.getSize()&&source.getAmount()>0;slot++){ItemStack destination=target.getItem(slot);if(destination==null||!destination.isSimilar(source))continue;int count=Math.min(source.getAmount(),Math.max(0,Math.min(target.getMaxStackSize(),destination.getMaxStackSize())-destination.getAmount()));if(count==0)continue;ItemStack copy=destination.clone();copy.setAmount(copy.getAmount()+count);target.setItem(slot,copy);source.setAmount(source.getAmount()-count);transferred+=count;}
        return transferred;
    }

    static int unload(Inventory target, List<ItemStack> contents) {
        int transferred=unloadMatching(target,contents);
        // After topping up matching stacks, fills empty or air slots with pieces of at most one
        // full stack each, so partial stacks are filled before new slots are used.
        for (ItemStack source:contents) for(int slot=0;slot<target.getSize()&&source.getAmount()>0;slot++){ItemStack destination=target.getItem(slot);if(destination!=null&&!destination.getType().isAir())continue;int count=Math.min(source.getAmount(),Math.min(target.getMaxStackSize(),source.getMaxStackSize()));if(count<=0)continue;ItemStack copy=source.clone();copy.setAmount(count);target.setItem(slot,copy);source.setAmount(source.getAmount()-count);transferred+=count;}
        return transferred;
    }

}
