/*
 * Drives weapon perks through simulated server events and checks their effects, damage and player
 * messages. Each test calls start() first, because every helper uses the harness, player and
 * player state it sets. Perks are put on a fresh main-hand item through the "theosis perk add"
 * command. Random procs are made certain by writing chances into the perks config under the prefix
 * S. Clicks, bow shots and projectile landings are imitated by firing the Bukkit events in the
 * order the helpers document. Messages are checked by slicing the server output from an index
 * recorded just before the action.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.Entities;
import standin.entity.PlayerImpl;

class WeaponPerksTest {
    /**
     * Joined with a perk and setting path: set("echo_strike.settings.proc_chance_level_1", 1.0)
     * writes key "perks.registry.theosis:echo_strike.settings.proc_chance_level_1".
     */
    private static final String S = "perks.registry.theosis:";
    @TempDir Path dir;

    private StandInHarness h;
    private Player p;
    /**
     * The player's PlayerImpl from Entities.state, used to set sneaking, sprinting and blocking
     * and to read total experience.
     */
    private PlayerImpl state;

    private void start() {
        h = new StandInHarness(dir);
        p = h.join("Steve", true);
        state = Entities.state(p);
    }

    /** A fresh item of the material in the main hand, given the perks by command; the command output. */
    private List<String> perked(Material m, String... perks) {
        // Replacing the item drops any perks from earlier calls, so the axe below carries only
        // crit_axe.
        p.getInventory().setItemInMainHand(new ItemStack(m));
        int from = h.server.output().size();
        // One command per perk; the messages from all of them come back together.
        for (String perk : perks) h.run(p, "theosis perk add theosis:" + perk);
        return since(from);
    }

    private void set(String path, Object value) {
        ((TheosisPlugin) h.plugin).configService().perks().set(S + path, value);
    }

    private List<String> since(int from) {
        // Copied because subList is only a view over the output list, which keeps growing.
        return List.copyOf(h.server.output().subList(from, h.server.output().size()));
    }

    private Zombie zombie(double dx, double dz) {
        // Location.add changes the copy getLocation returned, not the player, so the zombie stands
        // at that offset at the player's height.
        return h.world.spawn(p.getLocation().add(dx, 0, dz), Zombie.class);
    }

    /** The click the server fires for the player's main hand, at air; the log lines it gave. */
    private List<String> click(Action action, boolean sneaking) {
        // Sneaking is set only for this event and cleared right after, so later hits in the test
        // are never made sneaking.
        state.setSneaking(sneaking);
        int from = h.server.output().size();
        // Null block and face stand for a click at air.
        h.server.getPluginManager().callEvent(new PlayerInteractEvent(p, action, p.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
        state.setSneaking(false);
        return since(from);
    }

    /** The held bow or crossbow shoots an arrow along the view (shoot, then launch event); null if the shot was cancelled. */
    private Arrow shoot(float force) {
        // Speed is 3 * force with no spread, aimed from the eye along the view, so full force
        // gives speed 3.
        Arrow arrow = h.world.spawnArrow(p.getEyeLocation(), p.getEyeLocation().getDirection(), 3f * force, 0f);
        arrow.setShooter(p);
        // The last argument tells the event the ARROW stack would be consumed, which lets
        // ammo-saving perks and Infinity be checked.
        EntityShootBowEvent e = new EntityShootBowEvent(p, p.getInventory().getItemInMainHand(), new ItemStack(Material.ARROW), arrow, EquipmentSlot.HAND, force, true);
        h.server.getPluginManager().callEvent(e);
        // A refused shot's arrow is removed, and the launch event fires only for shots that went
        // ahead, as a real server skips launching them.
        if (e.isCancelled()) arrow.remove();
        else h.server.getPluginManager().callEvent(new ProjectileLaunchEvent(arrow));
        return e.isCancelled() ? null : arrow;
    }

    /** The projectile lands on the entity (hit event, then its damage) or on the block's face. */
    private void land(Projectile a, LivingEntity target, Block block, BlockFace face) {
        // The projectile is moved onto the target, one block above its feet, or to the top centre
        // of the block, so perks reading its location see the landing spot.
        a.teleport(target != null ? target.getLocation().add(0, 1, 0) : block.getLocation().add(0.5, 1, 0.5));
        ProjectileHitEvent e = new ProjectileHitEvent(a, target, block, face);
        h.server.getPluginManager().callEvent(e);
        // Damage follows only an uncancelled hit on an entity, using the arrow's own damage value
        // with the projectile as damager. The cast means land only takes arrows and tridents.
        if (!e.isCancelled() && target != null) target.damage(((AbstractArrow) a).getDamage(), a);
    }

    @Test
    void swordAndAxeHitProcs() {
        start();
        set("echo_strike.settings.proc_chance_level_1", 1.0);
        set("venomous_veins.settings.proc_chance_by_level.1", 1.0);
        set("lifesteal_absorb.settings.level1_proc_chance_min", 100);
        set("lifesteal_absorb.settings.level1_proc_chance_max", 100);
        set("crit_axe.settings.level1_crit_chance_min", 100);
        set("crit_axe.settings.level1_crit_chance_max", 100);
        // A misspelled id must be refused with the "Unknown perk" reply rather than being added.
        assertTrue(perked(Material.IRON_SWORD, "berserker_hast").contains("[to Steve] Unknown perk: theosis:berserker_hast"));
        perked(Material.IRON_SWORD, "berserker_haste", "echo_strike", "venomous_veins", "executors_bounty", "lifesteal_absorb");
        Zombie z = zombie(0, 2);

        z.damage(6, p);
        // 20 - 6 = 14: none of the perks adds to the first hit directly.
        assertEquals(14.0, z.getHealth(), 1e-9);
        assertTrue(p.hasPotionEffect(PotionEffectType.HASTE) && p.hasPotionEffect(PotionEffectType.STRENGTH));
        assertTrue(p.getAbsorptionAmount() > 0, "part of the hit came back as absorption");
        h.server.tick(12);
        assertTrue(z.hasPotionEffect(PotionEffectType.POISON) && z.hasPotionEffect(PotionEffectType.SLOWNESS));
        // The echo repeats half of the 6 hit, 3, so the zombie drops to at most 11; poison ticks
        // can take more.
        assertTrue(z.getHealth() <= 11.0, "the echo struck for half the hit");

        z.setHealth(5);
        z.damage(4, p);
        // At 5 health, 4 * 1.25 = 5 is exactly lethal.
        assertTrue(z.isDead(), "4 damage +25% finishes a target at 5 health");
        // The executor's bounty gave 4 experience for that kill.
        assertEquals(4, state.getTotalExperience());

        perked(Material.IRON_AXE, "crit_axe");
        Zombie y = zombie(0, 2);
        // 4 damage doubled by a crit leaves at most 12 of 20.
        y.damage(4, p);
        assertTrue(y.getHealth() <= 12.0, "a crit adds at least 100%");
    }

    @Test
    void swordActives() {
        start();
        perked(Material.DIAMOND_SWORD, "gale_force", "void_tether", "gravity_well");
        Zombie b = zombie(0, 2);
        Zombie c = zombie(2, 2);
        // The first three hits must leave c, the zombie beside, unmoved.
        for (int i = 0; i < 3; i++) b.damage(1, p);
        assertEquals(0.0, c.getVelocity().length(), 1e-9);
        b.damage(1, p);
        // c stands at x + 2 from b, so a pull toward b gives it negative x velocity.
        assertTrue(c.getVelocity().getX() < 0, "the 4th hit pulls the mob beside toward the target");

        c.remove();
        b.teleport(p.getLocation().add(0, 0, 3));
        // Earlier pulls and knockback are cleared, so the velocity checked next comes only from
        // Gale Force.
        b.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        click(Action.LEFT_CLICK_AIR, false);
        // b has 16 after the four 1-damage hits; Gale Force deals 7 * 1.3 = 9.1.
        assertEquals(16.0 - 7.0 * 1.3, b.getHealth(), 1e-9);
        assertTrue(b.getVelocity().getZ() > 0.9);
        // A second click at once is refused, and the reply names the 12s still left.
        assertEquals(List.of("[actionbar to Steve] Gale Force is recharging: 12s."), click(Action.LEFT_CLICK_AIR, false));

        b.teleport(p.getLocation().add(0, 0, 10));
        click(Action.RIGHT_CLICK_AIR, true);
        // b is 10 blocks toward +z, so a pull toward the player gives negative z velocity.
        assertTrue(b.getVelocity().getZ() < -1.0, "pulled toward the player");
        // From the 6.9 left after Gale Force, Void Tether's 2.0 leaves 16 - 9.1 - 2.0 = 4.9.
        assertEquals(16.0 - 9.1 - 2.0, b.getHealth(), 1e-9);
        assertEquals(List.of("[actionbar to Steve] Void Tether is recharging: 14s."), click(Action.RIGHT_CLICK_AIR, true));
    }

    @Test
    void macePerks() {
        start();
        // A second player is needed as the shield-blocking target at the end.
        Player q = h.join("Alex", false);
        set("guard_breaker.settings.proc_chance", 1.0);
        set("seismic_slam.settings.cooldown_ms", 0);
        perked(Material.MACE, "gravity_crush", "guard_break", "overheat", "seismic_slam", "guard_breaker");
        Zombie a = zombie(0, 2);
        Zombie b = zombie(2, 3);
        // The attribute value before any hit, which the overheat must raise and then restore.
        double baseDamage = p.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue();

        a.damage(5, p);
        assertTrue(a.hasPotionEffect(PotionEffectType.SLOWNESS) && a.hasPotionEffect(PotionEffectType.WEAKNESS), "a charged hit breaks the guard");
        assertFalse(b.hasPotionEffect(PotionEffectType.SLOWNESS), "no crush or slam from the ground");
        // b at (2, 3) takes nothing from a grounded hit.
        assertEquals(20.0, b.getHealth());

        p.teleport(p.getLocation().add(0, 3, 0));
        // Standing 3 blocks up with fall distance 2.5 makes the next hit a falling one.
        p.setFallDistance(2.5f);
        a.damage(5, p);
        // The shockwave took 1.5 from b, 20 down to 18.5.
        assertEquals(18.5, b.getHealth(), 1e-9, "the falling hit sent a shockwave");
        assertTrue(b.hasPotionEffect(PotionEffectType.SLOWNESS) && b.getVelocity().length() > 0, "the crit pulled and slowed the mob beside");
        assertTrue(p.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue() > baseDamage, "3 hits overheat the mace");
        // 81 ticks are enough for the overheat to run out: the attack damage is back to base and
        // the player is left burning.
        h.server.tick(81);
        assertEquals(baseDamage, p.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue(), 1e-9);
        assertTrue(p.getFireTicks() > 0, "overheat ends in fire");

        Location facing = p.getLocation().add(0, 0, 2);
        // Yaw 180 faces -z, so q, two blocks toward +z, looks back at the attacker with the shield
        // toward the blow.
        facing.setYaw(180);
        q.teleport(facing);
        q.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
        Entities.state(q).setBlocking(true);
        q.damage(5, p);
        assertEquals(20.0, q.getHealth());
        // The 5 damage is fully blocked, and the shield gets a 40-tick cooldown.
        assertEquals(40, q.getCooldown(Material.SHIELD), "the blocking shield is disabled");
    }

    @Test
    void tridentPerks() {
        start();
        set("tendon_nick.settings.proc_chance", 1.0);
        set("hunters_mark.settings.proc_chance", 1.0);
        set("hunters_mark.settings.max_proc_chance", 1.0);
        set("harpoon_tug.settings.proc_chance", 1.0);
        set("ricochet_recall.settings.proc_chance", 1.0);
        perked(Material.TRIDENT, "hunters_mark", "keep_distance", "precise_strike", "pressure_point", "mark_prey", "aqua_lance", "tendon_nick", "lunge");
        Zombie a = zombie(0, 1.5);
        // Water at the zombie's block is what lets aqua_lance add its bonus.
        h.world.getBlockAt(a.getLocation()).setType(Material.WATER);
        a.getEquipment().setItemInMainHand(new ItemStack(Material.ROTTEN_FLESH, 2));
        // Drop chance 1 makes the 2 rotten flesh drop for certain, so the item count below is
        // exact.
        a.getEquipment().setItemInMainHandDropChance(1f);

        // Sprinting is what lets lunge trigger on this hit.
        state.setSprinting(true);
        int from = h.server.output().size();
        a.damage(4, p);
        // 20 - 4 = 16, then bonuses of 1, 2 and 1.5 leave 11.5.
        assertEquals(20.0 - 4 - 1 - 2 - 1.5, a.getHealth(), 1e-9, "precise strike, aqua lance and lunge add to the hit");
        assertTrue(a.hasPotionEffect(PotionEffectType.GLOWING) && a.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertTrue(a.getVelocity().getZ() > 0.5 && p.getVelocity().getZ() > 0.5, "target knocked back, attacker lunged");
        assertTrue(since(from).containsAll(List.of("[actionbar to Steve] Keep Distance: you pushed your foe back.",
                "[actionbar to Steve] Tendon Nick: your target is slowed.", "[actionbar to Steve] You lunge forward.",
                "[actionbar to Steve] Precise Strike: a clean hit for bonus damage.")), since(from).toString());

        state.setSprinting(false);
        a.damage(4, p);
        // 4 base + 1 from pressure point = 5, leaving 6.5.
        assertEquals(11.5 - 5, a.getHealth(), 1e-9, "only pressure point adds now: the glowing target is marked");
        a.damage(10, p);
        // The 2 flesh in hand became 4 items on the ground.
        assertEquals(4, h.world.getEntitiesByClass(Item.class).stream().mapToInt(i -> i.getItemStack().getAmount()).sum(), "the marked kill doubled the drops");

        perked(Material.TRIDENT, "harpoon_tug", "ricochet_recall");
        ItemStack thrown = p.getInventory().getItemInMainHand();
        // Emptying the hand imitates the throw, so the return can be seen by the item coming back.
        p.getInventory().setItemInMainHand(null);
        Trident t = h.world.spawn(p.getEyeLocation(), Trident.class);
        t.setShooter(p);
        t.setItem(thrown);
        // The launch event is fired by hand, since only spawning the trident does not fire it.
        h.server.getPluginManager().callEvent(new ProjectileLaunchEvent(t));
        Zombie b = zombie(0, 8);
        from = h.server.output().size();
        land(t, b, null, null);
        // b stands 8 blocks toward +z, so a tug toward the thrower gives negative z velocity.
        assertTrue(b.getVelocity().getZ() < -0.5 && b.hasPotionEffect(PotionEffectType.SLOWNESS), "tugged toward the thrower");
        assertFalse(t.isValid());
        // The exact stack, perks included, is back in the main hand, and the thrown entity is
        // gone.
        assertEquals(thrown, p.getInventory().getItemInMainHand(), "the trident came back");
        assertTrue(since(from).contains("[actionbar to Steve] Your trident flew back to you."));
    }

    @Test
    void polearmActives() {
        start();
        // Time 18000 is midnight, so the player's spot is dark for cave_light.
        h.world.setTime(18000);
        perked(Material.IRON_SPEAR, "beacon_point", "thunder_charge", "cave_light");
        Location start = p.getLocation();
        // After 25 ticks the block at head height has become LIGHT.
        h.server.tick(25);
        assertEquals(Material.LIGHT, h.world.getBlockAt(start.clone().add(0, 1, 0)).getType(), "the held spear lights the dark");

        assertEquals(List.of("[actionbar to Steve] Beacon Point saved for 45s."), click(Action.RIGHT_CLICK_AIR, true));
        p.teleport(start.clone().add(6, 0, 0));
        assertEquals(List.of("[actionbar to Steve] Beacon Point returned you to the saved point."), click(Action.RIGHT_CLICK_AIR, true));
        // Only the vectors are compared, so yaw and pitch after the return do not matter.
        assertEquals(start.toVector(), p.getLocation().toVector());

        Zombie a = zombie(0, 2);
        Zombie b = zombie(1, 2);
        int from = h.server.output().size();
        for (int i = 0; i < 5; i++) a.damage(1, p);
        // The counter reply for the fourth of five hits shows the charge count before the strike.
        assertTrue(since(from).contains("[actionbar to Steve] Thunder Charge: 4/5"));
        // b, one block beside, lost 4 to the lightning on the fifth hit.
        assertEquals(16.0, b.getHealth(), 1e-9, "the 5th hit's lightning struck the mob beside");
        // The hits just made put the player in combat, which blocks Beacon Point.
        assertEquals(List.of("[actionbar to Steve] You cannot use Beacon Point while in combat."), click(Action.RIGHT_CLICK_AIR, true));

        // Both zombies are removed so the whirlwind below hits only c.
        a.remove();
        b.remove();
        perked(Material.TRIDENT, "martial_whirlwind", "warsteed");
        Zombie c = zombie(2, 0);
        click(Action.RIGHT_CLICK_AIR, true);
        // The spin dealt 6, leaving c at 14.
        assertEquals(14.0, c.getHealth(), 1e-9);
        assertTrue(c.getVelocity().getX() > 0.5, "spun away");
        assertInstanceOf(SkeletonHorse.class, p.getVehicle());
        // A null from openInventory means opening the summoned horse's inventory was refused.
        assertNull(p.openInventory(((SkeletonHorse) p.getVehicle()).getInventory()), "the summoned saddle cannot be taken");
        // Both recharge replies come from one click, in this order.
        assertEquals(List.of("[actionbar to Steve] Martial Whirlwind is recharging: 35s.", "[actionbar to Steve] Warsteed CD: 40s"), click(Action.RIGHT_CLICK_AIR, true));
        // 201 ticks is just past 10 seconds at 20 ticks a second.
        h.server.tick(201);
        assertNull(p.getVehicle(), "the warsteed leaves after 10s");
    }

    @Test
    void bowAndCrossbowPerks() {
        start();
        set("hemorrhage.settings.proc_chance_by_level.1", 1.0);
        set("quiver_mastery.settings.save_ammo_chance_by_level.1", 1.0);
        perked(Material.BOW, "hemorrhage", "splitshot", "quiver_mastery", "hunters_aim");
        // The zombie stands 3 blocks to the side of the line of fire, so only homing can bend the
        // arrow toward it.
        Zombie z = zombie(3, 12);
        Arrow a = shoot(1f);
        // One shot leaves two arrows in the world: the shot and its split.
        assertEquals(2, h.world.getEntitiesByClass(Arrow.class).size(), "split in two");
        h.server.tick(3);
        assertTrue(p.getInventory().contains(Material.ARROW), "the arrow was saved");
        // Takes away the saved arrow, so the Infinity check starts with none.
        p.getInventory().removeItem(new ItemStack(Material.ARROW, 64));
        p.getInventory().getItemInMainHand().addUnsafeEnchantment(Enchantment.INFINITY, 1);
        shoot(1f).remove();
        h.server.tick(3);
        assertFalse(p.getInventory().contains(Material.ARROW), "Infinity already kept the plain arrow: none is given");
        // The first arrow, still flying, turns toward +x, where the zombie is.
        assertTrue(a.getVelocity().getX() > 0.2, "homing on the zombie to the side");
        land(a, z, null, null);
        h.server.tick(21);
        // The arrow's 2 damage plus one 0.5 bleed pulse within 21 ticks.
        assertEquals(20.0 - 2.0 - 0.5, z.getHealth(), 1e-9, "hit and one bleed pulse");

        perked(Material.BOW, "hawk_eye");
        Arrow flat = shoot(1f);
        h.server.tick(3);
        double lift = flat.getVelocity().getY();
        // The upper bound is 3 ticks * half of a 0.05 drop = 0.075.
        assertTrue(lift > 0 && lift <= 3 * 0.5 * 0.05 + 1e-9, "half the drop given back each tick: " + lift);

        perked(Material.CROSSBOW, "snare_bolt", "survey_bolt");
        Zombie y = zombie(0, 6);
        // far stands 4 blocks aside, outside the snare's target, yet glows from the survey.
        Zombie far = zombie(4, 6);
        land(shoot(1f), y, null, null);
        h.server.tick(3);
        assertTrue(y.hasPotionEffect(PotionEffectType.SLOWNESS) && far.hasPotionEffect(PotionEffectType.GLOWING));

        perked(Material.CROSSBOW, "switch_bolt");
        Block lever = h.world.getBlockAt(p.getLocation().add(0, 0, 10));
        lever.setType(Material.LEVER);
        int from = h.server.output().size();
        // A landing on the lever's north face, with no entity, tests the block path of land.
        land(shoot(1f), null, lever, BlockFace.NORTH);
        h.server.tick(2);
        assertTrue(((org.bukkit.block.data.Powerable) lever.getBlockData()).isPowered());
        assertTrue(since(from).contains("[actionbar to Steve] The bolt flipped the switch."));

        perked(Material.BOW, "arrow_travel");
        assertEquals(List.of("[actionbar to Steve] Travel mode: your next arrow takes you where it lands."), click(Action.RIGHT_CLICK_AIR, true));
        from = h.server.output().size();
        // A draw of 0.2 is cancelled, so shoot gives null and no arrow is left.
        assertNull(shoot(0.2f), "a weak draw is refused");
        assertEquals(List.of("[actionbar to Steve] Draw the bow further to travel."), since(from));
        // The target block is 20 ahead and one lower; land puts the arrow at its centre, z + 0.5.
        land(shoot(1f), null, h.world.getBlockAt(p.getLocation().add(0, -1, 20)), BlockFace.UP);
        h.server.tick(3);
        // The player arrived where the arrow landed, at z 20.5.
        assertEquals(20.5, p.getLocation().getZ(), 1e-9);
        // The travel cost hunger, which shows in the food level.
        assertEquals(14, p.getFoodLevel());
    }
}
