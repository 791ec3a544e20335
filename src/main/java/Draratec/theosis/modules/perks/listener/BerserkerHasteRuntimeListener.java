/*
 * On a player's direct melee hit, an item carrying berserker haste gives the attacker Haste and
 * Strength for a configured time and then starts a per-player cooldown. The perk level comes from
 * the first matching perk entry, is clamped to 1..3, and is then capped by the item's rarity. The
 * cooldown is checked before anything is applied and is set only when the effects fire. Effects go
 * through TheosisEffectGuard tagged with this perk's source id. close drops all cooldowns and
 * unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisEffectGuard;

import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class BerserkerHasteRuntimeListener implements Listener, AutoCloseable {

    /**
     * Passed to TheosisEffectGuard so effects from this perk carry a fixed source tag.
     */
    private static final String SOURCE_ID = "theosis:berserker_haste";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final PerkDeadlines cooldownUntil = new PerkDeadlines();

    public BerserkerHasteRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * Runs last and skips cancelled hits, so only damage that went through can trigger the buff.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        // The damager must be the player itself, so projectile hits never trigger the perk.
        if (!(e.getDamager() instanceof Player p)) return;
        if (!canUse(p)) return;
        if (isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:berserker_haste.enabled", true)) return;

        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) return;

        PerkInstance found = null;
        List<PerkInstance> perks = itemService.getPerks(hand);
        if (perks == null || perks.isEmpty()) return;

        // Takes the first matching entry even if later entries have higher levels.
        for (PerkInstance pi : perks) {
            if (pi == null || pi.perkId() == null) continue;
            if ("theosis:berserker_haste".equalsIgnoreCase(pi.perkId())) {
                found = pi;
                break;
            }
        }

        if (found == null) return;

        // A stored level of 0 becomes 1. A level 3 perk on a RARE item is capped to 2.
        int level = Math.max(1, Math.min(3, found.level()));
        Rarity rarity = itemService.getRarity(hand);
        if (rarity != null) {
            level = Math.min(level, maxAllowedLevelForRarity(rarity));
        }

        long now = System.currentTimeMillis();
        long until = cooldownUntil.get(p.getUniqueId());
        // Hits during the cooldown do nothing and do not extend it.
        if (now < until) return;

        int durationTicks = getDurationTicks(level);
        int cooldownSeconds = getCooldownSeconds(level);
        // With defaults, level 2 gives 10 s, which is stored as a deadline 10000 ms ahead.
        long cooldownMs = cooldownSeconds * 1000L;
        cooldownUntil.put(p.getUniqueId(), now + cooldownMs);

        int amp = level - 1;

        // The PotionEffect flags are ambient on, particles off and icon shown.
        TheosisEffectGuard.applyPotion(
                perksModule.plugin(),
                p,
                PotionEffectType.HASTE,
                new PotionEffect(PotionEffectType.HASTE, durationTicks, amp, true, false, true),
                SOURCE_ID,
                true
        );
        TheosisEffectGuard.applyPotion(
                perksModule.plugin(),
                p,
                PotionEffectType.STRENGTH,
                new PotionEffect(PotionEffectType.STRENGTH, durationTicks, amp, true, false, true),
                SOURCE_ID,
                true
        );

        if (config.perks().getBoolean("perks.registry.theosis:berserker_haste.settings.play_sound", true)) {
            // Pitch rises by 0.05 per level: 1.00, 1.05 and 1.10 for levels 1 to 3.
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.7f, 0.95f + (level * 0.05f));
        }
    }

    private int getDurationTicks(int level) {
        // Defaults to 80 ticks, which is 4 s at 20 ticks per second, with a floor of 20 ticks.
        String path = "perks.registry.theosis:berserker_haste.settings.duration_ticks_level_" + level;
        return Math.max(20, config.perks().getInt(path, 80));
    }

    private int getCooldownSeconds(int level) {
        // The defaults shorten with level, at 12, 10 and 8 seconds. Any configured value is
        // floored at 1 second.
        String path = "perks.registry.theosis:berserker_haste.settings.cooldown_seconds_level_" + level;
        return Math.max(1, config.perks().getInt(path, switch (level) {
            case 1 -> 12;
            case 2 -> 10;
            default -> 8;
        }));
    }

    private int maxAllowedLevelForRarity(Rarity rarity) {
        return switch (rarity) {
            case COMMON, UNCOMMON -> 1;
            case RARE, EPIC -> 2;
            case MYTHIC -> 3;
        };
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Checks only the ConfigService world check and the global perks.disabled_worlds list.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        List<String> list = config.perks().getStringList("perks.disabled_worlds");
        return list.contains(world);
    }

    @Override
    public void close() {
        cooldownUntil.clear();
        HandlerList.unregisterAll(this);
    }
}
