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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Telekinesis: drops of a mob killed with this weapon in the main hand go straight into the killer's inventory. */
public final class TelekinesisEffect implements CustomEffect, Listener {
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();

    @Override public String id() { return "theosis:telekinesis"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    @Override public void register(Plugin p, EffectManager m) { Bukkit.getPluginManager().registerEvents(this, p); }
    @Override public void unregister(Plugin p, EffectManager m) { EntityDeathEvent.getHandlerList().unregister(this); }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent e) {
        Player killer = e.getEntity().getKiller();
        if (killer == null || !hasEffect(killer.getInventory().getItemInMainHand())) return;
        // What does not fit stays in the drop list and falls to the ground as usual.
        Iterator<ItemStack> it = e.getDrops().iterator();
        while (it.hasNext()) {
            if (killer.getInventory().addItem(it.next()).isEmpty()) it.remove();
        }
    }

    private boolean hasEffect(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        String json = item.getItemMeta().getPersistentDataContainer().get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return false;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            for (EffectSpec s : list) if (id().equals(s.id)) return true;
        } catch (Exception ignored) {}
        return false;
    }

    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        return List.of(Component.text("• " + tr("effects.TELEKINESIS.desc")));
    }
}
