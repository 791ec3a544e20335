/*
 * Grants Resistance around a player who is actively blocking with a ward_aura shield in the off
 * hand, and wears that shield down while doing so. start() schedules tickAll on a global repeating
 * timer. Each run walks every player and gates on game mode, the world blacklist and isActive. It
 * then applies the effects and calls applyAuraDurabilityTick. Between runs, only the scheduled
 * task and a per-player timestamp map are kept; the map paces durability loss independently of the
 * timer period. The interact handler only plays a sound, and close() cancels the timer, clears the
 * timestamps and unregisters the listener.
 */
package draratec.theosis.modules.perks.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Ward Aura: применяет Resistance к владельцу и игрокам рядом ТОЛЬКО если владелец
 * блокирует щитом в OFFHAND. Ничего не даёт, если активен без щита.
 *
 * Дополнительно: каждые N тиков снимает процент прочности со щита в OFFHAND,
 * но только пока активен. Если прочность достигла предела — щит ломается и оффхенд очищается,
 * аура перестаёт работать до нового щита.
 */
public final class WardAuraRuntimeListener implements Listener, AutoCloseable {

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Set by start() and cancelled by close(); it is null before start() and after close(), which
     * close() checks so a second close does nothing.
     */
    private ScheduledTask task;

    // anti-spam для снятия прочности
    private final Map<UUID, Long> lastDurabilityTick = new ConcurrentHashMap<>();

    public WardAuraRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * Must be called once after construction. The timer period is read only here, so a changed
     * tick_period needs a restart of this listener. Values below 5 ticks are raised to 5, and the
     * first run waits one full period.
     */
    public void start() {
        long period = Math.max(5L, config.perks().getLong("perks.registry.theosis:ward_aura.settings.tick_period", 10));
        this.task = TheosisScheduler.globalTimer(perksModule.plugin(), this::tickAll, period, period);
    }

