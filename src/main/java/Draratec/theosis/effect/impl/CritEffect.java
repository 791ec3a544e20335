/*
 * Randomly multiplies the damage a player deals when their main-hand sword, axe or mace carries
 * the crit effect. onHit reads the spec, takes the chance and multiplier from its params or from
 * level defaults, rolls, and scales the event's damage, then gives particle, sound and action-bar
 * feedback. buildLore computes the same two values to fill the item's description.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class CritEffect implements CustomEffect, Listener {
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
    /**
     * One random source is shared by every hit this listener handles.
     */
    private final Random rng = new Random();

    @Override public String id(){ return "theosis:crit"; }
    /**
     * Declared for the hand slot; onHit reads only the main hand.
     */
    @Override public EnumSet<EquipmentSlot> applicableSlots(){ return EnumSet.of(EquipmentSlot.HAND); }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        // Unregisters only from the damage-by-entity handler list, the one event this class
        // listens to.
        org.bukkit.event.entity.EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    /**
     * HIGHEST so the multiplier applies to damage already adjusted by earlier handlers.
     * ignoreCancelled is true, so cancelled hits are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e){
        // Only hits whose damager is the player entity itself count.
        if(!(e.getDamager() instanceof Player p)) return;
        ItemStack hand = p.getInventory().getItemInMainHand();
        if(!isWeapon(hand)) return;
        var spec = getSpec(hand, id()); if (spec == null) return;

        // Level is only raised to at least 1, so any level of 3 or more uses the level-3 defaults.
        int lvl = Math.max(1, spec.level);
        // A "chance" or "mult" value in params replaces the level default; it is read as a Number,
        // so an integer such as 1 works too.
        double chance = ((Number) spec.params.getOrDefault("chance",
                (lvl==1? 0.10 : lvl==2? 0.17 : 0.25))).doubleValue();
        double mult   = ((Number) spec.params.getOrDefault("mult",
                (lvl==1? 1.5  : lvl==2? 1.75 : 2.0 ))).doubleValue();

        // The roll lies in [0,1) and the crit goes ahead when roll ≤ chance, so 0.25 crits about
        // one hit in four and a chance of 1 or more always crits.
        if(rng.nextDouble() > chance) return;

        // Boost del daño (y feedback)
        double base = e.getDamage();
        // For example, base damage 6 at level 2 with no params becomes 6 × 1.75 = 10.5.
        double newDmg = base * mult;
        e.setDamage(newDmg);

        p.getWorld().spawnParticle(org.bukkit.Particle.CRIT,
                e.getEntity().getLocation().add(0, 1, 0), 10, .3,.2,.3, .01);
        p.playSound(p, org.bukkit.Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.6f, 1.2f);
        p.sendActionBar(net.kyori.adventure.text.Component.text("¡Crític! x" + String.format("%.2f", mult)));
    }

    /**
     * Matched by material name: sword and axe by suffix, the mace by its exact name.
     */
    private boolean isWeapon(ItemStack it){
        if(it == null) return false;
        String n = it.getType().name();
        return n.endsWith("_SWORD") || n.endsWith("_AXE") || n.equals("MACE");
    }
    private EffectSpec getSpec(ItemStack item, String id){
        // Returns null for a missing item or meta, missing or empty JSON, a parse failure or no
        // matching id; the first match wins.
        if(item == null || !item.hasItemMeta()) return null;
        String json = item.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if(json == null || json.isEmpty()) return null;
        try { List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            for(EffectSpec s : list) if(id.equals(s.id)) return s;
        }catch (Exception ignored){}
        return null;
    }

    /**
     * Formats for the first online player found, or uses the plugin's plain text when nobody is
     * online.
     */
    private String tr(String key) { var tp = TheosisPlugin.inst(); Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key); }
    @Override public java.util.List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale l) {
        // With no params, the lore shows the same level defaults that onHit applies.
        int lvl = Math.max(1, spec.level);
        double chance = ((Number) spec.params.getOrDefault("chance",
                (lvl==1? 0.10 : lvl==2? 0.17 : 0.25))).doubleValue();
        double mult   = ((Number) spec.params.getOrDefault("mult",
                (lvl==1? 1.5  : lvl==2? 1.75 : 2.0 ))).doubleValue();
        // A chance of 0.17 shows as "17", and mult 1.75 shows as "1.75"; Locale.ROOT keeps a dot
        // as the decimal separator.
        String line = tr("effects.CRIT.desc")
                .replace("{chance}",  String.valueOf((int)Math.round(chance*100)))
                .replace("{mult}", String.format(java.util.Locale.ROOT, "%.2f", mult));
        return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
    }
}
