/*
 * Gives an op player a shield with four shield perks, moves it to the off hand, and drives the
 * perks through fired events, ticks and direct damage calls. A sprinting right click must slow a
 * zombie placed two blocks ahead and push it along +Z. Six ticks of blocking must raise knockback
 * resistance, absorb a melee hit while adding food, and turn an arrow back along the view.
 * Releasing the block must reset the resistance.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.entity.Entities;
import standin.entity.PlayerImpl;

class ShieldPerksTest {
    @TempDir Path dir;

    @Test
    void offhandShieldBashesGuardsAndReflectsWhileBlocking() {
        StandInHarness h = new StandInHarness(dir);
        Player p = h.join("Steve", true);
        PlayerImpl state = Entities.state(p);
        p.getInventory().setItemInMainHand(new ItemStack(Material.SHIELD));
        // A misspelled id is rejected by name, so only the four adds below put perks on the
        // shield.
        assertTrue(h.run(p, "theosis perk add theosis:shield_bsh").contains("[to Steve] Unknown perk: theosis:shield_bsh"));
        for (String perk : new String[]{"theosis:shield_bash", "theosis:fortress_step 2", "theosis:provision_guard", "theosis:reflect_projectiles"}) {
            h.run(p, "theosis perk add " + perk);
        }
        // The perks were added while the shield was in the main hand; it is then moved to the off
        // hand, the slot that rightClick reports.
        p.getInventory().setItemInOffHand(p.getInventory().getItemInMainHand());
        p.getInventory().setItemInMainHand(null);
        ItemStack shield = p.getInventory().getItemInOffHand();
        Zombie zombie = h.world.spawn(p.getLocation().add(0, 0, 2), Zombie.class);

        rightClick(h, p, shield);
        assertFalse(zombie.hasPotionEffect(PotionEffectType.SLOWNESS), "a bash needs sprinting");
        state.setSprinting(true);
        rightClick(h, p, shield);
        // Sprinting is turned off again so that only the blocking state matters for the checks
        // below.
        state.setSprinting(false);
        assertTrue(zombie.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertTrue(zombie.getVelocity().getZ() > 0.5);

        state.setItemInUse(shield);
        state.setBlocking(true);
        h.server.tick(6);
        assertEquals(0.40, p.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE).getValue(), 1e-9);
        p.setFoodLevel(10);
        // While blocking, the 6-point hit leaves health at 20 and raises food from 10 to 12.
        p.damage(6, zombie);
        assertEquals(20.0, p.getHealth());
        assertEquals(12, p.getFoodLevel());

        Arrow arrow = h.world.spawn(p.getLocation().add(0, 1.5, 2), Arrow.class);
        arrow.setShooter(zombie);
        arrow.setVelocity(new Vector(0, 0, -1.5));
        p.damage(4, arrow);
        assertEquals(20.0, p.getHealth());
        assertTrue(arrow.getVelocity().getZ() > 1.0, "sent back along the view");

        state.setBlocking(false);
        h.server.tick(6);
        assertEquals(0.0, p.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE).getValue(), 1e-9);
    }

    /**
     * Fires a right click in the air with no block or face, from the off-hand slot, as the server
     * would when the shield is used.
     */
    private static void rightClick(StandInHarness h, Player p, ItemStack item) {
        h.server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.OFF_HAND));
    }
}
