/*
 * Places and moves an invisible light block that follows each player holding an item with the cave
 * light perk. start() schedules a repeating tick that, for each player, either picks a free air
 * block near them and turns it into a LIGHT block or releases the light they had. Two maps share
 * the bookkeeping: playerLight holds the one block each player lights, and lightOwners holds every
 * player using a given block, so players standing together share one block and it is cleared only
 * when its last owner leaves. Quitting and close() release lights through the same path.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class CaveLightRuntimeListener implements Listener, AutoCloseable {
    private static final String PERK_ID = "theosis:cave_light";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Each player lights at most one block; the entry is replaced whenever that player's light
     * moves.
     */
    private final Map<UUID, BlockKey> playerLight = new ConcurrentHashMap<>();
    /**
     * Reverse index of playerLight, kept in step with it by moveLight and releasePlayerLight; an
     * empty owner set is removed, never stored.
     */
    private final Map<BlockKey, Set<UUID>> lightOwners = new ConcurrentHashMap<>();

    private ScheduledTask task;

    public CaveLightRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    public void start() {
        // The refresh period has a floor of 5 ticks, so a configured 2 becomes 5; the default is
        // 12.
        long period = Math.max(5L, config.perks().getLong("perks.registry." + PERK_ID + ".settings.refresh_ticks", 12L));
        this.task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tick, 20L, period);
    }

    private void tick() {
        // Read once per tick and used for every player in that pass.
        boolean enabled = config.perks().getBoolean("perks.registry." + PERK_ID + ".enabled", true);
        TheosisScheduler.players(perksModule.plugin(), player -> {
            // Any failed condition (creative or spectator mode, disabled world, perk not held)
            // removes the player's current light instead of leaving it behind.
            if (!enabled || !canUse(player) || isWorldDisabled(player) || getHeldPerkLevel(player) <= 0) {
                releasePlayerLight(player.getUniqueId());
                return;
            }

            Block target = chooseLightBlock(player);
            if (target == null) {
                releasePlayerLight(player.getUniqueId());
                return;
            }

            moveLight(player, target);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        releasePlayerLight(event.getPlayer().getUniqueId());
    }

    /**
     * Tries four spots in a fixed order and returns the first one that is owned region space, is
     * air or an existing light, and is dark enough if only_dark_places is on; null means no spot
     * qualified.
     */
    private Block chooseLightBlock(Player player) {
        String path = "perks.registry." + PERK_ID + ".settings.";
        boolean onlyDarkPlaces = config.perks().getBoolean(path + "only_dark_places", true);
        // Clamped to the block light range, so a configured 20 becomes 15 and -3 becomes 0.
        int maxExistingLight = Math.max(0, Math.min(15, config.perks().getInt(path + "max_existing_light", 8)));

        Location base = player.getLocation();
        Vector forward = player.getLocation().getDirection().clone();
        // Flattening to the horizontal plane keeps the forward spot at head height however far the
        // player looks up or down.
        forward.setY(0.0);
        // Looking straight up or down leaves a near-zero vector that is not normalized, so the
        // fourth candidate then falls on the same block as the first.
        if (forward.lengthSquared() > 0.0001) {
            forward.normalize().multiply(0.8);
        }

        // Order sets priority: one block above the feet, just above the feet, the eye position,
        // then 0.8 blocks ahead at the first spot's height.
        List<Location> candidates = List.of(
                base.clone().add(0.0, 1.0, 0.0),
                base.clone().add(0.0, 0.2, 0.0),
                player.getEyeLocation().clone(),
                base.clone().add(forward).add(0.0, 1.0, 0.0)
        );

        for (Location location : candidates) {
            if (location.getWorld() == null) {
                continue;
            }

            Block block = location.getBlock();
            if (!TheosisRegionOwnership.isOwned(block)) {
                continue;
            }

            if (!canUseAsLightBlock(block)) {
                continue;
            }

            // An existing light block is always reusable, whatever its own light level
            if (onlyDarkPlaces) {
                if (block.getType() != Material.LIGHT && block.getLightLevel() > maxExistingLight) {
                    continue;
                }
            }

            return block;
        }

        return null;
    }

    /**
     * Registers the player as an owner of the block only after the old light has been released and
     * the new block has been set.
     */
    private void moveLight(Player player, Block block) {
        if (player == null || block == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        BlockKey newKey = BlockKey.of(block);
        BlockKey oldKey = playerLight.get(playerId);

        // Same block as last tick: only re-sets the light, which restores it if the block was
        // changed in the meantime.
        if (newKey.equals(oldKey)) {
            ensureLightBlock(block);
            return;
        }

        // The old block is released first, so it turns back to air unless another player still
        // shares it.
        releasePlayerLight(playerId);
        ensureLightBlock(block);

        playerLight.put(playerId, newKey);
        lightOwners.compute(newKey, (ignored, owners) -> {
            Set<UUID> result = owners == null ? ConcurrentHashMap.newKeySet() : owners;
            result.add(playerId);
            return result;
        });
    }

    private void ensureLightBlock(Block block) {
        if (block == null || block.getWorld() == null) {
            return;
        }
        if (!canUseAsLightBlock(block)) {
            return;
        }

        // Level clamped to 1..15 with a default of 11; a configured 0 still gives level 1.
        int level = Math.max(1, Math.min(15, config.perks().getInt("perks.registry." + PERK_ID + ".settings.light_level", 11)));

        try {
            if (block.getType() != Material.LIGHT) {
                // The false flag sets the block without applying physics updates.
                block.setType(Material.LIGHT, false);
            }
            if (block.getBlockData() instanceof Levelled levelled) {
                levelled.setLevel(level);
                block.setBlockData(levelled, false);
            }
            return;
        } catch (Throwable ignored) {
        }
    }

    private void releasePlayerLight(UUID playerId) {
        if (playerId == null) {
            return;
        }

        BlockKey key = playerLight.remove(playerId);
        if (key == null) {
            return;
        }

        // The lambda cannot assign a local, so the holder carries out whether this player was the
        // last owner; if no owner entry exists it stays true and removal is still attempted.
        AtomicBoolean removeBlock = new AtomicBoolean(true);
        lightOwners.computeIfPresent(key, (ignored, owners) -> {
            owners.remove(playerId);
            if (!owners.isEmpty()) {
                removeBlock.set(false);
                return owners;
            }
            removeBlock.set(true);
            return null;
        });

        if (!removeBlock.get()) {
            return;
        }

        TheosisScheduler.region(perksModule.plugin(), key.location(), () -> {
            // Re-checked when the task runs, since another player may have claimed the same block
            // after it was scheduled.
            if (lightOwners.containsKey(key)) {
                return;
            }
            Block block = key.block();
            // Only a block that is still LIGHT becomes air, so a block placed there in the
            // meantime is left alone.
            if (block.getType() == Material.LIGHT) {
                block.setType(Material.AIR, false);
            }
        });
    }

    /**
     * Only the three air kinds and existing light blocks qualify, so solid blocks and fluids are
     * never replaced.
     */
    private boolean canUseAsLightBlock(Block block) {
        if (block == null) {
            return false;
        }
        Material type = block.getType();
        return type == Material.AIR
                || type == Material.CAVE_AIR
                || type == Material.VOID_AIR
                || type == Material.LIGHT;
    }

    private int getHeldPerkLevel(Player player) {
        int main = getPerkLevel(player.getInventory().getItemInMainHand());
        if (main > 0) {
            return main;
        }
        // The off hand is checked only when the main hand has no level and check_offhand is true
        // (default false).
        boolean checkOffhand = config.perks().getBoolean("perks.registry." + PERK_ID + ".settings.check_offhand", false);
        if (!checkOffhand) {
            return 0;
        }
        return getPerkLevel(player.getInventory().getItemInOffHand());
    }

    private int getPerkLevel(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return 0;
        }

        List<PerkInstance> perks = itemService.getPerks(item);
        int max = 0;
        for (PerkInstance perk : perks) {
            if (perk == null || perk.perkId() == null) {
                continue;
            }
            if (PERK_ID.equalsIgnoreCase(perk.perkId())) {
                max = Math.max(max, perk.level());
            }
        }
        // The result is capped to 0..1, so a perk of level 3 reads as 1; the perk has no strength
        // tiers here.
        return Math.max(0, Math.min(1, max));
    }

    private boolean canUse(Player player) {
        if (player == null || !player.isOnline()) {
            return false;
        }
        GameMode gm = player.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private boolean isWorldDisabled(Player player) {
        String world = player.getWorld().getName();
        return config.isPerkWorldDisabled(world)
                || config.perks().getStringList("perks.disabled_worlds").contains(world)
                || config.perks().getStringList("perks.registry." + PERK_ID + ".worlds_blacklist").contains(world);
    }

    @Override
    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Iterates over a copy because releasePlayerLight removes entries from playerLight during
        // the loop.
        for (UUID playerId : List.copyOf(playerLight.keySet())) {
            releasePlayerLight(playerId);
        }
        playerLight.clear();
        lightOwners.clear();
        HandlerList.unregisterAll(this);
    }

    /**
     * Record equality on world and coordinates makes this usable as a map key for the same block
     * across ticks.
     */
    private record BlockKey(World world, int x, int y, int z) {
        static BlockKey of(Block block) {
            return new BlockKey(block.getWorld(), block.getX(), block.getY(), block.getZ());
        }

        Block block() {
            return world.getBlockAt(x, y, z);
        }

        Location location() {
            return new Location(world, x, y, z);
        }
    }
}
