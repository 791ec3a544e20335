/*
 * Tests how perk items are rolled, stored, rendered and applied, each on a fresh StandInHarness.
 * start writes files into plugins/Theosis under the temp directory before the harness starts, so
 * the plugin reads them on load; later changes need a "theosis reload". Items come either from
 * "/theosis loot", limited by the loot helper to one material, or from perked, which runs
 * "/theosis perk add" on a held item. Assertions read the stored rarity, perks and sockets back
 * through TheosisItemService, or watch events, potion effects and drops.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.modules.perks.api.PerkType;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInFloodgate;
import standin.entity.Entities;

/** Perk items: rolling, storage and lore, registry, language sync, soulbound, Bedrock input, world gating. */
class PerkItemsTest {
    /**
     * JUnit makes a new directory for each test, so files written by start never carry over into
     * another test.
     */
    @TempDir Path dir;

    /** Writes data-folder files (path, text pairs) before the plugin starts, then starts it. */
    private StandInHarness start(String... files) {
        // files holds path and text pairs, so an odd count makes files[i + 1] throw
        // ArrayIndexOutOfBoundsException. Each path is resolved under plugins/Theosis, and missing
        // parent folders are created.
        try {
            for (int i = 0; i < files.length; i += 2) {
                Path file = dir.resolve("plugins/Theosis").resolve(files[i]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, files[i + 1]);
            }
        } catch (IOException e) {
            // The checked IOException is wrapped so the varargs helper can be called from tests
            // that declare no exceptions.
            throw new UncheckedIOException(e);
        }
        return new StandInHarness(dir);
    }

    /** Loot profiles under which "/theosis loot" can only make the given material. */
    private static String[] loot(String material) {
        // Overworld loot may only use the given material, and the nether and end profiles are
        // switched off.
        return new String[] {"loot/overworld.yml", "allowed_materials: [" + material + "]\n",
                "loot/nether.yml", "enabled: false\n", "loot/end.yml", "enabled: false\n"};
    }

    private static PerksModule perks(StandInHarness h) {
        return ((TheosisPlugin) h.plugin).moduleManager().perksModule();
    }

    /** The item Steve gets from "/theosis perk add" for each perk (id and optional level), taken out of his hand. */
    private static ItemStack perked(StandInHarness h, Player p, Material type, String... perks) {
        // Any item already held is replaced. Each entry may carry a level after a space, as in
        // "lava_walk 2", and an unknown id is passed through as is.
        p.getInventory().setItemInMainHand(new ItemStack(type));
        for (String perk : perks) h.run(p, "theosis perk add theosis:" + perk);
        ItemStack item = p.getInventory().getItemInMainHand();
        // Clearing the hand keeps the next perked call or loot command from acting on this item.
        p.getInventory().setItemInMainHand(null);
        return item;
    }

    private static List<ItemStack> items(Player p) {
        List<ItemStack> out = new ArrayList<>();
        // getStorageContents leaves out armour and offhand slots and returns null for empty ones,
        // which are skipped.
        for (ItemStack it : p.getInventory().getStorageContents()) if (it != null) out.add(it);
        return out;
    }

