/*
 * Triggers a shield bash when a sprinting survival or adventure player right-clicks with a
 * perk-bearing shield in the off hand. After config, world and cooldown checks, it pushes and
 * briefly slows living entities in a forward cone, then the shield takes extra durability damage.
 * The only state is each player's last use time, which close clears along with the listener's
 * registrations.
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
import org.bukkit.Material;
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
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ShieldBashRuntimeListener implements Listener, AutoCloseable {
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Last bash time in epoch milliseconds per player. A missing entry reads 0, so the first bash
     * always passes the cooldown.
     */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();


    public ShieldBashRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;

    }

    /**
     * ignoreCancelled false lets the bash fire even when the interaction was cancelled. Only the
     * off-hand call counts, so one right-click is handled once even if the event fires for each
     * hand.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.MONITOR)
    public void onSprintBlock(PlayerInteractEvent e) {
        if (e.getHand() != EquipmentSlot.OFF_HAND) return;
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player p = e.getPlayer();
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry." + "theosis:shield_bash" + ".enabled", true)) return;

        // Shield must be in offhand
        ItemStack off = p.getInventory().getItemInOffHand();
        if (off == null || off.getType() != Material.SHIELD) return;
        // only if it has the perk
        if (!hasPerk(off, "theosis:shield_bash")) return;

        if (!p.isSprinting()) return;

        long now = System.currentTimeMillis();
        // The cooldown is at least 20 ticks and defaults to 80 ticks, or 4000 ms at 50 ms per
        // tick. The time is recorded before bashing, so the cooldown starts even when nothing is
        // hit.
        long cooldownTicks = Math.max(20L, config.perks().getLong("perks.registry." + "theosis:shield_bash" + ".settings.cooldown_ticks", 80L));
        long cdMs = cooldownTicks * 50L;
        long last = lastUse.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < cdMs) return;
        lastUse.put(p.getUniqueId(), now);

        bash(p);
        applyExtraShieldDurabilityLoss(p, off, "perks.registry.theosis:shield_bash.settings");
    }

    /**
     * Searches a box range wide and half as tall. An entity is hit if the dot product of the look
     * direction and the direction to it reaches cos(cone/2); the default 80 degrees needs cos 40°
     * ≈ 0.766.
     */
    private void bash(Player p) {
        String base = "perks.registry." + "theosis:shield_bash" + ".settings.";

        int stunTicks = Math.max(0, config.perks().getInt(base + "stun_ticks", 10));
        double range = Math.max(1.0, config.perks().getDouble(base + "range", 3.0));
        double coneDeg = Math.max(20.0, config.perks().getDouble(base + "cone_deg", 80.0));
        double kb = Math.max(0.0, config.perks().getDouble(base + "knockback", 0.90));

        Location loc = p.getLocation();
        World w = p.getWorld();
        Vector fwd = loc.getDirection().normalize();
        double cos = Math.cos(Math.toRadians(coneDeg / 2.0));

        w.playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1f, 0.85f);
        w.spawnParticle(Particle.SWEEP_ATTACK, loc.clone().add(0, 1.2, 0), 8, 0.3, 0.2, 0.3, 0.0);

        for (Entity ent : w.getNearbyEntities(loc, range, range / 2.0, range)) {
            if (!TheosisRegionOwnership.isOwned(ent)) continue;
            if (!(ent instanceof LivingEntity le)) continue;
            if (ent.equals(p)) continue;

            Vector to = le.getLocation().toVector().subtract(loc.toVector());
            // Near-coincident entities are skipped because a near-zero vector has no usable
            // direction to normalize.
            if (to.lengthSquared() <= 1e-4) continue;
            to.normalize();

            if (fwd.dot(to) < cos) continue;

            // Scale the push by the player's current speed
            double speedFactor = 1.0 + Math.min(0.6, p.getVelocity().length());
            Vector push = to.clone().multiply(kb * speedFactor).setY(0.32);
            try { le.setVelocity(le.getVelocity().add(push)); } catch (Throwable ignored) {}

            // Slowness amplifier 3 and Weakness amplifier 1 last stunTicks, with particles hidden
            // and the icon shown. A value of 0 skips the stun.
            if (stunTicks > 0) {
                try {
                    le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, stunTicks, 3, false, false, true));
                    le.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, stunTicks, 1, false, false, true));
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Extra damage is percent_of_max of max durability, rounded and clamped to [min, maxExtra].
     * For max durability 336 at 0.02, round(6.72) = 7, which fits the default 1..8. A shield whose
     * damage reaches the maximum is removed with a break sound.
     */
    private void applyExtraShieldDurabilityLoss(Player p, ItemStack shield, String settingsBase) {
        if (p.getGameMode() == GameMode.CREATIVE) return;

        // Enabled toggle (default true if missing)
        boolean enabled = config.perks().getBoolean(settingsBase + ".durability_cost.enabled", true);
        if (!enabled) return;

        double pct = Math.max(0.0, config.perks().getDouble(settingsBase + ".durability_cost.percent_of_max", 0.02));
        int min = Math.max(1, config.perks().getInt(settingsBase + ".durability_cost.min_damage", 1));
        int maxExtra = Math.max(min, config.perks().getInt(settingsBase + ".durability_cost.max_damage_per_proc", 8));

        short maxDur = shield.getType().getMaxDurability();
        if (maxDur <= 0) return;

        int extra = (int) Math.round(maxDur * pct);
        extra = Math.max(min, Math.min(extra, maxExtra));

        try {
            ItemMeta meta = shield.getItemMeta();
            if (!(meta instanceof Damageable dmg)) return;

            dmg.setDamage(dmg.getDamage() + extra);
            shield.setItemMeta(dmg);

            // If it breaks, remove it and play break sound
            if (dmg.getDamage() >= maxDur) {
                p.getInventory().setItemInOffHand(null);
                p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.8f, 1.0f);
            }
        } catch (Throwable ignored) {}
    }


    /**
     * Perk ids match case-insensitively. A null list or null entries count as no perk.
     */
    private boolean hasPerk(ItemStack item, String perkId) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance inst : perks) {
            if (inst == null) continue;
            if (perkId.equalsIgnoreCase(inst.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * World names are compared case-insensitively against the blacklist.
     */
    private boolean isWorldDisabled(Player p) {
        List<String> blocked = config.perks().getStringList("perks.registry." + "theosis:shield_bash" + ".worlds_blacklist");
        return blocked.stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    /**
     * Clears cooldowns and unregisters this object from every handler list.
     */
    @Override
    public void close() {

        lastUse.clear();
        HandlerList.unregisterAll(this);
    }


}
