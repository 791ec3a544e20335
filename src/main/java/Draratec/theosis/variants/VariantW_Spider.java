/*
 * Gives spiders a web-stalker variant: tagged spawns get extra health, more speed and long night
 * vision. While the spider's target is in range, a per-mob cooldown gates one ability, picked by
 * weighted roll: temporary cobwebs around the target, or strong slowness. When a tagged variant
 * dies, it releases one to three poisoned cave spiders. tick itself checks only that the mob is a
 * spider, not the tag. Cobweb cleanup is deferred through the scheduler, and only the scheduled
 * task's captured list tracks which blocks to clear.
 */
package Draratec.theosis.variants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Spider;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class VariantW_Spider implements VariantHandler {
    public static VariantW_Spider H;
    private static final String ID = "spider.web_stalker";

    private final VariantUtil u;
    private final Plugin plugin;
    /**
     * Random taken from the utility, used for the mode rolls.
     */
    private final Random rng;
    private VariantVisuals visuals;
    public void attachVisuals(VariantVisuals v){ this.visuals = v; }

    private double chance = 0.60;
    private int cdSecs = 8;
    private int range  = 6;

    /**
     * One ability option: weight is its share in pickMode, and fields a mode doesn't use are set
     * to -1.
     */
    private static final class Mode {
        final String name; final int weight;
        final int webSeconds; final int maxWebBlocks;
        final int slownessAmplifier; final int slownessSeconds;
        Mode(String name, int weight, int webSeconds, int maxWebBlocks, int slownessAmplifier, int slownessSeconds) {
            this.name = name; this.weight = weight;
            this.webSeconds = webSeconds; this.maxWebBlocks = maxWebBlocks;
            this.slownessAmplifier = slownessAmplifier; this.slownessSeconds = slownessSeconds;
        }
    }
    private final List<Mode> modes = new ArrayList<>();

    private VariantW_Spider(VariantUtil u, Plugin plugin){
        this.u = u; this.plugin = plugin; this.rng = u.rng();
        // The weights 55 and 45 sum to 100, so this mode is picked 55% of the time, placing at
        // most 6 webs for 4 seconds.
        modes.add(new Mode("block_temporal", 55, 4, 6, -1, -1)); // telaraña temporal
        // Amplifier 3 is zero-based, i.e. Slowness IV, lasting 3 seconds.
        modes.add(new Mode("slowness_only",  45, -1, -1, 3, 3)); // lentitud IV 3s
    }

    public static void register(VariantRegistry reg, VariantUtil u, Plugin plugin){
        H = new VariantW_Spider(u, plugin);
        reg.register(EntityType.SPIDER, H.chance, H);
        // Cave spiders share this handler at chance 0.0; CaveSpider is a Spider subtype, so the
        // instanceof checks in this class accept them.
        reg.register(EntityType.CAVE_SPIDER, 0.0, H);
    }

    @Override public String id(){ return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, CreatureSpawnEvent e){
        if (!(mob instanceof Spider s)) return;
        u.tagVariant(s, ID);
        u.addHealth(s, 6.0);
        u.multSpeed(s, 1.15);
        // 20*60*20 is 24000 ticks, twenty minutes, ambient with no particles or icon.
        s.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 20*60*20, 0, true, false, false));
    }

    @Override
    public void tick(LivingEntity mob, long nowMs){
        if (!(mob instanceof Spider s)) return;
        LivingEntity t = s.getTarget();
        if (t == null) return;
        if (!s.getWorld().equals(t.getWorld())) return;
        // Compares squared distances: a range of 6 means a squared distance of at most 36.
        if (s.getLocation().distanceSquared(t.getLocation()) > (range*range)) return;
        // The cooldown in seconds is converted to milliseconds, so 8 s becomes 8000 ms, and it is
        // checked only after the target and range checks pass.
        if (!u.cdReady(s, nowMs, cdSecs*1000L)) return;

        Mode m = pickMode();
        // The mode is matched by name, and any mode not named block_temporal falls through to
        // slowness.
        if ("block_temporal".equals(m.name)) doCobwebTemporal(s, t, m.webSeconds, m.maxWebBlocks);
        else doSlowness(t, m.slownessAmplifier, m.slownessSeconds);

        s.getWorld().spawnParticle(Particle.SOUL, t.getLocation(), 10, 0.4,0.4,0.4, 0.01);
        s.getWorld().playSound(t.getLocation(), Sound.BLOCK_CAVE_VINES_HIT, SoundCategory.HOSTILE, 1f, 0.8f);
        if (visuals != null) visuals.onAbility(s, ID);
    }

    /**
     * Rolls in [0, total) and walks the running sum of weights: with 55/45, a roll of 54 returns
     * the cobweb mode and a roll of 55 returns slowness. Math.max keeps nextInt valid when every
     * weight is zero; then the loop finds nothing and the first mode is returned.
     */
    private Mode pickMode(){
        int total = modes.stream().mapToInt(md -> md.weight).sum();
        int roll = rng.nextInt(Math.max(1, total));
        int acc = 0;
        for (Mode m : modes){ acc += m.weight; if (roll < acc) return m; }
        return modes.get(0);
    }

    private void doSlowness(LivingEntity t, int amp, int secs){
        t.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, secs*20, amp, true, true, true));
        t.getWorld().spawnParticle(Particle.BLOCK, t.getLocation(), 12, 0.5,0.3,0.5, 0, Material.COBWEB.createBlockData());
    }

    private void doCobwebTemporal(Spider s, LivingEntity t, int secs, int maxBlocks){
        World w = s.getWorld();
        Location base = t.getLocation();
        List<Block> placed = new ArrayList<>(maxBlocks);
        // The target's own column is tried first, then the four side neighbours, then the
        // diagonals, so a limit of 6 fills the centre and sides before any corner.
        int[][] offsets = { {0,0},{1,0},{-1,0},{0,1},{0,-1},{1,1},{-1,-1},{1,-1},{-1,1} };
        for (int[] off : offsets){
            if (placed.size() >= maxBlocks) break;
            Block b = w.getBlockAt(base.getBlockX()+off[0], base.getBlockY(), base.getBlockZ()+off[1]);
            // Only air blocks resting on a solid block get a web; occupied or floating spots are
            // skipped and don't count toward the limit.
            if (b.getType() == Material.AIR && b.getRelative(BlockFace.DOWN).getType().isSolid()){
                b.setType(Material.COBWEB, false);
                placed.add(b);
            }
        }
        if (!placed.isEmpty()){
            // Removal runs secs*20 ticks later (4 s is 80 ticks), and only blocks that are still
            // cobwebs are cleared, so a web replaced in the meantime is left alone.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                for (Block b : placed) if (b.getType() == Material.COBWEB) b.setType(Material.AIR, false);
            }, secs*20L);
        }
    }

    @Override
    public void onDeath(EntityDeathEvent e){
        if (!(e.getEntity() instanceof Spider s)) return;
        if (!u.isVariant(s, ID)) return;
        // nextInt(3) gives 0 to 2, so the count is 1 to 3.
        int n = 1 + u.rng().nextInt(3); // 1–3
        for (int i=0;i<n;i++){
            CaveSpider cs = (CaveSpider) s.getWorld().spawnEntity(s.getLocation().add(ring(i)), EntityType.CAVE_SPIDER);
            cs.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 8*20, 0, true, true, true));
        }
    }

    /**
     * Offsets on a circle of radius 0.8 at thirds of a turn: i=0 gives (0.8, 0, 0), i=1 is at 120
     * degrees and i=2 at 240 degrees.
     */
    private Vector ring(int i){
        double a = (i/3.0)*Math.PI*2.0;
        return new Vector(Math.cos(a)*0.8, 0, Math.sin(a)*0.8);
    }
}
