/*
 * Runs spyglass perks while a player aims a spyglass: every player tick reads the spyglass perk
 * levels, finds the living entity under the crosshair and keeps per-player aim timers in aims so
 * each effect fires at its own pace. A weakness scan writes its text into readings, which the tick
 * keeps re-sending to the action bar after the spyglass is lowered, until it expires or the world
 * changes. Focused-shot charging, casting and projectile protection go through the shared
 * FocusedShotBarrage, whose hit and damage events are forwarded here. Quitting and close() clear
 * all three stores.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class SpyglassUtilityRuntimeListener extends NewPerkRuntimeSupport {
    /**
     * One Aim per player, replaced when the aimed-at target changes; it holds the timers for glow,
     * tracking, scanning and charging.
     */
    private final Map<UUID, Aim> aims = new ConcurrentHashMap<>();
    /**
     * Last scan text per player with its world and expiry time, re-shown by tick while the
     * spyglass is down.
     */
    private final Map<UUID, Reading> readings = new ConcurrentHashMap<>();
    private final NamespacedKey bossKey, rarityKey, variantKey;
    private final FocusedShotBarrage barrage;
    public SpyglassUtilityRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) { super(module, config, items, lang); bossKey = new NamespacedKey(module.plugin(), "boss"); rarityKey = new NamespacedKey(module.plugin(), "boss_rarity"); variantKey = new NamespacedKey(module.plugin(), "variant_id"); barrage = new FocusedShotBarrage(module, config); }
    /**
     * Registers tick with the inherited per-player ticker at an interval of 5; every timer below
     * is measured in wall-clock milliseconds, not in ticks.
     */
    public void start(){ playerTicker(5L, this::tick); }
    private void tick(Player p) {
        // With no raised spyglass the aim is dropped; a stored reading is still sent while the
        // scanner perk is enabled, the player is in the same world and the expiry has not passed,
        // and otherwise it is deleted.
        ItemStack spy=active(p)&&p.isHandRaised()?heldSpyglass(p):null; if(spy==null) { aims.remove(p.getUniqueId()); Reading r=readings.get(p.getUniqueId()); if(r!=null&&active(p)&&enabled("theosis:weakness_scanner",p.getWorld())&&r.world().equals(p.getWorld().getUID())&&System.currentTimeMillis()<r.expires()) ActionBarCompat.send(p,r.text()); else readings.remove(p.getUniqueId()); return; }
        int far=level(spy,"theosis:far_sighted",p.getWorld()), scan=level(spy,"theosis:weakness_scanner",p.getWorld()), hawk=level(spy,"theosis:hawks_sight",p.getWorld()), focus=level(spy,"theosis:focused_shot",p.getWorld()), track=level(spy,"theosis:motion_tracker",p.getWorld());
        if(far+scan+hawk+focus+track==0){ aims.remove(p.getUniqueId()); return; }
        // Scan range is scan_range (default 48), multiplied only when far_sighted is present, then
        // clamped to 4–96; for example a configured 200 with no far_sighted becomes 96.
        double range=Math.clamp(setting("theosis:weakness_scanner","scan_range",48)*(far==0?1:scaled("theosis:far_sighted","range_multiplier",far,1.1)),4,96);
        // 220 ticks of night vision is renewed well before it runs out, so it stays on while
        // aiming.
        if(far>0&&flag("theosis:far_sighted","night_vision",true)) effect(p,PotionEffectType.NIGHT_VISION,220,0);
        LivingEntity target=lookingAt(p,range); if(target==null){ aims.remove(p.getUniqueId()); return; }
        // Keeping the old Aim for the same target preserves started and the timers; looking at a
        // new entity restarts the hawk's-sight aim time from zero.
        Aim aim=aims.compute(p.getUniqueId(),(u,old)->old!=null&&old.target.equals(target.getUniqueId())?old:new Aim(target.getUniqueId(),System.currentTimeMillis())); long now=System.currentTimeMillis();
        // Hawk's sight needs aim_time_ms (default 1500) of continuous aim on one target and then
        // re-applies glowing at most once per 1000 ms.
        if(hawk>0&&now-aim.started>=setting("theosis:hawks_sight","aim_time_ms",1500)&&now-aim.lastGlow>=1000&&mayAffect(p,target,"theosis:hawks_sight")){ effect(target,PotionEffectType.GLOWING,(int)setting("theosis:hawks_sight","duration_ticks",160),0); aim.lastGlow=now; }
        // lastTrack is updated before the movement and chance checks, so the tracker rolls at most
        // once per second, and only when the squared speed is above 0.01, i.e. speed above 0.1.
        if(track>0&&now-aim.lastTrack>=1000){ aim.lastTrack=now; if(target.getVelocity().lengthSquared()>0.01&&chance(scaled("theosis:motion_tracker","proc_chance",track,.25))&&mayAffect(p,target,"theosis:motion_tracker"))effect(target,PotionEffectType.GLOWING,(int)setting("theosis:motion_tracker","duration_ticks",100),0); }
        // Sneaking while aiming charges the focused shot; the countdown is shown once per second.
        if(focus>0&&p.isSneaking()&&remaining(p,"theosis:focused_shot")==0){ if(aim.chargeStarted==0)aim.chargeStarted=now; int left=(int)Math.ceil(Math.max(0,3000-(now-aim.chargeStarted))/1000.0); if(left!=aim.lastCountdown){aim.lastCountdown=left; message(p,"theosis:focused_shot","actionbar_countdown","seconds",Integer.toString(left)); barrage.charge(p,target,focus,left);} if(left==0&&mayAffect(p,target,"theosis:focused_shot")){ boolean fired=barrage.cast(p,target,focus); if(fired)cooldown(p,"theosis:focused_shot",(long)scaled("theosis:focused_shot","cooldown_ms",focus,90000)); message(p,"theosis:focused_shot",fired?"actionbar_proc":"actionbar_busy"); aim.chargeStarted=0; aim.lastCountdown=-1;} return; } else { aim.chargeStarted=0; aim.lastCountdown=-1; }
        // Scanning is reached only when not charging a focused shot, because that branch returns
        // early, and it repeats at most once per second.
        if(scan>0&&now-aim.lastScan>=1000){ aim.lastScan=now; scan(p,target,scan); }
    }
    /**
     * Only the item currently being used counts, so a spyglass merely held without looking through
     * it gives null.
     */
    private ItemStack heldSpyglass(Player p){ ItemStack used=p.getItemInUse(); return used!=null&&used.getType()==Material.SPYGLASS?used:null; }
    // Steps along the view ray until a solid, unloaded or foreign block, then picks the nearest living entity hit within that distance.
    private LivingEntity lookingAt(Player p,double range){ Location eye=p.getEyeLocation(); Vector dir=eye.getDirection(); double block=range; for(double d=.5;d<=range;d+=.5){ Location l=eye.clone().add(dir.clone().multiply(d)); if(!l.getWorld().isChunkLoaded(l.getBlockX()>>4,l.getBlockZ()>>4)||!TheosisRegionOwnership.isOwned(l)||!l.getBlock().isPassable()){block=d;break;}} LivingEntity best=null; double dist=block; for(Entity e:p.getWorld().getNearbyEntities(eye,block,block,block)) if(TheosisRegionOwnership.isOwned(e)&&e instanceof LivingEntity le&&!le.equals(p)&&!le.isDead()){RayTraceResult r=le.getBoundingBox().expand(.15).rayTrace(eye.toVector(),dir,block); if(r!=null){double d=r.getHitPosition().distance(eye.toVector()); if(d<dist){dist=d;best=le;}}} return best; }
    /**
     * Builds the scan line: the kind starts as normal, a variant tag replaces it, and a boss byte
     * of 1 overrides both with the rarity; translations containing "<missing:" fall back to the
     * unknown entries. At most four potion effects are listed, each with amplifier + 1 as its
     * level (amplifier 0 shows as 1). The text is saved with an expiry of now plus
     * info_duration_ms before being sent.
     */
    private void scan(Player p,LivingEntity t,int lvl){ String id="theosis:weakness_scanner"; PersistentDataContainer pdc=t.getPersistentDataContainer(); String variant=pdc.get(variantKey,PersistentDataType.STRING); Byte bossByte=pdc.get(bossKey,PersistentDataType.BYTE); String kind=lang.tr(p,"perks."+id+".kind_normal"); if(variant!=null){String v=lang.tr(p,"perks."+id+".variants."+variant); if(v.contains("<missing:"))v=lang.tr(p,"perks."+id+".variant_unknown"); kind=lang.tr(p,"perks."+id+".kind_variant").replace("{variant}",v);} if(bossByte!=null&&bossByte==1){String rarity=pdc.get(rarityKey,PersistentDataType.STRING); String r=lang.tr(p,"perks."+id+".rarity_"+(rarity==null?"unknown":rarity.toLowerCase(Locale.ROOT))); kind=lang.tr(p,"perks."+id+".kind_boss").replace("{rarity}",r);} List<String> fx=new ArrayList<>(); for(PotionEffect e:t.getActivePotionEffects()){String name=lang.tr(p,"perks."+id+".effects."+e.getType().getKey().getKey()); if(name.contains("<missing:"))name=lang.tr(p,"perks."+id+".effect_unknown"); fx.add(lang.tr(p,"perks."+id+".effect_entry").replace("{effect}",name).replace("{level}",Integer.toString(e.getAmplifier()+1))); if(fx.size()>=4)break;} String effects=fx.isEmpty()?lang.tr(p,"perks."+id+".effects_none"):String.join(lang.tr(p,"perks."+id+".separator"),fx); String text=lang.tr(p,"perks."+id+".actionbar_scan").replace("{kind}",kind).replace("{health}",String.format(Locale.ROOT,"%.1f",t.getHealth())).replace("{max_health}",String.format(Locale.ROOT,"%.1f",maxHealth(t))).replace("{effects}",effects); readings.put(p.getUniqueId(),new Reading(text,p.getWorld().getUID(),System.currentTimeMillis()+(long)scaled(id,"info_duration_ms",lvl,5000))); ActionBarCompat.send(p,text); }

    /**
     * Barrage projectiles are checked at HIGHEST with ignoreCancelled so protected entities take
     * neither damage nor fire from them. close() shuts the barrage before the base class and then
     * empties both maps. lastCountdown starts at -1 so the first countdown value always differs
     * and is shown.
     */
    @EventHandler(priority=org.bukkit.event.EventPriority.MONITOR) public void onRainHit(ProjectileHitEvent e){barrage.hit(e);} @EventHandler(priority=org.bukkit.event.EventPriority.HIGHEST,ignoreCancelled=true) public void onRainDamage(EntityDamageByEntityEvent e){if(e.getDamager() instanceof Projectile p&&barrage.protects(p,e.getEntity()))e.setCancelled(true);} @EventHandler(priority=org.bukkit.event.EventPriority.HIGHEST,ignoreCancelled=true) public void onRainFire(EntityCombustByEntityEvent e){if(e.getCombuster() instanceof Projectile p&&barrage.protects(p,e.getEntity()))e.setCancelled(true);} @EventHandler public void onQuit(PlayerQuitEvent e){aims.remove(e.getPlayer().getUniqueId()); readings.remove(e.getPlayer().getUniqueId()); barrage.clearPlayer(e.getPlayer().getUniqueId());} @Override public void close(){barrage.close();super.close();aims.clear();readings.clear();} private record Reading(String text,UUID world,long expires){} private static final class Aim{final UUID target; final long started; long lastGlow,lastTrack,lastScan,chargeStarted; int lastCountdown=-1; Aim(UUID t,long s){target=t;started=s;}}
}
