/*
 * Turns a sneaking left or right click with a trident or spear that carries the voidpiercer perk
 * into a launched ender pearl, with particles, sounds and an action-bar message. Both click
 * handlers run the same config, game-mode, world and held-item checks and then call activate.
 * activate debounces, enforces the End-only rule and the cooldown, and records per-player
 * deadlines for void protection and pearl-damage cancelling before it launches the pearl. onDamage
 * and onPearlTeleport read those deadlines and cancel or scale damage while they are still in the
 * future. Every deadline is in epoch milliseconds, keyed by player UUID, and close clears all of
 * them.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class VoidpiercerRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:voidpiercer";
    private static final String LANG_COOLDOWN = "perks.theosis:voidpiercer.actionbar_cooldown";
    private static final String LANG_END_ONLY = "perks.theosis:voidpiercer.actionbar_end_only";
    private static final String LANG_DASH = "perks.theosis:voidpiercer.actionbar_dash";
    private static final String FALLBACK_COOLDOWN = "&5Voidpiercer &7CD: &f{seconds}s";
    private static final String FALLBACK_END_ONLY = "&cVoidpiercer only answers in the End.";
    private static final String FALLBACK_DASH = "&5Voidpiercer &7opened a path through the void.";

    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Cooldown deadlines in epoch milliseconds; onQuit does not remove them, so a cooldown
     * survives leaving and rejoining until close runs.
     */
    private final PerkDeadlines cooldownUntil = new PerkDeadlines();
    /**
     * Deadline until which VOID damage is cancelled or scaled by handleVoidDamage.
     */
    private final Map<UUID, Long> voidProtectionUntil = new ConcurrentHashMap<>();
    /**
     * Deadline until which fall and ender-pearl damage is cancelled; onPearlTeleport may reset it
     * to one second after the landing.
     */
    private final Map<UUID, Long> pearlDamageCancelUntil = new ConcurrentHashMap<>();
    /**
     * Short per-player lock so that repeated triggers within 150 ms, from either click handler,
     * count as one activation.
     */
    private final Map<UUID, Long> activationDebounceUntil = new ConcurrentHashMap<>();

    public VoidpiercerRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * Every toggle and the held-item check run before the event is cancelled, so swings that do
     * not qualify are left untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onSwing(PlayerAnimationEvent event) {
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;

        Player player = event.getPlayer();

        if (!player.isSneaking()) return;

        String path = "perks.registry.theosis:voidpiercer.settings.";
        if (!config.perks().getBoolean(path + "trigger_left_click", true)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:voidpiercer.enabled", true)) return;

        if (!this.isHoldingVoidpiercer(player)) return;

        event.setCancelled(true);
        activate(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // Only main-hand interactions count, so the off-hand event for a click is ignored.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!player.isSneaking()) return;

        Action action = event.getAction();
        boolean rightClick = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        if (!rightClick) return;

        String path = "perks.registry.theosis:voidpiercer.settings.";
        if (!config.perks().getBoolean(path + "trigger_right_click", true)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:voidpiercer.enabled", true)) return;

        if (!this.isHoldingVoidpiercer(player)) return;

        // Denying both results stops the click from also using the held trident or spear or the
        // clicked block.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        activate(player);
    }

    private void activate(Player player) {
        if (player == null) return;

        String path = "perks.registry.theosis:voidpiercer.settings.";
        long now = System.currentTimeMillis();
        UUID playerId = player.getUniqueId();
        // The debounce is stamped before the End and cooldown checks, so rejected presses also
        // refresh it and a second trigger within 150 ms returns without sending another message.
        long debounceUntil = activationDebounceUntil.getOrDefault(playerId, 0L);
        if (now < debounceUntil) return;
        activationDebounceUntil.put(playerId, now + 150L);

        // With end_only on, which is the default, any world whose environment is not THE_END gets
        // the end-only message and no cooldown is spent.
        if (config.perks().getBoolean(path + "end_only", true) && player.getWorld().getEnvironment() != World.Environment.THE_END) {
            sendActionBar(player, LANG_END_ONLY, FALLBACK_END_ONLY, Map.of());
            return;
        }

        long until = cooldownUntil.get(playerId);
        if (now < until) {
            // Remaining time is rounded up to whole seconds with a floor of 1: 1500 ms left gives
            // (1500 + 999) / 1000 = 2, and 1 ms left gives 1.
            long left = Math.max(1L, (until - now + 999L) / 1000L);
            sendActionBar(player, LANG_COOLDOWN, FALLBACK_COOLDOWN, Map.of("seconds", String.valueOf(left)));
            return;
        }

        // Negative config values clamp to 0; the cooldown is set before the pearl is launched, so
        // it stands even if launchVoidPearl returns without throwing.
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 45000L));
        cooldownUntil.put(playerId, now + cooldownMs);

        long protectMs = Math.max(0L, config.perks().getLong(path + "void_protection_ms", 5000L));
        voidProtectionUntil.put(playerId, now + protectMs);

        if (config.perks().getBoolean(path + "cancel_pearl_damage", true)) {
            // The window is at least 500 ms, even if configured lower.
            long pearlCancelMs = Math.max(500L, config.perks().getLong(path + "pearl_damage_cancel_ms", 2500L));
            pearlDamageCancelUntil.put(playerId, now + pearlCancelMs);
        }

        launchVoidPearl(player, path);

        if (config.perks().getBoolean(path + "particles", true)) {
            Location loc = player.getLocation().add(0.0, 1.0, 0.0);
            // Particle errors are swallowed inside spawnParticleSafe, so the sounds and the action
            // bar still follow.
            spawnParticleSafe(Particle.PORTAL, loc, 45, 0.35, 0.35, 0.35, 0.08);
            spawnParticleSafe(Particle.REVERSE_PORTAL, loc, 24, 0.25, 0.25, 0.25, 0.04);
        }
        if (config.perks().getBoolean(path + "play_sound", true)) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.75F, 0.85F);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_2, 0.65F, 1.35F);
        }

        sendActionBar(player, LANG_DASH, FALLBACK_DASH, Map.of());
    }

    private void launchVoidPearl(Player player, String path) {
        // Speed is at least 0.5; a configured 0.1 becomes 0.5.
        double velocity = Math.max(0.5D, config.perks().getDouble(path + "pearl_velocity", 3.5D));
        double upwardBonus = config.perks().getDouble(path + "pearl_upward_bonus", 0.05D);
        double maxYVelocity = config.perks().getDouble(path + "pearl_max_y_velocity", 1.35D);

        // Falls back to the body location's direction if the eye direction is effectively zero; if
        // both are, no pearl is thrown.
        Vector direction = player.getEyeLocation().getDirection().clone();
        if (direction.lengthSquared() <= 0.0001D) {
            direction = player.getLocation().getDirection().clone();
        }
        if (direction.lengthSquared() <= 0.0001D) return;
        direction.normalize().multiply(velocity);
        // The bonus is added after scaling and the result is capped: looking level at the defaults
        // gives Y = 0 + 0.05 = 0.05, while looking straight up gives 3.5 + 0.05 = 3.55, capped to
        // 1.35.
        direction.setY(Math.min(maxYVelocity, direction.getY() + upwardBonus));

        EnderPearl pearl = player.launchProjectile(EnderPearl.class);
        pearl.setShooter(player);
        pearl.setVelocity(direction);
        pearl.setGravity(true);

        // Clears any fall built up before the dash so it does not count on the landing.
        player.setFallDistance(0.0F);
    }

    /**
     * Skips cancelled teleports, so it only reacts to pearl teleports that were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPearlTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;
        long now = System.currentTimeMillis();
        long until = pearlDamageCancelUntil.getOrDefault(player.getUniqueId(), 0L);
        // Outside the window nothing changes; inside it, the window is reset to one second from
        // now, which can shorten or extend the time left but keeps the landing after the teleport
        // covered.
        if (now > until) return;
        player.setFallDistance(0.0F);
        pearlDamageCancelUntil.put(player.getUniqueId(), now + 1000L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();

        // VOID damage returns here whether or not protection is active, so it never reaches the
        // pearl-damage check below.
        if (event.getCause() == EntityDamageEvent.DamageCause.VOID) {
            long until = voidProtectionUntil.getOrDefault(id, 0L);
            if (now <= until) {
                handleVoidDamage(event, player);
            }
            return;
        }

        long pearlUntil = pearlDamageCancelUntil.getOrDefault(id, 0L);
        // Both conditions must hold: inside the window only FALL and ENDER_PEARL causes are
        // cancelled, and other damage passes through.
        if (now <= pearlUntil && shouldCancelPearlDamage(event)) {
            event.setCancelled(true);
            player.setFallDistance(0.0F);
        }
    }

    private void handleVoidDamage(EntityDamageEvent event, Player player) {
        String path = "perks.registry.theosis:voidpiercer.settings.";
        // The multiplier is clamped to 0..1; at the default 0 the event is cancelled, while 0.25
        // turns 8 damage into 2.
        double multiplier = Math.max(0.0D, Math.min(1.0D, config.perks().getDouble(path + "void_damage_multiplier", 0.0D)));
        if (multiplier <= 0.0D) {
            event.setCancelled(true);
        } else {
            event.setDamage(event.getDamage() * multiplier);
        }
        if (config.perks().getBoolean(path + "void_push_up", true)) {
            // Replaces only the vertical speed with 0.55 and keeps horizontal motion, lifting the
            // player while protection lasts.
            player.setVelocity(new Vector(player.getVelocity().getX(), 0.55D, player.getVelocity().getZ()));
        }
    }

    private boolean shouldCancelPearlDamage(EntityDamageEvent event) {
        if (event == null || event.getCause() == null) return false;
        // Matches the cause by its enum name, ignoring case, against ENDER_PEARL or FALL.
        String causeName = event.getCause().name();
        return causeName.equalsIgnoreCase("ENDER_PEARL") || causeName.equalsIgnoreCase("FALL");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the other three deadline maps; cooldowns stay.
        UUID id = event.getPlayer().getUniqueId();
        voidProtectionUntil.remove(id);
        pearlDamageCancelUntil.remove(id);
        activationDebounceUntil.remove(id);
    }

    private boolean isHoldingVoidpiercer(Player player) {
        if (player == null) return false;

        ItemStack item = player.getInventory().getItemInMainHand();
        // Only tridents and materials whose name ends in _SPEAR qualify, and they must carry the
        // perk at level 1 or higher.
        if (!isPolearm(item)) return false;

        int level = getPerkLevel(item);
        return level > 0;
    }

    private boolean isPolearm(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;

        Material type = item.getType();
        String name = type.name();

        return type == Material.TRIDENT
                || name.endsWith("_SPEAR");
    }

    /**
     * Takes the highest level among perk entries whose ID matches ignoring case, then clamps it to
     * 0..1: levels 3 and 2 give 1, and no match gives 0.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;

        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;

        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (!PERK_ID.equalsIgnoreCase(perk.perkId())) continue;

            max = Math.max(max, perk.level());
        }

        return Math.max(0, Math.min(1, max));
    }

    private boolean canUse(Player player) {
        if (player == null || !player.isOnline()) return false;

        GameMode gm = player.getGameMode();
        // Creative and spectator players never trigger the perk.
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();

        // A world is disabled by the config service check, the global list or the perk's own
        // blacklist; both list checks are exact, case-sensitive matches.
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry.theosis:voidpiercer.worlds_blacklist").contains(world);
    }

    private void spawnParticleSafe(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        if (location == null || location.getWorld() == null) return;
        // IllegalArgumentException from spawnParticle is ignored so that a failed particle does
        // not abort activate.
        try {
            location.getWorld().spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Uses the translation unless it is null, blank or contains a <missing: marker, in which case
     * the fallback is used; each placeholder replaces {key} before & codes become section signs.
     */
    private void sendActionBar(Player player, String key, String fallback, Map<String, String> placeholders) {
        if (player == null) return;

        String message = null;
        if (lang != null) {
            message = lang.tr(player, key);
            if (message != null && message.contains("<missing:")) {
                message = null;
            }
        }
        if (message == null || message.isBlank()) message = fallback;
        if (message == null || message.isBlank()) return;

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        ActionBarCompat.send(player, color(message));
    }

    private String color(String message) {
        return message == null ? null : message.replace('&', '\u00A7');
    }

    @Override
    public void close() {
        cooldownUntil.clear();
        voidProtectionUntil.clear();
        pearlDamageCancelUntil.clear();
        activationDebounceUntil.clear();
    }
}
