/*
 * Reacts to Bukkit events for living entities carrying the boss flag key from BossPromotionEngine,
 * keeping the shared BossState maps in step with the world. Damage events record a last-damage
 * time. When the hitter is the boss's owner, acting directly, through a projectile or through a
 * tamed pet, they also stamp the BossInfo. Owner death, boss death and chunk unload each end in
 * service.removeActive for the boss UUID, and owner death and unload also remove the entity.
 * Teleports are held within 48 blocks of an online owner in the same world, and are redirected or
 * cancelled when the landing is a big drop or an unsafe spot.
 */
package Draratec.theosis.boss;

import Draratec.theosis.model.Rarity;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Listener que controla el ciclo de vida visual/funcional de los bosses:
 * - Limita teleports del jefe.
 * - Colorea drops con el color de la rareza.
 * - Limpia estado al morir el jefe.
 * - Borra jefes cuando su owner muere.
 * - Borra jefes cuyos chunks se descargan.
 */
public final class BossLifecycleListener implements Listener {

    /**
     * Compared as a squared distance: 48*48 = 2304, so a destination 50 blocks from the owner
     * (2500) is cancelled.
     */
    private static final int MAX_TELEPORT_FROM_OWNER = 48; // bloques
    /**
     * A teleport ending more than 3 blocks below its start counts as a big drop: a dY of -4
     * triggers it, while -3 does not.
     */
    private static final int MAX_TP_DOWN_DELTA = 3;        // bloques

    private final BossService service;
    private final BossState state;
    private final BossPromotionEngine promotion;

    public BossLifecycleListener(BossService service, BossState state, BossPromotionEngine promotion) {
        this.service = service;
        this.state = state;
        this.promotion = promotion;
    }

    /* ===================== Registrar daño y lastHitByOwner ===================== */
    @EventHandler(ignoreCancelled = true)
    public void onBossDamaged(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        if (!le.getPersistentDataContainer().has(promotion.bossFlagKey(), PersistentDataType.BYTE)) return;

        // Recorded before the BossInfo lookup, so a flagged entity with no tracked info still gets
        // a damage timestamp.
        state.lastDamageMs.put(le.getUniqueId(), System.currentTimeMillis());

        BossInfo bi = state.bosses.get(le.getUniqueId());
        if (bi == null) return;

        Player damager = null;

        // Resolves the responsible player: a direct player hit, the shooter of a projectile, or
        // the owner of a tamed animal. Any other damager leaves it null.
        if (e.getDamager() instanceof Player p) {
            damager = p;
        } else if (e.getDamager() instanceof Projectile proj
                && proj.getShooter() instanceof Player p) {
            damager = p;
        } else if (e.getDamager() instanceof Tameable t
                && t.getOwner() instanceof Player p) {
            damager = p;
        }

        // Only the boss's own owner refreshes lastHitByOwnerAt, and hits by other players are
        // ignored here.
        if (damager != null && damager.getUniqueId().equals(bi.ownerId())) {
            bi.lastHitByOwnerAt(System.currentTimeMillis());
        }
    }

    /* ===================== Si muere el jugador propietario → despawnea sus bosses ===================== */
    @EventHandler(ignoreCancelled = true)
    public void onOwnerDeath(PlayerDeathEvent e) {
        Player dead = e.getEntity();
        UUID deadId = dead.getUniqueId();

        // Iterates over a copy of the keys because removeActive may take entries out of
        // state.bosses while the loop runs.
        for (UUID bossId : new ArrayList<>(state.bosses.keySet())) {
            BossInfo bi = state.bosses.get(bossId);
            if (bi == null) continue;
            if (!deadId.equals(bi.ownerId())) continue;

            // When the boss is not loaded, getEntity finds nothing to remove, but the tracked
            // state is still cleared below.
            Entity ent = Bukkit.getEntity(bossId);
            if (ent instanceof LivingEntity le) {
                le.remove();
            }
            service.removeActive(bossId);
        }
    }

