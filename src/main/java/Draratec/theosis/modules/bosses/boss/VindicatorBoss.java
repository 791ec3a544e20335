/*
 * Equips the vindicator boss with an enchanted netherite axe on spawn and gives it a periodic
 * whirlwind spin, projectile reactions and bleeding hits. tick starts a spin by adding the boss
 * UUID to the whirling set and calling whirlStep, which reschedules itself every 4 ticks until it
 * or onDeath removes the UUID. While the UUID is present, tick starts no new spin, and
 * onIncomingDamage fires back at the shooter instead of blinking behind them. Damage the boss
 * deals to a player puts their shield on cooldown and starts a four-pulse bleed.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class VindicatorBoss implements BossBehavior {

    /**
     * Holds the UUIDs of bosses in mid-spin. A single concurrent set is shared by every boss
     * ticked through this instance.
     */
    private final Set<UUID> whirling = ConcurrentHashMap.newKeySet();

    @Override
    public String id() {
        return "VINDICATOR";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        context.setScale(boss, context.config().bosses().getDouble("bosses.kits.vindicator.scale", 1.25));
        EntityEquipment eq = boss.getEquipment();
        if (eq == null) return;

        ItemStack axe = new ItemStack(Material.NETHERITE_AXE);
        // Sharpness follows the rarity ordinal with a floor of 2: ordinal 0 gives 2, and ordinal 3
        // gives 4.
        context.enchant(axe, Enchantment.SHARPNESS, Math.max(2, rarity.ordinal() + 1));
        context.enchant(axe, Enchantment.UNBREAKING, 3);
        eq.setItemInMainHand(axe);
        context.noDrops(eq);
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // When the mob's target is not a player, this falls back to the first player within 26
        // blocks. If there is none, no spin starts.
        Player player = target instanceof Player p ? p : context.nearbyPlayers(boss, 26).stream().findFirst().orElse(null);
        if (player == null) return;

        if (whirling.contains(boss.getUniqueId())) return;

        long cd = context.config().bosses().getLong("bosses.kits.vindicator.whirlwind_cooldown_ms", 9500);
        if (!cooldowns.ready("vindicator_whirl", now, cd)) return;

        whirling.add(boss.getUniqueId());
        // Nine steps of 80 degrees each turn the boss 720 degrees. The fresh hit set is shared by
        // every step of this one spin.
        whirlStep(context, boss, 9, new HashSet<>(), rarity);
    }

    @Override
    public void onIncomingDamage(BossContext context, LivingEntity boss, EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Projectile projectile)) return;
        if (!(projectile.getShooter() instanceof Player shooter) || !context.canAffect(shooter)) return;

        // While spinning, projectiles are deflected back at the shooter
        if (whirling.contains(boss.getUniqueId())) {
            event.setCancelled(true);
            projectile.remove();
            context.shootArrows(boss, shooter, 1, 1.85, 0.01);
            boss.getWorld().playSound(boss.getLocation(), Sound.ITEM_SHIELD_BLOCK, SoundCategory.HOSTILE, 0.8f, 1.35f);
            return;
        }

        double minDist = context.config().bosses().getDouble("bosses.kits.vindicator.blink_min_distance", 10.0);
        // Within the minimum distance (default 10, compared squared), the projectile is left to
        // hit normally.
        if (boss.getLocation().distanceSquared(shooter.getLocation()) <= minDist * minDist) return;

        Vector look = shooter.getLocation().getDirection().setY(0);
        // A shooter looking straight up or down has no horizontal facing. In that case the
        // shooter-to-boss direction is used, which places the boss on the far side of the shooter
        // from where it stood.
        if (look.lengthSquared() < 0.0001) {
            look = boss.getLocation().toVector().subtract(shooter.getLocation().toVector()).setY(0);
        }
        if (look.lengthSquared() < 0.0001) return;
        look.normalize();

        Location behind = shooter.getLocation().clone().subtract(look.multiply(1.8));
        behind.setY(shooter.getLocation().getY());
        // Both checks come before the cancel, so an unsafe or barrier-covered spot lets the
        // projectile land as usual.
        if (!BossUtil.isSafeStand(behind)) return;
        if (context.isInsideArcaneBarrier(behind)) return;

        event.setCancelled(true);
        projectile.remove();
        Location from = boss.getLocation().clone();
        TheosisTeleport.teleport(boss, behind);
        if (boss instanceof Mob mob) mob.setTarget(shooter);
        boss.getWorld().spawnParticle(org.bukkit.Particle.LARGE_SMOKE, from.add(0, 1, 0), 22, 0.5, 0.6, 0.5, 0.03);
        boss.getWorld().spawnParticle(org.bukkit.Particle.LARGE_SMOKE, behind.clone().add(0, 1, 0), 22, 0.5, 0.6, 0.5, 0.03);
        boss.getWorld().playSound(behind, Sound.ENTITY_ENDERMAN_TELEPORT, SoundCategory.HOSTILE, 0.85f, 1.25f);
        double blinkDamage = context.config().bosses().getDouble("bosses.kits.vindicator.blink_damage", 5.0);
        shooter.damage(blinkDamage, boss);
    }

    @Override
    public void onOutgoingDamage(BossContext context, LivingEntity boss, LivingEntity victim, EntityDamageByEntityEvent event) {
        if (!(victim instanceof Player player)) return;
        int shieldCd = context.config().bosses().getInt("bosses.kits.vindicator.shield_cooldown_ticks", 160);
        // The floor of 20 ticks applies to the configured value. The default of 160 ticks is 8
        // seconds.
        player.setCooldown(Material.SHIELD, Math.max(20, shieldCd));
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BREAK, SoundCategory.PLAYERS, 0.9f, 0.75f);
        spawnBlood(player.getLocation());
        // Each hit starts its own chain, so repeated hits run overlapping bleeds.
        bleed(context, player, 4);
    }

    private void whirlStep(BossContext context, LivingEntity boss, int remaining, Set<UUID> hit, Rarity rarity) {
        // A call with remaining 0, or with a dead or invalid boss, clears the whirling flag.
        // Starting from 9, that happens 36 ticks after the spin begins.
        if (!boss.isValid() || boss.isDead() || remaining <= 0) {
            whirling.remove(boss.getUniqueId());
            return;
        }
        Location loc = boss.getLocation();
        loc.setYaw(loc.getYaw() + 80f);
        TheosisTeleport.teleport(boss, loc);
        boss.getWorld().spawnParticle(org.bukkit.Particle.SWEEP_ATTACK, loc.clone().add(0, 1, 0), 7, 1.25, 0.25, 1.25, 0.01);
        boss.getWorld().spawnParticle(org.bukkit.Particle.DUST, loc.clone().add(0, 0.8, 0), 12, 1.0, 0.35, 1.0, new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(150, 0, 0), 1.2f));

        // Each player is hit at most once per whirlwind
        for (Player player : context.nearbyPlayers(boss, 3.3)) {
            if (!hit.add(player.getUniqueId())) continue;
            // Damage is base 5.0 plus 0.35 per rarity ordinal, so ordinal 2 deals 5.7.
            double dmg = context.config().bosses().getDouble("bosses.kits.vindicator.whirlwind_damage", 5.0) + (rarity.ordinal() * 0.35);
            player.damage(dmg, boss);
            Vector kb = player.getLocation().toVector().subtract(boss.getLocation().toVector()).setY(0);
            // A player standing exactly at the boss gets no horizontal push, only the 0.32 lift.
            if (kb.lengthSquared() > 0.0001) kb.normalize().multiply(0.9);
            kb.setY(0.32);
            player.setVelocity(player.getVelocity().add(kb));
        }

        context.runLater(boss, () -> whirlStep(context, boss, remaining - 1, hit, rarity), 4L);
    }

    @Override
    public void onDeath(BossContext context, LivingEntity boss) {
        whirling.remove(boss.getUniqueId());
    }

    private void bleed(BossContext context, Player player, int ticksLeft) {
        // Starting from 4, damage lands at 4, 3, 2 and 1, one pulse per 20 ticks, and stops at 0.
        // The chain also ends once the player is dead, invalid or no longer affectable.
        if (ticksLeft <= 0 || !player.isValid() || player.isDead() || !context.canAffect(player)) return;
        double dmg = context.config().bosses().getDouble("bosses.kits.vindicator.bleed_damage", 0.75);
        // This damage is dealt without a source entity, unlike the whirl and blink damage.
        player.damage(dmg);
        spawnBlood(player.getLocation());
        context.runLater(player, () -> bleed(context, player, ticksLeft - 1), 20L);
    }

    private void spawnBlood(Location loc) {
        if (loc.getWorld() == null) return;
        loc.getWorld().spawnParticle(
                org.bukkit.Particle.DUST,
                loc.clone().add(0, 1, 0),
                10, 0.35, 0.55, 0.35,
                new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(145, 0, 0), 1.0f)
        );
    }
}
