package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Hawk Eye (bow): arrows fly flatter. While tracked, each tick gives back part of the drop that
 * gravity took, so long shots land closer to where they were aimed.
 */
public final class HawkEyeRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:hawk_eye";
    private static final String SETTINGS = "perks.registry." + PERK_ID + ".settings.";
    /**
     * Vanilla arrow gravity, in blocks per tick squared.
     */
    private static final double ARROW_GRAVITY = 0.05;

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    private ScheduledTask tickTask;
    /**
     * Arrow id → tracked arrow. Entries leave on hit, landing, timeout or shooter quit.
     */
    private final Map<UUID, TrackedArrow> tracked = new ConcurrentHashMap<>();

    public HawkEyeRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // Gravity acts every tick, so the correction runs every tick too.
        tickTask = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 1L, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!(e.getProjectile() instanceof AbstractArrow arrow)) return;
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;

        ItemStack bow = e.getBow();
        if (bow == null || bow.getType() != Material.BOW) return;
        int level = getPerkLevel(bow);
        if (level <= 0) return;

        // Share of gravity cancelled: 0.5 at level 1 and 0.8 at level 2 by default. Clamped to
        // 0..1, so an arrow never rises on its own.
        double share = config.perks().getDouble(SETTINGS + "gravity_reduction_by_level." + level, level == 1 ? 0.5 : 0.8);
        share = Math.max(0.0, Math.min(1.0, share));
        if (share <= 0.0) return;
        int maxTicks = Math.max(1, config.perks().getInt(SETTINGS + "max_flight_ticks", 100));

        tracked.put(arrow.getUniqueId(), new TrackedArrow(arrow, p.getUniqueId(), share * ARROW_GRAVITY, maxTicks));
    }

    /**
     * Not skipped for cancelled hits: any hit ends the correction.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onProjectileHit(ProjectileHitEvent e) {
        tracked.remove(e.getEntity().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID playerId = e.getPlayer().getUniqueId();
        tracked.entrySet().removeIf(en -> en.getValue().shooterId().equals(playerId));
    }

    private void tick() {
        if (tracked.isEmpty()) return;
        for (Map.Entry<UUID, TrackedArrow> en : tracked.entrySet()) {
            UUID arrowId = en.getKey();
            TrackedArrow ta = en.getValue();
            // Runs on the arrow's own scheduler; the retire callback drops arrows that are gone.
            TheosisScheduler.entity(perksModule.plugin(), ta.arrow(),
                    () -> tickArrow(arrowId, ta),
                    () -> tracked.remove(arrowId, ta));
        }
    }

    private void tickArrow(UUID arrowId, TrackedArrow ta) {
        AbstractArrow arrow = ta.arrow();
        if (!arrow.isValid() || arrow.isDead() || arrow.isInBlock() || arrow.isOnGround()
                || arrow.getTicksLived() > ta.maxTicks()) {
            tracked.remove(arrowId, ta);
            return;
        }
        // A hit or quit may have removed the entry after this task was scheduled.
        if (tracked.get(arrowId) != ta) return;
        Vector v = arrow.getVelocity();
        arrow.setVelocity(v.setY(v.getY() + ta.liftPerTick()));
    }

    /**
     * Highest matching level clamped to 1..2, or 0 when the bow lacks the perk.
     */
    private int getPerkLevel(ItemStack bow) {
        List<PerkInstance> perks = itemService.getPerks(bow);
        int level = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) continue;
            if (PERK_ID.equalsIgnoreCase(perk.perkId())) {
                level = Math.max(level, Math.max(1, Math.min(2, perk.level())));
            }
        }
        return level;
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
     */
    @Override
    public void close() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        tracked.clear();
        HandlerList.unregisterAll(this);
    }

    private record TrackedArrow(AbstractArrow arrow, UUID shooterId, double liftPerTick, int maxTicks) {}
}
