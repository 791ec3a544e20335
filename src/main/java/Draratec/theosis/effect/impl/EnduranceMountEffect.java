/*
 * Grants a horse perk, read from the armor or saddle item in a horse's inventory, which blocks
 * fall damage and keeps health boost and regeneration on horses that are being ridden. register
 * reads the config, stores the plugin and starts a listener and a repeating timer, so it must run
 * before the timer or the lore text can work. On each run, the timer goes through online players
 * and buffs the horse each one is riding. The damage listener works on its own and cancels fall
 * damage for any horse with the perk, ridden or not.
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
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class EnduranceMountEffect implements CustomEffect, Listener, Runnable {
    /**
     * Gson type for the JSON list of effect specs that items store under DataKeys.CUSTOM_EFFECTS.
     */
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();
    private Plugin plugin;
    /**
     * Sets both the timer period and the potion durations, so the buffs are sized to last until
     * the next refresh.
     */
    private int tickInterval;
    /**
     * Potion amplifiers are zero-based, so the default 1 gives Health Boost II and regen 0 gives
     * Regeneration I.
     */
    private int healthBoostLevel;
    private int regenLevel;
    private BukkitTask timer;

    @Override
    public String id() {
        return "theosis:endurance_mount";
    }

    @Override
    public EnumSet<EquipmentSlot> applicableSlots() {
        return EnumSet.noneOf(EquipmentSlot.class); // horse-only
    }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;

        // If either the effects section or the endurance_mount section is missing, the same
        // defaults as the getInt fallbacks are used.
        var eff = plugin.getConfig().getConfigurationSection("effects");
        var cfg = (eff != null) ? eff.getConfigurationSection("endurance_mount") : null;
        if (cfg == null) {
            tickInterval = 10;
            healthBoostLevel = 1;
            regenLevel = 0;
        } else {
            tickInterval = cfg.getInt("tick_interval", 10);
            healthBoostLevel = cfg.getInt("health_boost_level", 1);
            regenLevel = cfg.getInt("regen_level", 0);
        }

        // The handlers on this object are the only event hooks, so unregister can remove them all
        // with unregisterAll.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The first run comes one interval after registering, then repeats every interval.
        // unregister removes the event handlers and cancels this timer.
        timer = Bukkit.getScheduler().runTaskTimer(plugin, this, tickInterval, tickInterval);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        HandlerList.unregisterAll(this);
        // Nulling the timer lets a second unregister pass without calling cancel again.
        if (timer != null) { timer.cancel(); timer = null; }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        var ent = e.getEntity();
        // Only horse-family entities go on, because the perk is read from their inventory.
        if (!(ent instanceof AbstractHorse horse)) return;
        if (!horseHasPerk(horse, id())) return;

        if (e.getCause() == EntityDamageEvent.DamageCause.FALL) {
            // Other damage causes pass unchanged. Because of ignoreCancelled, events that are
            // already cancelled never reach this handler.
            e.setCancelled(true); // block fall damage for the horse
        }
    }

    @Override
    public void run() {
        // Refresh buffs on mounted horses each interval
        for (Player rider : Bukkit.getOnlinePlayers()) {
            // Only horses with a player on them get buffs. With the default interval of 10, Health
            // Boost lasts 20 ticks, which covers the 10-tick gap to the next refresh.
            var vehicle = rider.getVehicle();
            if (!(vehicle instanceof AbstractHorse horse)) continue;
            if (!horseHasPerk(horse, id())) continue;

            // HEALTH_BOOST
            horse.addPotionEffect(new PotionEffect(PotionEffectType.HEALTH_BOOST, tickInterval + 10, healthBoostLevel, true, false, true));
            // REGENERATION is renewed only when missing, weaker or nearly over, and lasts past its
            // next heal tick, as it only heals when its remaining duration hits a multiple of 50 >> amplifier.
            PotionEffect regen = horse.getPotionEffect(PotionEffectType.REGENERATION);
            // With the default interval of 10, regen is reapplied when it is absent, has a lower
            // amplifier than configured, or has 10 ticks or fewer left. A stronger regen with time
            // left is kept.
            if (regen == null || regen.getAmplifier() < regenLevel || regen.getDuration() <= tickInterval) {
                // At level 0 this is 50, at level 1 it is 25 and at level 2 it is 12. The max
                // keeps it at 1 or more once the shift reaches 0. The default duration is 10 + 10
                // + 50 = 70 ticks.
                int healInterval = Math.max(1, 50 >> regenLevel);
                horse.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, tickInterval + 10 + healInterval, regenLevel, true, false, true));
            }
        }
    }

    private boolean horseHasPerk(AbstractHorse horse, String perkId) {
        // If the inventory is not a HorseInventory, there are no armor or saddle getters, so the
        // horse counts as having no perk.
        if (!(horse.getInventory() instanceof HorseInventory inv)) return false;
        ItemStack armor = inv.getArmor();
        ItemStack saddle = inv.getSaddle();
        // Either piece is enough, and the armor is checked first.
        return getSpec(armor, perkId) != null || getSpec(saddle, perkId) != null;
    }

    private EffectSpec getSpec(ItemStack item, String key) {
        if (item == null || !item.hasItemMeta()) return null;
        var pdc = item.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            // Malformed JSON or a null list fails inside the try and is treated as no match. The
            // first entry with a matching id is returned.
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            for (EffectSpec s : list) if (key.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    private String tr(String key) {
        // The cast needs register to have stored a TheosisPlugin. Before register, plugin is null.
        TheosisPlugin tp = (TheosisPlugin) plugin;
        // Formats text with the first player returned by getOnlinePlayers. With nobody online, it
        // falls back to the unformatted entry.
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (any != null) return tp.lang().format(any, key);
        return tp.lang().get(key);
    }

    @Override
    public java.util.List<Component> buildLore(EffectSpec spec, Locale _unused) {
        // Single-line, no color suffixes; no placeholder substitution
        String line = tr("effects.ENDURANCE_MOUNT.desc");
        // The Locale argument is not used, so the text depends on tr's choice of player.
        return List.of(Component.text("• " + line));
    }
}
