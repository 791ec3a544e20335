/*
 * While a player holds a shield with the theosis:ward_aura spec in the off hand and is actively
 * blocking, this effect gives Resistance to every player within a radius around them. register
 * reads clamped settings from effects.ward_aura and starts a timer that calls tickAll every
 * tickPeriod ticks. tickAll filters owners through isActive, shows particles, and applies the
 * potion through safeAdd. A separate interact handler only plays a sound when the shield is
 * raised.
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
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * theosis:ward_aura
 * <p>
 * Escudo ativo segurado na mão secundária.
 * Enquanto bloqueia com o escudo, concede Resistência aos aliados próximos.
 */
public final class WardAuraEffect implements CustomEffect, Listener {

    private Plugin plugin;

    //  Config (lida em register)
    private int    tickPeriod;     // ticks entre aplicações
    private double radius;         // raio em blocos
    private int    resistanceAmp;  // 0 = Resistência I
    private int    giveTicks;      // duração concedida a cada tick

    @Override public String id() { return "theosis:ward_aura"; }

    @Override
    public EnumSet<EquipmentSlot> applicableSlots() {
        // ⚠️ Importante: usar OFF_HAND (não OFFHAND)
        return EnumSet.of(EquipmentSlot.OFF_HAND);
    }

    /**
     * -1 means no timer has been scheduled; unregister only cancels when an id has been stored.
     */
    private int taskId = -1;

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Lê config em effects.ward_aura, com limites mínimos
        FileConfiguration cfg = plugin.getConfig();

        // The floors clamp low values, for example tick_period 2 becomes 5, radius 1 becomes 2.0
        // and give_ticks 10 becomes 20. With the defaults 10 and 40, Resistance is refreshed every
        // 10 ticks and lingers up to 40 ticks after blocking stops.
        tickPeriod = Math.max(5, cfg.getInt("effects.ward_aura.tick_period", 10));
        radius = Math.max(2.0, cfg.getDouble("effects.ward_aura.radius", 4.0));
        resistanceAmp = Math.max(0, cfg.getInt("effects.ward_aura.resistance_amp", 0));
        giveTicks = Math.max(20, cfg.getInt("effects.ward_aura.give_ticks", 40));

        // Loop de aplicação aos aliados
        taskId = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAll, tickPeriod, tickPeriod).getTaskId();
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        HandlerList.unregisterAll(this);
        if (taskId != -1) Bukkit.getScheduler().cancelTask(taskId);
    }

    // ---------- Loop principal ----------

    private void tickAll() {
        for (Player owner : Bukkit.getOnlinePlayers()) {
            // Owners that are not active add no particles and grant nothing in this pass.
            if (!isActive(owner)) continue;

            // partículas pequenas “de suporte”
            World w = owner.getWorld();
            // If spawning INSTANT_EFFECT throws anything, ENCHANT particles are spawned instead,
            // so a missing particle cannot abort the loop.
            try {
                w.spawnParticle(Particle.INSTANT_EFFECT, owner.getLocation().add(0, 1.1, 0), 2, 0.2, 0.15, 0.2, 0.01);
            } catch (Throwable ignored) {
                // fallback se não existir no server API
                w.spawnParticle(Particle.ENCHANT, owner.getLocation().add(0, 1.1, 0), 8, 0.3, 0.2, 0.3, 0.0);
            }

            // No team or ally check is made: any non-dead player returned within radius of the
            // owner gets Resistance, and the owner is included because they stand at the centre.
            for (Player ally : w.getNearbyPlayers(owner.getLocation(), radius)) {
                if (ally.isDead()) continue;
                safeAdd(ally, PotionEffectType.RESISTANCE, giveTicks, resistanceAmp);
            }
        }
    }

    private boolean isActive(Player p) {
        ItemStack off = p.getInventory().getItemInOffHand();
        // Cheap checks come first: the item type, then the stored spec through PerkCheck, and only
        // then whether the shield is actually raised.
        if (off == null || off.getType() != Material.SHIELD) return false;
        // deve ter o efeito
        if (!PerkCheck.hasEffect(off, id())) return false;
        // exige que esteja BLOQUEANDO
        return p.isBlocking();
    }

    private void safeAdd(Player p, PotionEffectType type, int ticks, int amp) {
        // Swallowing any throwable here keeps one failing player from stopping tickAll for
        // everyone after them.
        try {
            // ambient=true (partículas suaves), showParticles=false, icon=true
            p.addPotionEffect(new PotionEffect(type, ticks, amp, true, false, true));
        } catch (Throwable ignored) {}
    }

    /**
     * MONITOR priority with ignoreCancelled false makes this run last, even for cancelled
     * interactions; it only plays a sound and leaves the event unchanged.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.MONITOR)
    public void onStart(PlayerInteractEvent e) {
        if (e.getHand() != EquipmentSlot.OFF_HAND) return; // <-- checa por mão secundária
        // Only right clicks count, in air or on a block; other actions are ignored.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack off = e.getPlayer().getInventory().getItemInOffHand();
        if (off == null || off.getType() != Material.SHIELD || !PerkCheck.hasEffect(off, id())) return;

        // SFX
        e.getPlayer().getWorld().playSound(
                e.getPlayer().getLocation(),
                Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.35f, 1.6f
        );
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // no-op
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        // no-op
    }

    // ----------------- geração de lore -----------------
    private String tr(String key) {
        // Fetches the plugin through the static TheosisPlugin.inst(), so this does not depend on a
        // field set by register.
        var tp = TheosisPlugin.inst();
        var any = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    // Gera a linha de lore
    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        // spec and locale are not used, so the lore line is the same for every item.
        String line = tr("effects.WARD_AURA.desc");
        return List.of(Component.text("• " + line));
    }
}
