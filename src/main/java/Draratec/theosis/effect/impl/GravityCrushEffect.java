/*
 * Turns a mace hit by a player into an area crush. When the held mace carries this effect and
 * strikes a living entity, particles and a sound play at the target, and every other living entity
 * in a box around it is pulled sideways toward it and slowed. register must run first: it loads
 * and clamps the radius, pull, slowness and cooldown values from config, then hooks the damage
 * listener. A per-player timestamp map limits how often the crush fires, but a hit judged a
 * vanilla critical ignores that limit. Lore text comes from the plugin's language service.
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
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Gravity Crush — golpe de maza que aplasta con tirón centrípeto y slowness. */
public final class GravityCrushEffect implements CustomEffect, Listener {

    private Plugin plugin;
    /**
     * Half-size of the search box around the hit point, in blocks, so the affected area is a cube
     * rather than a sphere. register keeps it at 2 or more.
     */
    private double radius;
    /**
     * Speed added toward the centre on each hit. register keeps it at 0.05 or more.
     */
    private double pullStrength;
    /**
     * Slowness length in ticks; 0 turns the slowness off.
     */
    private int slowTicks;
    private int cooldownTicks;

    @Override
    public String id() {
        return "theosis:gravity_crush";
    }

    @Override
    public EnumSet<EquipmentSlot> applicableSlots() {
        return EnumSet.of(EquipmentSlot.HAND);
    }

    // cooldown por jugador (un crítico vainilla lo ignora)
    private final Map<UUID, Long> lastUse = new HashMap<>();

    @Override
    public void register(Plugin p, EffectManager m) {
        this.plugin = p;
        Bukkit.getPluginManager().registerEvents(this, p);

        FileConfiguration cfg = p.getConfig();
        // Config values below the minimum are raised to it rather than rejected, so a radius of 1
        // in config still acts as 2.
        radius = Math.max(2D, cfg.getDouble("effects.gravity_crush.radius", 4.0));
        pullStrength = Math.max(0.05D, cfg.getDouble("effects.gravity_crush.pull_strength", 0.35));
        slowTicks = Math.max(0, cfg.getInt("effects.gravity_crush.slow_ticks", 40)); // 2s
        cooldownTicks = Math.max(0, cfg.getInt("effects.gravity_crush.cooldown_ticks", 80)); // 4s
    }

    @Override
    public void unregister(Plugin p, EffectManager m) {
        org.bukkit.event.HandlerList.unregisterAll(this);
        lastUse.clear();
    }

    /**
     * HIGHEST priority with ignoreCancelled makes this run after lower-priority handlers, and
     * never on a hit one of them cancelled.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onMelee(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        if (!(e.getEntity() instanceof LivingEntity target)) return;

        ItemStack main = p.getInventory().getItemInMainHand();
        if (main == null) return;
        // Compared by enum name, so only the material named exactly MACE qualifies.
        if (!main.getType().name().equals("MACE")) return;

        if (!PerkCheck.hasEffect(main, id())) return;

        // cooldown salvo golpe crítico
        long now = System.currentTimeMillis();
        long last = lastUse.getOrDefault(p.getUniqueId(), 0L);
        // The cooldown is configured in server ticks but compared in wall-clock milliseconds at 50
        // ms per tick, so the default 80 ticks becomes 4000 ms.
        long cdMs = cooldownTicks * 50L;
        // A critical hit passes even inside the cooldown and still resets the timestamp, so the
        // next normal hit waits a full cooldown again.
        if (!isVanillaCrit(p) && (now - last) < cdMs) return;
        lastUse.put(p.getUniqueId(), now);

        // Efecto principal
        World w = target.getWorld();
        // The centre sits 0.6 above the target's feet. For the struck target, the vector to the
        // centre points straight up and later flattens to zero, so it gets Slowness but no pull.
        Location center = target.getLocation().add(0, 0.6, 0);

        w.spawnParticle(Particle.CRIT, center, 14, 0.5, 0.3, 0.5, 0.02);
        w.spawnParticle(Particle.SWEEP_ATTACK, center, 20, 0.6, 0.3, 0.6, 0.0);
        w.playSound(center, Sound.BLOCK_DEEPSLATE_BREAK, 0.9f, 0.6f);

        // Tirón centrípeto a entidades alrededor (incluye al objetivo principal)
        for (Entity ent : w.getNearbyEntities(center, radius, radius, radius)) {
            if (!(ent instanceof LivingEntity le)) continue;
            if (le.equals(p)) continue;

            org.bukkit.util.Vector toCenter = center.toVector().subtract(le.getLocation().toVector());
            // Skips an entity at the exact centre, where normalising a zero-length vector would
            // produce NaN components.
            if (toCenter.lengthSquared() < 1e-5) continue;

            // Y is zeroed after scaling, so the sideways pull is weaker than pullStrength when
            // heights differ. An entity 3 blocks east at the target's height gives (-3, 0.6, 0),
            // which becomes about (-0.343, 0.069, 0) after normalising and times 0.35, then
            // (-0.343, 0, 0). The pull is added to the entity's current velocity.
            org.bukkit.util.Vector pull = toCenter.normalize().multiply(pullStrength).setY(0D);
            try {
                le.setVelocity(le.getVelocity().add(pull));
            } catch (Throwable ignored) {
            }

            // Slowness breve
            if (slowTicks > 0) {
                try {
                    // Amplifier 1 is Slowness II. The flags mark it not ambient and hide its
                    // particles but keep its icon.
                    le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowTicks, 1, false, false, true));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Heurística simple de golpe crítico vainilla. */
    private boolean isVanillaCrit(Player p) {
        // En el aire cayendo, sin vehículo, sin sprint, sin ceguera y con ataque cargado.
        return p.getFallDistance() > 0f
                && !p.isOnGround()
                && !p.isInsideVehicle()
                && !p.isSprinting()
                && !p.hasPotionEffect(PotionEffectType.BLINDNESS)
                && p.getVehicle() == null
                && p.getAttackCooldown() > 0.9f;
    }

    /**
     * Formats the key with the first online player's language when anyone is online; otherwise it
     * uses the plain entry for the key.
     */
    private String tr(String key) {
        var tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        String line = tr("effects.GRAVITY_CRUSH.desc");
        return List.of(Component.text("• " + line));
    }
}
