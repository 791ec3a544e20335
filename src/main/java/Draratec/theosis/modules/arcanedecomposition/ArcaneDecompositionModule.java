/*
 * Builds and tears down the arcane decomposition table feature. enable first checks two config
 * flags, each defaulting to true, and stops before creating anything if either is false. It then
 * builds the service and registers its recipes, starts the visuals and registers the table
 * listener. The anvil listener is added only in vanilla anvil mode, and the craft guard last.
 * disable undoes each piece behind a null check and clears the fields, so it does nothing harmful
 * after a skipped enable, and service() returns null while the module is off.
 */
package draratec.theosis.modules.arcanedecomposition;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.gems.GemsModule;
import draratec.theosis.util.anvil.AnvilMode;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public final class ArcaneDecompositionModule implements draratec.theosis.modules.Module {

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;

    private ArcaneDecompositionService service;
    private ArcaneDecompositionListener tableListener;
    private Listener anvilListener;
    private Listener craftGuardListener;

    private ArcaneDecompositionVisuals visuals;

    public ArcaneDecompositionModule(TheosisPlugin plugin, ConfigService config, LangService lang) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
    }

    @Override
    public String id() {
        return "arcane_decomposition_table";
    }

    @Override
    public void enable() {
        boolean moduleEnabled = plugin.getConfig().getBoolean("modules.arcane_decomposition_table", true);
        if (!moduleEnabled) {
            plugin.getLogger().info("ArcaneDecompositionModule disabled by modules config.");
            return;
        }
        boolean featureEnabled = plugin.getConfig().getBoolean("arcane_decomposition_table.enabled", true);
        if (!featureEnabled) {
            plugin.getLogger().info("ArcaneDecompositionModule disabled by settings.");
            return;
        }

        service = new ArcaneDecompositionService(plugin, config, lang);
        service.registerRecipes();

        visuals = new ArcaneDecompositionVisuals(plugin, service);
        // The service reports the anchor block, while visuals are keyed by the barrel one block
        // below it. The callback shifts the location down by one before refreshing.
        service.setVisualListener(anchor -> visuals.refreshLater(anchor.add(0, -1.0, 0)));
        ModuleEventRegistrar.register(visuals, plugin);
        visuals.start();

        GemsModule gems = plugin.moduleManager().gemsModule();
        // Gem extraction exists only when the gems module is present; otherwise the table listener
        // gets null.
        ArcaneGemExtractionService extraction = gems == null ? null : new ArcaneGemExtractionService(
                new TheosisItemService(plugin, config, lang), gems.registry(), gems.itemFactory());
        tableListener = new ArcaneDecompositionListener(plugin, config, lang, service, extraction);
        ModuleEventRegistrar.register(tableListener, plugin);
        tableListener.recoverOnlineInputs();

        // In any other anvil mode anvilListener stays null, and disable skips it.
        if (config.anvilMode() == AnvilMode.VANILLA) {
            anvilListener = new ArcaneDecompositionAnvilListener(config, lang, service);
            ModuleEventRegistrar.register(anvilListener, plugin);
        }

        craftGuardListener = new ArcaneDecompositionCraftGuardListener(service);
        ModuleEventRegistrar.register(craftGuardListener, plugin);

        plugin.getLogger().info("ArcaneDecompositionModule enabled.");
    }

    @Override
    public void disable() {
        // The service's callback is cleared before the visuals stop, so it no longer reaches a
        // stopped visuals object. The service is always set when visuals are, because it is
        // created first.
        if (visuals != null) {
            service.setVisualListener(null);
            visuals.stop();
            HandlerList.unregisterAll(visuals);
            visuals = null;
        }
        if (tableListener != null) {
            tableListener.shutdown();
            HandlerList.unregisterAll(tableListener);
            tableListener = null;
        }
        if (anvilListener != null) {
            HandlerList.unregisterAll(anvilListener);
            anvilListener = null;
        }
        if (craftGuardListener != null) {
            HandlerList.unregisterAll(craftGuardListener);
            craftGuardListener = null;
        }
        // The service shuts down last, after every listener that uses it has been unregistered.
        if (service != null) {
            service.shutdown();
            service = null;
        }
    }

    public ArcaneDecompositionService service() {
        return service;
    }
}
