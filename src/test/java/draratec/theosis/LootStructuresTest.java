/*
 * Checks how the plugin rewrites loot and places structures by driving it through StandInHarness.
 * Each test builds a fresh harness and joins players. It then fires Bukkit events or runs /theosis
 * commands and inspects the resulting items, entities, files or chat output. A Theosis item is
 * recognised by a non-null rarity from TheosisItemService, and a gem by a non-null gem id.
 * Configuration changes go through edit followed by a "theosis reload" command. installTower must
 * run before any test that loads chunk 40,40 or uses the tower commands.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.Entities;

/** Loot (container loot, mob drops, inventory resync) and structures (towers, Lootr, dev, locate). */
class LootStructuresTest {
    /**
     * JUnit gives each test its own empty directory, which is handed to every StandInHarness built
     * in that test.
     */
    @TempDir Path dir;

    /**
     * The cast assumes the harness loaded TheosisPlugin as h.plugin; the item service is reached
     * through its module manager and perks module.
     */
    private static TheosisItemService items(StandInHarness h) {
        return ((TheosisPlugin) h.plugin).moduleManager().perksModule().itemService();
    }

    private static List<ItemStack> stacks(Material... types) {
        List<ItemStack> out = new ArrayList<>();
        // BREAD gets an amount of 3 so a test can see that its stack survived untouched, as the
        // Lootr check does with "BREADx3"; every other material is a single item.
        for (Material m : types) out.add(new ItemStack(m, m == Material.BREAD ? 3 : 1));
        return out;
    }

    /**
     * Returns the same event object, so callers read getLoot() after the plugin's listeners have
     * rewritten it; byPlugin becomes the event's plugin-generated flag.
     */
    private static LootGenerateEvent generate(StandInHarness h, World world, Player looter, List<ItemStack> loot, boolean byPlugin) {
        Block block = world.getBlockAt(5, 64, 5);
        // The block must already be a chest for the cast of getState() to Chest to succeed when
        // the event is built.
        block.setType(Material.CHEST);
        LootTable table = h.server.getLootTable(org.bukkit.NamespacedKey.minecraft("chests/simple_dungeon"));
        LootGenerateEvent event = new LootGenerateEvent(world, looter, (Chest) block.getState(), table, null, loot, byPlugin);
        // callEvent runs the listeners synchronously, so the loot list is final by the time this
        // returns.
        h.server.getPluginManager().callEvent(event);
        return event;
    }

    /** A chest's generated loot gets 1-2 Theosis items from the allowed stacks, by the world's profile. */
    @Test
    void chestLootTurnsAllowedStacksIntoTheosisItemsByEnvironment() {
        StandInHarness h = new StandInHarness(dir);
        Player alex = h.join("Alex", false);
        TheosisItemService svc = items(h);

        List<ItemStack> loot = generate(h, h.world, alex,
                stacks(Material.IRON_SWORD, Material.BREAD, Material.IRON_CHESTPLATE, Material.BOW, Material.GOLDEN_SWORD), false).getLoot();
        long theosis = loot.stream().filter(i -> svc.getRarity(i) != null).count();
        // Only IRON_SWORD, IRON_CHESTPLATE and BOW can be converted here, so a random roll may
        // convert one or two of them and both counts pass.
        assertTrue(theosis >= 1 && theosis <= 2, "converted: " + theosis);
        for (ItemStack i : loot) {
            // BREAD is not gear and GOLDEN_SWORD is not in loot/overworld.yml's allowed_materials.
            if (i.getType() == Material.BREAD || i.getType() == Material.GOLDEN_SWORD) assertNull(svc.getRarity(i));
            // Unconverted stacks are skipped; each converted one must carry at least one
            // enchantment and a custom display name.
            if (svc.getRarity(i) == null) continue;
            assertFalse(i.getEnchantments().isEmpty(), "enchantments on " + i.getType());
            assertTrue(i.getItemMeta().hasDisplayName());
        }

        // The Nether profile allows GOLDEN_SWORD; loot a plugin generated is left alone.
        World nether = h.server.createWorld("world_nether", World.Environment.NETHER);
        // The same GOLDEN_SWORD stack is used in both calls and only the plugin-generated flag
        // differs, so a change in outcome comes from that flag alone.
        assertNotNull(svc.getRarity(generate(h, nether, alex, stacks(Material.GOLDEN_SWORD), false).getLoot().get(0)));
        assertNull(svc.getRarity(generate(h, nether, alex, stacks(Material.GOLDEN_SWORD), true).getLoot().get(0)));
    }

