/*
 * When a player kills an entity while holding a sword, axe or mace that carries this effect, rolls
 * a level-based chance and on success appends one extra single item copied from a non-weapon,
 * non-armor drop. onDeath gates on the killer's weapon and the stored level, pickSimpleDrop
 * shuffles the drop list and returns the first acceptable stack, and buildLore shows the same
 * chance as a percentage. One Random instance serves both the roll and the shuffle.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ScavengerEffect implements CustomEffect, Listener {
    @Override public String id(){ return "theosis:scavenger"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots(){ return EnumSet.of(EquipmentSlot.HAND); }
    @Override public void register(Plugin p, EffectManager m){ Bukkit.getPluginManager().registerEvents(this, p); }
    @Override public void unregister(Plugin p, EffectManager m){ EntityDeathEvent.getHandlerList().unregister(this); }

    private final Random rng = new Random();

    /**
     * MONITOR runs after every other priority, so drops changed by listeners at lower priorities
     * are already in the list.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent e) {
        // getKiller yields only a player, so deaths with no killing player stop here.
        Player killer = e.getEntity().getKiller(); if (killer == null) return;
        ItemStack hand = killer.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) return;

        // Arma con filo o mace
        String n = hand.getType().name();
        if (!(n.endsWith("_SWORD") || n.endsWith("_AXE") || n.equals("MACE"))) return;

        EffectSpec s = getSpec(hand, id()); if (s == null) return;
        // Clamped into 1..3 to index the three-entry config list.
        int lvl = Math.max(1, Math.min(3, s.level));

        // Chance por nivel desde config con fallback
        List<Double> cfg = Bukkit.getPluginManager().getPlugin("Theosis").getConfig()
                .getDoubleList("effects.scavenger.chance_per_level");
        double chance = (cfg != null && cfg.size() >= lvl)
                ? cfg.get(lvl - 1)
                : (lvl == 1 ? 0.10 : lvl == 2 ? 0.15 : 0.20);

        // With no drops there is nothing to copy, so this returns before a random number is drawn.
        if (e.getDrops().isEmpty()) return;

        // nextDouble is in [0,1), so a chance of 0.15 lets about 15 in 100 kills through and a
        // chance of 1.0 or more always passes.
        if (rng.nextDouble() > chance) return;

        // Elegir un drop "simple" (ni arma ni armadura) de la lista
        ItemStack pick = pickSimpleDrop(e.getDrops());
        if (pick == null) return;

        // Cloning leaves the original stack intact; amount 1 means a stack of 16 arrows adds just
        // one arrow.
        ItemStack extra = pick.clone();
        extra.setAmount(1);

        // Añadir un drop extra
        e.getDrops().add(extra);
    }

    private ItemStack pickSimpleDrop(List<ItemStack> drops) {
        // Shuffles the event's own drop list in place, so the copied item is a random acceptable
        // one.
        Collections.shuffle(drops, rng);
        for (ItemStack it : drops) {
            if (it == null || it.getType() == Material.AIR) continue;
            Material m = it.getType();
            String n = m.name();
            // Skips swords, axes, the four armor pieces, bows and crossbows; any other item
            // qualifies.
            if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_HELMET")
                    || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")
                    || n.equals("BOW") || n.equals("CROSSBOW")) continue;
            return it;
        }
        // Null when every drop was null, air or filtered out.
        return null;
    }

    /**
     * Same lookup as elsewhere: first entry with a matching id from the stored JSON list, or null
     * on any miss or parse error.
     */
    private EffectSpec getSpec(ItemStack item, String key){
        if (item==null || !item.hasItemMeta()) return null;
        var pdc = item.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json==null || json.isEmpty()) return null;
        try {
            java.util.List<Draratec.theosis.effect.EffectSpec> list = Draratec.theosis.util.JsonUtil.GSON.fromJson(json, LIST);
            for (var s: list) if (key.equals(s.id)) return s;
        } catch (Exception ignored){}
        return null;
    }
    private static final Type LIST = new TypeToken<java.util.List<Draratec.theosis.effect.EffectSpec>>(){}.getType();
    private String tr(String key){
        var tp = Draratec.theosis.TheosisPlugin.inst();
        org.bukkit.entity.Player any =
                org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale loc){
        int lvl = Math.max(1, Math.min(3, spec.level));
        // Lore reads the same config list as onDeath, with the same 10/15/20 fallback.
        List<Double> cfg = Bukkit.getPluginManager().getPlugin("Theosis").getConfig()
                .getDoubleList("effects.scavenger.chance_per_level");
        double chance = (cfg != null && cfg.size() >= lvl)
                ? cfg.get(lvl - 1)
                : (lvl == 1 ? 0.10 : lvl == 2 ? 0.15 : 0.20);
        // Rounded percent, so the level 2 default of 0.15 fills {percent} with 15.
        int pct = (int) Math.round(chance * 100);

        String line = tr("effects.SCAVENGER.desc")
                .replace("{percent}", String.valueOf(pct));

        return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
    }
}
