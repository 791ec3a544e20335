/*
 * Lets a sneaking player right-click with a trident or spear carrying the warsteed perk to summon
 * a tamed, saddled skeleton horse. The player is mounted on it for a limited time and gets a melee
 * damage bonus while riding. onUse checks the gates and a per-player cooldown, spawns and
 * registers the horse, and schedules its removal. Other handlers boost damage while riding, strip
 * drops on death, block the horse's inventory and dismiss it on quit. Three maps are kept in step
 * (player to horse, horse to owner, horse id to entity), and removeHorse clears all of them
 * together.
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
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class WarsteedRuntimeListener implements Listener, AutoCloseable {

    /**
     * The perk id is used both to build config paths and to match item perks case-insensitively.
     */
    private static final String PERK_ID = "theosis:warsteed";
    private static final String LANG_COOLDOWN = "perks.theosis:warsteed.actionbar_cooldown";
    private static final String LANG_ENTITY_NAME = "perks.theosis:warsteed.entity_name";
    /**
     * These fallbacks are used when no LangService is given or the key has no usable translation;
     * & codes are converted to section-sign colours before sending.
     */
    private static final String FALLBACK_COOLDOWN = "&cWarsteed &7CD: &f{seconds}s";
    private static final String FALLBACK_ENTITY_NAME = "&bWarsteed";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;
    /**
     * Holds per-player cooldown end times in epoch milliseconds. They are written when a horse is
     * summoned and compared against the current time on the next use.
     */
    private final PerkDeadlines cooldownUntil = new PerkDeadlines();
    /**
     * Each player has at most one live warsteed, because a new summon dismisses the previous one
     * first.
     */
    private final Map<UUID, UUID> horseByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> ownerByHorse = new ConcurrentHashMap<>();
    /**
     * Keeps the spawned entity so it can be removed later without looking it up by id.
     */
    private final Map<UUID, AbstractHorse> horseRefs = new ConcurrentHashMap<>();

    /**
     * Without a LangService, every message uses the built-in English fallback text.
     */
    public WarsteedRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this(perksModule, config, itemService, null);
    }

    public WarsteedRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * Runs at HIGHEST priority with ignoreCancelled false, so the summon still works when an
     * earlier handler or the server has already marked the interaction cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Requires the main hand, sneaking and a right click; left clicks and off-hand events are
        // ignored.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!player.isSneaking()) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isPolearm(item)) return;

        // Any positive level triggers the summon; the level value itself does not change duration,
        // speed or damage.
        int level = getPerkLevel(item);
        if (level <= 0) return;

        long now = System.currentTimeMillis();
        long until = cooldownUntil.get(player.getUniqueId());
        if (now < until) {
            if (config.perks().getBoolean("perks.registry." + PERK_ID + ".settings.show_cooldown_message", true)) {
                // Remaining time is rounded up to whole seconds: 1500 ms left shows 2s, and 1 ms
                // left shows 1s.
                long left = Math.max(1L, (until - now + 999L) / 1000L);
                sendActionBar(player, LANG_COOLDOWN, FALLBACK_COOLDOWN, Map.of("seconds", String.valueOf(left)));
            }
            return;
        }

        // Cancelling happens only after the cooldown check. A player on cooldown still gets the
        // weapon's normal right-click use, while a successful summon suppresses it.
        event.setCancelled(true);

        String path = "perks.registry." + PERK_ID + ".settings.";
        // Config bounds: the cooldown is at least 0 ms, the duration at least 20 ticks, and the
        // speed multiplier at least 1.0, so the horse is never slower than its base.
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 40000L));
        long durationTicks = Math.max(20L, config.perks().getLong(path + "duration_ticks", 200L));
        double speedMultiplier = Math.max(1.0, config.perks().getDouble(path + "speed_multiplier", 1.3));
        boolean particles = config.perks().getBoolean(path + "particles", true);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);

        // The cooldown starts at summon time, not when the ride ends. With the defaults (40000 ms
        // cooldown, 200-tick ride), the next summon is possible 40 s after this one.
        cooldownUntil.put(player.getUniqueId(), now + cooldownMs);
        // Dismisses any earlier warsteed before the new one is registered, which matters when
        // cooldown_ms is 0.
        removeHorse(player.getUniqueId());

        // The consumer configures the horse before it is added to the world, so it appears already
        // tamed, saddled and speed-boosted.
        SkeletonHorse horse = player.getWorld().spawn(player.getLocation(), SkeletonHorse.class, spawned -> {
            spawned.setTamed(true);
            spawned.setOwner(player);
            spawned.setAdult();
            spawned.setGlowing(true);
            // It is neither despawned by distance nor saved with its chunk.
            spawned.setRemoveWhenFarAway(false);
            spawned.setPersistent(false);
            String entityName = translated(player, LANG_ENTITY_NAME, FALLBACK_ENTITY_NAME);
            if (entityName != null && !entityName.isBlank()) {
                spawned.setCustomName(entityName);
            }
            spawned.setCustomNameVisible(false);
            try {
                spawned.getInventory().setSaddle(new ItemStack(Material.SADDLE));
            } catch (Throwable ignored) {
            }
            // The speed attribute is multiplied once from its base value: a base of 0.2 with the
            // default 1.3 becomes 0.26.
            if (spawned.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED) != null) {
                double base = spawned.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED).getBaseValue();
                spawned.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED).setBaseValue(base * speedMultiplier);
            }
        });

        // All three maps are filled only after spawn returns; from here on the other handlers
        // recognise this horse.
        horseByPlayer.put(player.getUniqueId(), horse.getUniqueId());
        ownerByHorse.put(horse.getUniqueId(), player.getUniqueId());
        horseRefs.put(horse.getUniqueId(), horse);

        if (playSound) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_SKELETON_HORSE_AMBIENT, 0.9f, 1.15f);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 0.55f, 1.65f);
        }
        if (particles) {
            player.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, horse.getLocation().add(0, 1.0, 0), 32, 0.55, 0.45, 0.55, 0.03);
        }

        // The player is mounted right away, after the sound and particle effects have been played.
        horse.addPassenger(player);

        UUID playerId = player.getUniqueId();
        // The removal task runs on the horse's scheduler after durationTicks. It first checks that
        // this horse is still the player's current one, so an older timer cannot dismiss a newer
        // summon: if horse A was replaced by B, A's timer sees B's id and returns.
        TheosisScheduler.entityLater(perksModule.plugin(), horse, () -> {
            UUID currentHorseId = horseByPlayer.get(playerId);
            if (currentHorseId == null || !currentHorseId.equals(horse.getUniqueId())) {
                return;
            }
            removeHorse(playerId);
        }, durationTicks);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMountedDamage(EntityDamageByEntityEvent event) {
        // Only direct melee hits by the player count. A thrown trident has the projectile as
        // damager and gets no bonus.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!isMountedOnOwnWarsteed(player)) return;

        // The bonus multiplier is at least 1.0: 10 damage with the default 1.2 becomes 12.
        double multiplier = Math.max(1.0, config.perks().getDouble("perks.registry." + PERK_ID + ".settings.melee_damage_multiplier", 1.2));
        event.setDamage(event.getDamage() * multiplier);
    }

    @EventHandler
    public void onHorseDeath(EntityDeathEvent event) {
        Entity entity = event.getEntity();
        // Runs for every entity death, and removal from ownerByHorse is what identifies a
        // warsteed. Only then is the owner mapping dropped and the loot, including the saddle,
        // cleared.
        UUID owner = ownerByHorse.remove(entity.getUniqueId());
        horseRefs.remove(entity.getUniqueId());
        if (owner != null) {
            horseByPlayer.remove(owner);
            event.getDrops().clear();
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dismisses the player's horse on logout so it is not left in the world.
        removeHorse(event.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onHorseInventoryOpen(InventoryOpenEvent event) {
        // The summoned saddle stays on the warsteed; its inventory cannot be opened.
        if (event.getInventory().getHolder() instanceof AbstractHorse horse
                && ownerByHorse.containsKey(horse.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns true only when the player's current vehicle is exactly the horse recorded for them;
     * riding another player's warsteed or any other mount gives no bonus.
     */
    private boolean isMountedOnOwnWarsteed(Player player) {
        if (player == null) return false;
        Entity vehicle = player.getVehicle();
        if (vehicle == null) return false;
        UUID expectedHorse = horseByPlayer.get(player.getUniqueId());
        if (expectedHorse == null) return false;
        return vehicle.getUniqueId().equals(expectedHorse);
    }

    private void removeHorse(UUID playerId) {
        // Map entries are removed immediately on the calling thread, while passenger ejection and
        // entity removal run on the entity's scheduler. If no entity reference is held, only the
        // mappings are cleared.
        UUID horseId = horseByPlayer.remove(playerId);
        if (horseId == null) return;
        ownerByHorse.remove(horseId);
        Entity entity = horseRefs.remove(horseId);
        if (entity == null) return;
        TheosisScheduler.entity(perksModule.plugin(), entity, () -> {
            if (entity instanceof AbstractHorse horse) {
                for (Entity passenger : horse.getPassengers()) {
                    horse.removePassenger(passenger);
                }
            }
            entity.remove();
        });
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * A world counts as disabled if the config service reports it, if it is in the global
     * perks.disabled_worlds list, or if it is in this perk's own blacklist. The two list checks
     * compare names exactly, including case.
     */
    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    private boolean isPolearm(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        Material type = item.getType();
        String name = type.name();
        // Matches the trident and every material whose enum name ends in _SPEAR, so spear types
        // present in the running API are picked up without naming them.
        return type == Material.TRIDENT || name.endsWith("_SPEAR");
    }

    /**
     * Returns the highest level among matching perk entries, skipping null entries and null ids; 0
     * means the item lacks the perk.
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
        return max;
    }

    private void sendActionBar(Player player, String key, String fallback, Map<String, String> placeholders) {
        String message = translated(player, key, fallback);
        if (message == null || message.isBlank()) return;
        // Each {name} placeholder is replaced literally, for example {seconds} with "12".
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        ActionBarCompat.send(player, message);
    }

    private String translated(Player player, String key, String fallback) {
        String message = null;
        if (lang != null && player != null) {
            message = lang.tr(player, key);
            // A translation containing the "<missing:" marker is treated as absent, so the
            // fallback is used instead.
            if (message != null && message.contains("<missing:")) {
                message = null;
            }
        }
        if (message == null || message.isBlank()) {
            message = fallback;
        }
        if (message == null) return null;
        return color(message);
    }

    private String color(String message) {
        // Converts & colour codes to the section sign, so "&cWarsteed" is shown in red.
        return message == null ? null : message.replace('&', '§');
    }

    @Override
    public void close() {
        // Iterates a copy of the keys because removeHorse deletes entries from horseByPlayer; each
        // horse's removal is still scheduled on its entity scheduler.
        for (UUID playerId : List.copyOf(horseByPlayer.keySet())) {
            removeHorse(playerId);
        }
        // The maps are cleared afterwards to drop any entry left without a matching player key.
        cooldownUntil.clear();
        horseByPlayer.clear();
        ownerByHorse.clear();
        horseRefs.clear();
    }
}