    /** Edits a YAML file of the plugin's data folder, as an admin would before /theosis reload. */
    private static void edit(StandInHarness h, String file, Map<String, Object> values) throws Exception {
        File f = new File(h.plugin.getDataFolder(), file);
        // loadConfiguration gives an empty configuration when the file is missing, so a missing
        // file is created on save instead of failing.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(f);
        // Dotted keys such as "loot.vanilla_mob_drops.overworld.chance_percent" are written by
        // YamlConfiguration.set as nested sections, not as one flat key.
        values.forEach(yaml::set);
        yaml.save(f);
    }

    /**
     * Spawns the mob three blocks east of spawn and optionally tags it. If fromSpawner is set, it
     * fires a CreatureSpawnEvent with reason SPAWNER, so the plugin sees the mob as spawner-born
     * before it dies.
     */
    private static List<ItemStack> dropsOfKill(StandInHarness h, Player killer, Class<? extends LivingEntity> kind, String tag, boolean fromSpawner) {
        LivingEntity mob = h.world.spawn(h.world.getSpawnLocation().add(3, 0, 0), kind);
        if (tag != null) mob.addScoreboardTag(tag);
        if (fromSpawner) h.server.getPluginManager().callEvent(new org.bukkit.event.entity.CreatureSpawnEvent(mob, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.SPAWNER));
        List<ItemStack> drops = new ArrayList<>();
        // The empty anonymous listener only serves as the owner key for registerEvent and,
        // afterwards, for unregisterAll.
        org.bukkit.event.Listener spy = new org.bukkit.event.Listener() {};
        // MONITOR priority runs after the plugin's own handlers, so the copied drop list already
        // includes any item the plugin added.
        h.server.getPluginManager().registerEvent(org.bukkit.event.entity.EntityDeathEvent.class, spy,
                org.bukkit.event.EventPriority.MONITOR, (l, e) -> drops.addAll(((org.bukkit.event.entity.EntityDeathEvent) e).getDrops()), h.plugin);
        // 1000 damage credited to the killer counts as a player kill and fires the death event
        // during this call.
        mob.damage(1000, killer);
        // Without unregistering, later kills in the same test would add their drops to this list
        // as well.
        org.bukkit.event.HandlerList.unregisterAll(spy);
        return drops;
    }

    /** A player's kill of a hostile mob drops one generated item (chance set to 100%); spawner mobs, bosses and animals don't. */
    @Test
    void playerKillOfHostileMobDropsOneGeneratedItem() throws Exception {
        StandInHarness h = new StandInHarness(dir);
        Player admin = h.join("Admin", true);
        // A 100 percent chance makes the drop certain, so the test can expect exactly one Theosis
        // item instead of a random count.
        edit(h, "config.yml", Map.of("loot.vanilla_mob_drops.overworld.chance_percent", 100.0));
        h.run(admin, "theosis reload");
        TheosisItemService svc = items(h);

        List<ItemStack> theosis = dropsOfKill(h, admin, org.bukkit.entity.Zombie.class, null, false).stream().filter(i -> svc.getRarity(i) != null).toList();
        assertEquals(1, theosis.size());
        // This ordinal comparison depends on Rarity declaring COMMON up to RARE before any higher
        // tier.
        assertTrue(svc.getRarity(theosis.get(0)).ordinal() <= Rarity.RARE.ordinal(), "overworld band COMMON..RARE");

        // Each of the next three kills changes one thing from the first kill: it uses a spawner
        // reason, a theosis_boss tag or a passive Cow.
        assertTrue(dropsOfKill(h, admin, org.bukkit.entity.Zombie.class, null, true).stream().noneMatch(i -> svc.getRarity(i) != null), "spawner mob");
        assertTrue(dropsOfKill(h, admin, org.bukkit.entity.Zombie.class, "theosis_boss", false).stream().noneMatch(i -> svc.getRarity(i) != null), "boss");
        assertTrue(dropsOfKill(h, admin, org.bukkit.entity.Cow.class, null, false).stream().noneMatch(i -> svc.getRarity(i) != null), "animal");
    }

