package draratec.theosis.modules.perks.listener;

import draratec.theosis.compat.BedrockPlayerSupport;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Chest Elytra: a chestplate that glides like an elytra. Gliding starts on sneak in mid-air or
 * when falling fast, and is kept while airborne with food left (the server would otherwise stop
 * it at once, since no real elytra is worn).
 */
public final class ChestElytraRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:chest_elytra";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final EquippedPerkCache perkCache;
    private ScheduledTask task;

    public ChestElytraRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService, EquippedPerkCache perkCache) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
        this.perkCache = perkCache;
    }

    public void start() {
        // A short period, so a fall is caught before much height is lost.
        long period = Math.max(2L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 4L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 10L, period);
    }

    private void tick() {
        if (!isEnabled()) return;
        // Downward velocity is negative; with the default 0.35 hops and small drops do not glide.
        double minFallSpeed = config.perks().getDouble("perks.registry." + PERK_ID + ".settings.min_fall_speed", 0.35);
        TheosisScheduler.players(perksModule.plugin(), p -> {
            if (p == null || !p.isOnline()) return;
            if (!canUse(p) || isWorldDisabled(p) || !hasPerk(p)) return;
            if (p.isGliding() || p.isOnGround() || p.isSwimming() || p.isFlying() || p.isInsideVehicle()) return;
            if (p.getVelocity().getY() < -minFallSpeed) tryStartGlide(p);
        });
    }

    /**
     * Called by FlightBoots when it revokes perk flight in mid-air, so the fall turns into a
     * glide. The caller has already checked that the player is airborne and not swimming, riding
     * or gliding.
     */
    public void activateGlideAfterBootsFlightDisabled(Player p) {
        if (p == null || !p.isOnline()) return;
        if (!isEnabled() || !canUse(p) || isWorldDisabled(p)) return;
        tryStartGlide(p);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent e) {
        // Only pressing sneak starts a glide; releasing it does nothing.
        if (!e.isSneaking()) return;
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".settings.toggle_on_sneak", true)) return;
        Player p = e.getPlayer();
        if (!isEnabled() || !canUse(p) || isWorldDisabled(p) || !hasPerk(p)) return;
        if (p.isOnGround() || p.isSwimming() || p.isFlying() || p.isInsideVehicle()) return;
        tryStartGlide(p);
    }

    /**
     * Runs late and only on stops still pending. Landing or an empty food bar lets the glide end.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onToggleGlide(EntityToggleGlideEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!p.isGliding() || e.isGliding()) return;
        if (p.isOnGround() || p.getFoodLevel() <= 0) return;
        if (!isEnabled() || !canUse(p) || isWorldDisabled(p) || !hasPerk(p)) return;
        e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // A perk glide must not carry over to the next login.
        if (p.isGliding() && hasPerk(p)) p.setGliding(false);
    }

    private void tryStartGlide(Player p) {
        // Repeated here so the sneak and FlightBoots paths also refuse swimming or riding players.
        if (p.isSwimming() || p.isInsideVehicle() || p.isGliding()) return;
        p.setGliding(true);
        // A soft push along the view, horizontal only, so a falling player keeps falling.
        Vector look = p.getLocation().getDirection().normalize().multiply(0.20);
        p.setVelocity(p.getVelocity().setX(look.getX()).setZ(look.getZ()));
    }

    /**
     * Same lookup as FlightBoots: the cache first, then the chestplate itself for Bedrock players.
     */
    private boolean hasPerk(Player p) {
        if (perkCache != null && perkCache.has(p, EquipmentSlot.CHEST, PERK_ID)) return true;
        if (!BedrockPlayerSupport.isBedrock(p)) return false;
        ItemStack chest = p.getInventory().getChestplate();
        if (chest == null || chest.getType().isAir()) return false;
        return itemService.getPerks(chest).stream()
                .anyMatch(perk -> perk != null && perk.perkId() != null && perk.perkId().equalsIgnoreCase(PERK_ID));
    }

    private boolean isEnabled() {
        return config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true);
    }

    /**
     * Creative and spectator fly on their own, so the perk leaves them alone.
     */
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
        if (task != null) {
            task.cancel();
            task = null;
        }
        HandlerList.unregisterAll(this);
    }
}
