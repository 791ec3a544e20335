/*
 * Reflects an incoming projectile back along the defender's line of sight. This only happens when
 * the defender is actively blocking with a shield in the off hand that carries the reflect perk.
 * onHit first runs a chain of checks: game mode, world blacklist, perk enabled flag, shield, perk,
 * blocking state and projectile damager. It then applies a per-player cooldown held in lastUse,
 * cancels the damage, redirects the projectile, plays feedback and charges extra shield
 * durability. Settings are read from the perks config on every hit. close empties the cooldown map
 * and detaches the listener from all events.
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
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public final class ReflectProjectilesRuntimeListener implements Listener, AutoCloseable {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Time of the last successful reflection in epoch milliseconds, keyed by player UUID; entries
     * are removed only by close.
     */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();

    public ReflectProjectilesRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * With ignoreCancelled, hits already cancelled by earlier handlers are skipped, and HIGHEST
     * runs after the LOWEST to HIGH handlers.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Only survival and adventure players qualify, so creative and spectator players never
        // reflect.
        if (!canUse(p)) return;
        if (isWorldDisabled(p)) return;

        String enablePath = "perks.registry.theosis:reflect_projectiles.enabled";
        // A missing key counts as enabled because the default is true.
        if (!config.perks().getBoolean(enablePath, true)) return;

        ItemStack off = p.getInventory().getItemInOffHand();
        // Only the off hand is examined, so a shield in the main hand never triggers the perk.
        if (off == null || off.getType() != Material.SHIELD) return;

        if (!hasPerk(off, "theosis:reflect_projectiles")) return;
        // Holding the shield is not enough; it must be raised at the moment of the hit.
        if (!p.isBlocking()) return;

        // Melee and other non-projectile hits return here, before the cooldown is read or
        // consumed.
        if (!(e.getDamager() instanceof Projectile proj)) return;

        // cooldown
        long now = System.currentTimeMillis();
        // Configured ticks are floored at 10 and turned into milliseconds at 50 ms per tick, so
        // the default 40 ticks gives 2000 ms.
        long cooldownTicks = Math.max(10L, config.perks().getLong("perks.registry.theosis:reflect_projectiles.settings.cooldown_ticks", 40L));
        long cdMs = cooldownTicks * 50L;

        long last = lastUse.getOrDefault(p.getUniqueId(), 0L);
        // With no stored entry, last is 0 and the first hit always passes. A hit during cooldown
        // returns before the put, so it neither reflects nor extends the cooldown.
        if (now - last < cdMs) return;
        lastUse.put(p.getUniqueId(), now);

        // отменяем входящей удар
        e.setCancelled(true);

        // отражаем обратно
        double velocityMult = Math.max(0.3, config.perks().getDouble("perks.registry.theosis:reflect_projectiles.settings.velocity_mult", 1.0));
        // Cancelling happens before this block, so the player takes no damage even if the redirect
        // below throws and is swallowed.
        try {
            Vector dir = p.getEyeLocation().getDirection().normalize();
            // New speed is the incoming speed times velocityMult (floored at 0.3), but never below
            // 0.6. For example, an arrow at 2.5 with multiplier 1.0 keeps 2.5, while a projectile
            // at 0.4 is raised to 0.6.
            proj.setVelocity(dir.clone().multiply(Math.max(0.6, proj.getVelocity().length() * velocityMult)));
            // multiply changes dir in place, which is why the velocity above used a clone. The
            // projectile is placed 0.6 blocks ahead of the eyes.
            TheosisTeleport.teleport(proj, p.getEyeLocation().add(dir.multiply(0.6)));
            if (proj instanceof AbstractArrow arrow) {
                arrow.setCritical(true);
                // The reflected arrow is marked critical, and its pickup status stops survival and
                // adventure players from collecting it.
                arrow.setPickupStatus(AbstractArrow.PickupStatus.CREATIVE_ONLY);
            }
        } catch (Throwable ignored) {}

        // FX/звук
        Location loc = p.getLocation().add(0, 1.2, 0);
        World w = p.getWorld();
        w.playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1.0f, 1.25f);
        w.spawnParticle(Particle.CRIT, loc, 10, 0.3, 0.2, 0.3, 0.01);

        // Durability is charged once per successful reflection, using the reflect perk's settings
        // path.
        applyExtraShieldDurabilityLoss(p, off, "perks.registry.theosis:reflect_projectiles.settings");
    }

    /**
     * Extra damage is percent_of_max of the shield's maximum durability, rounded, then clamped
     * between min_damage and max_damage_per_proc. For a shield with 336 durability at 2%, 6.72
     * rounds to 7, which lies within the default range of 1 to 8.
     */
    private void applyExtraShieldDurabilityLoss(Player p, ItemStack shield, String settingsBase) {
        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (shield == null || shield.getType() != Material.SHIELD) return;

        boolean enabled = config.perks().getBoolean(settingsBase + ".durability_cost.enabled", true);
        if (!enabled) return;

        double pct = Math.max(0.0, config.perks().getDouble(settingsBase + ".durability_cost.percent_of_max", 0.02));
        int min = Math.max(1, config.perks().getInt(settingsBase + ".durability_cost.min_damage", 1));
        int maxExtra = Math.max(min, config.perks().getInt(settingsBase + ".durability_cost.max_damage_per_proc", 8));

        int maxDur = shield.getType().getMaxDurability();
        // Materials without durability report 0, which would make the percentage meaningless.
        if (maxDur <= 0) return;

        int extra = (int) Math.round(maxDur * pct);
        // The outer max is applied last, so with percent 0 the result is still min.
        extra = Math.max(min, Math.min(extra, maxExtra));

        try {
            ItemMeta meta = shield.getItemMeta();
            if (!(meta instanceof Damageable dm)) return;

            // The new damage is added on top of the existing damage, and the edited meta is
            // written back to the stack.
            dm.setDamage(dm.getDamage() + extra);
            shield.setItemMeta(dm);

            // When accumulated damage reaches the maximum, the off hand is emptied and the break
            // sound plays.
            if (dm.getDamage() >= maxDur) {
                p.getInventory().setItemInOffHand(null);
                p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.8f, 1.0f);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Perk ids are compared case-insensitively; a null list or null entries count as no match.
     */
    private boolean hasPerk(ItemStack item, String perkId) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            if (perkId.equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * World names are compared case-insensitively against the blacklist, which is reread on every
     * call.
     */
    private boolean isWorldDisabled(Player p) {
        return config.perks().getStringList("perks.registry.theosis:reflect_projectiles.worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        lastUse.clear();
        HandlerList.unregisterAll(this);
    }
}
