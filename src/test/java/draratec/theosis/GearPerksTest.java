/*
 * Drives gear perks end to end. Each test builds a new StandInHarness in the JUnit temporary
 * directory and joins a player. It puts perks on items with the perk command through perked, then
 * fires Bukkit events or advances server ticks. Finally it checks blocks, inventories, potion
 * effects, attributes and action-bar lines. The helpers fire, damage, count and said keep those
 * checks short. No test reuses another's harness or player, so the tests do not depend on each
 * other.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import draratec.theosis.util.TheosisAttributes;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Cow;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.HorseJumpEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.DamageSources;
import standin.entity.Entities;

/** Tool, armour, mount and utility perks, each put on an item with /theosis perk add and used as a player would. */
class GearPerksTest {
    /**
     * JUnit injects a new temporary directory for each test, and every harness below is built on
     * it.
     */
    @TempDir Path dir;

    /** A new item of the material carrying the perks ("id [level]", without "theosis:"), added in hand by command. */
    private static ItemStack perked(StandInHarness h, Player p, Material material, String... perks) {
        // The perk command acts on the item in the main hand, so the bare item has to be there
        // before any command runs.
        p.getInventory().setItemInMainHand(new ItemStack(material));
        // One command per entry, so perks build up on the same item in the given order. An unknown
        // id only prints an error to the player, as the first test shows.
        for (String perk : perks) h.run(p, "theosis perk add theosis:" + perk);
        // The hand is read again after the commands, so the returned stack is the one the commands
        // changed.
        ItemStack item = p.getInventory().getItemInMainHand();
        // Clearing the hand takes the item out of the inventory, so the caller can put it in an
        // armour slot, on a horse or back in the hand without a second copy staying behind.
        p.getInventory().setItemInMainHand(null);
        return item;
    }

