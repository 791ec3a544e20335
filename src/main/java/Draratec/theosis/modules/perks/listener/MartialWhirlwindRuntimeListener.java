/*
 * Runs the whirlwind perk when a player sneaks and right-clicks with a trident or spear that
 * carries it in the main hand. Each attempt passes checks on hand, game mode, world, the perk's
 * enabled flag and the item's perk level, then cancels the interaction. If the player's cooldown
 * has ended, it damages and knocks back nearby living entities within a configured radius.
 * Settings are read from the perks config on each use, and per-player cooldown end times live in a
 * concurrent map that close() empties.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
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
import org.bukkit.util.Vector;

public final class MartialWhirlwindRuntimeListener implements Listener, AutoCloseable {

    private static final String PERK_ID = "theosis:martial_whirlwind";
    private static final String LANG_COOLDOWN = "perks.theosis:martial_whirlwind.actionbar_cooldown";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Epoch milliseconds at which each player may use the perk again; a missing entry counts as 0,
     * so it is usable at once, and entries are removed only by close().
     */
    private final Map<UUID, Long> cooldownUntil = new ConcurrentHashMap<>();

    public MartialWhirlwindRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        // With no LangService, sendActionBar returns early, so cooldown messages are never shown.
        this(perksModule, config, itemService, null);
    }

    public MartialWhirlwindRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * Because ignoreCancelled is false, this runs even when earlier handlers cancelled the event,
     * and HIGHEST priority places it after lower-priority handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // The interact event can fire once per hand; keeping only HAND stops an off-hand copy from
        // triggering a second time, and a null hand also returns here.
        if (event.getHand() != EquipmentSlot.HAND) return;

        if (!player.isSneaking()) return;
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;

        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (!isPolearm(tool)) return;

        int level = getPerkLevel(tool);
        if (level <= 0) return;

        // Cancelling before the cooldown check blocks the item's own use and any block interaction
        // even while the perk is cooling down.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        long now = System.currentTimeMillis();
        long until = cooldownUntil.getOrDefault(player.getUniqueId(), 0L);
        if (now < until) {
            if (config.perks().getBoolean("perks.registry." + PERK_ID + ".settings.show_cooldown_message", true)) {
                // This is ceiling division to whole seconds: 1001 ms left gives (1001+999)/1000 =
                // 2, and exactly 1000 ms gives 1.
                long left = Math.max(1, (until - now + 999) / 1000);
                sendActionBar(player, LANG_COOLDOWN, Map.of("seconds", String.valueOf(left)));
            }
            return;
        }

        String base = "perks.registry." + PERK_ID + ".settings.";
        // A negative cooldown becomes 0, and the radius is never below 1.0, even if the config is
        // smaller.
        long cooldownMs = Math.max(0, config.perks().getLong(base + "cooldown_ms", 35000L));
        double radius = Math.max(1.0, config.perks().getDouble(base + "radius", 3.0));

        double dmg = Math.max(0.0, config.perks().getDouble(base + "damage", 6.0));
        double knockback = Math.max(0.0, config.perks().getDouble(base + "knockback", 1.25));
        boolean affectPlayers = config.perks().getBoolean(base + "affect_players", false);
        boolean showParticles = config.perks().getBoolean(base + "particles", true);
        boolean playSound = config.perks().getBoolean(base + "play_sound", true);

        // The cooldown starts before any targets are looked up, so it applies even when nothing is
        // hit.
        cooldownUntil.put(player.getUniqueId(), now + cooldownMs);

        if (playSound) {
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 0.75f);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.8f, 1.2f);
        }
        if (showParticles) {
            spawnCircleParticles(player.getLocation().add(0, 1.0, 0), radius);
        }

        // The same radius is passed as the extent on all three axes around the player.
        for (LivingEntity e : NearbyEntityUtil.living(player.getWorld(), player.getLocation(), radius, radius, radius)) {
            if (e == null) continue;
            if (e.isDead()) continue;
            if (e.getUniqueId().equals(player.getUniqueId())) continue;
            if (e instanceof ArmorStand) continue;

            if (!affectPlayers && e instanceof Player) continue;
            // Spare the user's own tamed pets
            if (e instanceof Tameable tameable) {
                // Pets tamed by the user are skipped, but tamed animals owned by others are still
                // hit.
                if (tameable.isTamed() && tameable.getOwner() != null && tameable.getOwner().getUniqueId().equals(player.getUniqueId())) continue;
            }

            e.damage(dmg, player);

            // This points from the player to the target; when the target is within 0.1 blocks, the
            // player's look direction is used instead.
            Vector v = e.getLocation().toVector().subtract(player.getLocation().toVector());
            if (v.lengthSquared() < 0.01) {
                v = player.getLocation().getDirection().clone();
            }
            v.setY(0.18);
            if (v.lengthSquared() > 0.01) {
                // The push is scaled to the knockback setting, and then Y is replaced by a fixed
                // lift of 0.35. For example, a target 3 blocks east gives (3, 0.18, 0), which
                // normalizes and scales by 1.25 to about (1.25, 0.07, 0), and the lift then sets Y
                // to 0.35.
                v.normalize().multiply(knockback);
                v.setY(0.35);
                e.setVelocity(v);
            }
        }
    }

    private void spawnCircleParticles(Location center, double radius) {
        // The ring has 32 points spaced 2π/32 (11.25°) apart, which at radius 3 puts neighbouring
        // points about 0.59 blocks apart.
        int points = 32;
        for (int i = 0; i < points; i++) {
            double ang = (Math.PI * 2.0) * i / points;
            double x = Math.cos(ang) * radius;
            double z = Math.sin(ang) * radius;
            Location p = center.clone().add(x, 0, z);
            center.getWorld().spawnParticle(Particle.SWEEP_ATTACK, p, 1, 0, 0, 0, 0);
            center.getWorld().spawnParticle(Particle.CRIT, p, 2, 0.05, 0.05, 0.05, 0.01);
        }
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        // Creative and spectator players cannot trigger the perk.
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        // A world match in any of the three sources disables the perk.
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    private boolean isPolearm(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        Material type = item.getType();
        String name = type.name();
        // This matches any material whose enum name ends in _SPEAR, as well as the trident.
        return type == Material.TRIDENT || name.endsWith("_SPEAR");
    }

    /**
     * The highest level among entries whose id matches PERK_ID case-insensitively is returned, so
     * duplicate entries do not add up, and no match gives 0.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        var perks = itemService.getPerks(item);
        int max = 0;
        for (var p : perks) {
            if (p == null || p.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(p.perkId())) {
                max = Math.max(max, p.level());
            }
        }
        return max;
    }

    private void sendActionBar(Player player, String key, Map<String, String> vars) {
        if (lang == null || player == null) return;
        String msg = lang.tr(player, key);
        // The message is dropped when the translation is blank or carries the "<missing:" marker.
        if (msg == null || msg.isBlank() || msg.contains("<missing:")) return;
        for (var e : vars.entrySet()) {
            // Each {key} placeholder is replaced; here that is {seconds}.
            msg = msg.replace("{" + e.getKey() + "}", e.getValue());
        }
        ActionBarCompat.send(player, msg);
    }

    @Override
    public void close() {
        // Clearing the map resets every player's cooldown.
        cooldownUntil.clear();
    }
}
