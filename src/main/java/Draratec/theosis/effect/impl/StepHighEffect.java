/*
 * Gives a player extra step height while boots carrying this effect are worn, using an attribute
 * modifier with a fixed UUID on the step-height attribute. The effect manager's equip and unequip
 * callbacks keep a counter in the player's persistent data, and the modifier is added when that
 * counter goes from zero to one and removed when it drops back to zero. Bukkit event handlers for
 * death, respawn, boot breakage, inventory clicks and quitting wipe both the modifier and the
 * counter. This keeps a lost or moved pair of boots from leaving the bonus behind.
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
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class StepHighEffect implements CustomEffect, EffectListener, Listener {

    @Override public String id() { return "theosis:stephigh"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.FEET); }

    // Attribute modifier UUID (fixed so we can remove reliably)
    private static final UUID STEP_UUID = UUID.fromString("7f2c8c3d-7a65-4a1c-8b8a-6e7b9d0c0f11");

    /**
     * Two hookups are needed: the manager subscription delivers onEquip/onUnequip, and the Bukkit
     * registration delivers the guard events below; unregister undoes both.
     */
    @Override
    public void register(Plugin plugin, EffectManager manager) {
        manager.subscribe(id(), this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        manager.unsubscribe(id(), this);
        HandlerList.unregisterAll(this);
    }

    @Override
    public void onEquip(Player p, EquipmentSlot slot, EffectSpec spec) {
        if (slot != EquipmentSlot.FEET) return;
        // The counter lives in the player's persistent data container and starts at 0 when the key
        // is absent, so the first equipped piece makes it 1.
        int stack = p.getPersistentDataContainer().getOrDefault(DataKeys.PLAYER_STEP_STACK, PersistentDataType.INTEGER, 0);
        stack++;
        p.getPersistentDataContainer().set(DataKeys.PLAYER_STEP_STACK, PersistentDataType.INTEGER, stack);
        // Only the first piece applies the modifier, so a later piece with a different level does
        // not change the height; its level is ignored until the counter returns to zero.
        if (stack == 1) {
            applyStepModifier(p, spec.level);
        }
    }

    @Override
    public void onUnequip(Player p, EquipmentSlot slot, EffectSpec spec) {
        if (slot != EquipmentSlot.FEET) return;
        int stack = p.getPersistentDataContainer().getOrDefault(DataKeys.PLAYER_STEP_STACK, PersistentDataType.INTEGER, 0);
        // Clamping at zero covers an unequip arriving after hardClear already removed the key,
        // which would otherwise store -1.
        stack = Math.max(0, stack - 1);
        if (stack == 0) {
            removeStepModifier(p);
            p.getPersistentDataContainer().remove(DataKeys.PLAYER_STEP_STACK);
        } else {
            p.getPersistentDataContainer().set(DataKeys.PLAYER_STEP_STACK, PersistentDataType.INTEGER, stack);
        }
    }

    /**
     * Builds the bonus from the level: level 1 gives 0.4, level 3 gives 0.4 + 0.05 × 2 = 0.5, and
     * level 0 or below also gives 0.4 because of the max(0, …) clamp.
     */
    private void applyStepModifier(Player p, int level) {
        AttributeInstance inst = p.getAttribute(Attribute.GENERIC_STEP_HEIGHT);
        if (inst == null) return;
        // Removing first keeps at most one modifier with STEP_UUID on the attribute, so reapplying
        // never stacks bonuses.
        removeStepModifier(p); // clean old

        // Base +0.4 blocks; each extra level +0.05
        double add = 0.4 + 0.05 * Math.max(0, level - 1);

        AttributeModifier mod = new AttributeModifier(STEP_UUID, "theosis_stephigh", add, AttributeModifier.Operation.ADD_NUMBER);
        inst.addModifier(mod);
    }

    /**
     * Finds the modifier by the fixed UUID rather than by name and removes the first match;
     * players without the attribute are skipped.
     */
    private void removeStepModifier(Player p) {
        AttributeInstance inst = p.getAttribute(Attribute.GENERIC_STEP_HEIGHT);
        if (inst == null) return;
        inst.getModifiers().stream()
                .filter(m -> STEP_UUID.equals(m.getUniqueId()))
                .findFirst()
                .ifPresent(inst::removeModifier);
    }

    /**
     * Returns the text formatted for the first online player when anyone is online, otherwise the
     * unformatted entry for the key.
     */
    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        String line = tr("effects.STEP_HIGH.desc");
        return List.of(Component.text("• " + line));
    }

    /* ===== Guards ===== */

    private void hardClear(Player p) {
        // Clears both the modifier and the counter, so the next equip starts again from zero and
        // reapplies.
        removeStepModifier(p);
        p.getPersistentDataContainer().remove(DataKeys.PLAYER_STEP_STACK);
    }

    /**
     * Decides by material name suffix, so any material whose enum name ends in _BOOTS counts; null
     * and air are rejected.
     */
    private static boolean isBoots(ItemStack it) {
        if (it == null || it.getType().isAir()) return false;
        return it.getType().name().endsWith("_BOOTS");
    }

    @EventHandler public void onDeath(PlayerDeathEvent e){ hardClear(e.getEntity()); }

    @EventHandler public void onRespawn(PlayerRespawnEvent e){
        Player p = e.getPlayer();
        // Deferred by one tick so the check sees the inventory as it is after the respawn has been
        // processed.
        Bukkit.getScheduler().runTask(TheosisPlugin.inst(), () -> {
            ItemStack boots = p.getInventory().getBoots();
            if (boots == null || boots.getType().isAir()) hardClear(p);
        });
    }

    @EventHandler public void onItemBreak(PlayerItemBreakEvent e){
        if (e.getBrokenItem() == null) return;
        if (isBoots(e.getBrokenItem())) hardClear(e.getPlayer());
    }

    @EventHandler public void onInvClick(InventoryClickEvent e){
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack cur = e.getCurrentItem();
        ItemStack cursor = e.getCursor();
        if (!isBoots(cur) && !isBoots(cursor)) return;
        // The click event fires before the inventory changes, so the boots slot is checked on the
        // next tick; the bonus is cleared only if the slot is then empty.
        Bukkit.getScheduler().runTask(TheosisPlugin.inst(), () -> {
            ItemStack boots = p.getInventory().getBoots();
            if (boots == null || boots.getType().isAir()) hardClear(p);
        });
    }

    @EventHandler public void onQuit(PlayerQuitEvent e){
        hardClear(e.getPlayer());
    }
}
