/*
 * Adds flat bonus damage to a player's trident melee hit when the target carries one of a set of
 * watched potion effects, limited by a per-player cooldown. onMeleeHit applies the same attacker,
 * target, weapon, world and perk-level filters as the other trident perks, then reads its settings
 * fresh on each hit. The only state kept is the cooldown map keyed by player UUID. The helpers
 * check the target's effects and find the highest perk level on the weapon.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class PinchTendonRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:pressure_point";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    /**
     * Epoch-millisecond time until which each player's proc is blocked. This is written only when
     * the bonus is applied.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public PinchTendonRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST priority adds the bonus after lower-priority listeners have set damage. Cancelled
     * hits are ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        // Ignorar todos los mundos deshabilitados globalmente
        if (config.isPerkWorldDisabled(player.getWorld().getName()) ||
            config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) {
            return;
        }
        int level = getPerkLevel(weapon);
        // Any positive level enables the effect; the bonus is the same at every level.
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 5000L));
        double bonusDamage = Math.max(0.0, config.perks().getDouble(path + "bonus_damage", 1.0));
        // When this is false, every hit outside the cooldown procs whether or not the target has
        // an effect.
        boolean requireNegativeEffect = config.perks().getBoolean(path + "require_negative_effect", true);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // The cooldown is checked before the effect scan, so hits during cooldown never scan the
        // target's effects.
        if (until > now) return;
        if (requireNegativeEffect && !hasRelevantDebuff(target)) return;

        // The cooldown starts only on a successful proc; hits on targets without a watched effect
        // leave it untouched.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);
        // Flat addition: 6.0 base damage with the default 1.0 bonus gives 7.0.
        event.setDamage(event.getDamage() + bonusDamage);

        if (particles) {
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1.0, 0), 12, 0.25, 0.3, 0.25, 0.01);
            target.getWorld().spawnParticle(Particle.ENCHANT, target.getLocation().add(0, 1.0, 0), 10, 0.2, 0.25, 0.2, 0.1);
        }
        if (playSound) {
            // The sound is sent only to the attacker, unlike the particles, which the whole world
            // can see.
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.75f, 1.1f);
        }
    }

    /**
     * Returns true at the first watched effect found on the target. The list includes glowing as
     * well as slowing, weakening and damage-over-time effects, and null entries in the array are
     * skipped.
     */
    private boolean hasRelevantDebuff(LivingEntity target) {
        PotionEffectType[] watched = {
            PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS, PotionEffectType.POISON,
            PotionEffectType.WITHER, PotionEffectType.MINING_FATIGUE, PotionEffectType.GLOWING
        };
        for (PotionEffectType type : watched) {
            if (type != null && target.hasPotionEffect(type)) return true;
        }
        return false;
    }

    /**
     * Returns the highest level among matching perk entries, comparing ids without regard to case,
     * or 0 when there is none or the item is null or air.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance p : perks) {
            if (PERK_ID.equalsIgnoreCase(p.perkId()) && p.level() > max) max = p.level();
        }
        return max;
    }
}
