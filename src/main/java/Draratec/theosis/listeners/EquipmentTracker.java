/*
 * Keeps a player's equipment effects in step with what they wear and hold. Every trigger ends in
 * refresh, which reads effect specs from the four armor slots and both hands, drops specs whose
 * effect does not list that slot, and passes the per-slot map to the effect manager. Armor changes
 * and joins refresh at once, while hotbar switches and hand swaps wait until the next tick.
 */
package Draratec.theosis.listeners;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.PlayerInventory;

public final class EquipmentTracker implements Listener {
    private final EffectManager manager;

    public EquipmentTracker(EffectManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onArmor(PlayerArmorChangeEvent e) {
        refresh(e.getPlayer());
    }

    @EventHandler
    public void onHeld(PlayerItemHeldEvent e) {
        refreshNextTick(e.getPlayer());
    }

    @EventHandler
    public void onSwap(PlayerSwapHandItemsEvent e) {
        refreshNextTick(e.getPlayer());
    }

    private void refreshNextTick(Player p) {
        // runTask runs on the next server tick. The online check covers a player who leaves before
        // it runs.
        p.getServer().getScheduler().runTask(TheosisPlugin.inst(), () -> {
            if (p.isOnline()) refresh(p);
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        refresh(e.getPlayer());
    }

    private void refresh(Player p) {
        PlayerInventory inv = p.getInventory();
        Map<EquipmentSlot, List<EffectSpec>> map = new EnumMap<>(EquipmentSlot.class);

        // All six slots are put into the map on every call, whatever each one holds.
        map.put(EquipmentSlot.HEAD, manager.read(inv.getHelmet()));
        map.put(EquipmentSlot.CHEST, manager.read(inv.getChestplate()));
        map.put(EquipmentSlot.LEGS, manager.read(inv.getLeggings()));
        map.put(EquipmentSlot.FEET, manager.read(inv.getBoots()));
        map.put(EquipmentSlot.HAND, manager.read(inv.getItemInMainHand()));
        map.put(EquipmentSlot.OFF_HAND, manager.read(inv.getItemInOffHand()));

        // Keep only specs whose effect applies to the slot they were read from
        map.replaceAll((slot, list) ->
                list.stream()
                        .filter(spec -> TheosisPlugin.inst().effects().stream()
                                .filter(e -> e.id().equals(spec.id))
                                .findFirst()
                                .map(eff -> eff.applicableSlots().contains(slot))
                                .orElse(false))
                        .toList());

        // Each list now holds only specs that its slot allows. A spec whose id matches no
        // registered effect falls to orElse(false) and is dropped, as is, for example, a spec read
        // from HAND whose effect lists only armor slots.
        manager.refreshPlayer(p, map);
    }
}
