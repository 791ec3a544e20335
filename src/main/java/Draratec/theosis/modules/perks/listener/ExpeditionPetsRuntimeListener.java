/*
 * Runs companion-animal perks whose levels are read from wolf body armor and horse armor. start
 * registers a per-player tick that handles sure-footed riding, caravan herding and the
 * return-scent trail, while event handlers toggle perk modes on the armor and record where a
 * player died. The followers map links each herded animal to its owner and to how it was being
 * moved, caravanFuel holds each player's hay-fuel expiry, and notices throttles messages. Every
 * captured animal must leave followers through release or close, which restore its AI or stop its
 * pathfinding. restoreSaved, run at start and when entities load, undoes any AI switch-off that
 * was saved into an entity's data.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class ExpeditionPetsRuntimeListener extends ExpeditionRuntimeSupport {
    /**
     * caravanFuel maps a player to the millisecond time until which their last hay block keeps the
     * caravan running; notices maps a player to the time of their last throttled message.
     */
    private final Map<UUID, Long> caravanFuel = states(), notices = states();
    /**
     * Keyed by the herded animal's UUID, not by the owner's.
     */
    private final Map<UUID, Follower> followers = states();
    /**
     * ai is the animal's AI state before capture; nativePath says whether the Paper pathfinder
     * moves it instead of manual velocity with AI switched off.
     */
    private record Follower(LivingEntity entity, UUID owner, boolean ai, boolean nativePath) {}
    public ExpeditionPetsRuntimeListener(PerksModule m,ConfigService c,TheosisItemService i,LangService l){super(m,c,i,l);}
    /**
     * Each loaded chunk gets a region task that clears saved AI flags; the chunk is checked again
     * inside the task because it may unload before the task runs.
     */
    @Override public void start(){playerTicker(5L,this::tick);for(World world:Bukkit.getWorlds()){for(Chunk chunk:world.getLoadedChunks()){int x=chunk.getX(),z=chunk.getZ();TheosisScheduler.region(module.plugin(),world,x,z,()->{if(world.isChunkLoaded(x,z))for(var e:world.getChunkAt(x,z).getEntities())restoreSaved(e);});}}}
    /**
     * Returns null when the wolf has no equipment.
     */
    private ItemStack wolfArmor(Wolf w){return w.getEquipment()==null?null:w.getEquipment().getItem(EquipmentSlot.BODY);}
    @EventHandler(priority=EventPriority.MONITOR) public void death(PlayerDeathEvent event){
        // Stored as five comma-separated parts, "worldUUID,x,y,z,millis", which scent splits and
        // parses in that order.
        Player p=event.getEntity();Location l=p.getLocation();p.getPersistentDataContainer().set(key("last_death"),PersistentDataType.STRING,l.getWorld().getUID()+","+l.getX()+","+l.getY()+","+l.getZ()+","+System.currentTimeMillis());
    }
    @EventHandler(priority=EventPriority.HIGH,ignoreCancelled=true) public void wolf(PlayerInteractEntityEvent e){
        // A sneaking main-hand click on an owned wolf flips pack discipline on its armor. The
        // armor is written back into the body slot after toggling, turning the mode on also clears
        // the current target, and the event is cancelled so the click does nothing else.
        Player p=e.getPlayer();if(e.getHand()!=EquipmentSlot.HAND||!good(p)||!p.isSneaking()||!(e.getRightClicked() instanceof Wolf wolf)||!own(wolf,p))return;ItemStack armor=wolfArmor(wolf);if(level(armor,"theosis:pack_discipline",p.getWorld())==0)return;boolean on=toggle(armor,"theosis:pack_discipline");wolf.getEquipment().setItem(EquipmentSlot.BODY,armor);if(on)wolf.setTarget(null);modeMessage(p,"theosis:pack_discipline",on);e.setCancelled(true);
    }
    @EventHandler(priority=EventPriority.HIGH,ignoreCancelled=true) public void discipline(EntityTargetLivingEntityEvent e){
        // With discipline on, only targets picked because the owner attacked something are
        // blocked; other target reasons still go through.
        if(!(e.getEntity() instanceof Wolf wolf)||level(wolfArmor(wolf),"theosis:pack_discipline",wolf.getWorld())==0||!mode(wolfArmor(wolf),"theosis:pack_discipline"))return;if(e.getReason()==EntityTargetEvent.TargetReason.OWNER_ATTACKED_TARGET)e.setCancelled(true);
    }
    // For sure hoof the stored mode flag means "disabled", so the message shows the inverse
    @EventHandler(priority=EventPriority.HIGH,ignoreCancelled=true) public void hoofMode(InventoryClickEvent e){
        // Acts only on the swap-offhand key over an empty slot 0–35 of the player's own inventory,
        // with an empty cursor, while riding an owned horse.
        if(e.getClick()!=ClickType.SWAP_OFFHAND||!(e.getWhoClicked() instanceof Player p)||e.getClickedInventory()!=p.getInventory()||e.getSlot()<0||e.getSlot()>=36||(e.getCurrentItem()!=null&&!e.getCurrentItem().getType().isAir())||(e.getCursor()!=null&&!e.getCursor().getType().isAir())||!good(p)||!(p.getVehicle() instanceof Horse horse)||!TheosisRegionOwnership.isOwned(horse))return;
        // The open view must be the player's own inventory (crafting top) or this horse's
        // inventory, so the key does nothing while other containers are open.
        Inventory top=e.getView().getTopInventory();if(top.getType()!=InventoryType.CRAFTING&&(!(top instanceof HorseInventory)||top.getHolder()!=horse))return;ItemStack armor=horse.getInventory().getArmor();if(level(armor,"theosis:sure_hoof",p.getWorld())==0)return;boolean on=toggle(armor,"theosis:sure_hoof");horse.getInventory().setArmor(armor);modeMessage(p,"theosis:sure_hoof",!on);e.setCancelled(true);
    }
    private void tick(Player p){
        // Being unable to use perks or not riding an owned horse releases all of the player's
        // followers.
        if(!good(p)){release(p.getUniqueId(),Set.of());return;}if(p.getVehicle() instanceof Horse horse&&TheosisRegionOwnership.isOwned(horse))ride(p,horse);else release(p.getUniqueId(),Set.of());
        // Only the first owned wolf within 8 blocks that has return scent shows the trail, because
        // of the break.
        if(p.isSneaking())for(Entity e:p.getNearbyEntities(8,8,8))if(e instanceof Wolf w&&own(w,p)&&level(wolfArmor(w),"theosis:return_scent",p.getWorld())>0){scent(p,w);break;}
    }
    private void ride(Player p,Horse horse){
        ItemStack armor=horse.getInventory().getArmor();
        // The sure-hoof guard runs while the stored mode flag is false, which is its enabled
        // state.
        if(level(armor,"theosis:sure_hoof",p.getWorld())>0&&!mode(armor,"theosis:sure_hoof")){
            // Stop the horse before it walks off a deep drop or into lava
            Vector dir=horse.getVelocity().clone().setY(0);if(dir.lengthSquared()>0.005){
                // The probe point sits 1.5 blocks ahead along the direction of travel.
                Location look=horse.getLocation().clone().add(dir.normalize().multiply(1.5));boolean danger=false;int empty=0;
                // Scans down from the probe: a missing block or lava means danger, and the first
                // non-passable block ends the scan. With a depth of 3, three passable blocks give
                // empty=3 and count as a deep drop, while a solid block at y=2 leaves empty=1 and
                // the horse keeps moving.
                for(int y=1;y<=count("theosis:sure_hoof","drop",1,3,5);y++){Block b=block(look.clone().add(0,-y,0));if(b==null||b.getType()==Material.LAVA){danger=true;break;}if(!b.isPassable())break;empty++;}
                // Horizontal motion is zeroed and only a downward Y component is kept.
                if(danger||empty>=count("theosis:sure_hoof","drop",1,3,5))horse.setVelocity(new Vector(0,Math.min(0,horse.getVelocity().getY()),0));
            }
        }
        // Without a caravan level, the fuel timer and all followers are dropped.
        String id="theosis:expedition_caravan";if(level(armor,id,p.getWorld())==0){caravanFuel.remove(p.getUniqueId());release(p.getUniqueId(),Set.of());return;}
        // The range is clamped to 4–16 blocks, and the first eligible animals in nearby order are
        // taken, up to the max_entities count.
        List<LivingEntity> animals=new ArrayList<>();double range=Math.clamp(setting(id,"range",16),4,16);for(LivingEntity entity:nearby(horse.getLocation(),range)){if(!caravanAnimal(entity,p,horse))continue;animals.add(entity);if(animals.size()>=count(id,"max_entities",1,2,3))break;}
        // Fuel is paid for only once the previous expiry has passed.
        if(animals.isEmpty()){release(p.getUniqueId(),Set.of());notice(p,id,"actionbar_empty");return;}long until=caravanFuel.getOrDefault(p.getUniqueId(),0L);if(until<System.currentTimeMillis()){
            // One hay block buys fuel_ms of herding (default 120000, two minutes); if none can be
            // taken, every follower is released.
            if(!consume(p,Material.HAY_BLOCK,1)){release(p.getUniqueId(),Set.of());notice(p,id,"actionbar_materials");return;}caravanFuel.put(p.getUniqueId(),System.currentTimeMillis()+(long)setting(id,"fuel_ms",120000));data(p,id,"number",Integer.toString(animals.size()));
        }
        // Followers not picked this tick are released, and those still in range keep their
        // capture.
        Set<UUID> selected=new HashSet<>();for(LivingEntity animal:animals)selected.add(animal.getUniqueId());release(p.getUniqueId(),selected);
        for(LivingEntity animal:animals){
            // Without the Paper pathfinder the AI is disabled and its previous state saved so it survives a restart
            Follower follower=followers.get(animal.getUniqueId());if(follower==null){restoreSaved(animal);boolean nativePath=hasPathfinder();follower=new Follower(animal,p.getUniqueId(),animal.hasAI(),nativePath);followers.put(animal.getUniqueId(),follower);if(!nativePath){animal.getPersistentDataContainer().set(key("caravan_ai"),PersistentDataType.BYTE,animal.hasAI()?(byte)1:(byte)0);animal.setAI(false);}}
            // Within 3 blocks of the horse (squared distance 9) the animal stops, and pathfinding
            // animals have their path cancelled.
            Vector to=horse.getLocation().toVector().subtract(animal.getLocation().toVector()).setY(0);if(to.lengthSquared()<9){if(follower.nativePath())path(animal,null);continue;}
            // The pathfinder walks the animal to the horse at speed 1.15.
            if(follower.nativePath()){path(animal,horse.getLocation());continue;}
            // Manual movement steps one block toward the horse and is skipped when feet or head
            // space is blocked or the ground is not solid or is a hazard.
            Location next=animal.getLocation().clone().add(to.clone().normalize());
            Block feet=block(next), head=block(next.clone().add(0,1,0)), ground=block(next.clone().add(0,-1,0));
            if(feet==null||head==null||ground==null||!feet.isPassable()||!head.isPassable()||!ground.getType().isSolid()||SafePerkLanding.hazard(ground.getType()))continue;
            // A horizontal speed of 0.25 is applied while the current vertical velocity is kept,
            // so falling continues.
            animal.setVelocity(to.normalize().multiply(.25).setY(animal.getVelocity().getY()));
        }
    }
    private boolean caravanAnimal(LivingEntity animal,Player player,Horse horse){
        // An animal already herded for another player is never taken.
        Follower follower=followers.get(animal.getUniqueId());if(follower!=null&&!follower.owner().equals(player.getUniqueId()))return false;
        // An animal whose AI is off only qualifies when this listener turned it off, so animals
        // frozen by other code are left alone.
        if(animal==horse||!(animal instanceof Animals)||!animal.getPassengers().isEmpty()||animal.isDead()||(!animal.hasAI()&&!followers.containsKey(animal.getUniqueId()))||animal.getPersistentDataContainer().has(new NamespacedKey(module.plugin(),"boss"))||animal.getPersistentDataContainer().has(new NamespacedKey(module.plugin(),"variant_id"))||animal.hasMetadata("NPC")||animal.isLeashed())return false;
        // Tameable animals must belong to the player; untamed ones qualify only if they are cows,
        // sheep, pigs or chickens.
        if(animal instanceof Tameable)return own(animal,player);return animal instanceof Cow||animal instanceof Sheep||animal instanceof Pig||animal instanceof Chicken;
    }
    /**
     * Checks by reflection whether Mob has Paper's getPathfinder method.
     */
    private static boolean hasPathfinder(){try{Mob.class.getMethod("getPathfinder");return true;}catch(NoSuchMethodException ignored){return false;}}
    private void path(LivingEntity animal,Location target){
        // A null target stops pathfinding; any reflection failure is rethrown as
        // IllegalStateException.
        if(!(animal instanceof Mob mob))return;try{Object pathfinder=Mob.class.getMethod("getPathfinder").invoke(mob);Class<?> api=Class.forName("com.destroystokyo.paper.entity.Pathfinder");if(target==null)api.getMethod("stopPathfinding").invoke(pathfinder);else api.getMethod("moveTo",Location.class,double.class).invoke(pathfinder,target,1.15);}catch(ReflectiveOperationException ex){throw new IllegalStateException(ex);}
    }
    /**
     * At most one message per player every 5000 ms.
     */
    private void notice(Player player,String id,String key){long now=System.currentTimeMillis();if(now-notices.getOrDefault(player.getUniqueId(),0L)>5000){notices.put(player.getUniqueId(),now);message(player,id,key);}}
    private void release(UUID owner,Set<UUID> keep){
        // remove(key, value) restores a follower only while the entry still maps to that exact
        // record, so the same capture is not restored twice.
        for(Map.Entry<UUID,Follower> entry:followers.entrySet())if(entry.getValue().owner().equals(owner)&&!keep.contains(entry.getKey())&&followers.remove(entry.getKey(),entry.getValue()))restore(entry.getValue());
    }
    private void restore(Follower follower){
        // A follower that is no longer valid is skipped, and its saved flag stays until
        // restoreSaved sees the entity load again.
        Runnable cleanup=()->{LivingEntity animal=follower.entity();if(!animal.isValid())return;if(follower.nativePath())path(animal,null);else{animal.setAI(follower.ai());animal.getPersistentDataContainer().remove(key("caravan_ai"));}};
        // Runs at once when the current thread owns the entity's region; otherwise it is scheduled
        // on the entity, but only while the plugin is enabled.
        if(TheosisRegionOwnership.isOwned(follower.entity()))cleanup.run();else if(module.plugin().isEnabled())TheosisScheduler.entity(module.plugin(),follower.entity(),cleanup);
    }
    private void restoreSaved(Entity entity){
        // Animals currently herded are skipped so an active capture is not undone.
        if(entity instanceof LivingEntity living&&TheosisRegionOwnership.isOwned(entity)&&!followers.containsKey(entity.getUniqueId())){Byte previous=entity.getPersistentDataContainer().get(key("caravan_ai"),PersistentDataType.BYTE);if(previous!=null){living.setAI(previous==1);entity.getPersistentDataContainer().remove(key("caravan_ai"));}}
    }
    @EventHandler public void loaded(EntitiesLoadEvent event){for(Entity entity:event.getEntities())restoreSaved(entity);}
    /**
     * A cleared player's animals are released before the base cleanup runs.
     */
    @Override protected void clearPlayer(UUID player){release(player,Set.of());super.clearPlayer(player);}
    /**
     * Every follower is restored before the map is emptied.
     */
    @Override public void close(){followers.values().forEach(this::restore);followers.clear();super.close();}
    private void scent(Player p,Wolf wolf){
        // A missing value or one without exactly five parts shows nothing.
        String raw=p.getPersistentDataContainer().get(key("last_death"),PersistentDataType.STRING);if(raw==null)return;String[] parts=raw.split(",");if(parts.length!=5)return;try{
            // The death must be in the current world and no older than duration_ms (default
            // 480000, eight minutes).
            if(!p.getWorld().getUID().toString().equals(parts[0])||System.currentTimeMillis()-Long.parseLong(parts[4])>setting("theosis:return_scent","duration_ms",480000))return;
            // Beyond range (default 256) nothing is shown. Particles appear 1.5 blocks from the
            // wolf toward the death point and half a block up, and a death 100.7 blocks away is
            // reported as "100" together with its block x and z.
            Location last=new Location(p.getWorld(),Double.parseDouble(parts[1]),Double.parseDouble(parts[2]),Double.parseDouble(parts[3]));double distance=p.getLocation().distance(last);if(distance>setting("theosis:return_scent","range",256))return;Vector to=last.toVector().subtract(wolf.getLocation().toVector());if(to.lengthSquared()>0.01)p.spawnParticle(Particle.END_ROD,wolf.getLocation().add(to.normalize().multiply(1.5)).add(0,0.5,0),2,0.1,0.1,0.1,0);data(p,"theosis:return_scent","number",Integer.toString((int)distance),"x",Integer.toString(last.getBlockX()),"z",Integer.toString(last.getBlockZ()));
        }catch(NumberFormatException ignored){}
    }
}
