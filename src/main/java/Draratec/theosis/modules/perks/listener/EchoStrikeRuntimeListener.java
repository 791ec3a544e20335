/*
 * Gives a sword-wielding player a chance to land a second, delayed hit on the same target. onHit
 * runs cheap gates first (attacker and target types, the recursion mark, game mode, world, perk
 * toggle), then reads level-dependent chance and delay from the perks config. It derives the echo
 * damage from the hit's final damage and schedules a task against the target through
 * TheosisScheduler. That task marks the target with metadata while dealing the echo, so the damage
 * event it raises is ignored here, then clears the mark.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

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
import org.bukkit.metadata.FixedMetadataValue;

/**
 * «Echo Strike».
 *
 * Эффект: при ударе мечом есть шанс второго отложенного удара спустя несколько тиков.
 */
public final class EchoStrikeRuntimeListener implements Listener, AutoCloseable {

    /**
     * Compared case-insensitively with each perk id on the held item.
     */
    private static final String SOURCE_ID = "theosis:echo_strike";
    /**
     * Present on the target only while the echo's damage call runs.
     */
    private static final String META_KEY = "THEOSIS_ECHO";

    private final PerksModule perksModule;
    private final draratec.theosis.config.ConfigService config;
    private final draratec.theosis.core.TheosisItemService itemService;

    public EchoStrikeRuntimeListener(PerksModule perksModule,
                                     ConfigService config,
                                     TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR plus ignoreCancelled means cancelled hits never echo, and getFinalDamage is read
     * after other handlers have had their turn.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        // The echo's own damage call can raise this event again while the mark is set; returning
        // here keeps an echo from producing another echo.
        if (target.hasMetadata(META_KEY)) return; // защита от рекурсии
        if (!canUse(player)) return;
        if (isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:echo_strike.enabled", true)) return;

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!isSword(hand)) return;
        PerkInstance found = findPerk(hand);
        if (found == null) return;

        // Clamped to 1..2: a level-5 perk behaves as level 2, and level 0 as level 1.
        int level = Math.max(1, Math.min(2, found.level()));
        String path = "perks.registry.theosis:echo_strike.settings.";
        // Lookup order is proc_chance_level_N, then proc_chance, then a default of 0.18 for level
        // 1 or 0.25 for level 2, all normalised by chanceValue.
        double procChance = chanceValue(config.perks().getDouble(path + "proc_chance_level_" + level,
                config.perks().getDouble(path + "proc_chance", 0.18 + (level - 1) * 0.07)));

        // nextDouble is in [0,1), so a chance of 0 never proceeds and 1.0 always does.
        if (ThreadLocalRandom.current().nextDouble() >= procChance) return;

        // Same level-first lookup, defaulting to 10 ticks and never below 1.
        long delayTicks = Math.max(1L, config.perks().getLong(path + "delay_ticks_level_" + level,
                config.perks().getLong(path + "delay_ticks", 10L)));
        double damageMultiplier = Math.max(0.0D, config.perks().getDouble(path + "echo_damage_multiplier", 0.5D));
        // Example: 8 final damage with the default 0.5 multiplier gives 4 echo damage; a
        // multiplier of 0 stops here.
        double echoDamage = Math.max(0D, event.getFinalDamage() * damageMultiplier);
        if (echoDamage <= 0D) return;

        // Player and target are captured, so both are re-checked when the task finally runs.
        TheosisScheduler.entityLater(perksModule.plugin(), target, () -> {
            if (!player.isOnline()) return;
            if (!target.isValid() || target.isDead()) return;

            // Set before the damage and removed in finally, so a throwing damage call cannot leave
            // the target permanently immune to echoes.
            target.setMetadata(META_KEY, new FixedMetadataValue(perksModule.plugin(), true));
            try {
                // урон от имени игрока — только если текущий поток владеет регионом игрока
                if (TheosisRegionOwnership.isOwned(player)) {
                    target.damage(echoDamage, player);
                } else {
                    // Without a source entity the echo is not attributed to the player.
                    target.damage(echoDamage);
                }
            } finally {
                target.removeMetadata(META_KEY, perksModule.plugin());
            }

            if (config.perks().getBoolean(path + "play_sound", true)) {
                target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ALLAY_HURT, 0.7F, 1.5F);
            }
        }, delayTicks);
    }

    /**
     * Returns the first matching perk, or null for a null or empty list.
     */
    private PerkInstance findPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return null;
        for (PerkInstance perk : perks) {
            if (perk != null && perk.perkId() != null && SOURCE_ID.equalsIgnoreCase(perk.perkId())) return perk;
        }
        return null;
    }

    private boolean isSword(ItemStack item) {
        // Any material whose name ends in _SWORD counts.
        return item != null && !item.getType().isAir() && item.getType().name().endsWith("_SWORD");
    }

    /**
     * Values above 1 are read as percentages: 18 becomes 0.18 and 150 is capped at 1.0. Exactly
     * 1.0 stays 1.0, and anything at or below 0 becomes 0.
     */
    private double chanceValue(double raw) {
        if (raw <= 0) return 0.0;
        if (raw > 1.0) return Math.min(1.0, raw / 100.0);
        return Math.min(1.0, raw);
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * The two config lists are matched with exact, case-sensitive contains.
     */
    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry.theosis:echo_strike.worlds_blacklist").contains(world);
    }


    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
