/*
 * Raises the experience a player picks up when their main-hand item carries this effect. onExp
 * finds the effect's level through getSpec, maps it to a multiplier from config or a default, and
 * replaces the event's amount with the rounded product. buildLore turns the same multiplier into
 * the percent gain shown in the tooltip.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class ScholarEffect implements CustomEffect, Listener {
    @Override public String id(){ return "theosis:scholar"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots(){ return EnumSet.of(EquipmentSlot.HAND); }
    @Override public void register(Plugin p, EffectManager m){ Bukkit.getPluginManager().registerEvents(this, p); }
    @Override public void unregister(Plugin p, EffectManager m){ PlayerExpChangeEvent.getHandlerList().unregister(this); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExp(PlayerExpChangeEvent e) {
        Player p = e.getPlayer();
        // There is no item-type check, so any held item carrying the effect qualifies.
        ItemStack hand = p.getInventory().getItemInMainHand(); if (hand==null || hand.getType()==Material.AIR) return;
        EffectSpec s = getSpec(hand, id()); if (s==null) return;
        // Clamped into 1..2 to index the two-entry multiplier list.
        int lvl = Math.max(1, Math.min(2, s.level));

        // Leer multiplicador de config con fallback
        List<Double> cfg = Bukkit.getPluginManager().getPlugin("Theosis").getConfig()
                .getDoubleList("effects.scholar.xp_mult_per_level");
        // A list shorter than the level falls back to 1.10 or 1.20.
        double mult = (cfg != null && cfg.size() >= lvl)
                ? cfg.get(lvl - 1)
                : (lvl == 1 ? 1.10 : 1.20);

        int base = e.getAmount();
        // 7 XP at 1.10 is 7.7, rounded to 8; 3 XP at 1.10 is 3.3, rounded back to 3, so small
        // amounts can see no gain. Math.max keeps the result from going below 0.
        int boosted = (int)Math.max(0, Math.round(base * mult));
        e.setAmount(boosted);
    }

    /**
     * Returns the first entry whose id equals key from the JSON list under
     * DataKeys.CUSTOM_EFFECTS, or null for no meta, no string, no match or a parse failure.
     */
    private EffectSpec getSpec(ItemStack item, String key){
        if (item==null || !item.hasItemMeta()) return null;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json==null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            for (EffectSpec s: list) if (key.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }
    /**
     * TypeToken keeps the generic element type so Gson builds EffectSpec objects.
     */
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();

    private String tr(String key){
        // Language follows the first online player the stream yields, or the plain lookup when
        // nobody is online.
        var tp = Draratec.theosis.TheosisPlugin.inst();
        org.bukkit.entity.Player any =
                org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale loc) {
        int lvl = Math.max(1, Math.min(2, spec.level));
        // Lore reads the same config multipliers as onExp, with the same 1.10/1.20 fallback.
        List<Double> cfg = Bukkit.getPluginManager().getPlugin("Theosis").getConfig()
                .getDoubleList("effects.scholar.xp_mult_per_level");
        double mult = (cfg != null && cfg.size() >= lvl)
                ? cfg.get(lvl - 1)
                : (lvl == 1 ? 1.10 : 1.20);
        // Converts the multiplier to a gain: 1.20 minus 1.0 is 0.19999... in double arithmetic,
        // and rounding brings the 19.99... back to 20.
        int pct = (int) Math.round((mult - 1.0) * 100);

        String line = tr("effects.SCHOLAR.desc")
                .replace("{percent}", String.valueOf(pct));

        return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
    }
}
