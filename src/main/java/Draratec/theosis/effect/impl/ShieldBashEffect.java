/*
 * Makes a sprinting right-click with a marked shield in the off hand strike every living entity in
 * a cone ahead of the player. register reads and floors the tuning values from config and
 * subscribes the listener. onSprintBlock filters the click, checks a per-player cooldown kept in
 * lastUse and then calls bash, which pushes targets away and briefly debuffs them. unregister
 * drops the listener and clears the cooldown records.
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
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ShieldBashEffect implements CustomEffect, Listener {

    private Plugin plugin;

    @Override public String id() { return "theosis:bash"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.OFF_HAND); }

    private int cooldownTicks;
    private int stunTicks;
    private double range, coneDeg, kb;
    private final Map<UUID, Long> lastUse = new HashMap<>();

    @Override
    public void register(Plugin pl, EffectManager m) {
        this.plugin = pl;
        Bukkit.getPluginManager().registerEvents(this, pl);
        FileConfiguration cfg = pl.getConfig();
        // Values are floored, not capped: a configured cooldown of 5 ticks becomes 20, and a
        // negative stun or knockback becomes 0.
        cooldownTicks = Math.max(20, cfg.getInt("effects.bash.cooldown_ticks", 80));
        stunTicks     = Math.max(0, cfg.getInt("effects.bash.stun_ticks", 10));
        range         = Math.max(1.0, cfg.getDouble("effects.bash.range", 3.0));
        coneDeg       = Math.max(20.0, cfg.getDouble("effects.bash.cone_deg", 80.0));
        kb            = Math.max(0.0, cfg.getDouble("effects.bash.knockback", 0.9));
    }
    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        HandlerList.unregisterAll(this);
        lastUse.clear();
    }

    /**
     * With MONITOR and ignoreCancelled false, the bash still fires when another listener has
     * cancelled the click.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.MONITOR)
    public void onSprintBlock(PlayerInteractEvent e) {
        if (e.getHand() != EquipmentSlot.OFF_HAND) return;
        if (!((e.getAction() == Action.RIGHT_CLICK_AIR) || e.getAction() == Action.RIGHT_CLICK_BLOCK)) return;
        Player p = e.getPlayer();

        ItemStack off = p.getInventory().getItemInOffHand();
        if (off == null || off.getType() != Material.SHIELD) return;
        if (!PerkCheck.hasEffect(off, id())) return;     // <-- tylko „custom”
        if (!p.isSprinting()) return;                    // <-- tylko podczas sprintu

        long now = System.currentTimeMillis();
        // A tick is 50 ms at 20 TPS, so the default 80 ticks is 4000 ms; a player with no entry is
        // compared against 0 and passes.
        long cdMs = cooldownTicks * 50L;
        long last = lastUse.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < cdMs) return;

        lastUse.put(p.getUniqueId(), now);
        bash(p);
    }

    public void bash(Player p) {
        Location loc = p.getLocation();
        World w = loc.getWorld();
        Vector fwd = loc.getDirection().normalize();
        // The test uses the cosine of half the cone: the default 80 degrees gives cos 40° ≈ 0.766,
        // so only entities within 40° of the look direction, pitch included, are hit.
        double cos = Math.cos(Math.toRadians(coneDeg / 2.0));

        w.playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1f, 0.85f);
        // Location.add changes loc itself, so the entity search and the direction vectors below
        // are measured from 1.2 blocks above the feet.
        w.spawnParticle(Particle.SWEEP_ATTACK, loc.add(0,1.2,0), 8, 0.3,0.2,0.3,0);

        for (Entity e : w.getNearbyEntities(loc, range, range/2.0, range)) {
            if (!(e instanceof LivingEntity le) || e.equals(p)) continue;
            Vector to = le.getLocation().toVector().subtract(loc.toVector()).normalize();
            if (fwd.dot(to) < cos) continue; // poza stożkiem

            // Speed adds up to 60% more push: a velocity length of 0.3 gives 1.3, so kb 0.9
            // becomes 1.17 along the target direction before Y is set to a fixed 0.32 lift.
            double speedFactor = 1.0 + Math.min(0.6, p.getVelocity().length());
            Vector push = to.clone().multiply(kb * speedFactor).setY(0.32);

            // The push is added to the target's current velocity rather than replacing it, and a
            // failure is swallowed so the loop goes on to the next entity.
            try { le.setVelocity(le.getVelocity().add(push)); } catch (Throwable ignored) {}
            if (stunTicks > 0) {
                try {
                    // Amplifiers are zero-based, so these are Slowness IV and Weakness II, with
                    // particles hidden and the icon shown.
                    le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, stunTicks, 3, false,false,true));
                    le.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, stunTicks, 1, false,false,true));
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Formats the key for the first online player when one exists, and otherwise uses the plain
     * lookup.
     */
    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        String line = tr("effects.BASH.desc");
        return List.of(Component.text("• " + line));
    }
}
