/*
 * Applies wolf-armor perks to tamed wolves wearing WOLF_ARMOR in the body slot: out-of-combat
 * healing, less explosion damage, a death save with a cooldown, stronger bites and poison bites.
 * start() registers a player ticker that finds nearby armored wolves owned by that player and
 * passes them to watch(), which keeps one entity timer per wolf in the watches map; equip clicks
 * and damage events also call watch(). Damage handlers write a last-combat time into the wolf's
 * persistent data, and the heal timer reads it, so healing waits for a quiet spell. close()
 * cancels every timer still in the map.
 */
package draratec.theosis.modules.perks.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;

public final class WolfArmorUtilityRuntimeListener extends NewPerkRuntimeSupport {
    /**
     * Persistent-data key holding the epoch millisecond before which the death save cannot fire
     * again.
     */
    private final NamespacedKey guardianCooldown;
    /**
     * Persistent-data key holding the millisecond of the last fight or heal; the heal timer
     * measures its interval from this value.
     */
    private final NamespacedKey lastCombat;
    /**
     * Heal timer per wolf UUID; both scheduled tasks and event handlers add and remove entries,
     * hence a concurrent map.
     */
    private final Map<UUID, ScheduledTask> watches = new ConcurrentHashMap<>();

    public WolfArmorUtilityRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) {
        super(module, config, items, lang);
        guardianCooldown = new NamespacedKey(module.plugin(), "guardian_soul_ready_at");
        lastCombat = new NamespacedKey(module.plugin(), "wolf_perk_last_combat");
    }

    /**
     * Each pass searches a box of half-extents 32, 16, 32 around an active player and watches only
     * wolves that pass the region-ownership check, belong to that player and wear armor; repeat
     * passes are cheap because watch() returns early for wolves already tracked.
     */
    public void start() {
        playerTicker(40L, player -> {
            if (!active(player)) return;
            for (Entity entity : player.getNearbyEntities(32, 16, 32)) {
                if (!TheosisRegionOwnership.isOwned(entity)) continue;
                if (!(entity instanceof Wolf wolf) || !player.getUniqueId().equals(petOwner(wolf)) || armor(wolf) == null) continue;
                watch(wolf);
            }
        });
    }

    /**
     * Null means no perks: the wolf is untamed, has no equipment, or its body slot holds something
     * other than wolf armor.
     */
    private ItemStack armor(Wolf wolf) {
        EntityEquipment equipment = wolf.getEquipment();
        if (!wolf.isTamed() || equipment == null) return null;
        ItemStack item = equipment.getItem(EquipmentSlot.BODY);
        return item != null && item.getType() == Material.WOLF_ARMOR ? item : null;
    }

    private void watch(Wolf wolf) {
        // Keeps at most one timer per wolf for calls that come one after another; the entry is
        // added only after the task is scheduled.
        if (watches.containsKey(wolf.getUniqueId())) return;
        ScheduledTask task = TheosisScheduler.entityTimer(module.plugin(), wolf, () -> {
            // The timer stops itself once the listener is closed, the wolf is gone or dead, or its
            // armor is removed; dropping the map entry lets a later watch() start a new timer.
            if (closed || !wolf.isValid() || wolf.isDead() || armor(wolf) == null) {
                TheosisScheduler.cancel(watches.remove(wolf.getUniqueId()));
                return;
            }
            int level = level(armor(wolf), "theosis:loyal_sentry", wolf.getWorld());
            long last = wolf.getPersistentDataContainer()
                    .getOrDefault(lastCombat, PersistentDataType.LONG, 0L);
            // Example: with the default 15,000 ms period and a last-combat stamp at t=0, a wolf
            // below max health heals on the first tick at or after t=15,000. The heal amount is
            // clamped to 0..4 and health is capped at max. The heal rewrites the stamp, so heals
            // then repeat about once per period, and the period never drops below 1,000 ms.
            long period = (long) scaled("theosis:loyal_sentry", "heal_interval_ms", level, 15_000);
            if (level > 0 && wolf.getHealth() < maxHealth(wolf)
                    && System.currentTimeMillis() - last >= Math.max(1000, period)) {
                wolf.setHealth(Math.min(maxHealth(wolf), wolf.getHealth()
                        + Math.clamp(setting("theosis:loyal_sentry", "heal_amount", 1), 0, 4)));
                wolf.getPersistentDataContainer()
                        .set(lastCombat, PersistentDataType.LONG, System.currentTimeMillis());
            }
        }, () -> watches.remove(wolf.getUniqueId()), 20L, 20L);
        watches.put(wolf.getUniqueId(), task);
    }

    /**
     * Runs at MONITOR and only reads the event; the armor check waits one tick so the wolf's
     * equipment shows the result of the click.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEquip(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Wolf wolf)) return;
        TheosisScheduler.entityLater(module.plugin(), wolf, () -> {
            if (!closed && wolf.isValid() && armor(wolf) != null) watch(wolf);
        }, 1L);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplosion(EntityDamageEvent event) {
        // && binds tighter than ||, so the handler returns unless the entity is a wolf and the
        // cause is one of the two explosion causes.
        if (!(event.getEntity() instanceof Wolf wolf)
                || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                && event.getCause() != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;
        int level = level(armor(wolf), "theosis:fur_padding", wolf.getWorld());
        // Example: a 0.10 reduction turns 10 damage into 9; the 0.80 cap means at least a fifth of
        // the damage always gets through.
        if (level > 0) event.setDamage(event.getDamage()
                * (1.0 - Math.clamp(scaled("theosis:fur_padding", "reduction", level, 0.10), 0.0, 0.80)));
    }

    /**
     * Runs at HIGHEST, after the HIGH handlers here, so getFinalDamage() already includes the
     * explosion reduction; it fires only when that damage would reach the wolf's current health.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLethal(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Wolf wolf) || wolf.isDead() || event.getFinalDamage() < wolf.getHealth()
                || level(armor(wolf), "theosis:guardians_soul", wolf.getWorld()) == 0) return;
        long now = System.currentTimeMillis();
        long ready = wolf.getPersistentDataContainer()
                .getOrDefault(guardianCooldown, PersistentDataType.LONG, 0L);
        // A missing stamp reads as 0, so a wolf's first save is always available.
        if (now < ready) return;
        event.setCancelled(true);
        // The next save is allowed after the configured cooldown (default 300,000 ms), never
        // sooner than 1,000 ms. The wolf is then restored to full health and gets Resistance at
        // amplifier 1 for the configured ticks.
        wolf.getPersistentDataContainer().set(guardianCooldown, PersistentDataType.LONG,
                now + Math.max(1000L, (long) setting("theosis:guardians_soul", "cooldown_ms", 300_000)));
        wolf.setHealth(maxHealth(wolf));
        effect(wolf, PotionEffectType.RESISTANCE,
                (int) setting("theosis:guardians_soul", "resistance_ticks", 300), 1);
        wolf.getWorld().spawnParticle(Particle.HEART, wolf.getLocation().add(0, .8, 0),
                8, .3, .3, .3, .01);
        UUID ownerId = petOwner(wolf);
        Player owner = ownerId == null ? null : Bukkit.getPlayer(ownerId);
        // The owner is messaged through the owner's own entity scheduler, and only if that player
        // is online.
        if (owner != null) TheosisScheduler.entity(module.plugin(), owner,
                () -> message(owner, "theosis:guardians_soul", "actionbar_proc"));
        // A save counts as combat, so healing waits a full period after it.
        combat(wolf);
    }

    /**
     * Runs at HIGH so the MONITOR handler below sees the raised damage. Example: with the default
     * 1.5 multiplier (clamped 1.0..3.0), a proc turns a 4-damage bite into 6; the proc chance
     * scales from 0.08 by level.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCritical(EntityDamageByEntityEvent event) {
        if (event.getDamage() <= 0 || !(event.getDamager() instanceof Wolf wolf)
                || !TheosisRegionOwnership.isOwned(wolf)
                || !(event.getEntity() instanceof LivingEntity target)
                || !allowed(target, "theosis:hunters_fang")) return;
        int level = level(armor(wolf), "theosis:hunters_fang", wolf.getWorld());
        if (level > 0 && chance(scaled("theosis:hunters_fang", "proc_chance", level, 0.08)))
            event.setDamage(event.getDamage()
                    * Math.clamp(setting("theosis:hunters_fang", "damage_multiplier", 1.5), 1.0, 3.0));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getDamage() <= 0) return;
        // Any damage to a wolf stamps combat and starts a watch if it wears armor, so an armored
        // wolf hurt far from its owner still heals later.
        if (event.getEntity() instanceof Wolf victim) {
            combat(victim);
            if (armor(victim) != null) watch(victim);
        }
        if (!(event instanceof EntityDamageByEntityEvent attack)
                || !(attack.getDamager() instanceof Wolf wolf)
                || !TheosisRegionOwnership.isOwned(wolf)
                || !(event.getEntity() instanceof LivingEntity target)) return;
        combat(wolf);
        int level = level(armor(wolf), "theosis:toxic_bite", wolf.getWorld());
        // Poison uses amplifier 0 for a duration scaled from 80 ticks, and only when the final
        // damage is still above zero after other handlers.
        if (level > 0 && event.getFinalDamage() > 0
                && allowed(target, "theosis:toxic_bite")
                && chance(scaled("theosis:toxic_bite", "proc_chance", level, 0.15)))
            effect(target, PotionEffectType.POISON,
                    (int) scaled("theosis:toxic_bite", "duration_ticks", level, 80), 0);
    }

    /**
     * A target qualifies only if it is not invulnerable and the perk is enabled in its world.
     * Players qualify only when the perk's affect_players flag is set and the world allows PvP.
     * Tamed animals never qualify, whoever owns them.
     */
    private boolean allowed(LivingEntity target, String id) {
        return !target.isInvulnerable() && enabled(id, target.getWorld())
                && (!(target instanceof Player) || flag(id, "affect_players", false) && target.getWorld().getPVP())
                && !(target instanceof Tameable tame && tame.isTamed());
    }

    /**
     * This is the same stamp the heal timer compares against, so fighting delays healing and
     * healing resets the delay.
     */
    private void combat(Wolf wolf) {
        wolf.getPersistentDataContainer()
                .set(lastCombat, PersistentDataType.LONG, System.currentTimeMillis());
    }

    @Override
    public void close() {
        super.close();
        // Cancelling and clearing here removes timers that have not yet seen the closed state on
        // their next run.
        watches.values().forEach(TheosisScheduler::cancel);
        watches.clear();
    }
}
