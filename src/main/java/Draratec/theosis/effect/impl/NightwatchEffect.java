/*
 * Gives night vision while a helmet carrying this effect is worn, driven by equip and unequip
 * callbacks from the effect manager it subscribes to on register. A counter in the player's
 * persistent data tracks outstanding head equips. The potion is added only when the count first
 * reaches one and removed only when it drops back to zero, so equip and unequip calls must arrive
 * in pairs.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectListener;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class NightwatchEffect implements CustomEffect, EffectListener {
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
    @Override public String id() { return "theosis:nightwatch"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HEAD); }

    @Override public void register(Plugin plugin, EffectManager manager) { manager.subscribe(id(), this); }
    @Override public void unregister(Plugin plugin, EffectManager manager) { manager.unsubscribe(id(), this); }

    @Override public void onEquip(Player p, EquipmentSlot slot, EffectSpec spec) {
        if (slot != EquipmentSlot.HEAD) return;
        // A missing counter reads as 0, so the first equip yields 1.
        int stack = p.getPersistentDataContainer().getOrDefault(DataKeys.PLAYER_NW_STACK, PersistentDataType.INTEGER, 0) + 1;
        p.getPersistentDataContainer().set(DataKeys.PLAYER_NW_STACK, PersistentDataType.INTEGER, stack);
        if (stack == 1) {
            // Duration -1 makes the effect infinite. It uses amplifier 0, is ambient, and hides
            // particles and the icon; the final true forces replacement of any night vision
            // already present.
            p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, -1, 0, true, false, false), true);
        }
    }

    @Override public void onUnequip(Player p, EquipmentSlot slot, EffectSpec spec) {
        if (slot != EquipmentSlot.HEAD) return;
        // Clamped at 0 so an unequip with no recorded equip cannot leave a negative count; at 0
        // the key is deleted rather than stored.
        int stack = Math.max(0, p.getPersistentDataContainer().getOrDefault(DataKeys.PLAYER_NW_STACK, PersistentDataType.INTEGER, 0) - 1);
        if (stack == 0) {
            p.removePotionEffect(PotionEffectType.NIGHT_VISION);
            p.getPersistentDataContainer().remove(DataKeys.PLAYER_NW_STACK);
        } else {
            p.getPersistentDataContainer().set(DataKeys.PLAYER_NW_STACK, PersistentDataType.INTEGER, stack);
        }
    }

    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    /**
     * The description is the same at every level, so the spec is not read.
     */
    @Override public List<Component> buildLore(EffectSpec spec, Locale locale) {
        String line = tr("effects.NIGHTWATCH.desc");
        return List.of(Component.text("• " + line));
    }
}
