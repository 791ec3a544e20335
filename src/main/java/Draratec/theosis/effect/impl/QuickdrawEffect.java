/*
 * Speeds up projectiles fired by a player's main-hand bow or crossbow when that item carries this
 * effect, and shows the bonus on the action bar. onShoot finds the effect entry through getSpec,
 * clamps its level, reads a per-level fraction from config or a built-in default, and scales the
 * projectile's velocity by one plus that fraction. buildLore repeats the same lookup, so the
 * tooltip percentage matches what a shot receives.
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
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class QuickdrawEffect implements CustomEffect, Listener {
    @Override public String id(){ return "theosis:quickdraw"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots(){ return EnumSet.of(EquipmentSlot.HAND); }
    /**
     * Registering is what activates onShoot; unregister detaches this listener only from the
     * shoot-bow handler list, the one event this class handles.
     */
    @Override public void register(Plugin p, EffectManager m){ Bukkit.getPluginManager().registerEvents(this, p); }
    @Override public void unregister(Plugin p, EffectManager m){ EntityShootBowEvent.getHandlerList().unregister(this); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (e.getHand() != EquipmentSlot.HAND) return;
        ItemStack bow = e.getBow(); if (bow == null || bow.getType() == Material.AIR) return;
        EffectSpec s = getSpec(bow, id()); if (s == null) return;

        // Clamped into 1..2 so it can index the two-entry config list; a stored level of 0 acts as
        // 1 and 5 acts as 2.
        int lvl = Math.max(1, Math.min(2, s.level));

        // Leer de config con fallback (10/20% por defecto)
        List<Double> cfg = Bukkit.getPluginManager().getPlugin("Theosis").getConfig()
                .getDoubleList("effects.quickdraw.draw_time_reduction");
        // A list shorter than the level falls back, e.g. a one-entry list [0.15] serves level 1
        // while level 2 uses 0.20.
        double bonus = (cfg != null && cfg.size() >= lvl)
                ? cfg.get(lvl - 1)
                : (lvl == 1 ? 0.10 : 0.20);

        // Aumentar velocidad como compensación
        Projectile proj = (Projectile) e.getProjectile();
        // Every component is scaled by the same factor, so direction is kept; with bonus 0.20 a
        // speed of 3.0 becomes 3.6.
        proj.setVelocity(proj.getVelocity().multiply(1.0 + bonus));

        // The percentage is rounded, so a bonus of 0.125 shows as 13.
        p.sendActionBar(net.kyori.adventure.text.Component.text("Quickdraw +" + (int)Math.round(bonus*100) + "%"));
    }

    /**
     * Returns the first entry whose id equals key from the JSON list stored under
     * DataKeys.CUSTOM_EFFECTS, or null for no meta, a missing or empty string, no match, or JSON
     * that fails to parse.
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
     * TypeToken keeps the generic element type so Gson builds EffectSpec objects for the list.
     */
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();
    /** Traducciones: usa el idioma del primer jugador conectado, o el idioma por defecto */
    private String tr(String key){
        // Language follows whichever online player the stream yields first; with nobody online the
        // plain lookup is used.
        var tp = Draratec.theosis.TheosisPlugin.inst();
        org.bukkit.entity.Player any =
                org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, Locale locale) {
        int lvl = Math.max(1, Math.min(2, spec.level));
        // Lore reads the same config list as onShoot, with the same 10/20 fallback.
        List<Double> cfg = Bukkit.getPluginManager().getPlugin("Theosis").getConfig()
                .getDoubleList("effects.quickdraw.draw_time_reduction");
        double bonus = (cfg != null && cfg.size() >= lvl)
                ? cfg.get(lvl - 1)
                : (lvl == 1 ? 0.10 : 0.20);
        int pct = (int) Math.round(bonus * 100);

        String line = tr("effects.QUICKDRAW.desc")
                .replace("{percent}", String.valueOf(pct));

        return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
    }
}
