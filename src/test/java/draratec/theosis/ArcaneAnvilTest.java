/*
 * Drives the arcane anvil through a StandInHarness. The recipe under RECIPE exists only when
 * anvil.mode is ARCANE, and its result is named by the player's locale. A placed arcane anvil
 * opens a menu whose slots 11 and 15 take the inputs, 13 shows the preview and 22 confirms. Each
 * test calls start first, so its own config.yml and Spanish lang file sit in the test's folder.
 * The craft, open and click helpers fire the events the server would fire; the asserts then read
 * back inventories, levels, the anvil block and arcane_anvils.yml.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionService;
import standin.entity.Entities;
import standin.inventory.StandInCraftingInventory;

class ArcaneAnvilTest {
    /**
     * A fresh folder per test; the first test starts its second server in a subfolder so the two
     * configs stay apart.
     */
    @TempDir Path dir;

    /**
     * Key of the arcane anvil recipe; getRecipe returns null for it when anvil.mode is VANILLA, as
     * the first test asserts.
     */
    static final NamespacedKey RECIPE = new NamespacedKey("theosis", "arcane_anvil_recipe");

    /** Starts the server with config.yml holding the given lines (anvil.mode etc.), and a Spanish lang file. */
    static StandInHarness start(Path dir, String config) {
        return new StandInHarness(dir, s -> {
            try {
                // Files go under plugins/Theosis, where the second test later finds the plugin's
                // arcane_anvils.yml.
                Path data = dir.resolve("plugins/Theosis");
                Files.createDirectories(data.resolve("lang"));
                Files.writeString(data.resolve("config.yml"), config);
                Files.writeString(data.resolve("lang/es_es.yml"), "chisel_arcane:\n  arcane_anvil:\n    name: \"&5Yunque Arcano\"\n");
            } catch (java.io.IOException e) {
                // The callback cannot throw the checked IOException, so it is rethrown unchecked
                // and fails the test.
                throw new IllegalStateException(e);
            }
        });
    }

    /** The server's crafting of the grid: the recipe found (if registered), then PrepareItemCraftEvent. */
    static ItemStack craft(StandInHarness h, Player p, Recipe recipe, ItemStack stale, Material... grid) {
        // Cast because setRecipe is not on Bukkit's CraftingInventory; the helper hands the grid
        // its recipe itself instead of having it searched for.
        StandInCraftingInventory inv = (StandInCraftingInventory) Bukkit.createInventory(p, InventoryType.WORKBENCH, "Crafting");
        // Materials fill the nine grid slots row by row and null leaves a slot empty; the first
        // craft puts ENDER_EYE in slot 0 and ANVIL in slot 8, the second puts ANVIL and ENDER_EYE
        // side by side.
        inv.setMatrix(Arrays.stream(grid).map(m -> m == null ? null : new ItemStack(m)).toArray(ItemStack[]::new));
        inv.setRecipe(recipe);
        // With no recipe the stale item is left in the result slot, so the test can check that the
        // plugin's PrepareItemCraftEvent handling clears it.
        inv.setResult(recipe != null ? recipe.getResult() : stale);
        // openInventory gives the view the event needs; whatever the listeners leave in the result
        // slot is returned.
        h.server.getPluginManager().callEvent(new PrepareItemCraftEvent(inv, p.openInventory(inv), false));
        return inv.getResult();
    }

    static Inventory open(StandInHarness h, Player p, Block block) {
        // A main-hand right-click on the block's top face; the top inventory of the view open
        // afterwards is returned.
        h.server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP, EquipmentSlot.HAND));
        return p.getOpenInventory().getTopInventory();
    }

    static void click(StandInHarness h, Player p, int raw) {
        // The slot type is read from the view for the raw slot; one tick then passes so work the
        // plugin schedules after a click is done before the asserts.
        h.server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(),
                p.getOpenInventory().getSlotType(raw), raw, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        h.server.tick(1);
    }

    @Test
    void recipeGivesLocalisedArcaneAnvilOnlyWhileActive() {
        // ARCANE mode with no arcane_anvil section, so only the recipe and its result are checked
        // here.
        StandInHarness h = start(dir, "anvil:\n  mode: ARCANE\n");
        Player p = h.join("Steve", false);
        Recipe recipe = h.server.getRecipe(RECIPE);
        ItemStack anvil = craft(h, p, recipe, null, Material.ENDER_EYE, null, null, null, null, null, null, null, Material.ANVIL);
        assertEquals(Material.ANVIL, anvil.getType());
        // With no locale set the English name is used; after setLocale the es_es file written by
        // start supplies the Spanish one, its & colour code shown as §.
        assertEquals("§5Arcane Anvil", anvil.getItemMeta().getDisplayName());
        assertEquals((Byte) (byte) 1, anvil.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("theosis", "arcane_anvil_item"), PersistentDataType.BYTE));
        Entities.state(p).setLocale("es_es");
        // The ingredients sit in other grid slots than in the first craft, and the result is still
        // the arcane anvil.
        assertEquals("§5Yunque Arcano", craft(h, p, recipe, null, Material.ANVIL, Material.ENDER_EYE).getItemMeta().getDisplayName());

        // Inactive (anvil.mode VANILLA): no recipe, and a result showing the arcane anvil is cleared.
        h = start(dir.resolve("vanilla"), "anvil:\n  mode: VANILLA\n");
        p = h.join("Steve", false);
        assertNull(h.server.getRecipe(RECIPE));
        // The arcane anvil from the first server is offered as the stale result and must end up
        // cleared to null.
        assertNull(craft(h, p, null, anvil, Material.ANVIL, Material.ENDER_EYE));
    }

    @Test
    void arcaneAnvilCombinesChargesLevelsWearsAndBreaks() throws Exception {
        // Durability 2 allows two uses: the first leaves the block chipped, the second removes it.
        StandInHarness h = start(dir, "anvil:\n  mode: ARCANE\narcane_anvil:\n  durability: 2\n  break_chance_per_use: 1.0\n");
        Player p = h.join("Steve", true);
        TheosisPlugin plugin = (TheosisPlugin) h.plugin;
        // The recipe result in hand, then placeBlock, gives a placed arcane anvil at 0,64,0.
        p.getInventory().setItemInMainHand(h.server.getRecipe(RECIPE).getResult());
        Block block = h.world.getBlockAt(0, 64, 0);
        assertTrue(Entities.state(p).placeBlock(block));
        // The gem command puts the socket core in slot 0; it is kept and the inventory emptied, so
        // each result later found in slot 0 came from the anvil.
        h.run(p, "theosis gem theosis:socket_core");
        ItemStack core = p.getInventory().getItem(0);
        p.getInventory().clear();
        // Twelve levels; the socket operation below costs five, leaving seven.
        p.setLevel(12);

        Inventory top = open(h, p, block);
        top.setItem(11, new ItemStack(Material.DIAMOND_SWORD));
        top.setItem(15, core);
        // Clicking an input slot fills the preview in slot 13; slot 22 then confirms and puts the
        // result in the player's inventory.
        click(h, p, 11);
        assertEquals(Material.DIAMOND_SWORD, top.getItem(13).getType(), "preview");
        click(h, p, 22);
        ItemStack sword = p.getInventory().getItem(0);
        assertEquals(1, sword.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("theosis", "theosis_sockets"), PersistentDataType.INTEGER));
        assertNull(top.getItem(11));
        assertNull(top.getItem(15));
        assertEquals(7, p.getLevel());
        assertEquals(Material.CHIPPED_ANVIL, block.getType(), "one of two durability points worn");

        // A library book on the sword: refused without the levels, inputs kept; then done, and the anvil breaks.
        p.getInventory().clear();
        ItemStack book = plugin.moduleManager().enchantLibraryModule().service().createEnchantedBook(Enchantment.SHARPNESS, 3);
        top.setItem(11, sword);
        top.setItem(15, book);
        // With no levels the confirm is refused: the chat message, the book still in slot 15 and
        // nothing handed out.
        p.setLevel(0);
        click(h, p, 22);
        assertTrue(h.server.output().contains("[to Steve] You do not have enough levels."));
        assertNotNull(top.getItem(15));
        assertNull(p.getInventory().getItem(0));
        p.setLevel(30);
        // With 30 levels the same inputs give Sharpness III; this second use spends the last
        // durability point.
        click(h, p, 22);
        assertEquals(3, p.getInventory().getItem(0).getEnchantmentLevel(Enchantment.SHARPNESS));
        assertTrue(p.getLevel() < 30);
        assertEquals(Material.AIR, block.getType(), "worn out");
        // Two ticks let arcane_anvils.yml be written; the broken anvil's coordinates must be gone
        // from it.
        h.server.tick(2);
        assertFalse(Files.readString(dir.resolve("plugins/Theosis/arcane_anvils.yml")).contains(":0:64:0"));
    }

    @Test
    void tomeExtractionKeepsItemWithPerfectTomeAndOvercapBookMerges() {
        // Break chance 0, so after both operations the block is still a plain ANVIL.
        StandInHarness h = start(dir, "anvil:\n  mode: ARCANE\narcane_anvil:\n  break_chance_per_use: 0\n");
        Player p = h.join("Steve", false);
        ArcaneDecompositionService arcane = ((TheosisPlugin) h.plugin).moduleManager().arcaneDecompositionModule().service();
        p.getInventory().setItemInMainHand(h.server.getRecipe(RECIPE).getResult());
        Block block = h.world.getBlockAt(0, 64, 0);
        Entities.state(p).placeBlock(block);
        // 25 levels: the extraction costs ten and the merge ten more, leaving 15 and then 5.
        p.setLevel(25);
        Inventory top = open(h, p, block);

        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        sword.addUnsafeEnchantment(Enchantment.SHARPNESS, 5);
        // The tome goes in slot 11 and the enchanted sword in slot 15.
        top.setItem(11, arcane.createTome("en_us", ArcaneDecompositionService.TomeType.PERFECT));
        top.setItem(15, sword);
        click(h, p, 22);
        ItemStack extracted = p.getInventory().getItem(0);
        assertEquals((Integer) 5, ((EnchantmentStorageMeta) extracted.getItemMeta()).getStoredEnchants().get(Enchantment.SHARPNESS));
        assertNull(top.getItem(11), "tome used");
        // A perfect tome returns the sword in slot 15 without its enchantment instead of consuming
        // it.
        assertEquals(0, top.getItem(15).getEnchantmentLevel(Enchantment.SHARPNESS), "perfect tome hands the sword back clean");
        assertEquals(15, p.getLevel());

        // The extracted V book on a sharpness V sword goes over the vanilla cap: VI.
        ItemStack base = new ItemStack(Material.IRON_SWORD);
        base.addUnsafeEnchantment(Enchantment.SHARPNESS, 5);
        top.setItem(11, base);
        top.setItem(15, extracted);
        p.getInventory().clear();
        // Base in slot 11, the extracted book in slot 15; both are consumed and the merged sword
        // goes to the emptied inventory.
        click(h, p, 22);
        assertEquals(6, p.getInventory().getItem(0).getEnchantmentLevel(Enchantment.SHARPNESS));
        assertNull(top.getItem(11));
        assertNull(top.getItem(15));
        assertEquals(5, p.getLevel());
        assertEquals(Material.ANVIL, block.getType());
    }
}
