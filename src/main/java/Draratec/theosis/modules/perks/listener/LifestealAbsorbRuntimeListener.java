package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ActionBarCompat;
import draratec.theosis.util.PersistentDataNumbers;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisScheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Lifesteal (Absorption) for swords, axes and tridents (melee or thrown): on a proc, a share of
 * the damage dealt comes back as absorption hearts, which fade again after a while. The steal %
 * and proc % are the per-item rolls LifestealAbsorbPerk bakes into the lore.
 */
public final class LifestealAbsorbRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:lifesteal_absorb";
    private static final String SETTINGS = "perks.registry." + PERK_ID + ".settings.";
    /**
     * Fixed id, so the max-absorption modifier is replaced rather than stacked and can be found
     * again to remove it.
     */
    private static final UUID MODIFIER_UUID = UUID.fromString("6f0c2a51-3d4e-4b8a-9c71-2e5d8a4f1b93");

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final NamespacedKey keySteal;
    private final NamespacedKey keyChance;

    /**
     * Player id → epoch ms when the granted absorption fades. Cleared on close.
     */
    private final Map<UUID, Long> expiresAt = new ConcurrentHashMap<>();
    private ScheduledTask task;

    public LifestealAbsorbRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        // Same key names LifestealAbsorbPerk and PerkUpgradeStats write.
        this.keySteal = new NamespacedKey(perksModule.plugin(), "lifesteal_absorb_pct");
        this.keyChance = new NamespacedKey(perksModule.plugin(), "lifesteal_absorb_chance");
    }

    public void start() {
        long period = Math.max(5L, config.perks().getLong(SETTINGS + "refresh_ticks", 20L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::expireGrants, period, period);
    }

    /**
     * MONITOR, so the final damage reflects every other change to the hit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof LivingEntity)) return;

        Player player;
        ItemStack weapon;
        if (e.getDamager() instanceof Player p) {
            player = p;
            weapon = p.getInventory().getItemInMainHand();
        } else if (e.getDamager() instanceof Trident trident && trident.getShooter() instanceof Player p) {
            // A thrown trident carries a copy of the item it was thrown from.
            player = p;
            weapon = trident.getItem();
        } else {
            return;
        }
        if (e.getEntity() == player) return;
        if (!canUse(player) || isWorldDisabled(player)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;
        if (!isWeapon(weapon)) return;

        int level = getPerkLevel(weapon);
        if (level <= 0) return;

        double[] stats = readStats(weapon, level);
        double stealPct = stats[0];
        double chancePct = stats[1];
        // Stored as percentages: a proc chance of 25 procs on about one hit in four.
        if (ThreadLocalRandom.current().nextDouble() * 100.0 >= chancePct) return;

        double amount = e.getFinalDamage() * stealPct / 100.0;
        if (amount <= 0.0) return;
        double granted = grantAbsorption(player, amount);
        if (granted <= 0.0) return;

        feedback(player, granted);
    }

    /**
     * Adds absorption up to max_absorption (health points). Returns what was actually added.
     */
    private double grantAbsorption(Player player, double amount) {
        double cap = Math.max(0.0, config.perks().getDouble(SETTINGS + "max_absorption", 8.0));
        if (cap <= 0.0) return 0.0;
        AttributeInstance maxAbsorption = player.getAttribute(TheosisAttributes.GENERIC_MAX_ABSORPTION);
        if (maxAbsorption == null) return 0.0;

        double current = player.getAbsorptionAmount();
        double next = Math.min(cap, current + amount);
        if (next <= current) return 0.0;

        // The server clamps absorption to the max-absorption attribute (0 for a plain player), so
        // the cap is raised by this perk's own modifier first.
        removeModifier(maxAbsorption);
        maxAbsorption.addModifier(new AttributeModifier(MODIFIER_UUID, "theosis.lifesteal_absorb", cap, AttributeModifier.Operation.ADD_NUMBER));
        player.setAbsorptionAmount(next);

        // Every proc renews the fade time, 200 ticks (10 s) by default.
        long durationMs = Math.max(20L, config.perks().getLong(SETTINGS + "absorption_duration_ticks", 200L)) * 50L;
        expiresAt.put(player.getUniqueId(), System.currentTimeMillis() + durationMs);
        return next - current;
    }

    private void expireGrants() {
        if (expiresAt.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Long> en : expiresAt.entrySet()) {
            if (en.getValue() > now) continue;
            UUID id = en.getKey();
            Long deadline = en.getValue();
            // Two-argument remove keeps a deadline renewed by a proc in the meantime.
            expiresAt.remove(id, deadline);
            Player player = Bukkit.getPlayer(id);
            if (player == null) continue;
            TheosisScheduler.entity(perksModule.plugin(), player, () -> {
                // A proc after scheduling started a new grant; leave it.
                if (expiresAt.containsKey(id)) return;
                removeGrant(player);
            });
        }
    }

    /**
     * Drops this perk's modifier, then trims absorption to whatever cap other sources (an
     * Absorption potion) still give.
     */
    private void removeGrant(Player player) {
        AttributeInstance maxAbsorption = player.getAttribute(TheosisAttributes.GENERIC_MAX_ABSORPTION);
        if (maxAbsorption == null) return;
        if (!removeModifier(maxAbsorption)) return;
        double cap = Math.max(0.0, maxAbsorption.getValue());
        if (player.getAbsorptionAmount() > cap) {
            player.setAbsorptionAmount(cap);
        }
    }

    private boolean removeModifier(AttributeInstance instance) {
        boolean removed = false;
        for (AttributeModifier modifier : instance.getModifiers()) {
            if (MODIFIER_UUID.equals(modifier.getUniqueId())) {
                instance.removeModifier(modifier);
                removed = true;
            }
        }
        return removed;
    }

    private void feedback(Player player, double granted) {
        if (config.perks().getBoolean(SETTINGS + "particles", true)) {
            player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0, 1.2, 0), 3, 0.2, 0.2, 0.2, 0.01);
        }
        if (config.perks().getBoolean(SETTINGS + "play_sound", true)) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.2f);
        }
        if (config.perks().getBoolean(SETTINGS + "show_actionbar", true)) {
            // Health points shown as-is with one decimal, like the old lifesteal effect.
            ActionBarCompat.send(player, Component.text("+" + String.format(Locale.ROOT, "%.1f", granted) + " ❤", NamedTextColor.GOLD));
        }
    }

    /**
     * {steal %, proc %} from the item. An item whose lore was never built has no rolls yet; it
     * then uses the low end of its level's ranges, without writing anything (a thrown trident
     * only holds a copy).
     */
    private double[] readStats(ItemStack weapon, int level) {
        ItemMeta meta = weapon.getItemMeta();
        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            Double steal = PersistentDataNumbers.getDouble(pdc, keySteal);
            Double chance = PersistentDataNumbers.getDouble(pdc, keyChance);
            if (steal != null && chance != null) return new double[]{steal, chance};
        }
        return new double[]{
                config.perks().getDouble(SETTINGS + "level" + level + "_steal_pct_min", 4.0),
                config.perks().getDouble(SETTINGS + "level" + level + "_proc_chance_min", 20.0)
        };
    }

    private boolean isWeapon(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        String n = item.getType().name();
        return n.endsWith("_SWORD") || n.endsWith("_AXE") || n.equals("TRIDENT");
    }

    /**
     * First matching level, at least 1; 0 when the item lacks the perk.
     */
    private int getPerkLevel(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId())) return Math.max(1, perk.level());
        }
        return 0;
    }

    private boolean canUse(Player player) {
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Registered straight with the plugin manager, so the module's world filter does not apply;
     * the global disabled-world list is checked here instead.
     */
    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        expiresAt.remove(player.getUniqueId());
        removeGrant(player);
    }

    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        expiresAt.clear();
        TheosisScheduler.players(perksModule.plugin(), this::removeGrant);
        HandlerList.unregisterAll(this);
    }
}
