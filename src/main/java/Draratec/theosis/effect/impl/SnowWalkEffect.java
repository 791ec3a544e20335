/*
 * Lets boots carrying the snow_walk effect turn powder snow under the wearer into a snow block for
 * about six seconds, and keeps the wearer from freezing. onMove converts the block and records its
 * revert deadline in revertAt. A repeating task started in register restores expired blocks, while
 * unregister restores all pending ones at once and stops that task. onFreezeDamage cancels freeze
 * damage for the same wearers. Both handlers go through hasBootsPerk, which parses the boots' JSON
 * effect list on each call.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Botas con snow_walk:
 *  - caminar sobre Powder Snow => se convierte en Snow Block (temporal, 6s)
 *  - no se congela (se reinicia el freeze del jugador al moverse)
 *  - partículas suaves mientras camina
 *  - se cancela el daño por congelación
 */
public final class SnowWalkEffect implements CustomEffect, Listener {

    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();

    /**
     * Maps each block to its wall-clock deadline in ms; it is filled by onMove and drained by the
     * timer and unregister, all on the main server thread.
     */
    private final Map<Block, Long> revertAt = new HashMap<>();
    private Plugin plugin;
    /**
     * Holds the purge timer so unregister can cancel it.
     */
    private BukkitTask task;

    @Override public String id() { return "theosis:snow_walk"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.FEET); }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Purga cada segundo los snow blocks ya vencidos
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            // The check runs every 20 ticks, first after one second, so a block stays converted
            // for between 6 and about 7 s. A due entry is always dropped, but only a block that is
            // still snow is turned back.
            revertAt.entrySet().removeIf(e -> {
                if (now >= e.getValue()) {
                    Block b = e.getKey();
                    // Passing false skips physics updates, so neighbouring blocks don't react to
                    // the swap.
                    if (b.getType() == Material.SNOW_BLOCK) b.setType(Material.POWDER_SNOW, false);
                    return true;
                }
                return false;
            });
        }, 20L, 20L);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        // Desregistrar listeners concretos y limpiar estado
        PlayerMoveEvent.getHandlerList().unregister(this);
        // Only these two handler lists are cleared, which covers both handlers this listener
        // declares.
        org.bukkit.event.entity.EntityDamageEvent.getHandlerList().unregister(this);
        // Pending reverts are applied now, then the map is cleared.
        revertAt.forEach((b, t) -> { if (b.getType() == Material.SNOW_BLOCK) b.setType(Material.POWDER_SNOW, false); });
        revertAt.clear();
        // Nulling the handle makes a repeated unregister harmless.
        if (task != null) { task.cancel(); task = null; }
    }

    /**
     * Cancelled moves are ignored, and MONITOR lets every other handler decide the move first.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        // This runs on every move event, so the JSON parse inside hasBootsPerk happens once per
        // movement.
        if (!hasBootsPerk(p)) return;

        // No se congela con snow_walk (defensa adicional)
        p.setFreezeTicks(0);

        // bloque bajo los pies
        Block under = p.getLocation().toBlockLocation().add(0, -1, 0).getBlock();
        // Only powder snow converts; a block already swapped to snow is skipped, so standing on it
        // does not extend its deadline.
        if (under.getType() != Material.POWDER_SNOW) return;

        // Reemplaza a Snow Block por 6s
        under.setType(Material.SNOW_BLOCK, false);
        // The deadline is now plus 6000 ms, and put replaces any older entry for the same block.
        revertAt.put(under, System.currentTimeMillis() + 6000L);

        // Partículas suaves
        p.getWorld().spawnParticle(Particle.SNOWFLAKE, p.getLocation().add(0, 0.1, 0), 10, 0.25, 0.02, 0.25, 0.001);
    }

    /** Cancela el daño por congelación si lleva las botas. */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onFreezeDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Other damage causes pass through; freeze damage is cancelled and the freeze meter is
        // reset so it does not immediately build again.
        if (e.getCause() == EntityDamageEvent.DamageCause.FREEZE && hasBootsPerk(p)) {
            p.setFreezeTicks(0);
            e.setCancelled(true);
        }
    }

    private boolean hasBootsPerk(Player p) {
        EffectSpec s = getSpec(p.getInventory().getBoots(), id());
        // Presence alone counts here; the stored level is never consulted.
        return s != null;
    }

    private EffectSpec getSpec(ItemStack item, String effectId) {
        if (item == null || !item.hasItemMeta()) return null;
        String json = item.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            if (list == null) return null;
            for (EffectSpec s : list) {
                // The first entry with a matching id is returned; bad JSON or a null list gives
                // null, which counts as no perk.
                if (effectId.equals(s.id)) return s;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private String tr(String key) {
        var tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        // This uses the same translation path as tr: the first online player's language, or the
        // default lookup when nobody is online.
        String line = tr("effects.SNOW_WALK.desc");
        return List.of(Component.text("• " + line));
    }
}
