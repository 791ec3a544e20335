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
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Thorns Lite: a chestplate with this effect may hurt whoever hits the wearer (10/15/20% chance, 1-2 damage). */
public final class ThornsLiteEffect implements CustomEffect, Listener {
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();

    @Override public String id() { return "theosis:thorns_lite"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.CHEST); }

    @Override public void register(Plugin p, EffectManager m) { Bukkit.getPluginManager().registerEvents(this, p); }
    @Override public void unregister(Plugin p, EffectManager m) { EntityDamageByEntityEvent.getHandlerList().unregister(this); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        EffectSpec s = getSpec(victim.getInventory().getChestplate());
        if (s == null) return;
        Entity attacker = e.getDamager();
        if (attacker instanceof Projectile proj && proj.getShooter() instanceof Entity shooter) attacker = shooter;
        if (!(attacker instanceof LivingEntity target) || target == victim) return;
        if (ThreadLocalRandom.current().nextDouble() >= chance(s.level)) return;
        target.damage(1.0 + ThreadLocalRandom.current().nextDouble(), victim);
    }

    private static double chance(int level) {
        int lvl = Math.max(1, Math.min(3, level));
        return lvl == 1 ? 0.10 : lvl == 2 ? 0.15 : 0.20;
    }

    private EffectSpec getSpec(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        String json = item.getItemMeta().getPersistentDataContainer().get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            for (EffectSpec s : list) if (id().equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        String line = tr("effects.THORNS_LITE.desc").replace("{chance}", String.valueOf((int) Math.round(chance(spec.level) * 100)));
        return List.of(Component.text("• " + line));
    }
}
