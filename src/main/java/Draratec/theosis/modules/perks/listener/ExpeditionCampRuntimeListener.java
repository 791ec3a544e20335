/*
 * Runs several expedition perks. Sneak-using an embers_pact tool on a campfire lights it and
 * stores a timed camp for that player; the camp cancels nearby natural hostile spawns and is
 * outlined by particles. A rally_flare tool used at air starts a repeating firework column. While
 * a spyglass is in use, the ticker's spy call measures between owned blocks, reads light levels or
 * describes a watched animal. The handlers, the ticker and the region-scheduled tasks share the
 * per-player maps, and mark sets the point that spy measures from.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.UUID;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PerkItemWear;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Flying;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

public final class ExpeditionCampRuntimeListener extends ExpeditionRuntimeSupport {
    /**
     * Per player: camps holds at most one campfire with its expiry, measure holds the marked start
     * point, and focus holds the watched animal with the time watching began.
     */
    private final Map<UUID, Camp> camps = states(); private final Map<UUID, Location> measure = states(); private final Map<UUID, Focus> focus = states();
    public ExpeditionCampRuntimeListener(PerksModule m, ConfigService c, TheosisItemService i, LangService l) { super(m,c,i,l); }
    /**
     * Draws the camp ring: 12 END_ROD points at 30-degree steps on a circle of the embers_pact
     * range around the block centre, seen only by the owner. With range 8, ray 3 sits at offset
     * (0.5, 0.2, 8.5).
     */
    @Override public void start() { playerTicker(10L, p -> { spy(p); Camp camp = camps.get(p.getUniqueId()); if (camp != null && camp.until()>System.currentTimeMillis() && p.getWorld().equals(camp.location().getWorld()) && loaded(camp.location())) { double r = setting("theosis:embers_pact", "range", 8.0); for (int ray=0; ray<12; ray++) { double angle = ray*Math.PI/6.0; p.spawnParticle(Particle.END_ROD, camp.location().clone().add(0.5+Math.cos(angle)*r,0.2,0.5+Math.sin(angle)*r),1,0,0,0,0); } } }); }
    @EventHandler(priority = EventPriority.HIGH) public void use(PlayerInteractEvent e) {
        if (!interaction(e) || e.getItem()==null) return; Player p = e.getPlayer(); if (!p.isSneaking()) return; ItemStack tool = e.getItem(); Block b=e.getClickedBlock();
        // The event is cancelled before the cooldown check, so the campfire's own interaction
        // never runs. The camp is stored only if ExpeditionBlockOps.change succeeds, and it
        // expires after duration_ms (default 120000). put replaces the player's earlier camp.
        if (b!=null && level(tool,"theosis:embers_pact",p.getWorld())>0 && (b.getType()==Material.CAMPFIRE || b.getType()==Material.SOUL_CAMPFIRE)) { String id="theosis:embers_pact"; e.setCancelled(true); if (!ready(p,id)) return; Lightable light = (Lightable) b.getBlockData(); if (light instanceof Waterlogged wl && wl.isWaterlogged()) { message(p,id,"actionbar_unsafe"); return; } light.setLit(true); if (ExpeditionBlockOps.change(p,b,light,tool)) { camps.put(p.getUniqueId(),new Camp(b.getLocation(),System.currentTimeMillis()+(long)setting(id,"duration_ms",120000.0))); commit(p,id); message(p,id,"actionbar_proc"); maintainCamp(p.getUniqueId(),b.getLocation()); PerkItemWear.damage(p,e.getHand(),tool,1);} else message(p,id,"actionbar_unsafe"); e.setCancelled(true); return; }
        // Runs only for clicks on no block. The copied point stays where it was, and duration_ms
        // is split into one-second pulses, so 20000 ms becomes 20 pulses.
        if (b==null && level(tool,"theosis:rally_flare",p.getWorld())>0) { String id="theosis:rally_flare"; if(!ready(p,id))return; Location point=p.getLocation().clone(); commit(p,id); PerkItemWear.damage(p,e.getHand(),tool,(int)setting(id,"durability_cost",3.0)); flare(point,(int)(setting(id,"duration_ms",20000.0)/1000.0)); e.setCancelled(true); }
    }
    /**
     * Each pulse draws particles at heights 1, 3 … 23 and schedules the next pulse 20L later with
     * one fewer left. The chain ends at zero, when the module closes or when the perk is disabled.
     */
    private void flare(Location point,int left){ if(left<=0)return; TheosisScheduler.region(module.plugin(),point,()->{ if(closed||!enabled("theosis:rally_flare",point.getWorld()))return; for(int y=1;y<=24;y+=2)point.getWorld().spawnParticle(Particle.FIREWORK,point.clone().add(0,y,0),3,0.08,0.1,0.08,0.01); TheosisScheduler.regionLater(module.plugin(),point,()->flare(point,left-1),20L);});}
    /**
     * Prunes expired camps, then cancels a natural Monster, Flying or Slime spawn within range of
     * any camp in the same world. Squared distances are compared, so with range 8 a spawn offset 6
     * by 6 (72 > 64) is allowed.
     */
    @EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true) public void spawn(CreatureSpawnEvent e){ if(!((e.getEntity() instanceof Monster) || (e.getEntity() instanceof Flying) || (e.getEntity() instanceof Slime)) || e.getSpawnReason()!=CreatureSpawnEvent.SpawnReason.NATURAL || !enabled("theosis:embers_pact",e.getLocation().getWorld()))return; long now=System.currentTimeMillis(); camps.entrySet().removeIf(entry->entry.getValue().until()<now); for(Camp camp:camps.values()) if(camp.location().getWorld().equals(e.getLocation().getWorld()) && camp.location().distanceSquared(e.getLocation())<= Math.pow(setting("theosis:embers_pact","range",8.0),2)){e.setCancelled(true);return;}}
    /**
     * Repeats every 20L until the camp expires or its block is missing or unlit. remove(owner,
     * camp) drops only this record, and the loop stops if the stored camp now sits elsewhere.
     */
    private void maintainCamp(UUID owner,Location position){ TheosisScheduler.regionLater(module.plugin(),position,()->{ Camp camp=camps.get(owner); if(closed||camp==null||!camp.location().equals(position))return; Block fire=block(position); if(camp.until()<=System.currentTimeMillis()||fire==null|| !(fire.getBlockData() instanceof Lightable lt && lt.isLit()))camps.remove(owner,camp);else maintainCamp(owner,position);},20L);}
    /**
     * The block perks need an owned hit block within the range, clamped to 8–64. Axis spans count
     * both ends, so marks at x 10 and x 14 give 5.
     */
    private void spy(Player p){ if(!good(p))return; ItemStack tool=p.getItemInUse(); if(tool==null || tool.getType()!=Material.SPYGLASS){focus.remove(p.getUniqueId());return;} double max=Math.clamp(setting("theosis:builders_eye","range",64.0),8.0,64.0); RayTraceResult result=trace(p,max); if(result!=null&&result.getHitBlock()!=null&&TheosisRegionOwnership.isOwned(result.getHitBlock())){Block b=result.getHitBlock(); if(p.isSneaking()&&level(tool,"theosis:builders_eye",p.getWorld())>0&&remaining(p,"theosis:builders_eye")==0){Location a=measure.get(p.getUniqueId()); if(a!=null&&a.getWorld().equals(b.getWorld())) data(p,"theosis:builders_eye","number",Integer.toString((int)a.distance(b.getLocation())),"x",Integer.toString(Math.abs(a.getBlockX()-b.getX())+1),"y",Integer.toString(Math.abs(a.getBlockY()-b.getY())+1),"z",Integer.toString(Math.abs(a.getBlockZ()-b.getZ())+1));}
        // Scans (2r+1)² columns at the hit block's height, 49 for r = 3, and puts a flame on each
        // air block with light 0 that sits above a solid block.
        if(level(tool,"theosis:light_reading",p.getWorld())>0&&p.isSneaking()&&remaining(p,"theosis:light_reading")==0){data(p,"theosis:light_reading","number",Integer.toString(b.getRelative(0,1,0).getLightLevel())); commit(p,"theosis:light_reading"); int r=count("theosis:light_reading","range",1,3,4); for(int x=-r;x<=r;x++)for(int z=-r;z<=r;z++){Block floor=block(b.getLocation().add(x,0,z)); Block air=floor==null?null:block(floor.getLocation().add(0,1,0)); if(floor!=null&&floor.getType().isSolid()&&air!=null&&air.getType().isAir()&&air.getLightLevel()==0)p.spawnParticle(Particle.FLAME,air.getLocation().add(0.5,0.1,0.5),1,0,0,0,0);}}}
        // compute keeps the record while the same animal stays targeted, so details appear only
        // after rest_ms of steady watching. getAge is in ticks and negative for babies, so -24000
        // shows 1200.
        if(level(tool,"theosis:naturalists_guide",p.getWorld())==0)return; LivingEntity entity=traceEntity(p,32); if(entity instanceof Animals animal){Focus state=focus.compute(p.getUniqueId(),(id,old)->old!=null&&old.entity().equals(animal.getUniqueId())?old:new Focus(animal.getUniqueId(),System.currentTimeMillis())); if(System.currentTimeMillis()-state.start()<setting("theosis:naturalists_guide","rest_ms",2000.0))return;Material food=food(animal); String text=food==null?lang.tr(p,"perks.expedition.food_unknown"):translatedMaterial(p,food); data(p,"theosis:naturalists_guide","value",text,"number",Integer.toString(Math.abs(animal.getAge()/20)),"state",lang.tr(p,animal.isAdult()?"perks.expedition.adult":"perks.expedition.baby"));}else focus.remove(p.getUniqueId());
    }
    /**
     * Stores the traced owned block as the measuring start and cancels the swap; if no owned block
     * is hit, the swap goes ahead.
     */
    @EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true) public void mark(PlayerSwapHandItemsEvent e){Player p=e.getPlayer(); if(!good(p)||!p.isSneaking())return; ItemStack tool=p.getInventory().getItemInMainHand(); if(level(tool,"theosis:builders_eye",p.getWorld())==0)return; RayTraceResult h=trace(p,Math.clamp(setting("theosis:builders_eye","range",64.0),8.0,64.0)); if(h!=null&&h.getHitBlock()!=null&&TheosisRegionOwnership.isOwned(h.getHitBlock())){measure.put(p.getUniqueId(),h.getHitBlock().getLocation()); message(p,"theosis:builders_eye","actionbar_proc"); e.setCancelled(true);}}
    /**
     * Matching by name copes with entity types absent on the running server; unmatched animals
     * give null.
     */
    private Material food(Animals a){ return switch(a.getType().name()){case "COW","SHEEP","MOOSHROOM","MUSHROOM_COW","GOAT"->Material.WHEAT;case "PIG"->Material.CARROT;case "CAMEL"->Material.CACTUS;case "CHICKEN"->Material.WHEAT_SEEDS;case "HORSE","DONKEY","MULE"->Material.GOLDEN_CARROT;case "RABBIT"->Material.CARROT;case "WOLF"->Material.BEEF;case "CAT","OCELOT"->Material.COD;case "FOX"->Material.SWEET_BERRIES;case "PANDA"->Material.BAMBOO;case "TURTLE"->Material.SEAGRASS;case "BEE"->Material.DANDELION;case "STRIDER"->Material.WARPED_FUNGUS;case "HOGLIN"->Material.CRIMSON_FUNGUS;case "AXOLOTL"->Material.TROPICAL_FISH_BUCKET;case "FROG"->Material.SLIME_BALL;case "SNIFFER"->Material.TORCHFLOWER_SEEDS;default->null;};}
    private record Camp(Location location,long until){}
    private record Focus(UUID entity,long start){}
}
