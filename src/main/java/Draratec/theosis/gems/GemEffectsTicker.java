/*
 * Keeps held and worn gems in sync with short potion effects and a flags string stored on the
 * player. applyFor gathers gem tiers from both hands and all armor slots. It then grants Haste and
 * the water effects for 40 ticks, or removes them, and writes "FLAG:tier" pairs to the player's
 * data container. It runs on inventory-related events and also once a second for every online
 * player, so a change missed by the events is corrected within 20 ticks. start must be called to
 * begin the timer and register the handlers. stop cancels the timer, strips the effects and flags,
 * and unregisters the handlers.
 */
package Draratec.theosis.gems;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Event-synchronized gem effects:
 *
 * - Uses both events and a periodic resync (every 20 ticks) for reliability.
 * - Strips managed effects when their gems are not equipped.
 * - Writes gem flags (STRING, "NAME:tier;...") to the player's PDC.
 *
 * Flags written:
 *   "LOWHP_DAMAGE"   -> Bloodstone
 *   "NIGHT_RESIST"   -> Moonstone
 *   "PROJ_REDUCE"    -> Aegis Crystal
 *   "LIFESTEAL"      -> Void Crystal
 *   "LOOT_BONUS"     -> Topaz
 *   "DMG_PCT"        -> Sapphire
 *   "DMG_FLAT"       -> Ruby
 */
public final class GemEffectsTicker implements Listener {

    private final TheosisPlugin plugin;
    /**
     * Player data key for the flags string. The key is removed whenever no flagged gem is
     * equipped.
     */
    private final NamespacedKey flagsKey;

    /**
     * Null before start and after stop.
     */
    private BukkitTask task;

    public GemEffectsTicker(TheosisPlugin plugin) {
        this.plugin = plugin;
        this.flagsKey = DataKeys.GEM_FLAGS;
    }

    public void start() {
        // Calling stop first means a repeated start never leaves two timers running or the
        // handlers registered twice.
        stop();
        // Periodic resync (1s)
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAll, 40L, 20L);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Also works when task is null, so it can be called before start.
     */
    public void stop() {
        if (task != null) task.cancel();
        task = null;

        // Cleanup potion effects & flags
        for (Player p : Bukkit.getOnlinePlayers()) {
            clearManagedEffects(p);
            p.getPersistentDataContainer().remove(flagsKey);
        }
        // Unregisters every handler of this listener, so events stop calling applyFor until start
        // is called again.
        HandlerList.unregisterAll(this);
    }

    /* =========================
       EVENT HOOKS
       ========================= */

    @EventHandler
    public void onHeld(PlayerItemHeldEvent e) {
        // The held-slot event fires before the slot changes, so the check runs on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> applyFor(e.getPlayer()));
    }

    /**
     * The swap event fires before the hands are exchanged, so the check waits one tick.
     */
    @EventHandler
    public void onSwap(PlayerSwapHandItemsEvent e) {
        Bukkit.getScheduler().runTask(plugin, () -> applyFor(e.getPlayer()));
    }

    /**
     * Runs immediately, inside the event. A change the event makes afterwards is picked up by a
     * later event or by the one-second resync.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        applyFor(e.getPlayer());
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        applyFor(e.getPlayer());
    }

    @EventHandler
    public void onPickup(PlayerAttemptPickupItemEvent e) {
        applyFor(e.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        applyFor(e.getPlayer());
    }

    /**
     * Only the effects are cleared here. The flags stay in the player's data, and onJoin rebuilds
     * them.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        clearManagedEffects(e.getPlayer());
    }

    /**
     * Deferred one tick because the click is handled before the slot contents change.
     */
    @EventHandler
    public void onInvClick(InventoryClickEvent e) {
        if (e.getWhoClicked() instanceof Player p) {
            Bukkit.getScheduler().runTask(plugin, () -> applyFor(p));
        }
    }

    @EventHandler
    public void onInvDrag(InventoryDragEvent e) {
        if (e.getWhoClicked() instanceof Player p) {
            Bukkit.getScheduler().runTask(plugin, () -> applyFor(p));
        }
    }

    /**
     * Also deferred one tick, so the check sees the inventory after any items moved when it
     * closed.
     */
    @EventHandler
    public void onInvClose(InventoryCloseEvent e) {
        if (e.getPlayer() instanceof Player p) {
            Bukkit.getScheduler().runTask(plugin, () -> applyFor(p));
        }
    }

    @EventHandler
    public void onItemBreak(PlayerItemBreakEvent e) {
        applyFor(e.getPlayer());
    }

    /* =========================
       CORE APPLY
       ========================= */

