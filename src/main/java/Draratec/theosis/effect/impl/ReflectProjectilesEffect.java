/*
 * Lets a player who is blocking with a shield that carries this effect send an incoming projectile
 * back along their line of sight instead of taking its damage. register reads config once; onHit
 * runs a chain of checks (shield in the off hand, effect present, blocking, damager is a
 * projectile, per-player cooldown) before cancelling the damage, redirecting the projectile and
 * playing sound and particles. The cooldown map is shared by all players and emptied on
 * unregister.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.effect.util.PerkCheck;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public final class ReflectProjectilesEffect implements CustomEffect, Listener {

    @Override public String id() { return "theosis:reflect"; }

    @Override public EnumSet<EquipmentSlot> applicableSlots() {
        return EnumSet.of(EquipmentSlot.OFF_HAND); // el escudo se considera "offhand"
    }

    /**
     * Player UUID to the wall-clock millis of their last reflect; an absent player defaults to 0,
     * so their first reflect is not held back.
     */
    private final Map<UUID, Long> last = new HashMap<>();
    private int cooldownTicks;
    private double velocityMult;
    private Plugin plugin;

    @Override
    public void register(Plugin p, EffectManager m) {
        this.plugin = p;
        Bukkit.getPluginManager().registerEvents(this, p);
        FileConfiguration cfg = p.getConfig();
        // Floors keep at least 10 ticks between reflects and at least 0.3 speed scaling whatever
        // the config says.
        this.cooldownTicks = Math.max(10, cfg.getInt("effects.reflect.cooldown_ticks", 40));
        this.velocityMult  = Math.max(0.3, cfg.getDouble("effects.reflect.velocity_mult", 1.0));
    }

    @Override public void unregister(Plugin p, EffectManager m) {
        // Removes this listener from every handler list it joined.
        HandlerList.unregisterAll(this);
        last.clear();
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;

        ItemStack off = p.getInventory().getItemInOffHand();
        if (off == null || off.getType() != Material.SHIELD) return;
        if (!PerkCheck.hasEffect(off, id())) return;
        if (!p.isBlocking()) return;

        if (!(e.getDamager() instanceof Projectile proj)) return;

        long now = System.currentTimeMillis();
        // Ticks are converted at 50 ms each, so the default 40 ticks gives 2000 ms.
        long cdMs = cooldownTicks * 50L;
        long lastUse = last.getOrDefault(p.getUniqueId(), 0L);
        if (now - lastUse < cdMs) return;
        // The timestamp is stored before the redirect, so a reflect whose redirect throws still
        // uses up the cooldown.
        last.put(p.getUniqueId(), now);

        // Cancela el daño y refleja el proyectil
        e.setCancelled(true);
        try {
            Vector dir = p.getEyeLocation().getDirection().normalize();
            // Outgoing speed is incoming speed times velocityMult but at least 0.6: a 2.0-speed
            // arrow at mult 1.0 leaves at 2.0, a 0.4-speed one at 0.6. dir is cloned here because
            // the next line scales dir itself.
            proj.setVelocity(dir.clone().multiply(Math.max(0.6, proj.getVelocity().length() * velocityMult)));
            // Coloca el proyectil delante de los ojos del jugador
            proj.teleport(p.getEyeLocation().add(dir.multiply(0.6)));
            // Si es flecha: crítica y solo recogible en creativo
            if (proj instanceof AbstractArrow a) {
                a.setCritical(true);
                a.setPickupStatus(AbstractArrow.PickupStatus.CREATIVE_ONLY);
            }
        } catch (Throwable ignored) {}

        // Feedback
        Location loc = p.getLocation().add(0, 1.2, 0);
        // Sound and particles sit outside the try, so they play even when the redirect fails.
        loc.getWorld().playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1f, 1.25f);
        loc.getWorld().spawnParticle(Particle.CRIT, loc, 10, 0.3, 0.2, 0.3, 0.01);
    }

    private String tr(String key){
        var tp = Draratec.theosis.TheosisPlugin.inst();
        org.bukkit.entity.Player any = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any!=null ? tp.lang().format(any,key) : tp.lang().get(key);
    }
    @Override
    public java.util.List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale locale) {
        // A fixed translated line; no level or config values are filled in.
        String line = tr("effects.REFLECT.desc");
        return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
    }
}
