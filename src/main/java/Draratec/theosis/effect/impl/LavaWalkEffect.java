/*
 * Lets a player whose boots carry this effect's spec turn still lava under and around them into
 * magma blocks, which a repeating task turns back into lava about six seconds later. On each move,
 * the boots' JSON effect list is read from the item's persistent data. The spec level sets a
 * square radius, and each converted block is stored in revertAt with its expiry time. The same map
 * is drained by the once-per-second timer and by unregister, so register must run before
 * conversion starts, and unregister restores any magma still tracked. Hot-floor damage is
 * cancelled while the boots carry the effect.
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
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class LavaWalkEffect implements CustomEffect, Listener {
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
    /**
     * Maps each block turned into magma to the wall-clock millisecond at which it should become
     * lava again; converting a still-tracked block again replaces its entry, pushing the expiry
     * back.
     */
    private final Map<Block, Long> revertAt = new HashMap<>();
    private Plugin plugin;
    private BukkitTask revertTask;

    @Override public String id() { return "theosis:lava_walk"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.FEET); }

    @Override public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Turn expired magma blocks back into lava once per second
        if (revertTask != null) revertTask.cancel();
        // A delay and period of 20 ticks give one pass per second at the normal tick rate; any
        // earlier timer is cancelled first, so a second register does not run two loops over the
        // same map.
        revertTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            // Every expired entry is removed whether or not it is converted back; a block that is
            // no longer magma, for example one that was mined or replaced, is only forgotten.
            revertAt.entrySet().removeIf(e -> {
                if (now >= e.getValue()) {
                    Block b = e.getKey();
                    // Passing false skips physics updates on neighbouring blocks when the lava is
                    // placed.
                    if (b.getType() == Material.MAGMA_BLOCK) b.setType(Material.LAVA, false);
                    return true;
                }
                return false;
            });
        }, 20L, 20L);
    }

    @Override public void unregister(Plugin plugin, EffectManager manager) {
        PlayerMoveEvent.getHandlerList().unregister(this);
        EntityDamageEvent.getHandlerList().unregister(this);
        if (revertTask != null) { revertTask.cancel(); revertTask = null; }
        // Restores every tracked magma block at once, regardless of its expiry, so none stay
        // behind after the effect is removed.
        for (Block b : revertAt.keySet()) if (b.getType() == Material.MAGMA_BLOCK) b.setType(Material.LAVA, false);
        revertAt.clear();
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (!hasBootsPerk(p)) return;
        EffectSpec spec = getSpec(p.getInventory().getBoots(), id());
        // The level is clamped to 1..4 and used directly as the radius: level 3 scans a 7x7 square
        // (dx and dz from -3 to 3), and level 9 is treated as 4, giving 9x9.
        int lvl = Math.max(1, Math.min(4, spec != null ? spec.level : 1));
        int r = lvl;

        // toBlockLocation floors the coordinates, so Y minus one is the layer the player stands
        // on.
        Location feet = p.getLocation().toBlockLocation();
        World w = p.getWorld();
        boolean changedAny = false;

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                Block bFeet = w.getBlockAt(feet.getBlockX() + dx, feet.getBlockY() - 1, feet.getBlockZ() + dz);
                // Only level-0 lava, a source block, is converted; flowing lava is skipped.
                if (bFeet.getType() == Material.LAVA && bFeet.getBlockData() instanceof Levelled lv && lv.getLevel() == 0) {
                    Block air = bFeet.getRelative(0, 1, 0);
                    // Lava with anything but air above it, such as more lava, is left alone, so
                    // only the exposed surface turns solid.
                    if (air.getType().isAir()) {
                        bFeet.setType(Material.MAGMA_BLOCK, false);
                        // Expiry is six seconds after conversion; since the timer runs once per
                        // second, the block reverts between 6 and 7 seconds later.
                        revertAt.put(bFeet, System.currentTimeMillis() + 6000L);
                        changedAny = true;
                        w.spawnParticle(Particle.FLAME, bFeet.getLocation().add(0.5, 0.9, 0.5), 6, 0.25, 0.05, 0.25, 0.001);
                    }
                }
            }
        }
        // One extra flame burst at the player's feet when at least one block in the square
        // changed.
        if (changedAny) w.spawnParticle(Particle.FLAME, p.getLocation().add(0, 0.1, 0), 8, 0.25, 0.02, 0.25, 0.001);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // HOT_FLOOR is the damage from standing on magma; it is cancelled on any hot floor while
        // the boots carry the effect, not only on blocks this effect created.
        if (e.getCause() == EntityDamageEvent.DamageCause.HOT_FLOOR && hasBootsPerk(p)) e.setCancelled(true);
    }

    private boolean hasBootsPerk(Player p) { return getSpec(p.getInventory().getBoots(), id()) != null; }

    /**
     * Returns the first spec in the item's CUSTOM_EFFECTS JSON list whose id matches; missing
     * meta, a missing or empty string, unparseable JSON or no match all give null.
     */
    private EffectSpec getSpec(ItemStack item, String effectId) {
        if (item == null || !item.hasItemMeta()) return null;
        PersistentDataContainer c = item.getItemMeta().getPersistentDataContainer();
        String json = c.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        for (EffectSpec s : parseSpecs(json)) if (effectId.equals(s.id)) return s;
        return null;
    }
    private List<EffectSpec> parseSpecs(String json) {
        // A parse exception or a null result becomes an empty list, so bad item data reads as the
        // effect being absent.
        try { List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE); return list != null ? list : Collections.emptyList(); }
        catch (Exception e) { return Collections.emptyList(); }
    }

    /**
     * Formats the key for the first online player found, or uses the player-independent lookup
     * when nobody is online; the text comes from here rather than from buildLore's locale.
     */
    private String tr(String key) { var tp = TheosisPlugin.inst(); var any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null); return any != null ? tp.lang().format(any, key) : tp.lang().get(key); }

    @Override public List<Component> buildLore(EffectSpec spec, Locale locale) {
        String line = tr("effects.LAVA_WALK.desc");
        return List.of(Component.text("• " + line));
    }
}