    /**
     * Calls the registered listeners and returns the same event object, so a test can read
     * isCancelled or any field the listeners changed.
     */
    private static <E extends Event> E fire(StandInHarness h, E event) {
        h.server.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Returns the wear points from the item's Damageable meta, which is 0 for an unused tool. The
     * cast fails if the meta is not Damageable.
     */
    private static int damage(ItemStack item) {
        return ((Damageable) item.getItemMeta()).getDamage();
    }

    /**
     * Sums the amounts of matching stacks in the storage contents only, skipping empty (null)
     * slots. Armour and off-hand items are not counted.
     */
    private static int count(Player p, Material type) {
        int n = 0;
        for (ItemStack item : p.getInventory().getStorageContents()) if (item != null && item.getType() == type) n += item.getAmount();
        return n;
    }

    /**
     * True when any line printed so far by this harness matches exactly once every "§" and the
     * character after it are removed. Lines pile up over a test, so a match can come from any
     * earlier step of the same test.
     */
    private static boolean said(StandInHarness h, String line) {
        return h.server.output().stream().anyMatch(l -> l.replaceAll("§.", "").equals(line));
    }

    /**
     * Covers the unknown-perk error, Area Miner on a wall, Lightweight's random spare rate, Dura
     * Negate with Flame Touch, and experience from ore mined that way.
     */
    @Test
    void miningToolsMineAnAreaSmeltWithAnyToolAndSpareWear() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
        // The plain pickaxe in hand is left without perks and is replaced by perked on the next
        // line.
        assertTrue(h.run(p, "theosis perk add theosis:nope").contains("[to Steve] Unknown perk: theosis:nope"));

        // Area Miner level 11 is the 3x1 combo: one swing at a 3x3 wall facing east takes all of it.
        ItemStack pick = perked(h, p, Material.IRON_PICKAXE, "area_miner 11", "lightweight 2");
        p.getInventory().setItemInMainHand(pick);
        // Builds the 3x3 wall in the plane x = 2, from y 64 to 66 and z -1 to 1.
        for (int y = 64; y <= 66; y++) for (int z = -1; z <= 1; z++) h.world.getBlockAt(2, y, z).setType(Material.STONE);
        // In Minecraft a yaw of -90 faces +x (east), so the player standing at x 0.5 looks
        // straight at the wall.
        p.teleport(new Location(h.world, 0.5, 64, 0.5, -90, 0));
        // Only the centre block (2, 65, 0) is broken by the player; the other eight blocks must
        // fall through the perk.
        Entities.state(p).breakBlock(h.world.getBlockAt(2, 65, 0));
        // The wall is checked after two ticks, so breaks done on a later tick still count.
        h.server.tick(2);
        for (int y = 64; y <= 66; y++) for (int z = -1; z <= 1; z++) assertTrue(h.world.getBlockAt(2, y, z).getType().isAir());
        // Nine blocks came down, yet the assertion allows at most 8 wear points, so it fails only
        // if the pick lost nine or more.
        assertTrue(damage(p.getInventory().getItemInMainHand()) <= 8);

        // Lightweight skips 40% of wear at level 2, and never on a sword.
        int spared = 0;
        // 200 damage events of 1 point each; at a 40% spare rate about 80 should be cancelled.
        for (int i = 0; i < 200; i++) if (fire(h, new PlayerItemDamageEvent(p, pick, 1)).isCancelled()) spared++;
        // The open bounds 41 to 129 leave wide room around 80, so ordinary random runs pass.
        assertTrue(spared > 40 && spared < 130, "spared " + spared);
        ItemStack sword = perked(h, p, Material.IRON_SWORD, "lightweight 2");
        // Fifty events with no cancellation make the sword case close to certain, not merely
        // likely.
        for (int i = 0; i < 50; i++) assertFalse(fire(h, new PlayerItemDamageEvent(p, sword, 1)).isCancelled());

        // Dura Negate lets a shovel mine iron ore as a pickaxe would; Flame Touch smelts the drop.
        p.getInventory().setItemInMainHand(perked(h, p, Material.IRON_SHOVEL, "dura_negate", "flame_touch"));
        Block ore = h.world.getBlockAt(6, 64, 6);
        ore.setType(Material.IRON_ORE);
        Entities.state(p).breakBlock(ore);
        assertEquals(Material.AIR, ore.getType());
        // Any item entity lying in the world counts, and an iron ingot must be among them.
        assertTrue(h.world.getEntitiesByClass(Item.class).stream().anyMatch(i -> i.getItemStack().getType() == Material.IRON_INGOT));
        // Exactly one wear point after breaking one block.
        assertEquals(1, damage(p.getInventory().getItemInMainHand()));
        // A diamond ore mined that way still gives the ore's experience.
        ore.setType(Material.DIAMOND_ORE);
        Entities.state(p).breakBlock(ore);
        // Any experience orb passes; the amount of experience is not checked.
        assertFalse(h.world.getEntitiesByClass(ExperienceOrb.class).isEmpty());
    }

    /**
     * One 60-tick run with the helmet worn checks all three passives at once, and a second run
     * after removing it checks the cleanup.
     */
    @Test
    void helmetPassivesGiveNightVisionFeedAndKeepAir() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        p.getInventory().setHelmet(perked(h, p, Material.IRON_HELMET, "nightwatch", "auto_feed", "aqua_gills 3"));
        p.getInventory().setItem(0, new ItemStack(Material.BREAD, 3));
        p.setFoodLevel(5);
        // Water is placed and air is set below the maximum, so Aqua Gills has air to restore.
        h.world.getBlockAt(0, 64, 0).setType(Material.WATER);
        p.setRemainingAir(100);
        h.server.tick(60);
        assertNotNull(p.getPotionEffect(PotionEffectType.NIGHT_VISION));
        // Eaten bread is read from how far the stack of 3 in slot 0 shrank, and at least one loaf
        // must be gone.
        int eaten = 3 - p.getInventory().getItem(0).getAmount();
        assertTrue(eaten >= 1);
        // Each loaf adds 5 food: starting from 5, one loaf gives 10 and two give 15.
        assertEquals(5 + 5 * eaten, p.getFoodLevel());
        // Air that was set to 100 must be back at the maximum after the 60 ticks.
        assertEquals(p.getMaximumAir(), p.getRemainingAir());

