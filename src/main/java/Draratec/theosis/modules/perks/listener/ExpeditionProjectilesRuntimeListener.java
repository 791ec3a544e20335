/*
 * Runs six projectile perks for bows and crossbows: item delivery, slow-fall rescue, a one-time
 * ricochet, remote lever and button toggling, remote bucket use, and a seal that blocks a mob's
 * teleports. When a shot fires, a Shot record is stored under the arrow's UUID in shots. The hit
 * handler or the per-tick flight watcher removes that record and carries out the perk, usually on
 * the shooter's scheduler after checking the shooter and payload again. Seal hits write an expiry
 * time into sealed, which the teleport handler reads. The periodic ticker, the quit handler and
 * per-arrow delayed tasks clear out stale entries.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Powerable;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.SpectralArrow;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ExpeditionProjectilesRuntimeListener extends ExpeditionRuntimeSupport {
  /**
   * Order matters: shot handles only the first id that qualifies for a bow, and mode toggles the
   * first id other than angled_shot that the held item carries.
   */
  private static final List<String> IDS = List.of(
      "theosis:supply_arrow",
      "theosis:rescue_arrow",
      "theosis:angled_shot",
      "theosis:switch_bolt",
      "theosis:bucket_bolt",
      "theosis:destination_seal"
  );

  /**
   * Keyed by arrow UUID. An entry is removed on hit, when the flight watcher claims it, when it
   * expires, by the 600-tick delayed task, or when the shooter quits.
   */
  private final Map<UUID, Shot> shots = states();
  /**
   * Maps a sealed entity's UUID to the wall-clock millisecond at which its teleport block ends.
   */
  private final Map<UUID, Long> sealed = states();

  /**
   * until is the firing time plus 30000 ms. payload is null for every perk except supply_arrow and
   * bucket_bolt, and also for a ricochet copy. bounced stops an angled shot from reflecting a
   * second time.
   */
  private record Shot(
      Player player,
      UUID world,
      String id,
      Location origin,
      ItemStack payload,
      EquipmentSlot payloadHand,
      long until,
      boolean bounced
  ) {}

  public ExpeditionProjectilesRuntimeListener(
      PerksModule module,
      ConfigService config,
      TheosisItemService items,
      LangService lang
  ) {
    super(module, config, items, lang);
  }

  @Override
  public void start() {
    // Each run drops shot and seal entries whose expiry time is already past, so entries missed by
    // event handlers cannot build up.
    playerTicker(100L, player -> {
      long now = System.currentTimeMillis();
      shots.entrySet().removeIf(entry -> entry.getValue().until() < now);
      sealed.entrySet().removeIf(entry -> entry.getValue() < now);
    });
  }

  /**
   * Sneaking and pressing swap-hands flips the stored utility mode of the main-hand item and
   * cancels the swap, so no items move. angled_shot is skipped because shot treats it as always
   * active.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void mode(PlayerSwapHandItemsEvent e) {
    Player player = e.getPlayer();
    if (!good(player) || !player.isSneaking()) {
      return;
    }

    ItemStack tool = player.getInventory().getItemInMainHand();
    for (String id : IDS) {
      if (!id.equals("theosis:angled_shot") && level(tool, id, player.getWorld()) > 0) {
        e.setCancelled(true);
        boolean next = toggleUtility(tool, id);
        modeMessage(player, id, next);
        // Writes the stack back so the item meta changed by toggleUtility ends up in the
        // inventory.
        player.getInventory().setItemInMainHand(tool);
        return;
      }
    }
  }

  /**
   * At most one perk applies to a shot. An id is skipped when the bow lacks it, when it is a
   * toggleable perk in its off mode, or when its cooldown is still running. The first id that
   * passes is handled and the method returns without looking at later ids.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void shot(EntityShootBowEvent e) {
    if (!(e.getEntity() instanceof Player player) || !(e.getProjectile() instanceof AbstractArrow arrow)) {
      return;
    }
    if (!good(player) || e.getBow() == null) {
      return;
    }

    for (String id : IDS) {
      if (level(e.getBow(), id, player.getWorld()) == 0
          || !(id.equals("theosis:angled_shot") || utilityMode(e.getBow(), id))
          || remaining(player, id) > 0L) {
        continue;
      }

      ItemStack payload = null;
      // The payload comes from the hand that does not hold the bow. For example, a bow drawn from
      // the off hand takes its payload from the main hand.
      EquipmentSlot payloadHand = e.getHand() == EquipmentSlot.OFF_HAND ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND;
      if (id.equals("theosis:supply_arrow")) {
        // This is only a clone. Nothing is taken from the inventory until deliver or bucket finds
        // the same stack in the same hand again.
        payload = player.getInventory().getItem(payloadHand).clone();
        if (payload.getType().isAir() || payload.getAmount() == 0) {
          return;
        }
        // The amount sent is the smaller of the held amount and the limit returned by count for
        // max_items.
        payload.setAmount(Math.min(payload.getAmount(), count(id, "max_items", 1, 8, 16)));
      }
      if (id.equals("theosis:bucket_bolt")) {
        payload = player.getInventory().getItem(payloadHand).clone();
        if (!Set.of(Material.BUCKET, Material.WATER_BUCKET, Material.LAVA_BUCKET).contains(payload.getType())) {
          message(player, id, "actionbar_materials");
          return;
        }
        payload.setAmount(1);
      }
      // A rescue arrow costs one feather. If consume fails, the shot goes ahead as a normal arrow
      // with no perk.
      if (id.equals("theosis:rescue_arrow") && !consume(player, Material.FEATHER, 1)) {
        message(player, id, "actionbar_materials");
        return;
      }

      Shot shot = new Shot(
          player,
          player.getWorld().getUID(),
          id,
          player.getEyeLocation().clone(),
          payload,
          payloadHand,
          System.currentTimeMillis() + 30_000L,
          false
      );
      shots.put(arrow.getUniqueId(), shot);
      // Seals and empty buckets are watched in flight because they act on things the arrow passes,
      // such as mobs near its path or liquid source blocks. The && binds before the ||, and
      // bucket_bolt always has a payload set by this point.
      if (id.equals("theosis:destination_seal") || id.equals("theosis:bucket_bolt") && payload.getType() == Material.BUCKET) {
        watchFlight(arrow, shot);
      }
      if (!id.equals("theosis:angled_shot")) {
        commit(player, id);
      }
      // Utility arrows carry no damage, effects or pickup value
      if (id.equals("theosis:rescue_arrow") || id.equals("theosis:supply_arrow") || id.equals("theosis:bucket_bolt") || id.equals("theosis:switch_bolt")) {
        arrow.setDamage(0.0D);
        arrow.setCritical(false);
        arrow.setFireTicks(0);
        if (arrow instanceof Arrow tipped) {
          tipped.setBasePotionType(null);
          tipped.clearCustomEffects();
        } else if (arrow instanceof SpectralArrow spectral) {
          spectral.setGlowingTicks(0);
        }
        arrow.setPickupStatus(AbstractArrow.PickupStatus.CREATIVE_ONLY);
        // harmless reads this flag to cancel damage. paid_arrow is removed from the marked arrow.
        arrow.getPersistentDataContainer().set(key("aux_arrow"), PersistentDataType.BYTE, (byte) 1);
        arrow.getPersistentDataContainer().remove(key("paid_arrow"));
      }
      // The record is dropped 600 ticks later whether or not the arrow still exists, so arrows
      // that never hit anything do not stay in shots.
      TheosisScheduler.entityLater(module.plugin(), arrow, () -> shots.remove(arrow.getUniqueId()), () -> shots.remove(arrow.getUniqueId()), 600L);
      return;
    }
  }

  /**
   * Runs at HIGHEST and cancels any damage done by an arrow flagged aux_arrow, as long as the
   * damager passes the region ownership check.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void harmless(EntityDamageByEntityEvent e) {
    if (!TheosisRegionOwnership.isOwned(e.getDamager())) {
      return;
    }
    if (e.getDamager().getPersistentDataContainer().getOrDefault(key("aux_arrow"), PersistentDataType.BYTE, (byte) 0) == 1) {
      e.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void hit(ProjectileHitEvent e) {
    // Removing the record first means each arrow is handled at most once, even if it hits again.
    // Expired records and impacts in another world, or where the perk is disabled, count as plain
    // arrows.
    Shot shot = shots.remove(e.getEntity().getUniqueId());
    if (shot == null || shot.until() < System.currentTimeMillis()) {
      return;
    }
    Location impact = e.getEntity().getLocation().clone();
    if (!impact.getWorld().getUID().equals(shot.world()) || !enabled(shot.id(), impact.getWorld())) {
      return;
    }

    // Only an Arrow can bounce, not a spectral arrow, and only on its first block hit. The copy it
    // spawns is stored with bounced set to true.
    if (shot.id().equals("theosis:angled_shot") && e.getHitBlock() != null && !shot.bounced() && e.getEntity() instanceof Arrow arrow) {
      bounce(e, arrow, shot);
      return;
    }

    // The arrow is removed and its hit cancelled for any owned living target. Slow falling is
    // applied only to players and to pets owned by the shooter. duration_ms is converted to ticks
    // at 50 ms each, so the default 6000 gives 120 ticks.
    if (shot.id().equals("theosis:rescue_arrow") && e.getHitEntity() instanceof LivingEntity target && TheosisRegionOwnership.isOwned(target)) {
      if (target instanceof Player || (target instanceof Tameable pet && shot.player().getUniqueId().equals(petOwner(pet)))) {
        effect(target, PotionEffectType.SLOW_FALLING, (int) setting(shot.id(), "duration_ms", 6000) / 50, 0);
      }
      e.setCancelled(true);
      e.getEntity().remove();
      return;
    }

    // A direct hit on a plain enemy seals it. The hit itself is left to go ahead as normal.
    if (shot.id().equals("theosis:destination_seal") && e.getHitEntity() instanceof LivingEntity target && plainEnemy(target)) {
      if (TheosisRegionOwnership.isOwned(shot.player()) && mayAffect(shot.player(), target, shot.id())) {
        markSeal(target, shot);
      }
      return;
    }

    // Supply arrows deliver wherever they land, whether they hit a block or an entity.
    if (shot.id().equals("theosis:supply_arrow")) {
      e.setCancelled(true);
      e.getEntity().remove();
      deliver(shot, impact);
      return;
    }

    if (e.getHitBlock() != null && (shot.id().equals("theosis:switch_bolt") || shot.id().equals("theosis:bucket_bolt"))) {
      Block hit = e.getHitBlock();
      Location position = hit.getLocation();
      // When no face is reported, UP is assumed.
      BlockFace face = e.getHitBlockFace() == null ? BlockFace.UP : e.getHitBlockFace();
      e.setCancelled(true);
      e.getEntity().remove();

      // The work runs on the shooter's scheduler, which checks range from the eye position at
      // firing. With the default range of 24, the impact must be within 576 squared blocks of that
      // origin.
      TheosisScheduler.entity(module.plugin(), shot.player(), () -> {
        Player owner = shot.player();
        if (!good(owner)
            || !owner.getWorld().getUID().equals(shot.world())
            || !loaded(position)
            || shot.origin().distanceSquared(position) > Math.pow(setting(shot.id(), "range", 24), 2)) {
          return;
        }

        Block b = position.getBlock();
        if (shot.id().equals("theosis:switch_bolt")) {
          switchBlock(owner, mechanism(b, face));
        } else {
          bucket(owner, b, face, shot);
        }
      });
    }
  }

  /**
   * Takes the payload only at delivery time. The same hand must still hold a matching stack with
   * at least the sent amount, or the player gets the changed message and nothing is moved. For
   * example, 20 held with 16 sent leaves 4, and exactly 16 clears the slot.
   */
  private void deliver(Shot shot, Location position) {
    Player player = shot.player();
    TheosisScheduler.entity(module.plugin(), player, () -> {
      if (!good(player)
          || !player.getWorld().getUID().equals(shot.world())
          || shot.payload() == null
          || !loaded(position)) {
        return;
      }
      ItemStack source = player.getInventory().getItem(shot.payloadHand());
      if (!source.isSimilar(shot.payload()) || source.getAmount() < shot.payload().getAmount()) {
        message(player, shot.id(), "actionbar_changed");
        return;
      }

      ItemStack rest = source.clone();
      rest.setAmount(source.getAmount() - shot.payload().getAmount());
      player.getInventory().setItem(shot.payloadHand(), rest.getAmount() == 0 ? null : rest);
      ItemStack delivery = shot.payload().clone();
      try {
        Item dropped = position.getWorld().dropItemNaturally(position, delivery);
        // If the dropped entity does not survive, the items go back to the player instead of being
        // lost.
        if (!dropped.isValid()) {
          give(player, delivery);
        }
      } catch (RuntimeException ex) {
        give(player, delivery);
        throw ex;
      }
    });
  }

  /**
   * Only levers and buttons whose data is Powerable are toggled. powered is a separate data copy,
   * so the block itself does not change until setBlockData is called.
   */
  private void switchBlock(Player player, Block b) {
    if (b == null) {
      message(player, "theosis:switch_bolt", "actionbar_empty");
      return;
    }
    if (!(b.getBlockData() instanceof Powerable powered)
        || (b.getType() != Material.LEVER && !b.getType().name().endsWith("_BUTTON"))) {
      return;
    }
    powered.setPowered(!powered.isPowered());
    BlockData original = b.getBlockData().clone();
    // When ExpeditionBlockOps.change returns false, the block is left untouched.
    if (!ExpeditionBlockOps.change(player, b, powered, player.getInventory().getItemInMainHand())) {
      return;
    }
    // The pre-toggle data is written without physics, then the toggled data is written with
    // physics applied.
    b.setBlockData(original, false);
    b.setBlockData(powered, true);
    message(player, "theosis:switch_bolt", "actionbar_proc");
    // Buttons pressed by the bolt release again after a second
    if (b.getType().name().endsWith("_BUTTON") && powered.isPowered()) {
      Location pos = b.getLocation();
      TheosisScheduler.regionLater(module.plugin(), pos, () -> {
        Block block = block(pos);
        if (closed || block == null) {
          return;
        }
        if (block.getBlockData() instanceof Powerable now && now.isPowered()) {
          BlockData previous = block.getBlockData().clone();
          now.setPowered(false);
          block.setBlockData(previous, false);
          block.setBlockData(now, true);
        }
      }, 20L);
    }
  }

  /**
   * The key is the id without its first eight characters plus "_mode", so switch_bolt uses
   * switch_bolt_mode. switch_bolt, bucket_bolt and destination_seal default to on, while
   * supply_arrow and rescue_arrow default to off.
   */
  private boolean utilityMode(ItemStack item, String id) {
    return item.getItemMeta().getPersistentDataContainer()
        .getOrDefault(key(id.substring(8) + "_mode"), PersistentDataType.BYTE, id.equals("theosis:switch_bolt") || id.equals("theosis:bucket_bolt") || id.equals("theosis:destination_seal") ? (byte) 1 : (byte) 0) == 1;
  }

  private boolean toggleUtility(ItemStack item, String id) {
    boolean next = !utilityMode(item, id);
    ItemMeta meta = item.getItemMeta();
    meta.getPersistentDataContainer().set(key(id.substring(8) + "_mode"), PersistentDataType.BYTE, next ? (byte) 1 : (byte) 0);
    item.setItemMeta(meta);
    return next;
  }

  /**
   * Search order: the block that was hit, then the block in front of the hit face, then the six
   * neighbours of the hit block in the listed order. The first lever or button found is returned,
   * or null if there is none.
   */
  private Block mechanism(Block hit, BlockFace face) {
    if (isMechanism(hit)) {
      return hit;
    }
    Block front = block(hit.getLocation().add(face.getModX(), face.getModY(), face.getModZ()));
    if (isMechanism(front)) {
      return front;
    }
    for (BlockFace direction : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
      Block candidate = block(hit.getLocation().add(direction.getModX(), direction.getModY(), direction.getModZ()));
      if (isMechanism(candidate)) {
        return candidate;
      }
    }
    return null;
  }

  private boolean isMechanism(Block block) {
    return block != null && (block.getType() == Material.LEVER || block.getType().name().endsWith("_BUTTON"));
  }

  /**
   * Checks the hit block first, then the block in front of the hit face at the same height and one
   * and two blocks higher. For a NORTH face, that means z−1 at y, y+1 and y+2.
   */
  private Block liquidSource(Block hit, BlockFace face) {
    if (sourceLiquid(hit)) {
      return hit;
    }
    for (int step = 0; step <= 2; step++) {
      Block above = block(hit.getLocation().add(face.getModX(), face.getModY() + step, face.getModZ()));
      if (sourceLiquid(above)) {
        return above;
      }
    }
    return null;
  }

  /**
   * Level 0 marks a liquid source block, which is the only kind a bucket can pick up.
   */
  private boolean sourceLiquid(Block block) {
    return block != null
        && (block.getType() == Material.WATER || block.getType() == Material.LAVA)
        && block.getBlockData() instanceof Levelled liquid
        && liquid.getLevel() == 0;
  }

  /**
   * Runs every tick until the listener closes, the arrow becomes invalid, the record expires, or
   * the record in shots is no longer this exact Shot, because it was removed or replaced.
   */
  private void watchFlight(AbstractArrow arrow, Shot shot) {
    TheosisScheduler.entityTimer(module.plugin(), arrow, task -> {
      if (closed || !arrow.isValid() || shots.get(arrow.getUniqueId()) != shot || shot.until() < System.currentTimeMillis()) {
        task.cancel();
        return;
      }
      Location origin = arrow.getLocation();
      Vector velocity = arrow.getVelocity();
      // The scan covers the arrow's speed plus 0.6 blocks, up to 6 blocks. A speed of 3 gives 3.6,
      // sampled at 0 to 3.5 in steps of 0.25, which is 15 blocks.
      double length = Math.min(6D, velocity.length() + 0.6D);
      if (length < 0.01D) {
        return;
      }
      Vector direction = velocity.clone().normalize();
      double clear = 0D;
      // Step along the path the arrow covers this tick
      for (double step = 0D; step <= length; step += 0.25D) {
        Block crossed = block(origin.clone().add(direction.clone().multiply(step)));
        if (crossed == null) {
          break;
        }
        if (shot.id().equals("theosis:bucket_bolt") && sourceLiquid(crossed)) {
          // Removing the entry only if it still maps to this Shot means exactly one of the hit
          // handler and this watcher carries out the perk.
          if (!shots.remove(arrow.getUniqueId(), shot)) {
            return;
          }
          arrow.remove();
          task.cancel();
          Location pos = crossed.getLocation();
          TheosisScheduler.entity(module.plugin(), shot.player(), () -> {
            Player owner = shot.player();
            Block liquid = block(pos);
            if (good(owner)
                && owner.getWorld().getUID().equals(shot.world())
                && liquid != null
                && shot.origin().distanceSquared(pos) <= Math.pow(setting(shot.id(), "range", 24), 2)) {
              // When the bucket is used in flight, the face is always UP, because the arrow never
              // struck a block face.
              bucket(owner, liquid, BlockFace.UP, shot);
            }
          });
          return;
        }
        // Water and lava do not end the scan even though they are not passable. clear records the
        // last sampled distance before a solid block.
        if (!crossed.isPassable() && crossed.getType() != Material.WATER && crossed.getType() != Material.LAVA) {
          break;
        }
        clear = step;
      }
      if (!shot.id().equals("theosis:destination_seal") || !TheosisRegionOwnership.isOwned(shot.player())) {
        return;
      }
      // A mob is sealed if its box, widened by 0.4, lies on the open part of the path within 6
      // blocks. The removal from shots again ensures only one mob is sealed per arrow.
      for (LivingEntity mob : nearby(origin, 6D)) {
        if (plainEnemy(mob)
            && mob.getBoundingBox().clone().expand(0.4D).rayTrace(origin.toVector(), direction, clear + 0.25D) != null
            && mayAffect(shot.player(), mob, shot.id())) {
          if (shots.remove(arrow.getUniqueId(), shot)) {
            markSeal(mob, shot);
            task.cancel();
          }
          break;
        }
      }
    }, 1L, 1L);
  }

  private void markSeal(LivingEntity target, Shot shot) {
    // The seal lasts duration_ms, 8000 by default. A second seal replaces the first one's end
    // time.
    long until = System.currentTimeMillis() + (long) setting(shot.id(), "duration_ms", 8000);
    sealed.put(target.getUniqueId(), until);
    TheosisScheduler.entity(module.plugin(), shot.player(), () -> {
      if (good(shot.player())) {
        message(shot.player(), shot.id(), "actionbar_proc");
      }
    });
    // Every 10 ticks while the seal lasts, particles appear above the target. They are spawned for
    // the shooter only.
    TheosisScheduler.entityTimer(module.plugin(), target, task -> {
      if (closed || !target.isValid() || sealed.getOrDefault(target.getUniqueId(), 0L) < System.currentTimeMillis()) {
        task.cancel();
        return;
      }
      Location point = target.getLocation().add(0D, target.getHeight() + 0.2D, 0D);
      TheosisScheduler.entity(module.plugin(), shot.player(), () -> {
        Player viewer = shot.player();
        if (good(viewer) && viewer.getWorld().equals(point.getWorld())) {
          viewer.spawnParticle(Particle.END_ROD, point, 5, 0.2D, 0.05D, 0.2D, 0D);
        }
      });
    }, 1L, 10L);
  }

  /**
   * Fills or empties one bucket from the payload hand. Bukkit's bucket event is fired first so
   * other listeners can cancel it, and then ExpeditionBlockOps.change must approve the block
   * change.
   */
  private void bucket(Player player, Block hit, BlockFace face, Shot shot) {
    Material held = shot.payload().getType();
    ItemStack source = player.getInventory().getItem(shot.payloadHand());
    if (!source.isSimilar(shot.payload()) || source.getAmount() < 1) {
      return;
    }
    Block target;
    Material liquid;
    Material result;
    Location pos = hit.getLocation();
    if (held == Material.BUCKET) {
      hit = liquidSource(hit, face);
      if (hit == null) {
        message(player, shot.id(), "actionbar_empty");
        return;
      }
      pos = hit.getLocation();
      // Only a source block of water or lava can be picked up. Filling replaces it with AIR.
      if (!(hit.getBlockData() instanceof Levelled water) || water.getLevel() != 0 || (hit.getType() != Material.WATER && hit.getType() != Material.LAVA)) {
        return;
      }
      target = hit;
      result = hit.getType() == Material.WATER ? Material.WATER_BUCKET : Material.LAVA_BUCKET;
      liquid = Material.AIR;
      var probe = new PlayerBucketFillEvent(
          player,
          target,
          target,
          face,
          Material.BUCKET,
          new ItemStack(result),
          shot.payloadHand()
      );
      Bukkit.getPluginManager().callEvent(probe);
      if (probe.isCancelled()) {
        return;
      }
    } else {
      // Emptying places liquid in the block in front of the hit face, and only if that block is
      // air. Water is never placed in the Nether.
      pos.add(face.getModX(), face.getModY(), face.getModZ());
      target = block(pos);
      if (target == null || !target.getType().isAir()) {
        return;
      }
      liquid = held == Material.WATER_BUCKET ? Material.WATER : Material.LAVA;
      result = Material.BUCKET;
      if (liquid == Material.WATER && player.getWorld().getEnvironment() == World.Environment.NETHER) {
        return;
      }
      var probe = new PlayerBucketEmptyEvent(player, target, hit, face, held, new ItemStack(result), shot.payloadHand());
      Bukkit.getPluginManager().callEvent(probe);
      if (probe.isCancelled()) {
        return;
      }
    }
    target = block(pos);
    if (target == null) {
      return;
    }
    BlockState original = target.getState();
    if (!ExpeditionBlockOps.change(player, target, liquid.createBlockData(), new ItemStack(held))) {
      return;
    }
    // The payload may have changed while the change was checked
    source = player.getInventory().getItem(shot.payloadHand());
    if (!source.isSimilar(shot.payload()) || source.getAmount() < 1) {
      // If the stack in the hand changed during the checks, the block is put back to its saved
      // state.
      original.update(true, false);
      return;
    }
    target.setBlockData(original.getBlockData(), false);
    target.setBlockData(liquid.createBlockData(), true);
    ItemStack rest = source.clone();
    rest.setAmount(source.getAmount() - 1);
    // A single bucket becomes the result in place. From a larger stack, one is removed and the
    // result is handed over, so 3 empty buckets become 2 plus one water bucket given.
    player.getInventory().setItem(shot.payloadHand(), rest.getAmount() == 0 ? new ItemStack(result) : rest);
    if (rest.getAmount() > 0) {
      give(player, new ItemStack(result));
    }
    message(player, shot.id(), "actionbar_proc");
  }

  /**
   * Replaces the arrow with a reflected copy rather than changing its path. Returns early when the
   * face is unknown, the arrow barely moves, or the spawn spot is not loaded.
   */
  private void bounce(ProjectileHitEvent e, Arrow source, Shot shot) {
    BlockFace face = e.getHitBlockFace();
    if (face == null) {
      return;
    }
    Vector velocity = source.getVelocity();
    if (velocity.lengthSquared() < 0.01D) {
      return;
    }
    Vector normal = face.getDirection();
    // Mirror the velocity on the hit face
    Vector reflected = velocity.clone().subtract(normal.clone().multiply(2.0D * velocity.dot(normal)));
    // Spawning 0.4 blocks out from the face keeps the copy from starting inside the block it hit.
    Location location = source.getLocation().add(normal.clone().multiply(0.4D));
    if (!loaded(location)) {
      return;
    }
    e.setCancelled(true);
    Arrow replacement = location.getWorld().spawnArrow(location, reflected.clone().normalize(), (float) reflected.length(), 0.0F);
    replacement.setShooter(source.getShooter());
    // Damage is scaled by damage_multiplier, limited to between 0 and 1 with a default of 0.8.
    // Base damage 2.0 becomes 1.6.
    replacement.setDamage(source.getDamage() * Math.clamp(setting(shot.id(), "damage_multiplier", 0.8D), 0.0D, 1.0D));
    replacement.setCritical(source.isCritical());
    replacement.setFireTicks(source.getFireTicks());
    replacement.setPickupStatus(source.getPickupStatus());
    replacement.setBasePotionType(source.getBasePotionType());
    for (PotionEffect effect : source.getCustomEffects()) {
      replacement.addCustomEffect(effect, true);
    }
    // The persistent data is copied so flags such as paid_arrow stay with the copy.
    source.getPersistentDataContainer().copyTo(replacement.getPersistentDataContainer(), true);
    source.remove();
    // The new record keeps the original expiry time and origin, drops the payload, and sets
    // bounced so it cannot reflect again.
    shots.put(replacement.getUniqueId(), new Shot(
        shot.player(),
        shot.world(),
        shot.id(),
        shot.origin(),
        null,
        shot.payloadHand(),
        shot.until(),
        true
    ));
    TheosisScheduler.entityLater(module.plugin(), replacement, () -> shots.remove(replacement.getUniqueId()), () -> shots.remove(replacement.getUniqueId()), 600L);
  }

  /**
   * Cancels every teleport of an entity whose seal has not expired, as long as destination_seal is
   * enabled in its current world.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void teleport(EntityTeleportEvent e) {
    if (sealed.getOrDefault(e.getEntity().getUniqueId(), 0L) > System.currentTimeMillis()
        && enabled("theosis:destination_seal", e.getEntity().getWorld())) {
      e.setCancelled(true);
    }
  }

  @EventHandler
  public void quit(PlayerQuitEvent e) {
    // Only the player's pending shots are cleared. Seals the player placed stay in sealed until
    // they expire.
    shots.entrySet().removeIf(entry -> entry.getValue().player().getUniqueId().equals(e.getPlayer().getUniqueId()));
  }
}
