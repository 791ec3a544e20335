package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import draratec.theosis.modules.enchantlibrary.EnchantLibraryService;
import standin.entity.Entities;
import standin.inventory.StandInCraftingInventory;

/** The enchant library: craft, place, open, deposit, withdraw, access, protection, anvil. */
class EnchantLibraryTest {
    /**
     * Key of the plugin's library recipe; its result is the library item that build and the
     * placement test put in Alex's hand.
     */
    private static final NamespacedKey RECIPE = new NamespacedKey("theosis", "enchant_library_barrel");

    /**
     * JUnit gives each test a fresh directory; data files land under plugins/Theosis inside it.
     */
    @TempDir Path dir;
    /**
     * Set by start, so these three fields are null until a test calls it.
     */
    private StandInHarness h;
    private Player alex;
    /**
     * The library position (5,70,5); build puts the two shelves at x=4 and x=6 on the same row.
     */
    private Block barrel;

    /** Starts the server with the given data files (path, text pairs); Alex joins. */
    private EnchantLibraryService start(String... files) {
        try {
            // files is read in pairs: an even index holds a path under the plugin folder, the next
            // index holds its text. An odd count would fail at files[i + 1]. Example:
            // start("config.yml", "...capacity: 6") writes one file.
            for (int i = 0; i < files.length; i += 2) {
                Path file = dir.resolve("plugins/Theosis").resolve(files[i]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, files[i + 1]);
            }
        } catch (IOException e) {
            // Rethrown unchecked so that tests calling start need no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
        // The files are written before the harness is built, so the plugin already finds them when
        // it starts.
        h = new StandInHarness(dir);
        alex = h.join("Alex", false);
        barrel = h.world.getBlockAt(5, 70, 5);
        // The returned service lets tests ask about library state directly instead of going
        // through events.
        return ((TheosisPlugin) h.plugin).moduleManager().enchantLibraryModule().service();
    }

    /** Alex places the recipe's library item (facing north) with a bookshelf west and east of it. */
    private void build() {
        h.world.getBlockAt(4, 70, 5).setType(Material.BOOKSHELF);
        h.world.getBlockAt(6, 70, 5).setType(Material.BOOKSHELF);
        // The recipe's own result is placed, not a plain barrel, because a plain barrel does not
        // become a library.
        alex.getInventory().setItemInMainHand(h.server.getRecipe(RECIPE).getResult());
        Entities.state(alex).placeBlock(barrel);
        // Two ticks give work scheduled by the placement time to run before the caller asserts.
        h.server.tick(2);
    }

    private static ItemStack book(int level, Enchantment... enchants) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        // Every enchantment gets the same level; the true flag skips level limits, which is how a
        // level 11 book can be made.
        for (Enchantment e : enchants) meta.addStoredEnchant(e, level, true);
        book.setItemMeta(meta);
        return book;
    }

