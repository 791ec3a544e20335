/*
 * When a player hits a living target from behind with a sword carrying blind spot, a random roll
 * may give the target Blindness and Nausea, and a per-player cooldown then starts. The checks run
 * in order: eligibility and item, the rear angle, the cooldown, then the chance roll. A frontal
 * hit or a failed roll therefore never uses up the cooldown. The angle test compares only the
 * horizontal facing of the target with the horizontal direction to the attacker.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class BlindSpotRuntimeListener implements Listener, AutoCloseable {

    private static final String SOURCE_ID = "theosis:blind_spot";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final PerkDeadlines cooldownUntil = new PerkDeadlines();

    public BlindSpotRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        // The target must be a living entity so potion effects can be added to it.
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:blind_spot.enabled", true)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand)) return;
        PerkInstance found = findPerk(hand);
        if (found == null) return;

        String path = "perks.registry.theosis:blind_spot.settings.";

        // The rear angle has a floor of 5 degrees.
        double behindAngleDeg = Math.max(5.0, config.perks().getDouble(path + "behind_angle_deg", 60.0));
        if (!isBehindTarget(player, target, behindAngleDeg)) return;

        long now = System.currentTimeMillis();
        long until = cooldownUntil.get(player.getUniqueId());
        if (now < until) return;

        // Values up to 1 are fractions and larger values are read as percents. For example, 0.25
        // and 25 both give a 25% chance, and 150 is capped at 1.0.
        double procChance = chanceValue(config.perks().getDouble(path + "proc_chance", 0.25));
        // nextDouble returns a value in [0,1), so a chance of 1.0 always succeeds and 0 never
        // does.
        if (ThreadLocalRandom.current().nextDouble() >= procChance) return;

        int blindnessTicks = Math.max(20, config.perks().getInt(path + "blindness_ticks", 60));
        // The Nausea length defaults to the Blindness length when not set.
        int confusionTicks = Math.max(20, config.perks().getInt(path + "confusion_ticks", blindnessTicks));
        // The cooldown starts only after a successful roll.
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 6_000L));
        cooldownUntil.put(player.getUniqueId(), now + cooldownMs);

        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, blindnessTicks, 0, true, false, true));
        // Resolves Nausea by its newer name first and then by its older name. If neither resolves,
        // only Blindness is applied.
        PotionEffectType nausea = PotionEffectType.getByName("NAUSEA");
        if (nausea == null) nausea = PotionEffectType.getByName("CONFUSION");
        if (nausea != null) {
            target.addPotionEffect(new PotionEffect(nausea, confusionTicks, 0, true, false, true));
        }

        if (config.perks().getBoolean(path + "play_sound", true)) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.65F, 0.85F);
        }
    }

    private boolean isBehindTarget(Player player, LivingEntity target, double behindAngleDeg) {
        // Both vectors are flattened to the horizontal plane, so height differences and the
        // target's pitch are ignored.
        Vector forward = target.getLocation().getDirection().setY(0);
        Vector toPlayer = player.getLocation().toVector().subtract(target.getLocation().toVector()).setY(0);
        // Rejects a target looking straight up or down, which has no horizontal facing, and an
        // attacker standing at the target's x/z.
        if (forward.lengthSquared() <= 0.0001 || toPlayer.lengthSquared() <= 0.0001) return false;

        forward.normalize();
        toPlayer.normalize();

        // The player is behind when within the given angle of the target's backward direction.
        double dot = forward.dot(toPlayer);
        // For 60 degrees, cos is 0.5, so the dot product must be at most -0.5. This gives a
        // 120-degree cone centred on the target's back.
        double threshold = -Math.cos(Math.toRadians(behindAngleDeg));
        return dot <= threshold;
    }

    /**
     * Returns the first entry whose id matches case-insensitively, ignoring null entries.
     */
    private PerkInstance findPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return null;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if ("theosis:blind_spot".equalsIgnoreCase(perk.perkId())) return perk;
        }
        return null;
    }

    private boolean isSword(ItemStack item) {
        return item != null && !item.getType().isAir() && item.getType().name().endsWith("_SWORD");
    }

    /**
     * Negative input or input at 0 returns 0.
     */
    private double chanceValue(double raw) {
        if (raw <= 0.0) return 0.0;
        if (raw > 1.0) return Math.min(1.0, raw / 100.0);
        return Math.min(1.0, raw);
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry.theosis:blind_spot.worlds_blacklist").contains(world);
    }

    @Override
    public void close() {
        cooldownUntil.clear();
        HandlerList.unregisterAll(this);
    }
}
