package draratec.theosis.modules.perks.listener;

import java.util.List;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisEffectGuard;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Campfire Spirit (chestplate or leggings): standing near a lit campfire grants Regeneration. A
 * timer checks every player, like the old campfire comfort tweak.
 */
public final class CampfireSpiritRuntimeListener implements Listener, AutoCloseable {

    private static final String PERK_ID = "theosis:campfire_spirit";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    private ScheduledTask task;

    public CampfireSpiritRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // Floored at 10 ticks; read once at start.
        long refreshTicks = Math.max(10L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 20L));
        task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 20L, refreshTicks);
    }

    private void tick() {
        if (!config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true)) return;
        String path = "perks.registry." + PERK_ID + ".settings.";
        // The scan is a cube of (2r+1)^3 blocks per player, so the radius is kept within 1..8.
        int radius = Math.max(1, Math.min(8, config.perks().getInt(path + "radius", 4)));
        // Outlasts the refresh period, so the effect does not blink between runs.
        int regenTicks = Math.max(40, config.perks().getInt(path + "regen_ticks", 60));
        int regenAmplifier = Math.max(0, config.perks().getInt(path + "regen_amplifier", 0));

        TheosisScheduler.players(perksModule.plugin(), p -> {
            if (!p.isOnline() || p.isDead()) return;
            if (!canUse(p) || isWorldDisabled(p)) return;
            // Either piece carries the perk; one is enough.
            if (!hasPerk(p.getInventory().getChestplate()) && !hasPerk(p.getInventory().getLeggings())) return;
            if (!hasLitCampfireNearby(p.getLocation(), radius)) return;

            PotionEffect current = p.getPotionEffect(PotionEffectType.REGENERATION);
            // Refreshed only when missing, weaker or about to run out; a stronger regen stays.
            if (current != null && current.getAmplifier() > regenAmplifier) return;
            if (current != null && current.getAmplifier() == regenAmplifier && current.getDuration() > regenTicks / 2) return;
            TheosisEffectGuard.applyPotion(
                    perksModule.plugin(),
                    p,
                    PotionEffectType.REGENERATION,
                    new PotionEffect(PotionEffectType.REGENERATION, regenTicks, regenAmplifier, true, false, true),
                    PERK_ID,
                    true
            );
        });
    }

    /**
     * Campfires and soul campfires count, but only while lit.
     */
    private boolean hasLitCampfireNearby(Location loc, int r) {
        World w = loc.getWorld();
        if (w == null) return false;
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        for (int x = bx - r; x <= bx + r; x++) {
            for (int y = by - r; y <= by + r; y++) {
                for (int z = bz - r; z <= bz + r; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    Material m = b.getType();
                    if (m != Material.CAMPFIRE && m != Material.SOUL_CAMPFIRE) continue;
                    if (b.getBlockData() instanceof Lightable lit && lit.isLit()) return true;
                }
            }
        }
        return false;
    }

    private boolean hasPerk(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi != null && PERK_ID.equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        return config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(world));
    }

    /**
     * PerksModule only calls close(), so this unregisters as well. The short regen left on a
     * player simply runs out.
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
