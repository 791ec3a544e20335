/*
 * Routes equip and unequip notifications to listeners grouped by effect id. EffectManager owns one
 * instance and forwards its subscriptions here.
 */
package Draratec.theosis.effect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

final class EffectBus {
    private final Map<String, List<EffectListener>> byEffectId = new HashMap<>();

    /**
     * Adding the same listener twice stores it twice, so it is called twice per event; unsubscribe
     * removes only one copy.
     */
    void subscribe(String effectId, EffectListener l) {
        byEffectId.computeIfAbsent(effectId, k -> new ArrayList<>()).add(l);
    }

    void unsubscribe(String effectId, EffectListener l) {
        var list = byEffectId.get(effectId);
        if (list != null) list.remove(l);
    }

    void fireEquip(Player p, EquipmentSlot slot, EffectSpec spec) {
        // Dispatch is keyed on spec.id, so an effect with no subscribers is skipped with no error.
        var list = byEffectId.get(spec.id);
        if (list == null) return;
        for (var l : list) l.onEquip(p, slot, spec);
    }

    void fireUnequip(Player p, EquipmentSlot slot, EffectSpec spec) {
        var list = byEffectId.get(spec.id);
        if (list == null) return;
        for (var l : list) l.onUnequip(p, slot, spec);
    }
}
