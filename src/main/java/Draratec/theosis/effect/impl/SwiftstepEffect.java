/*
 * Gives a lasting Speed effect while boots carrying this effect are worn, driven only by the
 * effect manager's equip and unequip callbacks. A counter in the player's persistent data tracks
 * how many such pieces are on. Speed is applied when the counter goes from zero to one and removed
 * when it returns to zero. The lore shows the level as a Roman numeral.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectListener;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;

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

public final class SwiftstepEffect implements CustomEffect, EffectListener {

    @Override public String id() { return "theosis:swiftstep"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.FEET); }

    // Subscribe to equip/unequip to manage speed-stack logic
    @Override
    public void register(Plugin plugin, EffectManager manager) {
        manager.subscribe(id(), this);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        manager.unsubscribe(id(), this);
    }

    @Override
    public void onEquip(Player p, EquipmentSlot slot, EffectSpec spec) {
        if (slot != EquipmentSlot.FEET) return;

        // Count equipped pieces carrying this effect
        int stack = p.getPersistentDataContainer().getOrDefault(DataKeys.PLAYER_SWIFT_STACK,
                PersistentDataType.INTEGER, 0);
        // Starts from 0 when the key is absent, so the first piece stores 1 and later pieces only
        // raise the counter.
        stack++;
        p.getPersistentDataContainer().set(DataKeys.PLAYER_SWIFT_STACK,
                PersistentDataType.INTEGER, stack);

        if (stack == 1) {
            // First piece: Speed with amplifier level - 1, infinite duration
            int amp = Math.max(0, spec.level - 1);
            // Duration −1 means infinite, and the amplifier is level − 1, so level 3 gives
            // amplifier 2 (Speed III); the trailing true forces this effect over an existing Speed
            // effect.
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, -1, amp, true, false, false), true);
        }
    }

    @Override
    public void onUnequip(Player p, EquipmentSlot slot, EffectSpec spec) {
        if (slot != EquipmentSlot.FEET) return;

        int stack = p.getPersistentDataContainer().getOrDefault(DataKeys.PLAYER_SWIFT_STACK,
                PersistentDataType.INTEGER, 0);
        // Clamped so an unequip without a matching equip cannot store a negative count.
        stack = Math.max(0, stack - 1);
        if (stack == 0) {
            // Removes every Speed effect on the player, including one from another source, when
            // the last piece comes off.
            p.removePotionEffect(PotionEffectType.SPEED);
            p.getPersistentDataContainer().remove(DataKeys.PLAYER_SWIFT_STACK);
        } else {
            p.getPersistentDataContainer().set(DataKeys.PLAYER_SWIFT_STACK,
                    PersistentDataType.INTEGER, stack);
        }
    }

    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        int lvl = Math.max(1, spec.level);
        String roman = switch (Math.min(lvl, 10)) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; case 5 -> "V";
            case 6 -> "VI"; case 7 -> "VII"; case 8 -> "VIII"; case 9 -> "IX"; default -> "X";
        };
        String line = tr("effects.SWIFTSTEP.desc")
                .replace("{roman}", roman);
        return List.of(Component.text("• " + line));
    }
}
