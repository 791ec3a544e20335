/*
 * Contract for one custom effect: a fixed id, the equipment slots it applies to, lore lines built
 * from an EffectSpec, and register and unregister hooks that receive the plugin and the
 * EffectManager. The equip and unequip hooks do nothing by default.
 */
package Draratec.theosis.effect;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

public interface CustomEffect {
    String id();
    EnumSet<EquipmentSlot> applicableSlots();
    List<Component> buildLore(EffectSpec spec, Locale locale);
    void register(Plugin plugin, EffectManager manager);
    void unregister(Plugin plugin, EffectManager manager);
    default void onEquip(EffectEquipEvent ev) {}
    default void onUnequip(EffectEquipEvent ev) {}
    record EffectEquipEvent(Player player, EquipmentSlot slot, EffectSpec spec) {}
}
