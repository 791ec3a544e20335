/*
 * Applies flint-and-steel and melee perk effects to players: setting mobs on fire with an optional
 * spark that jumps to a nearby mob, bonus damage and fire on hits, durability saves while coal or
 * charcoal is carried, and a rift that may open when a flint ignites a block. A rift crossing runs
 * onEnter, then findRiftLanding, scanRiftLanding and enterRift. It moves between async chunk
 * loading, the region thread that owns a location and the player's own entity thread. Each step
 * re-checks that its Crossing is still the current one for that player and that the rift has not
 * expired. Three concurrent maps keyed by player id share this state, and quit, death and close
 * clear them.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PerkItemWear;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Runtime handlers for theosis:extended_fuse, theosis:kinetic_spark, theosis:gunpowder_touch, theosis:furnace_heat and
 * theosis:hell_rift. A rift is bound to its flint through an id stored in the flint's metadata.
 */
public final class FlintUtilityRuntimeListener extends NewPerkRuntimeSupport {
    /**
     * Holds at most one rift per player, because a new ignition overwrites the old entry. drawRift
     * and crossingActive compare by reference, so a replaced rift stops being drawn and cannot be
     * crossed.
     */
    private final Map<UUID, Rift> rifts = new ConcurrentHashMap<>();
    /**
     * Holds at most one crossing per player, enforced by putIfAbsent in onEnter. Tasks remove
     * entries with remove(key, value), so a stale task never deletes a newer crossing.
     */
    private final Map<UUID, Crossing> crossings = new ConcurrentHashMap<>();
    /**
     * Written by onEnter when a flint right-clicks a block, and consumed by onIgniteBlock to tell
     * which hand's flint caused the ignition.
     */
    private final Map<UUID, Ignition> ignitions = new ConcurrentHashMap<>();
    /**
     * Key for the string id in a flint's persistent data container. It binds the flint to the rift
     * it opened.
     */
    private final NamespacedKey sourceKey;
    /**
     * A snapshot of overworld and nether worlds with their cloned spawn points, taken once at
     * construction.
     */
    private final List<WorldPoint> destinations;

