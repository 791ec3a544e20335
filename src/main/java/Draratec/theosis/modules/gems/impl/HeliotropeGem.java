/*
 * Heals a player who kills a Monster with a direct hit, by the heliotrope value read from the
 * main-hand item. The death handler filters on the event's thread, then hands the heal to
 * TheosisScheduler.entity. That task rechecks that effects are active and uses the healCooldown
 * map shared through PassiveGemEffects to space out heals per player.
 */
package draratec.theosis.modules.gems.impl;

import draratec.theosis.modules.gems.PassiveGem;
import draratec.theosis.modules.gems.listener.PassiveGemEffects;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;

public final class HeliotropeGem extends PassiveGem {
    public HeliotropeGem() {
        super("heliotrope", "garnet", Gear.MELEE, 1, 2, 3);
    }

    public void death(PassiveGemEffects effects, EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Monster) || event.getEntity().getKiller() == null) return;
        Player player = event.getEntity().getKiller();
        // The damager must be the player itself, so a kill by a projectile (where the arrow is the
        // damager) does not count; TheosisRegionOwnership.isOwned and effects.active must also
        // pass.
        if (!(event.getEntity().getLastDamageCause() instanceof EntityDamageByEntityEvent damage) || damage.getDamager() != player || !TheosisRegionOwnership.isOwned(player) || !effects.active(player)) return;
        double value = effects.value(player.getInventory().getItemInMainHand(), this);
        if (value <= 0) return;
        TheosisScheduler.entity(effects.plugin(), player, () -> {
            if (!effects.active(player)) return;
            long now = System.currentTimeMillis();
            // A player with no stored expiry gets 0 from getOrDefault, so the first qualifying
            // kill is never blocked by the cooldown.
            if (value <= 0 || effects.healCooldown().getOrDefault(player.getUniqueId(), 0L) > now) return;
            // Lapsed expiries are dropped before this player's is stored, so the shared map keeps
            // only running cooldowns.
            effects.healCooldown().entrySet().removeIf(entry -> entry.getValue() < now);
            // heal at most once every 8 seconds
            effects.healCooldown().put(player.getUniqueId(), now + 8_000);
            EntityRegainHealthEvent heal = new EntityRegainHealthEvent(player, value, EntityRegainHealthEvent.RegainReason.CUSTOM);
            Bukkit.getPluginManager().callEvent(heal);
            // The cancellable regain event lets other listeners veto or change the amount; a
            // negative amount becomes 0 and the total is capped at max health, e.g. health 18, max
            // 20, amount 3 gives 20.
            if (!heal.isCancelled()) player.setHealth(Math.min(PassiveGemEffects.maxHealth(player), player.getHealth() + Math.max(0, heal.getAmount())));
        });
    }
}
