/*
 * Adds extra loot when a mob that a player hit in melee with a hunters_mark trident later dies to
 * that same player within a time window. onMeleeHit stores a mark per victim UUID, holding the
 * player, an expiry time and the weapon's Looting level. onDeath removes the mark and, if the
 * killer, the time and the world still qualify, rolls a proc chance and appends scaled copies of
 * the existing drops. A later hit on the same mob replaces the earlier mark, so the last player to
 * mark it is the one who can trigger the bonus.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

public final class HuntersMarkRuntimeListener implements Listener {
    private static final String PERK_ID = "theosis:hunters_mark";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Maps victim UUID to its mark; entries are removed only when the victim dies.
     */
    private final Map<UUID, MarkData> marks = new ConcurrentHashMap<>();

    public HuntersMarkRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR with ignoreCancelled marks only hits that went through. The damager must be the
     * player, so a thrown trident, whose damager is the projectile, does not mark.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMeleeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        // Players are never marked, matching onDeath, which ignores player deaths.
        if (target instanceof Player) return;

        ItemStack weapon = player.getInventory().getItemInMainHand();
        if (weapon == null || weapon.getType() != Material.TRIDENT) return;
        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        String path = "perks.registry." + PERK_ID + ".settings.";
        // The window lasts at least 1 second and defaults to 6000 ms from the hit.
        long markWindowMs = Math.max(1000L, config.perks().getLong(path + "mark_window_ms", 6000L));

        // Looting is read and stored at hit time, so switching weapons before the kill does not
        // change the roll.
        int lootingLevel = Math.max(0, weapon.getEnchantmentLevel(Enchantment.LOOTING));
        marks.put(target.getUniqueId(), new MarkData(
                player.getUniqueId(),
                System.currentTimeMillis() + markWindowMs,
                lootingLevel
        ));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) return;

        // The mark is removed before any other check, so a death consumes it whether or not the
        // bonus pays out.
        MarkData mark = marks.remove(entity.getUniqueId());
        if (mark == null) return;

        Player killer = entity.getKiller();
        if (killer == null) return;
        // The credited killer must be the player who placed the mark, and the death must come
        // before the mark expires.
        if (!killer.getUniqueId().equals(mark.killerId)) return;
        if (System.currentTimeMillis() > mark.expiresAtMs) return;
        if (config.isPerkWorldDisabled(killer.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(killer.getWorld().getName())) return;

        String path = "perks.registry." + PERK_ID + ".settings.";

        double baseProcChance = config.perks().getDouble(path + "proc_chance", 0.14D);
        double lootingBonusChance = config.perks().getDouble(path + "looting_bonus_proc_chance_per_level", 0.05D);
        double maxProcChance = config.perks().getDouble(path + "max_proc_chance", 0.28D);
        double bonusMultiplierBase = config.perks().getDouble(path + "bonus_multiplier_base", 1.0D);
        double bonusMultiplierPerLooting = config.perks().getDouble(path + "bonus_multiplier_per_looting_level", 0.10D);
        boolean playSound = config.perks().getBoolean(path + "play_sound", true);
        boolean particles = config.perks().getBoolean(path + "particles", true);

        // Example: with defaults and Looting 3, the chance is 0.14 + 3 × 0.05 = 0.29, capped to
        // 0.28; the roll fails whenever the random value exceeds it.
        double finalProcChance = Math.min(maxProcChance, baseProcChance + mark.lootingLevel * lootingBonusChance);
        if (ThreadLocalRandom.current().nextDouble() > finalProcChance) {
            return;
        }

        // The multiplier scales each drop's amount; with defaults and Looting 3 it is 1.0 + 0.3 =
        // 1.3.
        double extraMultiplier = Math.max(0.0D, bonusMultiplierBase + mark.lootingLevel * bonusMultiplierPerLooting);
        if (extraMultiplier <= 0.0D) {
            return;
        }

        List<ItemStack> extras = new ArrayList<>();
        // The loop iterates a copy of the drops, and extras are appended only after the loop, so
        // bonus items are never scaled a second time.
        for (ItemStack drop : new ArrayList<>(event.getDrops())) {
            if (drop == null || drop.getType().isAir() || drop.getAmount() <= 0) continue;
            addScaledExtraDrops(extras, drop, extraMultiplier);
        }

        if (extras.isEmpty()) {
            return;
        }

        event.getDrops().addAll(extras);

        if (particles) {
            entity.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, entity.getLocation().add(0.0D, 1.0D, 0.0D), 16, 0.30D, 0.35D, 0.30D, 0.05D);
            entity.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, entity.getLocation().add(0.0D, 1.0D, 0.0D), 10, 0.20D, 0.25D, 0.20D, 0.02D);
        }

        if (playSound) {
            killer.playSound(killer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.65F, 1.45F);
            killer.playSound(killer.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.75F, 1.15F);
        }
    }

    /**
     * Takes the floor of amount × multiplier and adds one more with probability equal to the
     * fraction: 3 × 1.3 = 3.9 gives 3 extra items, or 4 in 90% of cases.
     */
    private void addScaledExtraDrops(List<ItemStack> out, ItemStack original, double multiplier) {
        int baseAmount = original.getAmount();
        double rawExtra = baseAmount * multiplier;

        int extraAmount = (int) Math.floor(rawExtra);
        double fractional = rawExtra - extraAmount;
        if (ThreadLocalRandom.current().nextDouble() < fractional) {
            extraAmount++;
        }

        if (extraAmount <= 0) {
            return;
        }

        // Splits the extra amount into stacks no larger than the item's max stack size; for
        // example, 70 extra with a max of 64 gives stacks of 64 and 6.
        int maxStack = Math.max(1, original.getMaxStackSize());
        while (extraAmount > 0) {
            int give = Math.min(maxStack, extraAmount);
            ItemStack clone = original.clone();
            clone.setAmount(give);
            out.add(clone);
            extraAmount -= give;
        }
    }

    /**
     * Highest hunters_mark level on the item, matched case-insensitively; 0 for null or air.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return 0;
        }

        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;

        for (PerkInstance perk : perks) {
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }

        return max;
    }

    /**
     * Records who may claim the bonus, the epoch-ms deadline, and the Looting level captured at
     * hit time.
     */
    private static final class MarkData {
        private final UUID killerId;
        private final long expiresAtMs;
        private final int lootingLevel;

        private MarkData(UUID killerId, long expiresAtMs, int lootingLevel) {
            this.killerId = killerId;
            this.expiresAtMs = expiresAtMs;
            this.lootingLevel = lootingLevel;
        }
    }
}
