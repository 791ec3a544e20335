package draratec.theosis.modules.perks.listener;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Shared lookup of the perk ids each online player wears, per armour slot. Kept up to date by
 * armour-change events, so timer runtimes (AquaGills, ChestElytra, FlightBoots, SpringLegs) do
 * not decode every armour piece of every player on every run.
 */
public final class EquippedPerkCache implements Listener, AutoCloseable {
    /**
     * Only worn armour is cached; held items change too often to be worth it.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /**
     * Full re-read of every player, as a safety net for changes that fire no armour event (perks
     * written onto an item that is already worn, events dropped in disabled worlds).
     */
    private static final long RESYNC_PERIOD_TICKS = 40L;

    private final TheosisPlugin plugin;
    private final TheosisItemService itemService;

    /**
     * Player id → slot → lower-cased perk ids. Inner maps are replaced, never changed in place.
     */
    private final Map<UUID, Map<EquipmentSlot, Set<String>>> worn = new ConcurrentHashMap<>();
    private ScheduledTask task;

    /**
     * config is not needed: world and enabled gating stay with each runtime that asks.
     */
    public EquippedPerkCache(TheosisPlugin plugin, ConfigService config, TheosisItemService itemService) {
        this.plugin = plugin;
        this.itemService = itemService;
    }

    public void start() {
        // Players already online (plugin reload) are read right away; the timer keeps them fresh.
        TheosisScheduler.players(plugin, this::refresh);
        task = TheosisScheduler.globalTimer(plugin, () -> TheosisScheduler.players(plugin, this::refresh),
                RESYNC_PERIOD_TICKS, RESYNC_PERIOD_TICKS);
    }

    /**
     * True when the item worn in the slot carries the perk; ids compare case-insensitively. A
     * player not read yet is read on the spot.
     */
    public boolean has(Player player, EquipmentSlot slot, String perkId) {
        if (player == null || slot == null || perkId == null) return false;
        Map<EquipmentSlot, Set<String>> slots = worn.get(player.getUniqueId());
        if (slots == null) {
            slots = refresh(player);
        }
        Set<String> ids = slots.get(slot);
        return ids != null && ids.contains(perkId.toLowerCase(Locale.ROOT));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        refresh(event.getPlayer());
    }

    /**
     * Paper fires this after the slot already holds the new item, so only that slot is re-read.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onArmorChange(PlayerArmorChangeEvent event) {
        EquipmentSlot slot = switch (event.getSlotType()) {
            case HEAD -> EquipmentSlot.HEAD;
            case CHEST -> EquipmentSlot.CHEST;
            case LEGS -> EquipmentSlot.LEGS;
            case FEET -> EquipmentSlot.FEET;
        };
        UUID id = event.getPlayer().getUniqueId();
        Set<String> ids = perkIds(event.getNewItem());
        worn.compute(id, (key, current) -> {
            Map<EquipmentSlot, Set<String>> next = new EnumMap<>(EquipmentSlot.class);
            if (current != null) next.putAll(current);
            next.put(slot, ids);
            return Collections.unmodifiableMap(next);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        worn.remove(event.getPlayer().getUniqueId());
    }

    private Map<EquipmentSlot, Set<String>> refresh(Player player) {
        if (player == null || !player.isOnline()) return Map.of();
        PlayerInventory inventory = player.getInventory();
        Map<EquipmentSlot, Set<String>> slots = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            slots.put(slot, perkIds(inventory.getItem(slot)));
        }
        Map<EquipmentSlot, Set<String>> snapshot = Collections.unmodifiableMap(slots);
        worn.put(player.getUniqueId(), snapshot);
        return snapshot;
    }

    private Set<String> perkIds(ItemStack item) {
        if (item == null || item.getType().isAir()) return Set.of();
        Set<String> ids = new HashSet<>();
        for (PerkInstance perk : itemService.getPerksSnapshot(item)) {
            if (perk == null || perk.perkId() == null) continue;
            ids.add(perk.perkId().toLowerCase(Locale.ROOT));
        }
        return ids.isEmpty() ? Set.of() : Set.copyOf(ids);
    }

    /**
     * PerksModule releases the cache with close() alone, so the handlers are removed here too.
     */
    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        worn.clear();
        HandlerList.unregisterAll(this);
    }
}
