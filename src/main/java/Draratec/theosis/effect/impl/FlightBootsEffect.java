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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Botas de vuelo: permiten volar consumiendo comida mientras se vuela. */
public final class FlightBootsEffect implements CustomEffect, Listener, Runnable {

    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>() {
    }.getType();

    /**
     * Players whose allowFlight this effect switched on. disable() returns early for anyone not in
     * this set, so flight granted by other sources is left alone.
     */
    private final Set<UUID> managed = new HashSet<>();
    /**
     * Values are tickCounter cycles, not server ticks. One cycle is one run of the 10-tick timer.
     */
    private final Map<UUID, Integer> lastFlyingTick = new HashMap<>(); // tick en que volaba
    private int tickCounter = 0;
    private Plugin plugin; // guardamos para la tarea
    private BukkitTask task;

    @Override
    public String id() {
        return "theosis:flight";
    }

    @Override
    public EnumSet<EquipmentSlot> applicableSlots() {
        return EnumSet.of(EquipmentSlot.FEET);
    }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Starts after 10 ticks and repeats every 10 ticks, so each run is one tickCounter cycle
        // and at most one food drain.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, 10L, 10L); // cada 10 ticks
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        HandlerList.unregisterAll(this);
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Desactivar para los que aún tuvieran capacidad
        for (UUID id : new HashSet<>(managed)) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) disable(p);
        }
        managed.clear();
        lastFlyingTick.clear();
        tickCounter = 0;
    }

    @Override
    public void run() {
        tickCounter++;
        // Manejo de enable/disable + drenaje de comida
        for (Player p : Bukkit.getOnlinePlayers()) {
            tickPlayer(p);
        }
    }

    private void tickPlayer(Player p) {
        // Creative and spectator players are skipped entirely, so their flight state is never
        // changed here.
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;

        boolean hasBoots = getSpec(p.getInventory().getBoots(), id()) != null;

        if (hasBoots) {
            enable(p);
        } else {
            disable(p);
        }

        // Drains one food point per cycle while flying, about 2 per second. From 20 food a player
        // flies for roughly 10 seconds.
        if (hasBoots && p.isFlying()) {
            // Drenaje por 1 pto de comida
            int drain = 1; // ajusta si quieres más suave/duro
            // Clamped so food never goes below 0.
            int f = Math.max(0, p.getFoodLevel() - drain);
            p.setFoodLevel(f);

            // Sin comida no se puede seguir volando
            if (f <= 0) {
                p.setFlying(false);
                p.playSound(p, Sound.ENTITY_PHANTOM_BITE, 0.6f, 0.7f);
            }

            // marcamos último instante volando para reducir daño por caída
            lastFlyingTick.put(p.getUniqueId(), tickCounter);
        }
    }

    private void enable(Player p) {
        if (!managed.contains(p.getUniqueId())) {
            p.setAllowFlight(true);
            managed.add(p.getUniqueId());
        }
    }

    private void disable(Player p) {
        // The remove call doubles as the membership check, so repeated calls without boots are
        // no-ops.
        if (!managed.remove(p.getUniqueId())) return;
        if (p.getGameMode() != GameMode.CREATIVE && p.getGameMode() != GameMode.SPECTATOR) {
            p.setFlying(false);
            p.setAllowFlight(false);
        }
        lastFlyingTick.remove(p.getUniqueId());
    }

    private EffectSpec getSpec(ItemStack item, String id) {
        if (item == null || !item.hasItemMeta()) return null;
        // Effects are stored as a JSON list of EffectSpec. Missing, empty, malformed or null JSON
        // all read as "no spec".
        String json = item.getItemMeta().getPersistentDataContainer().get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            if (list == null) return null;
            for (EffectSpec s : list) if (id.equals(s.id)) return s;
        } catch (Exception ignored) {
        }
        return null;
    }

    private String tr(String key) {
        var tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // Formats with the first online player when there is one, otherwise uses the plain lookup.
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<net.kyori.adventure.text.Component> buildLore(EffectSpec spec, java.util.Locale locale) {
        String line = tr("effects.FLIGHT_BOOTS.desc");
        return java.util.List.of(Component.text("• " + line));
    }

    /* --- Listeners --- */

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Applies the boots state on join instead of waiting for the next timer run.
        tickPlayer(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Flight granted by this effect is switched off on quit; join re-applies it if boots are worn.
        disable(e.getPlayer());
        lastFlyingTick.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        // Si cae muy rápido sin volar, se retira allowFlight hasta que toque suelo
        Player p = e.getPlayer();
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        if (getSpec(p.getInventory().getBoots(), id()) == null) return;

        if (!p.isFlying() && p.getAllowFlight()) {
            // caída libre fuerte → quitamos allowFlight
            if (p.getVelocity().getY() < -0.8 && p.getFallDistance() > 3.0) {
                // desactivar allowFlight hasta que vuelva a tocar suelo
                p.setAllowFlight(false);
            }
        }
        // Landing with boots schedules allowFlight back on one tick later. The task re-checks that
        // the player is still online and still wearing the boots.
        if (!p.getAllowFlight() && p.isOnGround()) {
            // al tocar suelo con botas → reactivar flight tras breve tick
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline() && getSpec(p.getInventory().getBoots(), id()) != null) {
                    p.setAllowFlight(true);
                }
            }, 1L);
        }
    }

    @EventHandler
    public void onFall(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (e.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (getSpec(p.getInventory().getBoots(), id()) == null) return;

        // ¿volaba recientemente? (tickCounter avanza una vez por ciclo de la tarea)
        int now = tickCounter;
        // With no recorded flight the default is 200 cycles ago, far outside the 10-cycle window.
        int last = lastFlyingTick.getOrDefault(p.getUniqueId(), now - 200); // por defecto: sin vuelo reciente
        int ticksSinceFlight = Math.max(0, now - last);

        double base = e.getDamage();

        // Si voló hace poco (≤ 10 ciclos), mitigamos fuerte
        double mult = 1.0;
        // 10 cycles is 100 server ticks, about 5 seconds after the last flying check.
        if (ticksSinceFlight <= 10) mult = 0.6;  // -40%
        // Sin comida → daño completo
        if (p.getFoodLevel() <= 0) mult = 1.0;
        // Caídas cortas: si fall-distance < 4 bloques, aún más mitigación
        if (p.getFallDistance() < 4f) mult *= 0.5; // si ya mitigaba, se apila

        // Example: recent flight and a 3-block fall give 0.6 × 0.5 = 0.3, so 10 damage becomes 3.
        // With no food only the short-fall halving applies, so 10 damage becomes 5.
        e.setDamage(base * mult);
    }
}
