/*
 * Lets a player in survival or adventure mode sneak and right-click with a trident or spear that
 * carries the storm javelin perk to call down a burst of lightning strikes around themselves.
 * onUse checks the world and config gates, finds the perk level on the held item and cancels the
 * interaction. It then checks a per-player cooldown, resolves level-specific settings and passes
 * them to castLightningStorm. castLightningStorm aims strikes at the nearest valid targets first
 * and fills any remaining strikes with random points, and each strikeOnce call shares one set of
 * already-damaged UUIDs. close clears the cooldown state.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.NearbyEntityUtil;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Runtime for Storm Javelin.
 */
public final class StormJavelinRuntimeListener implements Listener, AutoCloseable {

    private static final String PERK_ID = "theosis:storm_javelin";
    private static final String LANG_COOLDOWN = "perks.theosis:storm_javelin.actionbar_cooldown";
    /**
     * Used when no LangService was supplied, or when the translation is blank or reported as
     * missing; {seconds} is filled in by sendActionBar.
     */
    private static final String FALLBACK_COOLDOWN = "&bStorm Javelin &7CD: &f{seconds}s";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Maps each player's UUID to the wall-clock time in milliseconds until which a new cast is
     * refused. Entries are only overwritten by later casts and are removed only by close.
     */
    private final Map<UUID, Long> cooldownUntil = new ConcurrentHashMap<>();

