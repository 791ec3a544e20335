/*
 * Applies slowness and weakness to a living target when a player hits it with a charged swing of a
 * mace carrying the guard_break perk. Paper's PrePlayerAttackEntityEvent fires before the damage
 * event, and onPreAttack saves the player's attack charge in swingCharges. onHit then removes that
 * value and compares it with the configured threshold, using the live charge if nothing was
 * stored. A passing hit also plays an iron-door sound, spawns anvil-block particles and shows an
 * action-bar message.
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
import draratec.theosis.util.ActionBarCompat;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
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

/**
 * Guard Break — con Mace en ataque full aplica slow + weak por un rato.
 *
 * Usamo cooldown de la mano + sonido.
 */
public final class GuardBreakRuntimeListener implements Listener, AutoCloseable {

    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Attack charge captured per player at pre-attack time and consumed by the next matching
     * damage event.
     */
    private final Map<UUID, Float> swingCharges = new ConcurrentHashMap<>();

    public GuardBreakRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPreAttack(PrePlayerAttackEntityEvent e) {
        // Stored for every attack, whatever the weapon or target. A later swing overwrites an
        // earlier value that was never read.
        swingCharges.put(e.getPlayer().getUniqueId(), e.getPlayer().getAttackCooldown());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        if (!(e.getEntity() instanceof LivingEntity target)) return;

        if (!canUse(p)) return;
        if (isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:guard_break.enabled", true)) return;

        ItemStack main = p.getInventory().getItemInMainHand();
        if (!isMace(main)) return;
        if (!hasPerk(main, "theosis:guard_break")) return;

        // The charge (0 to 1) is read before the swing resets it, and the config is clamped to that
        // range. The default 0.95 needs an almost fully charged swing, while 0 accepts every hit.
        Float charge = swingCharges.remove(p.getUniqueId());
        double threshold = clamp01(config.perks().getDouble("perks.registry.theosis:guard_break.settings.cooldown_threshold", 0.95));
        if ((charge != null ? charge : p.getAttackCooldown()) < threshold) return;

        int slowAmp = Math.max(0, config.perks().getInt("perks.registry.theosis:guard_break.settings.slow_amp", 1));
        int weakAmp = Math.max(0, config.perks().getInt("perks.registry.theosis:guard_break.settings.weak_amp", 1));
        // Duration is floored at 20 ticks (1 second) and both amplifiers at 0. With the defaults
        // this gives Slowness II and Weakness II for 60 ticks, or 3 seconds.
        int durationTicks = Math.max(20, config.perks().getInt("perks.registry.theosis:guard_break.settings.duration_ticks", 60));

        // Both effects share one duration and are shown as ambient, with particles and an icon.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, slowAmp, true, true, true));
        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, durationTicks, weakAmp, true, true, true));

        Location loc = target.getLocation().add(0, 1.0, 0);
        World w = target.getWorld();
        w.playSound(loc, Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 1.0f, 0.8f);

        // Partículas
        try {
            // The BLOCK particle takes anvil block data. If spawning it throws, plain CRIT
            // particles are spawned instead.
            w.spawnParticle(Particle.BLOCK, loc, 10, 0.4, 0.2, 0.4, Material.ANVIL.createBlockData());
        } catch (Throwable ignored) {
            w.spawnParticle(Particle.CRIT, loc, 10, 0.4, 0.2, 0.4, 0.01);
        }

        // Action bar
        try {
            // Errors from the action-bar helper are swallowed, because the effects and sound are
            // already applied by this point.
            ActionBarCompat.send(p, Component.text("¡Guard Break!"));
        } catch (Throwable ignored) {}
    }

    // --- helpers ---

    private boolean hasPerk(ItemStack item, String perkId) {
        // The id is matched ignoring case. A null list or null entries count as no perk.
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi == null) continue;
            if (perkId.equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean isMace(ItemStack s) {
        // Matched by material name string rather than by a Material constant.
        return s != null && !s.getType().isAir() && s.getType().name().equals("MACE");
    }

    private double clamp01(double v) {
        // Limits a value to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
        return Math.max(0.0, Math.min(1.0, v));
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        // Only this perk's blacklist is consulted, and world names are compared ignoring case.
        return config.perks().getStringList("perks.registry.theosis:guard_break.worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        // Unregisters this instance's handlers.
        HandlerList.unregisterAll(this);
    }
}