    @Test
    void lootCommandRollsRarityPerkCountAndPerksThatFitTheItem() {
        StandInHarness h = start(loot("IRON_BOOTS"));
        Player p = h.join("Steve", true);
        TheosisItemService items = perks(h).itemService();
        h.run(p, "theosis loot mythic Steve");
        h.run(p, "theosis loot common Steve");
        // Three loot commands run, but the checks below see two items; the legendary one is
        // checked only through its reply text.
        assertTrue(h.run(p, "theosis loot legendary Steve").toString().contains("legendary"));
        List<ItemStack> got = items(p);
        assertEquals(2, got.size());
        for (ItemStack boots : got) {
            assertEquals(Material.IRON_BOOTS, boots.getType());
            Rarity rarity = items.getRarity(boots);
            List<PerkInstance> rolled = items.getPerks(boots);
            // MYTHIC must have 3 or 4 perks; every other rarity must have exactly 1.
            int min = rarity == Rarity.MYTHIC ? 3 : 1, max = rarity == Rarity.MYTHIC ? 4 : 1;
            assertTrue(rolled.size() >= min && rolled.size() <= max, rarity + " " + rolled);
            Set<String> ids = new HashSet<>();
            for (PerkInstance perk : rolled) {
                PerkType type = perks(h).registry().get(perk.perkId());
                // Set.add returns false for an id it already holds, so any perk rolled twice fails
                // here.
                assertTrue(ids.add(perk.perkId()), "duplicate " + rolled);
                assertTrue(type.matchesAnyCategory(ItemCategory.resolve(boots), items.config()), perk.perkId());
                assertTrue(rarity.isAtLeast(type.minRarity(items.config())), perk.perkId());
                assertTrue(perk.level() >= 1 && perk.level() <= type.maxLevel(items.config()), perk.toString());
            }
        }
        // Comparing sets makes the check independent of which slot each item landed in.
        assertEquals(Set.of(Rarity.MYTHIC, Rarity.COMMON), Set.of(items.getRarity(got.get(0)), items.getRarity(got.get(1))));
    }

    @Test
    void rollsHonourConflictsExclusiveGroupsAllowedRaritiesAndMinimumRarity() throws IOException {
        StandInHarness h = start(loot("IRON_BOOTS"));
        Player p = h.join("Steve", true);
        // All perks outside these five are disabled. After flight_boots, which is limited to EPIC,
        // four remain for MYTHIC and COMMON rolls.
        Set<String> kept = Set.of("theosis:lava_walk", "theosis:step_high", "theosis:windstep", "theosis:ice_grip", "theosis:flight_boots");
        StringBuilder yml = new StringBuilder("perks:\n  registry:\n");
        for (PerkType type : perks(h).registry().all()) {
            // Each perk not kept gets an entry with enabled: false, keyed by its quoted id.
            if (!kept.contains(type.id())) yml.append("    \"").append(type.id()).append("\": {enabled: false}\n");
        }
        // The group names grip and GRIP differ only in case. The one-per-item check below expects
        // them to act as the same exclusive group.
        yml.append("""
                    "theosis:lava_walk": {conflicts_with: ["theosis:step_high"]}
                    "theosis:windstep": {exclusive_group: grip}
                    "theosis:ice_grip": {exclusive_group: GRIP}
                    "theosis:flight_boots": {allowed_roll_rarities: [EPIC]}
                """);
        Files.writeString(dir.resolve("plugins/Theosis/perks.yml"), yml);
        // The reload is run from the console sender and rereads the perks.yml just written.
        h.run(h.server.getConsoleSender(), "theosis reload");
        TheosisItemService items = perks(h).itemService();
        // The first four rolls are mythic and the last two common.
        for (int i = 0; i < 6; i++) h.run(p, "theosis loot " + (i < 4 ? "mythic" : "common") + " Steve");
        for (ItemStack boots : items(p)) {
            Set<String> ids = new HashSet<>();
            for (PerkInstance perk : items.getPerks(boots)) ids.add(perk.perkId());
            boolean mythic = items.getRarity(boots) == Rarity.MYTHIC;
            // lava_walk and step_high conflict, and windstep and ice_grip share a group, so at
            // most two of the four can sit together. A mythic roll of 3 or 4 is therefore capped
            // at 2.
            assertEquals(mythic ? 2 : 1, ids.size(), ids.toString());
            assertEquals(1, ids.stream().filter(id -> id.equals("theosis:windstep") || id.equals("theosis:ice_grip")).count(), ids.toString());
            assertFalse(ids.contains("theosis:flight_boots"));
        }
    }

