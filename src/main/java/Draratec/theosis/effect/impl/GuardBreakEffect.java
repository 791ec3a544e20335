/*
 * Debuffs the target of a fully charged mace hit. When a player strikes a living entity with a
 * mace-named item that carries this effect, and the attack charge meets the configured threshold,
 * the target gets Slowness and Weakness. The hit also plays a sound, shows anvil particles and
 * sends an action-bar message to the attacker. register loads and clamps the threshold,
 * amplifiers, duration and sound from config before hooking the listener, and buildLore reads the
 * same fields to fill in its description.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.effect.util.PerkCheck;

import java.util.EnumSet;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;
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

/** Guard Break — un golpe cargado de maza aplica lentitud y debilidad. */
public final class GuardBreakEffect implements CustomEffect, Listener {

    /**
     * Minimum attack charge, on the 0 to 1 scale returned by getAttackCooldown. register clamps it
     * into that range; the default is 0.95.
     */
    private double cooldownThreshold;
    /**
     * Amplifiers are zero-based, so the default 1 means level II. The duration is at least 20
     * ticks.
     */
    private int slowAmp, weakAmp, durationTicks;
    private org.bukkit.Sound sfx;

    @Override
    public String id() {
        return "theosis:guard_break";
    }

    @Override
    public EnumSet<EquipmentSlot> applicableSlots() {
        return EnumSet.of(EquipmentSlot.HAND);
    }

    @Override
    public void register(Plugin p, EffectManager m) {
        Bukkit.getPluginManager().registerEvents(this, p);

        FileConfiguration cfg = p.getConfig();
        cooldownThreshold = Math.max(0.0, Math.min(1.0, cfg.getDouble("effects.guard_break.cooldown_threshold", 0.95)));
        slowAmp = Math.max(0, cfg.getInt("effects.guard_break.slow_amp", 1));            // 2 => Lento III
        weakAmp = Math.max(0, cfg.getInt("effects.guard_break.weak_amp", 1));            // 2 => Debilidad III
        durationTicks = Math.max(20, cfg.getInt("effects.guard_break.duration_ticks", 60));
        try {
            // An unknown sound name makes valueOf throw, which falls back to the default sound
            // instead of leaving sfx null.
            sfx = org.bukkit.Sound.valueOf(cfg.getString("effects.guard_break.sound", "ENTITY_ZOMBIE_ATTACK_IRON_DOOR"));
        } catch (Exception ex) {
            sfx = org.bukkit.Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR;
        }
    }

    @Override
    public void unregister(Plugin p, EffectManager m) {
        // Only the damage event's handler list is touched, because onHit is the only handler in
        // this class.
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    /**
     * Runs after lower-priority handlers and skips hits they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        if (!(e.getEntity() instanceof LivingEntity le)) return;

        ItemStack main = p.getInventory().getItemInMainHand();
        if (main == null) return;

        // Aplica a la maza (MACE) y a cualquier material "*_MACE"
        String n = main.getType().name();
        // Accepts the material named MACE and any material name ending in _MACE.
        if (!n.equals("MACE") && !n.endsWith("_MACE")) return;

        // Debe tener el perk
        if (!PerkCheck.hasEffect(main, id())) return;

        // No abusar con cadenas: exige cooldown de ataque bastante “full”
        if (p.getAttackCooldown() < cooldownThreshold) return;

        // aplica debuffs
        le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, slowAmp, true, true, true));
        // Both debuffs share the same duration. The flags make them ambient while still showing
        // particles and an icon.
        le.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, durationTicks, weakAmp, true, true, true));

        // FX + feedback
        Location loc = le.getLocation();
        // The sound plays at the target's feet before loc.add on the next line moves this same
        // Location object up one block for the particles.
        loc.getWorld().playSound(loc, sfx, 1f, 0.8f);
        // Location.add changes loc in place and returns it, so the particles appear one block
        // above the feet.
        loc.getWorld().spawnParticle(Particle.BLOCK, loc.add(0, 1.0, 0), 10, 0.4, 0.2, 0.4, org.bukkit.Material.ANVIL.createBlockData());
        p.sendActionBar(Component.text("¡Guard Break!"));
    }

    private String tr(String key) {
        var tp = TheosisPlugin.inst();
        Player any = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<net.kyori.adventure.text.Component> buildLore(EffectSpec s, java.util.Locale loc) {
        // Lore shows the same config values that the hit handler applies.
        int durTicks = durationTicks;
        int slowAmp = this.slowAmp;
        int weakAmp = this.weakAmp;
        // Integer division rounds down, with a floor of 1: 60 ticks shows 3 seconds and 30 ticks
        // shows 1.
        int sec = Math.max(1, durTicks / 20);

        // Placeholders get the amplifier plus one, so the default amplifier 1 shows as level 2,
        // matching the potion level the hit applies.
        String line = tr("effects.GUARD_BREAK.desc")
                .replace("{slow}", String.valueOf(slowAmp + 1))
                .replace("{weak}", String.valueOf(weakAmp + 1))
                .replace("{seconds}", String.valueOf(sec));
        return java.util.List.of(Component.text("• " + line));
    }

}
