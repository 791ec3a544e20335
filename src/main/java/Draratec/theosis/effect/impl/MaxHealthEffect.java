/*
 * Grants extra maximum health for each worn armor piece whose stored effect list contains this
 * effect's id, summing a per-piece heart bonus into one max-health attribute modifier.
 * Recalculation runs from player events and from a repeating scheduler task, and each pass reads
 * all four armor slots from scratch, so the result never depends on which event fired. getSpec
 * parses the item's JSON effect list, and recalcFor converts the summed hearts to health points
 * before swapping the single modifier. buildLore repeats the per-piece formula so the tooltip
 * shows the same number the player receives.
 */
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
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Adds +X hearts per piece: hearts = min(hearts_per_level * max(1, level), perPieceCapHearts).
 * Realization via Attribute.GENERIC_MAX_HEALTH, re-computed on equip/unequip/join/continuous refresh.
 */
public final class MaxHealthEffect implements CustomEffect, Listener {
    /**
     * Gson type for deserializing the JSON array of effect specs stored on items; built once and
     * reused by every getSpec call.
     */
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
    // Stable UUID to replace previous modifier safely
    private static final UUID TOTAL_UUID = UUID.fromString("7c8f0c2c-6c9a-4b8e-92f0-2a6b1f2c3d4e");
    /**
     * Handle of the repeating refresh loop, kept so a repeated register or an unregister can
     * cancel it instead of stacking timers.
     */
    private BukkitTask refreshTask;
    private Plugin plugin;