    @Test
    void perkAddStoresRarityPerksAndSocketsAndRendersNameLoreAndStats() throws IOException {
        // Reads the shipped rarities.yml by a path relative to the working directory and pins the
        // sword bonus range to 2 to 2, so the damage below has one exact value.
        String rarities = Files.readString(Path.of("src/main/resources/rarities.yml"))
                .replace("sword: {attack_damage_bonus_min: 1, attack_damage_bonus_max: 3}", "sword: {attack_damage_bonus_min: 2, attack_damage_bonus_max: 2}");
        // The loot pairs and the rarities pair are joined into one flat array for start's pair
        // format.
        StandInHarness h = start(Stream.concat(Stream.of(loot("IRON_SWORD")), Stream.of("rarities.yml", rarities)).toArray(String[]::new));
        Player p = h.join("Steve", true);
        TheosisItemService items = perks(h).itemService();
        // With an empty hand the command refuses and asks for a held item.
        assertTrue(h.run(p, "theosis perk add theosis:lava_walk").toString().contains("Hold an item"));
        // The unknown "nope" adds nothing, so only two perks are stored, lava_walk at level 2 and
        // step_high at its default 1.
        ItemStack boots = perked(h, p, Material.IRON_BOOTS, "lava_walk 2", "step_high", "nope");
        assertEquals(Rarity.RARE, items.getRarity(boots));
        assertEquals(List.of(new PerkInstance("theosis:lava_walk", 2), new PerkInstance("theosis:step_high", 1)), items.getPerks(boots));
        assertEquals(1, items.getSockets(boots));
        assertEquals("§9Rare §rIron Boots", boots.getItemMeta().getDisplayName());
        List<String> lore = boots.getItemMeta().getLore();
        assertEquals(List.of("§6Perks:", "§7Lava around your feet turns to magma for a while (radius 3); magma does not burn you.",
                "§7Step up full blocks without jumping.", "", "§bSockets:", "§8• Empty socket"), lore);

        h.run(p, "theosis loot epic Steve");
        ItemStack sword = items(p).get(0);
        double damage = sword.getItemMeta().getAttributeModifiers(draratec.theosis.util.TheosisAttributes.GENERIC_ATTACK_DAMAGE)
                .iterator().next().getAmount();
        assertEquals(7.0, damage, "an iron sword hits for 6, the player's 1 and a modifier of 5, plus the EPIC bonus 2");
        assertTrue(sword.getItemMeta().getDisplayName().startsWith("§5Epic "), sword.getItemMeta().getDisplayName());
    }