    /** Clicks and a drag on a Theosis item in one tick resend the inventory once; a click on empty slots doesn't. */
    @Test
    void clicksOnTheosisItemsResendTheInventoryOnce() {
        StandInHarness h = new StandInHarness(dir);
        Player admin = h.join("Admin", true);
        Player alex = h.join("Alex", false);
        h.run(admin, "theosis loot RARE Alex");
        // The two ticks let any delayed delivery finish before slot 0 is read.
        h.server.tick(2);
        ItemStack gear = alex.getInventory().getItem(0);
        assertEquals(Rarity.RARE, items(h).getRarity(gear));

        Block block = h.world.getBlockAt(2, 64, 2);
        block.setType(Material.CHEST);
        InventoryView view = alex.openInventory(((Chest) block.getState()).getInventory());
        h.server.tick(1);
        // The baseline is taken after opening the chest and ticking, so only the clicks and drag
        // below can raise the counter.
        int before = Entities.state(alex).inventoryUpdates();
        // Raw slot 54 is hotbar slot 0 below a 27-slot chest.
        h.server.getPluginManager().callEvent(new InventoryClickEvent(view, InventoryType.SlotType.QUICKBAR, 54, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        // The two clicks and the drag all land before the next tick, so the single resend expected
        // below shows they were merged into one.
        h.server.getPluginManager().callEvent(new InventoryClickEvent(view, InventoryType.SlotType.QUICKBAR, 54, ClickType.RIGHT, InventoryAction.PICKUP_HALF));
        h.server.getPluginManager().callEvent(new org.bukkit.event.inventory.InventoryDragEvent(view, null, gear, false, Map.of(3, gear)));
        h.server.tick(1);
        assertEquals(before + 1, Entities.state(alex).inventoryUpdates());

        // Raw slot 10 is an empty chest slot and the action is NOTHING, so no Theosis item is
        // involved and the counter must stay the same.
        h.server.getPluginManager().callEvent(new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, 10, ClickType.LEFT, InventoryAction.NOTHING));
        h.server.tick(1);
        assertEquals(before + 1, Entities.state(alex).inventoryUpdates());
    }

    /**
     * No .nbt tower ships (engine scenes): this makes a small 4x5x4 tower through the stand-in's
     * structure manager (a cobblestone floor, a chest and a leftover structure block) and saves it
     * where StructuresModule loads its templates, plugins/Theosis/structures/towers/tower.nbt. The
     * shipped structures.yml entry "tower" (PLAINS) gets chance 1, its boss is
     * switched on, then an admin reloads.
     */
    private static void installTower(StandInHarness h, Player admin) throws Exception {
        World w = h.world;
        // The floor spans x and z from 3000 to 3003 at y 100. The chest sits at offset 1,1,1 from
        // that corner and the structure block at offset 2,1,2.
        for (int x = 0; x < 4; x++) for (int z = 0; z < 4; z++) w.getBlockAt(3000 + x, 100, 3000 + z).setType(Material.COBBLESTONE);
        w.getBlockAt(3001, 101, 3001).setType(Material.CHEST);
        w.getBlockAt(3002, 101, 3002).setType(Material.STRUCTURE_BLOCK);
        org.bukkit.structure.Structure tower = h.server.getStructureManager().createStructure();
        // The region is 4 wide, 5 tall and 4 deep from the origin corner; false leaves entities
        // out of the template.
        tower.fill(new org.bukkit.Location(w, 3000, 100, 3000), new org.bukkit.util.BlockVector(4, 5, 4), false);
        h.server.getStructureManager().saveStructure(new File(h.plugin.getDataFolder(), "structures/towers/tower.nbt"), tower);
        edit(h, "structures.yml", Map.of("structures.towers.tower.chunk_chance_new", 1.0));
        edit(h, "bosses.yml", Map.of("bosses.structure_bosses.tower.enabled", true));
        // The reload is what makes the saved template and both YAML edits take effect; without it
        // the earlier steps change nothing at runtime.
        h.run(admin, "theosis reload");
    }

    private static Chest chestIn(World w, int chunkX, int chunkZ) {
        // getChunkAt loads the chunk if needed. Only the first chest found is returned, and null
        // means the chunk has no chest tile entity at all.
        for (org.bukkit.block.BlockState state : w.getChunkAt(chunkX, chunkZ).getTileEntities()) {
            if (state instanceof Chest chest) return chest;
        }
        return null;
    }

    /** Loading a new PLAINS chunk places the tower, fills its chest, records it and spawns its boss; a DESERT chunk gets none. */
    @Test
    void chunkLoadPlacesFillsRecordsTowerAndSpawnsItsBoss() throws Exception {
        StandInHarness h = new StandInHarness(dir);
        Player admin = h.join("Admin", true);
        installTower(h, admin);
        assertTrue(h.server.output().contains("[Theosis] Loaded structure: tower (tower.nbt)"));

        // Chunk 40,40 covers blocks 640 to 655 on each axis and loads here for the first time; the
        // 80 ticks give delayed pasting, filling and the boss spawn time to run.
        h.world.getChunkAt(40, 40);
        h.server.tick(80);
        Chest chest = chestIn(h.world, 40, 40);
        assertNotNull(chest, "tower pasted in chunk 40,40");
        // The template's chest is one block above its floor, so a chest at y 65 puts the tower's
        // origin at y 64.
        assertEquals(65, chest.getY());
        // Offset 1,0,1 from the chest matches the structure block's place in the template (3002
        // against 3001 on both axes).
        assertEquals(Material.AIR, chest.getBlock().getRelative(1, 0, 1).getType(), "post.replace_global turned the structure block into air");
        List<ItemStack> contents = new ArrayList<>();
        // getContents returns null for empty slots, so only real stacks are gathered.
        for (ItemStack i : chest.getInventory().getContents()) if (i != null) contents.add(i);
        TheosisItemService svc = items(h);
        assertTrue(contents.stream().anyMatch(i -> svc.getRarity(i) != null), "Theosis item");
        assertTrue(contents.stream().anyMatch(i -> svc.getGemId(i) != null), "gem");
        assertTrue(contents.stream().anyMatch(i -> i.getType().isEdible() || i.getType() == Material.TORCH || i.getType() == Material.COAL
                || i.getType() == Material.ARROW || i.getType().name().endsWith("_INGOT") || i.getType().name().endsWith("_SEEDS")), "pool item");
        assertTrue(h.world.getEntities().stream().anyMatch(e -> e.getScoreboardTags().contains("theosis_structure_boss")), "boss");
        assertTrue(Files.readString(new File(h.plugin.getDataFolder(), "structures/placed.yml").toPath()).contains("id: tower"));

        // Chunk 80,80 spans blocks 1280 to 1295 on both axes. Its biome is set to desert before
        // the chunk is first requested, so the PLAINS-only tower entry must not fire there.
        for (int x = 1280; x < 1296; x++) for (int z = 1280; z < 1296; z++) h.world.setBiome(x, 63, z, org.bukkit.block.Biome.DESERT);
        h.world.getChunkAt(80, 80);
        h.server.tick(40);
        assertNull(chestIn(h.world, 80, 80));
    }

    /** /theosis locate finds the tower the chunk load placed; an unknown id and a tower not placed yet are told so. */
    @Test
    void locateFindsThePlacedTower() throws Exception {
        StandInHarness h = new StandInHarness(dir);
        Player admin = h.join("Admin", true);
        installTower(h, admin);
        // Asked before any chunk has loaded, so nothing has been recorded yet.
        assertTrue(h.run(admin, "theosis locate tower").contains("[to Admin] No placed 'tower' found in this dimension yet."));

        h.world.getChunkAt(40, 40);
        h.server.tick(20);
        Chest chest = chestIn(h.world, 40, 40);
        // The tower's origin is one block west, north and down of its chest; the store keeps its centre (origin + 2).
        String at = (chest.getX() + 1) + " " + (chest.getY() - 1) + " " + (chest.getZ() + 1);
        // The upper-case id in this command shows that structure ids are matched regardless of
        // case.
        List<String> out = h.run(admin, "theosis locate TOWER");
        assertTrue(out.contains("[to Admin] §dNearest tower§7: §f" + at + " §8(world) [click run_command: /tp " + at + "]"), out.toString());
        assertTrue(h.run(admin, "theosis locate nope").contains("[to Admin] Unknown structure: nope"));
    }

    private static List<String> lootrLoot(StandInHarness h, Player looter, String chestKey) {
        // A LootrHolder with the chest key and 27 slots stands as the inventory holder. The
        // starting loot is a single BREAD stack of 3.
        LootGenerateEvent event = new LootGenerateEvent(h.world, looter, new com.fetal.lootr.LootrHolder(chestKey, 27),
                h.server.getLootTable(org.bukkit.NamespacedKey.minecraft("chests/simple_dungeon")), null, stacks(Material.BREAD), false);
        h.server.getPluginManager().callEvent(event);
        // Mapping stacks to strings of the form "TYPExAMOUNT" lets whole rolls be compared with
        // equals across calls.
        return event.getLoot().stream().map(i -> i.getType() + "x" + i.getAmount()).toList();
    }

    /** With LootrPlugin (stand-in in stubs/) the tower chest is registered with Lootr and each player rolls their own loot. */
    @Test
    void lootrPluginGivesEachPlayerTheirOwnTowerLoot() throws Exception {
        StandInHarness h = new StandInHarness(dir);
        Files.createDirectories(dir.resolve("lootr"));
        // The plugin.yml names the main class, and the harness loads and enables it before any
        // player joins or the tower is installed.
        Files.writeString(dir.resolve("lootr/plugin.yml"), "name: LootrPlugin\nversion: '1'\nmain: com.fetal.lootr.LootrPlugin\n");
        com.fetal.lootr.LootrPlugin lootr = (com.fetal.lootr.LootrPlugin) h.server.loadPlugin(dir.resolve("lootr").toFile());
        h.server.enablePlugin(lootr);
        Player admin = h.join("Admin", true);
        Player alex = h.join("Alex", false);
        installTower(h, admin);

        h.world.getChunkAt(40, 40);
        h.server.tick(20);
        Chest chest = chestIn(h.world, 40, 40);
        // The key follows the shape "world,x,y,z", built from the chest's block position.
        String key = "world," + chest.getX() + "," + chest.getY() + "," + chest.getZ();
        assertEquals("minecraft:chests/simple_dungeon", lootr.getLootManager().chest(key).lootTable());
        // An empty chest with no loot table shows the fill was left to LootrPlugin instead of
        // being written into the block.
        assertTrue(java.util.Arrays.stream(chest.getInventory().getContents()).allMatch(i -> i == null));
        assertNull(chest.getLootTable());

        List<String> alexLoot = lootrLoot(h, alex, key);
        assertTrue(alexLoot.size() >= 4, alexLoot.toString());
        // Alex rolls twice and must get an identical list, while Admin's roll for the same key
        // must differ.
        assertEquals(alexLoot, lootrLoot(h, alex, key));
        assertNotEquals(alexLoot, lootrLoot(h, admin, key));
        // A Lootr chest that is not a tower's gets the ordinary container pass: its BREAD stays and, with no
        // allowed stack, one Theosis item is injected.
        List<String> plain = lootrLoot(h, alex, "world,0,64,0");
        assertEquals(2, plain.size());
        assertEquals("BREADx3", plain.get(0));
    }

    /** /theosis dev tower list|place joins TowerDevCommands; the gem locale listener marks a filled chest on its first open. */
    @Test
    void devTowerCommandsAndGemLocaleListenerAreJoined() throws Exception {
        StandInHarness h = new StandInHarness(dir);
        Player admin = h.join("Admin", true);
        Player alex = h.join("Alex", false);
        installTower(h, admin);
        assertTrue(h.run(admin, "theosis dev tower list").contains("[to Admin] Towers: tower"));
        assertTrue(h.server.tabComplete(admin, "theosis dev tower place ").contains("tower"));
        assertTrue(h.run(admin, "theosis dev tower place nope").contains("[to Admin] Unknown tower: nope"));
        assertTrue(h.run(alex, "theosis dev tower list").contains("[to Alex] You do not have permission to do that."));
        List<String> out = h.run(admin, "theosis dev tower place tower");
        // Placed with its origin at 0,64,0, the 4x5x4 template reaches 0+4-1, 64+5-1 and 0+4-1,
        // which is 3,68,3.
        assertTrue(out.containsAll(List.of("[to Admin] Tower placed: tower", "[to Admin] Area: (0,64,0) -> (3,68,3)")), out.toString());

        h.server.tick(20);
        // 1,65,1 is the chest's template offset 1,1,1 added to the origin 0,64,0.
        Chest chest = (Chest) h.world.getBlockAt(1, 65, 1).getState();
        assertTrue(java.util.Arrays.stream(chest.getInventory().getContents()).anyMatch(i -> i != null && items(h).getGemId(i) != null));
        alex.openInventory(chest.getInventory());
        h.server.tick(1);
        // The plugin stores the marker in the chest's persistent data container under its own
        // namespace and the key structure_loot_locale.
        org.bukkit.NamespacedKey marker = new org.bukkit.NamespacedKey(h.plugin, "structure_loot_locale");
        assertEquals("en_us", ((Chest) h.world.getBlockAt(1, 65, 1).getState()).getPersistentDataContainer()
                .get(marker, org.bukkit.persistence.PersistentDataType.STRING));
    }
}