    @Override public String id() { return "theosis:max_health"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() {
        return EnumSet.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
    }

    @Override public void register(Plugin plugin, EffectManager manager) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        this.plugin = plugin;
        // Cancels a timer left by an earlier register call so only one refresh loop runs at a
        // time.
        if (refreshTask != null) refreshTask.cancel();
        // Lightweight certainty loop: continuous refresh at a low frequency
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Runs every 40 ticks, two seconds at 20 ticks per second, starting 40 ticks after
            // registration, and recomputes every online player so the bonus catches up even when
            // an equipment change raised no handled event.
            for (Player p : Bukkit.getOnlinePlayers()) {
                recalcFor(p);
            }
        }, 40L, 40L);
    }
    @Override public void unregister(Plugin plugin, EffectManager manager) {
        if (refreshTask != null) { refreshTask.cancel(); refreshTask = null; }
        // Unregister this listener's handlers
        org.bukkit.event.player.PlayerJoinEvent.getHandlerList().unregister(this);
        org.bukkit.event.player.PlayerRespawnEvent.getHandlerList().unregister(this);
        org.bukkit.event.player.PlayerItemHeldEvent.getHandlerList().unregister(this);
        org.bukkit.event.player.PlayerSwapHandItemsEvent.getHandlerList().unregister(this);
        org.bukkit.event.player.PlayerDropItemEvent.getHandlerList().unregister(this);
        org.bukkit.event.player.PlayerPickupItemEvent.getHandlerList().unregister(this);
        org.bukkit.event.inventory.InventoryClickEvent.getHandlerList().unregister(this);
        org.bukkit.event.inventory.InventoryDragEvent.getHandlerList().unregister(this);
    }

    @EventHandler public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) { recalcFor(e.getPlayer()); }
    @EventHandler public void onRespawn(org.bukkit.event.player.PlayerRespawnEvent e) {
        // Scheduled for the next tick so the recalculation runs after the respawn event has
        // finished processing.
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("Theosis"), () -> recalcFor(e.getPlayer()));
    }
    @EventHandler public void onHeld(org.bukkit.event.player.PlayerItemHeldEvent e) { recalcFor(e.getPlayer()); }
    @EventHandler public void onSwap(org.bukkit.event.player.PlayerSwapHandItemsEvent e) { recalcFor(e.getPlayer()); }
    @EventHandler public void onDrop(org.bukkit.event.player.PlayerDropItemEvent e) { recalcFor(e.getPlayer()); }
    @EventHandler public void onPickup(org.bukkit.event.player.PlayerPickupItemEvent e) {
        if (e.getPlayer() != null) recalcFor(e.getPlayer());
    }
    @EventHandler(priority = EventPriority.MONITOR) public void onInvClick(org.bukkit.event.inventory.InventoryClickEvent e) {
        // MONITOR priority plus a one-tick delay: the click has not yet changed the inventory when
        // the event fires, so reading the armor immediately would see the old equipment.
        if (e.getWhoClicked() instanceof Player p) Bukkit.getScheduler().runTask(plugin, () -> recalcFor(p));
    }
    @EventHandler(priority = EventPriority.MONITOR) public void onInvDrag(org.bukkit.event.inventory.InventoryDragEvent e) {
        if (e.getWhoClicked() instanceof Player p) Bukkit.getScheduler().runTask(plugin, () -> recalcFor(p));
    }

    /**
     * Sums each piece's bonus, caps the total at 1000 hearts and replaces the single modifier.
     * Example with defaults: a helmet at level 3 gives min(2*3, 10) = 6 hearts, a chestplate at
     * level 6 gives min(12, 10) = 10, and level 0 counts as 1 and gives 2; 18 hearts become 36
     * health points.
     */
    private void recalcFor(Player p) {
        double heartsPerLevel = 2.0;
        double perPieceCapHearts = 10.0; // piece can add up to 10 hearts
        double heartsCapTotal = 1000.0;  // effectively unlimited; just a safety guard
        double totalHearts = 0.0;
        ItemStack[] armor = new ItemStack[]{
                p.getInventory().getHelmet(), p.getInventory().getChestplate(),
                p.getInventory().getLeggings(), p.getInventory().getBoots()
        };
        for (ItemStack it : armor) {
            EffectSpec spec = getSpec(it, id());
            if (spec == null) continue;
            // Item params override the defaults and must be numeric for the Number cast to
            // succeed.
            double perLevel = ((Number)spec.params.getOrDefault("hearts_per_level", heartsPerLevel)).doubleValue();
            double pieceCap = ((Number)spec.params.getOrDefault("hearts_piece_cap", perPieceCapHearts)).doubleValue();
            double addPiece = Math.min(perLevel * Math.max(1, spec.level), pieceCap);
            totalHearts += addPiece;
        }
        totalHearts = Math.min(totalHearts, heartsCapTotal);
        // Convert hearts to health units: 1 heart = 2 health units
        double addHealthUnits = totalHearts * 2.0;

        // Without the attribute there is nothing to modify, so health is left untouched.
        AttributeInstance inst = p.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (inst == null) return;
        // Replace any previous modifier using stable UUID
        inst.removeModifier(TOTAL_UUID);
        // When no worn piece carries the effect, the old modifier stays removed and no zero-value
        // modifier is added, so max health returns to its base.
        if (addHealthUnits > 0) {
            AttributeModifier mod = new AttributeModifier(TOTAL_UUID, "theosis.max_health.total", addHealthUnits, AttributeModifier.Operation.ADD_NUMBER);
            inst.addModifier(mod);
        }
        // Clamp current health to not exceed the new max
        if (p.getHealth() > inst.getValue()) p.setHealth(inst.getValue());
    }

    /**
     * Returns the first spec with a matching id from the item's JSON list. A missing item, missing
     * meta, missing or empty string, or any parse failure yields null; the failure is swallowed so
     * one malformed item cannot break the recalculation.
     */
    private EffectSpec getSpec(ItemStack item, String id) {
        if (item == null || !item.hasItemMeta()) return null;
        String json = item.getItemMeta().getPersistentDataContainer().get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            for (EffectSpec s : list) if (id.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Localizes a key using the first online player as formatting context when anyone is online,
     * otherwise falls back to the plain lookup.
     */
    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    /**
     * Uses the same per-piece formula and defaults as recalcFor and prints whole hearts with the
     * root locale. For example, 2.0 per level at level 3 shows as 6.
     */
    @Override public List<Component> buildLore(EffectSpec spec, Locale locale) {
        double perLevel = ((Number)spec.params.getOrDefault("hearts_per_level", 2.0)).doubleValue();
        double cap = ((Number)spec.params.getOrDefault("hearts_piece_cap", 10.0)).doubleValue();
        double addHearts = Math.min(perLevel * Math.max(1, spec.level), cap);
        String line = tr("effects.MAX_HEALTH.desc").replace("{hearts}", String.format(java.util.Locale.ROOT, "%.0f", addHearts));
        return List.of(Component.text("• " + line));
    }
}
