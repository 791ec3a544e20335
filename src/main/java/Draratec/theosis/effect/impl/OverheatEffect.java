/*
 * Gives a mace a short burst buff: after enough melee hits in a sliding time window, the attacker
 * gets temporary attack damage and attack speed modifiers and is set on fire once the buff
 * duration ends. Config values are read once in register, and tick values are converted to
 * milliseconds for hit tracking. Per-player hit timestamps and last-trigger times live in maps
 * keyed by player UUID. onMelee decides when to trigger, procBuff plays effects and applies the
 * modifiers, and applyTempModifier pairs each modifier with a token so only its latest removal
 * timer takes effect.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.effect.util.PerkCheck;

import java.util.EnumSet;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class OverheatEffect implements CustomEffect, Listener {

    @Override public String id() { return "theosis:overheat"; }
    @Override public EnumSet<org.bukkit.inventory.EquipmentSlot> applicableSlots() {
        return EnumSet.of(org.bukkit.inventory.EquipmentSlot.HAND); // restrict to hand slot
    }

    private Plugin plugin;

    // Config
    private int hitsRequired;
    private int timeWindowTicks;
    private int buffTicks;
    private int burnTicks;
    private int cooldownTicks;
    private double buffDamageMult;        // e.g., 1.20 => +20%
    private double buffAttackSpeedMult;   // e.g., 1.10 => +10%

    // State
    private final java.util.Map<java.util.UUID, java.util.Deque<Long>> hitTimes = new java.util.HashMap<>();
    /**
     * Epoch milliseconds of each player's last trigger, used for the cooldown. An absent entry
     * reads as 0, so a player's first trigger is never blocked.
     */
    private final java.util.Map<java.util.UUID, Long> lastProc = new java.util.HashMap<>();
    /**
     * Latest token per (player UUID, modifier UUID) pair; a scheduled removal compares against it
     * to tell whether a newer application replaced its own.
     */
    private final java.util.Map<java.util.List<java.util.UUID>, Object> buffTokens = new java.util.HashMap<>();

    // Unique modifier UUIDs
    private static final java.util.UUID DMG_UUID = java.util.UUID.fromString("1a0f5a5f-0b28-4d2d-8b6e-0a2d9a5a0001");
    private static final java.util.UUID ASPD_UUID = java.util.UUID.fromString("1a0f5a5f-0b28-4d2d-8b6e-0a2d9a5a0002");

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Read per-effect config once
        FileConfiguration cfg = plugin.getConfig();
        // Floors guard against bad config values: at least one hit, and a window and buff of at
        // least 20 ticks each.
        this.hitsRequired = Math.max(1, cfg.getInt("effects.overheat.hits_required", 3));
        this.timeWindowTicks = Math.max(20, cfg.getInt("effects.overheat.time_window_ticks", 120));
        this.buffTicks = Math.max(20, cfg.getInt("effects.overheat.buff_ticks", 80));
        // Accept multipliers; default 1.2 and 1.1; convert to delta for MULTIPLY_SCALAR_1
        double dmgMult = cfg.getDouble("effects.overheat.buff_damage_mult", 1.20);
        double spdMult = cfg.getDouble("effects.overheat.buff_attack_speed_mult", 1.10);
        // MULTIPLY_SCALAR_1 multiplies by 1 plus the amount, so storing the multiplier minus one
        // yields the configured factor: 1.2 becomes 0.2 and scales damage by 1.2.
        this.buffDamageMult = Math.max(0.0, dmgMult) - 1.0;          // 1.2 -> +0.2
        this.buffAttackSpeedMult = Math.max(0.0, spdMult) - 1.0;     // 1.1 -> +0.1
        this.burnTicks = Math.max(0, cfg.getInt("effects.overheat.burn_ticks", 40));
        this.cooldownTicks = Math.max(0, cfg.getInt("effects.overheat.cooldown_ticks", 160));
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        // Removing every handler and clearing hit and cooldown state means a later register starts
        // with no counted hits.
        HandlerList.unregisterAll(this);
        hitTimes.clear();
        lastProc.clear();
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onMelee(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        if (!(e.getEntity() instanceof LivingEntity le)) return;

        // Weapon gating: main-hand only, must be Mace
        ItemStack main = p.getInventory().getItemInMainHand();
        // Only the main-hand item counts, and its material is matched by its name string.
        if (main == null || !main.getType().name().equals("MACE")) return;
        if (!PerkCheck.hasEffect(main, id())) return;

        // Track hits within time window
        long now = System.currentTimeMillis();
        java.util.Deque<Long> q = hitTimes.computeIfAbsent(p.getUniqueId(), k -> new java.util.ArrayDeque<>());
        // Ticks convert at 50 ms each: the default 120-tick window is 6000 ms and the default
        // 160-tick cooldown is 8000 ms.
        long windowMs = timeWindowTicks * 50L;
        q.addLast(now);
        // purge old
        while (!q.isEmpty() && now - q.peekFirst() > windowMs) q.pollFirst();

        long last = lastProc.getOrDefault(p.getUniqueId(), 0L);
        long cdMs = cooldownTicks * 50L;
        // Example with defaults: hits at 0, 2500 and 5000 ms leave three timestamps inside 6000
        // ms, so the third hit triggers. The queue is not emptied, so later hits can trigger again
        // once 8000 ms have passed since this trigger.
        if (q.size() >= hitsRequired && now - last >= cdMs) {
            lastProc.put(p.getUniqueId(), now);
            procBuff(p);
        }
    }

    private void procBuff(Player p) {
        // Cosmetics: burst of fire/smoke and sound
        Location loc = p.getLocation().add(0, 1.0, 0);
        // Offset one block up so sound and particles center on the body rather than the feet.
        loc.getWorld().playSound(loc, org.bukkit.Sound.BLOCK_BLASTFURNACE_FIRE_CRACKLE, 0.8f, 1.4f);
        loc.getWorld().playSound(loc, org.bukkit.Sound.ITEM_FIRECHARGE_USE, 0.6f, 1.0f);
        loc.getWorld().spawnParticle(Particle.FLAME, loc, 15, 0.35, 0.25, 0.35, 0.02);
        loc.getWorld().spawnParticle(Particle.SMOKE, loc, 10, 0.35, 0.25, 0.35, 0.01);

        // Temporary attribute modifiers (damage and attack speed)
        applyTempModifier(p, Attribute.GENERIC_ATTACK_DAMAGE, DMG_UUID, "theosis_overheat_dmg", buffDamageMult, AttributeModifier.Operation.MULTIPLY_SCALAR_1, buffTicks);
        applyTempModifier(p, Attribute.GENERIC_ATTACK_SPEED, ASPD_UUID, "theosis_overheat_aspd", buffAttackSpeedMult, AttributeModifier.Operation.MULTIPLY_SCALAR_1, buffTicks);

        // Schedule short fire extension
        if (burnTicks > 0) {
            // The fire lands after buffTicks, when the buff expires, and is skipped if the player
            // is dead or in water; Math.max keeps any longer burn already in progress.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!p.isDead() && !p.isInWater()) {
                    try { p.setFireTicks(Math.max(p.getFireTicks(), burnTicks)); } catch (Throwable ignored) {}
                }
            }, buffTicks);
        }
    }

    /**
     * Removes any modifier with the same UUID, iterating over a copy, then adds the new one as
     * transient so it is not saved with the player and schedules its removal after the given
     * ticks. All failures are swallowed. Example: a trigger at tick 0 schedules removal at 80; a
     * second at tick 50 stores a new token and schedules 130, so the tick-80 task leaves the
     * renewed buff alone.
     */
    private void applyTempModifier(Player p, org.bukkit.attribute.Attribute attr, java.util.UUID uuid, String name, double amount, AttributeModifier.Operation op, int ticks) {
        try {
            AttributeInstance inst = p.getAttribute(attr);
            if (inst == null) return;
            // Remove any old with same uuid
            for (AttributeModifier m : new java.util.ArrayList<>(inst.getModifiers())) {
                if (m.getUniqueId().equals(uuid)) inst.removeModifier(m);
            }
            AttributeModifier mod = new AttributeModifier(uuid, name, amount, op, EquipmentSlot.HAND);
            inst.addTransientModifier(mod);
            java.util.List<java.util.UUID> key = java.util.List.of(p.getUniqueId(), uuid);
            Object token = new Object();
            buffTokens.put(key, token);
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Identity comparison: only the exact Object stored by this call matches, so stale
                // timers return here.
                if (buffTokens.get(key) != token) return;
                buffTokens.remove(key);
                try {
                    for (AttributeModifier m : new java.util.ArrayList<>(inst.getModifiers())) {
                        if (m.getUniqueId().equals(uuid)) inst.removeModifier(m);
                    }
                } catch (Throwable ignored) {}
            }, ticks);
        } catch (Throwable ignored) {}
    }

    /**
     * Localizes with the first online player as context when one exists, else uses the plain
     * lookup.
     */
    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    /**
     * The description does not depend on the spec, so every level shows the same line.
     */
    @Override public java.util.List<Component> buildLore(EffectSpec spec, java.util.Locale locale) {
        String line = tr("effects.OVERHEAT.desc");
        return java.util.List.of(Component.text("• " + line));
    }
}
