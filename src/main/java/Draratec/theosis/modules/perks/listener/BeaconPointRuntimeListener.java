/*
 * Lets a player holding a trident or spear that carries the beacon point perk save their position
 * with a sneaking right-click, then return to it with a second sneaking right-click before the
 * saved point expires. A click must pass game mode, world, enabled-flag, item and level checks. It
 * is then checked against the recent-combat lock and the cooldown. Finally it either teleports the
 * player back to a live mark, which starts the cooldown, or saves a new mark. Damage events
 * refresh a per-player combat deadline that the click handler reads. All three per-player stores
 * are keyed by UUID, and close empties them.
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
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class BeaconPointRuntimeListener implements Listener, AutoCloseable {

    /**
     * Serves both as the config registry key and as the id matched case-insensitively against the
     * perks stored on the item.
     */
    private static final String PERK_ID = "theosis:beacon_point";

    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Millisecond deadline per player. It is written only after a successful return, so saving a
     * mark never starts the cooldown.
     */
    private final PerkDeadlines cooldownUntil = new PerkDeadlines();
    /**
     * Written by onCombat on every qualifying hit and compared against the current time in onUse.
     */
    private final PerkDeadlines recentCombatUntil = new PerkDeadlines();
    /**
     * Holds at most one saved point per player. It is removed on return, on a world mismatch, when
     * found expired, and on quit.
     */
    private final Map<UUID, BeaconMark> marks = new ConcurrentHashMap<>();

    /**
     * Each key pairs with the FALLBACK text of the same suffix, which sendActionBar uses when the
     * translation is absent, blank or marked missing.
     */
    private static final String LANG_COOLDOWN = "perks.theosis:beacon_point.actionbar_cooldown";
    private static final String LANG_SET = "perks.theosis:beacon_point.actionbar_set";
    private static final String LANG_RETURNED = "perks.theosis:beacon_point.actionbar_returned";
    private static final String LANG_EXPIRED = "perks.theosis:beacon_point.actionbar_expired";
    private static final String LANG_WORLD = "perks.theosis:beacon_point.actionbar_wrong_world";
    private static final String LANG_COMBAT = "perks.theosis:beacon_point.actionbar_combat_blocked";

    private static final String FALLBACK_COOLDOWN = "&dBeacon Point &7CD: &f{seconds}s";
    private static final String FALLBACK_SET = "&dBeacon Point &7saved for &f{seconds}s&7.";
    private static final String FALLBACK_RETURNED = "&dBeacon Point &7returned you to the saved point.";
    private static final String FALLBACK_EXPIRED = "&cBeacon Point expired.";
    private static final String FALLBACK_WORLD = "&cBeacon Point cannot return between worlds.";
    private static final String FALLBACK_COMBAT = "&cYou cannot use Beacon Point while in combat.";

    public BeaconPointRuntimeListener(
            PerksModule perksModule,
            ConfigService config,
            TheosisItemService itemService,
            LangService lang
    ) {
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * With ignoreCancelled false this still runs for interactions that earlier handlers already
     * cancelled. Once the perk applies it cancels the event itself.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();

        // The off hand fires its own interact event, so only the main-hand event is accepted and
        // one click acts once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!player.isSneaking()) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isPolearm(item)) return;

        int level = getPerkLevel(item);
        // getPerkLevel clamps to 0..2, so 0 here means the item has no matching perk.
        if (level <= 0) return;

        // Denying both the clicked block and the held item keeps the trident or spear's normal
        // right-click use, and any block use, from happening together with the perk.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        String path = "perks.registry." + PERK_ID + ".settings.";
        long now = System.currentTimeMillis();

        // This runs before the cooldown check, so a player who is both in combat and on cooldown
        // sees the combat message.
        if (config.perks().getBoolean(path + "prevent_use_in_recent_combat", true)) {
            if (now < recentCombatUntil.get(player.getUniqueId())) {
                sendActionBar(player, LANG_COMBAT, FALLBACK_COMBAT, Map.of());
                return;
            }
        }

        long until = cooldownUntil.get(player.getUniqueId());
        if (now < until) {
            // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500+999)/1000 =
            // 2, and 1 ms left gives 1. Zero is never shown.
            long left = Math.max(1L, (until - now + 999L) / 1000L);
            sendActionBar(player, LANG_COOLDOWN, FALLBACK_COOLDOWN, Map.of("seconds", String.valueOf(left)));
            return;
        }

        BeaconMark mark = marks.get(player.getUniqueId());

        // A mark is still usable at exactly its expiresAt millisecond.
        if (mark != null && now <= mark.expiresAt()) {
            Location target = mark.location().clone();

            World targetWorld = target.getWorld();
            // A mark in another world, or one whose world is no longer loaded, is discarded, so
            // the player must save a new point.
            if (targetWorld == null || !targetWorld.getUID().equals(player.getWorld().getUID())) {
                marks.remove(player.getUniqueId());
                sendActionBar(player, LANG_WORLD, FALLBACK_WORLD, Map.of());
                return;
            }

            // Only the position is restored. The player keeps the direction they are currently
            // facing.
            target.setYaw(player.getLocation().getYaw());
            target.setPitch(player.getLocation().getPitch());

            TheosisTeleport.teleport(player, target);
            // One return uses up the mark.
            marks.remove(player.getUniqueId());

            // Checks a level-specific key such as cooldown_ms_level_2 first, then cooldown_ms,
            // then 90000. A negative value becomes no cooldown.
            long cooldownMs = Math.max(0L, levelLong(path, "cooldown_ms", level, 90_000L));
            cooldownUntil.put(player.getUniqueId(), now + cooldownMs);

            if (config.perks().getBoolean(path + "play_sound", true)) {
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.75f, 1.25f);
            }

            sendActionBar(player, LANG_RETURNED, FALLBACK_RETURNED, Map.of());
            return;
        }

        // An expired mark is reported and removed, then execution falls through so the same click
        // saves a fresh mark.
        if (mark != null) {
            marks.remove(player.getUniqueId());
            sendActionBar(player, LANG_EXPIRED, FALLBACK_EXPIRED, Map.of());
        }

        long durationMs = levelLong(path, "mark_duration_ms", level, 45_000L);
        // The lifetime has a floor of 5 s. For example, a configured 3000 becomes 5000, and the
        // message shows 5s.
        durationMs = Math.max(5_000L, durationMs);

        marks.put(player.getUniqueId(), new BeaconMark(player.getLocation().clone(), now + durationMs));

        if (config.perks().getBoolean(path + "play_sound", true)) {
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.65f, 1.45f);
        }

        sendActionBar(
                player,
                LANG_SET,
                FALLBACK_SET,
                Map.of("seconds", String.valueOf(Math.max(1L, durationMs / 1000L)))
        );
    }

    /**
     * MONITOR with ignoreCancelled true means only damage that actually went through counts as
     * combat.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombat(EntityDamageByEntityEvent event) {
        String path = "perks.registry." + PERK_ID + ".settings.";
        if (!config.perks().getBoolean(path + "prevent_use_in_recent_combat", true)) return;

        boolean playersOnly = config.perks().getBoolean(path + "recent_combat_players_only", false);
        // Converts seconds to milliseconds with a floor of one second. The default 10 gives 10000
        // ms, and 0 or a negative value gives 1000.
        long ms = Math.max(1_000L, config.perks().getLong(path + "recent_combat_seconds", 10L) * 1000L);
        long until = System.currentTimeMillis() + ms;

        // With playersOnly set, only player-versus-player hits tag either side. Otherwise any hit
        // tags a player victim or player attacker. A projectile's damager is the projectile
        // entity, so shots do not tag the shooter here.
        if (event.getEntity() instanceof Player victim) {
            if (!playersOnly || event.getDamager() instanceof Player) {
                recentCombatUntil.put(victim.getUniqueId(), until);
            }
        }

        if (event.getDamager() instanceof Player attacker) {
            if (!playersOnly || event.getEntity() instanceof Player) {
                recentCombatUntil.put(attacker.getUniqueId(), until);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the mark is dropped. Cooldown and combat deadlines stay, so unexpired ones still
        // apply after rejoining.
        UUID id = event.getPlayer().getUniqueId();
        marks.remove(id);
    }

    /**
     * Matches the trident, plus any material whose enum name ends in _SPEAR, without naming those
     * materials directly.
     */
    private boolean isPolearm(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        Material type = item.getType();
        String name = type.name();
        return type == Material.TRIDENT || name.endsWith("_SPEAR");
    }

    /**
     * Returns the highest level among matching perk entries, clamped to 0..2. For example, entries
     * at levels 1 and 3 give 2.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;

        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;

        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;

            if (PERK_ID.equalsIgnoreCase(perk.perkId())) {
                max = Math.max(max, perk.level());
            }
        }

        return Math.max(0, Math.min(2, max));
    }

    /**
     * Looks up the key with a _level_N suffix first and falls back to the plain key, then to the
     * given default.
     */
    private long levelLong(String path, String key, int level, long fallback) {
        return config.perks().getLong(path + key + "_level_" + level,
                config.perks().getLong(path + key, fallback));
    }

    /**
     * Creative and spectator players cannot trigger the perk.
     */
    private boolean canUse(Player player) {
        if (player == null || !player.isOnline()) return false;
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Any one of three sources disables the perk: the ConfigService check, the global
     * perks.disabled_worlds list, and this perk's own worlds_blacklist.
     */
    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    /**
     * A translation containing the "<missing:" marker is treated as absent. Placeholders are
     * replaced as literal {name} text after the fallback is chosen.
     */
    private void sendActionBar(Player player, String key, String fallback, Map<String, String> placeholders) {
        if (player == null) return;

        String message = null;
        if (lang != null) {
            message = lang.tr(player, key);
            if (message != null && message.contains("<missing:")) message = null;
        }

        if (message == null || message.isBlank()) {
            message = fallback;
        }

        if (message == null || message.isBlank()) return;

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        ActionBarCompat.send(player, color(message));
    }

    private String color(String message) {
        // Turns every & into the section sign used by legacy colour codes, including any & meant
        // as plain text.
        return message == null ? null : message.replace('&', '§');
    }

    @Override
    public void close() {
        cooldownUntil.clear();
        recentCombatUntil.clear();
        marks.clear();
    }

    /**
     * expiresAt is an epoch-millisecond deadline. The location is a clone taken when the mark is
     * saved.
     */
    private record BeaconMark(Location location, long expiresAt) {}
}
