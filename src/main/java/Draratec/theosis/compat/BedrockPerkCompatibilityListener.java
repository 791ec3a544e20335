/*
 * Stands in for Java input gestures for players whom BedrockPlayerSupport reports as Bedrock. A
 * sneaking arm swing with a sneak-secondary perk becomes a synthetic main-hand right-click, and a
 * swing with a primary-swing perk becomes a synthetic left-click. Raising a perk shield becomes a
 * synthetic offhand right-click. Real interactions are timestamped per player, so a synthetic
 * event is skipped if a real one came within 175 ms (100 ms for swings). start must run to
 * schedule the per-tick shield poll, and close cancels it, clears all state and unregisters the
 * listener.
 */
package draratec.theosis.compat;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class BedrockPerkCompatibilityListener implements Listener, AutoCloseable {
    
    /**
     * Perk ids on items are trimmed and lowercased before lookup, so entries in these sets must be
     * lowercase.
     */
    private static final Set<String> SNEAK_SECONDARY_PERKS =
            Set.of(
                    "theosis:beacon_point",
                    "theosis:martial_whirlwind",
                    "theosis:storm_javelin",
                    "theosis:void_tether",
                    "theosis:warsteed",
                    "theosis:voidpiercer");

    private static final Set<String> PRIMARY_SWING_PERKS =
            Set.of("theosis:gale_force");

    private static final Set<String> SHIELD_USE_PERKS =
            Set.of("theosis:shield_bash", "theosis:ward_aura");

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Last seen isBlocking value per player, so the shield poll reacts only when blocking starts.
     */
    private final Map<UUID, Boolean> blockingState = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastRealMainUse = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastRealMainSwing = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastRealOffhandUse = new ConcurrentHashMap<>();
    /**
     * Players whose synthetic event is being fired; it blocks nested dispatch and keeps
     * rememberNativeUse from recording synthetic clicks as real ones.
     */
    private final Set<UUID> dispatchingSynthetic = ConcurrentHashMap.newKeySet();
    private ScheduledTask shieldTask;
    private int tickCounter;

    public BedrockPerkCompatibilityListener(
            PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        if (!enabled()) {
            return;
        }
        // Only scheduled if enabled when start runs; tickShields checks the setting again each
        // tick, so disabling it later stops the work without cancelling the timer.
        shieldTask = TheosisScheduler.globalTimer(perksModule.plugin(), this::tickShields, 1L, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Drops any cached Bedrock result so the joining player is detected afresh.
        BedrockPlayerSupport.invalidate(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        blockingState.remove(id);
        lastRealMainUse.remove(id);
        lastRealMainSwing.remove(id);
        lastRealOffhandUse.remove(id);
        dispatchingSynthetic.remove(id);
        BedrockPlayerSupport.invalidate(event.getPlayer());
    }

    /**
     * Cancelled events are still recorded, since a real click should suppress a synthetic one even
     * if another handler cancelled it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void rememberNativeUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        if (dispatchingSynthetic.contains(id) || !BedrockPlayerSupport.isBedrock(player)) {
            return;
        }

        Action action = event.getAction();
        long now = System.currentTimeMillis();
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            if (event.getHand() == EquipmentSlot.OFF_HAND) {
                lastRealOffhandUse.put(id, now);
                return;
            }

            // Events with any hand other than main or offhand are ignored.
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }

            // A main-hand right-click is recorded even when the feature is disabled; only the
            // shield dispatch below depends on enabled.
            lastRealMainUse.put(id, now);
            ItemStack offhand = player.getInventory().getItemInOffHand();
            if (enabled()
                    && offhand != null
                    && offhand.getType() == Material.SHIELD
                    && containsAnyPerk(offhand, SHIELD_USE_PERKS)) {
                // Marking offhand use here makes the shield poll's rising edge, seen shortly after
                // this click, fall inside the 175 ms window, so the shield fires once and not
                // twice.
                lastRealOffhandUse.put(id, now);
                dispatchSyntheticUse(player, EquipmentSlot.OFF_HAND, offhand, Action.RIGHT_CLICK_AIR);
            }
            return;
        }

        if ((action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK)
                && event.getHand() == EquipmentSlot.HAND) {
            lastRealMainSwing.put(id, now);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedrockSwing(PlayerAnimationEvent event) {
        if (!enabled() || event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
            return;
        }

        Player player = event.getPlayer();
        if (!BedrockPlayerSupport.isBedrock(player)) {
            return;
        }

        ItemStack main = player.getInventory().getItemInMainHand();
        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();

        // The sneak case is checked first and returns, so an item holding both kinds of perk never
        // gets a left-click from a sneaking swing.
        boolean secondaryPerkMatch = player.isSneaking() && containsAnyPerk(main, SNEAK_SECONDARY_PERKS);
        if (secondaryPerkMatch) {
            // Example: a real right-click at 1000 ms and a swing at 1100 ms give 100 < 175, so the
            // swing is dropped as a duplicate of the real click.
            if (now - lastRealMainUse.getOrDefault(id, 0L) < 175L) {
                return;
            }
            // Synthetic uses also update the timestamp, so rapid swings produce at most one
            // synthetic right-click per 175 ms.
            lastRealMainUse.put(id, now);
            dispatchSyntheticUse(player, EquipmentSlot.HAND, main, Action.RIGHT_CLICK_AIR);
            return;
        }

        if (!containsAnyPerk(main, PRIMARY_SWING_PERKS)) {
            return;
        }

        // Same throttle for left-clicks: a real swing recorded less than 100 ms ago suppresses the
        // synthetic one.
        if (now - lastRealMainSwing.getOrDefault(id, 0L) < 100L) {
            return;
        }
        lastRealMainSwing.put(id, now);
        dispatchSyntheticUse(player, EquipmentSlot.HAND, main, Action.LEFT_CLICK_AIR);
    }

    private void tickShields() {
        if (!enabled()) {
            return;
        }

        tickCounter++;
        long now = System.currentTimeMillis();
        // Glow particles are drawn on every fifth tick only (counter 5, 10, 15, ...), while the
        // shield check runs every tick.
        boolean showGlow = tickCounter % 5 == 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // One timestamp is shared by all players this tick, and each player's work is queued
            // through TheosisScheduler.entity rather than run on the global timer.
            TheosisScheduler.entity(perksModule.plugin(), player, () -> tickShield(player, now, showGlow));
        }
    }

    private void tickShield(Player player, long now, boolean showGlow) {
        if (!BedrockPlayerSupport.isBedrock(player)) {
            return;
        }

        if (showGlow) {
            showBedrockGlowFallback(player);
        }

        UUID id = player.getUniqueId();
        boolean blocking = player.isBlocking();
        boolean wasBlocking = blockingState.getOrDefault(id, false);
        // The new state is stored before any early return, so a shield held up across many ticks
        // triggers only on the first tick it is raised.
        blockingState.put(id, blocking);
        if (!blocking || wasBlocking) {
            return;
        }

        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (offhand == null || offhand.getType() != Material.SHIELD) {
            return;
        }
        if (!containsAnyPerk(offhand, SHIELD_USE_PERKS)) {
            return;
        }

        // Example: a real offhand click at 1000 ms and blocking first seen at 1050 ms give 50 <
        // 175, so no extra synthetic use is sent.
        if (now - lastRealOffhandUse.getOrDefault(id, 0L) < 175L) {
            return;
        }
        lastRealOffhandUse.put(id, now);
        dispatchSyntheticUse(player, EquipmentSlot.OFF_HAND, offhand, Action.RIGHT_CLICK_AIR);
    }

    private void showBedrockGlowFallback(Player viewer) {
        // Defaults to on when the setting is absent.
        if (!config.perks().getBoolean("perks.geyser_compatibility.bedrock_glow_particles", true)) {
            return;
        }

        // The box extends 48 blocks horizontally and 32 vertically; only owned, glowing living
        // entities other than the viewer get particles.
        for (Entity entity : viewer.getNearbyEntities(48.0D, 32.0D, 48.0D)) {
            if (!TheosisRegionOwnership.isOwned(entity) || !(entity instanceof LivingEntity living)) {
                continue;
            }
            if (!entity.isGlowing() || entity.equals(viewer)) {
                continue;
            }
            // Puts the particles at 65% of the entity's height, clamped to 0.5..2.0 blocks: height
            // 1.8 gives 1.17, 0.5 gives 0.325 raised to 0.5, and 4.0 gives 2.6 cut to 2.0.
            double height = Math.max(0.5D, Math.min(2.0D, living.getHeight() * 0.65D));
            // Sent to this viewer only, two particles per entity, with no extra speed.
            viewer.spawnParticle(
                    Particle.END_ROD,
                    living.getLocation().add(0.0D, height, 0.0D),
                    2,
                    0.22D,
                    0.35D,
                    0.22D,
                    0.0D);
        }
    }

    private void dispatchSyntheticUse(Player player, EquipmentSlot hand, ItemStack item, Action action) {
        UUID id = player.getUniqueId();
        // add returns false if a dispatch for this player is already running, so a handler that
        // triggers another synthetic use cannot recurse.
        if (!dispatchingSynthetic.add(id)) {
            return;
        }
        try {
            PlayerInteractEvent synthetic =
                    new PlayerInteractEvent(player, action, item, null, BlockFace.SELF, hand);
            Bukkit.getPluginManager().callEvent(synthetic);
        } finally {
            dispatchingSynthetic.remove(id);
        }
    }

    private boolean containsAnyPerk(ItemStack item, Set<String> ids) {
        // Null and air items never carry perks, so itemService is not asked about them.
        if (item == null || item.getType().isAir()) {
            return false;
        }
        List<PerkInstance> perks = itemService.getPerks(item);
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) {
                continue;
            }
            if (ids.contains(perk.perkId().trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private boolean enabled() {
        // Read on every call, so changes to the setting apply to events at once.
        return config.perks().getBoolean("perks.geyser_compatibility.enabled", true);
    }

    @Override
    public void close() {
        if (shieldTask != null) {
            shieldTask.cancel();
            shieldTask = null;
        }
        blockingState.clear();
        lastRealMainUse.clear();
        lastRealMainSwing.clear();
        lastRealOffhandUse.clear();
        dispatchingSynthetic.clear();
        // Also empties the shared Bedrock detection cache, not just this listener's maps.
        BedrockPlayerSupport.clear();
        // Unregisters every handler this listener registered, so events stop reaching it after
        // close.
        HandlerList.unregisterAll(this);
    }
}
