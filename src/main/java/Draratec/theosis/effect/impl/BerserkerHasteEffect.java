/*
 * Gives players a short Haste and Strength burst when they hit something while their main hand
 * carries this effect, which is looked up through the plugin's effect manager. The amplifiers,
 * duration and cooldown come from the effect's params. A per-player cooldown, kept in wall-clock
 * milliseconds, stops the burst from retriggering too soon. buildLore renders the same params as
 * levels and seconds.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class BerserkerHasteEffect implements CustomEffect, Listener {
  @Override public String id() { return "theosis:berserker_haste"; }
  @Override public EnumSet<EquipmentSlot> applicableSlots() {
    return EnumSet.of(EquipmentSlot.HAND); // mejor mano principal
  }

  /**
   * Holds the epoch-millisecond time until which each player cannot trigger again; entries are
   * overwritten, not removed.
   */
  private final Map<UUID, Long> cd = new HashMap<>(); // cooldown por jugador

  @Override public void register(Plugin plugin, EffectManager manager) {
    Bukkit.getPluginManager().registerEvents(this, plugin);
  }
  @Override public void unregister(Plugin plugin, EffectManager manager) {
    EntityDamageByEntityEvent.getHandlerList().unregister(this);
  }

  /**
   * With ignoreCancelled, a cancelled hit neither grants effects nor starts the cooldown.
   */
  @EventHandler(ignoreCancelled = true)
  public void onHit(EntityDamageByEntityEvent e) {
    // Only direct player damagers count; for a projectile hit the damager is the projectile.
    if (!(e.getDamager() instanceof Player p)) return;
    var opt = Draratec.theosis.TheosisPlugin.inst().effectsManager().firstOn(p, id(), EquipmentSlot.HAND);

    if (opt.isEmpty()) return;
    EffectSpec spec = opt.get();

    // Defaults: amplifier 0 (level I), 80 ticks (4 s) of effect, 220 ticks of cooldown.
    int haste = ((Number) spec.params.getOrDefault("haste_amp", 0)).intValue();
    int str   = ((Number) spec.params.getOrDefault("strength_amp", 0)).intValue();
    int dur   = ((Number) spec.params.getOrDefault("duration_ticks", 80)).intValue();
    int cdT   = ((Number) spec.params.getOrDefault("cooldown_ticks", 220)).intValue();

    long now = System.currentTimeMillis();
    long until = cd.getOrDefault(p.getUniqueId(), 0L);
    // A missing entry defaults to 0, which is always in the past, so the first hit triggers.
    if (until > now) return;

    // Example: 220 ticks × 50 ms = 11000 ms, so the next trigger comes 11 real seconds later
    // whatever the tick rate. Multiplying by 50L keeps the arithmetic in long.
    cd.put(p.getUniqueId(), now + (cdT * 50L)); // ticks→ms
    p.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, dur, haste, true, true, true));
    p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, dur, str, true, true, true));
  }

  private String tr(String key) {
    var tp = Draratec.theosis.TheosisPlugin.inst();
    var any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
  }

  @Override public java.util.List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale locale) {
    // Adds 1 because amplifiers are zero-based. Seconds use integer division, so 80 ticks shows 4
    // and 30 ticks shows 1.
    int haste = ((Number) spec.params.getOrDefault("haste_amp", 0)).intValue() + 1;
    int str   = ((Number) spec.params.getOrDefault("strength_amp", 0)).intValue() + 1;
    int sec   = ((Number) spec.params.getOrDefault("duration_ticks", 80)).intValue() / 20;
    int cd    = ((Number) spec.params.getOrDefault("cooldown_ticks", 220)).intValue() / 20;

    String line = tr("effects.BERSERKER_HASTE.desc")
        .replace("{haste}", String.valueOf(haste))
        .replace("{strength}", String.valueOf(str))
        .replace("{seconds}", String.valueOf(sec))
        .replace("{cooldown}", String.valueOf(cd));
    return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
  }

}
