/*
 * Tests for the boss module: bosses spawned on a per-world timer, the kit hooks that run during a
 * fight, loot at the boss's rarity, and bosses placed with a structure. Each test edits the
 * plugin's live bosses configuration, and the plugin sees the changes without a reload. Bosses are
 * found by their exact scoreboard tag, and their kind is read from persistent data. The timer is
 * driven by reaching, through reflection, into the private map that holds each world's next spawn
 * time.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import draratec.theosis.modules.bosses.BossService;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.structure.Structure;
import org.bukkit.util.BlockVector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBossBar;
import standin.StandInServer;
import standin.entity.DamageSources;
import standin.entity.Entities;

class BossesTest {
    @TempDir Path dir;

    /**
     * Returns the running plugin's own configuration object, so set() calls take effect on the
     * next spawn.
     */
    private static FileConfiguration bossesYml(StandInHarness h) {
        return ((TheosisPlugin) h.plugin).configService().bosses();
    }

    /**
     * Matches only the exact tag theosis_boss, so minions and the rarity tag theosis_boss:EPIC
     * alone do not count.
     */
    private static List<LivingEntity> bosses(StandInHarness h) {
        return h.world.getLivingEntities().stream().filter(e -> e.getScoreboardTags().contains("theosis_boss")).toList();
    }

    private static String kind(StandInHarness h, LivingEntity boss) {
        // Null when the entity has no boss_kind string.
        return boss.getPersistentDataContainer().get(new NamespacedKey(h.plugin, "boss_kind"), PersistentDataType.STRING);
    }

    /** The world's next random-spawn time; the test makes it due instead of waiting 18 minutes. */
    @SuppressWarnings("unchecked")
    private static Map<World, Long> nextSpawn(StandInHarness h) throws ReflectiveOperationException {
        BossService service = ((TheosisPlugin) h.plugin).moduleManager().bossesModule().service();
        // The field name must match BossService exactly, or getDeclaredField throws
        // NoSuchFieldException. The live map is returned, so a put() reschedules the world.
        var field = BossService.class.getDeclaredField("nextAt");
        field.setAccessible(true);
        return (Map<World, Long>) field.get(service);
    }

    @Test
    void timerSpawnsPromotedBossesOfTheDimensionsKindsAtThePlayersTierRarity() throws Exception {
        StandInHarness h = new StandInHarness(dir);
        bossesYml(h).set("bosses.troll.enabled", false);
        Player p = h.join("Alex", false);
        // Tier 5 rolls MYTHIC 85 / EPIC 15; the overworld cap EPIC leaves EPIC.
        p.getPersistentDataContainer().set(new NamespacedKey(h.plugin, "player_tier"), PersistentDataType.INTEGER, 5);
        Map<World, Long> nextAt = nextSpawn(h);
        // The first delay must fall in the range of more than 17 minutes and at most 35 minutes,
        // measured from now.
        long wait = nextAt.get(h.world) - System.currentTimeMillis();
        assertTrue(wait > 17 * 60_000L && wait <= 35 * 60_000L, "interval from random_spawn_minutes");

        p.setGameMode(GameMode.SPECTATOR);
        // A time of 0 ms is in the past, so the next timer check treats the spawn as due.
        nextAt.put(h.world, 0L);
        h.server.tick(30);
        assertTrue(bosses(h).isEmpty(), "a spectator is never chosen");

        p.setGameMode(GameMode.SURVIVAL);
        int from = h.server.output().size();
        // Five rounds each make a spawn due and run 10 ticks, and the extra 25 ticks let the new
        // bosses get their bars, effects and teams before being checked.
        for (int i = 0; i < 5; i++) {
            nextAt.put(h.world, 0L);
            h.server.tick(10);
        }
        h.server.tick(25);
        List<LivingEntity> bosses = bosses(h);
        // Exactly five bosses are expected, one for each round in which a spawn was due.
        assertEquals(5, bosses.size());
        Set<String> kinds = new HashSet<>();
        List<String> overworld = bossesYml(h).getStringList("bosses.mob_types.overworld");
        for (LivingEntity boss : bosses) {
            kinds.add(kind(h, boss));
            assertTrue(overworld.contains(kind(h, boss)), kind(h, boss));
            assertTrue(boss.getScoreboardTags().contains("theosis_boss:EPIC"));
            // §5 is the colour code expected on EPIC boss names.
            assertTrue(boss.getCustomName().startsWith("§5"), boss.getCustomName());
            // The spider kit trades its glow for a short vanish.
            assertTrue(boss.hasPotionEffect(PotionEffectType.GLOWING) || boss.hasPotionEffect(PotionEffectType.INVISIBILITY));
            assertTrue(boss.getHealth() >= 30.0);
            // Steve wears his skin head instead.
            assertEquals("STEVE".equals(kind(h, boss)) ? Material.PLAYER_HEAD : Material.DIAMOND_HELMET,
                    boss.getEquipment().getHelmet().getType());
            // The team entry is the entity UUID's string form.
            assertTrue(h.server.getScoreboardManager().getMainScoreboard().getTeam("theosis_glow_epic")
                    .hasEntry(boss.getUniqueId().toString()));
            assertTrue(h.server.bossBars().stream().anyMatch(b -> b.getTitle().equals(boss.getCustomName())
                    && b.getPlayers().contains(p)));
        }
        // The kind is drawn from several choices, so five spawns are expected to give more than
        // one kind.
        assertTrue(kinds.size() > 1, "bosses are not all one kind: " + kinds);
        assertTrue(h.server.output().subList(from, h.server.output().size())
                .contains("[actionbar to Alex] A boss has appeared nearby! (EPIC)"));
        wait = nextAt.get(h.world) - System.currentTimeMillis();
        assertTrue(wait > 17 * 60_000L && wait <= 35 * 60_000L, "rescheduled");
    }

    @Test
    void fightRunsTheKitHooksPhaseLavaRescueSplitSummonsAndDeathCleanup() {
        StandInHarness h = new StandInHarness(dir);
        FileConfiguration yml = bossesYml(h);
        yml.set("bosses.troll.enabled", false);
        Player p = h.join("Alex", true);
        p.teleport(new Location(h.world, 0.5, 64, 0.5));

        // With the overworld list reduced to PILLAGER, the spawn command can only pick that kind.
        yml.set("bosses.mob_types.overworld", List.of("PILLAGER"));
        h.run(p, "theosis boss spawn 8 64 0");
        h.server.tick(5);
        LivingEntity pillager = bosses(h).get(0);
        // The pillager boss is expected to ride a living mount, and killing that mount triggers
        // the ice-arrow tag.
        LivingEntity ravager = (LivingEntity) pillager.getVehicle();
        ravager.damage(1000, p);
        assertTrue(pillager.getScoreboardTags().contains("theosis_pillager_ice_arrows"), "mount death: ice arrows");

        yml.set("bosses.mob_types.overworld", List.of("MAGMA_CUBE"));
        h.run(p, "theosis boss spawn 4 64 6");
        h.server.tick(5);
        LivingEntity cube = bosses(h).stream().filter(b -> b != pillager).findFirst().orElseThrow();
        // A launched arrow is passed as the damager, which exercises the hook for incoming
        // projectiles.
        cube.damage(1.0, p.launchProjectile(Arrow.class));
        assertTrue(cube.hasPotionEffect(PotionEffectType.ABSORPTION), "incoming projectile hook");

        double max = cube.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue();
        // This leaves 45% of max health, just under half. For example, at max 40 and full health
        // the hit is 40 - 18 = 22, leaving 18.
        cube.damage(cube.getHealth() - max * 0.45, p);
        assertEquals((byte) 1, cube.getPersistentDataContainer().get(new NamespacedKey(h.plugin, "boss_phase50"), PersistentDataType.BYTE));
        assertTrue(cube.hasPotionEffect(PotionEffectType.RESISTANCE), "half-health phase");

        double health = cube.getHealth();
        Location before = cube.getLocation();
        ((standin.entity.LivingImpl) Entities.state(cube)).damage(4.0, DamageSources.of("lava", null, null));
        assertEquals(health, cube.getHealth(), "no lava damage");
        assertNotEquals(before, cube.getLocation(), "rescued beside its target");

        // The kit cancels the natural split into four.
        SlimeSplitEvent split = new SlimeSplitEvent((Slime) cube, 4);
        h.server.getPluginManager().callEvent(split);
        assertTrue(split.isCancelled(), "the kit throws its own bombs instead");

        // These ticks let the bar gather the nearby player before the kill.
        h.server.tick(25);
        StandInBossBar bar = h.server.bossBars().stream().filter(b -> b.getTitle().equals(cube.getCustomName())).findFirst().orElseThrow();
        assertTrue(bar.getPlayers().contains(p));
        int sounds = Entities.state(p).soundsPlayed();
        cube.damage(10_000, p);
        h.server.tick(3);
        assertFalse(bar.isVisible());
        assertTrue(bar.getPlayers().isEmpty());
        assertTrue(h.world.getLivingEntities().stream()
                .anyMatch(e -> e.getScoreboardTags().contains("theosis_boss_minion:magma_bomb")), "death: magma bombs");
        assertTrue(Entities.state(p).soundsPlayed() > sounds, "death sound");
        // No listener may have thrown during the whole fight.
        assertFalse(h.server.output().stream().anyMatch(l -> l.contains("Could not pass event") || l.contains("threw an exception")));
    }

    @Test
    void aKilledBossDropsOneItemAugmentedAtItsRarityAndAMinionNone() {
        StandInHarness h = new StandInHarness(dir);
        // A chance of 1.0 makes the boss's drop a rarity item every time.
        bossesYml(h).set("bosses.loot.theosis_item_chance", 1.0);
        bossesYml(h).set("bosses.troll.enabled", false);
        bossesYml(h).set("bosses.mob_types.overworld", List.of("ZOMBIE"));
        Player p = h.join("Alex", true);
        p.teleport(new Location(h.world, 0.5, 64, 0.5));
        h.run(p, "theosis boss spawn 6 64 0 RARE");
        h.server.tick(5);
        LivingEntity boss = bosses(h).get(0);
        // Taking 60% of current health, followed by 40 ticks, is expected to bring out minions.
        boss.damage(boss.getHealth() * 0.6, p);
        h.server.tick(40);
        List<LivingEntity> minions = h.world.getLivingEntities().stream()
                .filter(e -> e.getScoreboardTags().contains("theosis_boss_minion")).toList();
        assertFalse(minions.isEmpty());
        // The minion dies first, and its drops must add no rarity item.
        minions.get(0).damage(1000, p);
        boss.damage(10_000, p);
        h.server.tick(1);
        NamespacedKey rarity = new NamespacedKey(h.plugin, "theosis_rarity");
        // Only dropped items that carry the theosis_rarity key are collected, so the list shows
        // exactly what was augmented.
        List<String> dropped = h.world.getEntitiesByClass(Item.class).stream()
                .map(i -> i.getItemStack().getItemMeta().getPersistentDataContainer().get(rarity, PersistentDataType.STRING))
                .filter(r -> r != null).toList();
        assertEquals(List.of("RARE"), dropped);
    }

    @Test
    void aPlacedShipGetsItsBossOnlyWhenEnabledAndTheBossIsLeashedToIt() throws Exception {
        // A separate server builds the structure file and is shut down before the harness starts.
        StandInServer template = new StandInServer(dir.toFile());
        World tw = template.createWorld("template", World.Environment.NORMAL);
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                tw.getBlockAt(x, 100, z).setType(Material.OAK_PLANKS);
            }
        }
        Structure deck = template.getStructureManager().createStructure();
        // The structure is captured from a 9x4x9 box at the deck's corner, and false leaves
        // entities out.
        deck.fill(new Location(tw, 0, 100, 0), new BlockVector(9, 4, 9), false);
        // The file goes under structures/towers so that "theosis dev tower place ship" finds it by
        // name.
        File file = new File(dir.toFile(), "plugins/Theosis/structures/towers/ship.nbt");
        file.getParentFile().mkdirs();
        template.getStructureManager().saveStructure(file, deck);
        template.shutdown();

        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Alex", true);
        bossesYml(h).set("bosses.structure_bosses.ship.enabled", false);
        // The first placement at x 200 keeps it away from the second one at the origin.
        p.teleport(new Location(h.world, 200.5, 64, 0.5));
        h.run(p, "theosis dev tower place ship");
        h.server.tick(60);
        assertTrue(bosses(h).isEmpty(), "ship boss disabled");

        bossesYml(h).set("bosses.structure_bosses.ship.enabled", true);
        p.teleport(new Location(h.world, 0.5, 64, 0.5));
        int sounds = Entities.state(p).soundsPlayed();
        h.run(p, "theosis dev tower place ship");
        h.server.tick(60);
        LivingEntity captain = bosses(h).get(0);
        assertEquals(org.bukkit.entity.EntityType.DROWNED, captain.getType());
        assertTrue(captain.getScoreboardTags().contains("theosis_structure_boss:ship"));
        assertTrue(captain.getScoreboardTags().contains("theosis_boss:RARE") || captain.getScoreboardTags().contains("theosis_boss:EPIC"));
        assertTrue(captain.getEquipment().getItemInMainHand().getType().name().endsWith("_SWORD"));
        assertTrue(Entities.state(p).soundsPlayed() > sounds, "goat horn");

        // The captain is moved 40 blocks off the deck and must return within 20 ticks to x below
        // 12.
        captain.teleport(new Location(h.world, 40.5, 64, 0.5));
        h.server.tick(20);
        assertTrue(captain.getLocation().getX() < 12, "back on the ship: " + captain.getLocation());
    }
}
