/*
 * Dispatches boss spawn, tick, damage, summon and death events to the kit behavior chosen for each
 * boss, always passing the one BossContext given at construction. The constructor fills a map
 * keyed by upper-cased kit id, and behaviorFor selects from it. It checks for a troll first, then
 * a structure boss id under a "STRUCTURE_" prefix, then the boss kind. Any lookup that finds
 * nothing falls back to a GenericBoss. Rabbit-curse calls go straight to the held WitchBoss.
 */
package draratec.theosis.modules.bosses.boss;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import draratec.theosis.core.Rarity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public final class BossBehaviorRegistry {
    private final BossContext context;
    private final Map<String, BossBehavior> behaviors = new HashMap<>();
    /**
     * Used for any boss whose lookup key has no registered kit.
     */
    private final BossBehavior generic = new GenericBoss();
    /**
     * The same WitchBoss object is registered for dispatch and kept here, so curse queries and
     * witch events reach one instance.
     */
    private final WitchBoss witch = new WitchBoss();

    public BossBehaviorRegistry(BossContext context) {
        this.context = context;
        register(new ZombieBoss());
        register(new SteveBoss());
        register(new SkeletonBoss());
        register(new SpiderBoss());
        register(new SlimeBoss());
        register(new MagmaCubeBoss());
        register(witch);
        register(new BlazeBoss());
        register(new GhastBoss());
        register(new ZombifiedPiglinBoss());
        register(new HoglinBoss());
        register(new PhantomBoss());
        register(new VindicatorBoss());
        register(new PillagerBoss());
        register(new WitherSkeletonBoss());
        register(new EndermanBoss());
        register(new ShulkerBoss());
        register(new TrollBoss());
        register(new ShipCaptainBoss());
        register(new SwampBoss());
        register(new NetherFortressBoss());
    }

    private void register(BossBehavior behavior) {
        // A later registration with the same upper-cased id replaces the earlier one.
        behaviors.put(behavior.id().toUpperCase(Locale.ROOT), behavior);
    }

    public void onSpawn(LivingEntity boss, Player owner, Rarity rarity) {
        behaviorFor(boss).onSpawn(context, boss, owner, rarity);
    }

    public void tick(LivingEntity boss, Mob mob, LivingEntity target, BossCooldowns cooldowns, long now, Rarity rarity) {
        behaviorFor(boss).tick(context, boss, mob, target, cooldowns, now, rarity);
    }

    public boolean handleProjectileDamage(Projectile projectile, LivingEntity victim) {
        // Only shooters carrying the theosis_boss tag are handled. Other shooters, including those
        // that are not living entities, return false without dispatching.
        if (!(projectile.getShooter() instanceof LivingEntity shooter) || !shooter.getScoreboardTags().contains("theosis_boss"))
            return false;
        behaviorFor(shooter).onProjectileDamage(context, projectile, victim);
        return true;
    }

    public void onDamaged(LivingEntity boss, EntityDamageEvent.DamageCause cause, double finalDamage) {
        behaviorFor(boss).onDamaged(context, boss, cause, finalDamage);
    }

    public void onIncomingDamage(LivingEntity boss, EntityDamageByEntityEvent event) {
        behaviorFor(boss).onIncomingDamage(context, boss, event);
    }

    public void onOutgoingDamage(LivingEntity boss, LivingEntity victim, EntityDamageByEntityEvent event) {
        behaviorFor(boss).onOutgoingDamage(context, boss, victim, event);
    }

    public void onMeleeAttack(LivingEntity boss, LivingEntity victim) {
        behaviorFor(boss).onMeleeAttack(context, boss, victim);
    }

    public boolean playDeathSound(LivingEntity boss) {
        return behaviorFor(boss).playDeathSound(context, boss);
    }

    public boolean handleSummonDeath(LivingEntity summon) {
        LivingEntity boss = context.linkedBoss(summon);
        // A summon with no linked boss is reported as unhandled.
        if (boss == null) return false;
        return behaviorFor(boss).onSummonDeath(context, boss, summon);
    }

    public void onDeath(LivingEntity boss) {
        behaviorFor(boss).onDeath(context, boss);
    }

    public boolean cancelVanillaSplit(LivingEntity boss) {
        // Structure bosses keep vanilla splitting; only the magma cube kit cancels it.
        return context.structureBossId(boss) == null && "MAGMA_CUBE".equals(context.bossKind(boss));
    }

    public boolean isRabbitCursed(Player player) {
        return witch.isRabbitCursed(player);
    }

    public boolean clearRabbitCurse(Player player) {
        return witch.clearRabbitCurse(context, player);
    }

    public boolean repairStaleRabbitCurse(Player player) {
        return witch.repairStaleRabbitCurse(context, player);
    }

    public void clearAllRabbitCurses() {
        witch.clearAllRabbitCurses(context);
    }

    private BossBehavior behaviorFor(LivingEntity boss) {
        // The troll check comes first, so it overrides both the structure id and the boss kind.
        if (context.isTroll(boss)) return behaviors.getOrDefault("TROLL", generic);
        String structure = context.structureBossId(boss);
        // A structure id such as "fortress" is looked up as "STRUCTURE_FORTRESS".
        if (structure != null) return behaviors.getOrDefault("STRUCTURE_" + structure.toUpperCase(Locale.ROOT), generic);
        // The boss kind is used as the key without upper-casing.
        return behaviors.getOrDefault(context.bossKind(boss), generic);
    }
}
