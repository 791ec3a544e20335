/*
 * Scales combat damage by tier. onDamage reads the "tiers" section of the plugin config and
 * classifies the damager as a player or a mob, either directly or through a projectile's shooter.
 * When a mob hits a player, damage is multiplied by a defense multiplier taken from the effective
 * armor tier or the progression tier. Bosses tagged on the scoreboard also apply a clamped
 * progression multiplier. When a player hits a living entity, the attacker's tier multiplier is
 * applied, and player victims are skipped unless affect_players is on.
 */
package draratec.theosis.modules.tiers;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class TierCombatListener implements Listener {

    private final TierService tiers;

    public TierCombatListener(TierService tiers) {
        this.tiers = tiers;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        // The world check uses the victim when it is a player, otherwise the player attacker,
        // which is null for mob-on-mob hits.
        if (tiers.isWorldDisabled(e.getEntity() instanceof Player pp ? pp : resolvePlayerAttacker(e))) return;

        ConfigurationSection cfg = tiersConfig();
        if (cfg == null) return;

        if (!cfg.getBoolean("combat.enabled", true)) return;

        boolean affectPlayers = cfg.getBoolean("combat.affect_players", false);

        Player playerAttacker = null;
        LivingEntity mobAttacker = null;

        // Player checks come first, so a player's arrow counts as a player attack. A damager that
        // is not living and has no living shooter leaves both null, and no scaling happens.
        var damager = e.getDamager();
        if (damager instanceof Player p) {
            playerAttacker = p;
        } else if (damager instanceof Projectile pr && pr.getShooter() instanceof Player sp) {
            playerAttacker = sp;
        } else if (damager instanceof LivingEntity le) {
            mobAttacker = le;
        } else if (damager instanceof Projectile pr2 && pr2.getShooter() instanceof LivingEntity sle) {
            mobAttacker = sle;
        }

        // MOB -> PLAYER : apply incoming reduction
        if (e.getEntity() instanceof Player victim && (mobAttacker != null)) {
            int progressionTier = tiers.getTier(victim);
            int defenseTier = cfg.getBoolean("combat.use_effective_armor_tier_for_defense", true)
                    ? tiers.getEffectiveArmorTier(victim)
                    : progressionTier;
            // An unset key falls back to the built-in table: at defense tier 3, 10 damage becomes
            // 8.4.
            double takenMul = cfg.getDouble("combat.mob_damage_taken_multiplier." + defenseTier, defaultTakenMultiplier(defenseTier));

            // The 0.05 floor means a zero or negative multiplier still leaves 5% of the damage.
            double out = e.getDamage() * Math.max(0.05, takenMul);

            // If boss: optionally keep boss scaling ON TOP of defense reduction
            if (cfg.getBoolean("combat.boss_uses_progression_multiplier", true) && isTheosisBoss(mobAttacker)) {
                double bossMul = cfg.getDouble("combat.mob_damage_multiplier." + progressionTier, 1.0);
                // The boss multiplier is clamped to 0.5-2.5 and applied after defense: 10 × 0.84 ×
                // 1.5 = 12.6.
                bossMul = Math.max(0.50, Math.min(2.50, bossMul));
                out *= bossMul;
            }

            e.setDamage(out);
            return;
        }

        // PLAYER -> MOB : apply outgoing scaling
        if (playerAttacker != null && (e.getEntity() instanceof LivingEntity le2)) {
            // Without affect_players, player-versus-player damage is left unchanged.
            if (!affectPlayers && le2 instanceof Player) return;

            int tier = tiers.getTier(playerAttacker);
            // The outgoing multiplier is not clamped; a missing key gives 1.0.
            double mul = cfg.getDouble("combat.player_damage_multiplier." + tier, 1.0);
            e.setDamage(e.getDamage() * mul);
        }

        // Player vs player when affect_players is true is already covered by the outgoing scaling above.
        if (!affectPlayers && e.getEntity() instanceof Player && playerAttacker != null) {
            return;
        }
    }

    private ConfigurationSection tiersConfig() {
        // A null service yields null, and the handler then returns without scaling.
        return tiers != null ? tiersPluginSection() : null;
    }

    private ConfigurationSection tiersPluginSection() {
        return tiers.plugin().getConfig().getConfigurationSection("tiers");
    }

    /**
     * Tiers are clamped before lookup, so 0 maps to 1.00 and 9 to 0.68.
     */
    private double defaultTakenMultiplier(int tier) {
        return switch (Math.max(1, Math.min(5, tier))) {
            case 1 -> 1.00;
            case 2 -> 0.92;
            case 3 -> 0.84;
            case 4 -> 0.76;
            case 5 -> 0.68;
            default -> 1.00;
        };
    }

    /**
     * Matches scoreboard tags case-insensitively, either exactly theosis_boss or theosis_boss:
     * followed by any suffix.
     */
    private boolean isTheosisBoss(LivingEntity e) {
        if (e == null) return false;
        for (String tag : e.getScoreboardTags()) {
            if (tag == null) continue;
            String low = tag.toLowerCase(Locale.ROOT);
            if (low.equals("theosis_boss") || low.startsWith("theosis_boss:")) return true;
        }
        return false;
    }

    private Player resolvePlayerAttacker(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            return player;
        }
        if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }
}
