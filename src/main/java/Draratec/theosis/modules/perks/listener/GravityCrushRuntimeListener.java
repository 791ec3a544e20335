/*
 * Adds a pull-and-slow burst to mace hits. When a survival or adventure player strikes a living
 * entity with a mace carrying the gravity_crush perk, onMelee checks the world blacklist, the
 * enable flag, a per-player cooldown and, by default, the falling-crit test in isVanillaCrit. A
 * passing hit records its time in lastUse and plays crit and sweep particles with a sound at the
 * target. It then drags nearby living entities that pass the region ownership check toward the
 * target and slows them. Settings are reread from the perks config on every hit.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Gravity Crush — cuando haces un crit con Mace, atrae a los mobs cercanos y los frena.
 *
 * Requisito: ser crit "vanilla" (mientras cae) y NO sprint.
 * Nota: agrega particulas + slow.
 */
public final class GravityCrushRuntimeListener implements Listener, AutoCloseable {

    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Last trigger time per player in epoch milliseconds. An absent player reads as 0, so the
     * first hit never waits on cooldown.
     */
    private final Map<UUID,Long> lastUse = new ConcurrentHashMap<>();

    public GravityCrushRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onMelee(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        if (!(e.getEntity() instanceof LivingEntity target)) return;

        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:gravity_crush.enabled", true)) return;

        ItemStack main = p.getInventory().getItemInMainHand();
        if (!isMace(main)) return;
        if (!hasPerk(main, "theosis:gravity_crush")) return;

        long now = System.currentTimeMillis();
        // The cooldown is set in ticks and turned into milliseconds at 50 ms per tick, so the
        // default 80 ticks becomes 4000 ms. Negative values clamp to 0, which removes the wait.
        long cdTicks = Math.max(0, config.perks().getLong("perks.registry.theosis:gravity_crush.settings.cooldown_ticks", 80));
        long cdMs = cdTicks * 50L;
        long last = lastUse.getOrDefault(p.getUniqueId(), 0L);

        boolean requireCrit = config.perks().getBoolean("perks.registry.theosis:gravity_crush.settings.require_vanilla_crit", true);
        // With the crit requirement on, a hit needs both a vanilla crit and an expired cooldown.
        // With it off, only the cooldown is checked. Either way a rejected hit leaves lastUse
        // untouched.
        if (requireCrit && (!isVanillaCrit(p) || (now - last) < cdMs)) return;
        if (!requireCrit && (now - last) < cdMs) return;

        lastUse.put(p.getUniqueId(), now);

        // Radius is floored at 2 blocks and pull strength at 0.05, so zero or negative config
        // values cannot shrink the area below 2 blocks or switch the pull off.
        double radius = Math.max(2.0, config.perks().getDouble("perks.registry.theosis:gravity_crush.settings.radius", 4.0));
        double pullStrength = Math.max(0.05, config.perks().getDouble("perks.registry.theosis:gravity_crush.settings.pull_strength", 0.35));
        int slowTicks = Math.max(0, config.perks().getInt("perks.registry.theosis:gravity_crush.settings.slow_ticks", 40));
        int slowAmp = Math.max(0, config.perks().getInt("perks.registry.theosis:gravity_crush.settings.slow_amp", 1));

        World w = target.getWorld();
        // The pull point sits 0.6 blocks above the target's feet. The same point anchors the
        // particles, the sound and the search box, which extends radius blocks from it on each
        // axis.
        Location center = target.getLocation().add(0, 0.6, 0);

        w.spawnParticle(Particle.CRIT, center, 14, 0.5, 0.3, 0.5, 0.02);
        w.spawnParticle(Particle.SWEEP_ATTACK, center, 10, 0.6, 0.3, 0.6, 0.0);
        w.playSound(center, Sound.BLOCK_DEEPSLATE_BREAK, 0.9f, 0.6f);

        for (Entity en : w.getNearbyEntities(center, radius, radius, radius)) {
            if (!TheosisRegionOwnership.isOwned(en)) continue;
            if (!(en instanceof LivingEntity le)) continue;
            if (le.equals(p)) continue;

            Vector toCenter = center.toVector().subtract(le.getLocation().toVector());
            if (toCenter.lengthSquared() < 1.0e-5) continue;
            // Only the horizontal part of the direction is kept. Example with strength 0.35: a mob
            // 3 blocks east at the target's height gets about 0.34 added westward. The struck
            // target itself, whose direction is straight up, ends with a zero push.
            Vector pull = toCenter.normalize().multiply(pullStrength).setY(0.0);

            try {
                // The pull is added to the entity's current velocity instead of replacing it. A
                // failure for one entity is swallowed so the loop goes on to the rest.
                le.setVelocity(le.getVelocity().add(pull));
            } catch (Throwable ignored) {}

            if (slowTicks > 0) {
                try {
                    // Amplifier 1 is Slowness II. The flags make it non-ambient and without
                    // particles, but with an icon.
                    le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowTicks, slowAmp, false, false, true));
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Approximates vanilla crit conditions from the player's state at damage time: falling,
     * airborne, not riding, not sprinting, not blinded, and attack charge above 0.9.
     */
    private boolean isVanillaCrit(Player p) {
        return p.getFallDistance() > 0.0F
                && !p.isOnGround()
                && !p.isInsideVehicle()
                && !p.isSprinting()
                && !p.hasPotionEffect(PotionEffectType.BLINDNESS)
                && p.getVehicle() == null
                && p.getAttackCooldown() > 0.9f;
    }

    private boolean hasPerk(ItemStack item, String perkId) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            if (perkId.equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean isMace(ItemStack s) {
        return s != null && !s.getType().isAir() && s.getType().name().equals("MACE");
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Only this perk's blacklist is consulted, and world names are compared ignoring case.
     */
    private boolean isWorldDisabled(Player p) {
        return config.perks().getStringList("perks.registry.theosis:gravity_crush.worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        // Drops all cooldown stamps and unregisters this instance's handlers.
        lastUse.clear();
        HandlerList.unregisterAll(this);
    }
}
