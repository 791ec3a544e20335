/*
 * Gives a survival or adventure player a short damage and attack-speed buff after enough melee
 * hits with a mace that carries the overheat perk, landed inside a configured time window, then
 * sets them on fire when the buff ends. onMelee keeps each player's hit times in a deque, drops
 * the ones older than the window, and calls procBuff once the count reaches the threshold and the
 * cooldown since the last proc has passed. procBuff adds two attribute modifiers under fixed UUIDs
 * and schedules finishBuff on the player's entity scheduler. activeBuffs keeps one entry per
 * player, so a newer proc cancels the older expiry task. finishBuff, onQuit, onJoin and close all
 * strip the modifiers by UUID.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class OverheatRuntimeListener implements Listener, AutoCloseable {

    /**
     * Fixed UUIDs let the same modifier be found and removed across procs, quits and rejoins, so a
     * repeated proc replaces the buff instead of stacking it.
     */
    private static final UUID DMG_UUID = UUID.fromString("1a0f5a5f-0b28-4d2d-8b6e-0a2d9a5a0001");
    private static final UUID ASPD_UUID = UUID.fromString("1a0f5a5f-0b28-4d2d-8b6e-0a2d9a5a0002");
    private static final String DMG_MOD_NAME = "theosis.overheat.damage";
    private static final String ASPD_MOD_NAME = "theosis.overheat.attack_speed";

    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Hit timestamps in milliseconds per player, oldest first; a player's queue is emptied on each
     * proc and removed on quit.
     */
    private final Map<UUID, Deque<Long>> hitTimes = new ConcurrentHashMap<>();
    /**
     * Time of each player's last proc, read for the cooldown check; quit leaves it in place, and
     * only close clears it.
     */
    private final Map<UUID, Long> lastProc = new ConcurrentHashMap<>();
    /**
     * The buff currently running for each player, holding its expiry task and the burn to apply
     * when it ends.
     */
    private final Map<UUID, ActiveBuff> activeBuffs = new ConcurrentHashMap<>();

    public OverheatRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * MONITOR with ignoreCancelled means only hits that stayed uncancelled after every other
     * listener are counted.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onMelee(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        if (!(e.getEntity() instanceof LivingEntity)) return;

        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:overheat.enabled", true)) return;

        ItemStack main = p.getInventory().getItemInMainHand();
        if (!isMace(main) || !hasPerk(main, "theosis:overheat")) return;

        final String base = "perks.registry.theosis:overheat.settings.";
        // Settings are clamped: at least 1 hit, a window of at least 20 ticks, and a cooldown that
        // is never negative.
        final int hitsRequired = Math.max(1, config.perks().getInt(base + "hits_required", 3));
        final int timeWindowTicks = Math.max(20, config.perks().getInt(base + "time_window_ticks", 120));
        final int cooldownTicks = Math.max(0, config.perks().getInt(base + "cooldown_ticks", 160));

        long nowMs = System.currentTimeMillis();
        Deque<Long> q = hitTimes.computeIfAbsent(p.getUniqueId(), __ -> new ArrayDeque<>());

        // Ticks become milliseconds at 50 ms per tick, so the defaults give a 120 * 50 = 6000 ms
        // window and a 160 * 50 = 8000 ms cooldown.
        long windowMs = timeWindowTicks * 50L;
        // The new hit is added before pruning, so it always counts; with hits at 0, 2000 and 7000
        // ms and a 6000 ms window, the 0 entry is dropped and two hits remain, one short of the
        // default three.
        q.addLast(nowMs);
        while (!q.isEmpty() && (nowMs - q.peekFirst()) > windowMs) q.pollFirst();

        // A missing entry reads as 0, and current epoch milliseconds far exceed any cooldown, so a
        // player's first proc is never blocked.
        long last = lastProc.getOrDefault(p.getUniqueId(), 0L);
        if (q.size() >= hitsRequired && (nowMs - last) >= cooldownTicks * 50L) {
            lastProc.put(p.getUniqueId(), nowMs);
            // Emptying the queue means the next proc needs a fresh full set of hits, even once the
            // cooldown is over.
            q.clear();
            procBuff(p);
        }
    }

    private void procBuff(Player p) {
        final String base = "perks.registry.theosis:overheat.settings.";

        final int buffTicks = Math.max(20, config.perks().getInt(base + "buff_ticks", 80));

        // 'burn_ticks' es el fuego aplicado al terminar el buff
        final int burnTicks = Math.max(0, config.perks().getInt(base + "burn_ticks", 40));

        // Multipliers are floored at 1.0 and turned into MULTIPLY_SCALAR_1 amounts, which scale
        // the attribute by (1 + amount); the default 1.20 gives 0.20, and exactly 1.0 gives 0, so
        // applyTempModifier only removes and adds nothing.
        double dmgMultConfigured = Math.max(1.0, config.perks().getDouble(base + "buff_damage_mult", 1.20));
        double aspdMultConfigured = Math.max(1.0, config.perks().getDouble(base + "buff_attack_speed_mult", 1.10));

        double dmgMod = dmgMultConfigured - 1.0;
        double aspdMod = aspdMultConfigured - 1.0;

        // Sounds and particles are centred one block above the player's feet.
        Location loc = p.getLocation().add(0, 1, 0);
        World w = p.getWorld();

        // sonidos/particulas (en cuanto se activa)
        w.playSound(loc, Sound.BLOCK_BLASTFURNACE_FIRE_CRACKLE, 0.8f, 1.4f);
        w.playSound(loc, Sound.ITEM_FIRECHARGE_USE, 0.6f, 1.0f);
        w.spawnParticle(Particle.FLAME, loc, 15, 0.35, 0.25, 0.35, 0.02);
        // si smoke falla, caemos a cloud
        try {
            w.spawnParticle(Particle.SMOKE, loc, 10, 0.35, 0.25, 0.35, 0.01);
        } catch (Throwable ignored) {
            w.spawnParticle(Particle.CLOUD, loc, 8, 0.35, 0.25, 0.35, 0.01);
        }

        // aplicar buffs (multiplicativos)
        applyTempModifier(
                p,
                TheosisAttributes.GENERIC_ATTACK_DAMAGE,
                DMG_UUID,
                DMG_MOD_NAME,
                dmgMod,
                AttributeModifier.Operation.MULTIPLY_SCALAR_1
        );
        applyTempModifier(
                p,
                TheosisAttributes.GENERIC_ATTACK_SPEED,
                ASPD_UUID,
                ASPD_MOD_NAME,
                aspdMod,
                AttributeModifier.Operation.MULTIPLY_SCALAR_1
        );

        final UUID id = p.getUniqueId();

        // The expiry runs on the player's entity scheduler after buffTicks ticks and ends the buff
        // through finishBuff.
        ScheduledTask expiry = TheosisScheduler.entityLater(
                perksModule.plugin(),
                p,
                () -> finishBuff(p),
                buffTicks
        );

        // The new entry is stored before the old task is cancelled, so a second proc during an
        // active buff restarts the full duration from the latest proc; the modifiers themselves
        // were already replaced above.
        ActiveBuff previous = activeBuffs.put(id, new ActiveBuff(p, expiry, burnTicks));
        if (previous != null) {
            previous.expiry().cancel();
        }
    }

    /**
     * Returns quietly if the player lacks the attribute. Any modifier with the same UUID is always
     * removed first, so an amount of zero or less only clears it.
     */
    private void applyTempModifier(Player p, Attribute attr, UUID uuid, String name, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;

        // limpia instancia previa con el mismo UUID, por si quedó algo sin borrar
        removeModifierSafe(inst, uuid);

        // aplica solo si el nuevo amount tiene sentido
        if (amount <= 0.0) return;

        AttributeModifier mod = buildModifier(uuid, name, amount, op);
        // An IllegalArgumentException, which Bukkit raises for a modifier already present, leads
        // to one retry after another removal; any other failure is swallowed, so a proc can run
        // its effects without the buff.
        try {
            inst.addModifier(mod);
        } catch (IllegalArgumentException ignored) {
            // reintento tras limpiar otra vez
            removeModifierSafe(inst, uuid);
            try {
                inst.addModifier(mod);
            } catch (Throwable ignored2) {
                // no escalamos el error
            }
        } catch (Throwable ignored) {
            // no escalamos el error
        }
    }

    /**
     * Tries the constructor without a slot first and falls back to the HAND-slot one if that
     * throws.
     */
    private AttributeModifier buildModifier(UUID uuid, String name, double amount, AttributeModifier.Operation op) {
        // si el constructor sin slot falla, se usa el que lleva slot
        try {
            return new AttributeModifier(uuid, name, amount, op);
        } catch (Throwable ignored) {
            return new AttributeModifier(uuid, name, amount, op, EquipmentSlot.HAND);
        }
    }

    /**
     * Matches by UUID, not by name, and does nothing for a null instance or UUID. It iterates over
     * a copy so removals don't disturb the loop, and it swallows any error.
     */
    private void removeModifierSafe(AttributeInstance inst, UUID uuid) {
        if (inst == null || uuid == null) return;
        try {
            // safecopy para evitar ConcurrentModification
            for (AttributeModifier mod : new ArrayList<AttributeModifier>(inst.getModifiers())) {
                if (mod == null) continue;
                if (uuid.equals(mod.getUniqueId())) {
                    inst.removeModifier(mod);
                }
            }
        } catch (Throwable ignored) {
            // no reventamos
        }
    }

    /**
     * Removes both buff modifiers; for a player without them this changes nothing.
     */
    private void clearModifiers(Player p) {
        AttributeInstance dmg = p.getAttribute(TheosisAttributes.GENERIC_ATTACK_DAMAGE);
        removeModifierSafe(dmg, DMG_UUID);
        AttributeInstance aspd = p.getAttribute(TheosisAttributes.GENERIC_ATTACK_SPEED);
        removeModifierSafe(aspd, ASPD_UUID);
    }

    /**
     * Reached from the expiry task and from quit. The entry is removed first, so a second call
     * finds nothing and only repeats the modifier removal.
     */
    private void finishBuff(Player p) {
        ActiveBuff buff = activeBuffs.remove(p.getUniqueId());

        // siempre limpiamos modifiers (incluso si ya no está en el map por cualquier motivo)
        clearModifiers(p);

        // Without an entry there is no burn. Otherwise fire is raised to burnTicks but never
        // shortened, so 10 ticks of fire with burnTicks 40 becomes 40. On quit this applies too,
        // if a buff was active.
        if (buff == null) return;

        // asegura que el task se cancele
        buff.expiry().cancel();

        // postfire, salvo si está muerto o en agua
        if (buff.burnTicks() > 0
                && !p.isDead()
                && !p.isInWater()) {
            // sube el fuego a burnTicks si era menor
            p.setFireTicks(Math.max(p.getFireTicks(), buff.burnTicks()));
        }
    }

    /**
     * Strips modifiers with these UUIDs left on the player, for example after a shutdown where
     * removal did not run.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // por si quedó algún modifier de antes
        clearModifiers(event.getPlayer());
    }

    /**
     * Ends any buff and drops the hit history; lastProc stays, so the cooldown still holds if the
     * player reconnects.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        finishBuff(p);
        hitTimes.remove(p.getUniqueId());
    }

    /**
     * False for a null or air item or a null list; matches perk ids ignoring case and skips null
     * entries.
     */
    private boolean hasPerk(ItemStack item, String perkId) {
        if (item == null || item.getType().isAir()) return false;
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi == null || pi.perkId() == null) continue;
            if (perkId.equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    /**
     * Compares the material name as a string rather than using a Material constant.
     */
    private boolean isMace(ItemStack item) {
        return item != null && !item.getType().isAir() && item.getType().name().equals("MACE");
    }

    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Checks three sources: the config service check, the global perks.disabled_worlds list
     * matched exactly, and this perk's blacklist matched ignoring case.
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;
        List<String> wl = config.perks().getStringList("perks.registry.theosis:overheat.worlds_blacklist");
        return wl.stream().anyMatch(w -> w != null && w.equalsIgnoreCase(world));
    }

    /**
     * Unregisters, cancels every expiry and removes modifiers without any burn. The removal runs
     * directly when the current thread owns the player's region and is scheduled on the player's
     * entity scheduler otherwise. Then all three maps are cleared.
     */
    @Override
    public void close() {
        HandlerList.unregisterAll(this);
        for (ActiveBuff buff : activeBuffs.values()) {
            buff.expiry().cancel();
            Player player = buff.player();
            if (TheosisRegionOwnership.isOwned(player)) {
                clearModifiers(player);
            } else {
                TheosisScheduler.entity(perksModule.plugin(), player, () -> clearModifiers(player));
            }
        }
        activeBuffs.clear();
        hitTimes.clear();
        lastProc.clear();
    }

    /**
     * Keeps the Player so close can reach it without a lookup.
     */
    private record ActiveBuff(Player player, ScheduledTask expiry, int burnTicks) {}

}
