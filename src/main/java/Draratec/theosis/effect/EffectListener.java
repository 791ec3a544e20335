/*
 * Callback pair that EffectBus invokes when a spec enters or leaves a player's slot.
 */
package Draratec.theosis.effect;

import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public interface EffectListener {
    void onEquip(Player p, EquipmentSlot slot, EffectSpec spec);
    void onUnequip(Player p, EquipmentSlot slot, EffectSpec spec);
}
