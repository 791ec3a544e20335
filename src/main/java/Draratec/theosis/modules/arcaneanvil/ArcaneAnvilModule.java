/*
 * Wires the arcane anvil into the plugin's module lifecycle. enable always builds the settings and
 * recipe and registers the craft listener. Only when the settings are active does it register the
 * recipe and build the operation services, each one only if its source module and that module's
 * parts exist. It then assembles the manager, the interaction listener and the visuals, and
 * registers them as event listeners. disable undoes this with null-guarded steps, so it also works
 * after an inactive enable. It leaves every field null so that a later enable can rebuild from
 * scratch.
 */
package draratec.theosis.modules.arcaneanvil;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.Module;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionAnvilOperationService;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionModule;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionService;
import draratec.theosis.modules.enchantlibrary.EnchantAnvilOperationService;
import draratec.theosis.modules.enchantlibrary.EnchantLibraryModule;
import draratec.theosis.modules.gems.GemsModule;
import draratec.theosis.modules.gems.listener.GemAnvilOperationService;

import org.bukkit.event.HandlerList;

public final class ArcaneAnvilModule implements Module {

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;
    private final GemsModule gemsModule;
    private final EnchantLibraryModule enchantLibraryModule;
    private final ArcaneDecompositionModule arcaneDecompositionModule;

    /**
     * These are null before enable, set during it, and reset to null by disable.
     */
    private ArcaneAnvilRecipe recipe;
    private ArcaneAnvilListener listener;
    private ArcaneAnvilCraftListener craftListener;
    private ArcaneAnvilVisuals visuals;

    public ArcaneAnvilModule(TheosisPlugin plugin,
                             ConfigService config,
                             LangService lang,
                             GemsModule gemsModule,
                             EnchantLibraryModule enchantLibraryModule,
                             ArcaneDecompositionModule arcaneDecompositionModule) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
        this.gemsModule = gemsModule;
        this.enchantLibraryModule = enchantLibraryModule;
        this.arcaneDecompositionModule = arcaneDecompositionModule;
    }

    @Override
    public String id() {
        return "arcane_anvil";
    }

    @Override
    public void enable() {
        ArcaneAnvilConfig settings = new ArcaneAnvilConfig(config);
        recipe = new ArcaneAnvilRecipe(plugin, settings, lang);
        // The craft listener is registered before the active check, so it is in place even when
        // the module is inactive.
        craftListener = new ArcaneAnvilCraftListener(settings, recipe);
        ModuleEventRegistrar.register(craftListener, plugin);
        // When inactive, the recipe is never added and no listener or visuals exist; disable then
        // only unregisters the craft listener and calls recipe.unregister.
        if (!settings.active()) return;
        recipe.register();

        TheosisItemService itemService = new TheosisItemService(plugin, config, lang);
        // Each operation service stays null when its module or that module's parts are absent, and
        // the manager then skips that kind of operation.
        GemAnvilOperationService gemOps = null;
        if (gemsModule != null && gemsModule.registry() != null && gemsModule.itemFactory() != null) {
            gemOps = new GemAnvilOperationService(
                    config, itemService, gemsModule.registry(), gemsModule.itemFactory()
            );
        }
        EnchantAnvilOperationService enchantOps = null;
        if (enchantLibraryModule != null && enchantLibraryModule.service() != null) {
            enchantOps = new EnchantAnvilOperationService(enchantLibraryModule.service());
        }
        // arcaneService and arcaneOps are either both set or both null; the manager uses
        // arcaneService only for EXTRACTION previews, and only arcaneOps produces those.
        ArcaneDecompositionService arcaneService = null;
        ArcaneDecompositionAnvilOperationService arcaneOps = null;
        if (arcaneDecompositionModule != null && arcaneDecompositionModule.service() != null) {
            arcaneService = arcaneDecompositionModule.service();
            arcaneOps = new ArcaneDecompositionAnvilOperationService(config, arcaneService);
        }

        ArcaneAnvilManager manager = new ArcaneAnvilManager(
                settings, lang, gemOps, enchantOps, arcaneOps, arcaneService
        );
        listener = new ArcaneAnvilListener(plugin, settings, recipe, manager, lang);
        ModuleEventRegistrar.register(listener, plugin);
        visuals = new ArcaneAnvilVisuals(plugin, recipe);
        // The visuals are attached to the listener and registered before start receives the
        // listener's placedBlocks.
        listener.attachVisuals(visuals);
        ModuleEventRegistrar.register(visuals, plugin);
        visuals.start(listener.placedBlocks());
        plugin.getLogger().info("ArcaneAnvilModule enabled.");
    }

    @Override
    public void disable() {
        // The visuals are stopped and unregistered first.
        if (visuals != null) {
            visuals.stop();
            HandlerList.unregisterAll(visuals);
            visuals = null;
        }
        if (craftListener != null) {
            HandlerList.unregisterAll(craftListener);
            craftListener = null;
        }
        // The listener is unregistered before flushState, so no new events reach it while its
        // state is flushed.
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener.flushState();
            listener = null;
        }
        if (recipe != null) {
            recipe.unregister();
            recipe = null;
        }
    }
}
