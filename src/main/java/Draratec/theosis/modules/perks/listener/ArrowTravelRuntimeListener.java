/*
 * Lets a player with the arrow travel perk on a bow switch it between combat and travel mode, then
 * teleport to where a travel-mode arrow lands. A sneaking right-click flips a byte flag in the
 * bow's persistent data. A shot in travel mode is vetted at HIGHEST priority and, if it survives
 * to MONITOR, recorded as a Flight keyed by the arrow's UUID. When that arrow hits, its landing
 * point is resolved and the teleport runs on the player's scheduler, charging hunger and refunding
 * it on failure. The flights, inFlight and teleporting collections are shared across these
 * handlers and pruned on timeout, quit, death, world change and close.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ArrowTravelRuntimeListener extends NewPerkRuntimeSupport {
    private static final String ID = "theosis:arrow_travel";
    private final NamespacedKey travelMode;
    /**
     * Active flights keyed by arrow UUID; an entry lasts from the accepted shot until the hit, the
     * timeout or a player cleanup removes it.
     */
    private final Map<UUID, Flight> flights = new ConcurrentHashMap<>();
    /**
     * Maps a player's UUID to the UUID of their one tracked arrow, used to refuse a second travel
     * shot while one is airborne.
     */
    private final Map<UUID, UUID> inFlight = new ConcurrentHashMap<>();
    /**
     * Players with a teleport in progress, added just before TheosisTeleport is called and removed
     * in its completion callbacks, so new shots and landings are refused meanwhile.
     */
    private final Set<UUID> teleporting = ConcurrentHashMap.newKeySet();
    /**
     * Last toggle time in milliseconds per player, for the 250 ms debounce in onToggle.
     */
    private final Map<UUID, Long> toggled = new ConcurrentHashMap<>();

    public ArrowTravelRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) {
        super(module, config, items, lang);
        this.travelMode = new NamespacedKey(module.plugin(), "arrow_travel_mode");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onToggle(PlayerInteractEvent event) {
        // Only right-clicks with a hand, whose item use was not already denied, can toggle.
        if (event.useItemInHand() == Event.Result.DENY || event.getHand() == null || (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK)){
            return;
        }
        Player player = event.getPlayer();
        ItemStack bow = event.getItem();
        if (!active(player) || !player.isSneaking() || bow == null || bow.getType() != Material.BOW || level(bow, ID, player.getWorld()) == 0)
            return;

        // Denied before the debounce check, so even an ignored repeat click does not start drawing
        // the bow.
        event.setUseItemInHand(Event.Result.DENY);
        long now = System.currentTimeMillis();
        // ignore repeated toggles fired in quick succession
        if (now - toggled.getOrDefault(player.getUniqueId(), 0L) < 250L)
            return;
        toggled.put(player.getUniqueId(), now);
        ItemMeta meta = bow.getItemMeta();
        // The flag's presence is the whole state: setting the byte means travel mode, removing the
        // key means combat mode.
        boolean next = !mode(bow);
        if (next)
            meta.getPersistentDataContainer().set(travelMode, PersistentDataType.BYTE, (byte) 1);
        else
            meta.getPersistentDataContainer().remove(travelMode);
        bow.setItemMeta(meta);
        // The edited stack is written back to the hand the click came from.
        if (event.getHand() == EquipmentSlot.HAND)
            player.getInventory().setItemInMainHand(bow);
        else
            player.getInventory().setItemInOffHand(bow);
        message(player, ID, next ? "actionbar_travel_mode" : "actionbar_combat_mode");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCheckShot(EntityShootBowEvent event) {
        // Combat-mode bows and bows without the perk keep vanilla behaviour.
        if (!(event.getEntity() instanceof Player player) || !mode(event.getBow()) || level(event.getBow(), ID, player.getWorld()) == 0)
            return;
        // An inactive perk user, riding, mid-teleport, an arrow already tracked or a running
        // cooldown each block the shot, all with the cooldown message.
        if (!active(player) || player.isInsideVehicle() || teleporting.contains(player.getUniqueId())
                || inFlight.containsKey(player.getUniqueId()) || remaining(player, ID) > 0L) {
            event.setCancelled(true);
            cooldownMessage(player, ID);
            return;
        }
        // Hunger is checked at shot time with the same cost complete later charges, so a player
        // who cannot pay never launches.
        if (player.getFoodLevel() < foodCost(level(event.getBow(), ID, player.getWorld()))) {
            event.setCancelled(true);
            message(player, ID, "actionbar_hunger");
        } else if (event.getForce() < setting(ID, "minimum_draw_force", 0.4)) {
            event.setCancelled(true);
            message(player, ID, "actionbar_draw");
        }
    }

    /**
     * MONITOR with ignoreCancelled means only shots that passed onCheckShot and every other
     * handler get tracked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShot(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player) || !(event.getProjectile() instanceof AbstractArrow arrow) || !active(player)
                || !mode(event.getBow()))
            return;
        int level = level(event.getBow(), ID, player.getWorld());
        if (level == 0)
            return;
        int cost = foodCost(level);
        Flight flight = new Flight(player, player.getWorld().getUID(), player.getLocation().clone(), cost, level);
        flights.put(arrow.getUniqueId(), flight);
        inFlight.put(player.getUniqueId(), arrow.getUniqueId());
        // The cooldown starts at launch, so a flight that later fails or expires still costs it.
        cooldown(player, ID, (long) scaled(ID, "cooldown_ms", level, 45000.0));
        // The arrow cannot be picked up, deals no damage and carries no fire, since it only marks
        // the destination.
        arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        arrow.setDamage(0.0);
        arrow.setFireTicks(0);
        // The timeout is clamped to 20..1200 ticks (default 400); expire then does nothing if
        // onHit already removed the flight, and forget is passed as the second callback.
        TheosisScheduler.entityLater(module.plugin(), arrow, () -> expire(arrow, flight), () -> forget(arrow.getUniqueId(), flight),
                (long) Math.clamp(setting(ID, "flight_timeout_ticks", 400.0), 20.0, 1200.0));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Cancels any damage whose damager is a tracked arrow, so a travel arrow's hit deals no
        // damage.
        if (flights.containsKey(event.getDamager().getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(ProjectileHitEvent event) {
        // remove rather than get makes each hit handled once; a later expire finds no matching
        // flight and returns.
        Flight flight = flights.remove(event.getEntity().getUniqueId());
        if (flight == null)
            return;
        // Cancelling an entity hit keeps the arrow from acting on the struck entity; block hits
        // proceed.
        if (event.getHitEntity() != null)
            event.setCancelled(true);
        // The landing is resolved from the arrow's position before it is removed; a null result is
        // reported by complete as unsafe.
        Location landing = SafePerkLanding.find(event.getEntity().getLocation());
        event.getEntity().remove();
        // Two-argument remove clears the player's entry only if it still points at this arrow.
        inFlight.remove(flight.player().getUniqueId(), event.getEntity().getUniqueId());
        // Runs on the player's own scheduler because complete reads and changes player state.
        TheosisScheduler.entity(module.plugin(), flight.player(), () -> complete(flight, landing));
    }

    private void complete(Flight flight, Location landing) {
        Player player = flight.player();
        // Rechecked because time has passed since the shot: the perk may now be disabled there, or
        // the player changed world, mounted or began another teleport; these cases return
        // silently.
        if (!active(player) || !enabled(ID, player.getWorld()) || !player.getWorld().getUID().equals(flight.world())
                || player.isInsideVehicle() || teleporting.contains(player.getUniqueId()))
            return;
        // Distance is measured from where the player stood when shooting; the limit is clamped to
        // 8..256 blocks and compared squared, so the default 128 allows 16384.
        if (landing == null || !landing.getWorld().getUID().equals(flight.world()) || flight.origin().distanceSquared(landing) > Math.pow(Math.clamp(setting(ID, "max_distance", 128.0), 8.0, 256.0), 2.0)) {
            message(player, ID, "actionbar_unsafe");
            return;
        }
        if (player.getFoodLevel() < flight.food()) {
            message(player, ID, "actionbar_hunger");
            return;
        }
        player.setFoodLevel(player.getFoodLevel() - flight.food());
        teleporting.add(player.getUniqueId());
        // Captured before teleporting so it can be restored afterwards, capped at the reduced food
        // level.
        float saturation = player.getSaturation();
        // The destination keeps the player's current facing.
        landing.setYaw(player.getLocation().getYaw());
        landing.setPitch(player.getLocation().getPitch());
        // The result is handled back on the player's scheduler; the second callback only clears
        // the teleporting mark.
        TheosisTeleport.teleport(player, landing).whenComplete((success, error) -> TheosisScheduler.entity(module.plugin(), player, () -> {
            teleporting.remove(player.getUniqueId());
            // On failure the charged food is returned, capped at 20, e.g. food 17 with cost 6
            // comes back to 20.
            if (error != null || !Boolean.TRUE.equals(success)) {
                // refund the hunger cost when the teleport fails
                player.setFoodLevel(Math.min(20, player.getFoodLevel() + flight.food()));
                message(player, ID, "actionbar_failed");
            } else {
                // Saturation cannot exceed food; e.g. food 14 after paying with prior saturation
                // 18 leaves saturation 14.
                player.setSaturation(Math.min(player.getFoodLevel(), saturation));
                // Clears fall distance built up before the teleport so it is not applied at the
                // destination.
                player.setFallDistance(0f);
                player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.7f, 1.3f);
                message(player, ID, "actionbar_arrived");
            }
        }, () -> teleporting.remove(player.getUniqueId())));
    }

    private int foodCost(int level) {
        // The scaled value (default 6) is clamped to 1..20 and truncated, so 6.9 costs 6 food.
        return (int) Math.clamp(scaled(ID, "hunger_cost", level, 6.0), 1.0, 20.0);
    }

    private boolean mode(ItemStack bow) {
        // Only the flag's presence is tested, not its byte value.
        return bow != null && bow.getType() == Material.BOW && bow.hasItemMeta()
                && bow.getItemMeta().getPersistentDataContainer().has(travelMode, PersistentDataType.BYTE);
    }

    private void forget(UUID arrow, Flight flight) {
        // Value-matched removals, so cleanup for an old arrow never erases a newer arrow's
        // entries.
        flights.remove(arrow, flight);
        inFlight.remove(flight.player().getUniqueId(), arrow);
    }

    private void expire(AbstractArrow arrow, Flight flight) {
        // Identity check skips flights already consumed by onHit or discarded by cleanup.
        if (flights.get(arrow.getUniqueId()) != flight)
            return;
        forget(arrow.getUniqueId(), flight);
        // The arrow may already be gone, so removal is guarded by isValid.
        if (arrow.isValid())
            arrow.remove();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        // Removes every flight the player owns, plus their inFlight entry and debounce time.
        flights.entrySet().removeIf(e -> e.getValue().player().getUniqueId().equals(player));
        inFlight.remove(player);
        toggled.remove(player);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        discardFlights(event.getEntity().getUniqueId());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        discardFlights(event.getPlayer().getUniqueId());
    }

    /**
     * Drops the player's flights without refunding hunger or clearing the cooldown; a later hit
     * from such an arrow finds no flight.
     */
    private void discardFlights(UUID player) {
        flights.entrySet().removeIf(e -> e.getValue().player().getUniqueId().equals(player));
        inFlight.remove(player);
    }

    @Override
    public void close() {
        super.close();
        flights.clear();
        inFlight.clear();
        toggled.clear();
    }

    /**
     * Snapshot taken at launch: owner, world UUID, launch location as the distance origin, hunger
     * cost and perk level.
     */
    private record Flight(Player player, UUID world, Location origin, int food, int level) {}
}
