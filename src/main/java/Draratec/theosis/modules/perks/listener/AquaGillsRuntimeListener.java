package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Aqua Gills (helmet): while the wearer is in water, each run gives back part of the air lost
 * since the last run. The share grows with the level; at a share of 1 or more the air is kept
 * full, like the old aqua_gills effect did.
 */
public final class AquaGillsRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:aqua_gills";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final EquippedPerkCache perkCache;
    private ScheduledTask task;

    public AquaGillsRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, EquippedPerkCache perkCache) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.perkCache = perkCache;
    }

    public void start() {
        // Read once; the air share below is measured against this same period.
        long period = Math.max(10L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 20L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), () -> tick(period), 20L, period);
    }

    private void tick(long period) {
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;
        TheosisScheduler.players(perksModule.plugin(), p -> tickPlayer(p, period));
    }

    private void tickPlayer(Player p, long period) {
        if (p == null || !p.isOnline()) return;
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!p.isInWaterOrBubbleColumn()) return;
        // The cache answers the cheap "is it worn" question; the level still comes from the helmet.
        if (!perkCache.has(p, EquipmentSlot.HEAD, PERK_ID)) return;
        int level = getPerkLevel(p.getInventory().getHelmet());
        if (level <= 0) return;

        String base = "perks.registry." + PERK_ID + ".settings.";
        // Vanilla drains one air tick per game tick underwater, so a run's loss is about the
        // period. Defaults: level 1 halves the loss, level 2 saves three quarters, level 3 keeps
        // the air full.
        double share = config.perks().getDouble(base + "air_saved_by_level." + level, defaultShare(level));
        if (share <= 0.0) return;

        int max = p.getMaximumAir();
        int air = p.getRemainingAir();
        int next = share >= 1.0 ? max : Math.min(max, air + (int) Math.round(period * share));
        if (next <= air) return;
        p.setRemainingAir(next);

        if (config.perks().getBoolean(base + "particles", true)) {
            // Shown to the wearer only, at head height.
            p.spawnParticle(Particle.BUBBLE, p.getLocation().add(0, 1, 0), 3, 0.2, 0.1, 0.2, 0.005);
        }
    }

    private double defaultShare(int level) {
        return switch (level) {
            case 1 -> 0.5;
            case 2 -> 0.75;
            default -> 1.0;
        };
    }

    /**
     * Highest matching level clamped to 1..3, or 0 when the helmet lacks the perk.
     */
    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId())) {
                max = Math.max(max, Math.max(1, Math.min(3, perk.level())));
            }
        }
        return max;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    /**
     * PerksModule releases this listener with close() alone, so the handlers are removed here.
     * Nothing lingers on players: restored air is vanilla state.
     */
    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        HandlerList.unregisterAll(this);
    }
}
