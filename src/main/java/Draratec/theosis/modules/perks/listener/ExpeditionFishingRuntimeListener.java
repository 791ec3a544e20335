/*
 * Adds fishing perks: it turns a caught fish into a filled bucket, and while a bobber rests in
 * water it reports depth, points to a nearby underwater chest and draws fish toward the hook. The
 * fish handler starts a repeating timer on the hook that fires each perk once its wait has passed.
 * hooks holds each player's current hook, so an older timer stops when a new cast replaces it or
 * the line leaves the fishing state. Wreck scans run on the region scheduler, and their results go
 * back to the player's scheduler.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.UUID;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Fish;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class ExpeditionFishingRuntimeListener extends ExpeditionRuntimeSupport {
    /**
     * Maps a player id to the hook of that player's latest cast; timers compare against it to know
     * whether they are still current.
     */
    private final Map<UUID,FishHook> hooks = states(); public ExpeditionFishingRuntimeListener(PerksModule m, ConfigService c, TheosisItemService i, LangService l) { super(m,c,i,l); }
    /**
     * Prefers a rod in the main hand. Otherwise the off-hand item is returned whatever it is, and
     * level decides whether it counts.
     */
    private ItemStack rod(Player p) { ItemStack main = p.getInventory().getItemInMainHand(); return main.getType() == Material.FISHING_ROD ? main : p.getInventory().getItemInOffHand(); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void fish(PlayerFishEvent e) {
        Player p = e.getPlayer(); if (!good(p)) return; ItemStack rod = rod(p);
        if (e.getState() == PlayerFishEvent.State.CAUGHT_FISH && e.getCaught() instanceof Item caught && TheosisRegionOwnership.isOwned(caught) && level(rod,"theosis:live_fishing", p.getWorld()) > 0) {
            // Only a single plain fish is converted; a stack or an item with meta returns and
            // keeps the normal catch.
            ItemStack item = caught.getItemStack(); if (item.getAmount() != 1 || item.hasItemMeta()) return;
            Material result = switch (item.getType()) { case COD -> Material.COD_BUCKET; case SALMON -> Material.SALMON_BUCKET; case PUFFERFISH -> Material.PUFFERFISH_BUCKET; case TROPICAL_FISH -> Material.TROPICAL_FISH_BUCKET; default -> null; };
            // The water bucket is taken only when the fish has a bucket form. The branch returns
            // either way, so a catch never starts the cast perks.
            if (result != null && consume(p, Material.WATER_BUCKET, 1)) { caught.setItemStack(new ItemStack(result)); message(p,"theosis:live_fishing","actionbar_proc"); } return;
        }
        // Any state other than a fresh cast ends tracking, which also stops that player's timer on
        // its next run.
        if (e.getState() != PlayerFishEvent.State.FISHING) { hooks.remove(p.getUniqueId()); return; }
        int sounding = level(rod,"theosis:water_sounding", p.getWorld()), wreck = level(rod,"theosis:wreck_echo", p.getWorld()), bait = level(rod,"theosis:explorers_bait", p.getWorld());
        // Bread is consumed and the cooldown committed at cast time, and only when the player is
        // sneaking with the bait perk off cooldown.
        boolean feeding = bait > 0 && p.isSneaking() && remaining(p,"theosis:explorers_bait") == 0L && consume(p, Material.BREAD, 1); if (feeding) commit(p,"theosis:explorers_bait");
        if (sounding == 0 && wreck == 0 && !feeding) return; FishHook hook = e.getHook(); hooks.put(p.getUniqueId(), hook);
        // Single-element arrays give the timer lambda state it can change. done marks the sounding
        // and wreck reports as sent, and ticks counts elapsed time.
        UUID owner = p.getUniqueId(); boolean[] done = new boolean[2]; int[] ticks = new int[1];
        TheosisScheduler.entityTimer(module.plugin(), hook, task -> {
            // The timer stops once closed is set, the hook is invalid, a newer cast has replaced
            // it, or ticks passes 400. Removing with the hook value leaves a newer entry alone.
            if (closed || !hook.isValid() || hooks.get(owner) != hook || ticks[0] > 400) { task.cancel(); hooks.remove(owner, hook); return; }
            // Time advances on every run, but the perks act only while the block 0.3 below the
            // hook is water.
            ticks[0] += 10; Location point = hook.getLocation().clone(); Block water = block(point.clone().add(0,-0.3,0)); if (water == null || water.getType() != Material.WATER) return;
            if (sounding > 0 && !done[0] && ticks[0] >= 20) { done[0] = true; sound(p,point); }
            // rest_ms becomes ticks at 50 ms each. The default 3000 gives 60, so the echo fires on
            // the first in-water run at or past 60 ticks.
            if (wreck > 0 && !done[1] && ticks[0] >= (int) setting("theosis:wreck_echo","rest_ms",3_000)/50) { done[1] = true; wreck(p,point); }
            // Bait pulls on every in-water run while ticks stays under duration_ms/50, which is
            // 200 ticks by default.
            if (feeding && ticks[0] < setting("theosis:explorers_bait","duration_ms",10_000)/50.0 && enabled("theosis:explorers_bait", point.getWorld())) bait(point);
        }, 10, 10);
    }

    private void sound(Player p, Location point) {
        int depth = 0; boolean magma = false; int limit = count("theosis:water_sounding","range",1,16,32);
        // Depth is the last step down that is water or passable. The first solid block ends the
        // scan, and magma ends it with the danger flag set. For example, water at steps 1 to 5
        // over stone at step 6 reads 5.
        for (int n=1;n<=limit;n++) { Block b = block(point.clone().add(0,-n,0)); if (b == null) break; if (b.getType() == Material.MAGMA_BLOCK) { magma = true; break; } if (b.getType() == Material.WATER || b.isPassable()) depth = n; else break; }
        // The report runs on the player's scheduler and is dropped if the perk is already on
        // cooldown there, so each cooldown lets through at most one reading.
        int reading = depth; boolean danger = magma; TheosisScheduler.entity(module.plugin(), p, () -> { if (!good(p) || !p.getWorld().equals(point.getWorld()) || remaining(p,"theosis:water_sounding") > 0L) return; data(p,"theosis:water_sounding","number",Integer.toString(reading),"value",lang.tr(p,danger ? "perks.expedition.magma" : "perks.expedition.clear")); commit(p,"theosis:water_sounding"); });
    }

    private void wreck(Player p, Location point) {
        TheosisScheduler.entity(module.plugin(), p, () -> {
            // The cooldown is committed before the scan, so a search that finds nothing still
            // spends it.
            String id = "theosis:wreck_echo"; if (!good(p) || !p.getWorld().equals(point.getWorld()) || remaining(p,id) > 0L) return; commit(p,id);
            TheosisScheduler.region(module.plugin(), point, () -> {
                // The radius rounds up to whole chunks. The default 24 gives 2, so a 5 by 5 chunk
                // square around the hook is searched.
                if (closed || !enabled(id, point.getWorld())) return; Location found = null; double nearest = Double.MAX_VALUE; int radius = count(id,"range",1,24,32); int chunks = (radius+15)/16;
                // Only loaded, owned chunks are read. A chest counts when it lies within the
                // radius and has water directly above it, and the nearest such chest wins.
                for (int x=-chunks;x<=chunks;x++) for (int z=-chunks;z<=chunks;z++) { int cx=(point.getBlockX()>>4)+x, cz=(point.getBlockZ()>>4)+z; if (!point.getWorld().isChunkLoaded(cx,cz) || !TheosisRegionOwnership.isOwned(point.getWorld(),cx,cz)) continue; for (BlockState state : point.getWorld().getChunkAt(cx,cz).getTileEntities()) if (state instanceof Chest) { Location location = state.getLocation(); double distance = point.distanceSquared(location); if (distance > radius*radius || distance >= nearest) continue; Block above = block(location.clone().add(0,1,0)); if (above != null && above.getType() == Material.WATER) { nearest = distance; found = location; } } }
                // The result is handed back to the player's scheduler, and the distance shown is
                // truncated to whole blocks.
                Location target = found; TheosisScheduler.entity(module.plugin(), p, () -> { if (!good(p) || !p.getWorld().equals(point.getWorld())) return; if (target == null) message(p,id,"actionbar_empty"); else { VectorTrail.show(p, point, target); data(p,id,"number",Integer.toString((int) point.distance(target))); } });
            });
        });
    }

    /**
     * Fish within half a block of the hook are skipped, and the others get a 0.12 velocity toward
     * it. Invulnerable fish and fish carrying the plugin's boss key are left alone, and the loop
     * stops at the cap from count.
     */
    private void bait(Location point) { int count = 0; for (LivingEntity entity : nearby(point, setting("theosis:explorers_bait","range",8.0))) { if (!(entity instanceof Fish) || entity.isInvulnerable() || entity.getPersistentDataContainer().has(new NamespacedKey(module.plugin(),"boss"))) continue; Vector direction = point.toVector().subtract(entity.getLocation().toVector()); if (direction.lengthSquared() < 0.25) continue; entity.setVelocity(direction.normalize().multiply(0.12)); count++; if (count >= count("theosis:explorers_bait","max_entities",1,3,6)) break; } }

    private static final class VectorTrail {
        /**
         * Draws eight particles one block apart, from the hook toward the chest, and skips
         * unloaded spots. A target within 0.1 block of the source draws nothing.
         */
        static void show(Player p, Location source, Location target) { Vector direction = target.toVector().subtract(source.toVector()); if (direction.lengthSquared() < 0.01) return; direction.normalize(); for (int i=1;i<=8;i++) { Location dot = source.clone().add(direction.clone().multiply(i)); if (loaded(dot)) p.spawnParticle(Particle.END_ROD, dot, 1,0,0,0,0); } }
    }
}
