/*
 * Exercises /theosis through a freshly started plugin in each test, mostly as the op Alex and
 * sometimes as a non-op or the console. Command lines go through say, which collects the log lines
 * produced over three ticks. The hub is driven by firing inventory clicks and reading the holder
 * of the open top inventory to tell which screen is shown. Results are checked on held or received
 * items, through the perks module's item service and the gem keys in the persistent data
 * container, and on world entities for drops and bosses.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import draratec.theosis.command.hub.TheosisHubMenus;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.structures.StructuresModule;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /theosis and its hub screens, run as an op ("Alex") through the started plugin. */
class TheosisCommandTest {
    @TempDir Path dir;
    StandInHarness h;
    TheosisPlugin plugin;
    Player alex;

    @BeforeEach
    void start() {
        // A new harness per test gives each test its own server, world and data folder under the
        // temporary directory, so items, bosses and placements never carry over between tests.
        h = new StandInHarness(dir);
        plugin = (TheosisPlugin) h.plugin;
        alex = h.join("Alex", true);
        // Three ticks pass after the join so that anything the plugin schedules for it has run
        // before a test sends commands.
        h.server.tick(3);
    }

    /** Runs the line and lets the scheduled replies arrive; returns what was logged meanwhile. */
    List<String> say(CommandSender sender, String line) {
        // Only lines logged from this index on are returned, so each call sees its own replies and
        // not earlier output.
        int from = h.server.output().size();
        h.server.dispatchCommand(sender, line);
        // Three ticks, not the harness's one, give replies sent from scheduled tasks time to reach
        // the log.
        h.server.tick(3);
        return List.copyOf(h.server.output().subList(from, h.server.output().size()));
    }

    /** A left click on the raw slot of the player's open screen, as the server fires it. */
    InventoryView click(Player p, int rawSlot) {
        InventoryView view = p.getOpenInventory();
        // The slot type is taken from the same view, so the event matches what the server would
        // fire for that raw slot; a left PICKUP_ALL click is a plain button press.
        h.server.getPluginManager().callEvent(new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        h.server.tick(1);
        // The view is read again after the tick, since a button may close this screen and open
        // another.
        return p.getOpenInventory();
    }

    /**
     * The class of the top inventory's holder tells which hub screen is open; some holders also
     * expose the perk ids, level or gem id they show.
     */
    Object screen(Player p) {
        return p.getOpenInventory().getTopInventory().getHolder();
    }

    TheosisItemService items() {
        // Perks and rarity are read through the perks module's own item service, so the checks
        // follow the encoding the plugin writes.
        return plugin.moduleManager().perksModule().itemService();
    }

    @Test
    void bareCommandPrintsUsageAndTabOffersSubcommandsAndIds() {
        List<String> out = say(alex, "theosis");
        assertTrue(out.contains("[to Alex] Theosis commands:"), out.toString());
        assertTrue(out.contains("[to Alex] /theosis perk add <id> [level]"), out.toString());
        assertTrue(out.contains("[to Alex] /theosis loot <tier> <player>"), out.toString());
        // The op gets locate as a seventh subcommand; the non-op Bob on the next line gets the
        // same list without it.
        assertEquals(List.of("hub", "reload", "perk", "gem", "boss", "loot", "locate"), h.server.tabComplete(alex, "theosis "));
        assertEquals(List.of("hub", "reload", "perk", "gem", "boss", "loot"), h.server.tabComplete(h.join("Bob", false), "theosis "));
        // Perk ids are completed from a prefix, so a partial id offers the full berserker_haste
        // id.
        assertTrue(h.server.tabComplete(alex, "theosis perk add theosis:berserker").contains("theosis:berserker_haste"));
        assertEquals(List.of("theosis:amethyst"), h.server.tabComplete(alex, "theosis gem theosis:amethyst"));
        assertEquals(List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "MYTHIC"), h.server.tabComplete(alex, "theosis loot "));
        // After a rarity, the next argument completes online player names, here narrowed by the
        // letter A.
        assertEquals(List.of("Alex"), h.server.tabComplete(alex, "theosis loot RARE A"));
        assertEquals(List.of("all"), h.server.tabComplete(alex, "theosis boss clear "));
        // The rarity after a player name is matched without regard to case, so "e" offers EPIC.
        assertEquals(List.of("EPIC"), h.server.tabComplete(alex, "theosis boss spawn Alex e"));
    }

