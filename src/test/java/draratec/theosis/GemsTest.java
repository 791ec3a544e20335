/*
 * Tests the gem system end to end: the gem command, socketing and upgrades on the anvil, the chest
 * menu used in place of the anvil for a Bedrock player, socket removal on the stonecutter, gem
 * effects and locale-driven lore. Items keep their state in persistent data under the "theosis"
 * namespace. theosis_sockets holds the socket count and theosis_gems a ';'-separated list with
 * "empty" or "id@tier" for each socket. The helpers socketed, openAnvil, anvil, bedrockForge and
 * pdc build such items, drive the menus through events and read the keys back.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareInventoryResultEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInFloodgate;
import standin.entity.DamageSources;
import standin.entity.Entities;
import standin.inventory.StandInAnvilInventory;

class GemsTest {
    /**
     * JUnit injects a new temporary directory for each test, and every harness below is built on
     * it.
     */
    @TempDir Path dir;

    @Test
    void gemCommandGivesTaggedLocalisedGems() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        // The gem registry must hold exactly 50 gems.
        assertEquals(50, ((TheosisPlugin) h.plugin).moduleManager().gemsModule().registry().all().size());

        // A full id with tier 2 answers the player and puts the gem in slot 0; the kunzite goes to
        // slot 1.
        assertTrue(h.run(p, "theosis gem theosis:ruby 2").contains("[to Steve] You received theosis:ruby (tier 2)."));
        h.run(p, "theosis gem theosis:kunzite 3");
        // A bare "ruby" without the namespace is refused and gives no item, so slot 2 stays empty.
        assertTrue(h.run(p, "theosis gem ruby").contains("[to Steve] Unknown gem: ruby"));

        ItemStack ruby = p.getInventory().getItem(0);
        assertEquals("theosis:ruby", pdc(ruby, "theosis_gem_id", PersistentDataType.STRING));
        assertEquals(2, pdc(ruby, "theosis_gem_tier", PersistentDataType.INTEGER));
        assertEquals("§cRuby II", ruby.getItemMeta().getDisplayName());
        // Tier 2 shows 20%; with tier 1 at 10% (locale test) and tier 3 at 30% (combat test), ruby
        // adds 10% per tier.
        assertEquals(List.of("§7+20% damage at night", "§8Tier 2/3"), ruby.getItemMeta().getLore());
        ItemStack kunzite = p.getInventory().getItem(1);
        assertEquals("§dKunzite III", kunzite.getItemMeta().getDisplayName());
        assertEquals("§7+3 hearts max health (chestplate)", kunzite.getItemMeta().getLore().get(0));
        assertNull(p.getInventory().getItem(2));
    }

    @Test
    void vanillaAnvilAddsSocketsSocketsAndUpgradesForLevels() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        // 30 levels pay for the steps that follow: 5 + 3 + 6 = 14, which leaves 16.
        p.setLevel(30);
        // Given without a tier, the rubies are tier 1 (they socket as ruby@1) and stack into one
        // slot of 2.
        h.run(p, "theosis gem theosis:socket_core");
        h.run(p, "theosis gem theosis:ruby");
        h.run(p, "theosis gem theosis:ruby");
        ItemStack core = p.getInventory().getItem(0), ruby = p.getInventory().getItem(1);
        assertEquals(2, ruby.getAmount());
        AnvilInventory inv = openAnvil(h, p);

        // The core on a diamond sword gives 1 socket for 5 levels (30 → 25), and the left input is
        // used up.
        ItemStack sword = anvil(h, p, inv, new ItemStack(Material.DIAMOND_SWORD), core);
        assertEquals(1, pdc(sword, "theosis_sockets", PersistentDataType.INTEGER));
        assertEquals(25, p.getLevel());
        assertNull(inv.getItem(0));
        // Fills the only empty socket with ruby@1 and adds a lore line for 3 levels (25 → 22). Of
        // the 2 rubies in the right slot, 1 remains.
        sword = anvil(h, p, inv, sword, ruby.clone());
        assertEquals("theosis:ruby@1", pdc(sword, "theosis_gems", PersistentDataType.STRING));
        assertTrue(sword.getItemMeta().getLore().stream().anyMatch(l -> l.endsWith(" §cRuby I")), "socket line");
        assertEquals(22, p.getLevel());
        assertEquals(1, inv.getItem(1).getAmount());
        // The only socket is full, so taking the result yields nothing and anvil returns null.
        assertNull(anvil(h, p, inv, sword, ruby.clone()), "no empty socket left");
        h.run(p, "theosis reload");
        inv = openAnvil(h, p);

        // Two tier-1 rubies merge into one tier-2 ruby for 6 levels (22 → 16).
        ItemStack upgraded = anvil(h, p, inv, ruby.clone(), ruby.clone());
        assertEquals(2, pdc(upgraded, "theosis_gem_tier", PersistentDataType.INTEGER));
        assertEquals(16, p.getLevel());

        // Amethyst III on the worn helmet lowers the cost: 5 × 0.7 = 3.5, charged as 4.
        p.getInventory().setHelmet(socketed(Material.IRON_HELMET, "theosis:amethyst@3"));
        p.setLevel(3);
        // With 3 levels the cost of 4 is too high, and the bow stays in slot 0.
        assertNull(anvil(h, p, inv, new ItemStack(Material.BOW), core.clone()), "5 levels less 30% is 4: too few");
        p.setLevel(4);
        // Reuses that bow from slot 0; at 4 levels it goes through and leaves 0.
        assertNotNull(anvil(h, p, inv, inv.getItem(0), core.clone()));
        assertEquals(0, p.getLevel());
    }

    @Test
    void bedrockPlayerGetsTheChestMenuWithTheSameOperations() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        // From here on the player counts as a Bedrock client.
        StandInFloodgate.markBedrock(p.getUniqueId());
        p.setLevel(30);
        h.run(p, "theosis gem theosis:socket_core");
        h.run(p, "theosis gem theosis:ruby");
        h.run(p, "theosis gem theosis:ruby");
        h.run(p, "theosis gem theosis:ruby");
        p.getInventory().setItem(2, new ItemStack(Material.IRON_SWORD));
        h.world.getBlockAt(2, 64, 2).setType(Material.ANVIL);
        // Right-clicking the anvil block opens the chest menu in place of the anvil view.
        h.server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                p.getInventory().getItemInMainHand(), h.world.getBlockAt(2, 64, 2), BlockFace.UP, EquipmentSlot.HAND));
        org.bukkit.inventory.Inventory menu = p.getOpenInventory().getTopInventory();
        // 27 slots means a three-row chest menu.
        assertEquals(27, menu.getSize());

        // The sword (slot 2) with a ruby (slot 1) has no socket yet, so the menu only prints a
        // refusal.
        assertTrue(bedrockForge(h, p, 2, 1).contains("[to Steve] These items cannot be combined."), "no socket yet");
        // The sword with the core in slot 0 costs 5 levels, and the socketed sword ends up in slot
        // 0.
        bedrockForge(h, p, 2, 0);
        assertEquals(25, p.getLevel());
        ItemStack sword = p.getInventory().getItem(0);
        assertEquals(1, pdc(sword, "theosis_sockets", PersistentDataType.INTEGER));
        // The sword in slot 0 with a ruby is socketed for 3 levels.
        bedrockForge(h, p, 0, 1);
        assertEquals("theosis:ruby@1", pdc(p.getInventory().getItem(0), "theosis_gems", PersistentDataType.STRING));
        assertEquals(22, p.getLevel());
        // Using the same slot as both inputs takes two of its rubies (3 given − 1 socketed = 2).
        // They merge into one tier-2 ruby for 6 levels.
        bedrockForge(h, p, 1, 1);
        assertEquals(2, pdc(p.getInventory().getItem(1), "theosis_gem_tier", PersistentDataType.INTEGER));
        assertEquals(1, p.getInventory().getItem(1).getAmount());
        assertEquals(16, p.getLevel());
    }

    /** Picks the two inventory slots (hotbar slots here) as left and right input, then confirms. */
    static List<String> bedrockForge(StandInHarness h, Player p, int left, int right) {
        // Only output lines printed from this point on are returned.
        int from = h.server.output().size();
        // With a 27-slot top inventory, raw slots 0–26 are the menu, 27–53 the main inventory and
        // 54–62 the hotbar, so 54 + n is hotbar slot n. Raw slot 22 in the menu is clicked last to
        // confirm.
        for (int rawSlot : new int[] {54 + left, 54 + right, 22}) {
            h.server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(),
                    rawSlot == 22 ? InventoryType.SlotType.CONTAINER : InventoryType.SlotType.QUICKBAR, rawSlot,
                    ClickType.LEFT, InventoryAction.PICKUP_ALL));
        }
        // The sublist is copied, so output printed later does not change the returned list.
        return List.copyOf(h.server.output().subList(from, h.server.output().size()));
    }

    @Test
    void stonecutterEmptiesTheFirstFilledSocket() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        org.bukkit.inventory.Inventory cutter = Bukkit.createInventory(null, InventoryType.STONECUTTER, "Stonecutter");
        p.openInventory(cutter);
        // Three sockets: empty, ruby tier 1 and onyx tier 2.
        cutter.setItem(0, socketed(Material.IRON_SWORD, "empty;theosis:ruby@1;theosis:onyx@2"));
        PrepareInventoryResultEvent prepare = new PrepareInventoryResultEvent(p.getOpenInventory(), null);
        // The preview empties the first filled socket, the ruby, and leaves the rest alone.
        h.server.getPluginManager().callEvent(prepare);
        assertEquals("empty;empty;theosis:onyx@2", pdc(prepare.getResult(), "theosis_gems", PersistentDataType.STRING));
        cutter.setItem(1, prepare.getResult());
        InventoryClickEvent click = new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.RESULT, 1,
                ClickType.LEFT, InventoryAction.PICKUP_ALL);
        h.server.getPluginManager().callEvent(click);
        // The click is cancelled; the input item is changed in place, keeping all three sockets
        // with the ruby removed.
        assertTrue(click.isCancelled());
        assertEquals("empty;empty;theosis:onyx@2", pdc(cutter.getItem(0), "theosis_gems", PersistentDataType.STRING));
        assertEquals(3, pdc(cutter.getItem(0), "theosis_sockets", PersistentDataType.INTEGER));
        // One tick later the result slot shows the next preview, with the onyx removed too.
        h.server.tick(1);
        assertEquals("empty;empty;empty", pdc(cutter.getItem(1), "theosis_gems", PersistentDataType.STRING), "next preview");
        assertFalse(p.getInventory().contains(Material.BRICK), "the gem is not given back");

        // A stack of two sticks, each with one socket holding a ruby.
        ItemStack pair = socketed(Material.STICK, "theosis:ruby@1");
        pair.setAmount(2);
        cutter.setItem(0, pair);
        prepare = new PrepareInventoryResultEvent(p.getOpenInventory(), null);
        h.server.getPluginManager().callEvent(prepare);
        cutter.setItem(1, prepare.getResult());
        h.server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.RESULT, 1,
                ClickType.LEFT, InventoryAction.PICKUP_ALL));
        // Only one stick is processed. Its emptied copy is found as the first STICK in the
        // player's inventory, while the other stick keeps its ruby.
        assertEquals(1, cutter.getItem(0).getAmount(), "the other stick of the stack stays in the input");
        assertEquals("theosis:ruby@1", pdc(cutter.getItem(0), "theosis_gems", PersistentDataType.STRING));
        assertEquals("empty", pdc(p.getInventory().getItem(p.getInventory().first(Material.STICK)), "theosis_gems", PersistentDataType.STRING));

        cutter.setItem(0, socketed(Material.IRON_SWORD, "empty"));
        prepare = new PrepareInventoryResultEvent(p.getOpenInventory(), null);
        h.server.getPluginManager().callEvent(prepare);
        // With only empty sockets there is no preview.
        assertNull(prepare.getResult(), "nothing to remove");
    }

    @Test
    void runtimeGemsWorkFromCombatEventsAndPassiveHooks() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        // Time 18000 is midnight in Minecraft, so the ruby's night bonus applies.
        h.world.setTime(18000);
        p.getInventory().setItemInMainHand(socketed(Material.DIAMOND_SWORD, "theosis:ruby@3"));
        // The cow is two blocks east; the health checks rely on a cow's 10 maximum health.
        Cow cow = h.world.spawn(p.getLocation().add(2, 0, 0), Cow.class);
        cow.damage(5, p);
        // 5 × 1.3 = 6.5 damage, so health falls from 10 to 3.5.
        assertEquals(10 - 5 * 1.3, cow.getHealth(), 1e-9, "ruby: +30% at night");
        p.getInventory().setItemInMainHand(socketed(Material.DIAMOND_SWORD, "theosis:spinel@3"));
        // Back at full health, which is the condition spinel needs.
        cow.setHealth(10);
        cow.damage(5, p);
        // 5 × 1.16 = 5.8 damage, so health falls from 10 to 4.2.
        assertEquals(10 - 5 * 1.16, cow.getHealth(), 1e-9, "spinel: +16% on a target at full health");

        p.getInventory().setChestplate(socketed(Material.DIAMOND_CHESTPLATE, "theosis:sapphire@3;theosis:moonstone@2;theosis:kunzite@3"));
        Entities.state(p).damage(10, DamageSources.of("in_fire", null, null));
        // 10 × 0.7 = 7 damage, so health falls from 20 to 13.
        assertEquals(20 - 10 * 0.7, p.getHealth(), 1e-9, "sapphire: -30% fire damage");
        // A SATIATED regain is the natural kind: 1 × 1.2 = 1.2.
        EntityRegainHealthEvent regen = new EntityRegainHealthEvent(p, 1, EntityRegainHealthEvent.RegainReason.SATIATED);
        h.server.getPluginManager().callEvent(regen);
        assertEquals(1.2, regen.getAmount(), 1e-9, "moonstone: +20% natural regeneration");
        // After 20 ticks the max health is 20 + 6 = 26.
        h.server.tick(20);
        assertEquals(26, p.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue(), 1e-9, "kunzite: +6 health");

        p.getInventory().setItemInMainHand(socketed(Material.IRON_PICKAXE, "theosis:andalusite@3"));
        org.bukkit.block.Block ore = h.world.getBlockAt(3, 60, 3);
        ore.setType(Material.IRON_ORE);
        // The state is captured while the block is still iron ore and the block is then set to
        // air, as after a real break. The event carries the old state.
        org.bukkit.block.BlockState before = ore.getState();
        ore.setType(Material.AIR);
        Item drop = h.world.dropItem(ore.getLocation(), new ItemStack(Material.RAW_IRON, 2));
        h.server.getPluginManager().callEvent(new BlockDropItemEvent(ore, before, p, new java.util.ArrayList<>(List.of(drop))));
        // The dropped stack is replaced in place by two ingots.
        assertEquals(new ItemStack(Material.IRON_INGOT, 2), drop.getItemStack(), "andalusite III always smelts");
    }

    @Test
    void gemNamesAndSocketLoreFollowThePlayersLocale() throws Exception {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        // Writes a Spanish language file with ruby's tier-1 name and a lore template into the
        // plugin's data folder, and the reload on the next line reads it.
        java.nio.file.Files.writeString(h.plugin.getDataFolder().toPath().resolve("lang/es_es.yml"),
                "gems:\n  \"theosis:ruby\":\n    name_tier_1: \"&cRubí I\"\n    lore: \"&7+{night_bonus_damage_pct}% de daño de noche\"\n");
        h.run(p, "theosis reload");
        h.run(p, "theosis gem theosis:ruby");
        // A sword with a ruby socket goes in slot 1 and plain stone in slot 2, to check that
        // unrelated items are untouched.
        p.getInventory().setItem(1, socketed(Material.IRON_SWORD, "theosis:ruby@1"));
        p.getInventory().setItem(2, new ItemStack(Material.STONE));

        // Changing the locale and ticking once re-renders the gem items the player holds.
        Entities.state(p).setLocale("es_es");
        h.server.tick(1);
        ItemStack gem = p.getInventory().getItem(0);
        assertEquals("§cRubí I", gem.getItemMeta().getDisplayName());
        // {night_bonus_damage_pct} becomes 10 for tier 1.
        assertEquals(List.of("§7+10% de daño de noche"), gem.getItemMeta().getLore());
        assertTrue(p.getInventory().getItem(1).getItemMeta().getLore().stream().anyMatch(l -> l.endsWith("§cRubí I")));
        assertFalse(p.getInventory().getItem(2).hasItemMeta(), "other items are left alone");

        Entities.state(p).setLocale("en_us");
        h.server.tick(1);
        // Switching back to en_us restores the English name on the next tick.
        assertEquals("§cRuby I", p.getInventory().getItem(0).getItemMeta().getDisplayName());
    }

    /**
     * Writes both keys directly, without going through the anvil. The socket count is the number
     * of ';'-separated entries, so "empty;theosis:ruby@1;theosis:onyx@2" gives 3.
     */
    static ItemStack socketed(Material material, String gems) {
        ItemStack item = new ItemStack(material);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("theosis", "theosis_sockets"), PersistentDataType.INTEGER, gems.split(";").length);
        meta.getPersistentDataContainer().set(new NamespacedKey("theosis", "theosis_gems"), PersistentDataType.STRING, gems);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Places an anvil block at (2, 64, 2), ties a new anvil inventory to it through setLocation,
     * then opens that inventory for the player.
     */
    static AnvilInventory openAnvil(StandInHarness h, Player p) {
        h.world.getBlockAt(2, 64, 2).setType(Material.ANVIL);
        StandInAnvilInventory inv = (StandInAnvilInventory) Bukkit.createInventory(null, InventoryType.ANVIL, "Repair");
        inv.setLocation(h.world.getBlockAt(2, 64, 2).getLocation());
        p.openInventory(inv);
        return inv;
    }

    /** Puts the inputs in, lets the server prepare the result, then takes it: what ends on the cursor; the cost shown is the cost charged. */
    static ItemStack anvil(StandInHarness h, Player p, AnvilInventory inv, ItemStack left, ItemStack right) {
        // Slots 0 and 1 are the inputs and slot 2 is the result.
        inv.setItem(0, left);
        inv.setItem(1, right);
        PrepareAnvilEvent prepare = new PrepareAnvilEvent(p.getOpenInventory(), null);
        h.server.getPluginManager().callEvent(prepare);
        // The prepared result is placed in slot 2 by hand, so the click below has something to
        // take.
        inv.setItem(2, prepare.getResult());
        // The shown cost and the levels are read before the click, so they can be compared with
        // what the click charges.
        int shown = inv.getRepairCost(), levels = p.getLevel();
        h.server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(),
                InventoryType.SlotType.RESULT, 2, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        // Whatever ends on the cursor is the result. The cursor is then cleared so the next call
        // starts empty.
        ItemStack taken = p.getItemOnCursor();
        p.setItemOnCursor(null);
        // The charge is checked against the shown cost only when an item was actually taken.
        if (!taken.getType().isAir()) assertEquals(shown, levels - p.getLevel(), "cost shown is cost charged");
        return taken.getType().isAir() ? null : taken;
    }

    /**
     * Reads the key in the "theosis" namespace and gives null when the item lacks it.
     */
    static <T> T pdc(ItemStack item, String key, PersistentDataType<?, T> type) {
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("theosis", key), type);
    }
}
