/*
 * Zombified piglin boss behavior. On spawn the boss is scaled up and given gold or netherite armor
 * and a sharpened axe, chosen by rarity. Each tick it emits crit particles and raises a frenzy
 * stage as its health drops, and whenever the horde cooldown is ready it launches baby piglin
 * minions at a player. Every 5 ticks watchFanatic checks each minion, which explodes near its
 * target, after 40 checks, or once the target is gone. The boss's hits on players wearing any
 * non-gold armor are multiplied and slow the victim.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.Set;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.TheosisAttributes;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class ZombifiedPiglinBoss implements BossBehavior {
    /**
     * Prefix of the scoreboard tag that keeps the frenzy stage on the entity between ticks, for
     * example "theosis_piglin_frenzy:3". updateFrenzy writes it and frenzyStage reads it.
     */
    private static final String FRENZY_PREFIX = "theosis_piglin_frenzy:";

    @Override
    public String id() {
        return "ZOMBIFIED_PIGLIN";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        context.setScale(boss, context.config().bosses().getDouble("bosses.kits.zombified_piglin.scale", 1.35D));
        EntityEquipment eq = boss.getEquipment();
        if (eq == null) {
            return;
        }
        // Relies on Rarity declaration order: EPIC and every constant declared after it get a
        // netherite helmet, chestplate and axe.
        boolean highTier = rarity.ordinal() >= Rarity.EPIC.ordinal();
        eq.setHelmet(new ItemStack(highTier ? Material.NETHERITE_HELMET : Material.GOLDEN_HELMET));
        eq.setChestplate(new ItemStack(highTier ? Material.NETHERITE_CHESTPLATE : Material.GOLDEN_CHESTPLATE));
        eq.setLeggings(new ItemStack(Material.GOLDEN_LEGGINGS));
        eq.setBoots(new ItemStack(Material.GOLDEN_BOOTS));

        ItemStack axe = new ItemStack(highTier ? Material.NETHERITE_AXE : Material.GOLDEN_AXE);
        // Sharpness level equals the rarity ordinal, floored at 1 so the first rarity (ordinal 0)
        // still gets level 1.
        context.enchant(axe, Enchantment.SHARPNESS, Math.max(1, rarity.ordinal()));
        eq.setItemInMainHand(axe);
        context.noDrops(eq);
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // A player target is used directly. Otherwise the first player within 30 blocks is used,
        // and null means no horde this tick.
        Player player = target instanceof Player p ? p : context.nearbyPlayers(boss, 30.0D).stream().findFirst().orElse(null);
        boss.getWorld().spawnParticle(Particle.CRIT, boss.getLocation().add(0, 1.1D, 0), 6, 0.45D, 0.6D, 0.45D, 0.02D);
        // Runs before the player check, so frenzy still advances when no player is nearby.
        updateFrenzy(context, boss);
        if (player == null) {
            return;
        }

        long cooldown = context.config().bosses().getLong("bosses.kits.zombified_piglin.horde_cooldown_ms", 14_000L);
        if (!cooldowns.ready("piglin_horde", now, cooldown)) {
            return;
        }

        // The configured count is clamped to 2..6, so a value of 10 spawns 6 minions and 0 spawns
        // 2.
        int count = Math.max(2, Math.min(6, context.config().bosses().getInt("bosses.kits.zombified_piglin.horde_count", 4)));
        for (int i = 0; i < count; i++) {
            Location at = boss.getLocation().clone().add(
                    context.random().nextDouble(-1.8D, 1.8D),
                    0.2D,
                    context.random().nextDouble(-1.8D, 1.8D)
            );
            LivingEntity fanatic = context.spawnMinion(boss, EntityType.ZOMBIFIED_PIGLIN, at, player, "piglin_fanatic");
            if (fanatic == null) {
                continue;
            }
            if (fanatic instanceof Ageable ageable) {
                ageable.setBaby();
            }
            fanatic.addPotionEffect(BossUtil.effect(PotionEffectType.SPEED, 20 * 20, 1));
            // Horizontal direction from the spawn point to the player. It is normalized to 0.75
            // only when it is not near zero, which avoids normalizing a zero vector for a minion
            // spawned on top of the player, and it always gets a fixed 0.24 upward hop.
            Vector rush = player.getLocation().toVector().subtract(at.toVector()).setY(0);
            if (rush.lengthSquared() > 0.0001D) {
                rush.normalize().multiply(0.75D);
            }
            rush.setY(0.24D);
            fanatic.setVelocity(rush);
            // Starts a 40-check watch with checks 5 ticks apart, so a minion lasts about 200 ticks
            // before detonating on its own.
            context.runLater(fanatic, () -> watchFanatic(context, fanatic, player, 40), 5L);
        }

        boss.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, boss.getLocation().add(0, 1.4D, 0), 28, 0.9D, 0.7D, 0.9D, 0.02D);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, SoundCategory.HOSTILE, 1.1F, 0.7F);
    }

    @Override
    public void onOutgoingDamage(BossContext context, LivingEntity boss, LivingEntity victim, EntityDamageByEntityEvent event) {
        // Only players with at least one non-air armor piece that is not golden are affected, so
        // unarmored players pass.
        if (!(victim instanceof Player player) || !wearsNonGoldArmor(player)) {
            return;
        }

        // The multiplier is floored at 1.0, so config cannot lower the damage. With the default of
        // 2.0, a 6-damage hit becomes 12.
        double multiplier = Math.max(1.0D, context.config().bosses().getDouble("bosses.kits.zombified_piglin.non_gold_damage_multiplier", 2.0D));
        event.setDamage(event.getDamage() * multiplier);
        player.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, 3 * 20, 1));
        player.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, player.getLocation().add(0, 1.0D, 0), 12, 0.35D, 0.5D, 0.35D, 0.02D);
    }

    private void updateFrenzy(BossContext context, LivingEntity boss) {
        // Stage counts tenths of missing health, clamped to 0..9. For example, at 63% health (1 -
        // 0.63) * 10 = 3.7, which floors to stage 3.
        int desired = Math.max(0, Math.min(9, (int) Math.floor((1.0D - context.healthFraction(boss)) * 10.0D)));
        int current = frenzyStage(boss.getScoreboardTags());
        // Stages only rise, so healing never lowers the stored stage or undoes earlier attribute
        // boosts.
        if (desired <= current) {
            return;
        }

        int delta = desired - current;
        double step = context.config().bosses().getDouble("bosses.kits.zombified_piglin.frenzy_per_stage", 0.07D);
        // Compounds the boost over every stage skipped since the last update. Going from stage 1
        // to stage 4 with step 0.07 gives 1.07^3 ≈ 1.225. A negative step counts as 0.
        double multiplier = Math.pow(1.0D + Math.max(0.0D, step), delta);
        AttributeInstance speed = boss.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED);
        if (speed != null) {
            // Movement speed is capped at 0.65 and attack speed at 8.0, however many stages stack.
            speed.setBaseValue(Math.min(0.65D, speed.getBaseValue() * multiplier));
        }
        AttributeInstance attackSpeed = boss.getAttribute(TheosisAttributes.GENERIC_ATTACK_SPEED);
        if (attackSpeed != null) {
            attackSpeed.setBaseValue(Math.min(8.0D, attackSpeed.getBaseValue() * multiplier));
        }

        // Matching tags are copied into a list first, so they are not removed from the tag set
        // while it is being streamed.
        boss.getScoreboardTags().stream()
                .filter(tag -> tag.startsWith(FRENZY_PREFIX))
                .toList()
                .forEach(boss::removeScoreboardTag);
        boss.addScoreboardTag(FRENZY_PREFIX + desired);
        boss.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, boss.getLocation().add(0, 1.3D, 0), 18 + desired * 2, 0.6D, 0.7D, 0.6D, 0.02D);
    }

    /**
     * Returns the stage from the first tag with the prefix, or 0 when no such tag exists or its
     * suffix is not an integer.
     */
    private int frenzyStage(Set<String> tags) {
        for (String tag : tags) {
            if (!tag.startsWith(FRENZY_PREFIX)) {
                continue;
            }
            try {
                return Integer.parseInt(tag.substring(FRENZY_PREFIX.length()));
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    private boolean wearsNonGoldArmor(Player player) {
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // Checks the enum name, so any type without the "GOLDEN_" prefix counts as non-gold,
            // for example DIAMOND_HELMET, TURTLE_HELMET or ELYTRA.
            if (!item.getType().name().startsWith("GOLDEN_")) {
                return true;
            }
        }
        return false;
    }

    private void watchFanatic(BossContext context, LivingEntity fanatic, Player target, int remaining) {
        if (!fanatic.isValid() || fanatic.isDead()) {
            return;
        }
        // 3.24 is 1.8 squared, so a fanatic detonates within 1.8 blocks of its target. It also
        // detonates when its checks run out or when the target is dead or invalid. A dead fanatic
        // simply stops being checked.
        if (remaining <= 0 || !target.isValid() || target.isDead() || fanatic.getLocation().distanceSquared(target.getLocation()) <= 3.24D) {
            detonate(context, fanatic);
            return;
        }
        // Retargets on each check only while canAffect allows the target; otherwise the minion
        // keeps whatever target its AI has.
        if (fanatic instanceof Mob mob && context.canAffect(target)) {
            mob.setTarget(target);
        }
        context.runLater(fanatic, () -> watchFanatic(context, fanatic, target, remaining - 1), 5L);
    }

    private void detonate(BossContext context, LivingEntity fanatic) {
        Location at = fanatic.getLocation().clone();
        at.getWorld().spawnParticle(Particle.EXPLOSION, at.add(0, 0.6D, 0), 2, 0.45D, 0.35D, 0.45D, 0.02D);
        at.getWorld().playSound(at, Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.HOSTILE, 0.7F, 1.15F);
        double damage = context.config().bosses().getDouble("bosses.kits.zombified_piglin.fanatic_damage", 4.0D);
        // Every player within 2.8 blocks takes the configured damage, credited to the fanatic.
        // Each also gets a push of 0.75 horizontally away from it plus 0.55 upward, added to the
        // player's current velocity.
        for (Player player : context.nearbyPlayers(fanatic, 2.8D)) {
            player.damage(damage, fanatic);
            Vector push = player.getLocation().toVector().subtract(fanatic.getLocation().toVector()).setY(0);
            if (push.lengthSquared() > 0.0001D) {
                push.normalize().multiply(0.75D);
            }
            push.setY(0.55D);
            player.setVelocity(player.getVelocity().add(push));
        }
        // Removed outright rather than killed, since the explosion is the fanatic's end.
        fanatic.remove();
    }
}
