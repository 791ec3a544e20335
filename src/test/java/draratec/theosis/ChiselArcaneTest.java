/*
 * Tests for the chisel arcane block: crafting it, placing it, and using its menus, where Resonance
 * is earned by depositing rarity items and spent on perk work, inscription and awakening. Every
 * test first calls start(), which fills the shared fields h, p, items and chisel that the craft,
 * menu and click helpers read. Menus are driven by raw slot numbers through simulated
 * InventoryClickEvents, each followed by a tick. Saved Resonance is kept in
 * chisel_arcane_data.yml, one "uuid: amount" line per player.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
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
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionService;
import standin.entity.Entities;
import standin.inventory.StandInCraftingInventory;

class ChiselArcaneTest {
    @TempDir Path dir;

    /**
     * Saved Resonance is keyed by UUID, and the tests rely on a joined "Steve" having this
     * name-derived UUID.
     */
    static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
    static final NamespacedKey HEARTS = new NamespacedKey("theosis", "max_health_piece_hearts");

    StandInHarness h;
    Player p;
    TheosisItemService items;
    Block chisel;

    /** Starts with Steve's saved Resonance and extra config.yml lines, crafts the chisel, places it at 2 64 0. */
    Player start(long resonance, String config) throws Exception {
        // The callback writes the data file and config.yml under plugins/Theosis, which the tests
        // expect to be in place when the plugin loads.
        h = new StandInHarness(dir, s -> {
            try {
                Path data = Files.createDirectories(dir.resolve("plugins/Theosis"));
                // At zero Resonance no data file is written, so the player starts with nothing
                // saved.
                if (resonance > 0) Files.writeString(data.resolve("chisel_arcane_data.yml"), STEVE + ": " + resonance + "\n");
                Files.writeString(data.resolve("config.yml"), config);
            } catch (java.io.IOException e) {
                // The lambda cannot throw a checked IOException, so it is wrapped.
                throw new IllegalStateException(e);
            }
        });
        p = h.join("Steve", false);
        items = ((TheosisPlugin) h.plugin).moduleManager().perksModule().itemService();
        Recipe recipe = h.server.getRecipe(new NamespacedKey("theosis", "chisel_arcane_recipe"));
        // The nine grid slots run row by row: stonecutter at the top centre, crafting table in the
        // middle, hopper at the bottom centre.
        p.getInventory().setItemInMainHand(craft(recipe, null, null, Material.STONECUTTER, null, null, Material.CRAFTING_TABLE, null, null, Material.HOPPER, null));
        chisel = h.world.getBlockAt(2, 64, 0);
        assertTrue(Entities.state(p).placeBlock(chisel));
        return p;
    }

    /**
     * The recipe may be null, and `shown` replaces the result placed before the event, which lets
     * a test offer a chisel result over the wrong grid.
     */
    ItemStack craft(Recipe recipe, ItemStack shown, Material... grid) {
        StandInCraftingInventory inv = (StandInCraftingInventory) Bukkit.createInventory(p, InventoryType.WORKBENCH, "Crafting");
        inv.setMatrix(java.util.Arrays.stream(grid).map(m -> m == null ? null : new ItemStack(m)).toArray(ItemStack[]::new));
        inv.setRecipe(recipe);
        inv.setResult(shown != null ? shown : recipe.getResult());
        h.server.getPluginManager().callEvent(new PrepareItemCraftEvent(inv, p.openInventory(inv), false));
        ItemStack result = inv.getResult();
        // The grid is emptied before closing, so no ingredients are handed back to the player.
        inv.clear();
        p.closeInventory();
        return result;
    }

    Inventory openMain() {
        // A right-click on the placed chisel with no item is what opens the hopper main menu.
        h.server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, chisel, BlockFace.UP, EquipmentSlot.HAND));
        return p.getOpenInventory().getTopInventory();
    }

    /** Clicks the raw slot of the open screen (shift: the bottom's hotbar slot given as raw), then a tick passes. */
    Inventory click(int raw, ClickType type) {
        // Shift-clicks send MOVE_TO_OTHER_INVENTORY and other clicks send PICKUP_ALL, and the tick
        // lets a menu switch take effect before the top inventory is read.
        h.server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(), p.getOpenInventory().getSlotType(raw), raw, type,
                type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL));
        h.server.tick(1);
        return p.getOpenInventory().getTopInventory();
    }

    /** Main menu (hopper) with the hotbar item selected. */
    Inventory select(int hotbar) {
        Inventory main = openMain();
        // A raw bottom slot is the top size plus the 27 storage slots plus the hotbar index. For
        // the 5-slot hopper, hotbar 0 is raw 32.
        return click(main.getSize() + 27 + hotbar, ClickType.SHIFT_LEFT);
    }

    /**
     * Each listed perk is attached at level 1.
     */
    ItemStack rare(Material type, Rarity rarity, int amount, String... perks) {
        ItemStack item = new ItemStack(type, amount);
        items.setRarity(item, rarity);
        items.setPerks(item, java.util.Arrays.stream(perks).map(id -> new PerkInstance(id, 1)).toList());
        return item;
    }

    String name(Inventory inv, int slot) {
        return inv.getItem(slot).getItemMeta().getDisplayName();
    }

    @Test
    void craftedChiselPlacedOpensMainMenuWithResonance() throws Exception {
        start(40, "");
        h.server.tick(2);
        // The placed block's location is saved with coordinates ending in :2:64:0.
        assertTrue(Files.readString(dir.resolve("plugins/Theosis/chisel_arcane_blocks.yml")).contains(":2:64:0"));
        Inventory main = openMain();
        assertEquals(InventoryType.HOPPER, main.getType());
        assertEquals("§5Chisel Arcane", p.getOpenInventory().getTitle());
        assertEquals("§dResonance: §f40", name(main, 0));
        assertEquals("§bInscribe a perk", name(main, 4));
        // A grid that is not the chisel's layout shows no chisel; a plain stonecutter opens no menu.
        ItemStack stale = h.server.getRecipe(new NamespacedKey("theosis", "chisel_arcane_recipe")).getResult();
        // With no recipe and the wrong layout, the listener clears the stale chisel result.
        assertNull(craft(null, stale, Material.STONECUTTER, Material.STONECUTTER, null, Material.CRAFTING_TABLE, null, null, Material.HOPPER, null));
        p.getInventory().setItemInMainHand(new ItemStack(Material.STONECUTTER));
        Block plain = h.world.getBlockAt(4, 64, 0);
        Entities.state(p).placeBlock(plain);
        h.server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, null, plain, BlockFace.UP, EquipmentSlot.HAND));
        assertNotEquals("§5Chisel Arcane", p.getOpenInventory().getTitle());
    }

    @Test
    void depositGivesRarityPointsUpToTheCap() throws Exception {
        start(0, "chisel_arcane_settings:\n  max_storage: 100\n");
        p.getInventory().setItem(0, rare(Material.IRON_SWORD, Rarity.RARE, 1));
        p.getInventory().setItem(1, rare(Material.DIAMOND, Rarity.MYTHIC, 2));
        p.getInventory().setItem(2, rare(Material.STICK, Rarity.COMMON, 1));
        p.getInventory().setItem(3, new ItemStack(Material.IRON_SWORD));
        openMain();
        click(1, ClickType.LEFT);
        assertEquals("§5Deposit for Resonance", p.getOpenInventory().getTitle());
        // The deposit screen has 27 slots, so hotbar i is raw 54 + i.
        for (int hotbar = 0; hotbar < 4; hotbar++) click(54 + hotbar, ClickType.SHIFT_LEFT);
        assertTrue(h.server.output().contains("[to Steve] Only items with a rarity can be deposited (or your Resonance is full)."));
        assertEquals(Material.IRON_SWORD, p.getInventory().getItem(3).getType(), "no rarity, not taken");
        // Slot 26 confirms the deposit.
        click(26, ClickType.LEFT);
        assertTrue(h.server.output().contains("[to Steve] You gained 100 Resonance."));
        assertEquals("§dResonance: §f100", name(p.getOpenInventory().getTopInventory(), 0));
        // Items left over once the 100 cap was reached come back to the player.
        assertEquals(Material.STICK, p.getInventory().getItem(0).getType(), "over the cap: handed back");
        h.server.tick(2);
        // Two ticks pass before the saved amount is read back.
        assertEquals(STEVE + ": 100", Files.readString(dir.resolve("plugins/Theosis/chisel_arcane_data.yml")).strip());
    }

    @Test
    void perkOperationsSpendResonanceRescaleAndRefuseWithoutIt() throws Exception {
        start(1500, "");
        ItemStack chest = rare(Material.DIAMOND_CHESTPLATE, Rarity.RARE, 1, "theosis:max_health", "theosis:glancing_plate");
        org.bukkit.inventory.meta.ItemMeta meta = chest.getItemMeta();
        // The stored heart value of 2.0 is what the later rescale turns into 3.0.
        meta.getPersistentDataContainer().set(HEARTS, PersistentDataType.DOUBLE, 2.0);
        chest.setItemMeta(meta);
        p.getInventory().setItem(0, chest);
        select(0);
        Inventory ops = click(3, ClickType.LEFT);
        assertEquals("§5Perks of the item", p.getOpenInventory().getTitle());

        click(1, ClickType.SHIFT_LEFT);
        assertTrue(h.server.output().contains("[to Steve] Rerolled theosis:glancing_plate."));
        // By the end of these clicks the 1500 starting Resonance has dropped to 0, and the final
        // operation is refused.
        click(0, ClickType.LEFT);
        click(1, ClickType.RIGHT);
        click(0, ClickType.LEFT);
        assertTrue(h.server.output().contains("[to Steve] You do not have enough Resonance."));
        // The menu holder keeps the item being worked on, so it is read from there instead of the
        // inventory.
        ItemStack worked = ((draratec.theosis.modules.chiselarcane.ChiselArcaneGui.ChiselArcanePerkOpsHolder) ops.getHolder()).item;
        assertEquals(List.of(new PerkInstance("theosis:max_health", 2)), items.getPerks(worked));
        assertEquals(3.0, worked.getItemMeta().getPersistentDataContainer().get(HEARTS, PersistentDataType.DOUBLE));
        // The rebuilt lore must contain exactly two lines that mention perks or hearts.
        assertEquals(2, worked.getItemMeta().getLore().stream().filter(l -> l.contains("Perks:") || l.contains("heart")).count(), "lore rebuilt: " + worked.getItemMeta().getLore());
        assertEquals(Material.BOOK, ops.getItem(0).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, ops.getItem(1).getType());
        click(26, ClickType.LEFT);
        assertEquals("§dResonance: §f0", name(p.getOpenInventory().getTopInventory(), 0));
    }

    @Test
    void inscribeAddsCompatiblePerkWithinRarityLimit() throws Exception {
        start(2500, "");
        p.getInventory().setItem(0, rare(Material.DIAMOND_CHESTPLATE, Rarity.UNCOMMON, 1, "theosis:max_health"));
        select(0);
        Inventory inscribe = click(4, ClickType.LEFT);
        assertEquals("§5Inscribe a perk", p.getOpenInventory().getTitle());
        // The first lore line, minus its two-character colour code, is the offered perk's id.
        String perk = inscribe.getItem(0).getItemMeta().getLore().get(0).substring(2);
        Inventory ops = click(0, ClickType.LEFT);
        assertTrue(h.server.output().contains("[to Steve] Inscribed " + perk + "."));
        ItemStack worked = ((draratec.theosis.modules.chiselarcane.ChiselArcaneGui.ChiselArcanePerkOpsHolder) ops.getHolder()).item;
        assertEquals(List.of(new PerkInstance("theosis:max_health", 1), new PerkInstance(perk, 1)), items.getPerks(worked));
        // Slot 25 asks for another inscription, which the UNCOMMON limit refuses at two perks.
        click(25, ClickType.LEFT);
        assertTrue(h.server.output().contains("[to Steve] This item holds all the perks its rarity allows."));
        p.closeInventory();
        assertEquals(2, items.getPerks(p.getInventory().getItem(0)).size(), "item handed back on close");
        h.server.tick(2);
        // Of the 2500 Resonance, 500 remain once the inscription is saved.
        assertTrue(Files.readString(dir.resolve("plugins/Theosis/chisel_arcane_data.yml")).contains(": 500"));
    }

    @Test
    void awakeningGivesRarityPerksSocketsAndNameForLevelsAndDust() throws Exception {
        // Fixing the socket minimum and maximum at 1 for COMMON and UNCOMMON makes the expected
        // socket count exact.
        start(0, "chisel_arcane_settings:\n  awakening:\n    output_limits:\n      COMMON: {socket_min: 1, socket_max: 1}\n      UNCOMMON: {socket_min: 1, socket_max: 1}\n");
        ArcaneDecompositionService arcane = ((TheosisPlugin) h.plugin).moduleManager().arcaneDecompositionModule().service();
        ItemStack dust = arcane.createDust("en_us", ArcaneDecompositionService.DustType.CRUDE);
        dust.setAmount(2);
        p.getInventory().setItem(0, new ItemStack(Material.IRON_SWORD));
        p.getInventory().setItem(1, new ItemStack(Material.STICK));
        p.getInventory().setItem(2, dust);
        // Level 19 is one short of the 20 levels the first awakening attempt asks for.
        p.setLevel(19);
        select(0);
        Inventory awaken = click(4, ClickType.LEFT);
        assertEquals("§5Awakening", p.getOpenInventory().getTitle());
        // Raw 55 is hotbar 1, the stick, which is refused. Raw 56 is the dust, and both of its
        // units go to catalyst slot 13.
        click(55, ClickType.SHIFT_LEFT);
        assertTrue(h.server.output().contains("[to Steve] Only arcane dust works as a catalyst."));
        click(56, ClickType.SHIFT_LEFT);
        assertEquals(2, awaken.getItem(13).getAmount());
        click(15, ClickType.LEFT);
        assertTrue(h.server.output().contains("[to Steve] You need 20 levels."));
        p.setLevel(25);
        click(15, ClickType.LEFT);
        // Awakening at level 25 costs 20 levels, leaving 5.
        assertEquals(5, p.getLevel());
        p.closeInventory();
        assertEquals(1, p.getInventory().getItem(0).getAmount(), "one dust used, the other handed back");
        ItemStack sword = p.getInventory().getItem(2);
        assertNotNull(items.getRarity(sword));
        // The awakened sword's rarity must be no higher than RARE.
        assertTrue(Rarity.RARE.isAtLeast(items.getRarity(sword)));
        assertFalse(items.getPerks(sword).isEmpty());
        assertEquals(1, items.getSockets(sword));
        assertTrue(sword.getItemMeta().hasDisplayName());
    }
}
