/*
 * Builds and tears down the arcane chisel feature. enable first checks two config switches and
 * needs a PerksModule. It then loads the resonance storage and builds an ItemAwakeningService and
 * a ChiselArcaneService from the perks module's item service, roll service and registry. Last, it
 * registers the recipe and the listener and starts the listener's visuals. disable null-checks
 * each part, so it only releases parts that enable actually created.
 */
package draratec.theosis.modules.chiselarcane;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionModule;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.event.HandlerList;

/**
 * Bootstrap/teardown del módulo de mecánicas arcanas del Cincel Arcano.
 * Reagrupa Storage + Service + Recipe + Listener y gestiona su ciclo de vida.
 *
 * <p>Depende de:</p>
 * <ul>
 *   <li>{@link PerksModule}: proporciona el PerkRegistry y el
 *       TheosisItemService que el módulo canjea perks contra.</li>
 * </ul>
 */
public final class ChiselArcaneModule implements draratec.theosis.modules.Module {

    /**
     * Final collaborators passed in. perksModule and decompositionModule may be null and are
     * checked in enable.
     */
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;
    private final PerksModule perksModule;
    private final ArcaneDecompositionModule decompositionModule;

    /**
     * Created only by a full enable run and reset to null in disable. They stay null when enable
     * returns early.
     */
    private ChiselArcaneStorage storage;
    private ChiselArcaneService service;
    private ChiselArcaneRecipe recipe;
    private ChiselArcaneListener listener;

    public ChiselArcaneModule(TheosisPlugin plugin, ConfigService config,
                              LangService lang, PerksModule perksModule, ArcaneDecompositionModule decompositionModule) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
        this.perksModule = perksModule;
        this.decompositionModule = decompositionModule;
    }

    @Override
    public String id() {
        return "chisel_arcane";
    }

    @Override
    public void enable() {
        // The feature is off only when both keys are false. chisel_arcane_settings.enabled
        // defaults to true, so it must be set to false explicitly and modules.chisel_arcane must
        // be false or absent.
        boolean enabled = config.main().getBoolean("chisel_arcane_settings.enabled", true)
                || config.main().getBoolean("modules.chisel_arcane", false);
        if (!enabled) {
            plugin.getLogger().info("[ChiselArcane] Desactivado por config.");
            return;
        }
        if (perksModule == null) {
            plugin.getLogger().warning("[ChiselArcane] PerksModule no disponible; módulo omitido.");
            return;
        }

        // The cap defaults to 100000 and goes to the storage. load runs before the service is
        // built, so balances exist before any operation reads them.
        long maxStorage = config.main().getLong("chisel_arcane_settings.max_storage", 100_000L);
        storage = new ChiselArcaneStorage(plugin, maxStorage);
        storage.load();

        TheosisItemService itemService = perksModule.itemService();
        // Decomposition is optional, so the awakening service gets a null decomposition service
        // when that module is absent.
        ItemAwakeningService awakeningService = new ItemAwakeningService(
                plugin,
                config,
                itemService,
                perksModule.rollService(),
                perksModule.registry(),
                decompositionModule == null ? null : decompositionModule.service());
        service = new ChiselArcaneService(
                config, lang, itemService, perksModule.registry(), storage, awakeningService);

        recipe = new ChiselArcaneRecipe(plugin, lang);
        // register may skip silently (with a warning) when the plugin disallows recipe registry
        // changes, but the module still enables.
        recipe.register();

        listener = new ChiselArcaneListener(plugin, service, recipe, lang);
        ModuleEventRegistrar.register(listener, plugin);

        // Visuals start only after the listener is registered.
        listener.startVisuals();

        plugin.getLogger().info("[ChiselArcane] Módulo habilitado.");
    }

    @Override
    public void disable() {
        // Visuals stop and handlers are unregistered before placed blocks are flushed. Storage is
        // flushed after the listener is gone.
        if (listener != null) {
            listener.stopVisuals();
            HandlerList.unregisterAll(listener);
            listener.flushPlacedBlocks();
            listener = null;
        }
        if (storage != null) {
            storage.flush();
            storage = null;
        }
        if (recipe != null) {
            recipe.unregister();
            recipe = null;
        }
        // The service holds no resources of its own, so dropping the reference is enough.
        service = null;
    }
}
