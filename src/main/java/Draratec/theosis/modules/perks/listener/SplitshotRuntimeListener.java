/*
 * Adds extra arrows when a survival or adventure player fires a bow that carries the splitshot
 * perk, fanning them out horizontally around the main arrow and scaling its damage. The perk level
 * is read from the bow through the item service and capped at 3. That level picks the default
 * arrow count and spread, and perks config can override each. A per-player timestamp map enforces
 * a cooldown between triggers, and if the bow also carries hemorrhage, every arrow is tagged
 * through the hemorrhage listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class SplitshotRuntimeListener implements Listener, AutoCloseable {
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final HemorrhageRuntimeListener hemorrhageRuntime;
    /**
     * Wall-clock milliseconds of each player's last trigger, keyed by UUID and emptied by close().
     */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();

    public SplitshotRuntimeListener(
            PerksModule perksModule,
            ConfigService config,
            TheosisItemService itemService,
            HemorrhageRuntimeListener hemorrhageRuntime
    ) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.hemorrhageRuntime = hemorrhageRuntime;
    }

    /**
     * ignoreCancelled skips cancelled shots, so arrows are only added to shots that actually fire.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!canUse(p) || isWorldDisabled(p)) return;
        boolean enabled = config.perks().getBoolean("perks.registry.theosis:splitshot.enabled", true);
        if (!enabled) return;

        ItemStack bow = e.getBow();
        if (bow == null || bow.getType().isAir() || bow.getType() != Material.BOW) return;
        int level = perkLevel(bow, "theosis:splitshot", 3);
        if (level <= 0) return;

        long now = System.currentTimeMillis();
        long cdTicks = Math.max(0L, config.perks().getLong("perks.registry.theosis:splitshot.settings.cooldown_ticks", 8L));
        // Ticks become milliseconds at 50 ms per tick, so the default of 8 ticks gives a 400 ms
        // cooldown.
        long cdMs = cdTicks * 50L;
        // A player with no entry defaults to 0, so their first shot always passes the cooldown
        // check.
        long last = lastUse.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < cdMs) return;
        // The timestamp is stored before the projectile type check below, so a shot whose
        // projectile is not an arrow still starts the cooldown.
        lastUse.put(p.getUniqueId(), now);

        int defaultArrows;
        switch (level) {
            case 1: defaultArrows = 2; break;
            case 2: defaultArrows = 3; break;
            default: defaultArrows = 4; break;
        }
        // The count includes the main arrow and is clamped to at least 2. For example, level 2
        // defaults to 3 arrows, which means 2 extras.
        int totalArrows = Math.max(2, config.perks().getInt("perks.registry.theosis:splitshot.settings.arrows_by_level." + level, defaultArrows));
        if (!(e.getProjectile() instanceof AbstractArrow mainArrow)) return;

        double defaultSpread;
        switch (level) {
            case 1: defaultSpread = 5.0; break;
            case 2: defaultSpread = 8.0; break;
            default: defaultSpread = 11.0; break;
        }
        double spreadDeg = Math.max(0.5, config.perks().getDouble("perks.registry.theosis:splitshot.settings.spread_deg." + level, defaultSpread));
        double extraDmgMult = Math.max(0.05, config.perks().getDouble("perks.registry.theosis:splitshot.settings.extra_arrow_damage_mult", 0.65));
        double velMult = Math.max(0.2, config.perks().getDouble("perks.registry.theosis:splitshot.settings.extra_arrow_velocity_mult", 1.00));
        double extraInaccuracy = Math.max(0.0, config.perks().getDouble("perks.registry.theosis:splitshot.settings.extra_inaccuracy", 0.40));
        double mainDmgMult = Math.max(0.05, config.perks().getDouble("perks.registry.theosis:splitshot.settings.main_arrow_damage_mult", 1.0));

        try {
            // The main arrow's damage is scaled before the extras read it, so extra damage is
            // mainDmgMult times extraDmgMult times the base damage.
            mainArrow.setDamage(mainArrow.getDamage() * mainDmgMult);
        } catch (Throwable ignored) {}

        int hemoLevel = perkLevel(bow, "theosis:hemorrhage", 3);
        if (hemoLevel > 0 && hemorrhageRuntime != null) {
            hemorrhageRuntime.tagArrowLevel(mainArrow, hemoLevel);
        }

        int extras = Math.max(0, totalArrows - 1);
        if (extras <= 0) return;
        Location loc = p.getEyeLocation();
        // Only the speed is kept from the main velocity. The direction is normalized, rotated and
        // jittered, then rescaled to speed times velMult.
        Vector baseDir = mainArrow.getVelocity().clone();
        double speed = Math.max(0.1, baseDir.length());

        for (int i = 0; i < extras; i++) {
            double offset = offsetForIndex(i, extras, spreadDeg);
            Vector dir = rotatedYaw(baseDir.clone().normalize(), offset);
            dir = addRandomJitter(dir, extraInaccuracy).normalize().multiply(speed * velMult);
            // Extras spawn at the player's eye location, not at the main arrow's current position.
            Projectile spawned = (Projectile) p.getWorld().spawnEntity(loc, EntityType.ARROW);
            if (spawned instanceof AbstractArrow extra) {
                try {
                    extra.setShooter(p);
                    extra.setVelocity(dir);
                    extra.setCritical(mainArrow.isCritical());
                    extra.setKnockbackStrength(0);
                    extra.setPierceLevel(0);
                    // CREATIVE_ONLY stops survival players from collecting the spawned extras.
                    extra.setPickupStatus(AbstractArrow.PickupStatus.CREATIVE_ONLY);
                    extra.setDamage(mainArrow.getDamage() * extraDmgMult);
                    extra.setFireTicks(mainArrow.getFireTicks());
                } catch (Throwable ignored) {}
                if (hemoLevel > 0 && hemorrhageRuntime != null) {
                    hemorrhageRuntime.tagArrowLevel(extra, hemoLevel);
                }
            } else {
                // A spawned entity that is not an arrow is removed so it does not linger in the
                // world.
                spawned.remove();
            }
        }
    }

    /**
     * Returns the yaw offset in degrees for extra arrow i. A single extra goes to +spread and two
     * go to both sides. Three give -spread, 0 and +spread. Larger counts are spaced evenly; for
     * example, 4 extras at 11 degrees give -11, -3.67, 3.67 and 11.
     */
    private double offsetForIndex(int i, int extras, double spreadDeg) {
        if (extras == 1) return spreadDeg;
        if (extras == 2) return i == 0 ? -spreadDeg : spreadDeg;
        if (extras == 3) {
            switch (i) {
                case 0: return -spreadDeg;
                case 1: return 0.0;
                default: return spreadDeg;
            }
        }
        // General spread for larger counts.
        double step = (spreadDeg * 2.0) / Math.max(1, extras - 1);
        return -spreadDeg + (step * i);
    }

    /**
     * Rotates around the vertical axis and leaves y unchanged. For example, (1,0,0) rotated by 90
     * degrees becomes (0,0,1).
     */
    private Vector rotatedYaw(Vector v, double degrees) {
        double rad = Math.toRadians(degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        double x = v.getX() * cos - v.getZ() * sin;
        double z = v.getX() * sin + v.getZ() * cos;
        return new Vector(x, v.getY(), z);
    }

    private Vector addRandomJitter(Vector v, double amount) {
        if (amount <= 0.0) return v;
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Bukkit's Vector.add mutates v, which is safe here because v is the fresh vector from
        // rotatedYaw. At the default of 0.40, x and z each shift by up to ±0.2 and y by up to
        // ±0.07.
        return v.add(new Vector((r.nextDouble() - 0.5) * amount, (r.nextDouble() - 0.5) * amount * 0.35, (r.nextDouble() - 0.5) * amount));
    }

    /**
     * Returns the level of the first entry whose id matches case-insensitively, clamped into [1,
     * maxCap], so a stored level of 0 still counts as 1. Returns 0 when the perk is absent or the
     * list is null.
     */
    private int perkLevel(ItemStack item, String perkId, int maxCap) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return 0;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            if (perkId.equalsIgnoreCase(pi.perkId())) {
                return Math.max(1, Math.min(maxCap, pi.level()));
            }
        }
        return 0;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        // Creative and spectator players never trigger the perk.
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        // World names are compared case-insensitively, and the list is re-read from config on each
        // shot.
        return config.perks().getStringList("perks.registry.theosis:splitshot.worlds_blacklist").stream()
                .anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        // The cooldowns are cleared and the handlers unregistered, so a reused instance starts
        // fresh and no longer receives shots.
        lastUse.clear();
        HandlerList.unregisterAll(this);
    }
}