    @Test
    void registryHoldsAllPerksWithPerksYmlOverridesAndTheCacheAnswersWornSlots() {
        // Level cap, weight and categories are overridden for lava_walk, step_high is disabled,
        // and spring_legs gets a jump_amplifier setting.
        StandInHarness h = start("perks.yml", """
                perks:
                  registry:
                    "theosis:lava_walk": {max_level: 2, weight: 0, categories: [HELMET]}
                    "theosis:step_high": {enabled: false}
                    "theosis:spring_legs": {settings: {jump_amplifier: 2}}
                """);
        Player p = h.join("Steve", true);
        PerksModule perks = perks(h);
        // The disabled step_high still counts among the 200, and tab completion offers the same
        // 200 ids.
        assertEquals(200, perks.registry().size());
        assertEquals(200, h.server.tabComplete(p, "theosis perk add ").size());
        // The upper-case lookup shows registry ids are found regardless of case.
        PerkType lava = perks.registry().get("THEOSIS:LAVA_WALK");
        assertEquals(0, lava.weight(perks.itemService().config()));
        assertTrue(lava.matchesAnyCategory(Set.of(ItemCategory.HELMET), perks.itemService().config()));
        assertFalse(perks.registry().get("theosis:step_high").isEnabled(perks.itemService().config()));
        p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_BOOTS));
        // A requested level of 3 is held to the max_level of 2 set above, and the reply names
        // level 2.
        assertTrue(h.run(p, "theosis perk add theosis:lava_walk 3").toString().contains("level 2"));

        ItemStack legs = perked(h, p, Material.IRON_LEGGINGS, "spring_legs");
        p.getInventory().setChestplate(legs);
        // The 45 ticks give the periodic worn-item check time to run before the effect is read.
        h.server.tick(45);
        assertNull(p.getPotionEffect(PotionEffectType.JUMP_BOOST), "spring legs worn in the chest slot");
        p.getInventory().setChestplate(null);
        p.getInventory().setLeggings(legs);
        h.server.tick(45);
        // Moved to the leggings slot, the same item now applies jump boost, with amplifier 2 from
        // the settings override.
        PotionEffect jump = p.getPotionEffect(PotionEffectType.JUMP_BOOST);
        assertNotNull(jump);
        assertEquals(2, jump.getAmplifier());
    }

    @Test
    void loreFollowsThePlayersLocaleOnChangeAndFallsBackWithoutATranslation() {
        // es_es translates only the perk header and lava_walk's level-1 text, so the socket lines
        // must fall back to English.
        StandInHarness h = start("lang/es_es.yml", """
                lore:
                  perk_header: "&6Ventajas:"
                perks:
                  "theosis:lava_walk":
                    desc_level_1: "&7Caminas sobre la lava."
                """);
        Player p = h.join("Steve", true);
        org.bukkit.inventory.Inventory chest = h.server.createInventory(null, 27);
        // One copy sits in a detached 27-slot inventory with no holder, the other in Steve's own
        // inventory.
        chest.setItem(4, perked(h, p, Material.IRON_BOOTS, "lava_walk"));
        p.getInventory().addItem(perked(h, p, Material.IRON_BOOTS, "lava_walk"));
        Entities.state(p).setLocale("es_es");
        // After the locale change, only Steve's own inventory is relocalised; the chest copy keeps
        // the English header until he opens it.
        h.server.tick(2);
        List<String> spanish = List.of("§6Ventajas:", "§7Caminas sobre la lava.", "", "§bSockets:", "§8• Empty socket");
        assertEquals(spanish, items(p).get(0).getItemMeta().getLore());
        assertEquals("§6Perks:", chest.getItem(4).getItemMeta().getLore().get(0));
        p.openInventory(chest);
        h.server.tick(2);
        assertEquals(spanish, chest.getItem(4).getItemMeta().getLore());
        p.closeInventory();
        // No fr_fr file exists, so the lore falls back to English and keeps its five lines.
        Entities.state(p).setLocale("fr_fr");
        h.server.tick(2);
        assertEquals("§6Perks:", items(p).get(0).getItemMeta().getLore().get(0));
        assertEquals(5, items(p).get(0).getItemMeta().getLore().size());
    }

    @Test
    void soulboundItemComesBackOnRespawnOthersDrop() {
        StandInHarness h = start();
        Player p = h.join("Steve", true);
        // Survival mode makes the death drop the inventory.
        p.setGameMode(org.bukkit.GameMode.SURVIVAL);
        ItemStack chest = perked(h, p, Material.IRON_CHESTPLATE, "soulbound");
        ItemStack cursed = perked(h, p, Material.IRON_SWORD, "soulbound");
        // The sword has both soulbound and a vanishing curse; it ends among the dropped items.
        cursed.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        p.getInventory().setChestplate(chest);
        p.getInventory().addItem(cursed, new ItemStack(Material.STONE, 5));
        p.damage(1000);
        assertTrue(p.isDead());
        // Right after death the chestplate slot is empty; the item only returns on respawn.
        assertNull(p.getInventory().getChestplate());
        p.spigot().respawn();
        List<ItemStack> back = items(p);
        assertEquals(1, back.size());
        assertEquals(Material.IRON_CHESTPLATE, back.get(0).getType());
        // The copy handed back on respawn no longer carries the soulbound perk.
        assertTrue(perks(h).itemService().getPerks(back.get(0)).isEmpty(), "the kept copy loses soulbound");
        Set<Material> dropped = new HashSet<>();
        for (Item drop : h.world.getEntitiesByClass(Item.class)) dropped.add(drop.getItemStack().getType());
        assertEquals(Set.of(Material.IRON_SWORD, Material.STONE), dropped);
    }

    @Test
    void bedrockPlayersSwingToUsePerksThatNeedAClick() throws IOException {
        StandInHarness h = start();
        Player java = h.join("Steve", true);
        Player bedrock = h.join("Alex", true);
        StandInFloodgate.markBedrock(bedrock.getUniqueId());
        List<String> clicks = new ArrayList<>();
        // The listener records each PlayerInteractEvent as name, action and hand, so the list
        // shows exactly which swings were turned into clicks.
        h.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onInteract(PlayerInteractEvent e) {
                clicks.add(e.getPlayer().getName() + " " + e.getAction() + " " + e.getHand());
            }
        }, h.plugin);
        for (Player p : List.of(java, bedrock)) {
            p.getInventory().setItemInMainHand(perked(h, p, Material.IRON_SWORD, "gale_force"));
            h.server.getPluginManager().callEvent(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
        }
        // Steve's swing adds nothing; only Alex, marked through StandInFloodgate, gets a synthetic
        // left click in the air.
        assertEquals(List.of("Alex LEFT_CLICK_AIR HAND"), clicks);
        bedrock.getInventory().setItemInMainHand(perked(h, bedrock, Material.IRON_SWORD, "void_tether"));
        // With void_tether held and sneaking, the swing becomes a right click instead.
        Entities.state(bedrock).setSneaking(true);
        h.server.getPluginManager().callEvent(new PlayerAnimationEvent(bedrock, PlayerAnimationType.ARM_SWING));
        assertEquals("Alex RIGHT_CLICK_AIR HAND", clicks.get(clicks.size() - 1));
        // The rewritten perks.yml contains only the disabled geyser_compatibility switch, and a
        // reload applies it.
        Files.writeString(dir.resolve("plugins/Theosis/perks.yml"), "perks:\n  geyser_compatibility:\n    enabled: false\n");
        h.run(h.server.getConsoleSender(), "theosis reload");
        // Bea joins after the reload and is marked the same way as Alex, yet her swing must add no
        // entry.
        Player later = h.join("Bea", true);
        StandInFloodgate.markBedrock(later.getUniqueId());
        later.getInventory().setItemInMainHand(perked(h, later, Material.IRON_SWORD, "gale_force"));
        int before = clicks.size();
        h.server.getPluginManager().callEvent(new PlayerAnimationEvent(later, PlayerAnimationType.ARM_SWING));
        assertEquals(before, clicks.size());
    }

    @Test
    void perksStopInDisabledBlacklistedAndNotAllowedWorlds() {
        // The default world is the only one that passes all three gates: calm is globally
        // disabled, banned is blacklisted for gentle_soil, and hell is a nether world outside
        // dimensions_allow.
        StandInHarness h = start("perks.yml", """
                perks:
                  disabled_worlds: [calm]
                  registry:
                    "theosis:gentle_soil": {worlds_blacklist: [banned], dimensions_allow: [OVERWORLD]}
                """);
        Player p = h.join("Steve", true);
        p.setGameMode(org.bukkit.GameMode.SURVIVAL);
        p.getInventory().setLeggings(perked(h, p, Material.IRON_LEGGINGS, "gentle_soil"));
        List<String> trampled = new ArrayList<>();
        for (World world : List.of(h.world, h.server.createWorld("calm", World.Environment.NORMAL),
                h.server.createWorld("banned", World.Environment.NORMAL), h.server.createWorld("hell", World.Environment.NETHER))) {
            Block farmland = world.getBlockAt(0, 70, 0);
            farmland.setType(Material.FARMLAND);
            p.teleport(new Location(world, 0.5, 71, 0.5));
            // A PHYSICAL interaction on farmland is a trample; a cancelled event means gentle_soil
            // protected it.
            PlayerInteractEvent step = new PlayerInteractEvent(p, Action.PHYSICAL, null, farmland, BlockFace.SELF, null);
            h.server.getPluginManager().callEvent(step);
            if (!step.isCancelled()) trampled.add(world.getName());
        }
        assertEquals(List.of("calm", "banned", "hell"), trampled);

        // Light Step III takes nothing off a fall in a disabled world.
        p.getInventory().setLeggings(perked(h, p, Material.IRON_LEGGINGS, "light_step 3"));
        p.teleport(new Location(h.server.getWorld("calm"), 0.5, 71, 0.5));
        // Health of exactly 10 after a 10-point fall shows Light Step reduced nothing in the
        // disabled world.
        Entities.state(p).damage(10, standin.entity.DamageSources.of("fall", null, null));
        assertEquals(10.0, p.getHealth(), 1e-9);
    }
}
