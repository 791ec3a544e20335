/*
 * A sword swing can become a ranged strike. When a survival or adventure player in an enabled
 * world left-clicks with a main-hand sword carrying gale_force, a ray is cast along their view. If
 * the ray reaches a living entity other than the player, the click is cancelled, the target takes
 * damage and is pushed along the look direction, and a per-player cooldown starts. The perk level,
 * clamped to 1..3, picks per-level config values, with shared values and built-in defaults as
 * fallbacks. During the cooldown a click only shows the seconds left in the action bar, and the
 * normal swing goes ahead. close() clears the cooldowns and unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class GaleForceRuntimeListener implements Listener, AutoCloseable {

    private static final String SOURCE_ID = "theosis:gale_force";
    private static final String LANG_COOLDOWN = "perks.theosis:gale_force.actionbar_cooldown";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Holds each player's cooldown deadline in epoch milliseconds, which onUse compares against
     * System.currentTimeMillis().
     */
    private final PerkDeadlines cooldownUntil = new PerkDeadlines();

    public GaleForceRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * ignoreCancelled is false, so the handler also runs for interact events that are already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Off-hand interact events are ignored, so one click fires the ability at most once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Action action = event.getAction();
        if (action != Action.LEFT_CLICK_AIR && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        if (!canUse(player)) {
            return;
        }
        if (isWorldDisabled(player)) {
            return;
        }

        if (!config.perks().getBoolean("perks.registry." + SOURCE_ID + ".enabled", true)) {
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand)) {
            return;
        }

        PerkInstance found = findPerk(hand);
        if (found == null) {
            return;
        }

        // A stored level of 5 is treated as 3, and a level of 0 or below as 1.
        int level = Math.max(1, Math.min(3, found.level()));
        String path = "perks.registry." + SOURCE_ID + ".settings.";
        long now = System.currentTimeMillis();
        long until = cooldownUntil.get(player.getUniqueId());
        if (now < until) {
            if (config.perks().getBoolean(path + "show_actionbar", true)) {
                // The remaining time is rounded up to whole seconds. For example, 1500 ms left
                // gives (1500 + 999) / 1000 = 2, and the result is never shown as less than 1.
                sendActionBar(player, LANG_COOLDOWN, Map.of("seconds", String.valueOf(Math.max(1L, (until - now + 999L) / 1000L))));
            }
            return;
        }

        // The range is floored at 2 blocks and defaults to 8.
        double range = Math.max(2.0, levelDouble(path, "range", level, 8.0));
        // The trace ignores fluids and passable blocks and uses a zero-width ray. Solid blocks
        // still stop it, and the filter keeps the caster and dead or invalid entities from being
        // hit.
        RayTraceResult hit = player.getWorld().rayTrace(
                player.getEyeLocation(),
                player.getEyeLocation().getDirection(),
                range,
                FluidCollisionMode.NEVER,
                true,
                0.0,
                entity -> isValidTarget(entity, player)
        );

        // If a block is closer than any entity, the result has no entity. The method then returns
        // without cancelling, so the click behaves normally.
        if (hit == null || !(hit.getHitEntity() instanceof LivingEntity target)) {
            return;
        }

        // The event is cancelled only after a target is confirmed, so ordinary clicks are
        // untouched when nothing is in range.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        double damageMultiplier = Math.max(0.1, levelDouble(path, "damage_multiplier", level, 1.30));
        // The damage comes only from the material table, not from enchantments or item attributes.
        // For example, a diamond sword gives 7.0 × 1.30 = 9.1, and the multiplier is floored at
        // 0.1.
        double damage = swordBaseDamage(hand.getType()) * damageMultiplier;
        double knockback = Math.max(0.0, levelDouble(path, "knockback", level, 1.0));
        long cooldownMs = Math.max(0L, levelLong(path, "cooldown_ms", level, 12000L));

        // The cooldown is recorded before the target is damaged. A cooldown_ms of 0 lets the
        // ability fire on every valid click.
        cooldownUntil.put(player.getUniqueId(), now + cooldownMs);

        // Passing the player as the source attributes the damage to them.
        target.damage(damage, player);

        // With knockback 1.0 the push is a unit vector along the view. Y is raised to at least
        // 0.15 so a level or downward look still lifts the target, and the push is added to the
        // target's existing velocity.
        Vector push = player.getEyeLocation().getDirection().clone().normalize().multiply(knockback);
        push.setY(Math.max(push.getY(), 0.15));
        target.setVelocity(target.getVelocity().add(push));

        if (config.perks().getBoolean(path + "particles", true)) {
            player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, target.getLocation().add(0.0, 1.0, 0.0), 10, 0.25, 0.25, 0.25, 0.0);
            player.getWorld().spawnParticle(Particle.CLOUD, target.getLocation().add(0.0, 1.0, 0.0), 14, 0.35, 0.25, 0.35, 0.02);
        }
        if (config.perks().getBoolean(path + "play_sound", true)) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.85f, 0.80f);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 0.55f, 1.45f);
        }
    }

    private boolean isValidTarget(Entity entity, Player source) {
        if (!(entity instanceof LivingEntity living)) {
            return false;
        }
        if (entity.getUniqueId().equals(source.getUniqueId())) {
            return false;
        }
        return entity.isValid() && !living.isDead();
    }

    /**
     * Returns the first perk whose id matches case-insensitively, or null when the item has no
     * perks or none match.
     */
    private PerkInstance findPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) {
            return null;
        }
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) {
                continue;
            }
            if (SOURCE_ID.equalsIgnoreCase(perk.perkId())) {
                return perk;
            }
        }
        return null;
    }

    /**
     * Non-sword materials cannot reach this method because isSword is checked first. Any sword
     * missing from the table gets 4.0.
     */
    private double swordBaseDamage(Material material) {
        return switch (material) {
            case WOODEN_SWORD, GOLDEN_SWORD -> 4.0;
            case STONE_SWORD -> 5.0;
            case IRON_SWORD -> 6.0;
            case DIAMOND_SWORD -> 7.0;
            case NETHERITE_SWORD -> 8.0;
            default -> 4.0;
        };
    }

    /**
     * Lookup order is key_level_N, then key, then the fallback. For example, at level 2 the range
     * is read from range_level_2, then range, then 8.0.
     */
    private double levelDouble(String path, String key, int level, double fallback) {
        return config.perks().getDouble(path + key + "_level_" + level, config.perks().getDouble(path + key, fallback));
    }

    private long levelLong(String path, String key, int level, long fallback) {
        return config.perks().getLong(path + key + "_level_" + level, config.perks().getLong(path + key, fallback));
    }

    private void sendActionBar(Player player, String key, Map<String, String> placeholders) {
        LangService lang = perksModule.plugin().langService();
        if (lang == null) {
            return;
        }
        String message = lang.tr(player, key);
        // A blank message, or one containing the "<missing:" marker, counts as an absent
        // translation, and nothing is sent.
        if (message == null || message.isBlank() || message.contains("<missing:")) {
            return;
        }
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        ActionBarCompat.send(player, LangService.color(message));
    }

    private boolean isSword(ItemStack item) {
        // Any material whose enum name ends in _SWORD counts, so this includes swords that are not
        // in the damage table.
        return item != null && !item.getType().isAir() && item.getType().name().endsWith("_SWORD");
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * The world is disabled if any of three sources lists it. Unlike the fortress_step check, the
     * config list matches are case-sensitive.
     */
    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + SOURCE_ID + ".worlds_blacklist").contains(world);
    }

    @Override
    public void close() {
        cooldownUntil.clear();
        HandlerList.unregisterAll(this);
    }
}
