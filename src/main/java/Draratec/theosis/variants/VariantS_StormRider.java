package Draratec.theosis.variants;

import java.util.Comparator;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Skeleton: "Storm Rider"
 * - Spawns on horse, bow in hand
 * - Spawns only in thunder & night
 * - Spawn within configured distance range of the nearest player
 * - Split on damage (once if splitOnce): spawn `splitCount` copies with own horses + bows (no recursion)
 * - Cap: no more than `capCount` riders within `capRadius` of the nearest player
 * - Global cooldown (per-world persistent): after a spawn, wait `cooldownMs` before next
 */
public final class VariantS_StormRider implements VariantHandler {

    /**
     * Assigned by register; visuals are attached to this instance.
     */
    public static VariantS_StormRider H;
    private static final String ID = "skeleton.storm_rider";
    private final VariantUtil util;
    private final Plugin plugin;

    // --- Config ---
    private double chance = 0.05;         // rare
    private boolean requireThunder = true;
    private boolean requireNight = true;

    private boolean splitOnce = true;
    private int splitCount = 3;

    // player-relative spawn distance
    private int minFromPlayer = 24;
    private int maxFromPlayer = 36;

    // global lightweight rate limiting
    private int capRadius = 32;           // blocks around player to count riders
    private int capCount  = 2;            // at most this many riders nearby
    private long cooldownMs = 90_000L;    // at least 90s between riders (per world)

    // persistent cooldown key (per-world)
    private NamespacedKey kCooldown = null;

    private VariantVisuals visuals;

    public void attachVisuals(VariantVisuals v) {
        visuals = v;
    }

    private VariantS_StormRider(VariantUtil util, Plugin plugin) {
        this.util = util;
        this.plugin = plugin;
        // Key for the world-level timestamp before which no new rider may be decorated.
        this.kCooldown = new NamespacedKey(plugin, "sr_cooldown_until_ms");
    }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantS_StormRider(util, plugin);

        var cfg = plugin.getConfig().getConfigurationSection("variants.storm_rider");
        if (cfg != null) {
            H.chance         = cfg.getDouble ("chance", H.chance);
            H.requireThunder = cfg.getBoolean("require_thunder", H.requireThunder);
            H.requireNight   = cfg.getBoolean("require_night", H.requireNight);

            H.splitOnce      = cfg.getBoolean("split_once", H.splitOnce);
            H.splitCount     = cfg.getInt    ("split_count", H.splitCount);

            // player-relative spawn distance
            H.minFromPlayer  = cfg.getInt("spawn_distance_from_player.min", H.minFromPlayer);
            H.maxFromPlayer  = cfg.getInt("spawn_distance_from_player.max", H.maxFromPlayer);

            // caps + cooldown
            H.capRadius      = cfg.getInt ("max_active_near.radius", H.capRadius);
            H.capCount       = cfg.getInt ("max_active_near.count", H.capCount);
            // No floor is applied, so 0 or negative seconds leaves no wait between riders.
            H.cooldownMs     = 1000L * cfg.getInt("cooldown_seconds", (int)(H.cooldownMs/1000));

            // Swapped so pickSafeAround always receives min ≤ max.
            if (H.minFromPlayer > H.maxFromPlayer) {
                int t = H.minFromPlayer; H.minFromPlayer = H.maxFromPlayer; H.maxFromPlayer = t;
            }
        }