    /* ===================== Control de teleports peligrosos/lejanos ===================== */
    @EventHandler(ignoreCancelled = true)
    public void onBossTeleport(EntityTeleportEvent e) {
        if (!(e.getEntity() instanceof LivingEntity le)) return;
        if (!le.getPersistentDataContainer().has(promotion.bossFlagKey(), PersistentDataType.BYTE)) return;

        BossInfo bi = state.bosses.get(le.getUniqueId());
        if (bi == null) return;

        Player owner = Bukkit.getPlayer(bi.ownerId());
        // With the owner offline or in another world there is no reference point, so the teleport
        // goes ahead unchanged.
        if (owner == null || !owner.isOnline()) return;
        if (!owner.getWorld().equals(le.getWorld())) return;

        Location from = e.getFrom();
        Location to = e.getTo();
        if (to == null) return;

        // Distance is measured from the destination to the owner, not from the boss's starting
        // point.
        double after = to.distanceSquared(owner.getLocation());
        if (after > MAX_TELEPORT_FROM_OWNER * MAX_TELEPORT_FROM_OWNER) {
            e.setCancelled(true);
            return;
        }

        double dY = to.getY() - from.getY();
        boolean bigDown = dY < -MAX_TP_DOWN_DELTA;
        // Passed a clone so that nothing isSafeStand does to its argument can alter the event's
        // destination.
        boolean safeSpot = BossSafetyUtil.isSafeStand(to.clone());
        if (bigDown || !safeSpot) {
            // The first choice is a spot near the owner, checked again with isSafeStand before it
            // replaces the destination.
            Location alt = service.safeNearOwner(owner, 2, 8);
            if (alt != null && BossSafetyUtil.isSafeStand(alt.clone())) {
                e.setTo(alt);
            } else {
                // Otherwise the teleport is cancelled. If a last safe ground location is stored
                // for this boss, the boss is moved there by a task scheduled with runTask rather
                // than from inside the event handler.
                e.setCancelled(true);
                Location last = state.lastSafeGround.get(le.getUniqueId());
                if (last != null) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            le.teleport(last, PlayerTeleportEvent.TeleportCause.PLUGIN);
                        }
                    }.runTask(service.plugin());
                }
            }
        }
    }

    /* ===================== Color por rareza + limpieza al morir ===================== */
    @EventHandler(ignoreCancelled = true)
    public void onBossDeath(EntityDeathEvent e) {
        LivingEntity le = e.getEntity();
        if (!le.getPersistentDataContainer().has(promotion.bossFlagKey(), PersistentDataType.BYTE)) return;

        String rStr = le.getPersistentDataContainer().get(promotion.bossRarityKey(), PersistentDataType.STRING);
        Rarity rarity;
        // A missing or unrecognised rarity string falls back to COMMON, so a bad stored value
        // cannot stop the drop colouring or the cleanup.
        try { rarity = rStr != null ? Rarity.valueOf(rStr) : Rarity.COMMON; } catch (Throwable ex) { rarity = Rarity.COMMON; }

        // This is a switch expression over the enum, so adding a Rarity constant requires a new
        // case here.
        ChatColor c = switch (rarity) {
            case COMMON -> ChatColor.GRAY;
            case UNCOMMON -> ChatColor.GREEN;
            case RARE -> ChatColor.BLUE;
            case EPIC -> ChatColor.DARK_PURPLE;
            case MYTHIC -> ChatColor.GOLD;
        };
        for (ItemStack drop : e.getDrops()) {
            if (drop == null) continue;
            ItemMeta meta = drop.getItemMeta();
            // Only drops with a custom display name are recoloured, and others keep their default
            // name.
            if (meta == null || !meta.hasDisplayName()) continue;
            // Existing colour codes are stripped first, so the rarity colour replaces the old
            // colour instead of stacking on it.
            String baseName = ChatColor.stripColor(meta.getDisplayName());
            meta.setDisplayName(c + baseName);
            drop.setItemMeta(meta);
        }

        // Only the tracking is cleared here, because the entity is already dying.
        service.removeActive(le.getUniqueId());
    }

    /* ===================== Despawn seguro al descargarse chunks ===================== */
    @EventHandler(ignoreCancelled = true)
    public void onChunkUnload(EntitiesUnloadEvent e) {
        // Any flagged living entity in the unloading set is removed, whether or not it appears in
        // state.bosses.
        for (Entity ent : e.getEntities()) {
            if (!(ent instanceof LivingEntity le)) continue;
            if (!le.getPersistentDataContainer().has(promotion.bossFlagKey(), PersistentDataType.BYTE)) continue;

            // The entity is removed and its tracked state is cleared.
            le.remove();
            service.removeActive(le.getUniqueId());
        }
    }
}
