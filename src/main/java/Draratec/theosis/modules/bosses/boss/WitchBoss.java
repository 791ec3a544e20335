/*
 * Runs a witch boss: on spawn it scales the boss's base max health, and on each tick it picks a
 * focus player and fires cooldown-gated abilities: a rabbit curse, phase-two lightning, an area
 * hex, a delayed ritual burst at the player's feet, a blink away at close range and
 * self-regeneration at low health. The rabbit curse makes the player invisible, hides them from
 * other players and their own armor from themselves, and has an inert rabbit follow them each
 * tick. Curses live in a map keyed by player UUID and are marked with a scoreboard tag. If the tag
 * outlives its map entry, repairStaleRabbitCurse undoes it. Every curse ends through
 * RabbitCurse.finish, which restores the player's earlier invisibility and visibility.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.theosis.core.Rarity;
import draratec.theosis.modules.bosses.BossUtil;
import draratec.theosis.util.ScheduledTask;
import draratec.theosis.util.TheosisAttributes;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.TheosisTeleport;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class WitchBoss implements BossBehavior {
    /**
     * Marks a cursed player. A running curse ends as soon as this tag is gone, and a tag with no
     * tracked curse is treated as stale and removed.
     */
    public static final String RABBIT_CURSE_TAG = "theosis_witch_rabbit_curse";

    /**
     * Entries are added only in curseAsRabbit and removed only by RabbitCurse.finish, which uses
     * the two-argument remove so that only the finishing curse's own entry is dropped.
     */
    private final Map<UUID, RabbitCurse> activeRabbitCurses = new ConcurrentHashMap<>();

    @Override
    public String id() {
        return "WITCH";
    }

    @Override
    public void onSpawn(BossContext context, LivingEntity boss, Player owner, Rarity rarity) {
        AttributeInstance health = boss.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        if (health == null) {
            return;
        }

        double multiplier = clamp(context.config().bosses().getDouble("bosses.kits.witch.health_multiplier", 0.85), 0.1, 4.0);
        // Multiplier is clamped to 0.1–4.0, the result floored at 30 and capped at 1024; e.g. base
        // 40 × 0.85 = 34, but base 20 × 0.85 = 17 becomes 30.
        double value = Math.max(30.0D, health.getBaseValue() * multiplier);
        health.setBaseValue(Math.min(1024.0D, value));
    }

    @Override
    public void tick(BossContext context, LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        // Uses the attack target if it is a player, else the first player returned within 28
        // blocks; with none, or a creative or spectator focus, the whole tick is skipped.
        Player focus = target instanceof Player player ? player : context.nearbyPlayers(boss, 28.0D).stream().findFirst().orElse(null);
        if (focus == null || focus.getGameMode() == GameMode.CREATIVE || focus.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        mob.setTarget(focus);

        long rabbitCurseCooldown = context.config().bosses().getLong("bosses.kits.witch.rabbit_curse_cooldown_ms", 14000L);
        // Runs before the cursed check so a leftover tag with no tracked curse is cleared and does
        // not hold back a new curse.
        repairStaleRabbitCurse(context, focus);
        // 484 is 22 squared, so the curse reaches players within 22 blocks who are not already
        // cursed.
        if (!isRabbitCursed(focus) && focus.getLocation().distanceSquared(boss.getLocation()) <= 484.0D && cooldowns.ready("wi_rabbit", now, rabbitCurseCooldown)) {
            curseAsRabbit(context, boss, focus);
        }

        if (context.secondPhase(boss)) {
            long lightningCd = context.config().bosses().getLong("bosses.kits.witch.phase2_lightning_cooldown_ms", 7500L);
            // 784 is 28 squared. Damage grows by 0.5 per rarity ordinal, e.g. default 5.0 at
            // ordinal 2 gives 6.0.
            if (focus.getLocation().distanceSquared(boss.getLocation()) <= 784.0D && cooldowns.ready("wi_lightning", now, lightningCd)) {
                boss.getWorld().strikeLightningEffect(focus.getLocation());
                double damage = context.config().bosses().getDouble("bosses.kits.witch.phase2_lightning_damage", 5.0D) + rarity.ordinal() * 0.5D;
                focus.damage(damage, boss);
                focus.addPotionEffect(BossUtil.effect(PotionEffectType.DARKNESS, 35, 0));
                boss.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, focus.getLocation().add(0, 1, 0), 30, 0.6D, 0.8D, 0.6D, 0.08D);
            }
        }

        long hexCooldown = context.config().bosses().getLong("bosses.kits.witch.hex_cooldown_ms", 11000L);
        // Cooldown shrinks by 650 ms per rarity ordinal with a 4500 ms floor; e.g. ordinal 3 gives
        // 11000 − 1950 = 9050 ms.
        if (cooldowns.ready("wi_hex", now, Math.max(4500, hexCooldown - rarity.ordinal() * 650L))) {
            for (Player nearby : context.nearbyPlayers(boss, 10.0D)) {
                nearby.addPotionEffect(BossUtil.effect(PotionEffectType.WEAKNESS, 100, 0));
                nearby.addPotionEffect(BossUtil.effect(PotionEffectType.SLOWNESS, 60, 0));
                // Blindness is added only from RARE upward, by enum order.
                if (rarity.ordinal() >= Rarity.RARE.ordinal()) {
                    nearby.addPotionEffect(BossUtil.effect(PotionEffectType.BLINDNESS, 30, 0));
                }
            }
            boss.getWorld().spawnParticle(Particle.WITCH, boss.getLocation().add(0, 1, 0), 36, 0.8D, 0.6D, 0.8D, 0.02D);
            boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_WITCH_CELEBRATE, SoundCategory.HOSTILE, 0.9F, 0.65F);
        }

        long ritualCooldown = context.config().bosses().getLong("bosses.kits.witch.ritual_cooldown_ms", 9000L);
        // 576 is 24 squared. The mark is a copy of the player's position, so the burst 24 ticks
        // later hits that spot even if the player has moved away.
        if (focus.getLocation().distanceSquared(boss.getLocation()) <= 576.0D && cooldowns.ready("wi_ritual", now, ritualCooldown)) {
            Location mark = focus.getLocation().clone();
            boss.getWorld().spawnParticle(Particle.WITCH, mark.clone().add(0, 0.2D, 0), 55, 1.5D, 0.08D, 1.5D, 0.01D);
            boss.getWorld().playSound(mark, Sound.BLOCK_BREWING_STAND_BREW, SoundCategory.HOSTILE, 1.0F, 0.55F);
            context.runLater(mark, () -> burstRitual(context, boss, mark, rarity), 24L);
        }

        // 20.25 is 4.5 squared; the blink cooldown is a fixed 6500 ms, not read from config.
        if (focus.getLocation().distanceSquared(boss.getLocation()) <= 20.25D && cooldowns.ready("wi_blink", now, 6500L)) {
            context.teleportAway(boss, focus, 5, 9);
        }

        AttributeInstance healthAttribute = boss.getAttribute(TheosisAttributes.GENERIC_MAX_HEALTH);
        double healThreshold = clamp(context.config().bosses().getDouble("bosses.kits.witch.heal_threshold", 0.30D), 0.0D, 1.0D);
        long healCooldownMs = Math.max(1000L, context.config().bosses().getLong("bosses.kits.witch.heal_cooldown_ms", 24000L));
        int healDurationTicks = Math.max(0, context.config().bosses().getInt("bosses.kits.witch.heal_duration_ticks", 80));
        int healAmplifier = Math.max(0, Math.min(4, context.config().bosses().getInt("bosses.kits.witch.heal_amplifier", 0)));
        // Heals only with a positive max health (which also keeps the division defined), a
        // non-zero duration, and a health fraction at or below the threshold; e.g. 12 of 40 is
        // 0.30 and triggers at the default. A duration of 0 in config turns the heal off.
        if (healthAttribute != null && healthAttribute.getValue() > 0.0D && healDurationTicks > 0
                && boss.getHealth() / healthAttribute.getValue() <= healThreshold && cooldowns.ready("wi_heal", now, healCooldownMs)) {
            boss.addPotionEffect(BossUtil.effect(PotionEffectType.REGENERATION, healDurationTicks, healAmplifier));
            boss.getWorld().spawnParticle(Particle.HEART, boss.getLocation().add(0, 1.2D, 0), 6, 0.3D, 0.3D, 0.3D, 0.01D);
        }
    }

    private void curseAsRabbit(BossContext context, LivingEntity boss, Player player) {
        // Curse length in ticks, at least 20.
        int durationTicks = Math.max(20, context.config().bosses().getInt("bosses.kits.witch.rabbit_curse_ticks", 80));
        // Captured before the curse overwrites it, so finish can give back what remains of it.
        PotionEffect previousInvisibility = player.getPotionEffect(PotionEffectType.INVISIBILITY);

        player.addScoreboardTag(RABBIT_CURSE_TAG);
        // Five ticks longer than the curse so it does not lapse before run ends the curse. The
        // ambient, hidden-particle, hidden-icon form is what isRabbitCurseInvisibility later
        // recognises.
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, durationTicks + 5, 0, true, false, false));
        // Stuck arrows would still render on an invisible player, so they are cleared here and
        // again each tick.
        player.setArrowsInBody(0);
        hideEquipmentForSelf(player);

        // The consumer sets the rabbit up before it is added to the world. With no AI or gravity,
        // it only moves when run teleports it onto the player.
        Rabbit rabbit = player.getWorld().spawn(player.getLocation(), Rabbit.class, spawned -> {
            spawned.setRabbitType(Rabbit.Type.BLACK);
            spawned.setAI(false);
            spawned.setGravity(false);
            spawned.setInvulnerable(true);
            spawned.setCollidable(false);
            spawned.setSilent(true);
            spawned.setPersistent(false);
            spawned.setRemoveWhenFarAway(true);
        });

        boss.getWorld().spawnParticle(Particle.WITCH, player.getLocation().add(0, 1, 0), 55, 0.7D, 0.9D, 0.7D, 0.05D);
        boss.getWorld().playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, SoundCategory.HOSTILE, 1.0F, 0.75F);
        RabbitCurse curse = new RabbitCurse(context, player, rabbit, previousInvisibility, durationTicks);
        // Registered before start so the first run and any clear call can find the curse.
        activeRabbitCurses.put(player.getUniqueId(), curse);
        curse.start();
    }

    public boolean isRabbitCursed(Player player) {
        if (player == null) {
            return false;
        }
        RabbitCurse curse = activeRabbitCurses.get(player.getUniqueId());
        // A tracked curse that has already finished counts as not cursed.
        return curse != null && !curse.isFinished();
    }

    /**
     * Returns true when a tracked curse was ended silently, otherwise whatever the stale-tag
     * repair reports.
     */
    public boolean clearRabbitCurse(BossContext context, Player player) {
        if (player == null) {
            return false;
        }
        RabbitCurse curse = activeRabbitCurses.get(player.getUniqueId());
        if (curse != null) {
            curse.finish(false);
            return true;
        }
        return repairStaleRabbitCurse(context, player);
    }

    // Cleans up a curse tag and its invisibility when no curse is tracked for the player anymore.
    public boolean repairStaleRabbitCurse(BossContext context, Player player) {
        // Acts only on untracked players, and returns false when the tag was not present.
        if (player == null || activeRabbitCurses.containsKey(player.getUniqueId())) {
            return false;
        }
        if (!player.removeScoreboardTag(RABBIT_CURSE_TAG)) {
            return false;
        }

        PotionEffect invisibility = player.getPotionEffect(PotionEffectType.INVISIBILITY);
        // Only an invisibility matching the curse's own form is removed, so invisibility from
        // other sources stays.
        if (isRabbitCurseInvisibility(invisibility)) {
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
        }
        restorePlayerVisibility(context, player);
        return true;
    }

    public void clearAllRabbitCurses(BossContext context) {
        // Iterates a snapshot because finish removes entries from the map. Each finish is
        // scheduled on its player's entity scheduler.
        for (RabbitCurse curse : activeRabbitCurses.values().toArray(RabbitCurse[]::new)) {
            TheosisScheduler.entity(context.plugin(), curse.player, () -> curse.finish(false));
        }
        // Clears leftover tags on every online player, including ones with no map entry.
        for (Player player : Bukkit.getOnlinePlayers()) {
            TheosisScheduler.entity(context.plugin(), player, () -> repairStaleRabbitCurse(context, player));
        }
    }

    /**
     * Matches the effect added in curseAsRabbit: amplifier 0, ambient, no particles, no icon; the
     * duration is not compared.
     */
    private boolean isRabbitCurseInvisibility(PotionEffect effect) {
        return effect != null
                && effect.getAmplifier() == 0
                && effect.isAmbient()
                && !effect.hasParticles()
                && !effect.hasIcon();
    }

    /**
     * Equipment is re-sent only to an online player, while every online viewer is told to show the
     * player again, each on its own scheduler.
     */
    private void restorePlayerVisibility(BossContext context, Player player) {
        if (player.isOnline()) {
            restoreEquipmentForSelf(player);
        }
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            TheosisScheduler.entity(context.plugin(), viewer, () -> viewer.showPlayer(context.plugin(), player));
        }
    }

    /**
     * sendEquipmentChange only alters what this player's own client draws; the real inventory is
     * untouched.
     */
    private void hideEquipmentForSelf(Player player) {
        ItemStack air = new ItemStack(Material.AIR);
        player.sendEquipmentChange(player, EquipmentSlot.HAND, air);
        player.sendEquipmentChange(player, EquipmentSlot.OFF_HAND, air);
        player.sendEquipmentChange(player, EquipmentSlot.HEAD, air);
        player.sendEquipmentChange(player, EquipmentSlot.CHEST, air);
        player.sendEquipmentChange(player, EquipmentSlot.LEGS, air);
        player.sendEquipmentChange(player, EquipmentSlot.FEET, air);
    }

    /**
     * Hands are sent as stored, while armor goes through itemOrAir so an empty slot is sent as
     * air.
     */
    private void restoreEquipmentForSelf(Player player) {
        EntityEquipment equipment = player.getEquipment();
        player.sendEquipmentChange(player, EquipmentSlot.HAND, equipment.getItemInMainHand());
        player.sendEquipmentChange(player, EquipmentSlot.OFF_HAND, equipment.getItemInOffHand());
        player.sendEquipmentChange(player, EquipmentSlot.HEAD, itemOrAir(equipment.getHelmet()));
        player.sendEquipmentChange(player, EquipmentSlot.CHEST, itemOrAir(equipment.getChestplate()));
        player.sendEquipmentChange(player, EquipmentSlot.LEGS, itemOrAir(equipment.getLeggings()));
        player.sendEquipmentChange(player, EquipmentSlot.FEET, itemOrAir(equipment.getBoots()));
    }

    private ItemStack itemOrAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    /**
     * Per-player curse state, driven by a timer that runs once per tick until finish. elapsed
     * counts completed runs and is checked against duration.
     */
    private final class RabbitCurse {
        private final BossContext context;
        private final Player player;
        private final Rabbit rabbit;
        private final PotionEffect previousInvisibility;
        private final int duration;

        private int elapsed;
        private boolean finished;
        private ScheduledTask task;

        private RabbitCurse(BossContext context, Player player, Rabbit rabbit, PotionEffect previousInvisibility, int duration) {
            this.context = context;
            this.player = player;
            this.rabbit = rabbit;
            this.previousInvisibility = previousInvisibility;
            this.duration = duration;
        }

        private void start() {
            // First run after one tick, then every tick, on the player's entity scheduler.
            task = TheosisScheduler.entityTimer(context.plugin(), player, this::run, 1L, 1L);
        }

        private void run() {
            try {
                // Ends with effects when the player is offline, dead, no longer affectable, out of
                // time, or has lost the tag.
                if (!player.isOnline()
                        || player.isDead()
                        || !context.canAffect(player)
                        || elapsed >= duration
                        || !player.getScoreboardTags().contains(RABBIT_CURSE_TAG)) {
                    finish(true);
                    return;
                }

                // Hiding is repeated every tick, so viewers who join mid-curse are also hidden
                // from the player; the cursed player is skipped.
                for (Player viewer : Bukkit.getOnlinePlayers()) {
                    if (!viewer.getUniqueId().equals(player.getUniqueId())) {
                        TheosisScheduler.entity(context.plugin(), viewer, () -> viewer.hidePlayer(context.plugin(), player));
                    }
                }
                player.setArrowsInBody(0);
                hideEquipmentForSelf(player);

                // The position is copied here and the teleport runs on the rabbit's own scheduler.
                Location playerLocation = player.getLocation().clone();
                TheosisScheduler.entity(context.plugin(), rabbit, () -> TheosisTeleport.teleport(rabbit, playerLocation));
                elapsed++;
            } catch (RuntimeException exception) {
                // Any runtime failure ends the curse without effects and logs a warning, so the
                // player is not left invisible.
                finish(false);
                context.plugin().getLogger().warning(
                        "Recovered Witch rabbit curse for " + player.getName()
                                + " after an unexpected task failure: " + exception.getMessage());
            }
        }

        private boolean isFinished() {
            return finished;
        }

        private void finish(boolean playEffects) {
            // The finished flag makes repeat calls, from the timer or a clear, do nothing.
            if (finished) {
                return;
            }
            finished = true;
            activeRabbitCurses.remove(player.getUniqueId(), this);
            if (task != null) {
                task.cancel();
            }
            player.removeScoreboardTag(RABBIT_CURSE_TAG);
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
            // Previous invisibility comes back shortened by the ticks the curse ran: e.g. 600
            // before and 80 elapsed gives 520. An infinite one comes back unchanged, and one that
            // would have run out is not restored.
            if (previousInvisibility != null) {
                int remaining = previousInvisibility.getDuration() - elapsed;
                if (previousInvisibility.isInfinite()) {
                    player.addPotionEffect(previousInvisibility);
                } else if (remaining > 0) {
                    player.addPotionEffect(previousInvisibility.withDuration(remaining));
                }
            }
            // The rabbit is removed on its own entity scheduler.
            TheosisScheduler.entity(context.plugin(), rabbit, rabbit::remove);
            restorePlayerVisibility(context, player);

            // Effects play only on a natural end (playEffects true) and only for a player still
            // online.
            if (playEffects && player.isOnline()) {
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation().add(0, 1, 0), 24, 0.5D, 0.7D, 0.5D, 0.03D);
                player.playSound(player.getLocation(), Sound.ENTITY_RABBIT_AMBIENT, SoundCategory.HOSTILE, 0.8F, 1.2F);
            }
        }
    }

    private void burstRitual(BossContext context, LivingEntity boss, Location mark, Rarity rarity) {
        // The burst runs 24 ticks after the mark, so it is dropped if the boss died or became
        // invalid meanwhile.
        if (!boss.isValid() || boss.isDead() || mark.getWorld() == null) {
            return;
        }

        mark.getWorld().spawnParticle(Particle.WITCH, mark.clone().add(0, 1, 0), 90, 1.5D, 1.0D, 1.5D, 0.08D);
        mark.getWorld().playSound(mark, Sound.ENTITY_SPLASH_POTION_BREAK, SoundCategory.HOSTILE, 1.0F, 0.65F);

        double radius = context.config().bosses().getDouble("bosses.kits.witch.ritual_radius", 3.2D);
        double damage = context.config().bosses().getDouble("bosses.kits.witch.ritual_damage", 4.0D) + rarity.ordinal() * 0.5D;
        // The box query is narrowed to a sphere by the squared-distance check below; e.g. radius
        // 3.2 allows 10.24.
        for (Entity entity : mark.getWorld().getNearbyEntities(mark, radius, radius, radius)) {
            // Skips every entity that is not a player or that TheosisRegionOwnership.isOwned
            // rejects.
            if (!TheosisRegionOwnership.isOwned(entity) || !(entity instanceof Player player)) {
                continue;
            }
            // State is checked again on the player's scheduler, so players who left the radius,
            // changed mode or became unaffectable in the meantime are spared.
            TheosisScheduler.entity(context.plugin(), player, () -> {
                if (player.isDead()
                        || player.getGameMode() == GameMode.CREATIVE
                        || player.getGameMode() == GameMode.SPECTATOR
                        || !context.canAffect(player)
                        || player.getLocation().distanceSquared(mark) > radius * radius) {
                    return;
                }
                player.damage(damage, boss);
                player.addPotionEffect(BossUtil.effect(PotionEffectType.POISON, 50, 0));
                player.addPotionEffect(BossUtil.effect(PotionEffectType.DARKNESS, 35, 0));
            });
        }
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