        // Taking the helmet off takes back Nightwatch's own night vision after the grace time.
        p.getInventory().setHelmet(null);
        // The 60 further ticks must cover the grace time before night vision is taken back.
        h.server.tick(60);
        assertNull(p.getPotionEffect(PotionEffectType.NIGHT_VISION));
    }

    @Test
    void armourPassivesSpeedUpSoftenFallsAndFireAndGlide() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        p.getInventory().setLeggings(perked(h, p, Material.IRON_LEGGINGS, "swiftstep 2", "spring_legs", "swift_leggings", "light_step 3"));
        p.getInventory().setChestplate(perked(h, p, Material.IRON_CHESTPLATE, "chest_elytra", "fire_ward 3"));
        // The 60 ticks give the passive checks time to apply their effects to the worn armour.
        h.server.tick(60);
        // Swiftstep level 2 shows as Speed amplifier 1, because amplifiers count from 0; Spring
        // Legs gives Jump Boost amplifier 0.
        assertEquals(1, p.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(0, p.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier());
        // Base movement speed 0.1 plus 0.01 from the leggings gives 0.11. The value drops back to
        // 0.1 once they are removed.
        assertEquals(0.11, p.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED).getValue(), 1e-9);

        // Light Step III takes 45% off a fall, Fire Ward III 35% off fire.
        Entities.state(p).damage(10, DamageSources.of("fall", null, null));
        // Fall damage is 10 × (1 − 0.45) = 5.5, so health goes from 20 to 14.5.
        assertEquals(14.5, p.getHealth(), 1e-9);
        Entities.state(p).damage(10, DamageSources.of("in_fire", null, null));
        // Fire damage is 10 × (1 − 0.35) = 6.5, so health goes from 14.5 to 8.0.
        assertEquals(8.0, p.getHealth(), 1e-9);

        // Falling fast with the Chest Elytra chestplate turns into a glide.
        p.teleport(new Location(h.world, 0.5, 90, 0.5));
        // A downward speed of 1 block per tick from y 90 is the fast fall; the ten ticks give the
        // chestplate time to start the glide.
        p.setVelocity(new org.bukkit.util.Vector(0, -1, 0));
        h.server.tick(10);
        assertTrue(p.isGliding());

        // Without the leggings the Speed, Jump Boost and speed modifier they gave are taken back.
        p.getInventory().setLeggings(null);
        h.server.tick(60);
        assertNull(p.getPotionEffect(PotionEffectType.SPEED));
        assertNull(p.getPotionEffect(PotionEffectType.JUMP_BOOST));
        // The value is back at exactly the base 0.1, so the speed modifier was removed along with
        // the effects.
        assertEquals(0.1, p.getAttribute(TheosisAttributes.GENERIC_MOVEMENT_SPEED).getValue(), 1e-9);
    }

    /**
     * Covers the horse armour passives, the Pegasus saddle's two-step takeoff and sneak-to-land,
     * and the caravan leading a cow for hay.
     */
    @Test
    void mountPerksStrengthenHorsesFlyAndLeadACaravan() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        Horse war = h.world.spawn(new Location(h.world, 0.5, 64, 0.5), Horse.class);
        // Both perks sit on the armour in the horse inventory, not on the rider's gear.
        war.getInventory().setArmor(perked(h, p, Material.IRON_HORSE_ARMOR, "war_mount", "endurance_mount"));
        war.addPassenger(p);
        // 25 ticks with the rider aboard for the mount passives to run.
        h.server.tick(25);
        // Amplifier 1 means Speed II on the horse; the horse also gets Resistance and
        // Regeneration, and the rider gets Strength.
        assertEquals(1, war.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertNotNull(war.getPotionEffect(PotionEffectType.RESISTANCE));
        assertNotNull(war.getPotionEffect(PotionEffectType.REGENERATION));
        assertNotNull(p.getPotionEffect(PotionEffectType.STRENGTH));
        // Health is recorded before a 5-point fall hit, and that hit must leave it unchanged.
        double health = war.getHealth();
        ((standin.entity.LivingImpl) Entities.state(war)).damage(5, DamageSources.of("fall", null, null));
        assertEquals(health, war.getHealth(), 1e-9);

        // Pegasus: the first jump only prompts, a second one within the window takes off.
        war.removePassenger(p);
        // A second horse, away from the war horse and high up at y 90.
        Horse pegasus = h.world.spawn(new Location(h.world, 5.5, 90, 0.5), Horse.class);
        pegasus.getInventory().setSaddle(perked(h, p, Material.SADDLE, "pegasus_mount"));
        pegasus.addPassenger(p);
        // A power of 1f is a fully charged jump.
        fire(h, new HorseJumpEvent(pegasus, 1f));
        assertTrue(said(h, "[actionbar to Steve] Pegasus - press jump again to take off"));
        fire(h, new HorseJumpEvent(pegasus, 1f));
        assertTrue(said(h, "[actionbar to Steve] Pegasus takes flight ✦"));
        // Three ticks after takeoff, the horse must have no gravity and must have Slow Falling.
        h.server.tick(3);
        assertFalse(Entities.state(pegasus).hasGravity());
        assertNotNull(pegasus.getPotionEffect(PotionEffectType.SLOW_FALLING));

        // A flying Pegasus keeps its rider unless sneak is pressed twice first.
        pegasus.removePassenger(p);
        // removePassenger during flight leaves the rider on: the vehicle is still the pegasus.
        assertEquals(pegasus, p.getVehicle());
        fire(h, new PlayerToggleSneakEvent(p, true));
        fire(h, new PlayerToggleSneakEvent(p, true));
        // After two sneak toggles the same call now dismounts the rider.
        pegasus.removePassenger(p);
        assertNull(p.getVehicle());
        assertTrue(said(h, "[actionbar to Steve] Pegasus lands."));

        // The caravan horse leads a nearby cow for one hay bale.
        Horse caravan = h.world.spawn(new Location(h.world, 20.5, 64, 0.5), Horse.class);
        caravan.getInventory().setArmor(perked(h, p, Material.DIAMOND_HORSE_ARMOR, "expedition_caravan"));
        Cow cow = h.world.spawn(new Location(h.world, 26.5, 64, 0.5), Cow.class);
        // Two hay bales in hotbar slot 0, and exactly one must be used.
        p.getInventory().setItem(0, new ItemStack(Material.HAY_BLOCK, 2));
        caravan.addPassenger(p);
        // After ten ridden ticks one bale is left, the cow's AI is off and the follower count is
        // shown.
        h.server.tick(10);
        assertEquals(1, p.getInventory().getItem(0).getAmount());
        assertFalse(cow.hasAI());
        assertTrue(said(h, "[actionbar to Steve] Animals following your caravan: 1"));
    }

    @Test
    void bundlePerksCatchVoidAndFeedAndFlintOpensARift() {
        // The extra lambda creates a Nether world named world_nether, which is where the rift
        // crossing must land.
        StandInHarness h = new StandInHarness(dir, s -> s.createWorld("world_nether", World.Environment.NETHER));
        Player p = h.join("Steve", true);
        // The bag gets three perks and is then seeded with 2 bread and 1 cobblestone.
        ItemStack bag = perked(h, p, Material.BUNDLE, "swift_pickup 3", "deep_pockets 1", "gluttonys_bag 3");
        BundleMeta meta = (BundleMeta) bag.getItemMeta();
        meta.setItems(List.of(new ItemStack(Material.BREAD, 2), new ItemStack(Material.COBBLESTONE, 1)));
        bag.setItemMeta(meta);
        // Slot 9 is the first main-inventory slot above the hotbar. The bag sits in slot 9 and the
        // satchel in slot 10, both out of the hand.
        p.getInventory().setItem(9, bag);
        ItemStack satchel = perked(h, p, Material.BUNDLE, "void_satchel");
        meta = (BundleMeta) satchel.getItemMeta();
        // The satchel is seeded with dirt, and the dirt pickup below is the one that vanishes.
        meta.setItems(List.of(new ItemStack(Material.DIRT, 1)));
        satchel.setItemMeta(meta);
        p.getInventory().setItem(10, satchel);

        // Void satchel: a dirt pickup vanishes. Deep pockets: what the inventory cannot take goes into the bag.
        Item dirt = h.world.dropItem(new Location(h.world, 0.5, 64, 0.5), new ItemStack(Material.DIRT, 5));
        // A cancelled pickup plus an invalid entity means the 5 dirt are gone, not left lying on
        // the ground.
        assertTrue(fire(h, new PlayerAttemptPickupItemEvent(p, dirt, 0)).isCancelled());
        assertFalse(dirt.isValid());
        Item sand = h.world.dropItem(new Location(h.world, 0.5, 64, 0.5), new ItemStack(Material.SAND, 10));
        // A remaining count of 4 says the inventory could not take 4 of the 10 sand. The split is
        // checked further down: 6 in the inventory and 4 in the bag.
        assertTrue(fire(h, new PlayerAttemptPickupItemEvent(p, sand, 4)).isCancelled());

        // Swift pickup pulls the cobblestone lying nearby; gluttony's bag feeds the hungry player.
        Item cobble = h.world.dropItem(new Location(h.world, 2.5, 64, 0.5), new ItemStack(Material.COBBLESTONE, 10));
        // Food 4 makes the player hungry. The 25 ticks let the bag pull in the cobblestone two
        // blocks away and feed the player.
        p.setFoodLevel(4);
        h.server.tick(25);
        assertFalse(cobble.isValid());
        // One loaf eaten: 4 + 5 = 9, matching one bread fewer in the bag.
        assertEquals(9, p.getFoodLevel());
        assertTrue(said(h, "[actionbar to Steve] You ate from your bag."));
        List<ItemStack> inBag = ((BundleMeta) p.getInventory().getItem(9).getItemMeta()).getItems();
        // Order and amounts: bread 2 − 1 = 1, cobblestone 1 + 10 = 11, and the 4 sand added last.
        assertEquals(List.of(new ItemStack(Material.BREAD, 1), new ItemStack(Material.COBBLESTONE, 11), new ItemStack(Material.SAND, 4)), inBag);
        // 6 here plus 4 in the bag makes the 10 sand that were dropped.
        assertEquals(6, count(p, Material.SAND));

        // Hell rift: lighting fires with the flint opens a rift to the Nether sooner or later.
        p.getInventory().setItemInMainHand(perked(h, p, Material.FLINT_AND_STEEL, "hell_rift"));
        Block floor = h.world.getBlockAt(3, 64, 3);
        // The rift opens by chance, so ignition repeats up to 300 times and stops as soon as the
        // message appears.
        for (int i = 0; i < 300 && !said(h, "[actionbar to Steve] A rift to the other side opens."); i++) {
            fire(h, new BlockIgniteEvent(floor, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, p, null));
        }
        assertTrue(said(h, "[actionbar to Steve] A rift to the other side opens."));
        // Opening the rift marks the flint's persistent data with the hell_rift_source key.
        assertTrue(p.getInventory().getItemInMainHand().getItemMeta().getPersistentDataContainer()
                .has(new NamespacedKey(h.plugin, "hell_rift_source")));

        // Right-clicking within the rift with the flint crosses it: a landing in the Nether, the perk spent.
        p.teleport(new Location(h.world, 3.5, p.getLocation().getY(), 3.5));
        fire(h, new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
        h.server.tick(5);
        assertTrue(said(h, "[actionbar to Steve] You crossed the rift; the flint's power is spent."));
        assertEquals("world_nether", p.getWorld().getName());
        // The flint's perk list is empty afterwards, so crossing used the perk up.
        assertTrue(((TheosisPlugin) h.plugin).moduleManager().perksModule().itemService().getPerks(p.getInventory().getItemInMainHand()).isEmpty());
    }

    @Test
    void expeditionPerksShowTheirActionBarTexts() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        // The ice grip, path memory and unloading triggers are all tried while sneaking, so
        // sneaking is switched on once for all of them.
        Entities.state(p).setSneaking(true);
        // Ice grip: sneak + swap hands with empty hands toggles it.
        p.getInventory().setBoots(perked(h, p, Material.IRON_BOOTS, "ice_grip"));
        // Null items mean both hands are empty.
        fire(h, new PlayerSwapHandItemsEvent(p, null, null));
        // Path memory: a step, then sneaking twice: the trail, then the cooldown.
        p.getInventory().setHelmet(perked(h, p, Material.IRON_HELMET, "path_memory"));
        // A one-block step east gives path memory a trail point.
        fire(h, new PlayerMoveEvent(p, p.getLocation(), p.getLocation().add(1, 0, 0)));
        fire(h, new PlayerToggleSneakEvent(p, true));
        // The second toggle comes right after the first, inside the cooldown, which gives the
        // "recharging: 1s" line.
        fire(h, new PlayerToggleSneakEvent(p, true));
        // Ordered unloading: sneak + right-click a chest with the bundle.
        ItemStack bag = perked(h, p, Material.BUNDLE, "ordered_unloading");
        BundleMeta meta = (BundleMeta) bag.getItemMeta();
        meta.setItems(List.of(new ItemStack(Material.COBBLESTONE, 3)));
        bag.setItemMeta(meta);
        p.getInventory().setItemInMainHand(bag);
        Block chest = h.world.getBlockAt(2, 64, 0);
        chest.setType(Material.CHEST);
        // Right-clicks the top face of the chest with the bundle that holds 3 cobblestone.
        fire(h, new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, bag, chest, BlockFace.UP, EquipmentSlot.HAND));
        // The three action-bar lines are checked together after two ticks.
        h.server.tick(2);
        assertTrue(said(h, "[actionbar to Steve] Ice grip on: no sliding on ice and snow."));
        assertTrue(said(h, "[actionbar to Steve] Path Memory is recharging: 1s."));
        assertTrue(said(h, "[actionbar to Steve] Unloaded 3 items."));
        assertFalse(h.server.output().stream().anyMatch(l -> l.contains("<missing:")));
    }

    @Test
    void campfireRestsCampKeepsMonstersAwayAndForgeSmelts() {
        StandInHarness h = new StandInHarness(dir);
        // Registers smelting raw iron into an iron ingot: 200 ticks of cook time and 0.7
        // experience.
        h.server.addRecipe(new FurnaceRecipe(NamespacedKey.minecraft("iron_ingot_from_smelting_raw_iron"),
                new ItemStack(Material.IRON_INGOT), new RecipeChoice.MaterialChoice(Material.RAW_IRON), 0.7f, 200));
        // The reload runs from the console after the recipe is added and before the player joins.
        h.run(h.server.getConsoleSender(), "theosis reload");
        Player p = h.join("Steve", true);
        p.getInventory().setChestplate(perked(h, p, Material.IRON_CHESTPLATE, "campfire_spirit"));
        // A campfire three blocks from the origin; the 25 ticks with the chestplate worn near it
        // must give Regeneration.
        Block fire = h.world.getBlockAt(3, 64, 0);
        fire.setType(Material.CAMPFIRE);
        h.server.tick(25);
        assertNotNull(p.getPotionEffect(PotionEffectType.REGENERATION));

        // Embers pact: sneak + right-click the campfire makes camp; natural monster spawns nearby fail.
        ItemStack flint = perked(h, p, Material.FLINT_AND_STEEL, "embers_pact", "wandering_forge");
        p.getInventory().setItemInMainHand(flint);
        Entities.state(p).setSneaking(true);
        // Sneak plus a right-click on top of the campfire with the flint makes camp.
        fire(h, new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, flint, fire, BlockFace.UP, EquipmentSlot.HAND));
        assertTrue(said(h, "[actionbar to Steve] You make camp: no monsters will spawn nearby."));
        // The zombie at x 6.5 is inside the camp's range and the one at x 40.5 is outside it; both
        // are tried as NATURAL spawns.
        Zombie zombie = h.world.spawn(new Location(h.world, 6.5, 64, 0.5), Zombie.class);
        assertTrue(fire(h, new CreatureSpawnEvent(zombie, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        Zombie far = h.world.spawn(new Location(h.world, 40.5, 64, 0.5), Zombie.class);
        assertFalse(fire(h, new CreatureSpawnEvent(far, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());

        // Wandering forge: sneak + right-click the air opens a furnace that smelts what is put in.
        h.server.tick(30);
        // A right-click in the air with the same flint; two ticks later the furnace menu must be
        // open.
        fire(h, new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
        h.server.tick(2);
        Inventory forge = p.getOpenInventory().getTopInventory();
        assertEquals("Wandering Forge", p.getOpenInventory().getTitle());
        // Furnace slots: 0 is the input, 1 is the fuel and 2 is the result.
        forge.setItem(0, new ItemStack(Material.RAW_IRON, 2));
        forge.setItem(1, new ItemStack(Material.COAL, 1));
        // Two raw iron at 200 ticks each need 400 ticks, so 420 leaves 20 to spare.
        h.server.tick(420);
        assertEquals(new ItemStack(Material.IRON_INGOT, 2), forge.getItem(2));
        // Closing the menu must put the two ingots into the player's storage, where count finds
        // them.
        p.closeInventory();
        assertEquals(2, count(p, Material.IRON_INGOT));
    }
}
