/*
 * Boosts a player's melee damage when the main-hand axe carries the theosis:crit_axe perk. onHit
 * filters the hit by damager, target, perk toggle, game mode, world and item, then asks
 * readOrRollStats for the item's crit chance and crit damage. Those two values are read from the
 * item's persistent data, or rolled once from level-based config ranges and written back. A
 * percentage roll against the chance decides the crit, and the damage is raised by the stored
 * percent, with a lower cap against player targets. close unregisters every handler of this
 * instance.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Random;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PersistentDataNumbers;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * theosis:crit_axe
 *
 * Rules:
 * - Only triggers on player hits while holding an axe
 * - Only works in SURVIVAL/ADVENTURE
 * - Crit chance + crit damage are rolled once per ITEM (first use), stored in PDC
 * - crit_damage is weighted-random; higher tails are rare
 */
public final class CritAxeRuntimeListener implements Listener, AutoCloseable {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * One Random serves both the one-time stat rolls and the per-hit chance roll.
     */
    private final Random rng = new Random();

    /**
     * Both keys are namespaced to the plugin, and stored stats are reused only when both are
     * present on the item.
     */
    private final NamespacedKey keyChance;
    private final NamespacedKey keyDamage;

    public CritAxeRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;

        this.keyChance = new NamespacedKey(perksModule.plugin(), "crit_axe_chance");
        this.keyDamage = new NamespacedKey(perksModule.plugin(), "crit_axe_damage");
    }

    /**
     * Matches perk ids case-insensitively and skips null entries or null ids, so an item with no
     * perk list is treated as having no crit axe.
     */
    private boolean hasCritAxe(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return false;

        for (PerkInstance p : perks) {
            if (p == null || p.perkId() == null) continue;
            if ("theosis:crit_axe".equalsIgnoreCase(p.perkId())) return true;
        }
        return false;
    }

    /**
     * Returns null when the item has no meta or no crit_axe level, and otherwise always returns
     * non-null stats.
     */
    private CritStats readOrRollStats(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        Integer storedChance = PersistentDataNumbers.getInteger(pdc, keyChance);
        Integer storedDamage = PersistentDataNumbers.getInteger(pdc, keyDamage);

        // If only one of the two values is stored, both are rerolled and overwritten.
        if (storedChance != null && storedDamage != null) {
            return new CritStats(storedChance, storedDamage);
        }

        // The level picks the config keys, so level 2 reads level2_crit_chance_min and
        // level2_crit_chance_max, falling back to 10 and 20.
        int lvl = getCritAxeLevel(item);
        if (lvl <= 0) return null;

        int chance = rollIntRange(
                "perks.registry.theosis:crit_axe.settings.level" + lvl + "_crit_chance_min",
                "perks.registry.theosis:crit_axe.settings.level" + lvl + "_crit_chance_max",
                10, 20
        );

        int damage = rollWeightedCritDamage(lvl);

        pdc.set(keyChance, PersistentDataType.INTEGER, chance);
        pdc.set(keyDamage, PersistentDataType.INTEGER, damage);

        // getItemMeta hands out a copy, so the meta has to be written back or the stats would be
        // rerolled on the next hit.
        item.setItemMeta(meta);
        return new CritStats(chance, damage);
    }

    /**
     * Uses the first matching perk and clamps its level to 1..3, which matches the level1..level3
     * config keys. A Throwable from level() counts as level 1, and no matching perk gives 0.
     */
    private int getCritAxeLevel(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null || perks.isEmpty()) return 0;

        for (PerkInstance p : perks) {
            if (p == null || p.perkId() == null) continue;
            if (!"theosis:crit_axe".equalsIgnoreCase(p.perkId())) continue;

            try {
                return Math.max(1, Math.min(3, p.level()));
            } catch (Throwable t) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Picks from an inclusive range, so min 10 and max 20 gives nextInt(11), which yields 10..20.
     * A max below min collapses the range to min.
     */
    private int rollIntRange(String minPath, String maxPath, int defMin, int defMax) {
        int min = config.perks().getInt(minPath, defMin);
        int max = config.perks().getInt(maxPath, defMax);
        if (max < min) max = min;
        return min + rng.nextInt((max - min) + 1);
    }

    /**
     * Weighted pick from [min..max] with larger values being rarer.
     */
    private int rollWeightedCritDamage(int lvl) {
        // Splits [min..max] into four bands per level, chosen by r. With level 1 defaults
        // 100..250, r=0.80 selects the band 121..160.
        FileConfiguration cfg = config.perks();
        int hardCap = cfg.getInt("perks.registry.theosis:crit_axe.settings.crit_damage_hard_cap", 400);

        int min = cfg.getInt("perks.registry.theosis:crit_axe.settings.level" + lvl + "_crit_damage_min", 100);
        int max = cfg.getInt("perks.registry.theosis:crit_axe.settings.level" + lvl + "_crit_damage_max", 250);

        // The hard cap only lowers max. If the cap falls below min, max becomes min.
        max = Math.min(max, hardCap);
        if (max < min) max = min;

        double r = rng.nextDouble();
        int aMin, aMax;

        if (lvl == 1) {
            if (r < 0.75) { aMin = min; aMax = Math.min(max, 120); }
            else if (r < 0.93) { aMin = Math.max(min, 121); aMax = Math.min(max, 160); }
            else if (r < 0.99) { aMin = Math.max(min, 161); aMax = Math.min(max, 220); }
            else { aMin = Math.max(min, 221); aMax = max; }
        } else if (lvl == 2) {
            if (r < 0.65) { aMin = min; aMax = Math.min(max, 150); }
            else if (r < 0.87) { aMin = Math.max(min, 151); aMax = Math.min(max, 220); }
            else if (r < 0.97) { aMin = Math.max(min, 221); aMax = Math.min(max, 300); }
            else { aMin = Math.max(min, 301); aMax = max; }
        } else {
            if (r < 0.55) { aMin = min; aMax = Math.min(max, 180); }
            else if (r < 0.80) { aMin = Math.max(min, 181); aMax = Math.min(max, 250); }
            else if (r < 0.95) { aMin = Math.max(min, 251); aMax = Math.min(max, 320); }
            else { aMin = Math.max(min, 321); aMax = max; }
        }

        // An empty band falls back to the whole range. For example, level 1 with max 150 and
        // r=0.995 gives the band 221..150, so the roll is made over 100..150 instead.
        if (aMax < aMin) { aMin = min; aMax = max; }
        return aMin + rng.nextInt((aMax - aMin) + 1);
    }

    /**
     * Creative and spectator players never trigger crits.
     */
    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * A world is blocked if it appears in any of three places: the config service's perk world
     * check, perks.disabled_worlds, or this perk's worlds_blacklist.
     */
    private boolean isWorldDisabled(Player p) {
        String w = p.getWorld().getName();
        if (config.disabledWorlds() != null && config.isPerkWorldDisabled(w)) return true;

        if (config.perks().getStringList("perks.disabled_worlds").contains(w)) return true;
        return config.perks().getStringList("perks.registry.theosis:crit_axe.worlds_blacklist").contains(w);
    }

    /**
     * HIGHEST priority lets the multiplier scale the damage left by lower-priority handlers, and
     * cancelled hits are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        Player p;
        if (!(e.getDamager() instanceof Player)) return;
        p = (Player) e.getDamager();

        Entity victim = e.getEntity();
        if (!(victim instanceof LivingEntity target)) return;

        if (!config.perks().getBoolean("perks.registry.theosis:crit_axe.enabled", true)) return;
        if (!canUse(p)) return;
        if (isWorldDisabled(p)) return;

        ItemStack inHand = p.getInventory().getItemInMainHand();
        if (inHand == null || inHand.getType().isAir()) return;
        // Axes are recognized only by a material name ending in _AXE.
        if (!inHand.getType().name().endsWith("_AXE")) return;
        if (!hasCritAxe(inHand)) return;

        CritStats stats = readOrRollStats(inHand);
        if (stats == null) return;

        // A stored chance of 15 crits when the roll lands in [0,15), so 0 never crits and 100
        // always does.
        double chanceRoll = rng.nextDouble() * 100.0;
        if (chanceRoll >= stats.critChancePct()) return;

        // Base is the event's damage at this point, so the boost applies on top of earlier
        // modifications.
        double base = e.getDamage();

        // crit_damage is percentage increase: 100 => +100%, 250 => +250%
        double extraMultiplier = stats.critDamagePct() / 100.0;

        // Optional PvP cap: limit how much extra multiplier applies when hitting players
        if (target instanceof Player) {
            double pvpCapExtra = config.perks().getDouble(
                    "perks.registry.theosis:crit_axe.settings.pvp_max_extra_multiplier",
                    0.50 // default: max +50% extra vs players
            );
            // A negative cap counts as 0. At critDamage 250, a base of 8 becomes 28 against mobs
            // but 12 against players with the default cap of 0.50.
            extraMultiplier = Math.min(extraMultiplier, Math.max(0.0, pvpCapExtra));
        }

        double finalDamage = base * (1.0 + extraMultiplier);

        // Apply as a "multiplier" style boost on top of the vanilla damage
        e.setDamage(finalDamage);

        if (config.perks().getBoolean("perks.registry.theosis:crit_axe.settings.particles", true)) {
            target.getWorld().spawnParticle(
                    Particle.CRIT,
                    target.getLocation().add(0, 1.0, 0),
                    10,
                    0.25, 0.25, 0.25,
                    0.05
            );
        }
        if (config.perks().getBoolean("perks.registry.theosis:crit_axe.settings.sound", true)) {
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.8f, 1.0f);
        }
    }

    /**
     * Removes this listener from every HandlerList it was registered in.
     */
    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }

    // ---------------- internal data ----------------

    private record CritStats(int critChancePct, int critDamagePct) {
    }
}
