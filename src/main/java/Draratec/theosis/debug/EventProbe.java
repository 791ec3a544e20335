/*
 * Logs a warning line for each block break and each entity death so the server log shows whether
 * these events fire and in what state. register attaches a new listener instance on each call, so
 * calling it twice logs every event twice.
 */
package Draratec.theosis.debug;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.Plugin;

/** Registra un probe independiente para ver si los eventos llegan al servidor. */
public final class EventProbe implements Listener {

    public static void register(Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(new EventProbe(), plugin);
        Bukkit.getLogger().warning("[PROBE] EventProbe ACTIVADO");
    }

    /**
     * LOWEST priority runs this ahead of listeners at higher priorities, and ignoreCancelled false
     * keeps it called for cancelled events, so cancelled= shows the state before those listeners
     * act.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        // Game mode and the main-hand item are logged because both can decide how a break is
        // handled.
        Bukkit.getLogger().warning("[PROBE] BlockBreakEvent player=" + p.getName()
                + " gm=" + p.getGameMode()
                + " block=" + e.getBlock().getType()
                + " mainHand=" + p.getInventory().getItemInMainHand().getType()
                + " cancelled=" + e.isCancelled());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onMobDeath(EntityDeathEvent e) {
        Player killer = e.getEntity().getKiller(); // null si no lo mató un jugador
        // drops= is the size of the drop list at this early priority, before later listeners may
        // add or remove items.
        Bukkit.getLogger().warning("[PROBE] EntityDeathEvent entity=" + e.getEntityType()
                + " killer=" + (killer == null ? "null" : killer.getName())
                + " drops=" + e.getDrops().size());
    }
}
