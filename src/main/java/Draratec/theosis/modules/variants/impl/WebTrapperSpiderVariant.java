/*
 * When a spider hits a victim within range, after the player check and a per-spider cooldown, it
 * spreads temporary cobwebs around the victim's feet and plays a particle and sound cue. Web
 * placement is split into one region task per candidate block. Those tasks share an atomic counter
 * that caps how many webs appear, and each placed web schedules its own removal.
 */
package draratec.theosis.modules.variants.impl;

import java.util.concurrent.atomic.AtomicInteger;

import draratec.theosis.modules.variants.Variant;
import draratec.theosis.modules.variants.VariantService;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Spider;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class WebTrapperSpiderVariant implements Variant {
  private final VariantService svc;
  private final NamespacedKey CD;

  public WebTrapperSpiderVariant(VariantService svc) { this.svc = svc; this.CD = new NamespacedKey(svc.plugin(), "v_spider_web_cd"); }

  @Override public String id() { return "spider_web_trapper"; }
  @Override public EntityType type() { return EntityType.SPIDER; }
  @Override public boolean enabled() { return svc.cfgBool("variants.spider_web_trapper.enabled", true); }
  @Override public double chance() { return svc.cfgDouble("variants.spider_web_trapper.chance", 0.03); }

  @Override
  public void onDamageByMob(EntityDamageByEntityEvent e, LivingEntity mob, LivingEntity victim) {
    if (!(mob instanceof Spider sp)) return;
    if (!(victim instanceof LivingEntity tgt)) return;
    if (tgt instanceof Player p && !svc.canAffect(p)) return;

    int range = svc.cfgInt("variants.spider_web_trapper.range", 6);
    // Compares squared distances to avoid a square root: with the default range 6 the limit is 36,
    // so a victim 7 blocks away (49) gets nothing.
    if (sp.getLocation().distanceSquared(tgt.getLocation()) > (range * range)) return;

    long now = System.currentTimeMillis();
    long cd = svc.cfgInt("variants.spider_web_trapper.cooldown_ms", 8000);
    if (!svc.cdReady(sp, CD, now, cd)) return;

    int secs = svc.cfgInt("variants.spider_web_trapper.web_seconds", 3);
    int maxBlocks = svc.cfgInt("variants.spider_web_trapper.max_web_blocks", 6);

    doCobwebTemporal(sp.getWorld(), tgt.getLocation(), secs, maxBlocks);

    sp.getWorld().spawnParticle(Particle.SOUL, tgt.getLocation(), 10, 0.4,0.4,0.4, 0.01);
    sp.getWorld().playSound(tgt.getLocation(), Sound.BLOCK_CAVE_VINES_HIT, SoundCategory.HOSTILE, 1f, 0.8f);
  }

  private void doCobwebTemporal(World w, Location base, int secs, int maxBlocks) {
    // Shared by every scheduled task below, which can run on different region threads, so it is
    // atomic.
    AtomicInteger placed = new AtomicInteger();
    // Centre block plus the eight neighbours of a 3x3 square at the victim's block height; this
    // order decides which cells win when maxBlocks is below nine.
    int[][] off = {{0,0},{1,0},{-1,0},{0,1},{0,-1},{1,1},{-1,-1},{1,-1},{-1,1}};

    for (int[] o : off) {
      if (placed.get() >= maxBlocks) break;
      // Each location is processed strictly on its owning region thread.
      Location loc = new Location(w, base.getBlockX() + o[0], base.getBlockY(), base.getBlockZ() + o[1]);
      TheosisScheduler.region(svc.plugin(), loc, () -> {
        var b = w.getBlockAt(loc);
        // Do not place webs while over the limit.
        if (placed.get() >= maxBlocks) return;
        if (b.getType() != Material.AIR) return;
        var below = b.getRelative(BlockFace.DOWN);
        // A web goes only in an air cell resting on a solid block, so cells over open air are
        // skipped.
        if (below.getType().isSolid()) {
          // incrementAndGet reserves a slot atomically; with maxBlocks 6, the seventh qualifying
          // task gets 7 and places nothing.
          if (placed.incrementAndGet() <= maxBlocks) {
            b.setType(Material.COBWEB, false);
            // The removal clears the block only if it is still a cobweb, so anything placed there
            // meanwhile stays; secs is widened to long before multiplying, so 3 seconds gives 60
            // ticks.
            TheosisScheduler.regionLater(svc.plugin(), b.getLocation(), () -> { 
                if (b.getType() == Material.COBWEB) b.setType(Material.AIR, false); 
            }, (long)secs * 20L);
          }
        }
      });
    }
  }
}
