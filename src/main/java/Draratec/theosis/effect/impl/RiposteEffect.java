/*
 * Multiplies a player's melee damage once when they strike with a sword, axe or mace carrying this
 * effect while a riposte window is open. The window is an expiry timestamp in
 * ParryEffect.RIPOSTE_UNTIL keyed by player UUID; this class only reads that entry and removes it
 * after applying the bonus, so each window boosts a single hit. The multiplier is read from config
 * when the listener registers.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.effect.util.PerkCheck;

import java.util.EnumSet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class RiposteEffect implements CustomEffect, Listener {

    @Override public String id() { return "theosis:riposte"; }

    @Override public EnumSet<EquipmentSlot> applicableSlots() {
        return EnumSet.of(EquipmentSlot.HAND);
    }

    private double mult;
    private int durationTicks;

    @Override
    public void register(Plugin p, EffectManager m) {
        Bukkit.getPluginManager().registerEvents(this, p);
        FileConfiguration cfg = p.getConfig();
        // The multiplier is floored at 1.1 and the duration at 10 ticks, whatever lower values
        // config holds.
        this.mult = Math.max(1.1, cfg.getDouble("effects.riposte.damage_mult", 1.5));
        this.durationTicks = Math.max(10, cfg.getInt("effects.riposte.duration_ticks", 60));
    }

    @Override public void unregister(Plugin p, EffectManager m) {
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        ItemStack main = p.getInventory().getItemInMainHand();
        if (main == null || main.getType() == Material.AIR) return;
        String n = main.getType().name();
        // Suffix matching takes names like IRON_SWORD or NETHERITE_AXE plus exactly MACE; pickaxe
        // names end in _PICKAXE, not _AXE, so they don't match.
        if (!(n.endsWith("_SWORD") || n.equals("MACE") || n.endsWith("_AXE"))) return; // sword/mace/axe
        if (!PerkCheck.hasEffect(main, id())) return;

        // ¿tiene riposte activo?
        Long until = ParryEffect.RIPOSTE_UNTIL.get(p.getUniqueId());
        // No entry, or a timestamp already in the past, means no open window; a timestamp equal to
        // now still counts.
        if (until == null || System.currentTimeMillis() > until) return;

        // Aumenta daño
        e.setDamage(e.getDamage() * mult);
        // Removing the entry right after scaling ends the window, so 8 damage at the default 1.5
        // becomes 12 for this hit only.
        ParryEffect.RIPOSTE_UNTIL.remove(p.getUniqueId());

        // Feedback
        Location loc = p.getLocation();
        loc.getWorld().playSound(loc, Sound.ENTITY_PLAYER_ATTACK_CRIT, 1f, 1.3f);
        // loc.add shifts loc in place; the sound above was already played at foot level.
        loc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, loc.add(0,1.2,0), 6, 0.2, 0.1, 0.2, 0.01);
        // The raw double is shown, e.g. "x1.5".
        p.sendActionBar(net.kyori.adventure.text.Component.text("¡Riposte! x" + mult));
    }

    // Traducciones
    private String tr(String key){
        var tp = Draratec.theosis.TheosisPlugin.inst();
        org.bukkit.entity.Player any=
                org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any!=null?tp.lang().format(any,key):tp.lang().get(key);
    }
    @Override
    public java.util.List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale locale){
        // A fixed translated line; the multiplier is not filled in.
        String line = tr("effects.RIPOSTE.desc");
        return java.util.List.of(net.kyori.adventure.text.Component.text("• "+line));
    }
}
