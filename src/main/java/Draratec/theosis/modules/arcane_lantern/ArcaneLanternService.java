/*
 * Tracks placed arcane lantern blocks, at most one per chunk through register, and uses them to
 * keep elite mobs and their attacks out of a zone around each lantern's chunk. It also decides
 * whether a player, or an attack coming from a player, is covered by a lantern. Lanterns are
 * indexed both by exact block and by chunk, and register and remove keep both maps in step and
 * queue an asynchronous YAML save. start loads that file and schedules a repeating sweep over the
 * 3x3 chunks around every lantern; the sweep deletes elite projectiles, fangs and clouds inside
 * the barrier and repels elite entities by teleporting them out or pushing them away. stop cancels
 * the sweep and writes the state directly.
 */
package draratec.theosis.modules.arcane_lantern;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public final class ArcaneLanternService {

    /**
     * Every config read is relative to this path inside config.bosses(), for example
     * "bosses.arcane_lantern.enabled".
     */
    private static final String CONFIG_BASE = "bosses.arcane_lantern";

    /**
     * Exact block identity used as the key of byBlock. Record equality lets a key freshly built
     * from any Location find the stored entry, and getBlockX floors the double position, so every
     * point inside a block maps to the same key.
     */
    private record BlockKey(UUID worldId, int x, int y, int z) {
        static BlockKey of(Location location) {
            return new BlockKey(location.getWorld().getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }
    }

    /**
     * The shift by 4 floors a division by 16 for negative values too: block x -1 gives chunk -1
     * and block x 17 gives chunk 1.
     */
    private record ChunkKey(UUID worldId, int x, int z) {
        static ChunkKey of(Location location) {
            return new ChunkKey(location.getWorld().getUID(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
        }
    }

    /**
     * Immutable snapshot of one lantern. It keeps both the world UUID and the world name so that
     * world() can fall back to a lookup by name when no loaded world has the stored UUID.
     */
    public record PlacedLantern(UUID worldId, String worldName, int x, int y, int z, Material material) {
        static PlacedLantern from(Block block) {
            return new PlacedLantern(block.getWorld().getUID(), block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), block.getType());
        }

        public World world() {
            World exact = Bukkit.getWorld(worldId);
            return exact != null ? exact : Bukkit.getWorld(worldName);
        }

        /**
         * Returns null when neither lookup finds a world. The location is the block's corner, not
         * its centre.
         */
        public Location location() {
            World world = world();
            return world == null ? null : new Location(world, x, y, z);
        }

        public int chunkX() {
            return x >> 4;
        }

        public int chunkZ() {
            return z >> 4;
        }

        /**
         * Rebuilt from the stored fields so it equals BlockKey.of for a Location in the same
         * block, which is what makes byBlock lookups and the containsKey checks in the sweep work.
         */
        private BlockKey blockKey() {
            return new BlockKey(worldId, x, y, z);
        }

        private ChunkKey chunkKey() {
            return new ChunkKey(worldId, chunkX(), chunkZ());
        }
    }

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;
    private final ArcaneLanternRecipe recipe;
    private final File stateFile;

    /**
     * byBlock is the full set of lanterns and drives saving and sweeping. byChunk holds
     * CopyOnWriteArrayList values so that readers can iterate while remove edits a list. register
     * refuses a second lantern in a chunk, but loadState does not check this, so a list can hold
     * more than one entry.
     */
    private final Map<BlockKey, PlacedLantern> byBlock = new ConcurrentHashMap<>();
    private final Map<ChunkKey, List<PlacedLantern>> byChunk = new ConcurrentHashMap<>();
    /**
     * Last position and time at which each elite entity was seen outside every barrier.
     * rememberedExit prefers this position as an exit for up to 15 seconds.
     */
    private final Map<UUID, TimedLocation> lastOutside = new ConcurrentHashMap<>();
    /**
     * Earliest time in ms at which the barrier effect may replay for a given source UUID. Each
     * play sets it to 900 ms later.
     */
    private final Map<UUID, Long> nextEntityEffectAt = new ConcurrentHashMap<>();
    /**
     * Earliest time in ms at which each player may receive another action-bar notice. Each notice
     * sets it to 2500 ms later.
     */
    private final Map<UUID, Long> nextPlayerNoticeAt = new ConcurrentHashMap<>();
    /**
     * UUIDs of entities with a repel still in progress. Overlapping sweeps therefore start at most
     * one exit search per entity. teleportOut or pushAway removes the entry when the search ends.
     */
    private final Set<UUID> repelInFlight = ConcurrentHashMap.newKeySet();
    private final NamespacedKey protectedPlayerProjectileKey;
    private final NamespacedKey eliteProjectileKey;
    private final NamespacedKey bossKey;
    private final NamespacedKey bossKindKey;
    private final NamespacedKey bossSummonOwnerKey;
    private final NamespacedKey structureBossKey;
    private final NamespacedKey variantKey;
    private final NamespacedKey variantSpawnlingKey;
    /**
     * saveRunning is true while an async drain is scheduled or running, and saveDirty is set on
     * every change. Together they merge a burst of register and remove calls into a few file
     * writes.
     */
    private final AtomicBoolean saveRunning = new AtomicBoolean();
    private final AtomicBoolean saveDirty = new AtomicBoolean();

    /**
     * Handle of the repeating sweep. It is null before start and after stop.
     */
    private ScheduledTask barrierTask;
    /**
     * Counts active sweeps. Every 300th sweep prunes the runtime maps, which with the default
     * 4-tick period is every 1200 ticks.
     */
    private long cleanupCounter;

    /**
     * The two arcane_lantern projectile keys are written by markProjectile. The other six keys are
     * only read, in isElite.
     */
    public ArcaneLanternService(TheosisPlugin plugin, ConfigService config, LangService lang, ArcaneLanternRecipe recipe) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
        this.recipe = recipe;
        this.stateFile = new File(plugin.getDataFolder(), "arcane_lantern_state.yml");
        this.protectedPlayerProjectileKey = new NamespacedKey(plugin, "arcane_lantern_player_projectile");
        this.eliteProjectileKey = new NamespacedKey(plugin, "arcane_lantern_elite_projectile");
        this.bossKey = new NamespacedKey(plugin, "boss");
        this.bossKindKey = new NamespacedKey(plugin, "boss_kind");
        this.bossSummonOwnerKey = new NamespacedKey(plugin, "boss_summon_owner");
        this.structureBossKey = new NamespacedKey(plugin, "structure_boss");
        this.variantKey = new NamespacedKey(plugin, "variant_id");
        this.variantSpawnlingKey = new NamespacedKey(plugin, "variant_spawnling");
    }

    /**
     * Loads the stored lanterns before the timer starts, so the first sweep already sees them. A
     * configured period of 0 or 1 is raised to 2 ticks, and the default is 4.
     */
    public void start() {
        loadState();
        long period = Math.max(2L, config.bosses().getLong(CONFIG_BASE + ".barrier_check_ticks", 4L));
        this.barrierTask = TheosisScheduler.globalTimer(plugin, this::enforceBarriers, period, period);
    }

    /**
     * flushState writes directly instead of going through the async drain. The cooldown and
     * in-flight maps are cleared so that a later start begins without stale entries.
     */
    public void stop() {
        if (barrierTask != null) {
            barrierTask.cancel();
            barrierTask = null;
        }
        flushState();
        lastOutside.clear();
        nextEntityEffectAt.clear();
        nextPlayerNoticeAt.clear();
        repelInFlight.clear();
    }

    public boolean enabled() {
        return config.bosses().getBoolean(CONFIG_BASE + ".enabled", true);
    }

    /**
     * The value is at least 1, so a configured 0 becomes 1. With the default of 8, a lantern at y
     * 64 covers y 56 to 72.
     */
    public int verticalRadius() {
        return Math.max(1, config.bosses().getInt(CONFIG_BASE + ".vertical_radius", 8));
    }

    /**
     * Clamped to the range 1 to 12 blocks with a default of 4, so a configured 20 becomes 12. The
     * upper bound of 12, below 16, lets protectingBarrierLantern search only the neighbouring
     * chunks.
     */
    public double barrierMargin() {
        return Math.max(1.0D, Math.min(12.0D, config.bosses().getDouble(CONFIG_BASE + ".barrier_margin_blocks", 4.0D)));
    }

    /**
     * True for any lantern in this chunk, whatever its height and whether or not the feature is
     * enabled. register relies on this to allow one lantern per chunk.
     */
    public boolean hasLanternInChunk(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        if (config.isWorldDisabled(location)) {
            return false;
        }
        ChunkKey key = ChunkKey.of(location);
        List<PlacedLantern> lanterns = byChunk.get(key);
        return lanterns != null && !lanterns.isEmpty();
    }

    /**
     * Returns true only when the indexes actually changed, and only then is a save queued. It
     * rejects a block whose material is not a lantern, a disabled world and a chunk that already
     * holds a lantern.
     */
    public boolean register(Block block) {
        if (block == null || block.getWorld() == null || !recipe.isLantern(block.getType())) {
            return false;
        }
        if (config.isWorldDisabled(block.getWorld())) {
            return false;
        }
        if (hasLanternInChunk(block.getLocation())) {
            return false;
        }
        PlacedLantern lantern = PlacedLantern.from(block);
        addToIndexes(lantern);
        requestSaveState();
        return true;
    }

    /**
     * Looks the lantern up by exact block. Calling this on an ordinary block returns null, changes
     * nothing and queues no save.
     */
    public PlacedLantern remove(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        BlockKey key = BlockKey.of(location);
        PlacedLantern removed = byBlock.remove(key);
        if (removed == null) {
            return null;
        }
        ChunkKey chunkKey = removed.chunkKey();
        List<PlacedLantern> chunkLanterns = byChunk.get(chunkKey);
        if (chunkLanterns != null) {
            // Matches on the block key rather than record equality, so the entry goes even if its
            // stored world name or material differs from the removed record.
            chunkLanterns.removeIf(value -> value.blockKey().equals(removed.blockKey()));
            // Dropping the empty list keeps hasLanternInChunk and the barrier lookups from
            // treating the chunk as occupied.
            if (chunkLanterns.isEmpty()) {
                byChunk.remove(chunkKey);
            }
        }
        requestSaveState();
        return removed;
    }

    public boolean isArcaneLanternBlock(Block block) {
        return block != null
                && block.getWorld() != null
                && !config.isWorldDisabled(block.getWorld())
                && byBlock.containsKey(BlockKey.of(block.getLocation()));
    }

    public boolean isProtected(Location location) {
        return protectingLantern(location) != null;
    }

    /**
     * Inner zone: the location must be in the lantern's own chunk and within the vertical radius,
     * and the first matching lantern is returned. For example, with a lantern at y 64 and a radius
     * of 8, a player at y 73 in that chunk is not protected.
     */
    public PlacedLantern protectingLantern(Location location) {
        if (!enabled() || location == null || location.getWorld() == null) {
            return null;
        }
        if (config.isWorldDisabled(location)) {
            return null;
        }
        List<PlacedLantern> chunkLanterns = byChunk.get(ChunkKey.of(location));
        if (chunkLanterns == null || chunkLanterns.isEmpty()) {
            return null;
        }
        int y = location.getBlockY();
        int vertical = verticalRadius();
        for (PlacedLantern lantern : chunkLanterns) {
            if (Math.abs(y - lantern.y()) <= vertical) {
                return lantern;
            }
        }
        return null;
    }

    public boolean isInsideBarrier(Location location) {
        return protectingBarrierLantern(location) != null;
    }

    /**
     * Outer zone: the lantern chunk's 16x16 column widened by the margin on every side, with the
     * same vertical limit. Because the margin is at most 12, any point in the zone lies in the
     * lantern's chunk or an adjacent one, so searching the 3x3 chunks is enough. For a lantern in
     * chunk 0,0 with a margin of 4, x from -4 inclusive up to 20 exclusive counts.
     */
    public PlacedLantern protectingBarrierLantern(Location location) {
        if (!enabled() || location == null || location.getWorld() == null) {
            return null;
        }
        if (config.isWorldDisabled(location)) {
            return null;
        }
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        int y = location.getBlockY();
        int verticalRadius = verticalRadius();
        double margin = barrierMargin();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                List<PlacedLantern> chunkLanterns = byChunk.get(new ChunkKey(location.getWorld().getUID(), chunkX + dx, chunkZ + dz));
                if (chunkLanterns == null) {
                    continue;
                }
                for (PlacedLantern lantern : chunkLanterns) {
                    if (Math.abs(y - lantern.y()) > verticalRadius) {
                        continue;
                    }
                    int minX = lantern.chunkX() << 4;
                    int minZ = lantern.chunkZ() << 4;
                    if (location.getX() >= minX - margin
                            && location.getX() < minX + 16.0D + margin
                            && location.getZ() >= minZ - margin
                            && location.getZ() < minZ + 16.0D + margin) {
                        return lantern;
                    }
                }
            }
        }
        return null;
    }

    /**
     * An entity is elite if any of its scoreboard tags matches, compared case-insensitively and
     * with two of the tags matched as prefixes, or if any of the plugin's boss or variant markers
     * is present. String markers count only when non-blank, and the spawnling byte counts only
     * when it is exactly 1.
     */
    public boolean isElite(Entity entity) {
        if (entity == null) {
            return false;
        }
        for (String tag : entity.getScoreboardTags()) {
            if (tag == null) {
                continue;
            }
            String normalized = tag.toLowerCase(Locale.ROOT);
            if (normalized.equals("theosis_variant")
                    || normalized.equals("theosis_spawnling")
                    || normalized.equals("theosis_boss")
                    || normalized.equals("theosis_boss_minion")
                    || normalized.startsWith("theosis_structure_minion:")
                    || normalized.startsWith("theosis_boss_mount:")) {
                return true;
            }
        }
        if (entity.getPersistentDataContainer().get(bossKey, PersistentDataType.BYTE) != null) {
            return true;
        }
        if (nonBlank(entity.getPersistentDataContainer().get(bossKindKey, PersistentDataType.STRING))) {
            return true;
        }
        if (nonBlank(entity.getPersistentDataContainer().get(bossSummonOwnerKey, PersistentDataType.STRING))) {
            return true;
        }
        if (nonBlank(entity.getPersistentDataContainer().get(structureBossKey, PersistentDataType.STRING))) {
            return true;
        }
        if (nonBlank(entity.getPersistentDataContainer().get(variantKey, PersistentDataType.STRING))) {
            return true;
        }
        Byte spawnling = entity.getPersistentDataContainer().get(variantSpawnlingKey, PersistentDataType.BYTE);
        return spawnling != null && spawnling == (byte) 1;
    }

    /**
     * Resolves indirect attackers to the entity behind them: a projectile's shooter, the owner of
     * evoker fangs, the source of primed TNT or the source of a cloud. For a projectile the launch
     * marker is checked first, so a projectile marked at launch still counts when its shooter no
     * longer resolves to an elite entity.
     */
    public boolean isEliteAttack(Entity damager) {
        if (damager == null) {
            return false;
        }
        if (isElite(damager)) {
            return true;
        }
        if (damager instanceof Projectile projectile) {
            Byte marked = projectile.getPersistentDataContainer().get(eliteProjectileKey, PersistentDataType.BYTE);
            if (marked != null && marked == (byte) 1) {
                return true;
            }
            return projectile.getShooter() instanceof Entity shooter && isElite(shooter);
        }
        if (damager instanceof EvokerFangs fangs) {
            return fangs.getOwner() != null && isElite(fangs.getOwner());
        }
        if (damager instanceof TNTPrimed tnt) {
            return tnt.getSource() != null && isElite(tnt.getSource());
        }
        if (damager instanceof AreaEffectCloud cloud) {
            ProjectileSource source = cloud.getSource();
            return source instanceof Entity entity && isElite(entity);
        }
        return false;
    }

    /**
     * Uses the inner zone at the player's current position. A projectile marked at launch counts
     * even if its shooter has left the zone since. TNT and clouds are judged by where their player
     * stands now, not by where they were launched.
     */
    public boolean isProtectedPlayerAttack(Entity damager) {
        if (damager instanceof Player player) {
            return isProtected(player.getLocation());
        }
        if (damager instanceof TNTPrimed tnt) {
            return tnt.getSource() instanceof Player player && isProtected(player.getLocation());
        }
        if (damager instanceof AreaEffectCloud cloud) {
            return cloud.getSource() instanceof Player player && isProtected(player.getLocation());
        }
        if (damager instanceof Projectile projectile) {
            Byte marked = projectile.getPersistentDataContainer().get(protectedPlayerProjectileKey, PersistentDataType.BYTE);
            if (marked != null && marked == (byte) 1) {
                return true;
            }
            return projectile.getShooter() instanceof Player player && isProtected(player.getLocation());
        }
        return false;
    }

    /**
     * Stamps launch-time status onto the projectile so that later checks do not depend on where
     * the shooter is by then. Both markers can be set on the same projectile.
     */
    public void markProjectile(Projectile projectile) {
        if (projectile == null) {
            return;
        }
        ProjectileSource shooter = projectile.getShooter();
        if (shooter instanceof Player player && isProtected(player.getLocation())) {
            projectile.getPersistentDataContainer().set(
                    protectedPlayerProjectileKey,
                    PersistentDataType.BYTE,
                    (byte) 1
            );
        }
        if (shooter instanceof Entity shooterEntity && isElite(shooterEntity)) {
            projectile.getPersistentDataContainer().set(
                    eliteProjectileKey,
                    PersistentDataType.BYTE,
                    (byte) 1
            );
        }
    }

    public boolean isEliteProjectile(Projectile projectile) {
        if (projectile == null) {
            return false;
        }
        Byte marked = projectile.getPersistentDataContainer().get(eliteProjectileKey, PersistentDataType.BYTE);
        if (marked != null && marked == (byte) 1) {
            return true;
        }
        return projectile.getShooter() instanceof Entity shooter && isElite(shooter);
    }

    /**
     * Passes a null source id, so no per-source cooldown applies and the effect plays on every
     * call made inside the outer zone.
     */
    public void showBarrier(Location contact) {
        PlacedLantern lantern = protectingBarrierLantern(contact);
        if (lantern == null || contact == null || contact.getWorld() == null) {
            return;
        }
        playBarrierEffect(contact, lantern, null);
    }

    /**
     * Gives feedback to a player whose own attack is covered. The sounds play about chest height,
     * 0.9 above the feet, and the action-bar notice is subject to the 2.5-second cooldown.
     */
    public void showPlayerProtection(Entity source) {
        Player player = playerSource(source);
        if (player == null) {
            return;
        }
        PlacedLantern lantern = protectingLantern(player.getLocation());
        if (lantern == null) {
            return;
        }
        playBarrierSounds(player.getLocation().clone().add(0.0D, 0.9D, 0.0D));
        sendBarrierNotice(player, lantern, System.currentTimeMillis());
    }

    /**
     * Plays a spiral of 18 steps spaced 2 ticks apart, from tick 0 to tick 34, followed by a
     * finale at tick 38. Each step turns 60 degrees, widens the radius by 0.035 and rises 0.075,
     * so step 17 sits at radius 1.045 and height 1.275. Every delayed task first checks that the
     * block is still a registered lantern, so removing the lantern stops the animation.
     */
    public void playActivation(Player player, Location blockLocation) {
        if (player == null || blockLocation == null || blockLocation.getWorld() == null) {
            return;
        }
        final Location center = blockLocation.clone().add(0.5D, 0.65D, 0.5D);
        final org.bukkit.World world = center.getWorld();
        world.playSound(center, Sound.BLOCK_ENCHANTMENT_TABLE_USE, SoundCategory.BLOCKS, 1.0F, 0.75F);
        world.playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, SoundCategory.BLOCKS, 0.9F, 1.25F);

        for (int i = 0; i < 18; i++) {
            // The loop counter is copied into an effectively final local because the lambda cannot
            // capture i.
            final int step = i;
            TheosisScheduler.regionLater(plugin, blockLocation, () -> {
                if (!isArcaneLanternBlock(blockLocation.getBlock())) {
                    return;
                }
                double angle = step * (Math.PI / 3.0D);
                double radius = 0.45D + (step * 0.035D);
                double y = step * 0.075D;
                Location a = center.clone().add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                // Point b mirrors point a across the centre, producing two opposite strands with
                // different particles.
                Location b = center.clone().add(-Math.cos(angle) * radius, y, -Math.sin(angle) * radius);
                world.spawnParticle(Particle.END_ROD, a, 2, 0.03D, 0.03D, 0.03D, 0.005D);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, b, 2, 0.03D, 0.03D, 0.03D, 0.005D);
                world.spawnParticle(Particle.ENCHANT, center.clone().add(0.0D, y * 0.55D, 0.0D), 5, radius, 0.12D, radius, 0.02D);
            }, i * 2L);
        }

        TheosisScheduler.regionLater(plugin, blockLocation, () -> {
            if (!isArcaneLanternBlock(blockLocation.getBlock())) {
                return;
            }
            world.spawnParticle(Particle.TOTEM_OF_UNDYING, center.clone().add(0.0D, 1.0D, 0.0D), 55, 0.8D, 1.0D, 0.8D, 0.12D);
            world.spawnParticle(Particle.PORTAL, center.clone().add(0.0D, 0.8D, 0.0D), 80, 1.1D, 0.8D, 1.1D, 0.18D);
            world.playSound(center, Sound.BLOCK_BEACON_ACTIVATE, SoundCategory.BLOCKS, 1.2F, 1.15F);
            world.playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.BLOCKS, 1.0F, 0.7F);
            // Player messages go through the entity scheduler for that player, not the region task
            // that plays the finale.
            TheosisScheduler.entity(plugin, player, () -> {
                player.sendMessage(lang.tr(player, "arcane_lantern.messages.placed"));
                player.sendTitle(
                        lang.tr(player, "arcane_lantern.activation.title"),
                        lang.tr(player, "arcane_lantern.activation.subtitle"),
                        10,
                        55,
                        20
                );
            });
        }, 38L);
    }

    /**
     * Plays its effects at once, without a delay and without checking whether the block is still
     * registered.
     */
    public void playDeactivation(Location blockLocation) {
        if (blockLocation == null || blockLocation.getWorld() == null) {
            return;
        }
        Location center = blockLocation.clone().add(0.5D, 0.7D, 0.5D);
        org.bukkit.World world = center.getWorld();
        world.spawnParticle(Particle.REVERSE_PORTAL, center, 40, 0.55D, 0.55D, 0.55D, 0.08D);
        world.spawnParticle(Particle.SMOKE, center, 24, 0.4D, 0.45D, 0.4D, 0.02D);
        world.playSound(center, Sound.BLOCK_BEACON_DEACTIVATE, SoundCategory.BLOCKS, 1.0F, 0.85F);
    }

    /**
     * Iterates over a copy of the lantern set so that register or remove during the loop cannot
     * disturb it. For each lantern it schedules one region task per chunk of the 3x3 around it,
     * and only the centre chunk's task checks the lantern block itself. The early return means the
     * cleanup counter advances only on sweeps with work to do.
     */
    private void enforceBarriers() {
        if (!enabled() || byBlock.isEmpty()) {
            return;
        }
        for (PlacedLantern lantern : new ArrayList<>(byBlock.values())) {
            org.bukkit.World world = lantern.world();
            if (world == null || config.isWorldDisabled(world)) {
                continue;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int chunkX = lantern.chunkX() + dx;
                    int chunkZ = lantern.chunkZ() + dz;
                    boolean center = dx == 0 && dz == 0;
                    TheosisScheduler.region(plugin, world, chunkX, chunkZ, () -> scanBarrierChunk(lantern, world, chunkX, chunkZ, center));
                }
            }
        }
        cleanupCounter++;
        if (cleanupCounter % 300L == 0L) {
            cleanupRuntimeMaps();
        }
    }

    /**
     * Returns if the lantern was removed after this task was scheduled, and never forces an
     * unloaded chunk to load. In the centre chunk, a block that is no longer lantern material is
     * unregistered through remove, which also queues a save.
     */
    private void scanBarrierChunk(PlacedLantern lantern, org.bukkit.World world, int chunkX, int chunkZ, boolean center) {
        if (!byBlock.containsKey(lantern.blockKey()) || !world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }
        if (center) {
            Block block = world.getBlockAt(lantern.x(), lantern.y(), lantern.z());
            if (!recipe.isLantern(block.getType())) {
                remove(block.getLocation());
                return;
            }
        }
        for (Entity entity : world.getChunkAt(chunkX, chunkZ).getEntities()) {
            // Each entity is handled in its own entity task instead of inside this region task.
            TheosisScheduler.entity(plugin, entity, () -> processBarrierEntity(entity, lantern));
        }
    }

    /**
     * Handles an entity in a fixed order: elite projectiles are deleted, then elite fangs and
     * clouds are deleted, then elite entities are repelled; everything else is ignored. Validity
     * and registration are checked again because this runs later than the scan.
     */
    private void processBarrierEntity(Entity entity, PlacedLantern lantern) {
        if (!entity.isValid() || !byBlock.containsKey(lantern.blockKey())) {
            return;
        }
        Location location = entity.getLocation();
        // A cheap bounding-box test that runs before the 3x3 chunk lookup in
        // protectingBarrierLantern.
        if (!isWithinScanBounds(location, lantern)) {
            return;
        }
        if (entity instanceof Projectile projectile && isEliteProjectile(projectile)) {
            PlacedLantern active = protectingBarrierLantern(location);
            if (active != null) {
                // The contact point and UUID are captured before remove so the effect can still be
                // placed and throttled afterwards.
                Location contact = location.clone();
                UUID projectileId = projectile.getUniqueId();
                projectile.remove();
                playBarrierEffect(contact, active, projectileId);
            }
            return;
        }
        if ((entity instanceof EvokerFangs || entity instanceof AreaEffectCloud) && isEliteAttack(entity)) {
            PlacedLantern active = protectingBarrierLantern(location);
            if (active != null) {
                Location contact = location.clone();
                UUID effectId = entity.getUniqueId();
                entity.remove();
                playBarrierEffect(contact, active, effectId);
            }
            return;
        }
        // Non-elite entities stop here, so lastOutside only ever holds elites.
        if (!isElite(entity)) {
            return;
        }
        PlacedLantern active = protectingBarrierLantern(location);
        if (active == null) {
            // Only positions inside some lantern's scan bounds but outside every barrier are
            // recorded, which gives rememberedExit a nearby spot known to be outside.
            lastOutside.put(entity.getUniqueId(), new TimedLocation(location.clone(), System.currentTimeMillis()));
            return;
        }

        // The target is cleared on the entity here and again on its root vehicle below, so a mount
        // carrying an elite also stops chasing.
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
        }

        // Repels the bottom-most vehicle so the whole stack of riders moves together. The effect
        // cooldown is still keyed on the elite's own UUID.
        Entity root = rootVehicle(entity);
        TheosisScheduler.entity(plugin, root, () -> {
            if (!root.isValid()) {
                return;
            }
            if (root instanceof Mob mob) {
                mob.setTarget(null);
            }
            repel(root, active, entity.getUniqueId());
        });
    }

    /**
     * Slightly larger than the barrier: 3 blocks more on each horizontal side with inclusive
     * edges, plus 2 blocks below and 3 above the vertical range. For chunk 0 with a margin of 4, x
     * runs from -7 to 23; for a lantern at y 64 with a radius of 8, y runs from 54 to 75.
     */
    private boolean isWithinScanBounds(Location location, PlacedLantern lantern) {
        if (location.getWorld() == null || !location.getWorld().getUID().equals(lantern.worldId())) {
            return false;
        }
        int minX = lantern.chunkX() << 4;
        int minZ = lantern.chunkZ() << 4;
        double margin = barrierMargin() + 3.0D;
        int vertical = verticalRadius();
        return location.getX() >= minX - margin
                && location.getX() <= minX + 16.0D + margin
                && location.getZ() >= minZ - margin
                && location.getZ() <= minZ + 16.0D + margin
                && location.getY() >= lantern.y() - vertical - 2.0D
                && location.getY() <= lantern.y() + vertical + 3.0D;
    }

    private void repel(Entity entity, PlacedLantern lantern, UUID effectSourceId) {
        // add returns false when a repel for this entity is already running, so the second request
        // is dropped.
        if (!repelInFlight.add(entity.getUniqueId())) {
            return;
        }
        Location contact = entity.getLocation().clone();
        List<Location> candidates = exitCandidates(entity, contact, lantern);
        findSafeExit(entity, lantern, contact, candidates, 0);
        // The effect plays at once at the contact point while the exit search continues in later
        // tasks.
        playBarrierEffect(contact, lantern, effectSourceId);
    }

    /**
     * Tests one candidate per region task for that candidate, and tries the next one only from
     * inside that task, so the search is a chain of tasks. isInsideBarrier is checked again
     * because a lantern may appear between building the list and testing it. When every candidate
     * fails, the entity is pushed instead.
     */
    private void findSafeExit(Entity entity, PlacedLantern lantern, Location contact, List<Location> candidates, int index) {
        if (index >= candidates.size()) {
            TheosisScheduler.entity(plugin, entity, () -> pushAway(entity, contact, lantern));
            return;
        }
        Location candidate = candidates.get(index);
        TheosisScheduler.region(plugin, candidate, () -> {
            if (!isInsideBarrier(candidate) && hasSpace(candidate)) {
                TheosisScheduler.entity(plugin, entity, () -> teleportOut(entity, contact, candidate, lantern));
            } else {
                findSafeExit(entity, lantern, contact, candidates, index + 1);
            }
        });
    }

    /**
     * Every path out of this method clears the in-flight flag: directly when the entity is invalid
     * or the teleport succeeds, and through pushAway when the teleport fails or the entity became
     * invalid meanwhile.
     */
    private void teleportOut(Entity entity, Location contact, Location exit, PlacedLantern lantern) {
        if (!entity.isValid()) {
            repelInFlight.remove(entity.getUniqueId());
            return;
        }
        TheosisTeleport.teleportRetainingPassengers(entity, exit, PlayerTeleportEvent.TeleportCause.PLUGIN)
                .whenComplete((moved, error) -> TheosisScheduler.entity(plugin, entity, () -> {
                    if (error != null || !Boolean.TRUE.equals(moved) || !entity.isValid()) {
                        pushAway(entity, contact, lantern);
                        return;
                    }
                    // Gives a shove from the contact point toward the exit with a fixed lift of
                    // 0.12 before normalising, so the speed is 0.7 along a slightly upward
                    // direction.
                    Vector outward = exit.toVector().subtract(contact.toVector());
                    outward.setY(0.12D);
                    if (outward.lengthSquared() > 0.0001D) {
                        entity.setVelocity(outward.normalize().multiply(0.7D));
                    }
                    // Resets accumulated fall distance so the relocation does not turn into fall
                    // damage.
                    entity.setFallDistance(0.0F);
                    lastOutside.put(entity.getUniqueId(), new TimedLocation(exit.clone(), System.currentTimeMillis()));
                    repelInFlight.remove(entity.getUniqueId());
                }));
    }

    /**
     * The finally block clears the in-flight flag even when the entity is invalid or setting its
     * velocity throws. The push is the horizontal unit vector times 1.05, with an upward part of
     * at least 0.18, or the entity's current upward speed if that is higher.
     */
    private void pushAway(Entity entity, Location contact, PlacedLantern lantern) {
        try {
            if (!entity.isValid()) {
                return;
            }
            Vector outward = outwardVector(contact, lantern).multiply(1.05D);
            outward.setY(Math.max(0.18D, entity.getVelocity().getY()));
            entity.setVelocity(outward);
        } finally {
            repelInFlight.remove(entity.getUniqueId());
        }
    }

    /**
     * Puts the remembered outside position first so it is tried before any computed point.
     */
    private List<Location> exitCandidates(Entity entity, Location from, PlacedLantern lantern) {
        List<Location> out = new ArrayList<>();
        Location remembered = rememberedExit(entity);
        if (remembered != null) {
            out.add(remembered);
        }
        out.addAll(calculateExitCandidates(from, lantern));
        return out;
    }

    /**
     * Accepts a remembered spot only if it is at most 15 seconds old, in the same world, within 64
     * blocks (4096 is 64 squared) of the entity, and not inside any barrier now.
     */
    private Location rememberedExit(Entity entity) {
        TimedLocation remembered = lastOutside.get(entity.getUniqueId());
        if (remembered == null || System.currentTimeMillis() - remembered.atMs() > 15_000L) {
            return null;
        }
        Location location = remembered.location();
        if (location.getWorld() == null || !location.getWorld().equals(entity.getWorld())) {
            return null;
        }
        if (location.distanceSquared(entity.getLocation()) > 4096.0D) {
            return null;
        }
        return isInsideBarrier(location) ? null : location.clone();
    }

    /**
     * Builds exits just beyond each side of the barrier, trying the nearest side first. Side 0 is
     * the low-x edge, 1 the high-x edge, 2 the low-z edge and 3 the high-z edge, each placed 1.25
     * past the margin; for chunk 0 with a margin of 4, sides 0 and 1 put x at -5.25 and 21.25.
     * That gives up to 4 x 9 x 13 = 468 points, and any point falling inside a neighbouring
     * lantern's barrier is dropped.
     */
    private List<Location> calculateExitCandidates(Location from, PlacedLantern lantern) {
        List<Location> out = new ArrayList<>();
        int minX = lantern.chunkX() << 4;
        int minZ = lantern.chunkZ() << 4;
        double[] distances = new double[] {
                Math.abs(from.getX() - minX),
                Math.abs((minX + 16.0D) - from.getX()),
                Math.abs(from.getZ() - minZ),
                Math.abs((minZ + 16.0D) - from.getZ())
        };
        // Boxed Integer is needed because Arrays.sort with a Comparator only accepts object
        // arrays.
        Integer[] sides = new Integer[] {0, 1, 2, 3};
        Arrays.sort(sides, Comparator.comparingDouble(side -> distances[side]));

        // The offsets alternate around the current height and lateral position, so the closest
        // options are tried first.
        int[] yOffsets = new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6};
        double[] sideOffsets = new double[] {0.0D, 1.0D, -1.0D, 2.0D, -2.0D, 3.0D, -3.0D, 4.0D, -4.0D};
        double margin = barrierMargin();

        for (int side : sides) {
            for (double offset : sideOffsets) {
                double x = from.getX();
                double z = from.getZ();
                if (side == 0) {
                    x = minX - margin - 1.25D;
                    z += offset;
                } else if (side == 1) {
                    x = minX + 16.0D + margin + 1.25D;
                    z += offset;
                } else if (side == 2) {
                    x += offset;
                    z = minZ - margin - 1.25D;
                } else {
                    x += offset;
                    z = minZ + 16.0D + margin + 1.25D;
                }
                for (int yOffset : yOffsets) {
                    Location candidate = new Location(from.getWorld(), x, from.getY() + yOffset, z, from.getYaw(), from.getPitch());
                    if (!isInsideBarrier(candidate)) {
                        out.add(candidate);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Walks up the getVehicle chain to the bottom-most vehicle.
     */
    private Entity rootVehicle(Entity entity) {
        Entity root = entity;
        // Visited set guards against vehicle cycles.
        Set<UUID> seen = new HashSet<>();
        while (root.getVehicle() != null && seen.add(root.getUniqueId())) {
            root = root.getVehicle();
        }
        return root;
    }

    /**
     * Points horizontally away from the chunk centre at minX + 8 and minZ + 8. For example, an
     * entity at x 12, z 8 in chunk 0 gives (4, 0, 0), which normalises to (1, 0, 0). At the exact
     * centre, the fallback +X direction avoids normalising a zero vector.
     */
    private Vector outwardVector(Location from, PlacedLantern lantern) {
        int minX = lantern.chunkX() << 4;
        int minZ = lantern.chunkZ() << 4;
        double centerX = minX + 8.0D;
        double centerZ = minZ + 8.0D;
        Vector out = new Vector(from.getX() - centerX, 0.0D, from.getZ() - centerZ);
        if (out.lengthSquared() < 0.0001D) {
            out = new Vector(1.0D, 0.0D, 0.0D);
        }
        return out.normalize();
    }

    /**
     * Tests that the block at the location and the block above it are both passable.
     */
    private boolean hasSpace(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        Block feet = location.getBlock();
        Block head = location.clone().add(0.0D, 1.0D, 0.0D).getBlock();
        return feet.isPassable() && head.isPassable();
    }

    private boolean nonBlank(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Resolves the same indirect sources as isProtectedPlayerAttack: the player, a projectile's
     * shooter, a TNT source and a cloud source.
     */
    private Player playerSource(Entity source) {
        if (source instanceof Player player) {
            return player;
        }
        if (source instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }
        if (source instanceof TNTPrimed tnt && tnt.getSource() instanceof Player player) {
            return player;
        }
        if (source instanceof AreaEffectCloud cloud && cloud.getSource() instanceof Player player) {
            return player;
        }
        return null;
    }

    /**
     * A null source id skips the 900 ms throttle. Otherwise a repeat within 900 ms of the last
     * play for the same source is dropped. The particles and sounds appear 0.9 blocks above the
     * contact point.
     */
    private void playBarrierEffect(Location contact, PlacedLantern lantern, UUID sourceId) {
        if (contact == null || contact.getWorld() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (sourceId != null) {
            long next = nextEntityEffectAt.getOrDefault(sourceId, 0L);
            if (now < next) {
                return;
            }
            nextEntityEffectAt.put(sourceId, now + 900L);
        }
        org.bukkit.World world = contact.getWorld();
        Location effectLocation = contact.clone().add(0.0D, 0.9D, 0.0D);
        world.spawnParticle(Particle.END_ROD, effectLocation, 18, 0.35D, 0.65D, 0.35D, 0.025D);
        world.spawnParticle(Particle.ENCHANT, effectLocation, 34, 0.55D, 0.8D, 0.55D, 0.08D);
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, effectLocation, 12, 0.4D, 0.55D, 0.4D, 0.02D);
        playBarrierSounds(effectLocation);
        notifyProtectedPlayers(lantern, now);
    }

    /**
     * Looks for players only in the lantern's own chunk, and only if that chunk is loaded.
     * sendBarrierNotice then applies the height and cooldown filters to each player.
     */
    private void notifyProtectedPlayers(PlacedLantern lantern, long now) {
        org.bukkit.World world = lantern.world();
        if (world == null) {
            return;
        }
        TheosisScheduler.region(plugin, world, lantern.chunkX(), lantern.chunkZ(), () -> {
            if (!world.isChunkLoaded(lantern.chunkX(), lantern.chunkZ())) {
                return;
            }
            for (Entity entity : world.getChunkAt(lantern.chunkX(), lantern.chunkZ()).getEntities()) {
                if (entity instanceof Player player) {
                    TheosisScheduler.entity(plugin, player, () -> sendBarrierNotice(player, lantern, now));
                }
            }
        });
    }

    private void playBarrierSounds(Location effectLocation) {
        if (effectLocation == null || effectLocation.getWorld() == null) {
            return;
        }
        org.bukkit.World world = effectLocation.getWorld();
        world.playSound(effectLocation, Sound.BLOCK_AMETHYST_BLOCK_CHIME, SoundCategory.BLOCKS, 0.85F, 1.55F);
        world.playSound(effectLocation, Sound.BLOCK_BEACON_POWER_SELECT, SoundCategory.BLOCKS, 0.55F, 1.8F);
    }

    /**
     * Checks the same world, chunk and vertical conditions as protectingLantern, but against the
     * given lantern, because the player may have moved since the task was scheduled. With the
     * cooldown, a notice at t = 1000 ms blocks further notices until 3500 ms.
     */
    private void sendBarrierNotice(Player player, PlacedLantern lantern, long now) {
        if (player == null || lantern == null) {
            return;
        }
        if (!player.getWorld().getUID().equals(lantern.worldId())) {
            return;
        }
        if (player.getLocation().getChunk().getX() != lantern.chunkX()
                || player.getLocation().getChunk().getZ() != lantern.chunkZ()) {
            return;
        }
        if (Math.abs(player.getLocation().getBlockY() - lantern.y()) > verticalRadius()) {
            return;
        }
        long nextMessage = nextPlayerNoticeAt.getOrDefault(player.getUniqueId(), 0L);
        if (now < nextMessage) {
            return;
        }
        nextPlayerNoticeAt.put(player.getUniqueId(), now + 2500L);
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(lang.tr(player, "arcane_lantern.messages.barrier_repelled"))
        );
    }

    /**
     * Removes entries more than 30 seconds old. For the two cooldown maps the stored value is the
     * next allowed time, so an entry goes once its cooldown has been over for 30 seconds.
     * lastOutside entries are already ignored after 15 seconds by rememberedExit.
     */
    private void cleanupRuntimeMaps() {
        long cutoff = System.currentTimeMillis() - 30_000L;
        lastOutside.entrySet().removeIf(entry -> entry.getValue().atMs() < cutoff);
        nextEntityEffectAt.entrySet().removeIf(entry -> entry.getValue() < cutoff);
        nextPlayerNoticeAt.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    /**
     * computeIfAbsent creates the chunk's list at most once per key, so two lanterns added at the
     * same time to one chunk share one list.
     */
    private void addToIndexes(PlacedLantern lantern) {
        byBlock.put(lantern.blockKey(), lantern);
        byChunk.computeIfAbsent(lantern.chunkKey(), ignored -> new CopyOnWriteArrayList<>()).add(lantern);
    }

    /**
     * Clears both indexes first, so calling start again does not duplicate entries. Each row is
     * parsed on its own: a malformed row, such as a bad UUID, a non-numeric coordinate or an
     * unknown material, is logged and skipped. A row whose material is no longer a lantern is
     * skipped without a log. Neither the one-per-chunk rule nor disabled worlds are checked here.
     */
    private void loadState() {
        byBlock.clear();
        byChunk.clear();
        if (!stateFile.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(stateFile);
        List<Map<?, ?>> rows = yaml.getMapList("lanterns");
        for (Map<?, ?> row : rows) {
            try {
                UUID worldId = UUID.fromString(String.valueOf(row.get("world_uuid")));
                String worldName = String.valueOf(row.get("world_name"));
                int x = number(row.get("x"));
                int y = number(row.get("y"));
                int z = number(row.get("z"));
                // Material.valueOf throws IllegalArgumentException for an unknown name, which the
                // RuntimeException catch below handles.
                Material material = Material.valueOf(String.valueOf(row.get("material")).toUpperCase(Locale.ROOT));
                if (!recipe.isLantern(material)) {
                    continue;
                }
                addToIndexes(new PlacedLantern(worldId, worldName, x, y, z, material));
            } catch (RuntimeException ignored) {
                log("arcane_lantern.logs.invalid_state_entry");
            }
        }
    }

    /**
     * The dirty flag is set before the compare-and-set. So if a drain is already running, this
     * change is either picked up by its loop or by its finally block; only the caller that wins
     * the compare-and-set schedules a new drain.
     */
    private void requestSaveState() {
        saveDirty.set(true);
        if (saveRunning.compareAndSet(false, true)) {
            TheosisScheduler.async(plugin, this::drainStateSaves);
        }
    }

    /**
     * The dirty flag is cleared before each write, so a change made during a write causes one more
     * pass. The re-request in the finally block covers a change that lands after the loop's last
     * check but before saveRunning is reset.
     */
    private void drainStateSaves() {
        try {
            do {
                saveDirty.set(false);
                writeStateSnapshot();
            } while (saveDirty.get());
        } finally {
            saveRunning.set(false);
            if (saveDirty.get()) {
                requestSaveState();
            }
        }
    }

    /**
     * Clears the dirty flag and writes on the calling thread without scheduling anything.
     */
    private void flushState() {
        saveDirty.set(false);
        writeStateSnapshot();
    }

    /**
     * synchronized, so flushState and an async drain never write the file at the same time. Each
     * row uses the same keys that loadState reads back.
     */
    private synchronized void writeStateSnapshot() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (PlacedLantern lantern : byBlock.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("world_uuid", lantern.worldId().toString());
            row.put("world_name", lantern.worldName());
            row.put("x", lantern.x());
            row.put("y", lantern.y());
            row.put("z", lantern.z());
            row.put("material", lantern.material().name());
            rows.add(row);
        }
        yaml.set("lanterns", rows);
        try {
            File parent = stateFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            yaml.save(stateFile);
        } catch (IOException exception) {
            log("arcane_lantern.logs.save_failed");
        }
    }

    /**
     * Accepts a YAML number or a numeric string. Anything else throws NumberFormatException, which
     * loadState catches for that row.
     */
    private int number(Object value) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        return Integer.parseInt(String.valueOf(value));
    }

    /**
     * Strips colour codes from the translated text and falls back to the raw key when the
     * translation is null.
     */
    private void log(String key) {
        String logMessage = ChatColor.stripColor(lang.tr(key));
        plugin.getLogger().warning(logMessage == null ? key : logMessage);
    }

    /**
     * A position together with the wall-clock time in ms at which it was recorded. rememberedExit
     * and cleanupRuntimeMaps compare against that time.
     */
    private record TimedLocation(Location location, long atMs) {
    }

}
