/*
 * Turns some creepers into melee brutes that do not explode. decorateOnSpawn tags the creeper,
 * boosts its speed, follow range and knockback resistance, and removes its explosion, while an
 * inner listener cancels any explosion prime from a tagged creeper. tick, given a timestamp, stops
 * the fuse, finds a target when needed, opens a closed wooden door in the way and strikes within
 * reach. onDamage strikes too when the creeper itself damages something. Both strike paths pass
 * the cdReady cooldown with cdMs and a line-of-sight test before doMelee, which also tells visuals
 * when attachVisuals has set them.
 */
package Draratec.theosis.variants;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import java.util.Comparator;

public final class VariantC_BruteCreeper implements VariantHandler, Listener {

    public static VariantC_BruteCreeper H;
    private static final String ID = "creeper.brute";

    private final VariantUtil u;
    private final Plugin plugin;
    /**
     * This stays null until attachVisuals is called, and doMelee checks for that before notifying
     * it.
     */
    private VariantVisuals visuals;

    public void attachVisuals(VariantVisuals v) { this.visuals = v; }

    // ===== Config =====
    private double chance = 0.10;        // 10% base
    private double meleeDamage = 6.0;    // 3 corazones
    private long   cdMs = 1500L;         // 1.5s
    private double reach = 3.55;
    private double kbH = 0.8, kbY = 0.50;// knockback

    private VariantC_BruteCreeper(VariantUtil util, Plugin plugin) {
        this.u = util; this.plugin = plugin;
        // Registering in the constructor makes the explosion-cancel listener active as soon as
        // register creates the handler, before any creeper is tagged.
        plugin.getServer().getPluginManager().registerEvents(new LocalExplodeCancel(), plugin);
    }

    public static void register(VariantRegistry reg, VariantUtil util, Plugin plugin) {
        H = new VariantC_BruteCreeper(util, plugin);
        // chance is never read from config, so the registry always gets the 0.10 default.
        reg.register(EntityType.CREEPER, H.chance, H);
    }

    @Override public String id() { return ID; }

    @Override
    public void decorateOnSpawn(LivingEntity e, CreatureSpawnEvent ev) {
        if (!(e instanceof Creeper c)) return;
        u.tagVariant(c, ID);

        // Atributos base
        u.multSpeed(c, 1.35);
        AttributeInstance fr = c.getAttribute(Attribute.GENERIC_FOLLOW_RANGE);
        // Follow range is raised to at least 32 but never lowered.
        if (fr != null) fr.setBaseValue(Math.max(fr.getBaseValue(), 32.0));
        AttributeInstance kb = c.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
        // Adds 0.4 knockback resistance, capped at 1.0: 0.0 becomes 0.4 and 0.8 becomes 1.0.
        if (kb != null) kb.setBaseValue(Math.min(1.0, kb.getBaseValue() + 0.4));

        // Kill explosión y fuse
        try { c.setExplosionRadius(0);} catch (Throwable ignored) {}
        // Like the radius call, this is wrapped on its own, so a Throwable from either call is
        // swallowed and decorateOnSpawn still finishes.
        try { c.setMaxFuseTicks(200); } catch (Throwable ignored) {}
    }

    @Override
    public void tick(LivingEntity self, long now) {
        if (!(self instanceof Creeper c)) return;

        // Nunca deja que la mecha avance
        if (c.isIgnited() || c.getFuseTicks() > 0) {
            // Clearing both the ignited flag and the fuse ticks on every tick keeps a lit creeper
            // from counting down at all.
            c.setIgnited(false);
            c.setFuseTicks(0);
        }

        LivingEntity tgt = c.getTarget();

// Si no hay target vivo en el mismo mundo, elige el jugador más cercano en radio fijo
        if (tgt == null || tgt.isDead() || !tgt.getWorld().equals(c.getWorld())) {
            // Only players within 16 blocks who are not dead and not spectating count, and the
            // smallest squared distance wins.
            Player nearest = c.getWorld().getNearbyPlayers(c.getLocation(), 16.0).stream()
                    .filter(p -> !p.isDead() && p.getGameMode() != GameMode.SPECTATOR)
                    .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(c.getLocation()))).orElse(null);
            if (nearest != null) c.setTarget(nearest);
            // Reads back what the creeper now targets instead of relying on nearest, which may be
            // null.
            tgt = c.getTarget();
        }
        if (tgt == null) return;

// Abrir puertas de madera que bloquean el paso
        tryOpenWoodenDoorBlocking(c, tgt, 1.75);