    @Test
    void hubButtonsLeadToTheirScreensAndActOnTheHeldItem() {
        alex.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        say(alex, "theosis hub");
        assertInstanceOf(TheosisHubMenus.HubMainHolder.class, screen(alex));
        click(alex, 11);                                     // Perks -> perk list (sorted ids)
        TheosisHubMenus.PerkListHolder list = assertInstanceOf(TheosisHubMenus.PerkListHolder.class, screen(alex));
        // The list holder keeps its perk ids in display order, so index 0 is the perk behind slot
        // 0.
        String perk = list.perkIds.get(0);
        click(alex, 0);                                      // first perk -> level picker at 1
        click(alex, 15);                                     // +1
        assertEquals(2, assertInstanceOf(TheosisHubMenus.PerkLevelHolder.class, screen(alex)).level);
        click(alex, 22);                                     // apply to the held item
        ItemStack sword = alex.getInventory().getItemInMainHand();
        // The applied perk is the first listed one at level 2, reached by starting at 1 and
        // pressing +1 once.
        assertEquals(List.of(new PerkInstance(perk, 2)), items().getPerks(sword));
        // Applying leads back to the perk list, not the hub.
        assertInstanceOf(TheosisHubMenus.PerkListHolder.class, screen(alex));
        click(alex, 49);                                     // Return -> hub
        click(alex, 13);                                     // Remove perks -> remove list
        assertInstanceOf(TheosisHubMenus.RemovePerkListHolder.class, screen(alex));
        click(alex, 48);                                     // remove all -> hub
        assertTrue(items().getPerks(sword).isEmpty());
        assertInstanceOf(TheosisHubMenus.HubMainHolder.class, screen(alex));
        click(alex, 15);                                     // Gems -> gem list -> tier picker
        click(alex, 0);
        String gem = assertInstanceOf(TheosisHubMenus.GemTierHolder.class, screen(alex)).gemId;
        click(alex, 13);                                     // tier 2
        // The gem is read from slot 1 while the sword is still held, and it must carry the chosen
        // gem id and tier 2.
        PersistentDataContainer pdc = alex.getInventory().getItem(1).getItemMeta().getPersistentDataContainer();
        assertEquals(gem, pdc.get(new NamespacedKey(plugin, "theosis_gem_id"), PersistentDataType.STRING));
        assertEquals(2, pdc.get(new NamespacedKey(plugin, "theosis_gem_tier"), PersistentDataType.INTEGER));

        // Empty hand: the perk button answers and the hub stays; no permission: no screen.
        alex.getInventory().setItemInMainHand(null);
        click(alex, 22);                                     // Back -> gem list, Return -> hub
        click(alex, 49);
        int from = h.server.output().size();
        click(alex, 11);
        // With nothing held, the Perks button only sends this reply and opens no screen, which the
        // next check confirms.
        assertEquals(List.of("[to Alex] Hold an item in your main hand."), h.server.output().subList(from, h.server.output().size()));
        assertInstanceOf(TheosisHubMenus.HubMainHolder.class, screen(alex));
        Player bob = h.join("Bob", false);
        assertEquals(List.of("[to Bob] You do not have permission to do that."), say(bob, "theosis hub"));
        // Bob's view is still the default CRAFTING one, so no hub screen was opened for him.
        assertEquals("CRAFTING", bob.getOpenInventory().getType().name());
    }

    @Test
    void perkAddPutsThePerkOnTheHeldItemAndRebuildsItsLore() {
        // With nothing held, the command refuses with this reply and adds nothing.
        assertEquals(List.of("[to Alex] Hold an item in your main hand."), say(alex, "theosis perk add theosis:berserker_haste"));
        alex.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
        assertEquals(List.of("[to Alex] Unknown perk: theosis:nope"), say(alex, "theosis perk add theosis:nope"));
        assertEquals(List.of("[to Alex] Applied theosis:berserker_haste level 2."), say(alex, "theosis perk add theosis:berserker_haste 2"));
        // Without a level the perk is added at level 1, after the one already on the axe.
        say(alex, "theosis perk add theosis:seismic_slam");
        ItemStack axe = alex.getInventory().getItemInMainHand();
        assertEquals(List.of(new PerkInstance("theosis:berserker_haste", 2), new PerkInstance("theosis:seismic_slam", 1)), items().getPerks(axe));
        // The lore header is the en_us translation with & colour codes turned into § ones, which
        // shows the lore was rebuilt from the language file.
        assertTrue(axe.getItemMeta().getLore().contains(plugin.langService().tr("en_us", "lore.perk_header").replace('&', '§')));
    }

