/*
 * Checks that mobs spawning in the harness world take the variant ids set in variants.yml, and
 * that each variant's ability fires. Before each test, the config is written into the temp dir.
 * Only then does the test build its StandInHarness on that same dir, so the file is in place
 * before the plugin starts. A variant is read back as the string under the plugin's "variant_id"
 * key in the entity's persistent data container. The first test covers assignment, tags,
 * exclusions and survival across a chunk reload. The second drives abilities through ticks, hits,
 * projectiles, lethal damage, death and explosion priming.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.CaveSpider;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariantsTest {
    @TempDir Path dir;

    /** variants.yml as an admin edits it before the start: every spawn of these types is its variant. */
    @BeforeEach
    void certainChances() throws IOException {
        Path yml = dir.resolve("plugins/Theosis/variants.yml");
        // Files.writeString does not create parent folders, so plugins/Theosis must exist before
        // the write.
        Files.createDirectories(yml.getParent());
        // Chance 1.0 makes each listed type's spawn certain, so assertions need no seeding.
        // spider_web_trapper at 0.0 leaves spiders to spider_brood. desert_only false lets the
        // husk in the default world qualify.
        Files.writeString(yml, """
                variants:
                  disabled_worlds: [quiet]
                  brute_creeper: {chance: 1.0}
                  zombie_venom: {chance: 1.0}
                  wither_knight: {chance: 1.0}
                  coven_witch: {chance: 1.0}
                  spider_web_trapper: {chance: 0.0}
                  spider_brood: {chance: 1.0}
                  sticky_slime: {chance: 1.0}
                  hunter_pillager: {chance: 1.0}
                  arcane_archer: {chance: 1.0}
                  mummified_leader: {chance: 1.0, desert_only: false}
                """);
    }

    /**
     * Every spawn stands at y 64; only x and z vary, which decides the chunk and the distance to
     * the player.
     */
    private static <T extends LivingEntity> T spawn(World world, double x, double z, Class<T> type) {
        return world.spawn(new Location(world, x, 64, z), type);
    }

    /**
     * Persistent data container get gives null when the key is absent, which is what the
     * assertNull checks below read as "no variant".
     */
    private static String variant(StandInHarness h, LivingEntity e) {
        return e.getPersistentDataContainer().get(new NamespacedKey(h.plugin, "variant_id"), PersistentDataType.STRING);
    }

    @Test
    void aSpawningMobBecomesItsVariantByTheChancesAndKeepsItAcrossAChunkReload() {
        StandInHarness h = new StandInHarness(dir);
        // Named to match the disabled_worlds entry, so a zombie spawned here must stay plain.
        World quiet = h.server.createWorld("quiet", World.Environment.NORMAL);
        Player p = h.join("Alex", false);
        // x 60.5 keeps the player far from the creeper spawned at x 14.5 until the chunk is
        // unloaded.
        p.teleport(new Location(h.world, 60.5, 64, 0.5));

        LivingEntity zombie = spawn(h.world, 30.5, 30.5, org.bukkit.entity.Zombie.class);
        // A second zombie shows the roll is made per spawn, not once per type.
        LivingEntity second = spawn(h.world, 34.5, 30.5, org.bukkit.entity.Zombie.class);
        assertEquals("zombie_venom", variant(h, zombie));
        assertEquals("zombie_venom", variant(h, second));
        assertTrue(zombie.getScoreboardTags().containsAll(java.util.List.of("theosis_variant", "theosis_variant:zombie_venom")));
        // Cows have no entry in the config, so they get no variant even with every chance at 1.0.
        assertNull(variant(h, spawn(h.world, 38.5, 30.5, org.bukkit.entity.Cow.class)), "no variant for cows");
        assertNull(variant(h, spawn(quiet, 0.5, 0.5, org.bukkit.entity.Zombie.class)), "disabled world");

        // x 14.5, z 0.5 puts the creeper in chunk (0, 0), the chunk unloaded below.
        Creeper creeper = spawn(h.world, 14.5, 0.5, Creeper.class);
        assertEquals("brute_creeper", variant(h, creeper));
        h.server.tick(5);
        Chunk chunk = h.world.getChunkAt(0, 0);
        assertTrue(chunk.unload());
        // Moved to x 17.5, three blocks from the creeper, while its chunk is unloaded.
        p.teleport(new Location(h.world, 17.5, 64, 0.5));
        h.server.tick(40);
        // Full health after 40 ticks within reach proves the unloaded brute made no melee hit.
        assertEquals(20.0, p.getHealth(), "an unloaded brute does not act");

        // After the load, both the data container value and the scoreboard tag must still name the
        // variant.
        chunk.load();
        assertEquals("brute_creeper", variant(h, creeper));
        assertTrue(creeper.getScoreboardTags().contains("theosis_variant:brute_creeper"));
        h.server.tick(40);
        assertTrue(p.getHealth() < 20.0, "its melee tick is back after the reload");
    }

    @Test
    void variantAbilitiesRunOnTicksHitsProjectilesAndDeathAndTheBruteCreeperNeverExplodes() {
        StandInHarness h = new StandInHarness(dir);
        // Each test builds a new harness, so the disabled world has to be created again.
        World quiet = h.server.createWorld("quiet", World.Environment.NORMAL);
        Player p = h.join("Alex", false);
        p.teleport(new Location(h.world, 0.5, 64, 0.5));

        // Timed: the coven witch heals a wounded monster nearby.
        LivingEntity witch = (LivingEntity) h.world.spawnEntity(new Location(h.world, 40.5, 64, 40.5), EntityType.WITCH);
        LivingEntity wounded = spawn(h.world, 41.5, 40.5, org.bukkit.entity.Zombie.class);
        // The zombie drops from 20 to 12; the 16 expected after 10 ticks means the witch healed it
        // by 4.
        wounded.damage(8.0);
        h.server.tick(10);
        assertEquals("coven_witch", variant(h, witch));
        assertEquals(16.0, wounded.getHealth());

        // On hitting: venom poisons, the wither knight withers.
        p.damage(1.0, wounded);
        assertTrue(p.hasPotionEffect(PotionEffectType.POISON));
        p.damage(1.0, spawn(h.world, 2.5, 2.5, org.bukkit.entity.WitherSkeleton.class));
        assertTrue(p.hasPotionEffect(PotionEffectType.WITHER));

        // Projectiles: the hunter's first shot marks, its second hits harder.
        p.setHealth(20.0);
        LivingEntity hunter = spawn(h.world, 6.5, 0.5, org.bukkit.entity.Pillager.class);
        p.damage(2.0, hunter.launchProjectile(Arrow.class));
        double afterMark = p.getHealth();
        p.damage(2.0, hunter.launchProjectile(Arrow.class));
        // Each arrow is nominally 2 damage; the marked second shot removes 3.
        assertEquals(3.0, afterMark - p.getHealth(), 1e-9);

        // On being hit: the arcane archer escapes a lethal hit once.
        LivingEntity archer = spawn(h.world, 10.5, 10.5, org.bukkit.entity.Skeleton.class);
        // Entity.getLocation returns a new Location, so this snapshot does not follow the archer's
        // later moves.
        Location before = archer.getLocation();
        // 100 damage would kill any skeleton outright; surviving it, and standing somewhere new,
        // shows the lethal-hit escape.
        archer.damage(100.0, p);
        assertFalse(archer.isDead());
        assertFalse(before.equals(archer.getLocation()));

        // The mummified leader's summoned zombies are spawnlings, never variants themselves.
        spawn(h.world, 30.5, 10.5, org.bukkit.entity.Husk.class).damage(1.0, p);
        // Husks are Zombies, so the query also returns the leader and the venom zombies; only the
        // theosis_spawnling tag separates out the minions.
        var minions = h.world.getEntitiesByClass(org.bukkit.entity.Zombie.class).stream().filter(z -> z.getScoreboardTags().contains("theosis_spawnling")).toList();
        assertEquals(6, minions.size());
        // zombie_venom is at chance 1.0, so a null variant on every minion shows summoned zombies
        // skip the variant roll.
        assertTrue(minions.stream().allMatch(z -> variant(h, z) == null));

        // Death: the brood releases spiderlings, the sticky slime leaves a slowing field.
        LivingEntity brood = spawn(h.world, 20.5, 20.5, org.bukkit.entity.Spider.class);
        brood.damage(100.0, p);
        // Exactly 3 cave spiders exist, so all of them came from the brood's death.
        assertEquals(3, h.world.getEntitiesByClass(CaveSpider.class).size());
        // Clears the poison and wither applied earlier, so the SLOWNESS check can only pass
        // through the slime's field.
        for (var effect : p.getActivePotionEffects()) p.removePotionEffect(effect.getType());
        // The slime dies one block from the player at x 0.5, inside its slowing field.
        spawn(h.world, 1.5, 0.5, org.bukkit.entity.Slime.class).damage(100.0, p);
        h.server.tick(6);
        assertTrue(p.hasPotionEffect(PotionEffectType.SLOWNESS));

        // The brute creeper's priming is cancelled; a plain creeper's is not.
        ExplosionPrimeEvent brute = new ExplosionPrimeEvent(spawn(h.world, 50.5, 0.5, Creeper.class), 3f, false);
        // A creeper in the disabled world has no variant, so its priming is the control case.
        ExplosionPrimeEvent plain = new ExplosionPrimeEvent(spawn(quiet, 0.5, 0.5, Creeper.class), 3f, false);
        // The events are fired directly; their cancelled flag afterwards is what the listeners
        // decided.
        h.server.getPluginManager().callEvent(brute);
        h.server.getPluginManager().callEvent(plain);
        assertTrue(brute.isCancelled());
        assertFalse(plain.isCancelled());
    }
}