    public StormJavelinRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        // Without a LangService, cooldown messages always use FALLBACK_COOLDOWN.
        this(perksModule, config, itemService, null);
    }

    public StormJavelinRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService,
                                       LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * ignoreCancelled is false, so the handler still runs when the event has already been marked
     * cancelled before it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Only the main-hand event is handled, so one click cannot fire twice through the off-hand
        // event as well.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!player.isSneaking()) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;

        String basePath = "perks.registry.theosis:storm_javelin.";
        if (!config.perks().getBoolean(basePath + "enabled", true)) return;

        ItemStack item = player.getInventory().getItemInMainHand();
        if (!isPolearm(item)) return;

        int level = getPerkLevel(item);
        if (level <= 0) return;

        // The interaction is cancelled before the cooldown check, so the trident throw and any
        // block use stay blocked even while the perk is on cooldown.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        long now = System.currentTimeMillis();
        long until = cooldownUntil.getOrDefault(player.getUniqueId(), 0L);
        if (now < until) {
            if (config.perks().getBoolean(basePath + "settings.show_cooldown_message", true)) {
                // Rounds the remaining time up to whole seconds, e.g. 1500 ms left gives (1500 +
                // 999) / 1000 = 2, and 1 ms left gives 1.
                long left = Math.max(1, (until - now + 999L) / 1000L);
                sendActionBar(player, LANG_COOLDOWN, FALLBACK_COOLDOWN, Map.of("seconds", String.valueOf(left)));
            }
            return;
        }

        String settings = basePath + "settings.";
        // The level key cooldown_ms_level_N wins over cooldown_ms, which wins over 30000. The
        // result is never below minimum_cooldown_ms (default 750), so a config value of 0 still
        // gives 750 ms.
        long cooldownMs = Math.max(config.perks().getLong(settings + "minimum_cooldown_ms", 750L),
                levelLong(settings, "cooldown_ms", level, 30_000L));

        double areaRadius = levelDouble(settings, "range", level, 10.0D);
        double impactRadius = levelDouble(settings, "radius", level, 1.5D);
        double damage = levelDouble(settings, "damage", level, 5.0D);
        // Each cap is raised to its own minimum first, so the clamps below always get a valid
        // range. For example, a range of 30 with the default cap becomes 24.
        double maxRangeCap = Math.max(1.0D, config.perks().getDouble(settings + "max_range_cap", 24.0D));
        double maxRadiusCap = Math.max(0.5D, config.perks().getDouble(settings + "max_radius_cap", 6.0D));
        areaRadius = clamp(areaRadius, 1.0D, maxRangeCap);
        impactRadius = clamp(impactRadius, 0.5D, maxRadiusCap);
        damage = Math.max(0.0D, damage);

        // The default grows with level: level 1 gives 4, level 3 gives 8. The result is then held
        // between 1 and max_strikes_cap (default 8, at least 1).
        int strikes = levelInt(settings, "strikes", level, 2 + (level * 2));
        int maxStrikesCap = Math.max(1, config.perks().getInt(settings + "max_strikes_cap", 8));
        strikes = Math.max(1, Math.min(strikes, maxStrikesCap));

        boolean affectPlayers = config.perks().getBoolean(settings + "affect_players", false);
        boolean particles = config.perks().getBoolean(settings + "particles", true);
        boolean playSound = config.perks().getBoolean(settings + "play_sound", true);
        boolean visualLightning = config.perks().getBoolean(settings + "visual_lightning", true);

        // The cooldown is recorded before casting, so it applies even if castLightningStorm
        // returns early.
        cooldownUntil.put(player.getUniqueId(), now + cooldownMs);
        castLightningStorm(player, areaRadius, impactRadius, damage, strikes, affectPlayers, particles, playSound, visualLightning);
    }

    private void castLightningStorm(Player player, double areaRadius, double impactRadius, double damage, int strikes,
                                    boolean affectPlayers, boolean particles, boolean playSound, boolean visualLightning) {
        if (player == null || !player.isOnline() || player.getWorld() == null) return;

        // Cloned so the ring and random offsets below never change the player's own location
        // object.
        Location center = player.getLocation().clone();

        if (playSound) {
            player.getWorld().playSound(center, Sound.ITEM_TRIDENT_THUNDER, 0.80f, 1.35f);
            player.getWorld().playSound(center, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.45f, 1.55f);
        }
        if (particles) {
            spawnStormRing(center.clone().add(0, 1.0D, 0), areaRadius);
        }

        // Strike nearby valid mobs first, then spread strikes randomly if needed.
        List<LivingEntity> targets = new ArrayList<>();
        for (LivingEntity target : NearbyEntityUtil.living(player.getWorld(), center, areaRadius, areaRadius, areaRadius)) {
            if (!isValidTarget(player, target, affectPlayers)) continue;
            targets.add(target);
        }
        // Sorting by squared distance puts the nearest targets first, so when strikes are fewer
        // than targets the closest ones are hit.
        targets.sort(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(center)));

        List<Location> strikeLocations = new ArrayList<>();
        for (LivingEntity target : targets) {
            if (strikeLocations.size() >= strikes) break;
            // A small lift puts the strike at foot level on the target rather than at its exact
            // feet coordinate.
            strikeLocations.add(target.getLocation().clone().add(0, 0.05D, 0));
        }
        // Leftover strikes land at random points. For example, 6 strikes with 2 valid targets give
        // 4 random locations.
        while (strikeLocations.size() < strikes) {
            strikeLocations.add(randomLocationAround(center, areaRadius));
        }

        // Shared across every strike of this cast, so an entity inside several overlapping impact
        // areas takes damage only once.
        Set<UUID> damaged = new HashSet<>();
        for (Location strikeLocation : strikeLocations) {
            strikeOnce(strikeLocation, player, impactRadius, damage, affectPlayers, particles, playSound, visualLightning, damaged);
        }
    }

    private void strikeOnce(Location loc, Player owner, double impactRadius, double damage, boolean affectPlayers,
                            boolean particles, boolean playSound, boolean visualLightning, Set<UUID> damaged) {
        if (loc == null || loc.getWorld() == null) return;

        if (visualLightning) {
            try {
                // strikeLightningEffect is Bukkit's visual-only lightning; all damage comes from
                // the loop below.
                loc.getWorld().strikeLightningEffect(loc);
            } catch (Throwable ignored) {
                // Some server implementations may not support this call in every context.
            }
        }
        if (playSound) {
            loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.55f, 1.30f);
        }
        if (particles) {
            spawnParticleSafe(Particle.ELECTRIC_SPARK, loc.clone().add(0, 0.8D, 0), 32, impactRadius * 0.30D, 0.45D, impactRadius * 0.30D, 0.06D);
            spawnParticleSafe(Particle.END_ROD, loc.clone().add(0, 0.25D, 0), 6, impactRadius * 0.12D, 0.18D, impactRadius * 0.12D, 0.02D);
            spawnParticleSafe(Particle.CRIT, loc.clone().add(0, 0.7D, 0), 10, impactRadius * 0.18D, 0.30D, impactRadius * 0.18D, 0.03D);
        }

        // Damage is credited to the owner as the source. The same validity rules as the targeting
        // pass are checked again here, because random strike points can reach entities that were
        // not picked as targets.
        for (LivingEntity target : NearbyEntityUtil.living(loc.getWorld(), loc, impactRadius, impactRadius, impactRadius)) {
            if (!isValidTarget(owner, target, affectPlayers)) continue;
            // Set.add returns false for a UUID already present, which skips entities hit by an
            // earlier strike.
            if (!damaged.add(target.getUniqueId())) continue;
            target.damage(damage, owner);
        }
    }

    /**
     * Draws 24 single sparks evenly spaced on a horizontal circle of the given radius, one every
     * 15 degrees.
     */
    private void spawnStormRing(Location center, double radius) {
        if (center == null || center.getWorld() == null) return;
        int points = 24;
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2.0D * i) / points;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            Location point = center.clone().add(x, 0.0D, z);
            spawnParticleSafe(Particle.ELECTRIC_SPARK, point, 1, 0, 0.05D, 0, 0.01D);
        }
    }

    private Location randomLocationAround(Location center, double radius) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double angle = random.nextDouble(Math.PI * 2.0D);
        // The distance is drawn between max(0.75, radius/4) and max(1, radius). For a radius of 10
        // that is 2.5 to 10; for a radius of 1 it is 0.75 to 1. Because onUse clamps the radius to
        // at least 1, the lower bound always stays below the upper bound, as nextDouble requires.
        double distance = random.nextDouble(Math.max(0.75D, radius * 0.25D), Math.max(1.0D, radius));
        double x = Math.cos(angle) * distance;
        double z = Math.sin(angle) * distance;
        return center.clone().add(x, 0.05D, z);
    }

    /**
     * Rejects dead entities, the owner, armor stands, players unless affectPlayers is set, and
     * tamed animals whose owner is the caster.
     */
    private boolean isValidTarget(Player owner, LivingEntity target, boolean affectPlayers) {
        if (owner == null || target == null) return false;
        if (target.isDead()) return false;
        if (target.getUniqueId().equals(owner.getUniqueId())) return false;
        if (target instanceof ArmorStand) return false;
        if (target instanceof Player && !affectPlayers) return false;
        if (target instanceof Tameable tameable && tameable.isTamed() && tameable.getOwner() != null
                && tameable.getOwner().getUniqueId().equals(owner.getUniqueId())) return false;
        return true;
    }

    /**
     * Looks up key_level_N first, then the plain key, then the given fallback; levelInt and
     * levelLong follow the same order.
     */
    private double levelDouble(String settings, String key, int level, double fallback) {
        return config.perks().getDouble(settings + key + "_level_" + level,
                config.perks().getDouble(settings + key, fallback));
    }

    private int levelInt(String settings, String key, int level, int fallback) {
        return config.perks().getInt(settings + key + "_level_" + level,
                config.perks().getInt(settings + key, fallback));
    }

    private long levelLong(String settings, String key, int level, long fallback) {
        return config.perks().getLong(settings + key + "_level_" + level,
                config.perks().getLong(settings + key, fallback));
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * The world is disabled if the global perk check, the shared perks.disabled_worlds list or
     * this perk's own blacklist names it. Both lists compare names exactly.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        return config.isPerkWorldDisabled(world) ||
                config.perks().getStringList("perks.disabled_worlds").contains(world) ||
                config.perks().getStringList("perks.registry.theosis:storm_javelin.worlds_blacklist").contains(world);
    }

    private boolean isPolearm(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        Material type = item.getType();
        String name = type.name();
        // Any material whose name ends in _SPEAR counts, so spear types are accepted without being
        // listed one by one.
        return type == Material.TRIDENT || name.endsWith("_SPEAR");
    }

    /**
     * Uses the highest level among perks whose ID matches ignoring case, clamped to 0..3. A return
     * of 0 makes onUse do nothing.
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
        return Math.max(0, Math.min(3, max));
    }

    private void spawnParticleSafe(Particle particle, Location location, int count, double offsetX, double offsetY,
                                   double offsetZ, double extra) {
        if (location == null || location.getWorld() == null) return;
        try {
            location.getWorld().spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
        } catch (IllegalArgumentException ignored) {
            // Some particles require data arguments in some Minecraft versions. Keep fallback-safe.
        }
    }

    private void sendActionBar(Player player, String key, String fallback, Map<String, String> placeholders) {
        if (player == null) return;
        String message = null;
        if (lang != null) {
            message = lang.tr(player, key);
            // A translation containing "<missing:" is treated as absent, so the fallback text is
            // shown instead of the missing-key marker.
            if (message != null && message.contains("<missing:")) message = null;
        }
        if (message == null || message.isBlank()) message = fallback;
        if (message == null || message.isBlank()) return;

        // Each {name} token is replaced literally; tokens without a matching placeholder stay in
        // the text.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        ActionBarCompat.send(player, color(message));
    }

    private String color(String message) {
        // Turns & codes into the § character (167) that Minecraft uses for legacy color codes.
        return message == null ? null : message.replace('&', (char) 167);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void close() {
        cooldownUntil.clear();
    }
}
