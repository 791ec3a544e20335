/*
 * Tests for the arcane lantern, each run on a StandInHarness server rooted in a fresh temp
 * directory. The helpers craft through a workbench inventory and a PrepareItemCraftEvent, detect
 * the lantern by a byte in its persistent data, place blocks as a player and read the server
 * output printed since a given index. The tests cover locale-aware crafting, one lantern per
 * chunk, state that survives a plugin disable and enable through arcane_lantern_state.yml, and
 * what the protected zone does to elite mobs, damage, explosions and boss spawns.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.Entities;
import standin.inventory.StandInCraftingInventory;

class ArcaneLanternTest {
    /**
     * JUnit gives each test its own directory, so files written under plugins/Theosis before the
     * harness is built are what that test's plugin sees.
     */
    @TempDir Path dir;

    /** The crafter puts the items in a workbench; the server finds the matching recipe and prepares the result. */
    private static ItemStack craft(StandInHarness h, Player crafter, Material... items) {
        // The cast expects the server to return its own crafting inventory type for WORKBENCH.
        StandInCraftingInventory grid = (StandInCraftingInventory) Bukkit.createInventory(null, InventoryType.WORKBENCH, "Crafting");
        InventoryView view = crafter.openInventory(grid);
        // The matrix holds only as many slots as items were passed, with item i in slot i.
        ItemStack[] matrix = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) matrix[i] = new ItemStack(items[i]);
        grid.setMatrix(matrix);
        // A recipe is taken when it is shapeless, has the same ingredient count, and its first two
        // choices accept the first two items, so callers must pass at least two items. If several
        // match, the last one wins. LANTERN with STICK matches nothing, so no recipe or result is
        // set.
        for (Iterator<Recipe> it = Bukkit.recipeIterator(); it.hasNext();) {
            if (it.next() instanceof ShapelessRecipe r && r.getChoiceList().size() == items.length
                    && r.getChoiceList().get(0).test(matrix[0]) && r.getChoiceList().get(1).test(matrix[1])) {
                grid.setRecipe(r);
                grid.setResult(r.getResult());
            }
        }
        // The plugin's listener sees the prepared grid and may rewrite or clear the result, so the
        // returned value is whatever the listener left.
        h.server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, view, false));
        crafter.closeInventory();
        return grid.getResult();
    }

    /**
     * True only for a non-null item with meta whose arcane_lantern_item key holds byte 1. A plain
     * lantern, or no item at all, gives false.
     */
    private static boolean marked(StandInHarness h, ItemStack item) {
        return item != null && item.hasItemMeta() && Byte.valueOf((byte) 1).equals(item.getItemMeta()
                .getPersistentDataContainer().get(new NamespacedKey(h.plugin, "arcane_lantern_item"), PersistentDataType.BYTE));
    }

    private static boolean place(StandInHarness h, Player p, ItemStack item, int x, int z) {
        p.getInventory().setItemInMainHand(item);
        // Blocks always go at y 64, and the return value says whether the placement went through.
        return Entities.state(p).placeBlock(h.world.getBlockAt(x, 64, z));
    }

    private static List<String> said(StandInHarness h, int from) {
        // Copies from `from` to the current end, so later output does not change the list. Take
        // `from` before the action being checked.
        return new ArrayList<>(h.server.output().subList(from, h.server.output().size()));
    }

    @Test
    void aLanternWithRottenFleshCraftsTheArcaneLanternNamedInTheCraftersLocale() throws Exception {
        // The Spanish language file must exist before the harness starts, so that the plugin loads
        // it.
        Path es = dir.resolve("plugins/Theosis/lang/es_es.yml");
        Files.createDirectories(es.getParent());
        Files.writeString(es, "arcane_lantern:\n  item:\n    name: \"&dFarol arcano\"\n    lore: \"&7Protege este chunk\"\n");
        StandInHarness h = new StandInHarness(dir);
        Player alex = h.join("Alex", false);
        Player sofia = h.join("Sofia", false);
        // The locale string matches the es_es.yml file name, so Sofia's craft gets the Spanish
        // name.
        Entities.state(sofia).setLocale("es_es");

        ItemStack english = craft(h, alex, Material.LANTERN, Material.ROTTEN_FLESH);
        ItemStack spanish = craft(h, sofia, Material.SOUL_LANTERN, Material.ROTTEN_FLESH);
        assertEquals(Material.LANTERN, english.getType());
        // The & colour codes in the language text come back as § codes, and Alex, with no locale
        // set, gets the English name.
        assertEquals("§dArcane Lantern", english.getItemMeta().getDisplayName());
        assertEquals(Material.SOUL_LANTERN, spanish.getType());
        assertEquals("§dFarol arcano", spanish.getItemMeta().getDisplayName());
        assertTrue(marked(h, english) && marked(h, spanish));
        // The glint is checked only as the meta having at least one enchantment.
        assertTrue(!english.getItemMeta().getEnchants().isEmpty(), "glint");
        assertFalse(marked(h, craft(h, alex, Material.LANTERN, Material.STICK)), "no recipe, no lantern");
    }

    @Test
    void placingProtectsOneChunkOnceBreakingDropsTheItemAndTheStateSurvivesARestart() throws Exception {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Alex", false);
        // At x and z of 8.5 the player stands in chunk (0,0), which spans blocks 0 to 15. So (3,3)
        // and (12,12) share that chunk, while (40,3) falls in chunk (2,0), since 40 >> 4 = 2.
        p.teleport(new Location(h.world, 8.5, 64, 8.5));
        ItemStack lantern = craft(h, p, Material.LANTERN, Material.ROTTEN_FLESH);

        int from = h.server.output().size();
        // Each placement uses a clone, so what the placement consumes never changes the crafted
        // stack used later.
        assertTrue(place(h, p, lantern.clone(), 3, 3));
        // The chat message and the title are only looked for after these 45 ticks.
        h.server.tick(45);
        assertTrue(said(h, from).contains("[to Alex] The arcane lantern now protects this chunk."));
        assertTrue(said(h, from).contains("[title to Alex] Arcane Lantern / This chunk is protected"));

        from = h.server.output().size();
        assertFalse(place(h, p, lantern.clone(), 12, 12), "one lantern a chunk");
        assertEquals(Material.AIR, h.world.getBlockAt(12, 64, 12).getType());
        assertTrue(said(h, from).contains("[to Alex] This chunk is already protected by an arcane lantern."));
        assertTrue(place(h, p, lantern.clone(), 40, 3), "another chunk");

        // Disabling writes the state file, which must list both placed lanterns.
        h.server.disablePlugins();
        File state = new File(h.plugin.getDataFolder(), "arcane_lantern_state.yml");
        assertEquals(2, YamlConfiguration.loadConfiguration(state).getMapList("lanterns").size());
        h.server.enablePlugin(h.plugin);
        // After re-enabling, a few ticks pass so the reloaded state applies before the next
        // placement attempt.
        h.server.tick(10);
        from = h.server.output().size();
        assertFalse(place(h, p, lantern.clone(), 12, 12), "still protected after the restart");

        // This is the first lantern, placed at (3,3) in chunk (0,0).
        Block block = h.world.getBlockAt(3, 64, 3);
        assertTrue(Entities.state(p).breakBlock(block));
        assertTrue(said(h, from).contains("[to Alex] The arcane lantern's protection has faded."));
        assertTrue(h.world.getEntitiesByClass(Item.class).stream().anyMatch(i -> marked(h, i.getItemStack())));
        h.server.tick(5);
        // Once the file is saved again it keeps only the lantern in chunk (2,0).
        assertEquals(1, YamlConfiguration.loadConfiguration(state).getMapList("lanterns").size());
        assertTrue(place(h, p, lantern.clone(), 12, 12), "the chunk is free again");
    }

    @Test
    void insideTheZoneElitesAndPlayersCannotHarmEachOtherElitesArePushedOutAndExplosionsSpareTheLantern() {
        StandInHarness h = new StandInHarness(dir);
        ((TheosisPlugin) h.plugin).configService().variants().set("variants.zombie_venom.chance", 1.0);
        Player p = h.join("Alex", true);
        p.teleport(new Location(h.world, 8.5, 64, 8.5));
        // The zombie spawns at (12.5, 12.5), inside the chunk that the lantern is about to
        // protect.
        LivingEntity intruder = h.world.spawn(new Location(h.world, 12.5, 64, 12.5), Zombie.class);
        assertTrue(place(h, p, craft(h, p, Material.LANTERN, Material.ROTTEN_FLESH), 3, 3));
        h.server.tick(10);
        Location out = intruder.getLocation();
        // Any point at least four blocks beyond the chunk's 0 to 15 span on either axis counts as
        // pushed out.
        assertTrue(out.getX() < -4 || out.getX() >= 20 || out.getZ() < -4 || out.getZ() >= 20, "pushed out: " + out);

        // The elite spawns at x 30.5, outside the protected chunk, so only the targeting and
        // damage rules are being tested, not the push-out.
        Zombie elite = h.world.spawn(new Location(h.world, 30.5, 64, 8.5), Zombie.class);
        assertTrue(elite.getScoreboardTags().contains("theosis_variant"));
        elite.setTarget(p);
        assertNull(elite.getTarget(), "cannot target a protected player");
        p.damage(5.0, elite);
        // 20.0 is full health, so the elite's hit was cancelled completely.
        assertEquals(20.0, p.getHealth());
        double health = elite.getHealth();
        elite.damage(5.0, p);
        assertEquals(health, elite.getHealth());
        h.server.tick(1);
        assertTrue(h.server.output().contains("[actionbar to Alex] The arcane barrier repels the creature."));

        // The lantern and the floor at (5,63,5) lie in chunk (0,0), and (40,63,40) lies in chunk
        // (2,2).
        Block lanternBlock = h.world.getBlockAt(3, 64, 3);
        Block floor = h.world.getBlockAt(5, 63, 5);
        Block outside = h.world.getBlockAt(40, 63, 40);
        Creeper creeper = h.world.spawn(new Location(h.world, 30.5, 64, 30.5), Creeper.class);
        creeper.addScoreboardTag("theosis_boss");
        // A mutable list is needed because listeners remove protected blocks from blockList().
        EntityExplodeEvent blast = new EntityExplodeEvent(creeper, lanternBlock.getLocation(),
                new ArrayList<>(List.of(lanternBlock, floor, outside)), 1f);
        h.server.getPluginManager().callEvent(blast);
        assertEquals(List.of(outside), blast.blockList());

        // The command's returned lines are not inspected. The refusal is read from the output
        // after the ticks.
        assertTrue(h.run(p, "theosis boss spawn 8 64 8").size() >= 0);
        h.server.tick(5);
        assertTrue(h.server.output().contains("[to Alex] That place is protected."));
    }
}
