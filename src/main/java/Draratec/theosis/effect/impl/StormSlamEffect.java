/*
 * Turns a right-click with a mace that carries this effect into an area slam around the player.
 * The config is read once on register and clamped to minimums. A per-player timestamp kept in
 * Bukkit metadata enforces a wall-clock cooldown before each slam. The slam plays sounds and
 * particles, then damages every other living entity within a box around the player. It also gives
 * each one short Slowness and Weakness and pushes it horizontally away with a fixed upward lift.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.effect.util.PerkCheck;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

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
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Mace Storm Slam:
 * - Configurable cooldown (effects.storm_slam.cooldown_ticks, default 140)
 * - Stun-like effects (Slowness + Weakness) for effects.storm_slam.stun_ticks (default 14)
 * - AOE radius, damage, knockback configurable
 */
public final class StormSlamEffect implements CustomEffect, Listener {

    private Plugin plugin;

    // config
    private int cooldownTicks;  // default 140 (7s)
    private int stunTicks;      // default 14 (0.7s)
    private double radius;      // default 4.0
    private double damage;      // default 6.0
    private double kb;          // default 1.1

    @Override public String id() { return "theosis:storm_slam"; }

    @Override public EnumSet<EquipmentSlot> applicableSlots() {
        return EnumSet.of(EquipmentSlot.HAND);
    }

    @Override
    public void register(Plugin p, EffectManager m) {
        this.plugin = p;
        Bukkit.getPluginManager().registerEvents(this, p);

        FileConfiguration cfg = p.getConfig();
        // Each value has a floor: cooldown at least 40 ticks, radius at least 2.0, damage at least
        // 0.5, stun and knockback at least 0, so a config cooldown of 20 becomes 40.
        cooldownTicks = Math.max(40, cfg.getInt("effects.storm_slam.cooldown_ticks", 140));
        stunTicks     = Math.max(0,  cfg.getInt("effects.storm_slam.stun_ticks", 14));
        radius        = Math.max(2.0, cfg.getDouble("effects.storm_slam.radius", 4.0));
        damage        = Math.max(0.5, cfg.getDouble("effects.storm_slam.damage", 6.0));
        kb            = Math.max(0.0, cfg.getDouble("effects.storm_slam.knockback", 1.1));
    }

    @Override
    public void unregister(Plugin p, EffectManager m) {
        HandlerList.unregisterAll(this);
    }

    /* Trigger: right-click while holding a mace with this effect */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.MONITOR)
    public void onUse(PlayerInteractEvent e) {
        // MONITOR runs after other handlers and skips interactions where they denied item use.
        // The off-hand copy of the event is dropped, so one click triggers at most
        // once.
        if (e.useItemInHand() == Event.Result.DENY) return;
        if (e.getHand() != EquipmentSlot.HAND) return;
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player p = e.getPlayer();
        ItemStack main = p.getInventory().getItemInMainHand();
        // Beyond the null check, the material must be named exactly MACE and the item must carry
        // this effect id.
        if (main == null) return;

        // Mace only
        if (!main.getType().name().equals("MACE")) return;
        if (!PerkCheck.hasEffect(main, id())) return;

        // Cooldown (configurable)
        long now = System.currentTimeMillis();
        // Ticks are converted at 50 ms each, so the default 140 ticks is 7000 ms of real time,
        // independent of server tick rate.
        long cdMs = cooldownTicks * 50L;
        String tag = "storm_slam_last";

        // A player with no stored timestamp reads 0, so their first slam always passes the
        // cooldown check.
        Long last = p.getMetadata(tag).stream().findFirst().map(v -> v.asLong()).orElse(0L);
        if (now - last < cdMs) return;

        // The timestamp is stored before the slam runs, so a second click during the slam is
        // already on cooldown.
        p.setMetadata(tag, new FixedMetadataValue(plugin, now));
        slam(p);
    }

    private void slam(Player p) {
        World w = p.getWorld();
        Location base = p.getLocation();

        // Sound: thunder + small chime
        w.playSound(base, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.7f, 1.2f);
        w.playSound(base, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7f, 1.8f);

        // Subtle particles
        w.spawnParticle(Particle.ELECTRIC_SPARK, base.add(0, 1.0, 0), 30, 0.6, 0.4, 0.6, 0.1);
        w.spawnParticle(Particle.CLOUD, base, 20, 0.6, 0.1, 0.6, 0.0);

        // AOE hit
        for (Entity e : w.getNearbyEntities(p.getLocation(), radius, radius, radius)) {
            // getNearbyEntities takes the radius as the half-size of a box on each axis, so
            // entities at the corners up to radius × √3 away are hit; the player is excluded by
            // the following check.
            if (!(e instanceof LivingEntity le)) continue;
            if (e.equals(p)) continue;

            // Damage
            le.damage(damage, p);

            // "Stun" via Slowness + Weakness for stunTicks
            try {
                // Amplifier 2 is Slowness III and amplifier 1 is Weakness II, each lasting
                // stunTicks; failures from applying effects are swallowed so one entity cannot
                // stop the loop.
                le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, stunTicks, 2, false, false, true));
                le.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS,  stunTicks, 1, false, false, true));
            } catch (Throwable ignored) {}

            // Knockback away from player
            Vector push = le.getLocation().toVector()
                    .subtract(p.getLocation().toVector()).normalize().multiply(kb).setY(0.25);
            // The push is the unit direction from player to target scaled by kb, with Y then
            // replaced by 0.25; with kb 1.1 and a target due east this adds (1.1, 0.25, 0) to its
            // current velocity.
            try { le.setVelocity(le.getVelocity().add(push)); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the text formatted for the first online player when anyone is online, otherwise the
     * unformatted entry for the key.
     */
    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        String line = tr("effects.STORM_SLAM.desc");
        return List.of(Component.text("• " + line));
    }
}
