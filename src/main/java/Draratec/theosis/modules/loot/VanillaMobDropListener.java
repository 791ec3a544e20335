/*
 * Adds at most one generated item to a non-player mob's death drops, gated by the vanilla drop
 * settings. At spawn, mobs from spawners or trial spawners are tagged with a persistent byte, but
 * only while the settings exclude spawner mobs; the death handler reads that tag back. On death
 * the filters run in this order: hostility, boss or minion, spawner tag, killer requirement, the
 * environment rule's chance roll, and then profile availability. Only after all of them pass is a
 * rarity rolled within the rule's band, weighted by the profile, and passed to the augmenter with
 * the killer's locale.
 */
package draratec.theosis.modules.loot;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.core.Rarity;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class VanillaMobDropListener implements Listener {

    private final LootProfileService profiles;
    private final LootAugmentService augmenter;
    private final VanillaMobDropSettings settings;
    private final NamespacedKey bossKey;
    private final NamespacedKey spawnerMobKey;

    public VanillaMobDropListener(TheosisPlugin plugin, LootProfileService profiles,
                                  LootAugmentService augmenter, VanillaMobDropSettings settings) {
        this.profiles = profiles;
        this.augmenter = augmenter;
        this.settings = settings;
        this.bossKey = new NamespacedKey(plugin, "boss");
        this.spawnerMobKey = new NamespacedKey(plugin, "vanilla_loot_spawner_mob");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Mobs are tagged only while settings are enabled and spawner mobs are excluded; mobs
        // spawned at any other time carry no tag.
        if (!settings.enabled() || settings.allowSpawnerMobs()) {
            return;
        }
        String reason = event.getSpawnReason().name();
        // The spawn reason is compared by its constant name as a string.
        if (!"SPAWNER".equals(reason) && !"TRIAL_SPAWNER".equals(reason)) {
            return;
        }
        event.getEntity().getPersistentDataContainer().set(spawnerMobKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * ignoreCancelled is not set here, unlike the spawn handler.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(EntityDeathEvent event) {
        if (!settings.enabled()) return;
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) return;
        if (settings.hostileOnly() && !(entity instanceof Enemy)) return;

        // Evita autoconsumo con Boss/minions Theosis
        if (isTheosisBossOrMinion(entity)) return;
        if (!settings.allowSpawnerMobs() && isSpawnerMob(entity)) return;

        Player killer = entity.getKiller();
        if (settings.requirePlayerKill() && killer == null) return;

        org.bukkit.World.Environment env = entity.getWorld().getEnvironment();
        VanillaMobDropRule entityRule = settings.ruleFor(env);
        Random r0 = ThreadLocalRandom.current();
        // The chance roll comes before the profile lookup, so most deaths exit before any profile
        // work.
        if (!entityRule.passesChance(r0)) return;

        LootProfile profile = profiles.byWorldEnvironment(env);
        // A profile with no allowed materials produces no drop at all.
        if (profile == null || !profile.enabled() || profile.allowedMaterials().isEmpty()) {
            return;
        }

        Random r = ThreadLocalRandom.current();
        Rarity rolledRarity = entityRule.rollRarity(profile.rarityWeights(), r);
        // Without a killer, generation uses the "en_us" locale.
        String loc = killer == null ? "en_us" : killer.getLocale();

        ItemStack stack = augmenter.generateFixedRarity(profile, entity.getWorld(), r, loc, rolledRarity);
        // A null result from the augmenter adds nothing to the drops.
        if (stack != null) {
            event.getDrops().add(stack);
        }
    }

    private boolean isSpawnerMob(LivingEntity entity) {
        Byte marker = entity.getPersistentDataContainer().get(spawnerMobKey, PersistentDataType.BYTE);
        // Only a stored value of exactly 1 counts as a spawner mob.
        return marker != null && marker == 1;
    }

    private boolean isTheosisBossOrMinion(LivingEntity entity) {
        // Any BYTE value under the boss key marks the entity as a boss, regardless of what the
        // value is.
        if (entity.getPersistentDataContainer().has(bossKey, PersistentDataType.BYTE)) return true;

        for (String tag : entity.getScoreboardTags()) {
            if (tag == null) continue;
            String normalized = tag.toLowerCase(Locale.ROOT);
            // Tags are compared lowercased, so "Theosis_Boss" matches. Names such as
            // "theosis_boss:anything" match through the prefix check.
            if (normalized.equals("theosis_boss_minion")
                    || normalized.equals("theosis_boss")
                    || normalized.startsWith("theosis_boss:")) {
                return true;
            }
        }
        return false;
    }
}
