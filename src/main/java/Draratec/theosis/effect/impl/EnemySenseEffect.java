/*
 * Runs a helmet perk that scans for monsters after the wearer sneaks and stays still through a
 * charge delay. Starting to sneak records the start location and schedules a delayed task, and
 * both are stored per player UUID. Releasing sneak or moving removes them and cancels the task.
 * When the task fires, it checks the sneak and the position again, then scans a box whose size
 * grows with level. It makes each monster glow through a blue scoreboard team and schedules a
 * per-entity task to undo the glow.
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
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Enemy Sense: sneaking still for a while makes nearby hostiles glow. */
public final class EnemySenseEffect implements CustomEffect, Listener {
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();

    /**
     * 80 ticks at 20 ticks per second.
     */
    private static final long CHARGE_TICKS = 4 * 20L; // 4s
    private static final long GLOW_TICKS   = 5 * 20L; // 5s

    /**
     * Both maps are keyed by player UUID. cancel and cancelAll always clear the two entries for a
     * player together.
     */
    private final Map<UUID, Integer> pendingTask = new HashMap<>();
    private final Map<UUID, Location> startLoc = new HashMap<>();

    private Plugin plugin;
    @Override public String id() { return "theosis:enemy_sense"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HEAD); }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        // These two event types are the only handlers this class declares.
        PlayerToggleSneakEvent.getHandlerList().unregister(this);
        PlayerMoveEvent.getHandlerList().unregister(this);
        cancelAll();
    }

    @EventHandler(ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent e) {
        Player p = e.getPlayer();
        // Releasing sneak cancels any pending charge, whether or not the helmet has the perk.
        if (!e.isSneaking()) { cancel(p); return; }
        if (!hasHelmPerk(p)) return; // helmet must have this effect

        // record start location to detect movement
        startLoc.put(p.getUniqueId(), p.getLocation().clone());
        // The scheduler task id is kept in pendingTask so that cancel can stop the charge by id.
        int task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Both conditions are checked again when the task fires, because onMove only sees
            // movement that raises an event.
            if (!p.isSneaking()) return; // canceled
            if (moved(p, startLoc.get(p.getUniqueId()))) return; // cancel

            // read helmet level for radius scaling: 24 blocks, +8 per extra level
            EffectSpec spec = getSpec(p.getInventory().getHelmet(), id());
            // Level 1 gives a radius of 24, and level 3 gives 24 + 8*2 = 40. getNearbyEntities
            // takes half-extents, so the box is 2*radius on each side.
            int lvl = (spec != null) ? Math.max(1, spec.level) : 1;
            double radius = 24 + 8 * (lvl - 1);

            // gather hostiles
            List<Entity> found = p.getNearbyEntities(radius, radius, radius).stream()
                    .filter(e2 -> e2 instanceof Monster)
                    .toList();

            // When no monster is found, a low-pitched sound and a message play and nothing glows.
            if (found.isEmpty()) {
                p.playSound(p, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.8f, 0.5f);
                p.sendActionBar(Component.text("There are no hostiles nearby."));
                return;
            }

            // temporary glow
            Team team = ensureBlueTeam(p.getScoreboard());
            // setGlowing acts on the entity itself. The team, taken from the wearer's scoreboard,
            // sets the outline color for viewers who use that scoreboard.
            for (Entity ent : found) {
                ent.setGlowing(true);
                // Team entries for non-player entities are their UUID strings.
                team.addEntry(ent.getUniqueId().toString());
                // Each entity gets its own timer, which clears its glow and team entry after 100
                // ticks.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    ent.setGlowing(false);
                    team.removeEntry(ent.getUniqueId().toString());
                }, GLOW_TICKS);
            }
            p.spawnParticle(Particle.SOUL_FIRE_FLAME, p.getLocation().add(0, 1.0, 0), 40, 0.6, 0.5, 0.6, 0.02);
            p.playSound(p, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.9f, 1.2f);
            p.sendActionBar(Component.text("Detected: " + found.size()));
        }, CHARGE_TICKS).getTaskId();
        pendingTask.put(p.getUniqueId(), task);
    }

    /**
     * At MONITOR priority with ignoreCancelled, only moves that stayed uncancelled through every
     * other listener count.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (!p.isSneaking()) return;
        if (!pendingTask.containsKey(p.getUniqueId())) return;
        if (moved(e.getPlayer(), startLoc.get(p.getUniqueId()))) cancel(p);
    }

    private boolean moved(Player p, Location start) {
        // A missing start location counts as movement.
        if (start == null) return true;
        Location cur = p.getLocation();
        // The world is compared first because distanceSquared throws across worlds. Moving more
        // than 0.1 blocks (squared 0.01) cancels, and turning the head alone does not.
        return cur.getWorld() != start.getWorld() || cur.distanceSquared(start) > 0.01;
    }

    private void cancel(Player p) {
        Integer t = pendingTask.remove(p.getUniqueId());
        if (t != null) Bukkit.getScheduler().cancelTask(t);
        startLoc.remove(p.getUniqueId());
    }

    private void cancelAll() {
        // by UUID, since the player may already be offline
        for (UUID id : new ArrayList<>(pendingTask.keySet())) {
            // Keys are copied to a list first, so removing entries doesn't disturb the loop.
            Integer t = pendingTask.remove(id);
            if (t != null) Bukkit.getScheduler().cancelTask(t);
            startLoc.remove(id);
        }
    }

    private boolean hasHelmPerk(Player p) {
        ItemStack helm = p.getInventory().getHelmet();
        return getSpec(helm, id()) != null;
    }

    private EffectSpec getSpec(ItemStack item, String id) {
        if (item == null || !item.hasItemMeta()) return null;
        var pdc = item.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            if (list == null) return null;
            for (EffectSpec s : list) if (id.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * The team is created once per scoreboard, and its color and hidden name tags are set again on
     * every call.
     */
    private Team ensureBlueTeam(Scoreboard sb) {
        String name = "theosis_blue_glow";
        Team t = sb.getTeam(name);
        if (t == null) t = sb.registerNewTeam(name);
        t.color(NamedTextColor.BLUE);
        t.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        return t;
    }

    // -------- translation & lore --------
    private String tr(String key) {
        // Formats with the first online player if there is one, otherwise uses the plain entry.
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        String line = tr("effects.ENEMY_SENSE.desc");
        // The placeholders are filled with fixed seconds that match CHARGE_TICKS and GLOW_TICKS
        // divided by 20.
        line = line.replace("{sneak}", "4").replace("{glow}", "5");
        return List.of(Component.text("• " + line));
    }
}