    /**
     * Returns whether a listener cancelled the click, which the tests read as the plugin having
     * taken over the interaction.
     */
    private boolean rightClick(Player p, Block block) {
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP, EquipmentSlot.HAND);
        h.server.getPluginManager().callEvent(e);
        return e.isCancelled();
    }

    private void click(Player p, int raw, ClickType type) {
        InventoryView view = p.getOpenInventory();
        // The action is always PICKUP_ALL, whatever the click type; the slot type comes from the
        // open view. The tick lets screen changes made in response take effect.
        h.server.getPluginManager().callEvent(new InventoryClickEvent(view, view.getSlotType(raw), raw, type, InventoryAction.PICKUP_ALL));
        h.server.tick(1);
    }

    /** Puts the book in Alex's inventory slot 9 and clicks it (raw 54 under the 54-slot library screen). */
    private void deposit(ItemStack book) {
        // Under a 54-slot top inventory, raw slot 54 is the first bottom slot, which is player
        // inventory slot 9.
        alex.getInventory().setItem(9, book);
        click(alex, 54, ClickType.LEFT);
    }

    private boolean said(Player p, String text) {
        return h.server.output().contains("[to " + p.getName() + "] " + text);
    }

    private String lore(int raw, int line) {
        // Reads a lore line from the open view; an empty slot or an item without lore throws.
        return alex.getOpenInventory().getItem(raw).getItemMeta().getLore().get(line);
    }

    @Test
    void libraryRecipeGivesTheItemInTheCraftersLocaleAndLookAlikeGridsNothing() {
        // Only the Spanish file overrides the item name, so Alex keeps the bundled English name.
        start("lang/es_es.yml", "enchant_library:\n  item:\n    name: \"&dBiblioteca Arcana\"\n");
        Player sofia = h.join("Sofia", false);
        Entities.state(sofia).setLocale("es_es");
        assertTrue(Entities.state(alex).hasDiscoveredRecipe(RECIPE) && Entities.state(sofia).hasDiscoveredRecipe(RECIPE));
        ShapedRecipe recipe = (ShapedRecipe) h.server.getRecipe(RECIPE);
        ItemStack eye = new ItemStack(Material.ENDER_EYE);
        for (Player p : List.of(alex, sofia)) {
            // The same grid is tried with the right core (nether star) and with a look-alike core
            // (diamond), for both locales.
            for (Material core : List.of(Material.NETHER_STAR, Material.DIAMOND)) {
                StandInCraftingInventory grid = (StandInCraftingInventory) Bukkit.createInventory(null, InventoryType.WORKBENCH, null);
                InventoryView view = p.openInventory(grid);
                // Row-major 3x3: eyes across the top, eye-barrel-eye in the middle, and the core
                // alone in the bottom centre.
                grid.setMatrix(new ItemStack[] {eye, eye, eye, eye, new ItemStack(Material.BARREL), eye, null, new ItemStack(core), null});
                grid.setRecipe(recipe);
                // Stands in for the server matching the recipe with a plain barrel result; the
                // plugin either swaps in its item or clears it.
                grid.setResult(new ItemStack(Material.BARREL));
                h.server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, view, false));
                CraftItemEvent take = new CraftItemEvent(recipe, view, InventoryType.SlotType.RESULT, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL, -1);
                h.server.getPluginManager().callEvent(take);
                // A diamond core must leave no result, and taking from the result slot must be
                // cancelled.
                if (core == Material.DIAMOND) {
                    assertNull(grid.getResult());
                    assertTrue(take.isCancelled());
                } else {
                    String name = p == alex ? "§dArcane Library" : "§dBiblioteca Arcana";
                    assertEquals(name, grid.getResult().getItemMeta().getDisplayName());
                    assertEquals(name, take.getCurrentItem().getItemMeta().getDisplayName());
                }
                // Closed so that the next iteration opens a fresh grid.
                p.closeInventory();
            }
        }
    }

    @Test
    void placedLibraryAwakensOnceItsShelvesStandBesideItsFront() {
        EnchantLibraryService library = start();
        alex.getInventory().setItemInMainHand(new ItemStack(Material.BARREL));
        // A vanilla barrel at (5,70,9), away from the library spot, must stay an ordinary barrel.
        Entities.state(alex).placeBlock(h.world.getBlockAt(5, 70, 9));
        assertFalse(library.isLibraryBlock(h.world.getBlockAt(5, 70, 9)), "a plain barrel became a library");
        alex.getInventory().setItemInMainHand(h.server.getRecipe(RECIPE).getResult());
        Entities.state(alex).placeBlock(barrel);
        h.server.tick(2);
        assertTrue(said(alex, "Arcane Library placed. Put a bookshelf on each side of its front to awaken it."));
        assertFalse(library.isStructureReadyMarked(barrel));
        // Right-clicking an unawakened library is still cancelled, and it only explains what is
        // missing.
        assertTrue(rightClick(alex, barrel));
        assertTrue(said(alex, "The library needs a bookshelf on each side of its front."));

        for (int x : new int[] {4, 6}) {
            // Chiseled bookshelves count as shelves for the structure.
            alex.getInventory().setItemInMainHand(new ItemStack(Material.CHISELED_BOOKSHELF));
            Entities.state(alex).placeBlock(h.world.getBlockAt(x, 70, 5));
        }
        h.server.tick(2);
        assertTrue(library.isStructureReadyMarked(barrel));
        // Breaking one shelf clears the ready mark again after the ticks.
        Entities.state(alex).breakBlock(h.world.getBlockAt(6, 70, 5));
        h.server.tick(2);
        assertFalse(library.isStructureReadyMarked(barrel));
    }

    @Test
    void rightClickOpensTheLibraryScreenWithPagesOfEnchantIcons() {
        start();
        build();
        // The deposits below run while the screen opened from the shelf is showing.
        assertTrue(rightClick(alex, h.world.getBlockAt(4, 70, 5)), "the structure's bookshelf opens the library too");
        // One level 1 book per enchantment; each one adds 1 point.
        for (Enchantment e : Enchantment.values()) deposit(book(1, e));
        alex.closeInventory();

        // (5,70,7) is not beside the front, so this shelf is not part of the structure and opens
        // nothing.
        h.world.getBlockAt(5, 70, 7).setType(Material.BOOKSHELF);
        assertFalse(rightClick(alex, h.world.getBlockAt(5, 70, 7)));
        assertEquals(InventoryType.CRAFTING, alex.getOpenInventory().getType());
        assertTrue(rightClick(alex, barrel));
        assertEquals("§5Arcane Library", alex.getOpenInventory().getTitle());
        // 41 enchantments less binding gives 40 one-point books, against the default capacity
        // shown.
        assertEquals("§7Capacity: §f40/4096", lore(4, 0));
        // Page one shows icons in slots 18..44, which is 27 icons; 40 - 27 = 13 remain for page
        // two, filling slots 18..30.
        for (int slot = 18; slot <= 44; slot++) assertEquals(Material.ENCHANTED_BOOK, alex.getOpenInventory().getItem(slot).getType());
        // Raw slot 53 turns the page, and raw slot 49 below closes the screen.
        click(alex, 53, ClickType.LEFT);
        // 41 enchantments less the blacklisted curse of binding: 13 on the second page.
        assertEquals(Material.ENCHANTED_BOOK, alex.getOpenInventory().getItem(30).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, alex.getOpenInventory().getItem(31).getType());
        click(alex, 49, ClickType.LEFT);
        assertEquals(InventoryType.CRAFTING, alex.getOpenInventory().getType());
    }

    @Test
    void clickingABookInTheInventoryStoresItsPointsUpToTheCapacity() {
        // Capacity 6 is small enough for the second Sharpness 3 deposit to overflow.
        start("config.yml", "enchant_library:\n  capacity: 6\n");
        build();
        rightClick(alex, barrel);
        ItemStack two = book(3, Enchantment.SHARPNESS);
        two.setAmount(2);
        // Only one book of the stack of two is stored, worth 4 points at level 3.
        deposit(two);
        assertTrue(said(alex, "Stored Sharpness 3."));
        assertEquals(1, alex.getInventory().getItem(9).getAmount());
        assertEquals("§7Points: §f4", lore(18, 0));

        deposit(book(1, Enchantment.SHARPNESS, Enchantment.UNBREAKING));
        assertTrue(said(alex, "Only books with a single enchantment can be stored."));
        // Level 11 is refused, while the two-enchant book before it is refused for its count.
        deposit(book(11, Enchantment.SHARPNESS));
        assertTrue(said(alex, "This library does not take or give that level."));
        // 4 stored + 4 more = 8 > 6, so the book is refused and stays in slot 9.
        deposit(book(3, Enchantment.SHARPNESS));
        assertTrue(said(alex, "The library is full."));
        assertEquals("§7Capacity: §f4/6", lore(4, 0));
        assertEquals(Material.ENCHANTED_BOOK, alex.getInventory().getItem(9).getType());
    }

    @Test
    void leftClickTakesTheHighestAffordableLevelRightClickPicksOneAndAFullInventoryIsRefused() {
        start();
        build();
        rightClick(alex, barrel);
        // Worth 16 + 4 = 20 points in all; point values grow as 1, 2, 4, 8, 16 across the levels
        // used in these tests.
        deposit(book(5, Enchantment.SHARPNESS));
        deposit(book(3, Enchantment.SHARPNESS));
        // Cleared so that the taken book lands in slot 0.
        alex.getInventory().clear();
        // Level 5 costs 16 of the 20 points, leaving 4.
        click(alex, 18, ClickType.LEFT);
        assertTrue(said(alex, "Took Sharpness 5 for 16 points."));
        assertEquals(5, ((EnchantmentStorageMeta) alex.getInventory().getItem(0).getItemMeta()).getStoredEnchants().get(Enchantment.SHARPNESS));

        click(alex, 18, ClickType.RIGHT);
        assertEquals("§5Choose a level", alex.getOpenInventory().getTitle());
        // With 4 points left, the gray dye in slot 12 marks a level the balance can't pay; slot 11
        // gives level 3 for exactly 4.
        assertEquals(Material.GRAY_DYE, alex.getOpenInventory().getItem(12).getType());
        click(alex, 12, ClickType.LEFT);
        assertTrue(said(alex, "Not enough points for that level."));
        // Fills every empty slot of the 36 storage slots, so the take must be refused for space,
        // not for points.
        for (int i = 0; i < 36; i++) if (alex.getInventory().getItem(i) == null) alex.getInventory().setItem(i, new ItemStack(Material.DIRT));
        click(alex, 11, ClickType.LEFT);
        assertTrue(said(alex, "Your inventory is full."));
        alex.getInventory().setItem(35, null);
        click(alex, 11, ClickType.LEFT);
        assertTrue(said(alex, "Took Sharpness 3 for 4 points."));
        // After the last 4 points are spent, even the cheapest entry shows as unaffordable.
        assertEquals(Material.GRAY_DYE, alex.getOpenInventory().getItem(9).getType(), "points left after spending them all");
    }

    @Test
    void ownerMakesTheLibraryPrivateAndAllowsPlayersOthersAreKeptOut() {
        start();
        build();
        Player bob = h.join("Bob", false);
        rightClick(alex, barrel);
        // Raw slot 8 on the library screen opens access management; slot 4 there toggles private
        // mode, shown as red dye.
        click(alex, 8, ClickType.LEFT);
        assertEquals("§5Library access", alex.getOpenInventory().getTitle());
        click(alex, 4, ClickType.LEFT);
        assertEquals(Material.RED_DYE, alex.getOpenInventory().getItem(4).getType());
        assertTrue(rightClick(bob, barrel));
        assertTrue(said(bob, "You may not use this library."));
        assertEquals(InventoryType.CRAFTING, bob.getOpenInventory().getType());

        // Clicking slot 18 in the access list marks that entry Allowed, after which Bob can open
        // the library.
        click(alex, 18, ClickType.LEFT);
        assertEquals("§aAllowed", alex.getOpenInventory().getItem(18).getItemMeta().getLore().get(0));
        rightClick(bob, barrel);
        assertEquals("§5Arcane Library", bob.getOpenInventory().getTitle());
        // A non-owner's click on the access button is refused and leaves him on the library
        // screen.
        click(bob, 8, ClickType.LEFT);
        assertTrue(said(bob, "Only the owner can manage access."));
        assertEquals("§5Arcane Library", bob.getOpenInventory().getTitle());
    }

    @Test
    void onlyTheOwnerBreaksTheLibraryAndPistonsHoppersAndItsOwnContainerAreStopped() {
        EnchantLibraryService library = start();
        build();
        rightClick(alex, barrel);
        deposit(book(2, Enchantment.UNBREAKING));
        alex.closeInventory();
        // Cleared so that the block Alex breaks later arrives in slot 0.
        alex.getInventory().clear();
        Player bob = h.join("Bob", false);
        assertFalse(Entities.state(bob).breakBlock(barrel));
        assertTrue(said(bob, "Only the owner can break this library."));
        // The piston is two blocks south and pushes north into the library; the push is cancelled.
        BlockPistonExtendEvent piston = new BlockPistonExtendEvent(h.world.getBlockAt(5, 70, 7), List.of(barrel), BlockFace.NORTH);
        h.server.getPluginManager().callEvent(piston);
        assertTrue(piston.isCancelled());
        org.bukkit.inventory.Inventory container = ((Barrel) barrel.getState()).getInventory();
        // Opening the barrel's own container is refused, so a null view comes back.
        assertNull(bob.openInventory(container));
        InventoryMoveItemEvent hopper = new InventoryMoveItemEvent(container, new ItemStack(Material.DIRT), bob.getInventory(), true);
        h.server.getPluginManager().callEvent(hopper);
        assertTrue(hopper.isCancelled());

        // The owner's break gives the library item straight into his inventory, and no item entity
        // is left in the world.
        assertTrue(Entities.state(alex).breakBlock(barrel));
        ItemStack dropped = alex.getInventory().getItem(0);
        assertTrue(library.isLibraryItem(dropped));
        assertTrue(h.world.getEntitiesByClass(org.bukkit.entity.Item.class).isEmpty(), "vanilla drops");
        alex.getInventory().setItemInMainHand(dropped);
        Entities.state(alex).placeBlock(barrel);
        rightClick(alex, barrel);
        // The 2 points from the Unbreaking 2 book survive the break and re-place.
        assertEquals("§7Points: §f2", lore(18, 0), "the re-placed library lost its points");
    }

    @Test
    void libraryBookOnTheRightMergesIntoTheItemOnTheLeftInVanillaAnvilMode() {
        EnchantLibraryService library = start();
        ItemStack libraryBook = library.createEnchantedBook(Enchantment.SHARPNESS, 3);
        // Sharpness already on the sword -> the sword's level after taking the result (0 = refused).
        int[][] cases = {{0, 3}, {3, 4}, {5, 0}};
        for (int[] c : cases) {
            AnvilInventory anvil = (AnvilInventory) Bukkit.createInventory(null, InventoryType.ANVIL, null);
            InventoryView view = alex.openInventory(anvil);
            ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
            if (c[0] > 0) sword.addUnsafeEnchantment(Enchantment.SHARPNESS, c[0]);
            anvil.setItem(0, sword);
            anvil.setItem(1, libraryBook.clone());
            PrepareAnvilEvent prepare = new PrepareAnvilEvent(view, null);
            h.server.getPluginManager().callEvent(prepare);
            // The prepared result goes into the output slot so that the click below has something
            // to take.
            anvil.setItem(2, prepare.getResult());
            // Read before the levels are set, then checked against what is actually charged.
            int shown = anvil.getRepairCost();
            alex.setLevel(10);
            h.server.getPluginManager().callEvent(new InventoryClickEvent(view, InventoryType.SlotType.RESULT, 2, ClickType.LEFT, InventoryAction.PICKUP_ALL));
            ItemStack taken = alex.getItemOnCursor();
            assertEquals(c[1], taken.getType().isAir() ? 0 : taken.getEnchantmentLevel(Enchantment.SHARPNESS));
            // Cost: the result level, plus one when an existing enchantment was raised.
            assertEquals(c[1] == 0 ? 10 : 10 - c[1] - (c[0] > 0 ? 1 : 0), alex.getLevel());
            if (c[1] > 0) assertEquals(shown, 10 - alex.getLevel(), "cost shown is cost charged");
            // Cursor and view are reset so that the next case starts empty.
            alex.setItemOnCursor(null);
            alex.closeInventory();
        }
    }
}
