/*
 * Tests player tiers through the started plugin. /theosistier sets, adds, locks and clears a
 * player's tier, and the value is kept in the player's persistent data, where the bosses service
 * reads it. Combat damage is scaled by tier, and tier names follow the player's locale. Each test
 * calls start to build the harness, so a test can first write files into the data folder.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import draratec.theosis.modules.tiers.TheosisTierAdminCommand;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player tiers: the tier store, tier-scaled combat, /theosistier and localised tier names. */
class TiersTest {
    @TempDir Path dir;
    StandInHarness h;

    /**
     * The harness is built here rather than before each test, so the locale test can place its
     * language file before the plugin starts.
     */
    Player start(String name, boolean op) {
        h = new StandInHarness(dir);
        Player p = h.join(name, op);
        h.server.tick(3);
        return p;
    }

    /** Runs the line; tier work and replies hop schedulers, so a few ticks pass. */
    List<String> say(CommandSender sender, String line) {
        int from = h.server.output().size();
        h.server.dispatchCommand(sender, line);
        h.server.tick(3);
        return List.copyOf(h.server.output().subList(from, h.server.output().size()));
    }

    @Test
    void tierOverrideAndLockAreKeptInThePlayerDataTheBossesRead() {
        Player alex = start("Alex", true);
        assertInstanceOf(TheosisTierAdminCommand.class, h.server.getPluginCommand("theosistier").getExecutor());
        var bosses = ((TheosisPlugin) h.plugin).moduleManager().bossesModule().service();
        // Setting 9 stores the override as 5, the top tier, and the bosses service reads 5 from
        // it.
        say(alex, "theosistier set Alex 9");                 // clamped to 5
        NamespacedKey tier = new NamespacedKey(h.plugin, "player_tier");
        NamespacedKey override = new NamespacedKey(h.plugin, "player_tier_override");
        assertEquals(5, alex.getPersistentDataContainer().get(override, PersistentDataType.INTEGER));
        assertEquals(5, bosses.tierOf(alex));
        // Clearing removes only the override; the stored tier key still holds 5 afterwards.
        say(alex, "theosistier clear Alex");
        assertNull(alex.getPersistentDataContainer().get(override, PersistentDataType.INTEGER));
        assertEquals(5, alex.getPersistentDataContainer().get(tier, PersistentDataType.INTEGER));
        assertEquals(List.of("[to Alex] Tier of Alex: 5 (locked=false, override=none)"), say(alex, "theosistier get Alex"));
    }

    @Test
    void combatDamageIsScaledByTheTiersSection() {
        Player alex = start("Alex", true);
        say(alex, "theosistier set Alex 4");
        Zombie zombie = h.world.spawn(alex.getLocation().add(2, 0, 0), Zombie.class);
        alex.damage(10, zombie);                             // no armour: defence tier 1 -> x1.0
        // Health lost from 20 is the damage after scaling.
        assertEquals(10, 20 - alex.getHealth(), 1e-9);
        alex.setHealth(20);
        alex.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        alex.getInventory().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
        alex.getInventory().setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
        alex.getInventory().setBoots(new ItemStack(Material.DIAMOND_BOOTS));
        alex.damage(10, zombie);                             // diamond: defence tier 4 -> x0.76
        assertEquals(7.6, 20 - alex.getHealth(), 1e-9);
        alex.setHealth(20);
        zombie.addScoreboardTag("theosis_boss");
        alex.damage(10, zombie);                             // boss: also x1.35 for progression tier 4
        // Both factors apply together: 10 × 0.76 × 1.35 = 10.26.
        assertEquals(10.26, 20 - alex.getHealth(), 1e-9);
        zombie.damage(5, alex);                              // player tier 4 -> x1.3
        // A hit from a tier-4 player is raised: 5 × 1.3 = 6.5.
        assertEquals(6.5, 20 - zombie.getHealth(), 1e-9);
        Player bob = h.join("Bob", false);
        bob.damage(4, alex);                                 // PvP untouched without affect_players
        assertEquals(4, 20 - bob.getHealth(), 1e-9);
    }

    @Test
    void tierCommandSubcommandsErrorsAndTabCompletion() {
        Player alex = start("Alex", true);
        Player bob = h.join("Bob", false);
        h.server.tick(3);
        assertEquals(List.of("[to Bob] No permission."), say(bob, "theosistier get Alex"));
        // A non-numeric tier is rejected before anything changes.
        assertEquals(List.of("[to Alex] Invalid tier: high"), say(alex, "theosistier set Bob high"));
        // Only online players are found by name.
        assertEquals(List.of("[to Alex] Player not online: Carl"), say(alex, "theosistier get Carl"));
        say(alex, "theosistier set Bob 2");
        // From tier 2, adding -3 gives -1, which is clamped to tier 1, and the add leaves the tier
        // locked; Bob is told first, then Alex.
        assertEquals(List.of("[to Bob] [Theosis] Your tier is now Tier I (admin).", "[to Alex] Tier of Bob is now 1 (locked)."),
                say(alex, "theosistier add Bob -3"));
        // Unlock reports the tier after unlocking, still 1.
        assertEquals(List.of("[to Alex] Unlocked tier for Bob. Now tier=1."), say(alex, "theosistier unlock Bob"));
        assertEquals(List.of("[to Alex] Locked tier for Bob (tier=1)."), say(alex, "theosistier lock Bob"));
        assertEquals(List.of("[to Alex] Tier of Bob: 1 (locked=true, override=none)"), say(alex, "theosistier get Bob"));
        assertEquals("[to Alex] Theosis Tier Admin:", say(alex, "theosistier help").get(0));
        assertEquals(List.of("get", "set", "add", "lock", "unlock", "clear", "help"), h.server.tabComplete(alex, "theosistier "));
        assertEquals(List.of("Bob"), h.server.tabComplete(alex, "theosistier set b"));
        // After a player name, the tier argument offers 1 to 5.
        assertEquals(List.of("1", "2", "3", "4", "5"), h.server.tabComplete(alex, "theosistier set Bob "));
        // Without the permission, Bob gets no completions at all.
        assertEquals(List.of(), h.server.tabComplete(bob, "theosistier "));
    }

    @Test
    void tierNamesFollowThePlayersLocale() throws Exception {
        // A server admin's Spanish translation in the data folder, beside the exported en_us.yml.
        Path lang = Files.createDirectories(dir.resolve("plugins/Theosis/lang"));
        // Only tier 3 is translated, so other tiers keep their English names.
        Files.writeString(lang.resolve("es_es.yml"), "tiers:\n  names:\n    \"3\": \"&9Nivel III\"\n");
        Player alex = start("Alex", true);
        Player bob = h.join("Bob", false);
        // The locale es_ES is matched to the lowercase es_es.yml file.
        standin.entity.Entities.state(bob).setLocale("es_ES");
        assertEquals("[to Bob] [Theosis] Your tier was set to Nivel III by an admin.", say(alex, "theosistier set Bob 3").get(0));
        // 3 + 1 gives tier 4, which has no Spanish name, so the English Tier IV is used.
        assertEquals("[to Bob] [Theosis] Your tier is now Tier IV (admin).", say(alex, "theosistier add Bob 1").get(0));
        // From the console, adding 1 to Alex gives tier 2, and the message goes to Alex in
        // English.
        assertEquals("[to Alex] [Theosis] Your tier is now Tier II (admin).", say(h.server.getConsoleSender(), "theosistier add Alex 1").get(0));
    }
}
