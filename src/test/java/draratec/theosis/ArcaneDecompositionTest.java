/*
 * Drives the arcane decomposition table, a respawn anchor on a barrel, through a StandInHarness on
 * default config: building it, decomposing gems into dust, extracting a socketed gem, the
 * one-viewer storage view, the tome recipe, tome extraction at a vanilla anvil, break protection
 * and return of menu inputs. The helpers build the station at 3,64,3 and 3,65,3, open it by
 * right-clicking the anchor and click raw slots, returning the chat lines logged meanwhile. Raw
 * slots past the top inventory are the player's own, hotbar slot 0 coming right after the main
 * rows.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.Entities;
import standin.entity.PlayerImpl;

class ArcaneDecompositionTest {
    /**
     * Shared by the restarts inside a test, so a new harness reads what the previous one saved.
     */
    @TempDir Path dir;

    @Test
    void anchorOnABarrelMakesTheStation() {
        // No config callback, so the plugin runs on its defaults.
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        // An anchor alone gives no message; it is then removed so the barrel can take its place.
        assertTrue(place(h, p, 3, 64, 3, Material.RESPAWN_ANCHOR).isEmpty(), "no barrel below: no station");
        h.world.getBlockAt(3, 64, 3).setType(Material.AIR);
        // A barrel with nothing above is no station either; the anchor placed on it at y 65 then
        // announces the table.
        assertTrue(place(h, p, 3, 64, 3, Material.BARREL).isEmpty());
        assertTrue(place(h, p, 3, 65, 3, Material.RESPAWN_ANCHOR)
                .contains("[to Steve] The Arcane Decomposition Table is ready."));
        // The barrel is removed and placed again under the standing anchor, and the table is
        // announced again, so whichever block comes last completes it.
        h.world.getBlockAt(3, 64, 3).setType(Material.AIR);
        assertTrue(place(h, p, 3, 64, 3, Material.BARREL).contains("[to Steve] The Arcane Decomposition Table is ready."),
                "a barrel put under the anchor");
    }

    @Test
    void gemsDecomposeIntoDustAndTheBatchSurvivesARestart() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        station(h, p);
        // The first command fills slot 0, the stone then takes slot 1, and the four further runs
        // stack onto slot 0: five rubies in all.
        h.run(p, "theosis gem theosis:ruby 2");
        p.getInventory().setItem(1, new ItemStack(Material.STONE));
        for (int i = 0; i < 4; i++) h.run(p, "theosis gem theosis:ruby 2");
        open(h, p);
        // Clicking start with an empty middle slot only gives the hint.
        assertTrue(click(h, p, 22, ClickType.LEFT).contains("[to Steve] Put gems or an item with gems in the middle slot."));
        // In the 27-slot table raw 55 is hotbar slot 1: the stone is refused and stays put, while
        // raw 54, hotbar slot 0, moves all five rubies into middle slot 13.
        click(h, p, 55, ClickType.SHIFT_LEFT);
        assertEquals(Material.STONE, p.getInventory().getItem(1).getType(), "stone is no input");
        click(h, p, 54, ClickType.SHIFT_LEFT);
        assertEquals(5, p.getOpenInventory().getTopInventory().getItem(13).getAmount());
        // Starting takes the gems out of slot 13 into the running batch.
        assertTrue(click(h, p, 22, ClickType.LEFT).contains("[to Steve] The station started working."));
        assertNull(p.getOpenInventory().getTopInventory().getItem(13));

        // Disabling the plugins and starting a new harness on the same folder is a restart; the
        // batch has to come back from disk.
        h.server.disablePlugins();
        h = new StandInHarness(dir);
        p = h.join("Steve", true);
        h.world.getBlockAt(3, 64, 3).setType(Material.BARREL); // the stand-in world is not saved: built again
        // Placing the anchor again finds the station, and isBusy shows the batch was restored.
        place(h, p, 3, 65, 3, Material.RESPAWN_ANCHOR);
        ArcaneDecompositionService service = service(h);
        assertTrue(service.isBusy(h.world.getBlockAt(3, 65, 3).getLocation()), "the batch resumed");
        // 125 ticks finish the batch; its output is read from the station's virtual storage, not
        // from the block.
        h.server.tick(125);
        ItemStack dust = service.getVirtualStorageSnapshot(h.world.getBlockAt(3, 65, 3).getLocation())[0];
        assertEquals(ArcaneDecompositionService.DustType.REFINED, service.arcaneDustType(dust));
        // Five gems give five Refined Arcane Dust.
        assertEquals(5, dust.getAmount());
        assertEquals("§bRefined Arcane Dust", dust.getItemMeta().getDisplayName());
    }

    @Test
    void socketedGemComesBackForOneDustAndTheLevels() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        station(h, p);
        // The sword has two sockets, the first holding onyx at 2 and the second empty; two refined
        // dust go in slot 1.
        p.getInventory().setItem(0, GemsTest.socketed(Material.IRON_SWORD, "theosis:onyx@2;empty"));
        ItemStack dust = service(h).createDust("en_us", ArcaneDecompositionService.DustType.REFINED);
        dust.setAmount(2);
        p.getInventory().setItem(1, dust);
        open(h, p);
        // Raw 54 moves the sword into the middle slot, and start then opens the 54-slot extraction
        // view instead of running a batch.
        click(h, p, 54, ClickType.SHIFT_LEFT);
        click(h, p, 22, ClickType.LEFT);
        assertEquals(54, p.getOpenInventory().getTopInventory().getSize(), "the extraction view");
        // In the 54-slot view raw 82 is hotbar slot 1, so the two dust move in; slot 18 is clicked
        // next and slot 49 starts the extraction.
        click(h, p, 82, ClickType.SHIFT_LEFT);
        click(h, p, 18, ClickType.LEFT);
        // With no levels the start is refused; at 5 levels it goes through, costs three leaving 2,
        // and the table view comes back.
        assertTrue(click(h, p, 49, ClickType.LEFT).contains("[to Steve] You do not have enough levels."));
        p.setLevel(5);
        assertTrue(click(h, p, 49, ClickType.LEFT).contains("[to Steve] The station started working."));
        assertEquals(2, p.getLevel());
        assertEquals(27, p.getOpenInventory().getTopInventory().getSize(), "back at the table");
        // After 120 ticks storage slot 0 holds the sword with both sockets empty and slot 1 the
        // onyx at 2.
        h.server.tick(120);
        ItemStack[] storage = service(h).getVirtualStorageSnapshot(h.world.getBlockAt(3, 65, 3).getLocation());
        assertEquals("empty;empty", GemsTest.pdc(storage[0], "theosis_gems", PersistentDataType.STRING));
        assertEquals("theosis:onyx", GemsTest.pdc(storage[1], "theosis_gem_id", PersistentDataType.STRING));
        assertEquals(2, GemsTest.pdc(storage[1], "theosis_gem_tier", PersistentDataType.INTEGER));
        // Only one dust is used; the other comes back as a SUGAR stack in hotbar slot 0, freed
        // when the sword went in.
        assertEquals(1, p.getInventory().getItem(0).getAmount(), "one dust used, the other given back");
        assertEquals(Material.SUGAR, p.getInventory().getItem(0).getType());
    }

    @Test
    void stationStorageHasOneViewerAndIsSavedOnEachChange() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        Player alex = h.join("Alex", false);
        station(h, p);
        // Each station has its own file under arcane-stations named by world UID and coordinates;
        // it is read straight from disk to show each change is saved at once.
        java.io.File file = h.plugin.getDataFolder().toPath().resolve("arcane-stations")
                .resolve(h.world.getUID() + "_3_65_3.yml").toFile();
        p.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        open(h, p);
        // Slot 24 of the table opens the 9-slot storage view, where raw 9 + 27 is hotbar slot 0,
        // so the shift-click moves the three diamonds in.
        click(h, p, 24, ClickType.LEFT);
        assertEquals(9, p.getOpenInventory().getTopInventory().getSize(), "the storage view");
        click(h, p, 9 + 27, ClickType.SHIFT_LEFT);
        assertEquals(new ItemStack(Material.DIAMOND, 3),
                YamlConfiguration.loadConfiguration(file).getItemStack("items.0"));

        // Alex opens the same table while Steve still views the storage, and is refused with the
        // busy message.
        open(h, alex);
        assertTrue(click(h, alex, 24, ClickType.LEFT).contains("[to Alex] The station is busy."));
        // A right click on storage slot 0 takes the larger half, 2 of 3, onto the cursor, and the
        // file at once holds the 1 left.
        click(h, p, 0, ClickType.RIGHT);
        assertEquals(2, p.getItemOnCursor().getAmount());
        assertEquals(1, YamlConfiguration.loadConfiguration(file).getItemStack("items.0").getAmount());
        // Slot 8 of the storage view leads back to the table, which frees the storage for Alex.
        click(h, p, 8, ClickType.LEFT);
        assertEquals(27, p.getOpenInventory().getTopInventory().getSize(), "back to the table");
        click(h, alex, 24, ClickType.LEFT);
        assertEquals(1, alex.getOpenInventory().getTopInventory().getItem(0).getAmount(), "free again");
    }

    @Test
    void eightDustAroundABookCraftATomeAndNothingElse() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        // Crude dust for the crude tome recipe, whose P choice must accept the dust item.
        ItemStack dust = service(h).createDust("en_us", ArcaneDecompositionService.DustType.CRUDE);
        ShapedRecipe recipe = (ShapedRecipe) h.server.getRecipe(new NamespacedKey("theosis", "arcane_tome_crude"));
        assertArrayEquals(new String[] {"PPP", "PLP", "PPP"}, recipe.getShape());
        assertTrue(recipe.getChoiceMap().get('P').test(dust));
        CraftingInventory grid = (CraftingInventory) Bukkit.createInventory(null, InventoryType.WORKBENCH, "Crafting");
        p.openInventory(grid);

        // Dust on all eight outer slots and a BOOK in the centre.
        ItemStack[] tome = {dust, dust, dust, dust, new ItemStack(Material.BOOK), dust, dust, dust, dust};
        // For each grid the result a vanilla match would give is set, and the plugin decides what
        // stays.
        assertEquals("§7Crude Arcane Tome", craft(h, p, grid, tome, recipe.getResult()).getItemMeta().getDisplayName());
        ItemStack[] plain = tome.clone();
        plain[0] = new ItemStack(Material.GUNPOWDER);
        // One dust swapped for plain gunpowder must clear the tome, and dust in a TNT layout must
        // clear the TNT.
        assertNull(craft(h, p, grid, plain, recipe.getResult()), "plain gunpowder is no dust");
        ItemStack sand = new ItemStack(Material.SAND);
        assertNull(craft(h, p, grid, new ItemStack[] {dust, sand, dust, sand, dust, sand, dust, sand, dust},
                new ItemStack(Material.TNT)), "dust is not gunpowder for tnt");
    }

    /** Lays out the grid; the server matches result and fires PrepareItemCraftEvent: what stays in the result slot. */
    static ItemStack craft(StandInHarness h, Player p, CraftingInventory grid, ItemStack[] matrix, ItemStack matched) {
        // No recipe is given to the grid, so the PrepareItemCraftEvent listeners alone decide
        // whether the matched result stays.
        grid.setMatrix(matrix);
        grid.setResult(matched);
        h.server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, p.getOpenInventory(), false));
        return grid.getResult();
    }

    @Test
    void tomeExtractsABookAndTheBookMergesAboveTheVanillaCap() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        p.setLevel(30);
        AnvilInventory anvil = GemsTest.openAnvil(h, p);
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.addEnchantment(Enchantment.SHARPNESS, 5);
        sword.addEnchantment(Enchantment.UNBREAKING, 3);
        ItemStack tome = service(h).createTome("en_us", ArcaneDecompositionService.TomeType.REFINED);
        // A plain book as base gives nothing; the tome is cloned there so the original is still
        // whole for the next use.
        assertNull(GemsTest.anvil(h, p, anvil, new ItemStack(Material.BOOK), tome.clone()), "a book is no base");

        // A clone of the sword goes in, and the extracted book holds both its enchantments at
        // their levels; this costs 12 levels.
        ItemStack book = GemsTest.anvil(h, p, anvil, sword.clone(), tome);
        assertTrue(service(h).isArcaneExtractedBook(book));
        assertEquals(Map.of(Enchantment.SHARPNESS, 5, Enchantment.UNBREAKING, 3),
                ((EnchantmentStorageMeta) book.getItemMeta()).getStoredEnchants());
        assertEquals(18, p.getLevel());
        // The refined tome consumes the base item, unlike the perfect tome in the arcane anvil
        // test.
        assertNull(anvil.getItem(0), "a refined tome takes the item");

        // The original sword, still at Sharpness V and Unbreaking III, merged with the book gives
        // VI and IV, each above the vanilla cap, leaving 5 of 18 levels.
        ItemStack merged = GemsTest.anvil(h, p, anvil, sword, book);
        assertEquals(6, merged.getEnchantmentLevel(Enchantment.SHARPNESS));
        assertEquals(4, merged.getEnchantmentLevel(Enchantment.UNBREAKING));
        assertEquals(5, p.getLevel(), "12 plus one level for the second enchantment");
    }

    @Test
    void tableIsProtectedWhileHoldingItemsAndMenuInputsComeBack() throws Exception {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        station(h, p);
        PlayerImpl steve = Entities.state(p);
        // An empty idle table can be broken; the anchor is placed back afterwards.
        assertTrue(steve.breakBlock(h.world.getBlockAt(3, 65, 3)), "an empty idle table breaks");
        place(h, p, 3, 65, 3, Material.RESPAWN_ANCHOR);
        // One diamond is put straight into the station's storage, so breaking the barrel below is
        // refused with the message and the barrel stays.
        service(h).applyVirtualStorageSnapshot(h.world.getBlockAt(3, 65, 3).getLocation(),
                new ItemStack[] {new ItemStack(Material.DIAMOND)});
        // Only lines logged after this point are checked.
        int from = h.server.output().size();
        assertFalse(steve.breakBlock(h.world.getBlockAt(3, 64, 3)));
        assertTrue(h.server.output().subList(from, h.server.output().size())
                .contains("[to Steve] The table is busy, open or holds items."));
        assertEquals(Material.BARREL, h.world.getBlockAt(3, 64, 3).getType());

        // A jade gem is given and shift-clicked from hotbar slot 0 into the open table.
        h.run(p, "theosis gem theosis:jade 3");
        open(h, p);
        click(h, p, 54, ClickType.SHIFT_LEFT);
        assertNull(p.getInventory().getItem(0));
        // Shutting down with the gem still in the menu hands it back to the player's slot 0.
        h.server.disablePlugins();
        assertEquals("theosis:jade", GemsTest.pdc(p.getInventory().getItem(0), "theosis_gem_id",
                PersistentDataType.STRING), "given back at shutdown");

        // What a shutdown on a region-threaded server leaves for a player it could not reach.
        YamlConfiguration left = new YamlConfiguration();
        // The recovery file is named by the player's UUID and holds a list under inputs; after the
        // restart and one tick the player gets the two emeralds and a message.
        left.set("inputs", List.of(new ItemStack(Material.EMERALD, 2)));
        left.save(h.plugin.getDataFolder().toPath().resolve("arcane-input-recovery/" + p.getUniqueId() + ".yml").toFile());
        h = new StandInHarness(dir);
        p = h.join("Steve", true);
        h.server.tick(1);
        assertTrue(h.server.output().contains("[to Steve] Items left in an arcane menu were returned to you."));
        assertEquals(new ItemStack(Material.EMERALD, 2), p.getInventory().getItem(0));
    }

    static ArcaneDecompositionService service(StandInHarness h) {
        return ((TheosisPlugin) h.plugin).moduleManager().arcaneDecompositionModule().service();
    }

    static void station(StandInHarness h, Player p) {
        // Barrel first, then the anchor on top.
        place(h, p, 3, 64, 3, Material.BARREL);
        place(h, p, 3, 65, 3, Material.RESPAWN_ANCHOR);
    }

    /** The player places the block from the hand; returns what was logged. */
    static List<String> place(StandInHarness h, Player p, int x, int y, int z, Material type) {
        // Output size before the placement, so only lines logged during it are returned.
        int from = h.server.output().size();
        p.getInventory().setItemInMainHand(new ItemStack(type));
        Entities.state(p).placeBlock(h.world.getBlockAt(x, y, z));
        return List.copyOf(h.server.output().subList(from, h.server.output().size()));
    }

    /** Right-clicks the anchor. */
    static void open(StandInHarness h, Player p) {
        // Main-hand right-click on the anchor's top face at 3,65,3.
        h.server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null,
                h.world.getBlockAt(3, 65, 3), BlockFace.UP, EquipmentSlot.HAND));
    }

    /** Clicks a raw slot of the open view, then lets a tick pass; returns what was logged. */
    static List<String> click(StandInHarness h, Player p, int rawSlot, ClickType type) {
        int from = h.server.output().size();
        // Every click is reported as a CONTAINER slot, also for the player's own slots; a shift
        // click is sent as MOVE_TO_OTHER_INVENTORY, any other as PICKUP_ALL.
        h.server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER,
                rawSlot, type, type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL));
        // One tick, so work scheduled after the click runs before the logged lines are taken.
        h.server.tick(1);
        return List.copyOf(h.server.output().subList(from, h.server.output().size()));
    }
}
