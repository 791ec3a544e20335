/*
 * Lets a horse whose armor or saddle carries this perk fly. A jump puts the horse into flight mode
 * (its id is added to activeMounts, gravity is turned off and upward velocity is set). A repeating
 * task started in register then steers each flying horse every tickInterval ticks from its rider's
 * movement keys: it holds altitude, descends and brakes while the rider sneaks, and ends flight
 * once the horse touches ground. During flight a plain sneak cannot dismount, and a second sneak
 * press within 350 ms arms one dismount. Each path that drops a horse from flight mode also turns
 * its gravity back on.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.HorseJumpEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class PegasusMountEffect implements CustomEffect, Listener, Runnable {

    /**
     * Gson target type for the JSON list of effect specs stored on an item.
     */
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();

    private Plugin plugin;
    private BukkitTask task;
    /**
     * Horses currently in flight mode; membership is what separates flying from normal riding.
     */
    private final Set<UUID> activeMounts = new HashSet<>();
    /**
     * Per-player time of the last sneak press, used to spot double presses.
     */
    private final Map<UUID, Long> lastSneakPress = new HashMap<>();
    /**
     * Players who double-pressed sneak and may dismount once.
     */
    private final Set<UUID> allowDismount = new HashSet<>();

    private int tickInterval;
    private double jumpBoost;
    private double downSpeed;
    private double airAccel;
    private double maxHorSpeed;

    // Movement feel
    private static final double FRICTION_INPUT    = 0.90; // horizontal air friction when input
    /**
     * Multipliers applied to horizontal speed on each run; with input, speed settles where the
     * added acceleration equals what friction removes.
     */
    private static final double FRICTION_NO_INPUT = 0.80; // horizontal air friction when no input
    /**
     * Applied on top of the other friction, so a braking rider with no input keeps 0.80 × 0.60 =
     * 0.48 of horizontal speed per run.
     */
    private static final double FRICTION_BRAKE    = 0.60; // multiplier when sneaking

    @Override public String id() { return "theosis:pegasus_mount"; }
    /**
     * No equipment slot: the perk is read straight from the horse's armor and saddle instead.
     */
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.noneOf(EquipmentSlot.class); }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        ConfigurationSection eff = plugin.getConfig().getConfigurationSection("effects");
        ConfigurationSection cfg = (eff != null) ? eff.getConfigurationSection("pegasus_mount") : null;

        // A missing section falls back to the same defaults as missing keys.
        if (cfg == null) {
            tickInterval   = 1;
            jumpBoost      = 1.20;
            downSpeed      = 0.25;
            airAccel       = 0.90;
            maxHorSpeed    = 5.4;
        } else {
            tickInterval   = cfg.getInt("tick_interval", 1);
            jumpBoost      = cfg.getDouble("jump_boost", 1.20);
            downSpeed      = cfg.getDouble("down_speed", 0.25);
            airAccel       = cfg.getDouble("air_accel", 0.90);
            maxHorSpeed    = cfg.getDouble("max_horizontal_speed", 5.4);
        }

        // The listeners and the repeating task both start here; the task first runs after
        // tickInterval ticks and then every tickInterval ticks.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Movement update runs every tickInterval ticks
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, tickInterval, tickInterval);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        // Removes every handler this instance registered.
        HandlerList.unregisterAll(this);
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Restores gravity on horses still tracked before forgetting them; ids whose entity is not
        // found are just dropped.
        for (UUID id : activeMounts) {
            Entity e = Bukkit.getEntity(id);
            if (e instanceof AbstractHorse h) h.setGravity(true);
        }
        activeMounts.clear();
        lastSneakPress.clear();
        allowDismount.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) { }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // Gravity is restored for any horse the leaving player rides, whether or not it was
        // flying.
        if (p.getVehicle() instanceof AbstractHorse horse) {
            horse.setGravity(true);
            activeMounts.remove(horse.getUniqueId());
        }
        lastSneakPress.remove(p.getUniqueId());
        allowDismount.remove(p.getUniqueId());
    }

    // Double-sneak within 350 ms allows dismount.
    @EventHandler(ignoreCancelled = true)
    public void onToggleSneak(PlayerToggleSneakEvent e) {
        Player p = e.getPlayer();
        Entity veh = p.getVehicle();
        if (!(veh instanceof AbstractHorse horse)) return;
        // Only flying horses need the double press; on the ground, dismounting stays normal.
        if (!activeMounts.contains(horse.getUniqueId())) return;
        if (!horseHasPegasusPerk(horse)) return;

        // Only presses count, not releases. Example: presses at 1000 ms and 1300 ms are 300 ms
        // apart, so the second arms a dismount; the default of 0 for a first press never
        // qualifies.
        if (e.isSneaking()) {
            long now = System.currentTimeMillis();
            long last = lastSneakPress.getOrDefault(p.getUniqueId(), 0L);
            lastSneakPress.put(p.getUniqueId(), now);
            if (now - last <= 350) allowDismount.add(p.getUniqueId());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDismount(EntityDismountEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!(e.getDismounted() instanceof AbstractHorse horse)) return;
        if (!activeMounts.contains(horse.getUniqueId())) return;
        if (!horseHasPegasusPerk(horse)) return;

        UUID pid = p.getUniqueId();
        // remove both checks and consumes the flag, so each double press allows one dismount, and
        // that dismount also ends flight.
        if (allowDismount.remove(pid)) {
            activeMounts.remove(horse.getUniqueId());
            horse.setGravity(true);
        } else {
            e.setCancelled(true); // prevent SHIFT-dismount
        }
    }

    @Override
    public void run() {
        // 1) Drop stale, dead or riderless horses, restoring their gravity
        Iterator<UUID> it = activeMounts.iterator();
        // Removal through the iterator avoids changing activeMounts while looping over it. A horse
        // that is not found, invalid, dead or without passengers leaves flight mode.
        while (it.hasNext()) {
            UUID id = it.next();
            Entity ent = Bukkit.getEntity(id);
            if (!(ent instanceof AbstractHorse horse) || !horse.isValid() || horse.isDead() || horse.isEmpty()) {
                if (ent instanceof AbstractHorse h2) h2.setGravity(true);
                it.remove();
            }
        }

        // 2) Manage each rider
        for (Player rider : Bukkit.getOnlinePlayers()) {
            Entity vehicle = rider.getVehicle();
            if (!(vehicle instanceof AbstractHorse horse)) continue;
            // If the perk item is removed mid-flight, the horse is dropped from flight mode and
            // falls normally.
            if (!horseHasPegasusPerk(horse)) {
                if (activeMounts.remove(horse.getUniqueId())) horse.setGravity(true);
                continue;
            }

            UUID idHorse = horse.getUniqueId();
            boolean flying = activeMounts.contains(idHorse);

            // Ridden perk horses that are not in flight mode get gravity turned on again on every
            // run.
            if (!flying) {
                // On ground: normal riding, ensure gravity ON
                horse.setGravity(true);
                continue;
            }

            // Ending flight if on ground
            if (horse.isOnGround()) {
                // Landing ends flight; the next jump starts it again.
                horse.setGravity(true);
                activeMounts.remove(idHorse);
                continue;
            }

            // --- We are AIRBORNE and this horse is in flying mode ---
            horse.setGravity(false);
            // Resetting fall distance each run keeps a hovering horse from building up fall
            // damage.
            horse.setFallDistance(0f);

            // Current velocity
            Vector vel = horse.getVelocity();

            // ===== Vertical =====
            if (rider.isSneaking()) {
                // Descend, with the downward speed capped at 2.5x downSpeed
                double newY = vel.getY() - downSpeed;
                // Example with downSpeed 0.25: vertical speed goes 0, −0.25, −0.5 and then stays
                // at the −0.625 cap.
                if (newY < -downSpeed * 2.5) newY = -downSpeed * 2.5;
                vel.setY(newY);
            } else {
                // Don't fall: clamp negative vertical velocity to zero (neutral hover)
                if (vel.getY() < 0.0) vel.setY(0.0);
            }

            // ===== Horizontal =====
            Vector horiz = vel.clone(); horiz.setY(0);

            // Camera-aligned ground basis from player's yaw (no pitch influence)
            float forward  = rider.getForwardsMovement();
            float sideways = rider.getSidewaysMovement();
            // Input values below 0.01 in magnitude count as no input.
            boolean hasInput = Math.abs(forward) > 0.01f || Math.abs(sideways) > 0.01f;

            if (hasInput) {
                float yawDeg = rider.getLocation().getYaw();
                double yawRad = Math.toRadians(yawDeg);

                // At yaw 0, forwardDir is (0, 0, 1) and rightDir is (1, 0, 0); at yaw 90 they
                // become (−1, 0, 0) and (0, 0, 1). Pitch is ignored, so looking up or down does
                // not change altitude.
                Vector forwardDir = new Vector(-Math.sin(yawRad), 0, Math.cos(yawRad)); // minecraft yaw -> forward
                Vector rightDir   = new Vector(Math.cos(yawRad), 0, Math.sin(yawRad));  // strafe axis

                Vector inputDir = new Vector(0,0,0);
                if (Math.abs(forward) > 0.01f) inputDir.add(forwardDir.multiply(forward));
                if (Math.abs(sideways) > 0.01f) inputDir.add(rightDir.multiply(sideways));

                // Normalizing makes diagonal input as fast as straight input; only the direction
                // of the input matters, and the push it adds always has length airAccel.
                if (inputDir.lengthSquared() > 1.0e-4) {
                    inputDir.normalize().multiply(airAccel);
                    horiz.add(inputDir);
                }
                // Example with defaults, from rest while holding forward: 0.9 × 0.9 = 0.81, then
                // (0.81 + 0.9) × 0.9 ≈ 1.54, and so on toward 8.1, so the 5.4 cap below is what
                // limits top speed.
                horiz.multiply(FRICTION_INPUT);
            } else {
                // No input: glide and slow down
                horiz.multiply(FRICTION_NO_INPUT);
            }

            // Sneak = brake
            if (rider.isSneaking()) {
                horiz.multiply(FRICTION_BRAKE);
            }

            // Clamp max horizontal speed
            double speed = horiz.length();
            // Rescales to exactly maxHorSpeed while keeping the direction.
            if (speed > maxHorSpeed) horiz.multiply(maxHorSpeed / speed);

            // Snap to zero if truly stopped to avoid crawling drift
            if (horiz.lengthSquared() < (0.02 * 0.02)) {
                // Below 0.02 blocks per tick, horizontal motion is treated as stopped.
                horiz.setX(0); horiz.setZ(0);
            }

            // Apply final velocities
            vel.setX(horiz.getX());
            vel.setZ(horiz.getZ());
            // Vertical part from the sneak and hover logic, horizontal part from steering, set
            // together in one call per run.
            horse.setVelocity(vel);

            // Little trail + floaty effect
            horse.getWorld().spawnParticle(Particle.CLOUD, horse.getLocation().add(0,0.1,0), 3, 0.25, 0.05, 0.25, 0.01);
            // Lasts tickInterval + 2 ticks so it is renewed before running out between runs; it is
            // ambient, shows no particles and shows its icon.
            horse.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, tickInterval + 2, 0, true, false, true));
        }
    }

    // --------- Lift on jump ---------
    @EventHandler(ignoreCancelled = true)
    public void onHorseJump(HorseJumpEvent e) {
        AbstractHorse horse = e.getEntity();
        // Flight starts only when the horse's first passenger is a player.
        if (!(horse.getPassenger() instanceof Player rider)) return;
        if (!horseHasPegasusPerk(horse)) return;

        UUID id = horse.getUniqueId();
        // Each jump sets vertical speed to jumpBoost, even when the horse is already flying, so
        // repeated jumps keep climbing.
        if (!activeMounts.contains(id)) {
            activeMounts.add(id);
            horse.setGravity(false);
        }

        Vector v = horse.getVelocity();
        v.setY(jumpBoost);
        horse.setVelocity(v);
        horse.getWorld().spawnParticle(Particle.CRIT, horse.getLocation().add(0,1.2,0), 8, 0.3,0.3,0.3, 0.02);
    }

    // --------- Helpers ---------
    private boolean horseHasPegasusPerk(AbstractHorse horse) {
        // Horses whose inventory is not a HorseInventory never count as having the perk.
        if (!(horse.getInventory() instanceof HorseInventory inv)) return false;
        ItemStack armor = inv.getArmor(), saddle = inv.getSaddle();
        // The perk on either the armor or the saddle is enough.
        return getSpec(armor, id()) != null || getSpec(saddle, id()) != null;
    }

    private EffectSpec getSpec(ItemStack item, String key) {
        if (item == null || !item.hasItemMeta()) return null;
        // Specs are stored as a JSON string under DataKeys.CUSTOM_EFFECTS in the item's persistent
        // data.
        String json = item.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            // Any parse failure, including a null list, is caught and treated as no perk.
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            // The first spec whose id matches key is returned.
            for (EffectSpec s : list) if (key.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    private String tr(String key) {
        // Requires register to have run with the plugin instance, since plugin is assigned there
        // and cast here.
        var tp = (TheosisPlugin) plugin;
        // Formats for the first online player and falls back to the plain lookup if nobody is
        // online; the Locale given to buildLore is not used.
        var any = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale ignored) {
        String line = tr("effects.PEGASUS_MOUNT.desc");
        return List.of(Component.text("• " + line));
    }
}
