/*
 * Gives riders of a horse whose armor or saddle carries the theosis:war_mount spec short,
 * repeating potion effects: Speed and Resistance on the horse, and Strength on the rider. register
 * reads levels and the interval from effects.war_mount, registers the listener and starts a
 * repeating timer that runs run(). Each run walks the online players, checks the mount through
 * horseHasPerk and getSpec, and re-applies effects that last a little longer than one interval.
 * unregister removes the listener and cancels the timer.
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
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/** theosis:war_mount — Perk de montaria: Speed/Resistance no cavalo, Strength no cavaleiro. */
public final class WarMountEffect implements CustomEffect, Listener, Runnable {

    /**
     * Gson target type used by getSpec to decode the CUSTOM_EFFECTS JSON string into a list of
     * EffectSpec.
     */
    private static final Type LIST = new TypeToken<List<EffectSpec>>() {}.getType();

    private Plugin plugin;
    private int tickInterval;
    private int speedLevel;
    private int resistanceLevel;
    private int strengthLevel;
    private BukkitTask task;

    @Override public String id() { return "theosis:war_mount"; }

    @Override public EnumSet<EquipmentSlot> applicableSlots() {
        // Empty set, because the perk is found on the horse's armor or saddle by horseHasPerk
        // rather than through the player's equipment slots.
        return EnumSet.noneOf(EquipmentSlot.class); // montaria: não equipado em slots
    }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;

        FileConfiguration conf = plugin.getConfig();
        ConfigurationSection eff = conf.getConfigurationSection("effects");
        ConfigurationSection cfg = (eff != null) ? eff.getConfigurationSection("war_mount") : null;
        // Potion amplifiers are zero-based, so speed 1 means Speed II and 0 means level I; these
        // values match the getInt fallbacks in the other branch.
        if (cfg == null) {
            tickInterval = 10;
            speedLevel = 1;
            resistanceLevel = 0;
            strengthLevel = 0;
        } else {
            tickInterval = cfg.getInt("tick_interval", 10);
            speedLevel = cfg.getInt("speed_level", 1);
            resistanceLevel = cfg.getInt("resistance_level", 0);
            strengthLevel = cfg.getInt("strength_level", 0);
        }

        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Cancelling any earlier timer first means a second register call keeps one loop running,
        // not two; the first delay and the period are both tickInterval.
        if (task != null) task.cancel();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, tickInterval, tickInterval);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        HandlerList.unregisterAll(this);
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    // ==== Listeners ====
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // no-op
    }

    @Override
    public void run() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!(p.getVehicle() instanceof AbstractHorse h)) continue;
            if (!horseHasPerk(h, id())) continue;

            // Dá efeitos temporários (curto TTL para “desligar” quando perder o perk)
            h.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, tickInterval + 5, speedLevel, true, false, true));
            // Each effect lasts tickInterval + 5 ticks, which is 15 with the default 10, so it
            // outlasts the gap to the next run by 5 ticks and lapses within 15 ticks once the
            // rider dismounts or the perk item is gone.
            h.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, tickInterval + 5, resistanceLevel, true, false, true));
            p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, tickInterval + 5, strengthLevel, true, false, true));
        }
    }

    // ==== Helpers ====

    private boolean horseHasPerk(AbstractHorse h, String perkId) {
        // A mount whose inventory is not a HorseInventory never qualifies; only the armor and
        // saddle slots are searched.
        if (!(h.getInventory() instanceof HorseInventory inv)) return false;
        ItemStack armor = inv.getArmor();
        ItemStack saddle = inv.getSaddle();
        return getSpec(armor, perkId) != null || getSpec(saddle, perkId) != null;
    }

    private EffectSpec getSpec(ItemStack it, String id) {
        // Returns the first spec whose id matches; a null item, missing meta, or a missing or
        // empty string all give null.
        if (it == null || !it.hasItemMeta()) return null;
        var pdc = it.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            // Any parse failure is caught below and reported as null, including JSON null, which
            // leaves list null and makes the loop throw.
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            for (EffectSpec s : list) if (id.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    // i18n helper (usa um Player qualquer só para resolver o locale)
    private String tr(String key) {
        // The cast requires the plugin passed to register to be a TheosisPlugin, and tr only works
        // after register has set this field.
        var tp = (TheosisPlugin) plugin;
        // The locale comes from whichever online player the stream yields first; when nobody is
        // online, the unformatted lang().get text is used.
        var any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (any != null) return tp.lang().format(any, key);
        return tp.lang().get(key);
    }

    // Gera a linha de lore
    @Override
    public List<Component> buildLore(EffectSpec spec, Locale ignored) {
        // spec and the locale argument are not used, so every level gets the same line.
        String line = tr("effects.WAR_MOUNT.desc");
        return List.of(Component.text("• " + line));
    }
}
