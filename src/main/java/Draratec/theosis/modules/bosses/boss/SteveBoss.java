/*
 * Makes a boss that looks and fights like a player. On spawn it copies the owner's armor and
 * hands, or builds a sword by rarity, puts on a player head with a fixed skin and fills its
 * health. Each tick it stays silent and either escapes water to a remembered dry spot or saves its
 * current spot. It may also strike a close player with lightning, climb toward a higher target on
 * temporary stone, and heal by a timed eating routine once it has gone undamaged long enough.
 * Placed blocks are tracked per boss with the block data they replaced, and are restored when
 * their lifetime ends or all together on death.
 */
package draratec.theosis.modules.bosses.boss;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class SteveBoss implements BossBehavior {
    /**
     * Every boss head built by applyClassicSteveSkin gets this same profile id.
     */
    private static final UUID STEVE_PROFILE_ID = UUID.fromString("bb39963e-7c52-4e17-bda3-6b7b253bac47");
    /**
     * This is turned into a URL only inside applyClassicSteveSkin, where a malformed value is
     * caught and logged rather than breaking the spawn.
     */
    private static final String STEVE_SKIN_URL = "https://textures.minecraft.net/texture/60a5bd016b3c9a1b9272e4929e30827a67be4ebb219017adbbc4a4d22ebd5b1";

    /**
     * Maps a boss UUID to its stone scaffolds, each stored with the block data it replaced.
     * tryBuildUp adds entries, removeTemporaryBlock removes one when its lifetime ends, and
     * removeTemporaryBlocks removes all on death. Both levels are concurrent maps because
     * scheduled callbacks use them as well as tick.
     */
    private final Map<UUID, Map<TemporaryBlockKey, BlockData>> temporaryBlocks = new ConcurrentHashMap<>();

    @Override
    public String id() {
        return "STEVE";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        // Mob sounds are turned off so the player-style sounds from onDamaged, onMeleeAttack and
        // playDeathSound play instead; tick turns silence back on if it gets cleared.
        boss.setSilent(true);
        // Baby variants are made adult and age-locked, so they keep adult size.
        if (boss instanceof Ageable ageable) {
            ageable.setAdult();
            ageable.setAgeLock(true);
        }
        EntityEquipment equipment = boss.getEquipment();
        // With an owner, armor and both hands are copied from the owner through cloneItem; the
        // helmet is skipped because the skinned head replaces it below.
        if (equipment != null && owner != null) {
            EntityEquipment source = owner.getEquipment();
            equipment.setChestplate(context.cloneItem(source.getChestplate()));
            equipment.setLeggings(context.cloneItem(source.getLeggings()));
            equipment.setBoots(context.cloneItem(source.getBoots()));
            ItemStack mainHand = context.cloneItem(source.getItemInMainHand());
            ItemStack offHand = context.cloneItem(source.getItemInOffHand());
            // The off-hand slot still gets the owner's off-hand copy, so an off-hand melee item
            // chosen as the weapon ends up in both hands.
            equipment.setItemInMainHand(resolveWeapon(context, mainHand, offHand, rarity));
            equipment.setItemInOffHand(offHand);
        } else if (equipment != null) {
            equipment.setItemInMainHand(createFallbackWeapon(context, rarity));
        }
        if (equipment != null) {
            // Whenever equipment exists the helmet becomes a player head; the skin is added only
            // if its meta is a SkullMeta.
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            if (head.getItemMeta() instanceof SkullMeta meta) {
                applyClassicSteveSkin(context, meta);
                head.setItemMeta(meta);
            }
            equipment.setHelmet(head);
            context.noDrops(equipment);
        }
        // Health is filled now and checked again one and five ticks later, and any retry is
        // skipped once the boss's damage timestamp has moved.
        synchronizeFullSpawnHealth(context, boss);
        // In water the boss is moved to dry ground, which saves the new spot. Otherwise the spawn
        // spot is saved, but only if it is a safe stand.
        if (!returnToDryGround(context, boss)) {
            saveDryLocation(context, boss);
        }
    }

    private void synchronizeFullSpawnHealth(BossContext context, LivingEntity boss) {
        // The timestamp read at spawn acts as a marker: once lastDamagedAt returns anything else,
        // no later fill runs, so a boss already in a fight is not healed back up.
        long damageMarker = context.lastDamagedAt(boss);
        fillHealthIfUntouched(context, boss, damageMarker);
        context.runLater(boss, () -> fillHealthIfUntouched(context, boss, damageMarker), 1L);
        context.runLater(boss, () -> fillHealthIfUntouched(context, boss, damageMarker), 5L);
    }

    private void fillHealthIfUntouched(BossContext context, LivingEntity boss, long damageMarker) {
        if (!boss.isValid() || boss.isDead() || context.lastDamagedAt(boss) != damageMarker) {
            return;
        }
        AttributeInstance maxHealth = boss.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        // Capped at 1024.0: a max health of 1500 sets 1024, while 300 sets exactly 300.
        boss.setHealth(Math.min(maxHealth.getValue(), 1024.0));
    }

    private ItemStack resolveWeapon(BossContext context, ItemStack mainHand, ItemStack offHand, Rarity rarity) {
        // Main hand first, then off hand, then a rarity sword. offHand is cloned again because the
        // same instance also goes into the off-hand slot.
        if (isMeleeWeapon(mainHand)) {
            return mainHand;
        }
        if (isMeleeWeapon(offHand)) {
            return offHand.clone();
        }
        return createFallbackWeapon(context, rarity);
    }

    private boolean isMeleeWeapon(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        // Checks the enum name suffix, so every sword and axe qualifies, plus mace and trident;
        // WOODEN_PICKAXE ends in "KAXE", not "_AXE", so pickaxes do not.
        String type = item.getType().name();
        return type.endsWith("_SWORD") || type.endsWith("_AXE") || item.getType() == Material.MACE
                || item.getType() == Material.TRIDENT;
    }

    private ItemStack createFallbackWeapon(BossContext context, Rarity rarity) {
        // The switch has no default, so it must name every rarity.
        Material weaponType = switch (rarity) {
            case COMMON -> Material.STONE_SWORD;
            case UNCOMMON -> Material.IRON_SWORD;
            case RARE -> Material.IRON_SWORD;
            case EPIC -> Material.DIAMOND_SWORD;
            case MYTHIC -> Material.NETHERITE_SWORD;
        };
        int sharpness = switch (rarity) {
            case COMMON -> 1;
            case UNCOMMON -> 2;
            case RARE -> 3;
            case EPIC -> 4;
            case MYTHIC -> 5;
        };
        ItemStack weapon = new ItemStack(weaponType);
        context.enchant(weapon, Enchantment.SHARPNESS, sharpness);
        // Unbreaking follows sharpness but stops at 3: COMMON gets 1/1, EPIC 4/3, MYTHIC 5/3.
        context.enchant(weapon, Enchantment.UNBREAKING, Math.min(3, sharpness));
        return weapon;
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        if (!boss.isSilent()) {
            boss.setSilent(true);
        }
        if (!returnToDryGround(context, boss)) {
            saveDryLocation(context, boss);
        }

        // A player target is used directly. Otherwise the first player that nearbyPlayers finds
        // within 32 blocks is used, which may be none.
        Player player = target instanceof Player p
                ? p
                : context.nearbyPlayers(boss, 32.0).stream().findFirst().orElse(null);
        // Lightning and climbing need the player within 28 blocks, checked as squared distance
        // against 784.
        if (player != null && player.getLocation().distanceSquared(boss.getLocation()) <= 28.0 * 28.0) {
            long lightningCd = context.config().bosses().getLong("bosses.kits.steve.lightning_cooldown_ms", 9000L);
            // The cooldown drops 450 ms per rarity ordinal and never goes below 4000 ms: with the
            // 9000 default, ordinal 4 waits 9000 - 1800 = 7200 ms.
            if (cooldowns.ready("steve_lightning", now, Math.max(4000L, lightningCd - rarity.ordinal() * 450L))) {
                double chance = context.config().bosses().getDouble("bosses.kits.steve.lightning_chance_percent", 35.0);
                // The configured percent is clamped to 0..100 and compared with a roll in [0,
                // 100), so 35 fires 35% of the times the cooldown passes.
                if (ThreadLocalRandom.current().nextDouble(100.0) < Math.max(0.0, Math.min(100.0, chance))) {
                    // strikeLightningEffect is visual only. The damage comes from the explicit
                    // call below and is credited to the boss: 5.0 + 4 * 0.5 = 7.0 at ordinal 4.
                    boss.getWorld().strikeLightningEffect(player.getLocation());
                    double damage = context.config().bosses().getDouble("bosses.kits.steve.lightning_damage", 5.0);
                    player.damage(damage + rarity.ordinal() * 0.5, boss);
                    player.addPotionEffect(BossUtil.effect(PotionEffectType.DARKNESS, 24, 0));
                }
            }
            // The climb attempt runs whether or not lightning fired, and it has its own cooldown.
            tryBuildUp(context, boss, player, cooldowns, now);
        }

        long delay = context.config().bosses().getLong("bosses.kits.steve.heal_after_ms", 5000L);
        // Healing waits heal_after_ms since the last damage (5000 by default). Because of
        // short-circuiting, the 6500 ms eat cooldown is only consulted after that delay has
        // passed.
        if (now - context.lastDamagedAt(boss) < delay || !cooldowns.ready("steve_eat", now, 6500L)) {
            return;
        }
        AttributeInstance max = boss.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        // Within 0.01 of max counts as full, so rounding leftovers do not start an eating routine.
        if (max == null || boss.getHealth() >= max.getValue() - 0.01) {
            return;
        }
        double fraction = context.config().bosses().getDouble("bosses.kits.steve.heal_fraction", 0.04);
        // Adds a fraction of max health, at least 1 point, capped at max. With max 200 and
        // fraction 0.04 it adds 8; with max 20 it adds max(1, 0.8) = 1.
        boss.setHealth(Math.min(max.getValue(), boss.getHealth() + Math.max(1.0, max.getValue() * fraction)));
        EntityEquipment equipment = boss.getEquipment();
        // A copy of the weapon is taken before the beef is shown; it is put back 30 ticks later.
        ItemStack previous = equipment == null ? null : context.cloneItem(equipment.getItemInMainHand());
        if (equipment != null) {
            equipment.setItemInMainHand(new ItemStack(Material.COOKED_BEEF));
        }
        boss.getWorld().spawnParticle(Particle.HEART, boss.getLocation().add(0, 1.4, 0), 7, 0.35, 0.35, 0.35, 0.01);
        // Eating sounds play at ticks 0, 8 and 16 with rising pitch, the burp at 25 and the item
        // swap at 30. Each delayed step first checks that the boss still exists and is alive.
        playEatingSound(boss, 0.82F);
        context.runLater(boss, () -> playEatingSoundIfAlive(boss, 0.90F), 8L);
        context.runLater(boss, () -> playEatingSoundIfAlive(boss, 0.96F), 16L);
        context.runLater(boss, () -> {
            if (!boss.isValid() || boss.isDead()) {
                return;
            }
            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_PLAYER_BURP, SoundCategory.HOSTILE, 0.70F, 0.9F);
        }, 25L);
        // Put the previous main-hand item back, unless something replaced the beef meanwhile.
        context.runLater(boss, () -> {
            if (!boss.isValid() || boss.isDead() || boss.getEquipment() == null) {
                return;
            }
            if (boss.getEquipment().getItemInMainHand().getType() == Material.COOKED_BEEF) {
                boss.getEquipment().setItemInMainHand(previous);
            }
        }, 30L);
    }

    @Override
    public void onDamaged(BossContext context, LivingEntity boss, EntityDamageEvent.DamageCause cause, double finalDamage) {
        // There is no hurt sound for zero damage or for a hit that brings health to zero or below;
        // the fatal hit is left to playDeathSound.
        if (finalDamage <= 0.0 || boss.getHealth() - finalDamage <= 0.0) {
            return;
        }
        // Fire, freeze and drowning causes get the matching player hurt sound; every other cause
        // gets the plain one.
        Sound sound = switch (cause) {
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR -> Sound.ENTITY_PLAYER_HURT_ON_FIRE;
            case FREEZE -> Sound.ENTITY_PLAYER_HURT_FREEZE;
            case DROWNING -> Sound.ENTITY_PLAYER_HURT_DROWN;
            default -> Sound.ENTITY_PLAYER_HURT;
        };
        boss.getWorld().playSound(boss.getLocation(), sound, SoundCategory.HOSTILE, 0.9F, 0.9F);
    }

    @Override
    public void onMeleeAttack(BossContext context, LivingEntity boss, LivingEntity victim) {
        // Played on every melee hit, whoever the victim is.
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, SoundCategory.HOSTILE, 0.80F, 0.85F);
    }

    @Override
    public boolean playDeathSound(BossContext context, LivingEntity boss) {
        // Played to each player within 48 blocks on the MASTER category, unlike the HOSTILE sounds
        // elsewhere. The method returns true in every case.
        BossUtil.forNearbyPlayers(context.plugin(), boss.getLocation(), 48.0, (player, location) -> {
            player.playSound(location, Sound.ENTITY_PLAYER_DEATH, SoundCategory.MASTER, 1.2F, 0.85F);
            player.playSound(location, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, SoundCategory.MASTER, 0.65F, 1.15F);
        });
        return true;
    }

    @Override
    public void onDeath(BossContext context, LivingEntity boss) {
        // Restores every scaffold the boss still owns at once. Lifetime timers that fire later
        // find no entry and do nothing.
        removeTemporaryBlocks(context, boss.getUniqueId());
    }

    /**
     * Identifies a block by world UID and coordinates. Record equality makes equal positions the
     * same map key.
     */
    private record TemporaryBlockKey(UUID worldId, int x, int y, int z) {
    }

    private void tryBuildUp(BossContext context, LivingEntity boss, Player target, BossCooldowns cooldowns, long now) {
        String base = "bosses.kits.steve.block_climb.";
        // Climbing is skipped when disabled in config, while in water, or while riding something.
        if (!context.config().bosses().getBoolean(base + "enabled", true)
                || isInWater(boss)
                || boss.isInsideVehicle()) {
            return;
        }
        // The target must stand at least minimum_height_gap (1.6 by default) above the boss.
        double heightGap = target.getLocation().getY() - boss.getLocation().getY();
        double minimumGap = context.config().bosses().getDouble(base + "minimum_height_gap", 1.6);
        if (heightGap < minimumGap) {
            return;
        }
        double dx = target.getLocation().getX() - boss.getLocation().getX();
        double dz = target.getLocation().getZ() - boss.getLocation().getZ();
        double range = context.config().bosses().getDouble(base + "range_blocks", 3.5);
        // Only horizontal distance counts, compared squared: with range 3.5, a target 3 east and 2
        // north gives 9 + 4 = 13 > 12.25, which is too far.
        if (dx * dx + dz * dz > range * range) {
            return;
        }
        long cooldown = context.config().bosses().getLong(base + "cooldown_ms", 1200L);
        // The cooldown never drops below 500 ms, whatever the config says.
        if (!cooldowns.ready("steve_block_climb", now, Math.max(500L, cooldown))) {
            return;
        }
        // At least one block is always allowed. computeIfAbsent can leave an empty inner map if a
        // later check returns early; that map is reused on the next try.
        int maxActive = Math.max(1, context.config().bosses().getInt(base + "max_active_blocks", 8));
        Map<TemporaryBlockKey, BlockData> owned = temporaryBlocks.computeIfAbsent(boss.getUniqueId(), ignored -> new ConcurrentHashMap<>());
        if (owned.size() >= maxActive) {
            return;
        }
        // Only an explicit false blocks placement; a null rule value counts as allowed.
        Boolean mobGriefing = boss.getWorld().getGameRuleValue(GameRule.MOB_GRIEFING);
        if (Boolean.FALSE.equals(mobGriefing)) {
            return;
        }

        Location current = boss.getLocation();
        Block scaffold = current.getBlock();
        Block support = boss.getWorld().getBlockAt(scaffold.getX(), scaffold.getY() - 1, scaffold.getZ());
        Block destinationFeet = boss.getWorld().getBlockAt(scaffold.getX(), scaffold.getY() + 1, scaffold.getZ());
        Block destinationHead = boss.getWorld().getBlockAt(scaffold.getX(), scaffold.getY() + 2, scaffold.getZ());
        // Needs solid ground below, a passable non-liquid block at the feet to fill, and two
        // passable blocks above for the lifted body.
        if (!support.getType().isSolid() || !canTemporarilyReplace(scaffold) || !destinationFeet.isPassable() || !destinationHead.isPassable()) {
            return;
        }

        BlockData stone = Material.STONE.createBlockData();
        // The standard change-block event fires before anything changes, so any listener can
        // cancel the placement.
        EntityChangeBlockEvent change = new EntityChangeBlockEvent(boss, scaffold, stone);
        Bukkit.getPluginManager().callEvent(change);
        if (change.isCancelled()) {
            return;
        }

        // The boss is lifted onto the new block before the stone is written, so it is not left
        // standing inside it.
        Location raised = current.clone().add(0.0, 1.0, 0.0);
        TheosisTeleport.teleport(boss, raised);
        // The original data is cloned before it is overwritten, and that clone is the restore
        // value.
        BlockData original = scaffold.getBlockData().clone();
        // The stone is set without physics updates, and fall distance is reset so the lift does
        // not add to fall damage.
        scaffold.setBlockData(stone, false);
        boss.setFallDistance(0.0F);
        boss.getWorld().spawnParticle(Particle.BLOCK, scaffold.getLocation().add(0.5, 0.8, 0.5), 12, 0.3, 0.25, 0.3, 0.02, stone);
        boss.getWorld().playSound(scaffold.getLocation(), Sound.BLOCK_STONE_PLACE, SoundCategory.HOSTILE, 0.85F, 0.9F);

        TemporaryBlockKey key = new TemporaryBlockKey(boss.getWorld().getUID(), scaffold.getX(), scaffold.getY(), scaffold.getZ());
        // Uses compute rather than the earlier owned reference, because removeTemporaryBlock may
        // have dropped that map once it emptied; compute creates a fresh map if so.
        temporaryBlocks.compute(boss.getUniqueId(), (id, map) -> {
            Map<TemporaryBlockKey, BlockData> blocks = map == null ? new ConcurrentHashMap<>() : map;
            blocks.put(key, original);
            return blocks;
        });
        // Lifetime in ticks, at least 20. The default of 600 is 30 seconds at 20 ticks per second.
        long lifetime = Math.max(20L, context.config().bosses().getLong(base + "lifetime_ticks", 600L));
        // Scheduled at the block's location, and it captures only the boss UUID and key, not the
        // live entity.
        context.runLater(scaffold.getLocation(), () -> removeTemporaryBlock(context, boss.getUniqueId(), key), lifetime);
    }

    private boolean canTemporarilyReplace(Block block) {
        // Passable blocks such as air can be filled; water and lava cannot.
        return block.isPassable() && !block.isLiquid();
    }

    private void removeTemporaryBlock(BossContext context, UUID bossId, TemporaryBlockKey key) {
        Map<TemporaryBlockKey, BlockData> owned = temporaryBlocks.get(bossId);
        if (owned == null) {
            return;
        }
        // remove hands back the original only once, so a scaffold is restored at most once even if
        // cleanup runs twice.
        BlockData original = owned.remove(key);
        if (original != null) {
            restoreTemporaryBlock(context, key, original);
        }
        // Returning null from computeIfPresent drops the boss entry once its last scaffold is
        // gone.
        temporaryBlocks.computeIfPresent(bossId, (id, map) -> map.isEmpty() ? null : map);
    }

    private void removeTemporaryBlocks(BossContext context, UUID bossId) {
        // The whole entry is removed first, so any lifetime timer still pending finds nothing.
        Map<TemporaryBlockKey, BlockData> owned = temporaryBlocks.remove(bossId);
        if (owned == null) {
            return;
        }
        owned.forEach((key, original) -> restoreTemporaryBlock(context, key, original));
    }

    private void restoreTemporaryBlock(BossContext context, TemporaryBlockKey key, BlockData original) {
        // The world is looked up on the global scheduler and the block is written on the region
        // scheduler for its location; a world unloaded since placement is skipped.
        TheosisScheduler.global(context.plugin(), () -> {
            World world = Bukkit.getWorld(key.worldId());
            if (world == null) {
                return;
            }
            Location location = new Location(world, key.x(), key.y(), key.z());
            TheosisScheduler.region(context.plugin(), location, () -> {
                Block block = world.getBlockAt(location);
                // Only restore while the scaffold is still stone; if something else replaced it,
                // leave that block alone instead of writing a stale copy over it.
                if (block.getType() == Material.STONE) {
                    // Written without physics updates, the same way the stone was placed.
                    block.setBlockData(original, false);
                }
            });
        });
    }

    private void applyClassicSteveSkin(BossContext context, SkullMeta meta) {
        try {
            // The fixed UUID gives every boss head the same profile identity.
            PlayerProfile profile = Bukkit.createPlayerProfile(STEVE_PROFILE_ID, "TheosisSteve");
            // Any exception, such as a malformed URL, is logged, and the head is worn without the
            // skin.
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(URI.create(STEVE_SKIN_URL).toURL(), PlayerTextures.SkinModel.CLASSIC);
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
        } catch (Exception ex) {
            context.plugin().getLogger().warning("[Bosses] Could not apply the fixed Steve skin: " + ex.getMessage());
        }
    }

    private void playEatingSoundIfAlive(LivingEntity boss, float pitch) {
        if (boss.isValid() && !boss.isDead()) {
            playEatingSound(boss, pitch);
        }
    }

    private void playEatingSound(LivingEntity boss, float pitch) {
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_GENERIC_EAT, SoundCategory.HOSTILE, 1.0F, pitch);
    }

    /**
     * Returns true only after a teleport. On false, callers try to save the current spot instead,
     * which saveDryLocation refuses while the boss is in water.
     */
    private boolean returnToDryGround(BossContext context, LivingEntity boss) {
        if (!isInWater(boss)) {
            return false;
        }
        PersistentDataContainer data = boss.getPersistentDataContainer();
        Double x = data.get(key(context, "steve_dry_x"), PersistentDataType.DOUBLE);
        Double y = data.get(key(context, "steve_dry_y"), PersistentDataType.DOUBLE);
        Double z = data.get(key(context, "steve_dry_z"), PersistentDataType.DOUBLE);
        // The remembered point may be unsafe or inside an arcane barrier. Fall back to a nearby
        // safe stand, then to the position of a safe nearby player.
        Location dry = x == null || y == null || z == null
                ? null
                : new Location(boss.getWorld(), x, y, z);
        if (!BossUtil.isSafeStand(dry) || context.isInsideArcaneBarrier(dry)) {
            dry = context.findNearbySafeStand(boss.getLocation(), 18, 10);
        }
        if (!BossUtil.isSafeStand(dry)) {
            Player nearby = context.nearbyPlayers(boss, 32.0).stream()
                    .filter(player -> !context.isInsideArcaneBarrier(player.getLocation()))
                    .filter(player -> BossUtil.isSafeStand(player.getLocation()))
                    .findFirst().orElse(null);
            if (nearby != null) {
                dry = nearby.getLocation().clone();
            }
        }
        // This final check also applies the barrier test to the findNearbySafeStand result. If
        // nothing passes, the boss stays in the water this tick.
        if (!BossUtil.isSafeStand(dry) || context.isInsideArcaneBarrier(dry)) {
            return false;
        }
        boss.getWorld().spawnParticle(Particle.SPLASH, boss.getLocation().add(0, 1, 0), 35, 0.5, 0.8, 0.5, 0.05);
        TheosisTeleport.teleport(boss, dry);
        // Clearing velocity and fall distance stops the boss from keeping its swimming momentum or
        // taking fall damage after the teleport.
        boss.setVelocity(boss.getVelocity().zero());
        boss.setFallDistance(0.0F);
        boss.getWorld().playSound(dry, Sound.ENTITY_PLAYER_SPLASH, SoundCategory.HOSTILE, 0.8F, 0.7F);
        saveDryLocation(context, boss);
        return true;
    }

    private void saveDryLocation(BossContext context, LivingEntity boss) {
        Location location = boss.getLocation();
        // Only dry, safe positions are stored. Stored points are still rechecked in
        // returnToDryGround before use.
        if (isInWater(boss) || !BossUtil.isSafeStand(location)) {
            return;
        }
        PersistentDataContainer data = boss.getPersistentDataContainer();
        // Only coordinates are stored, not the world; returnToDryGround rebuilds the point in the
        // boss's current world.
        data.set(key(context, "steve_dry_x"), PersistentDataType.DOUBLE, location.getX());
        data.set(key(context, "steve_dry_y"), PersistentDataType.DOUBLE, location.getY());
        data.set(key(context, "steve_dry_z"), PersistentDataType.DOUBLE, location.getZ());
    }

    private boolean isInWater(LivingEntity boss) {
        Material feet = boss.getLocation().getBlock().getType();
        // Besides the entity's own isInWater, a water or bubble-column block at the feet also
        // counts as water.
        return boss.isInWater() || feet == Material.WATER || feet == Material.BUBBLE_COLUMN;
    }

    private NamespacedKey key(BossContext context, String value) {
        return new NamespacedKey(context.plugin(), value);
    }
}
