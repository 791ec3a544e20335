/*
 * Slows a living target that a player hits while holding a trident in the main hand, when a random
 * roll succeeds, at most once per cooldown for each attacker. onMeleeHit filters the hit: the
 * damager must be a player, the held item a trident, the world enabled and the perk level above
 * zero, and player targets need affect_players. It then checks the attacker's cooldown and rolls
 * the proc chance. Only a successful roll starts the cooldown and applies Slowness, particles,
 * sound and an action-bar message. Settings are read from perks.yml on every hit, and getPerkLevel
 * supplies the level.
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Tendon Nick: a trident melee hit has a chance to slow the target, at most once per cooldown.
 *
 * Uses the item in MAIN HAND. Cooldown is per attacker UUID.
 */
public final class TendonNickRuntimeListener implements Listener {

    /**
     * Matched case-insensitively against the weapon's perk ids, and used to build both the
     * settings path and the action-bar translation key.
     */
    private static final String PERK_ID = "theosis:tendon_nick";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final LangService lang;

    /**
     * Maps each attacker UUID to the epoch millisecond until which no new proc can happen; the
     * entry is written only on a successful proc.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public TendonNickRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, LangService lang) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.lang = lang;
    }

    /**
     * MONITOR with ignoreCancelled: only hits that went through can slow.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        // The world is skipped if either the config service flags it or the perks.disabled_worlds
        // list holds its exact name.
        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds")
                .contains(player.getWorld().getName())) return;

        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // Not clamped: 1.0 or more always procs, 0 or less never does.
        double procChance = config.perks().getDouble(path + "proc_chance", 0.25);
        long cooldownMs = Math.max(0L, config.perks().getLong(path + "cooldown_ms", 6_000L));
        // Slowness lasts at least 20 ticks, so a configured 10 becomes 20.
        int slowTicks = Math.max(20, config.perks().getInt(path + "slow_ticks", 60));
        // The amplifier is floored at 0, which is Slowness I.
        int slowAmplifier = Math.max(0, config.perks().getInt(path + "slow_amplifier", 0));
        boolean affectPlayers = config.perks().getBoolean(path + "affect_players", false);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);
        boolean showActionbar = config.perks().getBoolean(path + "show_actionbar", true);

        // This check runs before the cooldown and the roll, so hits on players that are skipped
        // neither roll nor start a cooldown.
        if (target instanceof Player && !affectPlayers) return;

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // While the cooldown is active, no roll is made at all.
        if (until > now) return;

        // Failed rolls cost nothing; the cooldown starts only on a proc.
        if (Math.random() > procChance) return;
        // Math.random() returns a value from 0 up to but not including 1. With the default 0.25, a
        // roll of 0.30 returned above and a roll of 0.20 reaches this line. A proc at 10000 ms
        // with the default 6000 ms cooldown blocks further procs until 16000.
        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        // The Slowness is ambient, hides the potion's own particles and shows its icon.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slowTicks, slowAmplifier, true, false, true));

        if (particles) {
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 0.4, 0), 10, 0.25, 0.15, 0.25, 0.01);
        }
        if (playSound) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.7f, 1.3f);
        }
        if (showActionbar) {
            // The translation key is built as perks.theosis:tendon_nick.actionbar_proc.
            sendActionbar(player, "perks." + PERK_ID + ".actionbar_proc");
        }
    }

    /**
     * Nothing is shown when the translation is absent or returned as a missing marker.
     */
    private void sendActionbar(Player p, String path) {
        // The text is resolved for this particular player through the language service.
        String msg = lang.tr(p, path);
        if (msg == null || msg.contains("<missing:")) return;
        ActionBarCompat.send(p, msg);
    }

    /**
     * Returns the highest level among the item's perks whose id matches, or 0 for an empty hand or
     * when nothing matches.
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