// Melee mientras esté en rango accesible
        if (c.getLocation().distanceSquared(tgt.getLocation()) <= reach * reach) {
            // cooldown
            if (u.cdReady(c, now, cdMs) && canHitThroughLoS(c, tgt)) {
                // With reach 3.55 the squared limit is about 12.6, so a target 3.5 blocks away
                // (12.25) is hit and one at 3.6 (12.96) is not.
                doMelee(c, tgt);
            }
        }
    }

    private void doMelee(Creeper c, LivingEntity le) {
        le.damage(meleeDamage, c);
        // The push is the unit direction times kbH with Y then replaced by kbY, so a target level
        // with the creeper and due east gets about (0.8, 0.5, 0) added to its current velocity.
        Vector kb = le.getLocation().toVector().subtract(c.getLocation().toVector()).normalize().multiply(kbH).setY(kbY);
        le.setVelocity(le.getVelocity().add(kb));
        le.getWorld().playSound(le.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, SoundCategory.HOSTILE, 1f, 0.7f);
        if (visuals != null) visuals.onAbility(c, ID);
    }


    @Override
    public void onDamage(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Creeper c) || !u.isVariant(c, ID)) return;

        if (e.getEntity() instanceof LivingEntity le) {
            // Wall-clock milliseconds go into the same cdReady call with cdMs that the tick path
            // uses.
            long now = System.currentTimeMillis();
            if (!u.cdReady(c, now, cdMs)) return;

            // Asegura visión real antes de pegar
            if (!canHitThroughLoS(c, le)) return;

            doMelee(c, le);
        }
    }

    /** Cancela explosiones de los Creeper variante **/
    private final class LocalExplodeCancel implements Listener {
        @EventHandler
        public void onPrime(ExplosionPrimeEvent e){
            if (e.getEntity() instanceof Creeper c && u.isVariant(c, ID)) {
                // Cancelling the prime event stops a tagged creeper from exploding even if its
                // fuse does run out.
                e.setCancelled(true);
            }
        }
    }
    private boolean canHitThroughLoS(Creeper c, LivingEntity tgt) {
        // 1) Regla principal: línea de visión “lógica” de Bukkit
        if (!c.hasLineOfSight(tgt)) return false;

        // 2) Ray-trace para confirmar visual
        Location start = c.getEyeLocation();
        Vector dir   = tgt.getEyeLocation().toVector().subtract(start.toVector());
        double dist = dir.length();
        // Eyes within 0.01 blocks of each other count as a clear hit, which also avoids
        // normalising a near-zero vector.
        if (dist <= 0.01) return true;
        dir.normalize();
        RayTraceResult rr = c.getWorld().rayTraceBlocks(start, dir, dist, FluidCollisionMode.NEVER, false);
        // If no block lies along the eye-to-eye ray, the path is clear.
        if (rr == null) return true;

        Block hit = rr.getHitBlock();
        if (hit == null) return true;

        BlockData data = hit.getBlockData();
        if (data instanceof Door d) {
            // Si es puerta y está abierta, deja pasar
            return d.isOpen();
        }
        // Cualquier otro bloque bloquea
        return false;
    }

    /** Abre SOLO puertas de madera (auto-cierra). Usa un rayo contra bloques reales. */
    private void tryOpenWoodenDoorBlocking(Creeper c, LivingEntity tgt, double reachToHandle) {
        Location start = c.getEyeLocation();
        Vector to = tgt.getLocation().toVector().subtract(c.getLocation().toVector());
        double dist = to.length();
        if (dist < 0.5) return;
        Vector dir = to.clone().normalize();

        // The ray starts at the eyes and follows the feet-to-feet direction, but it stops at 2.5
        // blocks, so only a door right ahead is found.
        RayTraceResult rt = c.getWorld().rayTraceBlocks(start, dir, Math.min(dist, 2.5), FluidCollisionMode.NEVER, false);
        if (rt == null) return;
        Block hit = rt.getHitBlock();
        if (hit == null) return;

        BlockData data = hit.getBlockData();
        if (!(data instanceof Door door)) return;

        Material type = hit.getType();
        String n = type.name();
        // This tests the name only: OAK_DOOR passes and IRON_DOOR does not, and trapdoors already
        // failed the Door check above.
        boolean isWood = n.endsWith("_DOOR") && !n.contains("IRON"); // *_DOOR salvo iron
        if (!isWood) return;

        // Si ya está abierta, no hagas nada (y NO la cierres al pasar).
        if (door.isOpen()) return;

        // la puerta debe estar cerca del creeper
        if (c.getLocation().toBlockLocation().distance(hit.getLocation()) > reachToHandle) return;

        // Abrir y cerrar en ~2s (40 ticks)
        door.setOpen(true);
        // Physics is on, so the other half of the door follows.
        hit.setBlockData(door, true);
        // The door is closed again 40 ticks later, about two seconds, but only if the block is
        // still the same type and still open, so a door someone already shut or replaced is left
        // alone.
        c.getServer().getScheduler().runTaskLater(plugin, () -> {
            Block b = hit.getWorld().getBlockAt(hit.getLocation());
            if (b.getType() != type) return; // cambió de bloque → no intervenir
            BlockData bd = b.getBlockData();
            if (bd instanceof Door d && d.isOpen()) {
                d.setOpen(false);
                b.setBlockData(d, true);
            }
        }, 40L);
    }
}
