/*
 * Turns a shield carrying this perk in the off hand into a timed parry. onBlockStart stamps the
 * moment the player right-clicks with the off hand, and onHit compares each later hit against that
 * stamp. A hit within perfectTicks is negated (or a projectile is reflected) and the attacker is
 * knocked back and stunned. A hit later but within windowTicks is reduced and the attacker nudged,
 * and any later hit is left unchanged. register must run first, since it loads the tuning values
 * and the plugin that the handlers read. Each successful parry also starts a per-player cooldown
 * and a riposte deadline in the shared maps.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.effect.util.PerkCheck;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ParryEffect implements CustomEffect, Listener {

    @Override public String id() { return "theosis:parry"; }
    /**
     * Only the off-hand slot, matching the handlers, which look only at the off-hand item.
     */
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.OFF_HAND); }

    // Runtime state
    private final Map<UUID, Long> blockStart = new HashMap<>();
    /**
     * Alongside blockStart (time of the latest off-hand right-click), this holds the time of each
     * player's last successful parry; a missing entry reads as 0, so a first parry is never on
     * cooldown.
     */
    private final Map<UUID, Long> lastParry  = new HashMap<>();
    /**
     * Epoch-millisecond deadline until which a player's riposte is open, written after each parry;
     * being public and static, it is reachable without this instance, and unregister clears it.
     */
    public  static final Map<UUID, Long> RIPOSTE_UNTIL = new HashMap<>();

    // Config
    private Plugin plugin;
    /**
     * Tick counts, converted to milliseconds at 50 ms per tick when compared.
     */
    private int windowTicks, cooldownTicks, perfectTicks, perfectStunTicks;
    private double dmgMult, kbNormal, kbPerfect;
    private boolean projectilesEnabled;

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);

        FileConfiguration cfg = plugin.getConfig();
        // Clamps keep the window at least 2 ticks, the cooldown and stun at 0 or more, perfect at
        // least 1 tick, the damage multiplier within 0.05 to 1.0 and the knockbacks at 0 or more;
        // if perfectTicks reaches windowTicks, every in-window hit is perfect.
        windowTicks       = Math.max(2, cfg.getInt("effects.parry.window_ticks", 10));
        cooldownTicks     = Math.max(0, cfg.getInt("effects.parry.cooldown_ticks", 40));
        dmgMult           = Math.max(0.05, Math.min(1.0, cfg.getDouble("effects.parry.damage_mult", 0.20)));
        perfectTicks      = Math.max(1, cfg.getInt("effects.parry.perfect_ticks", 6));
        perfectStunTicks  = Math.max(0, cfg.getInt("effects.parry.perfect_stun_ticks", 16));
        kbNormal          = Math.max(0.0, cfg.getDouble("effects.parry.knockback_normal", 0.35));
        kbPerfect         = Math.max(0.0, cfg.getDouble("effects.parry.knockback_perfect", 0.90));
        projectilesEnabled= cfg.getBoolean("effects.parry.projectiles_enabled", true);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        // Unhooks just the two event types this class listens to, then forgets all timing state,
        // so a later register starts fresh.
        PlayerInteractEvent.getHandlerList().unregister(this);
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
        blockStart.clear();
        lastParry.clear();
        RIPOSTE_UNTIL.clear();
    }


    /**
     * MONITOR with ignoreCancelled false means the stamp is taken after all other handlers, even
     * when one of them cancelled the interaction.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.MONITOR)
    public void onBlockStart(PlayerInteractEvent e) {
        if (e.getHand() != EquipmentSlot.OFF_HAND) return;
        // Only air/block right-clicks start the parry window
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack off = e.getPlayer().getInventory().getItemInOffHand();
        if (off == null || off.getType() != Material.SHIELD) return;
        if (PerkCheck.hasEffect(off, id())) {
            // Overwrites the previous stamp, so the window always counts from the latest
            // right-click; a parry does not clear it.
            blockStart.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * HIGHEST while skipping cancelled hits: damage changes land after lower-priority handlers,
     * and hits already cancelled are left alone.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;

        ItemStack off = p.getInventory().getItemInOffHand();
        if (off == null || off.getType() != Material.SHIELD) return;

        if (!PerkCheck.hasEffect(off, id())) return; // must have perk on the shield
        if (!p.isBlocking()) return;                 // must be actively blocking

        long now = System.currentTimeMillis();
        Long start = blockStart.get(p.getUniqueId());
        // No right-click recorded since register, so there is nothing to time against.
        if (start == null) return;

        long sinceMs = now - start;
        long windowMs = windowTicks * 50L;          // 20 TPS => 50ms per tick
        long perfectMs = perfectTicks * 50L;
        long last = lastParry.getOrDefault(p.getUniqueId(), 0L);
        long cdMs = cooldownTicks * 50L;

        // With defaults (window 10, perfect 6, cooldown 40 ticks), a hit 250 ms after the
        // right-click is perfect, one at 400 ms is normal and one at 600 ms is ignored; a second
        // parry needs 2000 ms since the last one.
        if (sinceMs > windowMs) return;       // outside the allowed parry start window
        if (now - last < cdMs)  return;       // on cooldown

        boolean perfect = sinceMs <= perfectMs;

        // Projectile handling
        if (projectilesEnabled && e.getDamager() instanceof Projectile proj) {
            handleProjectileParry(p, proj, perfect);
            // Cancelling removes all damage from a projectile hit, perfect or not.
            e.setCancelled(true);
            afterParryFX(p, perfect, now);
            return;
        }

        // Melee handling
        if (perfect) {
            // Perfect: negate damage, knock back + stun attacker
            e.setDamage(0.0);
            // The event is not cancelled here; only its damage is set to zero.
            knockAndStunAttacker(e.getDamager(), p.getLocation(), kbPerfect, perfectStunTicks);
        } else {
            // Normal: reduce damage + small knockback
            double before = e.getDamage();
            // Example: 10 damage with the default 0.20 multiplier leaves 2.
            e.setDamage(before * dmgMult);
            smallKnockback(e.getDamager(), p.getLocation(), kbNormal);
        }

        afterParryFX(p, perfect, now);
    }

    private void afterParryFX(Player p, boolean perfect, long now) {
        // Recording the parry here starts the cooldown that onHit checks through lastParry.
        lastParry.put(p.getUniqueId(), now);
        // Read from config on each parry rather than cached in register; the default of 60 ticks
        // gives a deadline 3000 ms after the parry.
        int riposteTicks = plugin.getConfig().getInt("effects.riposte.duration_ticks", 60);
        RIPOSTE_UNTIL.put(p.getUniqueId(), now + riposteTicks * 50L);

        // Sounds and particles are centred 1.2 blocks above the player's feet.
        Location loc = p.getLocation().add(0, 1.2, 0);
        if (perfect) {
            // crisp, epic
            loc.getWorld().playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1.0f, 1.35f);
            loc.getWorld().playSound(loc, Sound.BLOCK_ANVIL_LAND, 0.45f, 1.75f);
            loc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, loc, 10, 0.25, 0.15, 0.25, 0.0);
            loc.getWorld().spawnParticle(Particle.CRIT, loc, 12, 0.35, 0.25, 0.35, 0.02);
            loc.getWorld().spawnParticle(Particle.FLASH, loc, 1);
            p.sendActionBar(Component.text("§a§lPERFECT PARRY!"));
        } else {
            loc.getWorld().playSound(loc, Sound.ITEM_SHIELD_BLOCK, 0.9f, 1.05f);
            loc.getWorld().spawnParticle(Particle.CRIT, loc, 8, 0.30, 0.20, 0.30, 0.01);
            p.sendActionBar(Component.text("§eParry"));
        }
    }

    private void handleProjectileParry(Player p, Projectile proj, boolean perfect) {
        Location loc = p.getLocation();
        World w = loc.getWorld();

        if (perfect) {
            // Reflect perfectly along player's look
            Vector dir = p.getEyeLocation().getDirection().normalize();
            try {
                // Sends the projectile along the player's view at its incoming speed, or at 0.8 if
                // it was slower.
                proj.setVelocity(dir.multiply(Math.max(0.8, proj.getVelocity().length())));
                proj.teleport(p.getEyeLocation().add(dir.multiply(0.6))); // nudge forward a bit
                if (proj instanceof Arrow arrow) arrow.setPickupStatus(AbstractArrow.PickupStatus.CREATIVE_ONLY); // only creative players can pick it up
            } catch (Throwable ignored) {}
        } else {
            // Normal: absorb
            try { proj.setVelocity(new Vector(0,0,0)); } catch (Throwable ignored) {}
        }

        // loc is moved up in place here and is not used afterwards.
        w.spawnParticle(Particle.CRIT, loc.add(0, 1.2, 0), perfect ? 10 : 6, 0.25, 0.15, 0.25, 0.01);
    }

    private void knockAndStunAttacker(Entity attacker, Location from, double kb, int stunTicks) {
        if (attacker == null) return;
        // The push points from the parrying player's position toward the attacker, so it drives
        // the attacker away.
        Vector push = attacker.getLocation().toVector().subtract(from.toVector());
        // Keeps normalize off a zero vector when both stand on the same spot, falling back to a
        // small +Z shove.
        if (push.lengthSquared() < 1e-6) push = new Vector(0, 0, 0.1);
        // After scaling, the vertical part is replaced by a fixed 0.25 lift, so even kb 0 still
        // lifts the attacker; the push is added to the attacker's current velocity.
        push.normalize().multiply(kb).setY(0.25);
        try { attacker.setVelocity(attacker.getVelocity().add(push)); } catch (Throwable ignored) {}

        // The stun is two potion effects, slowness at amplifier 3 and weakness at amplifier 1,
        // each lasting stunTicks.
        if (attacker instanceof LivingEntity le && stunTicks > 0) {
            safeAddEffect(le, PotionEffectType.SLOWNESS, stunTicks, 3);
            safeAddEffect(le, PotionEffectType.WEAKNESS, stunTicks, 1);
            // brief highlight
            try {
                le.setGlowing(true);
            } catch (Throwable ignored) {}
            // The glow is removed after stunTicks or 20 ticks, whichever is smaller; with the
            // default of 16, that is 16 ticks.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try { le.setGlowing(false);} catch (Throwable ignored) {}
            }, Math.min(stunTicks, 20));
        }
    }

    private void smallKnockback(Entity attacker, Location from, double kb) {
        // Unlike the perfect path, zero knockback skips the push entirely, including the lift.
        if (attacker == null || kb <= 0) return;
        Vector push = attacker.getLocation().toVector().subtract(from.toVector());
        if (push.lengthSquared() < 1e-6) push = new Vector(0, 0, 0.1);
        push.normalize().multiply(kb).setY(0.15);
        try { attacker.setVelocity(attacker.getVelocity().add(push)); } catch (Throwable ignored) {}
    }

    private void safeAddEffect(LivingEntity le, PotionEffectType type, int ticks, int amplifier) {
        // Duration is at least 1 tick and amplifier at least 0; the effect is not ambient, shows
        // no particles and shows its icon.
        try { le.addPotionEffect(new PotionEffect(type, Math.max(1, ticks), Math.max(0, amplifier), false, false, true)); }
        catch (Throwable ignored) {}
    }

    // ——— Lore ———
    private String tr(String key) {
        // Formats the text for the first online player found and falls back to the plain lookup
        // when nobody is online, so the lore language depends on who is online rather than on the
        // Locale passed to buildLore.
        var tp = TheosisPlugin.inst();
        var any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }
    @Override
    public List<Component> buildLore(EffectSpec spec, Locale ignored) {
        String line = tr("effects.PARRY.desc");
        return List.of(Component.text("• " + line));
    }
}
