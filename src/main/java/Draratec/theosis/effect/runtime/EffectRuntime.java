package Draratec.theosis.effect.runtime;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * EffectRuntime — cầu nối cho EffectManager.
 * Đọc hiệu ứng trên trang bị theo slot và đồng bộ với EffectManager.
 */
public final class EffectRuntime {
    private final TheosisPlugin plugin;
    private final EffectManager manager;

    /**
     * The second argument is never read; the manager is taken from the plugin, so the plugin must
     * expose its effects manager before this constructor runs.
     */
    public EffectRuntime(TheosisPlugin plugin, Object ignored) {
        this.plugin = plugin;
        this.manager = plugin.effectsManager();
    }

    public void shutdown() {
    }

    /** Gọi mỗi lần trạng bị equip thay đổi, rebuild list hiệu ứng theo ApplicableTo. */
    public void handleEquipChange(Player p) {
        // Rebuild theo EffectSpec + ApplicableTo (từ TheosisPlugin.effects()).
        PlayerInventory inv = p.getInventory();
        // All six slots always get an entry, even when the slot is empty; the EnumMap keeps them
        // in enum order.
        Map<EquipmentSlot, List<EffectSpec>> bySlot = new EnumMap<>(EquipmentSlot.class);
        bySlot.put(EquipmentSlot.HEAD, manager.read(inv.getHelmet()));
        bySlot.put(EquipmentSlot.CHEST, manager.read(inv.getChestplate()));
        bySlot.put(EquipmentSlot.LEGS, manager.read(inv.getLeggings()));
        bySlot.put(EquipmentSlot.FEET, manager.read(inv.getBoots()));
        bySlot.put(EquipmentSlot.HAND, manager.read(inv.getItemInMainHand()));
        bySlot.put(EquipmentSlot.OFF_HAND, manager.read(inv.getItemInOffHand()));
        // lọc lại theo ApplicableTo
        bySlot.replaceAll((slot, list) -> list.stream()
                .filter(es -> TheosisPlugin.inst().effects().stream()
                        .anyMatch(e -> e.id().equals(es.id) && e.applicableSlots().contains(slot)))
                .toList());
        // By here each list keeps only specs whose id matches a registered effect that allows this
        // slot, so an effect worn in a slot it does not apply to never reaches the manager.
        manager.refreshPlayer(p, bySlot);
    }

    /** Trả về hiệu ứng kích hoạt cho 1 slot. */
    public List<EffectSpec> getActiveOn(Player p, EquipmentSlot slot) {
        return manager.getActive(p, slot);
    }
    public List<EffectSpec> getActiveInHand(Player p) {
        return manager.getActive(p, EquipmentSlot.HAND);
    }

    public void dispatchOnHit(Player attacker, ItemStack source, Object ctxEvent) {}
}
