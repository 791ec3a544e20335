/*
 * Pulls nearby dropped items and experience orbs to a player right after they break a block while
 * holding a tool that carries the vacuum pop perk. onBreak checks the world filters, the perk on
 * the main-hand item, a per-player cooldown and a random roll. It then schedules one task on the
 * player a tick later. That task hands each matching nearby entity to that entity's own scheduler,
 * which teleports it beside the player and then clears an item's pickup delay. The cooldown map is
 * the only state kept between events, and its entries are overwritten rather than removed.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class VacuumPopRuntimeListener implements Listener {

    private static final String PERK_ID = "theosis:vacuum_pop";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Maps a player's UUID to the epoch millisecond until which the perk cannot fire again for
     * them; an entry is written only when a proc succeeds.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public VacuumPopRuntimeListener(PerksModule perksModule,
                                    ConfigService config,
                                    TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Breaks that happen while ExpeditionBlockOps.probing() returns true are ignored entirely.
        if (ExpeditionBlockOps.probing()) return;

        Player player = event.getPlayer();
        if (player == null) return;

        // Two separate world filters apply: the config service's own check and the shared
        // perks.disabled_worlds list; either one stops the perk.
        if (config.isPerkWorldDisabled(player.getWorld().getName())) return;
        if (config.perks().getStringList("perks.disabled_worlds").contains(player.getWorld().getName())) return;

        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType().isAir()) return;

        // getPerkLevel returns 0 when the tool lacks the perk, so any positive level lets the perk
        // run.
        int level = getPerkLevel(tool);
        if (level <= 0) return;

        String base = "perks.registry." + PERK_ID + ".settings.";

        double chance = config.perks().getDouble(base + "proc_chance", 0.20);
        long cooldownMs = Math.max(0L, config.perks().getLong(base + "cooldown_ms", 1000L));

        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(player.getUniqueId(), 0L);

        // The cooldown is checked before the roll and is only set after a roll succeeds, so failed
        // rolls cost nothing. With cooldown_ms 1000 and a proc at t=5000, until becomes 6000;
        // breaks up to 5999 return here and a break at 6000 rolls again.
        if (until > now) return;
        // Math.random() is in [0,1) and the roll fails when the draw exceeds chance, so 0.20
        // succeeds for draws up to 0.20 (about one in five), and any chance of 1 or more always
        // succeeds.
        if (Math.random() > chance) return;

        cooldowns.put(player.getUniqueId(), now + cooldownMs);

        double radius = config.perks().getDouble(base + "radius", 3.5);

        boolean affectItems = config.perks().getBoolean(base + "affect_items", true);
        boolean affectXp = config.perks().getBoolean(base + "affect_xp", true);
        boolean playSound = config.perks().getBoolean(base + "play_sound", true);
        boolean particles = config.perks().getBoolean(base + "particles", true);

        // The block's centre is captured now, because the range filter later measures from it.
        Location origin = event.getBlock().getLocation().add(0.5, 0.5, 0.5);

        // Run one tick later so the block's drops have spawned.
        TheosisScheduler.entityLater(perksModule.plugin(), player, () -> {
            // The player may have logged out during the one-tick delay.
            if (!player.isOnline()) return;

            World world = origin.getWorld();
            if (world == null) return;

            Location target = player.getLocation().add(0.0, 0.7, 0.0);

            // The search box is centred on the player with half-size radius on each axis, but each
            // entity must also lie within a sphere of radius around the block centre, so only
            // entities near both are pulled.
            for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
                // Skips an entity unless it is an Item while affect_items is on, or an
                // ExperienceOrb while affect_xp is on.
                if ((!affectItems || !(entity instanceof Item)) && (!affectXp || !(entity instanceof ExperienceOrb))) {
                    continue;
                }

                // Each entity is processed on its own scheduler and re-checked there, since it may
                // have been picked up, merged or moved since the scan.
                TheosisScheduler.entity(perksModule.plugin(), entity, () -> {
                    if (!entity.isValid() || entity.isDead()) return;
                    if (!sameWorldAndNear(entity.getLocation(), origin, radius)) return;

                    // Only once the teleport has finished is an item's pickup delay set to 0, on
                    // the item's scheduler, so the player collects it at once; orbs need no extra
                    // step.
                    TheosisTeleport.teleport(entity, target).thenRun(() -> {
                        if (entity instanceof Item item) {
                            TheosisScheduler.entity(perksModule.plugin(), item, () -> item.setPickupDelay(0));
                        }
                    });
                });
            }

            if (particles) {
                world.spawnParticle(
                        Particle.HAPPY_VILLAGER,
                        player.getLocation().add(0, 1.0, 0),
                        8,
                        0.35, 0.35, 0.35,
                        0.01
                );
            }

            if (playSound) {
                player.playSound(
                        player.getLocation(),
                        Sound.ENTITY_EXPERIENCE_ORB_PICKUP,
                        0.7f,
                        1.2f
                );
            }

        }, 1L);
    }

    /**
     * Compares squared distance against radius squared to avoid a square root; a radius of 3.5
     * allows up to 12.25. Null locations or different worlds count as not near.
     */
    private boolean sameWorldAndNear(Location a, Location b, double radius) {
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) return false;
        if (!a.getWorld().equals(b.getWorld())) return false;
        return a.distanceSquared(b) <= radius * radius;
    }

    /**
     * Returns the highest level among entries whose id matches ignoring case, or 0 when none
     * match.
     */
    private int getPerkLevel(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;

        for (PerkInstance perk : perks) {
            if (PERK_ID.equalsIgnoreCase(perk.perkId()) && perk.level() > max) {
                max = perk.level();
            }
        }

        return max;
    }
}
