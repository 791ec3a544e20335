/*
 * Shared toolkit for boss behaviours: it reads and writes boss markers in entity persistent data,
 * picks open or standable spots for spawning and teleporting, fires projectiles, spawns and
 * retargets tagged minions, and schedules delayed work. Player-targeting helpers first pass the
 * player through canAffect, which rejects disabled worlds and lantern-protected spots. Most
 * placement helpers also require the chunks involved to be owned according to
 * TheosisRegionOwnership and reject spots inside an arcane lantern barrier. Summon links live in
 * two concurrent maps, summon-to-boss and boss-to-summons, which linkSummon fills together and
 * removeLinkedSummons empties together.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.arcane_lantern.ArcaneLanternService;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ShulkerBullet;
import org.bukkit.entity.SmallFireball;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class BossContext {
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final ArcaneLanternService arcaneLanterns;

    /**
     * Keys are namespaced to the plugin, so the values stored under them stay on entities and
     * projectiles in their persistent data containers.
     */
    private final NamespacedKey keyBoss;
    private final NamespacedKey keyBossKind;
    private final NamespacedKey keyLastDamage;
    private final NamespacedKey keyTroll;
    private final NamespacedKey keyArrowEffect;
    private final NamespacedKey keySummonOwner;
    /**
     * In-memory only, keyed by summon UUID and filled solely by linkSummon; only the owner UUID
     * string written to the summon's data container outlasts this map.
     */
    private final Map<UUID, LivingEntity> linkedBossBySummon = new ConcurrentHashMap<>();
    /**
     * Keyed by boss UUID; CopyOnWriteArraySet lets removeLinkedSummons iterate a set while another
     * thread adds to it through linkSummon.
     */
    private final Map<UUID, Set<LivingEntity>> linkedSummonsByBoss = new ConcurrentHashMap<>();

    public BossContext(TheosisPlugin plugin, ConfigService config, ArcaneLanternService arcaneLanterns) {
        this.plugin = plugin;
        this.config = config;
        this.arcaneLanterns = arcaneLanterns;
        this.keyBoss = new NamespacedKey(plugin, "boss");
        this.keyBossKind = new NamespacedKey(plugin, "boss_kind");
        this.keyLastDamage = new NamespacedKey(plugin, "boss_last_dmg");
        this.keyTroll = new NamespacedKey(plugin, "boss_troll");
        this.keyArrowEffect = new NamespacedKey(plugin, "boss_arrow_effect");
        this.keySummonOwner = new NamespacedKey(plugin, "boss_summon_owner");
    }

    public TheosisPlugin plugin() {
        return plugin;
    }

    public ConfigService config() {
        return config;
    }

    /**
     * A null player is rejected, a disabled world is rejected, and when no lantern service was
     * supplied only the world check applies.
     */
    public boolean canAffect(Player player) {
        return player != null
                && !config.isWorldDisabled(player.getWorld())
                && (arcaneLanterns == null || !arcaneLanterns.isProtected(player.getLocation()));
    }

    public boolean isInsideArcaneBarrier(Location location) {
        return arcaneLanterns != null && arcaneLanterns.isInsideBarrier(location);
    }

    /**
     * Null or blank input leaves any stored kind untouched; otherwise the value is trimmed and
     * upper-cased with Locale.ROOT, so " wither_king " is stored as "WITHER_KING".
     */
    public void setBossKind(LivingEntity ent, String bossKind) {
        if (bossKind == null || bossKind.isBlank()) return;
        ent.getPersistentDataContainer().set(keyBossKind, PersistentDataType.STRING, bossKind.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Falls back to the entity type's enum name, so a zombie with no stored kind reports "ZOMBIE".
     */
    public String bossKind(LivingEntity ent) {
        String kind = ent.getPersistentDataContainer().get(keyBossKind, PersistentDataType.STRING);
        return kind == null || kind.isBlank() ? ent.getType().name() : kind.toUpperCase(Locale.ROOT);
    }

    public boolean isTroll(LivingEntity ent) {
        // Only an exact byte value of 1 counts; a missing key or any other byte means false.
        Byte b = ent.getPersistentDataContainer().get(keyTroll, PersistentDataType.BYTE);
        return b != null && b == (byte) 1;
    }

    /**
     * Matching ignores case and the returned id is lower-cased, so the tag
     * "Theosis_Structure_Boss:Crypt" yields "crypt"; if several tags match, the first one the tag
     * set yields wins, and null means none matched.
     */
    public String structureBossId(LivingEntity ent) {
        for (String tag : ent.getScoreboardTags()) {
            String lower = tag.toLowerCase(Locale.ROOT);
            if (lower.startsWith("theosis_structure_boss:")) {
                return lower.substring("theosis_structure_boss:".length());
            }
        }
        return null;
    }

    public long lastDamagedAt(LivingEntity ent) {
        Long lastDmg = ent.getPersistentDataContainer().get(keyLastDamage, PersistentDataType.LONG);
        // A boss never damaged reports the current time, so it reads as if it had just been hit.
        return lastDmg == null ? System.currentTimeMillis() : lastDmg;
    }

    /**
     * True at or below half health, e.g. 100 of 200 gives 0.5 and counts; a missing attribute or a
     * non-positive maximum gives false.
     */
    public boolean secondPhase(LivingEntity boss) {
        AttributeInstance maxA = boss.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        return maxA != null && maxA.getValue() > 0 && (boss.getHealth() / maxA.getValue()) <= 0.50;
    }

    public double healthFraction(LivingEntity boss) {
        AttributeInstance maxA = boss.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        // A missing attribute or a non-positive maximum is treated as full health rather than
        // dividing by zero.
        if (maxA == null || maxA.getValue() <= 0) return 1.0;
        return Math.max(0.0, Math.min(1.0, boss.getHealth() / maxA.getValue()));
    }

    public void setScale(LivingEntity boss, double scale) {
        AttributeInstance scaleA = boss.getAttribute(TheosisAttributes.GENERIC_SCALE);
        // The scale is floored at 0.1 so zero or negative input never reaches the attribute;
        // entities without a scale attribute are left unchanged.
        if (scaleA != null) scaleA.setBaseValue(Math.max(0.1, scale));
    }

    /**
     * Samples random spots above and around center and accepts the first whose (2*footRadius+1) by
     * (2*footRadius+1) footprint is passable and lava-free for height blocks, in owned chunks and
     * outside any barrier; returns that block's centre raised 0.2, or null when all attempts fail.
     */
    public Location findOpenAir(Location center, int horizontal, int vertical, int footRadius, int height) {
        if (center == null || center.getWorld() == null) return null;
        World world = center.getWorld();
        // At least 24 attempts, more for wide searches: horizontal 10 gives 40.
        int attempts = Math.max(24, horizontal * 4);
        for (int i = 0; i < attempts; i++) {
            int dx = random().nextInt(-horizontal, horizontal + 1);
            int dz = random().nextInt(-horizontal, horizontal + 1);
            // The offset is always at least one block up: vertical 0 or 1 gives dy 1, vertical 3
            // gives 1 to 3.
            int dy = random().nextInt(1, Math.max(2, vertical + 1));
            Location candidate = center.clone().add(dx, dy, dz);
            // Skips spots whose column would reach the world's build limit.
            if (candidate.getBlockY() + height >= world.getMaxHeight()) continue;
            if (!ownsBlockSpace(world, candidate, footRadius) || isInsideArcaneBarrier(candidate)) continue;

            boolean ok = true;
            // The ok condition in both outer loops stops the scan once any block fails; the break
            // only leaves the y loop.
            for (int x = -footRadius; x <= footRadius && ok; x++) {
                for (int z = -footRadius; z <= footRadius && ok; z++) {
                    for (int y = 0; y < height; y++) {
                        Block block = candidate.clone().add(x, y, z).getBlock();
                        if (block.getType() == Material.LAVA || !block.isPassable()) {
                            ok = false;
                            break;
                        }
                    }
                }
            }

            // Mutating candidate here is harmless because it was cloned from center.
            if (ok) return candidate.add(0.5, 0.2, 0.5);
        }
        return null;
    }

    /**
     * The nearby-entity query covers a cube of half-size radius, and the squared-distance test
     * then trims it to a sphere so corner players are dropped.
     */
    public List<Player> nearbyPlayers(LivingEntity boss, double radius) {
        List<Player> players = new ArrayList<>();
        double radiusSq = radius * radius;
        for (Entity entity : boss.getNearbyEntities(radius, radius, radius)) {
            if (!TheosisRegionOwnership.isOwned(entity)) continue;
            if (!(entity instanceof Player player)) continue;
            if (!player.isValid() || player.isDead()) continue;
            // Creative and spectator players are never returned, along with dead, invalid, unowned
            // or protected ones.
            if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) continue;
            if (!canAffect(player)) continue;
            if (player.getLocation().distanceSquared(boss.getLocation()) <= radiusSq) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Returns an empty list without firing when the target is not owned or is a protected player.
     * Each arrow aims eye to eye, adds random jitter of up to spread per axis, is renormalised and
     * scaled, so spread bends the angle while speed stays at velocity.
     */
    public List<Arrow> shootArrows(LivingEntity shooter, LivingEntity target, int count, double velocity, double spread) {
        List<Arrow> arrows = new ArrayList<>();
        if (!TheosisRegionOwnership.isOwned(target)) return arrows;
        if (target instanceof Player targetPlayer && !canAffect(targetPlayer)) return arrows;
        Vector direction = target.getEyeLocation().toVector().subtract(shooter.getEyeLocation().toVector()).normalize();
        for (int i = 0; i < count; i++) {
            Arrow arrow = shooter.launchProjectile(Arrow.class);
            arrow.setVelocity(direction.clone().add(randomVector(spread)).normalize().multiply(velocity));
            arrow.setCritical(false);
            arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
            arrows.add(arrow);
        }
        return arrows;
    }

    /**
     * effectName is upper-cased before storing, so it must not be null; arrowEffect reads the same
     * key back.
     */
    public void setArrowEffect(Projectile projectile, String effectName) {
        projectile.getPersistentDataContainer().set(keyArrowEffect, PersistentDataType.STRING, effectName.toUpperCase(Locale.ROOT));
    }

    public String arrowEffect(Projectile projectile) {
        // Null when no effect was stored on this projectile.
        return projectile.getPersistentDataContainer().get(keyArrowEffect, PersistentDataType.STRING);
    }

    /**
     * Unlike shootArrows, no ownership check is made and nothing is returned; each small fireball
     * is non-incendiary with zero explosion yield.
     */
    public void shootFireballs(LivingEntity shooter, LivingEntity target, int count, double velocity, double spread) {
        if (target instanceof Player player && !canAffect(player)) return;

        Vector direction = target.getEyeLocation().toVector().subtract(shooter.getEyeLocation().toVector()).normalize();
        for (int i = 0; i < count; i++) {
            SmallFireball fireball = shooter.launchProjectile(SmallFireball.class);
            fireball.setVelocity(direction.clone().add(randomVector(spread)).normalize().multiply(velocity));
            fireball.setIsIncendiary(false);
            fireball.setYield(0F);
        }
    }

    /**
     * Same aiming and jitter as shootFireballs, but with large fireballs, also non-incendiary with
     * zero yield.
     */
    public void shootNetherFireballs(LivingEntity shooter, LivingEntity target, int count, double velocity, double spread) {
        if (target instanceof Player player && !canAffect(player)) return;

        Vector direction = target.getEyeLocation().toVector().subtract(shooter.getEyeLocation().toVector()).normalize();
        for (int i = 0; i < count; i++) {
            LargeFireball fireball = shooter.launchProjectile(LargeFireball.class);
            fireball.setVelocity(direction.clone().add(randomVector(spread)).normalize().multiply(velocity));
            fireball.setIsIncendiary(false);
            fireball.setYield(0F);
        }
    }

    /**
     * Each component is uniform in [-maxMag, maxMag), so the length can reach maxMag times the
     * square root of three; maxMag must be positive because ThreadLocalRandom rejects an empty
     * range.
     */
    public Vector randomVector(double maxMag) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        return new Vector(
                rnd.nextDouble(-maxMag, maxMag),
                rnd.nextDouble(-maxMag, maxMag),
                rnd.nextDouble(-maxMag, maxMag)
        );
    }

    /**
     * Tries 32 random points on a ring around the boss, moves each to a nearby standing spot, and
     * keeps the one farthest from the target. Returns false with no effects when no candidate
     * qualifies.
     */
    public boolean teleportAway(LivingEntity boss, LivingEntity target, int minRadius, int maxRadius) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Location origin = boss.getLocation().clone();
        Location best = null;
        // Starting from the boss's current distance means a chosen spot must be farther from the
        // target than the boss is now; with no target, -1 accepts any spot and the largest sampled
        // radius wins.
        double bestDistance = target == null ? -1.0 : origin.distanceSquared(target.getLocation());
        for (int i = 0; i < 32; i++) {
            double angle = rnd.nextDouble(Math.PI * 2.0);
            // With minRadius 4 and maxRadius 8 the radius falls in [4, 9); the lower bound is at
            // least 1, and if maxRadius is below minRadius the range becomes [minRadius, minRadius
            // + 1).
            double radius = rnd.nextDouble(Math.max(1, minRadius), Math.max(minRadius + 1, maxRadius + 1));
            // Vertical offset is -2 to 2 before findNearbySafeStand adjusts it.
            Location candidate = origin.clone().add(Math.cos(angle) * radius, rnd.nextInt(-2, 3), Math.sin(angle) * radius);
            Location safe = findNearbySafeStand(candidate, 2, 3);
            if (safe == null || arcaneLanterns != null && arcaneLanterns.isInsideBarrier(safe)) continue;

            double distance = target == null ? radius * radius : safe.distanceSquared(target.getLocation());
            if (distance > bestDistance) {
                best = safe;
                bestDistance = distance;
            }
        }

        if (best == null) return false;

        World world = boss.getWorld();
        world.spawnParticle(Particle.PORTAL, origin.clone().add(0, 1, 0), 32, 0.5, 0.6, 0.5, 0.08);
        TheosisTeleport.teleport(boss, best);
        // Clearing fall distance keeps a downward teleport from causing fall damage.
        boss.setFallDistance(0F);
        world.spawnParticle(Particle.PORTAL, best.clone().add(0, 1, 0), 32, 0.5, 0.6, 0.5, 0.08);
        world.playSound(best, Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.HOSTILE, 0.9f, 0.8f);
        return true;
    }

    /**
     * Up to 32 random columns, each scanned top down over 2*heightRange+1 heights around a
     * randomly shifted base, returning the first spot BossUtil.isSafeStand accepts in an owned
     * chunk outside any barrier. With heightRange 3 the base is center ±3, so scanned heights
     * reach center ±6.
     */
    public Location findNearbySafeStand(Location center, int radius, int heightRange) {
        if (center == null || center.getWorld() == null) return null;
        World world = center.getWorld();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < 32; i++) {
            int dx = rnd.nextInt(-radius, radius + 1);
            int dz = rnd.nextInt(-radius, radius + 1);
            int yOffset = center.getBlockY() + rnd.nextInt(-heightRange, heightRange + 1);
            for (int y = heightRange; y >= -heightRange; y--) {
                int by = yOffset + y;
                // Keeps spots at least two blocks above the minimum height and three below the
                // maximum.
                if (by <= world.getMinHeight() + 1 || by >= world.getMaxHeight() - 2) continue;
                Location stand = new Location(world, center.getBlockX() + dx + 0.5, by, center.getBlockZ() + dz + 0.5);
                // Shifting a block coordinate right by 4 gives its 16-block chunk coordinate.
                if (!TheosisRegionOwnership.isOwned(world, stand.getBlockX() >> 4, stand.getBlockZ() >> 4)) continue;
                if (BossUtil.isSafeStand(stand)) {
                    if (arcaneLanterns == null || !arcaneLanterns.isInsideBarrier(stand)) {
                        return stand;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null without spawning for a null location, a disabled world, an unowned chunk or a
     * barrier spot; a spawned entity that is not living is removed and null returned.
     */
    public LivingEntity spawnMinion(LivingEntity owner, EntityType type, Location at, LivingEntity target, String tag) {
        if (at == null || config.isWorldDisabled(at)) return null;
        if (!TheosisRegionOwnership.isOwned(at)) return null;
        if (arcaneLanterns != null && arcaneLanterns.isInsideBarrier(at)) return null;
        Entity spawned = owner.getWorld().spawnEntity(at, type);
        if (!(spawned instanceof LivingEntity entity)) {
            spawned.remove();
            return null;
        }

        markMinion(entity, target, tag);
        return entity;
    }

    /**
     * The tag-specific scoreboard tag is what countMinions and retargetMinions match on, so tag
     * must be non-null and is lower-cased here as it is there. The boss key is written with byte
     * 0, and the minion may despawn when far from players.
     */
    public void markMinion(LivingEntity entity, LivingEntity target, String tag) {
        entity.addScoreboardTag("theosis_boss_minion");
        entity.addScoreboardTag("theosis_boss_minion:" + tag.toLowerCase(Locale.ROOT));
        entity.getPersistentDataContainer().set(keyBoss, PersistentDataType.BYTE, (byte) 0);
        entity.setRemoveWhenFarAway(true);

        // Only Mob entities can be aimed, and only at players canAffect accepts.
        if (target instanceof Player player && canAffect(player) && entity instanceof Mob mob) {
            mob.setTarget(player);
        }
    }

    /**
     * Counts valid, living minions within a sphere of radius that carry the tag; both sides are
     * lower-cased, so tag case does not matter.
     */
    public int countMinions(LivingEntity owner, String tag, double radius) {
        String expected = "theosis_boss_minion:" + tag.toLowerCase(Locale.ROOT);
        int count = 0;
        double radiusSq = radius * radius;
        for (Entity entity : owner.getNearbyEntities(radius, radius, radius)) {
            if (!TheosisRegionOwnership.isOwned(entity) || !(entity instanceof LivingEntity living)) continue;
            if (!living.isValid() || living.isDead()) continue;
            if (!living.getScoreboardTags().contains(expected)) continue;
            if (living.getLocation().distanceSquared(owner.getLocation()) <= radiusSq) count++;
        }
        return count;
    }

    /**
     * Does nothing for a null, unowned, invalid, dead or protected target; otherwise aims every
     * tagged Mob within the sphere at it.
     */
    public void retargetMinions(LivingEntity owner, String tag, Player target, double radius) {
        if (target == null || !TheosisRegionOwnership.isOwned(target) || !target.isValid() || target.isDead()) return;
        if (!canAffect(target)) return;
        String expected = "theosis_boss_minion:" + tag.toLowerCase(Locale.ROOT);
        double radiusSq = radius * radius;
        for (Entity entity : owner.getNearbyEntities(radius, radius, radius)) {
            if (!TheosisRegionOwnership.isOwned(entity) || !(entity instanceof LivingEntity living) || !(living instanceof Mob mob)) continue;
            if (!living.isValid() || living.isDead()) continue;
            if (!living.getScoreboardTags().contains(expected)) continue;
            if (living.getLocation().distanceSquared(owner.getLocation()) <= radiusSq) {
                mob.setTarget(target);
            }
        }
    }

    /**
     * Records the link in the summon's persistent data and in both maps, so removeLinkedSummons
     * can later find the summon from the boss.
     */
    public void linkSummon(LivingEntity summon, LivingEntity boss) {
        summon.getPersistentDataContainer().set(keySummonOwner, PersistentDataType.STRING, boss.getUniqueId().toString());
        linkedBossBySummon.put(summon.getUniqueId(), boss);
        linkedSummonsByBoss.computeIfAbsent(boss.getUniqueId(), ignored -> new CopyOnWriteArraySet<>()).add(summon);
    }

    /**
     * Answers from the in-memory map filled by linkSummon; when the map has no entry the result is
     * null.
     */
    public LivingEntity linkedBoss(LivingEntity summon) {
        LivingEntity cached = linkedBossBySummon.get(summon.getUniqueId());
        if (cached != null) return cached;
        String raw = summon.getPersistentDataContainer().get(keySummonOwner, PersistentDataType.STRING);
        if (raw == null) return null;
        return null;
    }

    /**
     * Removes the boss's whole set at once, clears each reverse entry, and schedules each summon's
     * removal on that entity's scheduler through TheosisScheduler; a boss with no links is a
     * no-op.
     */
    public void removeLinkedSummons(LivingEntity boss) {
        Set<LivingEntity> summons = linkedSummonsByBoss.remove(boss.getUniqueId());
        if (summons == null) return;
        for (LivingEntity summon : summons) {
            linkedBossBySummon.remove(summon.getUniqueId());
            TheosisScheduler.entity(plugin, summon, summon::remove);
        }
    }

    /**
     * Sets the drop chance of all six equipment slots to zero; a null equipment is ignored.
     */
    public void noDrops(EntityEquipment equipment) {
        if (equipment == null) return;
        equipment.setHelmetDropChance(0f);
        equipment.setChestplateDropChance(0f);
        equipment.setLeggingsDropChance(0f);
        equipment.setBootsDropChance(0f);
        equipment.setItemInMainHandDropChance(0f);
        equipment.setItemInOffHandDropChance(0f);
    }

    /**
     * addUnsafeEnchantment allows levels above the normal maximum and items the enchantment would
     * not usually fit; anything it throws is silently swallowed.
     */
    public void enchant(ItemStack item, Enchantment enchantment, int level) {
        if (item == null || enchantment == null || level <= 0) return;
        try {
            item.addUnsafeEnchantment(enchantment, level);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Spawns fangs along the horizontal line from boss toward target at multiples of spacing, e.g.
     * count 3 and spacing 1.5 place them 1.5, 3.0 and 4.5 blocks out. Each point is moved to
     * ground within 7 blocks below, and points without ground or inside a barrier are skipped.
     */
    public void spawnFangLine(LivingEntity boss, LivingEntity target, int count, double spacing) {
        if (target instanceof Player player && !canAffect(player)) return;
        Location bossLoc = boss.getLocation().clone();
        Vector dir = target.getLocation().toVector().subtract(bossLoc.toVector());
        dir.setY(0D);
        // A target almost straight above or below the boss gives no horizontal direction, so
        // nothing spawns.
        if (dir.lengthSquared() < 0.0001) return;
        dir.normalize();

        for (int i = 1; i <= count; i++) {
            Location spawn = bossLoc.clone().add(dir.clone().multiply(i * spacing));
            Location ground = groundStand(spawn, 7);
            if (ground == null) continue;
            if (arcaneLanterns != null && arcaneLanterns.isInsideBarrier(ground)) continue;
            Entity fangs = boss.getWorld().spawnEntity(ground, EntityType.EVOKER_FANGS);
            if (fangs instanceof EvokerFangs evokerFangs) {
                evokerFangs.setOwner(boss);
            }
        }
    }

    /**
     * Scans one column from two blocks above down to maxFallScan below, clamped inside the world's
     * height limits, and returns the first height BossUtil.isSafeStand accepts, or null.
     */
    public Location groundStand(Location around, int maxFallScan) {
        World world = around.getWorld();
        if (world == null) return null;
        int x = around.getBlockX();
        int z = around.getBlockZ();
        int startY = Math.min(world.getMaxHeight() - 2, around.getBlockY() + 2);
        int endY = Math.max(world.getMinHeight() + 1, around.getBlockY() - maxFallScan);

        for (int y = startY; y >= endY; y--) {
            Location stand = new Location(world, x + 0.5, y, z + 0.5);
            // The column never changes, so an unowned chunk ends the scan at once.
            if (!TheosisRegionOwnership.isOwned(world, x >> 4, z >> 4)) return null;
            if (BossUtil.isSafeStand(stand)) return stand;
        }
        return null;
    }

    /**
     * Each bullet spawns in a small random box around the boss's eye, homes on the target, and
     * starts along a jittered aim at speed between 0.50 and 0.57; a spawned entity that is not a
     * bullet is removed.
     */
    public void spawnShulkerBullets(LivingEntity boss, LivingEntity target, int count) {
        if (target instanceof Player player && !canAffect(player)) return;
        Location eye = boss.getEyeLocation().clone();
        for (int i = 0; i < count; i++) {
            Location spawn = eye.clone().add(
                    ThreadLocalRandom.current().nextDouble(-0.35, 0.35),
                    ThreadLocalRandom.current().nextDouble(-0.2, 0.2),
                    ThreadLocalRandom.current().nextDouble(-0.35, 0.35)
            );

            Entity shulkerBullet = boss.getWorld().spawnEntity(spawn, EntityType.SHULKER_BULLET);
            if (shulkerBullet instanceof ShulkerBullet bullet) {
                bullet.setShooter(boss);
                bullet.setTarget(target);
                Vector velocity = target.getEyeLocation().toVector()
                        .subtract(spawn.toVector())
                        .normalize()
                        .add(randomVector(0.10))
                        .normalize()
                        .multiply(0.45 + ThreadLocalRandom.current().nextDouble(0.05, 0.12));
                bullet.setVelocity(velocity);
            } else {
                shulkerBullet.remove();
            }
        }
    }

    /**
     * Pushes the boss sideways and slightly back relative to the target, picking left or right at
     * random, harder for higher rarity ordinals: ordinal 2 gives sideways 0.61 and back 0.12. A
     * target directly above or below does nothing.
     */
    public void sideStep(LivingEntity boss, LivingEntity target, Rarity rarity) {
        Vector toTarget = target.getLocation().toVector().subtract(boss.getLocation().toVector());
        toTarget.setY(0D);
        if (toTarget.lengthSquared() < 0.0001) return;

        Vector forward = toTarget.normalize();
        // Swapping the components as (-z, 0, x) turns forward 90 degrees in the horizontal plane.
        Vector side = new Vector(-forward.getZ(), 0D, forward.getX());
        if (ThreadLocalRandom.current().nextBoolean()) side.multiply(-1);

        double sideways = 0.45 + (rarity.ordinal() * 0.08);
        double back = 0.08 + (rarity.ordinal() * 0.02);
        Vector push = side.normalize().multiply(sideways).subtract(forward.multiply(back));
        push.setY(0.18D);
        // Keeps 35% of the boss's current velocity and adds the push with a fixed 0.18 upward
        // lift.
        boss.setVelocity(boss.getVelocity().multiply(0.35).add(push));
        boss.getWorld().spawnParticle(Particle.CLOUD, boss.getLocation().add(0, 0.1, 0), 10, 0.18, 0.05, 0.18, 0.01);
    }

    public ItemStack cloneItem(ItemStack item) {
        // A null item becomes an air stack, so callers never receive null.
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    public void runLater(Entity entity, Runnable runnable, long delayTicks) {
        // Runs on the scheduler bound to the entity.
        TheosisScheduler.entityLater(plugin, entity, runnable, delayTicks);
    }

    public void runLater(Location location, Runnable runnable, long delayTicks) {
        // Runs on the scheduler bound to the location's region.
        TheosisScheduler.regionLater(plugin, location, runnable, delayTicks);
    }

    public ThreadLocalRandom random() {
        return ThreadLocalRandom.current();
    }

    /**
     * Checks every chunk overlapped by the square footprint; block x 15 with footRadius 1 spans x
     * 14 to 16 and so needs chunks 0 and 1.
     */
    private boolean ownsBlockSpace(World world, Location center, int footRadius) {
        int minX = (center.getBlockX() - footRadius) >> 4;
        int maxX = (center.getBlockX() + footRadius) >> 4;
        int minZ = (center.getBlockZ() - footRadius) >> 4;
        int maxZ = (center.getBlockZ() + footRadius) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (!TheosisRegionOwnership.isOwned(world, cx, cz)) return false;
            }
        }
        return true;
    }
}
