/*
 * Gives Bedrock players a chest-style menu for gem anvil operations in place of the vanilla anvil
 * screen. Right-clicking an anvil opens a 27-slot inventory whose Menu holder stores the owner,
 * the anvil location and two selections of the owner's inventory slots. Each click re-checks
 * access, drops stale selections, updates the selections or forges, and then redraws the previews.
 * Forging computes the result through the shared operation service, charges levels, takes one item
 * from each selected slot and may damage the anvil.
 */
package draratec.theosis.modules.gems.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.util.InventoryAccess;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.anvil.AnvilMode;
import draratec.theosis.util.anvil.AnvilTransactionSupport;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class BedrockGemAnvilListener implements Listener {
    private static final String KEY="bedrock_gem_anvil.";
    /**
     * Slots of the 3x9 menu: the two inputs sit left and right of the centred result in the middle
     * row, and confirm is in the middle of the bottom row.
     */
    private static final int LEFT=11,RIGHT=15,RESULT=13,CONFIRM=22;
    private final ConfigService config;private final LangService lang;private final GemAnvilOperationService operations;
    public BedrockGemAnvilListener(ConfigService config,LangService lang,GemAnvilOperationService operations){this.config=config;this.lang=lang;this.operations=operations;}

    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onInteract(PlayerInteractEvent event){if(event.getHand()!=EquipmentSlot.HAND||event.getAction()!=Action.RIGHT_CLICK_BLOCK)return;Block block=event.getClickedBlock();
        if(block==null||!AnvilTransactionSupport.isAnvil(block.getType()))return;Player player=event.getPlayer();if(config.isWorldDisabled(player.getWorld())||!BedrockPlayerSupport.isBedrock(player))return;
        // A Java player, or a player who is neither sneaking nor holding a gem, gets the normal
        // anvil because the event is left uncancelled.
        if(!player.isSneaking()&&!operations.isGem(event.getItem()))return;event.setCancelled(true);
        // The Menu is created before its inventory so that it can be the inventory's holder;
        // clicks are later recognised by that holder.
        Menu menu=new Menu(player.getUniqueId(),block.getLocation());menu.inventory=Bukkit.createInventory(menu,27,lang.tr(player,KEY+"title"));
        menu.inventory.setItem(4,icon(Material.PAPER,lang.tr(player,KEY+"title"),List.of(lang.tr(player,KEY+"select"),lang.tr(player,KEY+"clear"))));
        menu.inventory.setItem(CONFIRM,icon(Material.LIME_DYE,lang.tr(player,"chisel_arcane.arcane_anvil.gui.confirm_name"),List.of(lang.tr(player,"chisel_arcane.arcane_anvil.gui.confirm_lore"))));
        refresh(player,menu);player.openInventory(menu.inventory);}

    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onClick(InventoryClickEvent event){if(!(InventoryAccess.readOnlyHolder(event.getInventory()) instanceof Menu menu))return;event.setCancelled(true);
        if(!(event.getWhoClicked() instanceof Player player)||!menu.owner.equals(player.getUniqueId()))return;
        // Access is re-checked on every click, so walking away, losing region ownership or the
        // anvil block changing stops further use.
        if(!event.isLeftClick()&&!event.isRightClick())return;if(!canUse(player,menu))return;
        // A selection keeps a clone of the stack taken when it was chosen, so any change to that
        // slot, even to its amount, drops the selection.
        PlayerInventory inventory=player.getInventory();if(menu.left!=null&&!menu.left.matches(inventory))menu.left=null;
        if(menu.right!=null&&!menu.right.matches(inventory))menu.right=null;
        // Raw slots 0–35 of PlayerInventory are the storage and hotbar slots; armour and off-hand
        // slots are ignored.
        if(event.getClickedInventory()==event.getView().getBottomInventory()){int slot=event.getSlot();if(slot<0||slot>=36)return;ItemStack item=inventory.getItem(slot);
            // The first pick fills the left input; every later pick replaces the right input until
            // the left one is cleared.
            if(item!=null&&!item.getType().isAir()){Selection selection=new Selection(slot,item.clone());if(menu.left==null)menu.left=selection;else menu.right=selection;}
        }else if(event.getRawSlot()==LEFT)menu.left=null;else if(event.getRawSlot()==RIGHT)menu.right=null;
        else if(event.getRawSlot()==CONFIRM||event.getRawSlot()==RESULT)forge(player,menu);
        refresh(player,menu);}

    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onDrag(InventoryDragEvent event){if(InventoryAccess.readOnlyHolder(event.getInventory()) instanceof Menu)event.setCancelled(true);}

    /**
     * Usable only in VANILLA anvil mode, within 8 blocks of the anvil's centre (64 is 8 squared)
     * and in the same world, while the region is owned and the block is still an anvil.
     */
    private boolean canUse(Player player,Menu menu){Location anvil=menu.anvil;return config.anvilMode()==AnvilMode.VANILLA&&!config.isWorldDisabled(player.getWorld())&&player.getWorld().equals(anvil.getWorld())&&player.getLocation().distanceSquared(anvil.clone().add(.5,.5,.5))<=64&&TheosisRegionOwnership.isOwned(anvil)&&AnvilTransactionSupport.isAnvil(anvil.getBlock().getType());}
    /**
     * If both selections point to the same slot, one item is taken from it twice, so a single item
     * there yields no operation. A null inventory is passed because the inputs come from the
     * player's inventory.
     */
    private GemAnvilOperationService.Op operation(Player player,Menu menu){if(menu.left==null||menu.right==null)return null;ItemStack left=menu.left.item;if(menu.left.slot==menu.right.slot&&left.getAmount()<2)return null;return operations.computeOp(LangService.normalize(player.getLocale()),null,left,menu.right.item);}
    /**
     * Creative players pay 0; everyone else pays the level cost after the amethyst discount.
     */
    private int cost(Player player,GemAnvilOperationService.Op op){return player.getGameMode()==GameMode.CREATIVE?0:operations.applyAmethystDiscount(player,op.levelCost());}
    private void forge(Player player,Menu menu){GemAnvilOperationService.Op op=operation(player,menu);if(op==null){player.sendMessage(lang.tr(player,KEY+"invalid"));return;}
        int cost=cost(player,op);if(player.getLevel()<cost){player.sendMessage(lang.tr(player,"chisel_arcane.arcane_anvil.messages.not_enough_xp"));return;}
        // Both selections are cleared after consuming, so the refresh that follows shows empty
        // inputs rather than slots whose contents have changed.
        AnvilTransactionSupport.consumeOne(player.getInventory(),menu.left.slot);AnvilTransactionSupport.consumeOne(player.getInventory(),menu.right.slot);menu.left=null;menu.right=null;
        if(cost>0)player.setLevel(player.getLevel()-cost);AnvilTransactionSupport.giveResultToPlayer(player,op.result().clone());
        // Anvil damage is on by default, with a break chance of 0.12 unless configured otherwise.
        if(config.gems().getBoolean("gems.anvil.damage_anvil",true))AnvilTransactionSupport.damageAnvil(menu.anvil,config.gems().getDouble("gems.anvil.break_chance",.12));
        player.playSound(player,Sound.BLOCK_ANVIL_USE,.7f,1.2f);}

    /**
     * Inputs and the result are drawn as paper icons built from copies, never as the real stacks,
     * so the menu holds no usable items.
     */
    private void refresh(Player player,Menu menu){menu.inventory.setItem(LEFT,menu.left==null?null:preview(menu.left.item,List.of()));
        menu.inventory.setItem(RIGHT,menu.right==null?null:preview(menu.right.item,List.of()));GemAnvilOperationService.Op op=operation(player,menu);
        // Without both inputs or a valid operation, a gray dye placeholder is shown; otherwise the
        // preview adds a line with the player's actual cost.
        ItemStack result=op==null?icon(Material.GRAY_DYE,lang.tr(player,"chisel_arcane.arcane_anvil.gui.preview_empty"),List.of()):preview(op.result(),List.of(lang.trf(player,"chisel_arcane.arcane_anvil.gui.preview_cost",Map.of("cost",String.valueOf(cost(player,op))))));
        menu.inventory.setItem(RESULT,result);}

    /**
     * Without a display name the material name is used with underscores replaced by spaces; for
     * example, DIAMOND_SWORD becomes "DIAMOND SWORD".
     */
    private static ItemStack preview(ItemStack source,List<String> extraLore){ItemMeta meta=source.getItemMeta();String name=meta!=null&&meta.hasDisplayName()?meta.getDisplayName():source.getType().name().replace('_',' ');
        List<String> lore=new ArrayList<>();if(meta!=null&&meta.hasLore())lore.addAll(meta.getLore());lore.addAll(extraLore);return icon(Material.PAPER,name,lore);}
    private static ItemStack icon(Material material,String name,List<String> lore){ItemStack stack=new ItemStack(material);ItemMeta meta=stack.getItemMeta();meta.setDisplayName(name);meta.setLore(lore);stack.setItemMeta(meta);return stack;}
    private record Selection(int slot,ItemStack item){boolean matches(Inventory inventory){return item.equals(inventory.getItem(slot));}}
    /**
     * Holder identifying menu inventories; its inventory is set just after construction, in
     * onInteract.
     */
    private static final class Menu implements InventoryHolder{private final UUID owner;private final Location anvil;private Inventory inventory;private Selection left,right;private Menu(UUID owner,Location anvil){this.owner=owner;this.anvil=anvil;}@Override public Inventory getInventory(){return inventory;}}
}
