/*
 * Provides a portable furnace that a sneaking player opens by right-clicking with a wandering
 * forge perk item, with at most one session per player kept in sessions. A per-second ticker first
 * recovers stranded contents and then advances smelting. Every change to the three slots is
 * mirrored, together with the session token, into the player's persistent data. The map entry, the
 * open view and the stored token must agree: close hands contents back only while they do, and
 * recover returns saved contents on join or on a tick when no live session exists.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.persistence.PersistentDataType;

public final class ExpeditionForgeRuntimeListener extends ExpeditionRuntimeSupport {
    /**
     * One live forge per player UUID, removed only by close(Player); an open forge view whose
     * holder is not the mapped forge is treated as stale.
     */
    private final Map<UUID, Forge> sessions = new ConcurrentHashMap<>();
    /**
     * Snapshot of the server's furnace recipes taken in start and cleared in close; matching scans
     * it in order and the first hit wins.
     */
    private final List<FurnaceRecipe> recipes = new ArrayList<>();

    public ExpeditionForgeRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) { super(module, config, items, lang); }

    @Override public void start() {
        Iterator<Recipe> all = Bukkit.recipeIterator();
        while (all.hasNext()) { Recipe recipe = all.next(); if (recipe instanceof FurnaceRecipe furnace) recipes.add(furnace); }
        // Runs every 20 ticks; recover does nothing while a session exists, so it only acts on
        // leftovers and never races the cook step.
        playerTicker(20L, p -> { recover(p); cook(p); });
    }

    @EventHandler(priority=EventPriority.HIGH) public void open(PlayerInteractEvent e){ Player p=e.getPlayer(); String id="theosis:wandering_forge";
        // Campfire clicks are skipped; otherwise the player must sneak, hold an item with a
        // nonzero perk level and pass ready before the click is consumed.
        if(!interaction(e)||!p.isSneaking()||e.getClickedBlock()!=null&&(e.getClickedBlock().getType()==Material.CAMPFIRE||e.getClickedBlock().getType()==Material.SOUL_CAMPFIRE)||level(e.getItem(),id,p.getWorld())==0||!ready(p,id))return;
        // Opening is delayed one tick, so openForge checks the main-hand item and readiness again.
        e.setCancelled(true); later(p,1L,()->openForge(p)); }
    /**
     * Closing any previous session first redeems its contents before the new forge replaces the
     * map entry.
     */
    private void openForge(Player p){ String id="theosis:wandering_forge"; if(!good(p)||level(p.getInventory().getItemInMainHand(),id,p.getWorld())==0||!ready(p,id))return; close(p);
        Forge forge=new Forge(); forge.inventory=Bukkit.createInventory(forge,InventoryType.FURNACE,lang.tr(p,"perks."+id+".title")); sessions.put(p.getUniqueId(),forge);
        // The session is persisted before the inventory opens, so the token is stored from the
        // start. If the open view is not this forge afterwards, the session is closed at once and
        // its contents returned.
        persist(p,forge); commit(p,id); p.openInventory(forge.inventory); if(p.getOpenInventory().getTopInventory().getHolder()!=forge){close(p);}else{message(p,id,"actionbar_proc");} }
    /**
     * Stops the session when the player fails good, the open view is no longer this forge, or the
     * perk is disabled in the current world.
     */
    private void cook(Player p){ Forge forge=sessions.get(p.getUniqueId()); if(forge==null)return; if(!good(p)||!(p.getOpenInventory().getTopInventory().getHolder()==forge)||!enabled("theosis:wandering_forge",p.getWorld())){close(p);return;}
        // Smelting halts once processed reaches the max_items count, but the slots stay usable.
        try{ ItemStack input=forge.inventory.getItem(0); if(input==null||forge.processed>=count("theosis:wandering_forge","max_items",1,8,32))return; FurnaceRecipe recipe=recipe(input);
            // Switching to an input with a different recipe key discards partial progress.
            if(recipe==null){forge.progress=0;forge.recipe=null;return;} if(forge.recipe==null||!forge.recipe.equals(recipe.getKey())){forge.progress=0;forge.recipe=recipe.getKey();}
            // The output check runs before any fuel is taken, so a blocked output slot never burns
            // fuel.
            ItemStack result=recipe.getResult().clone(); ItemStack output=forge.inventory.getItem(2); if(output!=null&&(!output.isSimilar(result)||output.getAmount()+result.getAmount()>Math.min(result.getMaxStackSize(),forge.inventory.getMaxStackSize())))return;
            // A new fuel item is consumed only when burn is exhausted. Items with meta are
            // refused, and a lava bucket leaves an empty bucket behind.
            if(forge.burn<=0){ ItemStack fuel=forge.inventory.getItem(1); if(fuel==null||fuel.hasItemMeta())return; int ticks=fuelTicks(fuel.getType()); if(ticks==0)return; forge.burn=ticks; if(fuel.getType()==Material.LAVA_BUCKET) forge.inventory.setItem(1,new ItemStack(Material.BUCKET)); else {fuel=fuel.clone(); fuel.setAmount(fuel.getAmount()-1); forge.inventory.setItem(1,fuel.getAmount()==0?null:fuel);}}
            // Each tick moves up to 20 burn ticks into progress. For example, coal sets burn to
            // 1600; with a cooking time of 200, ten ticks finish one item, so one coal covers
            // eight items. Math.max makes every item take at least one tick.
            int step=Math.min(20,forge.burn); forge.burn-=step; forge.progress+=step; if(forge.progress<Math.max(20,recipe.getCookingTime()))return;
            if(result.getAmount()<=0||result.getType().isAir())return; output=forge.inventory.getItem(2); if(output!=null&&(!output.isSimilar(result)||output.getAmount()+result.getAmount()>result.getMaxStackSize()))return;
            // Experience accumulates as a fraction and is floored only when paid out on close or
            // recover.
            input=input.clone(); input.setAmount(input.getAmount()-1); forge.inventory.setItem(0,input.getAmount()==0?null:input); if(output==null) forge.inventory.setItem(2,result); else {output=output.clone(); output.setAmount(output.getAmount()+result.getAmount()); forge.inventory.setItem(2,output);} forge.progress=0; forge.processed++; forge.xp+=recipe.getExperience();
        } finally { persist(p,forge); } }
    /**
     * Uses the input choice of each cached recipe, so the slot's full stack, meta included, is
     * tested.
     */
    private FurnaceRecipe recipe(ItemStack input){ for(FurnaceRecipe recipe:recipes) if(recipe.getInputChoice().test(input)) return recipe; return null; }
    /**
     * Clicks on a forge view that is not the player's current session are cancelled outright. The
     * finally block persists after every handled click.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true) public void click(InventoryClickEvent e){ if(!(e.getWhoClicked() instanceof Player p)||!(e.getView().getTopInventory().getHolder() instanceof Forge forge))return; if(sessions.get(p.getUniqueId())!=forge){e.setCancelled(true);return;} try{ if(e.getRawSlot()<0)return;
        // In the player's own inventory, plain clicks pass through except double-click, which
        // could gather from forge slots. Shift-click is done by hand: smeltables go to slot 0 and
        // fuel to slot 1. For example, 40 coal onto 30 coal with a limit of 64 moves 34 and leaves
        // 6.
        if(e.getClickedInventory()==e.getView().getBottomInventory()){ if(!e.isShiftClick()){ if(e.getClick()==ClickType.DOUBLE_CLICK)e.setCancelled(true); return;} e.setCancelled(true); ItemStack source=e.getCurrentItem(); if(source==null)return; int target=recipe(source)!=null?0:(fuelTicks(source.getType())>0?1:-1); if(target<0)return; ItemStack before=forge.inventory.getItem(target); if(before!=null&&!before.isSimilar(source))return; int space=Math.min(source.getMaxStackSize(),forge.inventory.getMaxStackSize())-(before==null?0:before.getAmount()); int transfer=Math.min(space,source.getAmount()); if(transfer<=0)return; ItemStack moved=source.clone(); moved.setAmount(transfer+(before==null?0:before.getAmount())); forge.inventory.setItem(target,moved); ItemStack rest=source.clone(); rest.setAmount(source.getAmount()-transfer); e.setCurrentItem(rest.getAmount()==0?null:rest); return;}
        // Every click on the forge slots is cancelled and redone manually; only left and right
        // clicks on raw slots 0 to 2 act.
        e.setCancelled(true); if(e.getRawSlot()>2||(e.getClick()!=ClickType.LEFT&&e.getClick()!=ClickType.RIGHT))return; int slot=e.getRawSlot(); ItemStack cursor=e.getCursor(); ItemStack before=forge.inventory.getItem(slot);
        // With an empty cursor, left takes the whole stack and right takes half rounded up: 5
        // items gives 3 to the cursor and leaves 2.
        if(cursor==null||cursor.getType().isAir()){ if(before==null)return; ItemStack take=before.clone(); take.setAmount(e.getClick()==ClickType.RIGHT?(before.getAmount()+1)/2:before.getAmount()); ItemStack rest=before.clone(); rest.setAmount(before.getAmount()-take.getAmount()); forge.inventory.setItem(slot,rest.getAmount()==0?null:rest); p.setItemOnCursor(take); return; }
        // Slot 2 never accepts items. Slot 0 needs a matching recipe, slot 1 needs nonzero fuel
        // ticks, and a different existing stack blocks the placement. Right click places a single
        // item.
        if(slot==2||(slot==0&&recipe(cursor)==null)||(slot==1&&fuelTicks(cursor.getType())==0)||(before!=null&&!before.isSimilar(cursor)))return; int amount=Math.min(e.getClick()==ClickType.RIGHT?1:cursor.getAmount(),cursor.getMaxStackSize()-(before==null?0:before.getAmount())); if(amount<=0)return; ItemStack next=cursor.clone(); next.setAmount(amount+(before==null?0:before.getAmount())); forge.inventory.setItem(slot,next); ItemStack rest=cursor.clone(); rest.setAmount(cursor.getAmount()-amount); p.setItemOnCursor(rest.getAmount()==0?null:rest);
    }finally{persist(p,forge);} }
    /**
     * Any drag touching raw slots below 3 (the forge slots) is cancelled.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true) public void drag(InventoryDragEvent e){ if(e.getView().getTopInventory().getHolder() instanceof Forge && e.getRawSlots().stream().anyMatch(s->s<3))e.setCancelled(true); }
    @EventHandler public void closeInventory(InventoryCloseEvent e){ if(e.getPlayer() instanceof Player p && e.getInventory().getHolder() instanceof Forge)close(p); }
    @EventHandler public void quit(PlayerQuitEvent e){ close(e.getPlayer()); } @EventHandler public void join(PlayerJoinEvent e){ recover(e.getPlayer()); }
    // Contents are only handed back if the stored session token still matches this forge, so a session cannot be redeemed twice.
    private void close(Player p){ Forge forge=sessions.remove(p.getUniqueId()); if(forge==null)return; boolean redeem=forge.token.equals(p.getPersistentDataContainer().get(key("forge_session"),PersistentDataType.STRING)); if(redeem){p.getPersistentDataContainer().remove(key("forge_contents"));p.getPersistentDataContainer().remove(key("forge_session"));} for(int slot=0;slot<3;slot++){ItemStack stack=forge.inventory.getItem(slot);forge.inventory.setItem(slot,null);if(redeem&&stack!=null)give(p,stack);} int xp=(int)Math.floor(forge.xp); if(redeem&&xp>0)p.giveExp(xp); }
    /**
     * Burn time in ticks. Crimson and warped items get 0 before the suffix rules apply: OAK_LOG
     * gives 300, CRIMSON_STEM gives 0, OAK_SAPLING gives 100.
     */
    static int fuelTicks(Material m){ return switch(m){case LAVA_BUCKET->20000;case COAL,CHARCOAL->1600;case COAL_BLOCK->16000;case BLAZE_ROD->2400;case STICK->100;default->m.name().startsWith("CRIMSON_")||m.name().startsWith("WARPED_")?0:(m.name().endsWith("_PLANKS")||m.name().endsWith("_LOG")||m.name().endsWith("_WOOD")?300:(m.name().endsWith("_SAPLING")?100:0));};}
    /**
     * Writes only while the forge is still the mapped session, so a closed forge can never
     * overwrite stored data. The three slots and xp are saved as one YAML string next to the
     * token.
     */
    private void persist(Player player,Forge forge){ if(sessions.get(player.getUniqueId())!=forge)return; YamlConfiguration data=new YamlConfiguration(); for(int slot=0;slot<3;slot++)data.set("slot_"+slot,forge.inventory.getItem(slot)); data.set("xp",forge.xp); player.getPersistentDataContainer().set(key("forge_contents"),PersistentDataType.STRING,data.saveToString()); player.getPersistentDataContainer().set(key("forge_session"),PersistentDataType.STRING,forge.token); }
    /**
     * Runs only without a live session and inside an owned region. The stored keys are cleared
     * before items are given, so a repeat call finds nothing. Unparseable data is rethrown as an
     * IllegalStateException.
     */
    private void recover(Player player){ if(!TheosisRegionOwnership.isOwned(player)||sessions.containsKey(player.getUniqueId()))return; String saved=player.getPersistentDataContainer().get(key("forge_contents"),PersistentDataType.STRING); if(saved==null)return; YamlConfiguration data=new YamlConfiguration(); try{data.loadFromString(saved);}catch(InvalidConfigurationException ex){throw new IllegalStateException(ex);} if(player.getOpenInventory().getTopInventory().getHolder() instanceof Forge)player.closeInventory(); player.getPersistentDataContainer().remove(key("forge_contents"));player.getPersistentDataContainer().remove(key("forge_session")); for(int slot=0;slot<3;slot++)give(player,data.getItemStack("slot_"+slot)); int xp=(int)Math.floor(data.getDouble("xp")); if(xp>0)player.giveExp(xp); }
    /**
     * On shutdown, players in an owned region are closed directly; the others are closed through
     * the entity scheduler, but only while the plugin is still enabled. Contents stay persisted
     * either way for recover.
     */
    @Override public void close(){ for(Player p:Bukkit.getOnlinePlayers()){ Forge pending=sessions.get(p.getUniqueId()); if(pending==null)continue; if(TheosisRegionOwnership.isOwned(p)){close(p);if(p.getOpenInventory().getTopInventory().getHolder()==pending)p.closeInventory();}else if(module.plugin().isEnabled())TheosisScheduler.entity(module.plugin(),p,()->{close(p);if(p.getOpenInventory().getTopInventory().getHolder()==pending)p.closeInventory();});} recipes.clear(); super.close(); }
    /**
     * Inventory holder that marks forge views. The token is random per session; progress and burn
     * count ticks, and recipe keeps the key used to detect an input change.
     */
    private static final class Forge implements InventoryHolder{ private final String token=UUID.randomUUID().toString(); private Inventory inventory; private int progress,burn,processed; private double xp; private NamespacedKey recipe; @Override public Inventory getInventory(){return inventory;}}
}
