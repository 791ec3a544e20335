/*
 * Tracks which effect specs each player has in each equipment slot and announces changes through
 * an EffectBus. rebuildFromPlayerEquipment reads the JSON effect list stored on each of six
 * equipped items. refreshPlayer then compares that snapshot with the stored one, fires unequip and
 * equip events, and replaces the stored snapshot. The query methods only read the stored snapshot,
 * so they reflect the last refresh and not the live inventory.
 */
package Draratec.theosis.effect;

import Draratec.theosis.DataKeys;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class EffectManager {
    private final EffectBus bus = new EffectBus();

    public void subscribe(String effectId, EffectListener l) { bus.subscribe(effectId, l); }
    public void unsubscribe(String effectId, EffectListener l) { bus.unsubscribe(effectId, l); }

    private final Type listType = new TypeToken<List<EffectSpec>>(){}.getType();

    /**
     * Keyed by player UUID, then by slot; an entry stays until clearActive removes it.
     */
    private final Map<UUID, Map<EquipmentSlot, List<EffectSpec>>> active = new HashMap<>();

    public List<EffectSpec> getActive(Player p, EquipmentSlot slot) {
        return active.getOrDefault(p.getUniqueId(), Map.of())
                .getOrDefault(slot, List.of());
    }

    public boolean hasEffect(Player p, String effectId) {
        var map = active.get(p.getUniqueId());
        if (map == null) return false;
        for (var list : map.values()) {
            for (var s : list) if (s.id.equals(effectId)) return true;
        }
        return false;
    }

    public Optional<EffectSpec> firstOn(Player p, String effectId, EquipmentSlot slot) {
        return getActive(p, slot).stream().filter(s -> s.id.equals(effectId)).findFirst();
    }

    /**
     * Specs are matched by instanceId within a single slot. Moving the same spec from HAND to
     * OFF_HAND therefore fires an unequip on HAND and an equip on OFF_HAND. Example: if HEAD had
     * [A] and now has [B], this gives unequip A, then equip B.
     */
    public void refreshPlayer(Player p, Map<EquipmentSlot, List<EffectSpec>> now) {
        var prev = active.getOrDefault(p.getUniqueId(), Map.of());

        // Every unequip fires before any equip.
        prev.forEach((slot, before) -> {
            var after = now.getOrDefault(slot, List.of());
            for (var s : before) {
                if (after.stream().noneMatch(n -> n.instanceId.equals(s.instanceId))) {
                    bus.fireUnequip(p, slot, s);
                }
            }
        });

        now.forEach((slot, after) -> {
            var before = prev.getOrDefault(slot, List.of());
            for (var s : after) {
                if (before.stream().noneMatch(b -> b.instanceId.equals(s.instanceId))) {
                    bus.fireEquip(p, slot, s);
                }
            }
        });

        // The caller's map is stored as given, not copied.
        active.put(p.getUniqueId(), now);
    }

    /**
     * A missing meta, an empty string or JSON that fails to parse each yields an empty list.
     */
    public List<EffectSpec> read(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return List.of();
        var pdc = item.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return List.of();
        try {
            return JsonUtil.GSON.fromJson(json, listType);
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Drops the snapshot without firing any unequip events.
     */
    public void clearActive(Player p) { active.remove(p.getUniqueId()); }

    public void rebuildFromPlayerEquipment(Player p) {
        var inv = p.getInventory();
        Map<org.bukkit.inventory.EquipmentSlot, List<EffectSpec>> now = new EnumMap<>(org.bukkit.inventory.EquipmentSlot.class);
        now.put(org.bukkit.inventory.EquipmentSlot.HEAD, read(inv.getHelmet()));
        now.put(org.bukkit.inventory.EquipmentSlot.CHEST, read(inv.getChestplate()));
        now.put(org.bukkit.inventory.EquipmentSlot.LEGS, read(inv.getLeggings()));
        now.put(org.bukkit.inventory.EquipmentSlot.FEET, read(inv.getBoots()));
        now.put(org.bukkit.inventory.EquipmentSlot.HAND, read(inv.getItemInMainHand()));
        now.put(org.bukkit.inventory.EquipmentSlot.OFF_HAND, read(inv.getItemInOffHand()));
        // An empty slot contributes an empty list, which refreshPlayer treats as holding no specs.
        refreshPlayer(p, now);
    }
}
