/*
 * Tests plugin-wide behaviour: first start, merging config updates, locale lookup, reload
 * permission, disabled worlds, resource pack offers, anvil cost rules, stat migration and debug
 * tracing. Each test builds a StandInHarness over the temporary folder. Building a second harness
 * over the same folder acts as a later server start that reads the files the first one wrote.
 * write and saveQuietly change those files before a start or before a reload command, and yaml
 * reads them back for assertions.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.Entities;
import standin.inventory.StandInCraftingInventory;

/** Start, config update, language, reload, disabled worlds, resource pack, anvil assistance, stats migration, debug trace. */
class FrameworkTest {
    /**
     * A fresh folder for each test; every harness in one test shares it.
     */
    @TempDir Path dir;

    private Path data(String file) {
        return dir.resolve("plugins/Theosis").resolve(file);
    }

    /** Writes a file into the plugin's data folder (as an admin would before a start). */
    private void write(String file, String text) {
        try {
            Files.createDirectories(data(file).getParent());
            Files.writeString(data(file), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A missing or unreadable file gives an empty configuration rather than an exception.
     */
    private YamlConfiguration yaml(String file) {
        return YamlConfiguration.loadConfiguration(data(file).toFile());
    }

    @Test
    void firstStartWritesBundledFilesAnswersCommandsAndStopDisablesModules() {
        StandInHarness h = new StandInHarness(dir);
        // These files exist on disk only because the plugin copies them out on its first start.
        for (String f : List.of("config.yml", "perks.yml", "rarities.yml", "names.yml", "gems.yml", "bosses.yml", "variants.yml",
                "structures.yml", "resourcepack.yml", "loot/overworld.yml", "loot/nether.yml", "loot/end.yml", "loot/enchants.yml", "lang/en_us.yml")) {
            assertTrue(Files.isRegularFile(data(f)), f);
        }
        Player admin = h.join("Admin", true);
        assertTrue(h.run(admin, "theosis").contains("[to Admin] /theosis hub"));
        assertTrue(h.run(admin, "theosistier help").contains("[to Admin] Theosis Tier Admin:"));
        assertTrue(Entities.state(admin).hasDiscoveredRecipe(new NamespacedKey("theosis", "enchant_library_barrel")));
        TheosisPlugin plugin = (TheosisPlugin) h.plugin;
        // Checks the order of activation, not only membership: perks comes first.
        assertEquals("perks", plugin.moduleManager().activeModules().get(0).id());

        // Marks the current output size, so that only lines logged while stopping are examined.
        int from = h.server.output().size();
        h.server.disablePlugins();
        List<String> stop = h.server.output().subList(from, h.server.output().size());
        assertTrue(stop.contains("[Theosis] LootModule disabled."), stop.toString());
        assertTrue(plugin.moduleManager().activeModules().isEmpty());
    }

    @Test
    void laterStartMergesNewBundledKeysKeepingAdminValuesRemovedBossTypesButNotPerkTexts() throws Exception {
        // The first start writes the bundled files that the admin edits below.
        new StandInHarness(dir);
        YamlConfiguration config = yaml("config.yml");
        config.set("anvil_assistance.presets.FRIENDLY.cost_multiplier", 0.75);
        // Removing the worlds section is what the updater later fills back, and its log counts 2
        // keys.
        config.set("worlds", null);
        config.save(data("config.yml").toFile());
        String list = "bosses.mob_types.overworld";
        // The update state file holds the bundled boss list; dropping its first entry plays an
        // admin removing a boss type.
        List<String> bundled = yaml(".config-update-state.yml").getStringList("managed_lists.bosses." + list);
        assertFalse(bundled.isEmpty());
        YamlConfiguration bosses = yaml("bosses.yml");
        bosses.set(list, bundled.subList(1, bundled.size()));
        bosses.save(data("bosses.yml").toFile());
        YamlConfiguration lang = yaml("lang/en_us.yml");
        // Picks the first leaf key under perks, so the test does not depend on a particular perk
        // name.
        String perkText = "perks." + lang.getConfigurationSection("perks").getKeys(true).stream()
                .filter(k -> !lang.isConfigurationSection("perks." + k)).findFirst().orElseThrow();
        String bundledPerkText = lang.getString(perkText);
        lang.set(perkText, "edited");
        lang.set("commands.reloaded", "&aDone.");
        lang.save(data("lang/en_us.yml").toFile());

        // A second harness over the same folder is the later start that runs the update.
        List<String> log = new StandInHarness(dir).server.output();
        assertTrue(log.contains("[Theosis] [ConfigUpdater] Updated config.yml: added 2 missing keys and 0 new boss list entries."), log.toString());
        config = yaml("config.yml");
        assertEquals(0.75, config.getDouble("anvil_assistance.presets.FRIENDLY.cost_multiplier"));
        assertTrue(config.getBoolean("worlds.perks_enabled_in_disabled_worlds", false));
        assertTrue(Files.readString(data("config.yml")).startsWith("# Theosis main settings."));
        // The removed boss type is not brought back, matching the 0 new entries in the log.
        assertEquals(bundled.subList(1, bundled.size()), yaml("bosses.yml").getStringList(list));
        // Perk texts follow the jar; the admin's other texts stay.
        assertEquals(bundledPerkText, yaml("lang/en_us.yml").getString(perkText));
        assertEquals("&aDone.", yaml("lang/en_us.yml").getString("commands.reloaded"));
    }

    @Test
    void playerTextFollowsClientLocale() {
        // The German file defines one key only, so every other key must fall back to English.
        write("lang/de_de.yml", "commands:\n  theosis:\n    hold_item: \"&cHalte einen Gegenstand.\"\n");
        StandInHarness h = new StandInHarness(dir);
        Player anna = h.join("Anna", true);
        Player bob = h.join("Bob", true);
        Player cleo = h.join("Cleo", true);
        // "de_DE" must find de_de.yml, so the locale is matched without regard to case; "xx_yy"
        // has no file at all.
        Entities.state(anna).setLocale("de_DE");
        Entities.state(cleo).setLocale("xx_yy");
        // With nothing in hand, the command answers with the hold_item text in each player's
        // language.
        assertTrue(h.run(anna, "theosis perk add theosis:x").contains("[to Anna] Halte einen Gegenstand."));
        assertTrue(h.run(bob, "theosis perk add theosis:x").contains("[to Bob] Hold an item in your main hand."));
        assertTrue(h.run(cleo, "theosis perk add theosis:x").contains("[to Cleo] Hold an item in your main hand."));
        TheosisPlugin plugin = (TheosisPlugin) h.plugin;
        // A key de_de lacks falls back to en_us; a key found nowhere is marked.
        assertEquals("§aTheosis reloaded.", plugin.langService().tr(anna, "commands.reloaded"));
        assertEquals("<missing:commands.nope>", plugin.langService().tr(anna, "commands.nope"));
    }

    private void saveQuietly(YamlConfiguration yaml, String file) {
        try {
            yaml.save(data(file).toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void reloadReadsFilesForAdminsOnly() {
        StandInHarness h = new StandInHarness(dir);
        Player admin = h.join("Admin", true);
        Player guest = h.join("Guest", false);
        YamlConfiguration config = yaml("config.yml");
        config.set("worlds.disabled_worlds", List.of("world"));
        saveQuietly(config, "config.yml");
        TheosisPlugin plugin = (TheosisPlugin) h.plugin;

        List<String> refused = h.run(guest, "theosis reload");
        // The refused reload must also leave the saved disabled world without effect.
        assertTrue(refused.contains("[to Guest] You do not have permission to do that."), refused.toString());
        assertFalse(plugin.configService().isWorldDisabled("world"));

        List<String> reloaded = h.run(admin, "theosis reload");
        // The confirmation is looked for in the whole output after a tick, not in the lines the
        // command returned.
        h.server.tick(1);
        assertTrue(h.server.output().contains("[to Admin] Theosis reloaded."), reloaded.toString());
        assertTrue(reloaded.contains("[Theosis] Enabled module: loot"));
        assertTrue(plugin.configService().isWorldDisabled("world"));
    }

    @Test
    void disabledWorldIgnoresModuleAndPerkHandlersBlocksTheosisRecipesAndClosesInventories() {
        // ' World ' matches the world named "world", so names are compared trimmed and without
        // regard to case.
        write("config.yml", "worlds:\n  disabled_worlds: [' World ']\n  perks_enabled_in_disabled_worlds: false\n");
        // The extra world is created while the harness is set up; players join the disabled main
        // world.
        StandInHarness h = new StandInHarness(dir, s -> s.createWorld("other", World.Environment.NORMAL));
        World other = h.server.getWorld("other");
        NamespacedKey barrel = new NamespacedKey("theosis", "enchant_library_barrel");
        Player alex = h.join("Alex", true);
        assertFalse(Entities.state(alex).hasDiscoveredRecipe(barrel), "join handler of the enchant library ran in a disabled world");

        StandInCraftingInventory grid = (StandInCraftingInventory) Bukkit.createInventory(null, InventoryType.WORKBENCH, null);
        InventoryView view = alex.openInventory(grid);
        // A Theosis recipe yields nothing in the disabled world, while the vanilla stick recipe
        // still crafts.
        assertNull(craft(h, grid, view, new ShapelessRecipe(barrel, new ItemStack(Material.BARREL))));
        assertEquals(Material.STICK, craft(h, grid, view, new ShapelessRecipe(NamespacedKey.minecraft("stick"), new ItemStack(Material.STICK))).getType());

        // The perk is added to leggings held in hand, and the leggings are then worn.
        alex.getInventory().setItemInMainHand(new ItemStack(Material.IRON_LEGGINGS));
        h.run(alex, "theosis perk add theosis:gentle_soil");
        alex.getInventory().setLeggings(alex.getInventory().getItemInMainHand());
        alex.getInventory().setItemInMainHand(null);
        // In the enabled world the farmland is protected, and the workbench view stays open.
        assertTrue(steppedOnFarmlandSafely(h, alex, other));
        assertEquals(InventoryType.WORKBENCH, alex.getOpenInventory().getType());
        // Teleporting into the disabled world loses the protection and closes the open inventory.
        assertFalse(steppedOnFarmlandSafely(h, alex, h.world));
        assertEquals(InventoryType.CRAFTING, alex.getOpenInventory().getType(), "inventory left open entering a disabled world");

        YamlConfiguration config = yaml("config.yml");
        config.set("worlds.perks_enabled_in_disabled_worlds", true);
        saveQuietly(config, "config.yml");
        // With perks allowed in disabled worlds and the config reloaded, protection returns in the
        // main world.
        h.run(alex, "theosis reload");
        assertTrue(steppedOnFarmlandSafely(h, alex, h.world));
    }

    /** Alex steps on farmland in the world; true when his gentle_soil leggings kept it from being trampled. */
    private static boolean steppedOnFarmlandSafely(StandInHarness h, Player p, World world) {
        Block farmland = world.getBlockAt(0, 70, 0);
        // Farmland is placed at (0,70,0), and the player is teleported onto it; the teleport also
        // does the world change.
        farmland.setType(Material.FARMLAND);
        p.teleport(new Location(world, 0.5, 71, 0.5));
        // A physical interaction is a trample, so cancelling it means the farmland survived.
        PlayerInteractEvent step = new PlayerInteractEvent(p, Action.PHYSICAL, null, farmland, BlockFace.SELF, null);
        h.server.getPluginManager().callEvent(step);
        return step.isCancelled();
    }

    private ItemStack craft(StandInHarness h, StandInCraftingInventory grid, InventoryView view, ShapelessRecipe recipe) {
        // Set up as the server would after a recipe match; the prepare event then decides what
        // stays in the result slot.
        grid.setRecipe(recipe);
        grid.setResult(recipe.getResult());
        h.server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, view, false));
        return grid.getResult();
    }

    @Test
    void joiningPlayerIsOfferedThePackAsResourcepackYmlSays() {
        StandInHarness h = new StandInHarness(dir);
        Player admin = h.join("Admin", true);
        Player guest = h.join("Guest", false);
        h.server.tick(2);
        // By default the admin is told that the pack is sent automatically; the guest sees no
        // plugin message and is offered one optional pack.
        assertTrue(h.server.output().contains("[to Admin] [Theosis] Theosis Gems 1.3 is offered automatically."));
        assertFalse(h.server.output().stream().anyMatch(l -> l.startsWith("[to Guest] [Theosis]")));
        assertEquals(1, Entities.state(guest).resourcePacks().size());
        assertTrue(Entities.state(guest).resourcePacks().get(0).endsWith("Minecraft-1.21.X.zip"));
        assertFalse(Entities.state(guest).resourcePackRequired());

        // The file is overwritten and then reloaded, so only players who join afterwards see the
        // change.
        write("resourcepack.yml", "resource_pack:\n  auto_send: false\n");
        h.run(admin, "theosis reload");
        Player late = h.join("Late", true);
        h.server.tick(2);
        assertTrue(h.server.output().contains("[to Late] [Theosis] Theosis Gems 1.3 is available on Modrinth."));
        assertTrue(Entities.state(late).resourcePacks().isEmpty());

        write("resourcepack.yml", "resource_pack:\n  required: true\n");
        h.run(admin, "theosis reload");
        Player forced = h.join("Forced", false);
        h.server.tick(2);
        assertTrue(Entities.state(forced).resourcePackRequired());
    }

    @Test
    void vanillaAnvilResultGetsTheFriendlyCostRules() {
        StandInHarness h = new StandInHarness(dir);
        Player smith = h.join("Smith", false);
        AnvilInventory anvil = (AnvilInventory) Bukkit.createInventory(null, InventoryType.ANVIL, null);
        InventoryView view = smith.openInventory(anvil);
        anvil.setItem(0, new ItemStack(Material.IRON_SWORD));
        anvil.setItem(1, new ItemStack(Material.IRON_INGOT));
        ItemStack result = new ItemStack(Material.IRON_SWORD);
        Repairable meta = (Repairable) result.getItemMeta();
        meta.setRepairCost(4);
        result.setItemMeta((ItemMeta) meta);
        // The vanilla cost of 45 and the result's prior-work penalty of 4 are what the plugin's
        // rules rewrite.
        anvil.setRepairCost(45);

        PrepareAnvilEvent event = new PrepareAnvilEvent(view, result);
        h.server.getPluginManager().callEvent(event);
        assertEquals(23, anvil.getRepairCost());
        // The maximum becomes Integer.MAX_VALUE, so no cost is capped as too expensive.
        assertEquals(Integer.MAX_VALUE, anvil.getMaximumRepairCost());
        assertEquals(1, ((Repairable) event.getResult().getItemMeta()).getRepairCost());
    }

    /** Stored rarity stats of an older version on a diamond sword. */
    private static ItemStack oldStatsSword() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("theosis", "theosis_stat_profile"), PersistentDataType.STRING, "sword");
        meta.getPersistentDataContainer().set(new NamespacedKey("theosis", "theosis_stat_attack_damage"), PersistentDataType.DOUBLE, 9.0);
        // Version 3 marks the stats as written by an older stat format, with the damage kept only
        // as a stored number.
        meta.getPersistentDataContainer().set(new NamespacedKey("theosis", "theosis_stat_version"), PersistentDataType.INTEGER, 3);
        sword.setItemMeta(meta);
        return sword;
    }

    private static Integer statVersion(ItemStack item) {
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("theosis", "theosis_stat_version"), PersistentDataType.INTEGER);
    }

    @Test
    void carriedItemsGetRarityStatsMigratedAtStartAndOnJoin() {
        List<Player> early = new ArrayList<>();
        // Early is added while the harness is set up, so his sword is migrated at start; Late's
        // sword is migrated on join.
        StandInHarness h = new StandInHarness(dir, s -> {
            Player online = s.addPlayer("Early");
            online.getInventory().setItem(3, oldStatsSword());
            early.add(online);
        });
        Player late = h.join("Late", false);
        late.getInventory().setItem(0, oldStatsSword());
        late.getInventory().setItem(1, new ItemStack(Material.STICK));
        // Two ticks let the join-time migration run before the checks.
        h.server.tick(2);
        for (ItemStack sword : List.of(early.get(0).getInventory().getItem(3), late.getInventory().getItem(0))) {
            // After migration the version reads 9, and the stored 9.0 damage shows up as an attack
            // damage modifier.
            assertEquals(9, statVersion(sword));
            assertEquals(9.0, sword.getItemMeta().getAttributeModifiers(Attribute.GENERIC_ATTACK_DAMAGE).iterator().next().getAmount());
        }
        // A plain stick gets no meta at all, so migration leaves items without stats untouched.
        assertFalse(late.getInventory().getItem(1).hasItemMeta());
    }

    @Test
    void inventoryTraceIsLoggedOnlyWithPluginDebug() {
        StandInHarness h = new StandInHarness(dir);
        h.join("Alex", false).openInventory(Bukkit.createInventory(null, 9));
        // Without debug, opening an inventory logs no trace line.
        assertFalse(h.server.output().stream().anyMatch(l -> l.contains("[GhostDebug]")));

        write("config.yml", "plugin:\n  debug: true\n");
        // A new harness over the rewritten config is needed, because debug is read when the plugin
        // starts.
        h = new StandInHarness(dir);
        h.join("Alex", false).openInventory(Bukkit.createInventory(null, 9));
        assertTrue(h.server.output().stream().anyMatch(l -> l.startsWith("[Theosis] [GhostDebug] OPEN player=Alex")));
    }
}