    private void tickAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            applyFor(p);
        }
    }

    private void applyFor(Player p) {
        // Spectators, and players who are no longer online, lose all managed effects and their
        // flags instead of being evaluated.
        if (!p.isOnline() || p.getGameMode() == GameMode.SPECTATOR) {
            clearManagedEffects(p);
            p.getPersistentDataContainer().remove(flagsKey);
            return;
        }

        PlayerInventory inv = p.getInventory();

        // Gather equipped gem tiers (main/off/armor)
        Map<GemType, Integer> equipped = new EnumMap<>(GemType.class);
        collect(equipped, inv.getItemInMainHand());
        collect(equipped, inv.getItemInOffHand());
        collect(equipped, inv.getHelmet());
        collect(equipped, inv.getChestplate());
        collect(equipped, inv.getLeggings());
        collect(equipped, inv.getBoots());

        // In-hand effects
        int ceMain = tierOnItem(inv.getItemInMainHand(), GemType.CUT_EMERALD);
        // Each grant lasts 40 ticks and is renewed every 20, which leaves overlap so the effect
        // never lapses between resyncs. The 40 also matches the limit removeIfPresent uses to
        // recognise its own effects.
        if (ceMain >= 0) {
            // Haste I while in hand
            p.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 40, 0, true, false, false));
        } else {
            removeIfPresent(p, PotionEffectType.HASTE);
        }

        // Aquamarine on armor: Dolphin's Grace in water, tier 2 adds level II and Water Breathing
        int bestArmorAq = bestTierOnArmor(p, GemType.AQUAMARINE);
        boolean inWater = isInWater(p);
        if (bestArmorAq >= 0 && inWater) {
            // Tier 2 gives amplifier 1, which is level II. Tiers 0 and 1 give level I.
            p.addPotionEffect(new PotionEffect(PotionEffectType.DOLPHINS_GRACE, 40, bestArmorAq == 2 ? 1 : 0, true, false, false));
            if (bestArmorAq == 2) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, 40, 0, true, false, false));
            } else {
                // Water Breathing is kept only at tier 2, so dropping to a lower tier removes it.
                removeIfPresent(p, PotionEffectType.WATER_BREATHING);
            }
        } else {
            removeIfPresent(p, PotionEffectType.DOLPHINS_GRACE);
            removeIfPresent(p, PotionEffectType.WATER_BREATHING);
        }

        // Write PDC flags
        String flags = buildFlags(equipped);
        // An empty string removes the key instead of storing "", so having no flags looks the same
        // as never having been evaluated.
        if (flags.isEmpty()) p.getPersistentDataContainer().remove(flagsKey);
        else p.getPersistentDataContainer().set(flagsKey, PersistentDataType.STRING, flags);
    }

    /* =========================
       HELPERS
       ========================= */

    private void collect(Map<GemType, Integer> acc, ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return;
        // Entries are merged with Math::max, so each gem keeps its highest tier seen so far across
        // items.
        for (Map.Entry<GemType, Integer> e : GemService.readGemsWithTier(stack).entrySet()) {
            acc.merge(e.getKey(), e.getValue(), Math::max);
        }
    }

    /**
     * Returns -1 when the item has no metadata or lacks the gem. Callers treat any value of 0 or
     * more as "present".
     */
    private int tierOnItem(ItemStack stack, GemType g) {
        if (stack == null || !stack.hasItemMeta()) return -1;
        int best = -1;
        for (Map.Entry<GemType, Integer> e : GemService.readGemsWithTier(stack).entrySet()) {
            if (e.getKey() == g && e.getValue() > best) best = e.getValue();
        }
        return best;
    }

    private int bestTierOnArmor(Player p, GemType g) {
        int best = -1;
        // A null armor slot gives -1 and never raises best.
        for (ItemStack s : p.getInventory().getArmorContents()) {
            int t = tierOnItem(s, g);
            if (t > best) best = t;
        }
        return best;
    }

    private boolean isInWater(Player p) {
        // The block check matches any material whose name contains "WATER". The player's own
        // isInWater check covers the remaining cases.
        return p.getLocation().getBlock().getType().name().contains("WATER") || p.isInWater();
    }

    /**
     * Only an effect this ticker gave is removed: ambient, without particles and at most 40 ticks
     * long. Potions and beacons show particles or are not ambient, so they stay.
     */
    private void removeIfPresent(Player p, PotionEffectType type) {
        PotionEffect current = p.getPotionEffect(type);
        if (current != null && current.isAmbient() && !current.hasParticles() && current.getDuration() <= 40) p.removePotionEffect(type);
    }

    /**
     * Removes these three types where this ticker gave them.
     */
    private void clearManagedEffects(Player p) {
        // Used on quit, on stop and for spectators. Effects from other sources survive because
        // removeIfPresent leaves them alone.
        removeIfPresent(p, PotionEffectType.HASTE);
        removeIfPresent(p, PotionEffectType.DOLPHINS_GRACE);
        removeIfPresent(p, PotionEffectType.WATER_BREATHING);
    }

    /**
     * Flags are written in this fixed order, joined by ';'. For example, Moonstone tier 1 with
     * Ruby tier 2 gives "NIGHT_RESIST:1;DMG_FLAT:2". Gem types not listed here add nothing.
     */
    private String buildFlags(Map<GemType, Integer> eq) {
        StringBuilder sb = new StringBuilder();
        appendFlag(sb, eq, GemType.BLOODSTONE, "LOWHP_DAMAGE");
        appendFlag(sb, eq, GemType.MOONSTONE, "NIGHT_RESIST");
        appendFlag(sb, eq, GemType.AEGIS_CRYSTAL, "PROJ_REDUCE");
        appendFlag(sb, eq, GemType.VOID_CRYSTAL, "LIFESTEAL");
        appendFlag(sb, eq, GemType.TOPAZ, "LOOT_BONUS");
        appendFlag(sb, eq, GemType.SAPPHIRE, "DMG_PCT");
        appendFlag(sb, eq, GemType.RUBY, "DMG_FLAT");
        return sb.toString();
    }

    private void appendFlag(StringBuilder sb, Map<GemType, Integer> eq, GemType g, String flag) {
        Integer t = eq.get(g);
        if (t != null) {
            // A separator goes before every pair except the first.
            if (sb.length() > 0) sb.append(';');
            sb.append(flag).append(':').append(t);
        }
    }
}