    @Test
    void gemGivesTheGemWithIdTierAndLocalisedText() {
        // The bare id without the theosis: namespace is not found.
        assertEquals(List.of("[to Alex] Unknown gem: amethyst"), say(alex, "theosis gem amethyst"));
        assertEquals(List.of("[to Alex] You received theosis:amethyst (tier 2)."), say(alex, "theosis gem theosis:amethyst 2"));
        say(alex, "theosis gem theosis:ruby 9");             // clamped to the gem's max tier
        ItemStack amethyst = alex.getInventory().getItem(0);
        PersistentDataContainer pdc = amethyst.getItemMeta().getPersistentDataContainer();
        assertEquals("theosis:amethyst", pdc.get(new NamespacedKey(plugin, "theosis_gem_id"), PersistentDataType.STRING));
        assertEquals(2, pdc.get(new NamespacedKey(plugin, "theosis_gem_tier"), PersistentDataType.INTEGER));
        // The display name is the en_us text for the gem's tier-2 name, with & codes turned into
        // §.
        assertEquals(plugin.langService().tr("en_us", "gems.theosis:amethyst.name_tier_2").replace('&', '§'), amethyst.getItemMeta().getDisplayName());
        assertTrue(!amethyst.getItemMeta().getLore().isEmpty());
        // The ruby asked for at tier 9 lands in slot 1 and is stored at tier 3.
        assertEquals(3, alex.getInventory().getItem(1).getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "theosis_gem_tier"), PersistentDataType.INTEGER));

        // All 36 storage slots get full stone stacks, so the next gem cannot fit.
        for (int slot = 0; slot < 36; slot++) alex.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        say(alex, "theosis gem theosis:amethyst 2");
        List<Item> dropped = List.copyOf(h.world.getEntitiesByClass(Item.class));
        assertEquals(1, dropped.size(), "a full inventory drops the gem at the feet");
        // The dropped stack equals the first amethyst, since both carry the same id and tier 2.
        assertEquals(amethyst, dropped.get(0).getItemStack());
    }

    @Test
    void lootGivesAnItemOfTheRarityAndDropsOverflowAtTheFeet() {
        // The rarity is checked before the player, and the reply lists the five valid rarities.
        assertEquals(List.of("[to Alex] Invalid rarity: shiny. Available: COMMON, UNCOMMON, RARE, EPIC, MYTHIC"), say(alex, "theosis loot shiny Alex"));
        // Lower-case epic is accepted and reported in upper case, and the item lands in slot 0.
        assertEquals(List.of("[to Alex] Gave EPIC loot to Alex"), say(alex, "theosis loot epic Alex"));
        assertEquals("EPIC", items().getRarity(alex.getInventory().getItem(0)).name());
        // Slot 0 already holds the EPIC item, so filling slots 1 to 35 leaves no room.
        for (int slot = 1; slot < 36; slot++) alex.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        // The console can give loot too; the item that does not fit is dropped instead.
        say(h.server.getConsoleSender(), "theosis loot RARE Alex");
        List<Item> dropped = List.copyOf(h.world.getEntitiesByClass(Item.class));
        assertEquals(1, dropped.size());
        assertEquals("RARE", items().getRarity(dropped.get(0).getItemStack()).name());
        // Less than one block away means it was dropped at Alex's position.
        assertTrue(dropped.get(0).getLocation().distance(alex.getLocation()) < 1);
    }

    @Test
    void bossSpawnInEachFormThenClearReportsTheCount() {
        int y = alex.getLocation().getBlockY();
        // With no arguments the boss spawns near the sender; plain strips action-bar and [Theosis]
        // lines so only the direct reply is compared.
        assertEquals(List.of("[to Alex] A boss was spawned near Alex."), plain(say(alex, "theosis boss spawn")));
        assertEquals(List.of("[to Alex] A boss was spawned near Alex."), plain(say(alex, "theosis boss spawn Alex EPIC")));
        // Block coordinates are centred: x and z of 5 are reported as 5.5 while y keeps .0, so 5 y
        // 5 gives 5.5 y.0 5.5.
        assertEquals(List.of("[to Alex] A boss was spawned for Alex at 5.5 " + y + ".0 5.5."), plain(say(alex, "theosis boss spawn 5 " + y + " 5")));
        // A trailing rarity is accepted in lower case.
        assertEquals(List.of("[to Alex] A boss was spawned for Alex at 6.5 " + y + ".0 6.5."), plain(say(alex, "theosis boss spawn 6 " + y + " 6 rare")));
        // The console names the target player and rarity before the coordinates; 8 y 7 is reported
        // as 8.5 y.0 7.5.
        assertEquals(List.of("[to console] A boss was spawned for Alex at 8.5 " + y + ".0 7.5."), plain(say(h.server.getConsoleSender(), "theosis boss spawn Alex MYTHIC 8 " + y + " 7")));
        assertEquals(List.of("[to Alex] Invalid coordinates."), say(alex, "theosis boss spawn 5 up 5"));
        assertEquals(List.of("[to Alex] Player Nobody not found."), say(alex, "theosis boss spawn Nobody"));
        // Of seven attempts, the two rejected ones spawned nothing, leaving five.
        assertEquals(5, bosses());
        // From the console, clear without all only prints the usage, so the bosses remain for the
        // next line.
        assertEquals(List.of("[to console] /theosis boss clear all"), say(h.server.getConsoleSender(), "theosis boss clear"));
        // From a player, clear on its own removes all five.
        assertEquals(List.of("[to Alex] Removed 5 bosses."), say(alex, "theosis boss clear"));
        assertEquals(0, bosses());
        assertEquals(List.of("[to console] Removed 0 bosses."), say(h.server.getConsoleSender(), "theosis boss clear all"));
    }

    /**
     * Drops action-bar and [Theosis]-prefixed lines, keeping the chat replies addressed to the
     * sender.
     */
    List<String> plain(List<String> out) {
        return out.stream().filter(l -> !l.startsWith("[actionbar") && !l.startsWith("[Theosis]")).toList();
    }

    long bosses() {
        // Counts entities in the test world that carry the theosis_boss scoreboard tag.
        return h.world.getEntities().stream().filter(e -> e.getScoreboardTags().contains("theosis_boss")).map(Entity::getUniqueId).count();
    }

    @Test
    void locateNamesTheNearestPlacedTowerAsAClickableTeleport() {
        // Before registration the structure name is unknown.
        assertEquals(List.of("[to Alex] Unknown structure: medieval_tower"), say(alex, "theosis locate medieval_tower"));
        // The test registers a tower and records two placements through the structures module's own API.
        StructuresModule structures = plugin.moduleManager().structuresModule();
        structures.registry().register("medieval_tower", Bukkit.getStructureManager().createStructure());
        // The name is matched without regard to case, and a registered structure with no
        // placements gets the not-found-yet reply.
        assertEquals(List.of("[to Alex] No placed 'medieval_tower' found in this dimension yet."), say(alex, "theosis locate Medieval_Tower"));
        assertEquals(List.of("medieval_tower"), h.server.tabComplete(alex, "theosis locate med"));
        // Two placements are recorded: one with a height and one with only x and z.
        structures.placementStore().markPlaced("world", "medieval_tower", 300, 70, 40);
        structures.placementStore().markPlaced("world", "medieval_tower", -50, 20);
        List<String> out = say(alex, "theosis locate medieval_tower");
        assertEquals(1, out.size());
        // The reply names the -50, 20 placement, shows ? for its missing height, and uses Alex's
        // block y in the /tp; the 300, 70, 40 placement is not listed.
        assertTrue(out.get(0).endsWith("-50 ? 20 §8(world) [click run_command: /tp -50 " + alex.getLocation().getBlockY() + " 20]"), out.get(0));
    }
}