        reg.register(EntityType.SKELETON, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity mob, org.bukkit.event.entity.CreatureSpawnEvent e) {
        if (!(mob instanceof Skeleton s)) return;

        World w = s.getWorld();
        if (requireNight && !isNight(w)) return;
        if (requireThunder && !w.isThundering()) return;

        final long now = System.currentTimeMillis();

        // Global per-world cooldown using persistent timestamp
        Long nextAllowed = w.getPersistentDataContainer().get(kCooldown, PersistentDataType.LONG);
        // The stored value is an absolute wall-clock time in ms and is kept in the world's data.
        // Skeletons spawning before it stay plain.
        if (nextAllowed != null && now < nextAllowed) return;

        // Find nearest eligible player within ~96 blocks (sane radius)
        Player nearest = w.getNearbyPlayers(s.getLocation(), 96).stream()
                .filter(p -> p.getGameMode() != GameMode.SPECTATOR && !p.isDead())
                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(s.getLocation())))
                .orElse(null);
        // Only players within 96 blocks count; without one the skeleton stays plain.
        if (nearest == null) return; // no one to target

        // Cap check: count existing Storm Riders near that player
        {
            // Counts tagged riders in a cube around the player. The current skeleton is not tagged
            // yet, so it is excluded. A capCount of 0 blocks every rider.
            int count = w.getNearbyEntities(nearest.getLocation(), capRadius, capRadius, capRadius, ent ->
                    (ent instanceof Skeleton sk && util.isVariant(sk, ID))
            ).size();
            if (count >= capCount) return;
        }

        // Try to relocate this newly spawned "default" to a valid spot near the player
        Location dest = pickSafeAround(nearest, minFromPlayer, maxFromPlayer);
        // If no safe spot is found, the skeleton stays where it spawned.
        if (dest != null) s.teleport(dest);

        // Tag, mount, gear
        util.tagVariant(s, ID);

        // Spawned after the teleport so the horse appears under the relocated rider.
        SkeletonHorse horse = (SkeletonHorse) w.spawnEntity(s.getLocation(), EntityType.SKELETON_HORSE);
        horse.setTamed(true);
        var hSp = horse.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (hSp != null) hSp.setBaseValue(0.35);

        var fr = s.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
        if (fr != null) fr.setBaseValue(Math.max(fr.getBaseValue(), 40.0));

        horse.addPassenger(s);

        // rider bow
        var bow = new ItemStack(Material.BOW);
        var bm = bow.getItemMeta(); if (bm != null) { bm.setUnbreakable(true); bow.setItemMeta(bm); }
        util.equipHand(s, bow, null);

        // slight aggro to player to begin
        s.setTarget(nearest);

        // SFX + cosmetic
        w.strikeLightningEffect(s.getLocation()); // visual only
        w.playSound(s.getLocation(), Sound.EVENT_RAID_HORN, SoundCategory.HOSTILE, 1f, 1f);

        // The split flag lives on the horse and starts at 0. The world cooldown is written only
        // after decoration succeeds.
        horse.getPersistentDataContainer().set(new NamespacedKey(util.plugin(), "sr_has_split"), PersistentDataType.BYTE, (byte)0);

        // start cooldown clock for this world
        w.getPersistentDataContainer().set(kCooldown, PersistentDataType.LONG, now + cooldownMs);
    }

    @Override
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Skeleton s)) return;
        if (!util.isVariant(s, ID)) return;

        if (visuals != null) visuals.onAbility(s, ID);

        // A rider without a skeleton horse never splits.
        if (!(s.getVehicle() instanceof SkeletonHorse h)) return;

        var pdc = h.getPersistentDataContainer();
        byte hasSplit = pdc.getOrDefault(new NamespacedKey(util.plugin(), "sr_has_split"), PersistentDataType.BYTE, (byte)0);
        // With splitOnce false the flag is still written but ignored, so every damaging hit spawns
        // another splitCount riders.
        if (hasSplit == 1 && splitOnce) return;
        pdc.set(new NamespacedKey(util.plugin(), "sr_has_split"), PersistentDataType.BYTE, (byte)1);

        // Spawn copies (default riders); no recursion
        for (int i=0; i<splitCount; i++) {
            // Offsets are random within ±2 blocks in x and z at the same height. Copies are
            // untagged, so they never split themselves, and they bypass the cap and cooldown.
            Location loc = s.getLocation().clone().add((util.rng().nextDouble()-0.5)*4, 0, (util.rng().nextDouble()-0.5)*4);
            Skeleton ns = (Skeleton) s.getWorld().spawnEntity(loc, EntityType.SKELETON);
            SkeletonHorse nh = (SkeletonHorse) s.getWorld().spawnEntity(loc, EntityType.SKELETON_HORSE);
            nh.addPassenger(ns);
            ns.getEquipment().setItemInMainHand(new ItemStack(Material.BOW));
            if (s.getTarget() instanceof org.bukkit.entity.LivingEntity le) ns.setTarget(le);
        }

        s.getWorld().playSound(s.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, SoundCategory.WEATHER, 1f, 1.2f);
    }

    // Utils

    private boolean isNight(World w) {
        long t = w.getTime() % 24000L;
        return (t >= 13000 && t <= 23000);
    }

    /** Pick a random safe block location around player within [minR,maxR]. */
    private Location pickSafeAround(Player p, int minR, int maxR) {
        World w = p.getWorld();
        Location base = p.getLocation();
        for (int i=0;i<12;i++) { // few attempts
            double a = util.rng().nextDouble() * Math.PI * 2.0;
            // r lies in [minR, minR + span); a span of 0 is widened to 1. With 24 and 36, r runs
            // from 24 to just under 36.
            double r = minR + util.rng().nextDouble() * Math.max(1, (maxR - minR));
            int x = base.getBlockX() + (int)Math.round(Math.cos(a) * r);
            int z = base.getBlockZ() + (int)Math.round(Math.sin(a) * r);
            // One above the highest block, so the feet stand on the surface.
            int y = w.getHighestBlockYAt(x, z) + 1; // surface
            Location cand = new Location(w, x + 0.5, y, z + 0.5, base.getYaw(), base.getPitch());
            // basic safety: blocks at feet and head are air
            if (w.getBlockAt(cand).getType().isAir() &&
                    w.getBlockAt(cand.clone().add(0,1,0)).getType().isAir()) {
                return cand;
            }
        }
        // Null after 12 failed tries; the caller then keeps the spawn position.
        return null;
    }
}
