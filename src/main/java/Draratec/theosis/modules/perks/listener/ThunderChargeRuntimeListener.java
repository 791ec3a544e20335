/*
 * Counts a survival- or adventure-mode player's hits with a trident or any *_SPEAR item carrying
 * the theosis:thunder_charge perk. On every hits_required-th hit it discharges a cosmetic
 * lightning strike plus area damage around the struck entity. onHit keeps the per-player count in
 * hitCounter and calls discharge, which damages nearby living entities that pass isValidTarget.
 * While discharge deals damage, the target's id sits in internalDamage, so onHit ignores the
 * nested damage event instead of counting it as a charging hit. Damage and radius can be set per
 * level, falling back to a shared key and then a default.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

public final class ThunderChargeRuntimeListener implements Listener, AutoCloseable {

    private static final String PERK_ID = "theosis:thunder_charge";
    private static final String LANG_CHARGE = "perks.theosis:thunder_charge.actionbar_charge";

    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    private final Map<UUID, Integer> hitCounter = new ConcurrentHashMap<>();
    private final Set<UUID> internalDamage = ConcurrentHashMap.newKeySet();

    /**
     * Without a LangService the charge action bar never shows, because sendActionBar returns when
     * lang is null.
     */
    public ThunderChargeRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this(perksModule, config, itemService, null);
    }

    public ThunderChargeRuntimeListener(
            PerksModule perksModule,
            ConfigService config,
            TheosisItemService itemService,
            LangService lang
    ) {
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        UUID targetId = target.getUniqueId();

        // remove both tests and clears the marker, so only one nested event per damage call is
        // skipped. This check comes before the damager checks because discharge credits its damage
        // to the owner, who would otherwise pass them and add a charge.
        if (internalDamage.remove(targetId)) {
            return;
        }

        if (!(event.getDamager() instanceof Player player)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;

        if (!config.perks().getBoolean("perks.registry.theosis:thunder_charge.enabled", true)) return;

        ItemStack item = player.getInventory().getItemInMainHand();

        if (!isPolearm(item)) return;

        int level = getPerkLevel(item);
        if (level <= 0) return;

        String path = "perks.registry.theosis:thunder_charge.settings.";

        int requiredHits = Math.max(1, config.perks().getInt(path + "hits_required", 5));

        UUID playerId = player.getUniqueId();
        // The counter is per player, not per target. With hits_required 5, hits one to four store
        // 1..4 and return, and the fifth reaches 5, resets to 0 and discharges. A value below 1 is
        // raised to 1, so every hit discharges.
        int current = hitCounter.getOrDefault(playerId, 0) + 1;

        if (current < requiredHits) {
            hitCounter.put(playerId, current);

            if (config.perks().getBoolean(path + "show_charge_actionbar", false)) {
                sendActionBar(player, LANG_CHARGE, Map.of(
                        "current", String.valueOf(current),
                        "required", String.valueOf(requiredHits)
                ));
            }

            return;
        }

        hitCounter.put(playerId, 0);

        double damage = levelDouble(path, "damage", level, 4.0);
        double radius = levelDouble(path, "radius", level, 1.5);

        boolean affectPlayers = config.perks().getBoolean(path + "affect_players", false);
        boolean particles = config.perks().getBoolean(path + "particles", true);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);

        discharge(player, target, damage, radius, affectPlayers, particles, playSound);
    }

    private void discharge(
            Player owner,
            LivingEntity centerTarget,
            double damage,
            double radius,
            boolean affectPlayers,
            boolean particles,
            boolean playSound
    ) {
        if (owner == null || centerTarget == null || centerTarget.getWorld() == null) return;

        // strikeLightningEffect is visual only; all damage comes from the loop below.
        centerTarget.getWorld().strikeLightningEffect(centerTarget.getLocation());

        if (playSound) {
            centerTarget.getWorld().playSound(centerTarget.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.3f);
            centerTarget.getWorld().playSound(centerTarget.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 0.55f, 1.6f);
        }

        if (particles) {
            // Particle spread scales with radius: the default 1.5 gives horizontal offsets of
            // 0.525 here and 0.225 for the END_ROD burst.
            spawnParticleSafe(
                    Particle.ELECTRIC_SPARK,
                    centerTarget.getLocation().add(0, 1.0, 0),
                    45,
                    radius * 0.35,
                    0.5,
                    radius * 0.35,
                    0.08
            );

            spawnParticleSafe(
                    Particle.END_ROD,
                    centerTarget.getLocation().add(0, 1.0, 0),
                    8,
                    radius * 0.15,
                    0.2,
                    radius * 0.15,
                    0.02
            );
        }

        // The box spans radius along each axis around the center target. The center target is not
        // excluded here, so if the search returns it, it takes discharge damage on top of the
        // triggering blow.
        for (LivingEntity target : NearbyEntityUtil.living(centerTarget.getWorld(), centerTarget.getLocation(), radius, radius, radius)) {
            if (!isValidTarget(owner, target, affectPlayers)) continue;

            // Marks the damage as our own so the nested damage event doesn't count as a charging hit
            internalDamage.add(target.getUniqueId());

            // finally clears the marker even if damage throws, or if no nested event reached onHit
            // to consume it; otherwise a stale marker would swallow that entity's next real hit.
            try {
                target.damage(damage, owner);
            } finally {
                internalDamage.remove(target.getUniqueId());
            }
        }
    }

    private boolean isValidTarget(Player owner, LivingEntity target, boolean affectPlayers) {
        if (owner == null || target == null) return false;
        if (target.isDead()) return false;
        if (target.getUniqueId().equals(owner.getUniqueId())) return false;
        if (target instanceof ArmorStand) return false;

        if (target instanceof Player && !affectPlayers) {
            return false;
        }

        // Pets tamed by the owner are spared; pets of other players, or tamed pets with no
        // recorded owner, can be hit.
        if (target instanceof Tameable tameable) {
            if (tameable.isTamed() && tameable.getOwner() != null) {
                return !tameable.getOwner().getUniqueId().equals(owner.getUniqueId());
            }
        }

        return true;
    }

    /**
     * At level 2 for "damage" this reads damage_level_2, then damage, then the fallback 4.0.
     */
    private double levelDouble(String path, String key, int level, double fallback) {
        return config.perks().getDouble(
                path + key + "_level_" + level,
                config.perks().getDouble(path + key, fallback)
        );
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();

        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry.theosis:thunder_charge.worlds_blacklist").contains(world);
    }

    private boolean isPolearm(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;

        Material type = item.getType();
        String name = type.name();

        // Any material whose name ends with _SPEAR counts, so spear types are accepted without
        // being listed.
        return type == Material.TRIDENT || name.endsWith("_SPEAR");
    }

    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;

        int max = 0;

        for (PerkInstance perk : itemService.getPerks(item)) {
            if (perk == null || perk.perkId() == null) continue;

            if (PERK_ID.equalsIgnoreCase(perk.perkId())) {
                max = Math.max(max, perk.level());
            }
        }

        // The highest matching level is clamped to 0..3, so a level 7 perk reads the _level_3
        // keys.
        return Math.max(0, Math.min(3, max));
    }

    private void spawnParticleSafe(
            Particle particle,
            org.bukkit.Location loc,
            int count,
            double offsetX,
            double offsetY,
            double offsetZ,
            double extra
    ) {
        if (loc == null || loc.getWorld() == null) return;

        // An IllegalArgumentException from spawnParticle is swallowed, so a visual failure never
        // stops the damage loop that follows in discharge.
        try {
            loc.getWorld().spawnParticle(
                    particle,
                    loc,
                    count,
                    offsetX,
                    offsetY,
                    offsetZ,
                    extra
            );
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void sendActionBar(Player player, String key, Map<String, String> placeholders) {
        if (lang == null || player == null) return;

        String msg = lang.tr(player, key);
        if (msg == null || msg.isBlank() || msg.contains("<missing:")) return;

        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // Placeholders such as {current} and {required} are filled by plain text replacement;
            // unknown braces are left as they are.
            msg = msg.replace("{" + e.getKey() + "}", e.getValue());
        }

        ActionBarCompat.send(player, msg);
    }

    @Override
    public void close() {
        // Drops all charge progress and any pending internal-damage markers.
        hitCounter.clear();
        internalDamage.clear();
    }
}
