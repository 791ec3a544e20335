/*
 * Starts the plugin through the harness and checks the server log for three things: each of the
 * twelve listed modules reports being enabled, no line reports an enable failure or a dependency
 * issue, and the theosis and theosistier commands are bound to their executors. It then disables
 * the plugins and checks that the plugin is disabled and logged no SEVERE or exception line.
 */
package draratec.theosis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import draratec.theosis.command.TheosisCommand;
import draratec.theosis.modules.tiers.TheosisTierAdminCommand;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {
    @TempDir Path dir;

    @Test
    void everyModuleEnablesCommandsAreBoundAndDisableRunsClean() {
        StandInHarness h = new StandInHarness(dir);
        List<String> log = h.server.output();
        for (String id : List.of("perks", "tiers", "gems", "structures", "arcane_lantern", "variants", "bosses",
                "enchant_library", "arcane_decomposition_table", "arcane_anvil", "chisel_arcane", "loot")) {
            assertTrue(log.contains("[Theosis] Enabled module: " + id), id);
        }
        assertFalse(log.stream().anyMatch(l -> l.contains("Failed to enable module") || l.contains("dependency issue")));
        assertInstanceOf(TheosisCommand.class, h.server.getPluginCommand("theosis").getExecutor());
        assertInstanceOf(TheosisTierAdminCommand.class, h.server.getPluginCommand("theosistier").getExecutor());

        // Only lines logged after this index belong to the shutdown, so output from startup cannot
        // fail the final check.
        int before = log.size();
        h.server.disablePlugins();
        assertFalse(h.plugin.isEnabled());
        assertFalse(log.subList(before, log.size()).stream().anyMatch(l -> l.contains("SEVERE") || l.contains("Exception")));
    }
}