    public FlintUtilityRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) {
        super(module, config, items, lang);
        sourceKey = new NamespacedKey(module.plugin(), "hell_rift_source");
        destinations = Bukkit.getWorlds().stream()
                .filter(world -> world.getEnvironment() == World.Environment.NORMAL || world.getEnvironment() == World.Environment.NETHER)
                .map(world -> new WorldPoint(world, world.getSpawnLocation().clone()))
                .toList();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onIgniteMob(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        ItemStack flint = player.getInventory().getItem(event.getHand());
        // Creepers are excluded, so a flint used on them keeps vanilla behaviour.
        if (!active(player) || flint == null || flint.getType() != Material.FLINT_AND_STEEL || !(event.getRightClicked() instanceof LivingEntity target) || target instanceof Creeper) return;
        int fuse = level(flint, "theosis:extended_fuse", player.getWorld()), spark = level(flint, "theosis:kinetic_spark", player.getWorld());
        if (fuse == 0 && spark == 0) return;
        // When the flint has both perks, extended_fuse supplies the protection check and the
        // cooldown key.
        String perk = fuse > 0 ? "theosis:extended_fuse" : "theosis:kinetic_spark";
        if (!mayAffect(player, target, perk)) return;
        // The interaction is cancelled before the cooldown check, so it stays cancelled even when
        // use() refuses because of the cooldown.
        event.setCancelled(true);
        if (!use(player, perk, (long) setting(perk, "ignite_cooldown_ms", 1_000))) return;
        // The base ticks are scaled by one plus the fuse bonus. For example, if the bonus scales
        // to 0.5, then 80 * 1.5 = 120 ticks, which is then clamped to 20..600.
        int ticks = (int) (setting(perk, "base_fire_ticks", 80) * (1 + (fuse == 0 ? 0 : scaled("theosis:extended_fuse", "duration_bonus", fuse, .25))));
        // Math.max keeps a longer burn the target already has.
        target.setFireTicks(Math.max(target.getFireTicks(), Math.clamp(ticks, 20, 600)));
        // The spark jumps to the first eligible nearby entity only.
        if (spark > 0 && chance(scaled("theosis:kinetic_spark", "proc_chance", spark, .15))) for (LivingEntity near : nearby(target.getLocation(), setting("theosis:kinetic_spark", "radius", 4))) if (!near.equals(target) && mayAffect(player, near, "theosis:kinetic_spark")) {
            // Spark damage is clamped to 0..10 and credited to the player.
            near.damage(Math.clamp(scaled("theosis:kinetic_spark", "damage", spark, 2), 0, 10), player);
            near.setFireTicks(Math.max(near.getFireTicks(), 40));
            break;
        }
        // The item loses one durability point only when an ignition actually happened.
        PerkItemWear.damage(player, event.getHand(), flint, 1);
        player.playSound(player.getLocation(), Sound.ITEM_FLINTANDSTEEL_USE, .8F, 1);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStrike(EntityDamageByEntityEvent event) {
        if (event.getDamage() <= 0 || !(event.getDamager() instanceof Player player) || !(event.getEntity() instanceof LivingEntity target) || !active(player)) return;
        int level = level(player.getInventory().getItemInMainHand(), "theosis:gunpowder_touch", player.getWorld());
        // use() comes last in the short-circuit chain, so the cooldown is only spent when the
        // protection check and the chance roll both pass.
        if (level == 0 || !mayAffect(player, target, "theosis:gunpowder_touch") || !chance(scaled("theosis:gunpowder_touch", "proc_chance", level, .05))
                || !use(player, "theosis:gunpowder_touch", (long) setting("theosis:gunpowder_touch", "cooldown_ms", 3_000))) return;
        // The multiplier is 1 plus a bonus clamped to 0..2. For example, 6 damage with a 0.4 bonus
        // becomes 8.4, and damage can at most triple.
        event.setDamage(event.getDamage() * (1 + Math.clamp(scaled("theosis:gunpowder_touch", "damage_bonus", level, .4), 0, 2)));
        // Fire is applied one tick later through a scheduled task, not inside this damage event.
        later(target, 1L, () -> target.setFireTicks(Math.max(target.getFireTicks(), 60)));
        target.getWorld().spawnParticle(Particle.EXPLOSION, target.getLocation().add(0, .7, 0), 1);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDurability(PlayerItemDamageEvent event) {
        int level = level(event.getItem(), "theosis:furnace_heat", event.getPlayer().getWorld());
        // The whole durability loss is cancelled when the roll succeeds. Coal or charcoal anywhere
        // in the inventory is enough, and none of it is consumed.
        if (level > 0 && active(event.getPlayer()) && (event.getPlayer().getInventory().contains(Material.COAL) || event.getPlayer().getInventory().contains(Material.CHARCOAL))
                && chance(scaled("theosis:furnace_heat", "save_chance", level, .5))) event.setCancelled(true);
    }

    /// The hand recorded by a block click in the same tick decides which flint ignited the block; otherwise the main hand
    /// is checked first and then the off hand.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onIgniteBlock(BlockIgniteEvent event) {
        Player player = event.getPlayer();
        // Only flint-and-steel ignitions caused by a player are handled.
        if (player == null || !active(player) || event.getCause() != BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL) return;
        // The recorded click is removed here, so it is used at most once.
        Ignition click = ignitions.remove(player.getUniqueId());
        // Matching ticksLived values mean the click and the ignition happened in the same tick.
        boolean sameClick = click != null && click.tick() == player.getTicksLived();
        ItemStack flint = sameClick ? player.getInventory().getItem(click.hand()) : player.getInventory().getItemInMainHand();
        if (!sameClick && level(flint, "theosis:hell_rift", player.getWorld()) == 0) flint = player.getInventory().getItemInOffHand();
        // No rift opens during a cooldown or while the player already has a crossing in progress.
        // The proc chance is a fixed setting and is not scaled by level.
        if (level(flint, "theosis:hell_rift", player.getWorld()) == 0 || remaining(player, "theosis:hell_rift") > 0
                || crossings.containsKey(player.getUniqueId())
                || !chance(setting("theosis:hell_rift", "proc_chance", .1))) return;
        World.Environment source = player.getWorld().getEnvironment();
        // Picks the first snapshot world whose environment differs from the source and where the
        // perk is enabled. An overworld source therefore gets a nether destination, and the
        // reverse.
        WorldPoint destination = destinations.stream().filter(point -> point.world().getEnvironment() != source && enabled("theosis:hell_rift", point.world())).findFirst().orElse(null);
        // End worlds never open a rift.
        if (source == World.Environment.THE_END || destination == null) return;
        ItemMeta meta = flint.getItemMeta();
        if (meta == null) return;
        String id = meta.getPersistentDataContainer().get(sourceKey, PersistentDataType.STRING);
        // An existing id is reused, so a flint keeps one binding across repeated rifts.
        if (id == null) {
            id = UUID.randomUUID().toString();
            meta.getPersistentDataContainer().set(sourceKey, PersistentDataType.STRING, id);
            flint.setItemMeta(meta);
        }
        // The rift source is the ignited block's centre, and the expiry is an absolute time in
        // milliseconds.
        Rift rift = new Rift(event.getBlock().getLocation().add(.5, .5, .5), destination,
                System.currentTimeMillis() + (long) setting("theosis:hell_rift", "lifetime_ms", 30_000), id);
        rifts.put(player.getUniqueId(), rift);
        // The cooldown starts when the rift opens, whether or not anyone crosses.
        cooldown(player, "theosis:hell_rift", (long) setting("theosis:hell_rift", "cooldown_ms", 120_000));
        message(player, "theosis:hell_rift", "actionbar_open");
        drawRift(player.getUniqueId(), rift);
    }

    /// Redraws the rift particles every second until the rift expires or is replaced.
    private void drawRift(UUID player, Rift rift) {
        TheosisScheduler.region(module.plugin(), rift.source(), () -> {
            if (closed) return;
            // Stops the redraw loop once this rift has been replaced or cleared.
            if (rifts.get(player) != rift) return;
            if (System.currentTimeMillis() >= rift.expires()) {
                rifts.remove(player, rift);
                // Drops a pending crossing on this rift unless its teleport has already started;
                // that teleport's own callback finishes it.
                crossings.computeIfPresent(player, (id, crossing) -> crossing.rift == rift && !crossing.teleporting ? null : crossing);
                return;
            }
            rift.source().getWorld().spawnParticle(Particle.PORTAL, rift.source(), 12, .4, .7, .4, .05);
            // Reschedules itself after 20 ticks on the region that owns the rift's location.
            TheosisScheduler.regionLater(module.plugin(), rift.source(), () -> drawRift(player, rift), 20L);
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEnter(PlayerInteractEvent event) {
        // && binds tighter than ||, so this returns when there is no hand or the action is not a
        // right-click.
        if (event.getHand() == null || event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.useInteractedBlock() == Event.Result.DENY) return;
        ItemStack held = event.getItem();
        // Only an empty hand or a flint-and-steel can enter a rift.
        if (held != null && held.getType() != Material.AIR && held.getType() != Material.FLINT_AND_STEEL) return;
        Player player = event.getPlayer();
        if (!active(player) || player.isInsideVehicle() || !enabled("theosis:hell_rift", player.getWorld())) return;
        UUID playerId = player.getUniqueId();
        // Records the hand before the rift checks, so onIgniteBlock can match this click even when
        // no rift exists yet.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && held != null && held.getType() == Material.FLINT_AND_STEEL)
            ignitions.put(playerId, new Ignition(event.getHand(), player.getTicksLived()));
        Rift rift = rifts.get(playerId);
        // The limit of 16 is a squared distance, so the player must be within 4 blocks of the rift
        // centre.
        if (rift == null || rift.expires() <= System.currentTimeMillis() || rift.source().getWorld() != player.getWorld()
                || player.getLocation().distanceSquared(rift.source()) > 16) return;
        // Both results are denied so that the click that enters the rift does not also use the
        // item or the block.
        event.setUseItemInHand(Event.Result.DENY);
        event.setUseInteractedBlock(Event.Result.DENY);
        // The bound flint must still be carried, with its id and its hell_rift perk.
        if (findSourceItem(player, rift.itemId()) == null) {
            message(player, "theosis:hell_rift", "actionbar_failed");
            return;
        }
        Crossing crossing = new Crossing(rift);
        if (crossings.putIfAbsent(playerId, crossing) != null) return;
        message(player, "theosis:hell_rift", "actionbar_searching");
        findRiftLanding(playerId, player, crossing, 0);
    }

    private boolean crossingActive(UUID playerId, Crossing crossing) {
        // Every comparison is by reference, so a replaced crossing or rift makes all of its
        // pending steps stop.
        return !closed && crossings.get(playerId) == crossing && rifts.get(playerId) == crossing.rift
                && System.currentTimeMillis() < crossing.rift.expires();
    }

    private void failCrossing(UUID playerId, Player player, Crossing crossing) {
        // Runs on the player's entity thread. Both callbacks remove only this crossing instance.
        TheosisScheduler.entity(module.plugin(), player, () -> {
            if (crossings.remove(playerId, crossing) && active(player)) message(player, "theosis:hell_rift", "actionbar_failed");
        }, () -> crossings.remove(playerId, crossing));
    }

    private void findRiftLanding(UUID playerId, Player player, Crossing crossing, int attempt) {
        if (!crossingActive(playerId, crossing)) {
            crossings.remove(playerId, crossing);
            return;
        }
        // Attempts 0 through 15 give at most 16 random columns before the crossing fails.
        if (attempt >= 16) {
            failCrossing(playerId, player, crossing);
            return;
        }
        Rift rift = crossing.rift;
        World destinationWorld = rift.destination().world();
        Location candidate = rift.destination().spawn().clone();
        // The radius is clamped to 8..256. With the default of 96, each horizontal offset is drawn
        // from -96..96 inclusive.
        int radius = (int) Math.clamp(setting("theosis:hell_rift", "search_radius", 96), 8, 256);
        candidate.add(ThreadLocalRandom.current().nextInt(-radius, radius + 1), 0,
                ThreadLocalRandom.current().nextInt(-radius, radius + 1));
        RiftDestinationChunks.load(module.plugin(), destinationWorld,
                candidate.getBlockX() >> 4, candidate.getBlockZ() >> 4).whenComplete((loaded, error) -> {
            if (!crossingActive(playerId, crossing)) {
                crossings.remove(playerId, crossing);
                return;
            }
            // A failed or unsuccessful chunk load counts as an attempt and retries with a new
            // column.
            if (error != null || !Boolean.TRUE.equals(loaded)) {
                findRiftLanding(playerId, player, crossing, attempt + 1);
                return;
            }
            // The scan runs on the region thread that owns the candidate, where its blocks can be
            // read.
            TheosisScheduler.region(module.plugin(), candidate, () ->
                    scanRiftLanding(playerId, player, crossing, candidate, attempt));
        });
    }

    /// Scans the candidate column from the top down for a safe landing spot; a miss tries another random column.
    private void scanRiftLanding(UUID playerId, Player player, Crossing crossing, Location candidate, int attempt) {
        if (!crossingActive(playerId, crossing)) {
            crossings.remove(playerId, crossing);
            return;
        }
        World destinationWorld = candidate.getWorld();
        // The destination world is checked again, because the setting may have changed since the
        // rift opened.
        if (!enabled("theosis:hell_rift", destinationWorld)) {
            failCrossing(playerId, player, crossing);
            return;
        }
        Location landing = null;
        if (destinationWorld.isChunkLoaded(candidate.getBlockX() >> 4, candidate.getBlockZ() >> 4)) {
            // Nether scans stay between y 20 and 116. Other worlds use the full height, less 2 at
            // the top and 1 at the bottom.
            int maximumY = destinationWorld.getEnvironment() == World.Environment.NETHER
                    ? Math.min(destinationWorld.getMaxHeight() - 2, 116) : destinationWorld.getMaxHeight() - 2;
            int minimumY = destinationWorld.getEnvironment() == World.Environment.NETHER
                    ? Math.max(destinationWorld.getMinHeight() + 1, 20) : destinationWorld.getMinHeight() + 1;
            // Centres the candidate on its block so the landing point is in the middle of the
            // column.
            candidate.setX(candidate.getBlockX() + .5);
            candidate.setZ(candidate.getBlockZ() + .5);
            // Scanning from the top down returns the highest spot that SafePerkLanding accepts.
            for (int y = maximumY; y >= minimumY; y--) {
                candidate.setY(y);
                if (SafePerkLanding.safe(candidate)) {
                    // Cloned because candidate keeps being changed during the loop.
                    landing = candidate.clone();
                    break;
                }
            }
        }
        if (landing == null) {
            findRiftLanding(playerId, player, crossing, attempt + 1);
            return;
        }
        Location destination = landing;
        TheosisScheduler.entity(module.plugin(), player, () ->
                enterRift(playerId, player, crossing, destination), () -> crossings.remove(playerId, crossing));
    }

    /// Teleports the player through the rift; the rift perk is removed from the source flint only after a successful teleport.
    private void enterRift(UUID playerId, Player player, Crossing crossing, Location destination) {
        if (!crossingActive(playerId, crossing)) {
            crossings.remove(playerId, crossing);
            return;
        }
        Rift rift = crossing.rift;
        // Conditions are checked again on the player's thread: the player must still be within 4
        // blocks of the rift in the same world and still hold the bound flint.
        if (!active(player) || player.isInsideVehicle() || !enabled("theosis:hell_rift", player.getWorld()) || !player.getWorld().equals(rift.source().getWorld())
                || player.getLocation().distanceSquared(rift.source()) > 16 || findSourceItem(player, rift.itemId()) == null) {
            failCrossing(playerId, player, crossing);
            return;
        }
        // Once teleporting is set, drawRift no longer drops the crossing, and drops and inventory
        // edits are blocked.
        crossing.teleporting = true;
        // Re-check after marking the crossing, since the rift may have expired or been cleared meanwhile.
        if (!crossingActive(playerId, crossing)) {
            failCrossing(playerId, player, crossing);
            return;
        }
        // The catch handles exceptions thrown synchronously by the teleport call. Failures that
        // arrive later are handled in the callback.
        try {
            TheosisTeleport.teleport(player, destination).whenComplete((success, error) ->
            TheosisScheduler.entity(module.plugin(), player, () -> {
                // If quit, death or close already removed the crossing, nothing else is done.
                if (!crossings.remove(playerId, crossing)) return;
                boolean arrived = error == null && Boolean.TRUE.equals(success);
                if (arrived) {
                    rifts.remove(playerId, rift);
                    // The perk is consumed only after a confirmed arrival, and the rift is closed
                    // at the same time.
                    consumeRiftPerk(player, rift.itemId());
                    // Resets fall distance so the landing does not count as a fall.
                    player.setFallDistance(0);
                }
                if (!closed && player.isOnline()) message(player, "theosis:hell_rift", arrived ? "actionbar_consumed" : "actionbar_failed");
            }, () -> crossings.remove(playerId, crossing)));
        } catch (RuntimeException ignored) {
            failCrossing(playerId, player, crossing);
        }
    }

    private boolean sourceItem(ItemStack item, String id) {
        // Matches only flint-and-steel items whose container holds exactly this id.
        if (item == null || item.getType() != Material.FLINT_AND_STEEL || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && id.equals(meta.getPersistentDataContainer().get(sourceKey, PersistentDataType.STRING));
    }

    private ItemStack findSourceItem(Player player, String id) {
        // Searches the inventory contents first, then the cursor item. A match needs both the id
        // and a hell_rift perk.
        for (ItemStack item : player.getInventory().getContents())
            if (sourceItem(item, id) && items.getPerks(item).stream().anyMatch(perk -> "theosis:hell_rift".equalsIgnoreCase(perk.perkId()))) return item;
        ItemStack cursor = player.getItemOnCursor();
        return sourceItem(cursor, id) && items.getPerks(cursor).stream().anyMatch(perk -> "theosis:hell_rift".equalsIgnoreCase(perk.perkId())) ? cursor : null;
    }

    private void consumeRiftPerk(Player player, String id) {
        PlayerInventory inventory = player.getInventory();
        // Only the first slot holding the bound flint is changed.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (sourceItem(item, id)) {
                consumeRiftPerk(player, item);
                // Writes the changed stack back into the slot.
                inventory.setItem(slot, item);
                return;
            }
        }
        ItemStack cursor = player.getItemOnCursor();
        if (sourceItem(cursor, id)) {
            consumeRiftPerk(player, cursor);
            player.setItemOnCursor(cursor);
        }
    }

    private void consumeRiftPerk(Player player, ItemStack item) {
        // Removes every hell_rift entry and the binding key, so the flint can no longer open or
        // serve this rift.
        items.setPerks(item, items.getPerks(item).stream().filter(perk -> !"theosis:hell_rift".equalsIgnoreCase(perk.perkId())).toList());
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().remove(sourceKey);
        item.setItemMeta(meta);
        // The configured default locale is used unless it is missing, blank or "auto"; then the
        // player's locale is used, and the fallback locale if that is also blank.
        String locale = config.defaultLocale();
        if (locale == null || locale.isBlank() || "auto".equalsIgnoreCase(locale)) locale = player.getLocale();
        if (locale == null || locale.isBlank()) locale = config.fallbackLocale();
        items.rebuildLore(item, LangService.normalize(locale), module.registry());
    }

    private boolean inTransit(Player player) {
        Crossing crossing = crossings.get(player.getUniqueId());
        return crossing != null && crossing.teleporting;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTransitDrop(PlayerDropItemEvent event) {
        Crossing crossing = crossings.get(event.getPlayer().getUniqueId());
        // Only the bound flint is kept from being dropped during the teleport; other items can
        // still be dropped.
        if (crossing != null && crossing.teleporting && sourceItem(event.getItemDrop().getItemStack(), crossing.rift.itemId())) event.setCancelled(true);
    }

    /// Inventory edits are blocked while the rift teleport is in progress.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTransitInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player && inTransit(player)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTransitInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player && inTransit(player)) event.setCancelled(true);
    }

    /**
     * Removes all three entries unconditionally, whatever crossing or teleport is pending.
     */
    private void clearRift(Player player) {
        UUID id = player.getUniqueId();
        rifts.remove(id);
        crossings.remove(id);
        ignitions.remove(id);
    }

    @EventHandler public void onQuit(PlayerQuitEvent event) { clearRift(event.getPlayer()); }

    @EventHandler public void onDeath(PlayerDeathEvent event) { clearRift(event.getEntity()); }

    /**
     * Clears all state after the superclass close. The closed flag is checked by the running
     * tasks.
     */
    @Override public void close() {
        super.close();
        rifts.clear();
        crossings.clear();
        ignitions.clear();
    }

    /**
     * Identifies a single crossing attempt by reference. teleporting is volatile because it is
     * written on the player's thread and read from other threads.
     */
    private static final class Crossing {
        private final Rift rift;
        private volatile boolean teleporting;

        private Crossing(Rift rift) {
            this.rift = rift;
        }
    }

    /**
     * The source location is the block centre, expires is a time in epoch milliseconds, and itemId
     * matches the flint's stored id.
     */
    private record Rift(Location source, WorldPoint destination, long expires, String itemId) {}
    private record WorldPoint(World world, Location spawn) {}
    /**
     * Records the hand and the player's ticksLived value at the moment a flint clicked a block.
     */
    private record Ignition(EquipmentSlot hand, int tick) {}
}
