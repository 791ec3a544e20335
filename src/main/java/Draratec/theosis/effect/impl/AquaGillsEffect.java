/*
 * Gives underwater breathing to players whose helmet carries this effect. register stores the
 * plugin, registers the listener and starts a repeating task. Each second, run reads every online
 * player's helmet JSON directly instead of asking EffectManager. While that player is in water or
 * a bubble column, it refreshes a short water breathing effect, refills air and shows bubbles.
 * unregister removes both event handlers and cancels the task.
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
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class AquaGillsEffect implements CustomEffect, Listener, Runnable {
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();
    /**
     * Set only by register; tr casts it, so buildLore depends on register having run first.
     */
    private Plugin plugin;

    private BukkitTask timer;

    @Override public String id() { return "theosis:aqua_gills"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HEAD); }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The first run comes after 20 ticks, then every 20 ticks.
        timer = Bukkit.getScheduler().runTaskTimer(plugin, this, 20L, 20L); // mỗi giây
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        PlayerJoinEvent.getHandlerList().unregister(this);
        PlayerQuitEvent.getHandlerList().unregister(this);
        // Nulling the task lets a repeated unregister skip the cancel.
        if (timer != null) { timer.cancel(); timer = null; }
    }

    @EventHandler public void onJoin(PlayerJoinEvent e) {}
    @EventHandler public void onQuit(PlayerQuitEvent e) {}

    @Override
    public void run() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!hasHelmPerk(p)) continue;
            if (!p.isInWaterOrBubbleColumn()) continue;

            // Water breathing 3 giây, ambient, không hiện particle
            p.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, 60, 0, true, false, true));
            // Đảm bảo giữ đầy air
            p.setRemainingAir(p.getMaximumAir());
            // Three bubbles one block above the feet, spread 0.2, 0.1 and 0.2, with speed 0.005.
            p.spawnParticle(Particle.BUBBLE, p.getLocation().add(0, 1, 0), 3, 0.2, 0.1, 0.2, 0.005);
        }
    }

    private boolean hasHelmPerk(Player p) {
        ItemStack helm = p.getInventory().getHelmet();
        return getSpec(helm, id()) != null;
    }

    /**
     * Returns the first entry whose id equals key. A missing meta, missing data or any parse error
     * yields null.
     */
    private EffectSpec getSpec(ItemStack item, String key) {
        if (item == null || !item.hasItemMeta()) return null;
        var pdc = item.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            for (var s : list) if (key.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Uses the first online player as formatting context when someone is online, and the plain
     * lookup otherwise; the Locale passed to buildLore is not used.
     */
    private String tr(String key) {
        TheosisPlugin tp = (TheosisPlugin) plugin;
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale ignored) {
        String line = tr("effects.AQUA_GILLS.desc");
        return List.of(Component.text("• " + line));
    }
}