    /**
     * Config is re-read on every run, so changes to radius, amplifier and duration take effect on
     * the next tick without a restart.
     */
    private void tickAll() {
        // When the perk is disabled the timer keeps running but does nothing, so no durability is
        // consumed either.
        if (!config.perks().getBoolean("perks.registry.theosis:ward_aura.enabled", true)) return;

        final String base = "perks.registry.theosis:ward_aura.settings.";
        // The radius is at least 2 blocks and the effect length at least 20 ticks. With the
        // default 10-tick period and 40-tick give_ticks, Resistance is refreshed well before it
        // runs out, so it stays unbroken while the owner keeps blocking.
        final double radius = Math.max(2.0, config.perks().getDouble(base + "radius", 4.0));
        final int resistanceAmp = Math.max(0, config.perks().getInt(base + "resistance_amp", 0));
        final int giveTicks = Math.max(20, config.perks().getInt(base + "give_ticks", 40));

        // Every online player is a potential owner, but canUse accepts only survival and
        // adventure.
        TheosisScheduler.players(perksModule.plugin(), owner -> {
            if (!canUse(owner) || isWorldDisabled(owner)) return;

            // Active means blocking right now with a perked shield in the off hand; a perked
            // shield that is held but not raised grants nothing.
            if (!isActive(owner)) return;

            // маленький "активирующий" эффект (cosmetic)
            World w = owner.getWorld();
            Location fx = owner.getLocation().add(0, 1.1, 0);
            // If spawning INSTANT_EFFECT throws, for example when the running API lacks that
            // particle, a larger ENCHANT burst is used instead.
            try { w.spawnParticle(Particle.INSTANT_EFFECT, fx, 2, 0.2, 0.15, 0.2, 0.01); }
            catch (Throwable ignored) { w.spawnParticle(Particle.ENCHANT, fx, 8, 0.3, 0.2, 0.3, 0.0); }

            // выдаём резист всем игрокам рядом + владельцу
            for (Entity e : owner.getNearbyEntities(radius, radius, radius)) {
                // getNearbyEntities takes half-extents, so this covers a box 2*radius blocks per
                // side centred on the owner, not a sphere. Every player inside it receives the
                // effect, with no team or party filter.
                if (e instanceof Player ally) {
                    // Each ally is handled by a task on that player's own scheduler. The task
                    // re-checks isDead when it runs, because the player may have died between the
                    // scan and the task.
                    TheosisScheduler.entity(perksModule.plugin(), ally, () -> {
                        if (ally.isDead()) return;
                        try {
                            ally.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, giveTicks, resistanceAmp, true, false, true));
                        }
                        catch (Throwable ignored) {}
                    });
                }
            }
            // The owner gets the same ambient, particle-less, icon-visible Resistance through this
            // separate direct call.
            try {
                owner.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, giveTicks, resistanceAmp, true, false, true));
            } catch (Throwable ignored) {}

            // === Снятие прочности со щита в OFFHAND пока активен ===
            ItemStack shield = owner.getInventory().getItemInOffHand();
            // Durability is charged only on runs where the aura is active, because this call comes
            // after the isActive gate.
            applyAuraDurabilityTick(owner, shield, base);
        });
    }

    /**
     * Звук при активации щитом в оффхенде; основной апдейт идёт по таймеру выше.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.MONITOR)
    public void onStart(PlayerInteractEvent e) {
        // Runs at MONITOR with ignoreCancelled false, so it fires even for cancelled interactions.
        // It changes nothing and only gives audible feedback when a perked shield is used with the
        // off hand.
        if (e.getHand() != EquipmentSlot.OFF_HAND) return;
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack off = e.getPlayer().getInventory().getItemInOffHand();
        if (off == null || off.getType() != Material.SHIELD || !hasPerk(off, "theosis:ward_aura")) return;

        e.getPlayer().getWorld().playSound(e.getPlayer().getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.35f, 1.6f);
    }

    /**
     * Периодически уменьшает прочность щита в OFFHAND пока игрок "активен" (канонический check).
     * Параметры берём из config:
     *  - perks...ward_aura.settings.durability_cost.*
     */
    private void applyAuraDurabilityTick(Player p, ItemStack shield, String base) {
        // Creative owners lose no durability, and a missing or non-shield off-hand item is
        // skipped.
        if (p.getGameMode() == GameMode.CREATIVE) return; // креатив не страдает
        if (shield == null || shield.getType() != Material.SHIELD) return;           // должен быть щит в оффхенде

        // читаем конфиг расхода прочности
        if (!config.perks().getBoolean(base + "durability_cost.enabled", true)) return;

        // Pacing uses wall-clock milliseconds at 50 ms per tick. With every_ticks_while_active at
        // 40 (minimum 20), a charge happens at most once every 2000 ms, which is roughly every
        // fourth active run at the default 10-tick timer.
        final long now = System.currentTimeMillis();
        final long everyTicks = Math.max(20L, config.perks().getLong(base + "durability_cost.every_ticks_while_active", 40L));
        final long everyMs = everyTicks * 50L;

        final long last = lastDurabilityTick.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < everyMs) return; // ещё не время
        // The timestamp is stored before the meta is inspected, so a shield whose meta is not
        // Damageable still restarts the interval.
        lastDurabilityTick.put(p.getUniqueId(), now);

        final double pct = Math.max(0.0, config.perks().getDouble(base + "durability_cost.percent_of_max", 0.02)); // 2% по умолчанию
        final int min = Math.max(1, config.perks().getInt(base + "durability_cost.min_damage", 1));
        // maxExtra is forced to at least min so the clamp below always has a valid range; for
        // example, min 5 with max_damage_per_tick 4 becomes a fixed 5 per charge.
        final int maxExtra = Math.max(min, config.perks().getInt(base + "durability_cost.max_damage_per_tick", 4));

        final short maxDur = shield.getType().getMaxDurability();
        if (maxDur <= 0) return;

        // The cost is a share of the shield type's max durability, rounded and then clamped to
        // [min, maxExtra]. If maxDur is 336 and pct is 0.02, round(6.72)=7 is cut to the default
        // cap of 4; a pct of 0 gives 0, which is raised to min 1.
        int extra = (int) Math.round(maxDur * pct);
        extra = Math.max(min, Math.min(extra, maxExtra));

        try {
            ItemMeta meta = shield.getItemMeta();
            if (!(meta instanceof Damageable dm)) return;
            // Damage counts upward from 0 (unused) towards maxDur (broken), so adding extra moves
            // the shield closer to breaking. setItemMeta then writes the changed meta back onto
            // the stack.
            dm.setDamage(dm.getDamage() + extra);
            shield.setItemMeta(meta);

            // сломался? — очищаем оффхенд
            if (dm.getDamage() >= maxDur) {
                // Once accumulated damage reaches maxDur, the off hand is emptied and a break
                // sound plays. This also ends the aura, because isActive then finds no shield.
                p.getInventory().setItemInOffHand(null);
                p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.8f, 1.0f);
            }
        } catch (Throwable ignored) {
            // защита от несовместимости meta
        }
    }

    /* ===== Helpers ===== */

    /** Аура активна, если игрок блокирует щитом с perk_id в ОФФХЕНДЕ. */
    private boolean isActive(Player p) {
        // All three conditions must hold: a shield type, isBlocking, and the perk on that exact
        // off-hand stack. A perked shield in the main hand does not count.
        ItemStack off = p.getInventory().getItemInOffHand();
        return off != null && off.getType() == Material.SHIELD
                && p.isBlocking()
                && hasPerk(off, "theosis:ward_aura");
    }

    /**
     * Matches the perk id case-insensitively; a null perk list or null entries count as no match.
     */
    private boolean hasPerk(ItemStack item, String perkId) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) if (pi != null && perkId.equalsIgnoreCase(pi.perkId())) return true;
        return false;
    }

    /**
     * Only survival and adventure players can own the aura; creative and spectator are excluded.
     */
    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Compares the current world name with the perk's worlds_blacklist, ignoring case; no global
     * disabled-world list is consulted here.
     */
    private boolean isWorldDisabled(Player p) {
        return config.perks().getStringList("perks.registry.theosis:ward_aura.worlds_blacklist")
                .stream().anyMatch(w -> w.equalsIgnoreCase(p.getWorld().getName()));
    }

    @Override
    public void close() {
        // Cancels the timer and drops all pacing timestamps, so the next start charges
        // immediately. It then unregisters every handler of this instance.
        if (task != null) { task.cancel(); task = null; }
        lastDurabilityTick.clear();
        HandlerList.unregisterAll(this);
    }
}
