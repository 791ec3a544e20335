/*
 * Builds the variant subsystem for the plugin. enable creates one VariantService, registers each
 * variant implementation with it, rebuilds runtime state from the loaded worlds, and then hooks a
 * VariantsListener into the event system. The service is shared by every variant and by the
 * listener, so it must exist before either is constructed. disable undoes this in reverse order:
 * it unregisters the listener before clearing the service, and nulls both fields so a later enable
 * starts fresh.
 */
package draratec.theosis.modules.variants;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.arcane_lantern.ArcaneLanternService;
import draratec.theosis.modules.variants.impl.ArcaneArcherVariant;
import draratec.theosis.modules.variants.impl.BroodSpiderVariant;
import draratec.theosis.modules.variants.impl.BruteCreeperVariant;
import draratec.theosis.modules.variants.impl.CovenWitchVariant;
import draratec.theosis.modules.variants.impl.DepthsDrownedVariant;
import draratec.theosis.modules.variants.impl.EchoGhastVariant;
import draratec.theosis.modules.variants.impl.EndermanWarpVariant;
import draratec.theosis.modules.variants.impl.FuriousVindicatorVariant;
import draratec.theosis.modules.variants.impl.GravityShulkerVariant;
import draratec.theosis.modules.variants.impl.HunterPillagerVariant;
import draratec.theosis.modules.variants.impl.MummifiedLeaderVariant;
import draratec.theosis.modules.variants.impl.OverchargedBlazeVariant;
import draratec.theosis.modules.variants.impl.PhantomGrabberVariant;
import draratec.theosis.modules.variants.impl.RamHoglinVariant;
import draratec.theosis.modules.variants.impl.StickySlimeVariant;
import draratec.theosis.modules.variants.impl.TideGuardianVariant;
import draratec.theosis.modules.variants.impl.VenomZombieVariant;
import draratec.theosis.modules.variants.impl.VolcanicMagmaVariant;
import draratec.theosis.modules.variants.impl.WebTrapperSpiderVariant;
import draratec.theosis.modules.variants.impl.WitherKnightVariant;

import org.bukkit.event.HandlerList;

public final class VariantsModule implements draratec.theosis.modules.Module {

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final ArcaneLanternService arcaneLanterns;

    /**
     * Both fields stay null until enable runs, and disable sets them back to null.
     */
    private VariantService service;
    private VariantsListener listener;

    public VariantsModule(TheosisPlugin plugin, ConfigService config, ArcaneLanternService arcaneLanterns) {
        this.plugin = plugin;
        this.config = config;
        this.arcaneLanterns = arcaneLanterns;
    }

    @Override
    public String id() { return "variants"; }

    @Override
    public void enable() {
        // A new service is created on every enable, so no state from an earlier enable/disable
        // cycle carries over.
        service = new VariantService(plugin, config, arcaneLanterns);

        // Register implementations
        service.register(new BruteCreeperVariant(service));
        service.register(new EndermanWarpVariant(service));
        service.register(new VenomZombieVariant(service));
        service.register(new PhantomGrabberVariant(service));
        service.register(new WebTrapperSpiderVariant(service));
        service.register(new BroodSpiderVariant(service));
        service.register(new ArcaneArcherVariant(service));
        service.register(new MummifiedLeaderVariant(service));
        service.register(new WitherKnightVariant(service));
        service.register(new DepthsDrownedVariant(service));
        service.register(new OverchargedBlazeVariant(service));
        service.register(new EchoGhastVariant(service));
        service.register(new CovenWitchVariant(service));
        service.register(new StickySlimeVariant(service));
        service.register(new VolcanicMagmaVariant(service));
        service.register(new HunterPillagerVariant(service));
        service.register(new FuriousVindicatorVariant(service));
        service.register(new TideGuardianVariant(service));
        service.register(new GravityShulkerVariant(service));
        service.register(new RamHoglinVariant(service));

        // restore runtime state from the loaded worlds
        service.rebuildRuntimeStateFromWorlds();

        // The listener is built last, around the fully populated service.
        listener = new VariantsListener(service);
        ModuleEventRegistrar.register(listener, plugin);

        plugin.getLogger().info("VariantsModule enabled.");
    }

    @Override
    public void disable() {
        // The null checks let disable run harmlessly after a failed enable or when it is called
        // twice.
        if (listener != null) {
            // Unregistering first stops events from reaching the service while it is being
            // cleared.
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        if (service != null) {
            service.clear();
            service = null;
        }
    }

    /**
     * Returns null while the module is disabled, so callers must check the result.
     */
    public VariantService service() {
        return service;
    }
}
