/*
 * Wires the gem feature into the plugin. enable checks gems.enabled, builds the gem registry, item
 * factory and item service, checks the tooltip font setting, registers each gem type, and hooks up
 * listeners that share those objects. Anvil listeners are created only in VANILLA anvil mode, and
 * the runtime listener with its passive-effects handler only when gems.runtime.enabled is true.
 * disable unregisters whatever was registered and clears the shared fields, so registry() and
 * itemFactory() return null while the module is off.
 */
package draratec.theosis.modules.gems;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.gems.impl.AgateGem;
import draratec.theosis.modules.gems.impl.AlexandriteGem;
import draratec.theosis.modules.gems.impl.AmazoniteGem;
import draratec.theosis.modules.gems.impl.AmberGem;
import draratec.theosis.modules.gems.impl.AmethystGem;
import draratec.theosis.modules.gems.impl.AmetrineGem;
import draratec.theosis.modules.gems.impl.AndalusiteGem;
import draratec.theosis.modules.gems.impl.ApatiteGem;
import draratec.theosis.modules.gems.impl.AquamarineGem;
import draratec.theosis.modules.gems.impl.AventurineGem;
import draratec.theosis.modules.gems.impl.BerylGem;
import draratec.theosis.modules.gems.impl.CarnelianGem;
import draratec.theosis.modules.gems.impl.CelestineGem;
import draratec.theosis.modules.gems.impl.ChrysocollaGem;
import draratec.theosis.modules.gems.impl.CitrineGem;
import draratec.theosis.modules.gems.impl.CryoniteGem;
import draratec.theosis.modules.gems.impl.DiamondGem;
import draratec.theosis.modules.gems.impl.EmeraldGem;
import draratec.theosis.modules.gems.impl.FluoriteGem;
import draratec.theosis.modules.gems.impl.GarnetGem;
import draratec.theosis.modules.gems.impl.HeliotropeGem;
import draratec.theosis.modules.gems.impl.HematiteGem;
import draratec.theosis.modules.gems.impl.IoliteGem;
import draratec.theosis.modules.gems.impl.JadeGem;
import draratec.theosis.modules.gems.impl.KunziteGem;
import draratec.theosis.modules.gems.impl.LapisCoreGem;
import draratec.theosis.modules.gems.impl.MagnetiteGem;
import draratec.theosis.modules.gems.impl.MalachiteGem;
import draratec.theosis.modules.gems.impl.MoonstoneGem;
import draratec.theosis.modules.gems.impl.MossAgateGem;
import draratec.theosis.modules.gems.impl.ObsidianGem;
import draratec.theosis.modules.gems.impl.OnyxGem;
import draratec.theosis.modules.gems.impl.PearlGem;
import draratec.theosis.modules.gems.impl.PeridotGem;
import draratec.theosis.modules.gems.impl.PyriteGem;
import draratec.theosis.modules.gems.impl.QuartzGem;
import draratec.theosis.modules.gems.impl.RhodoliteGem;
import draratec.theosis.modules.gems.impl.RubyGem;
import draratec.theosis.modules.gems.impl.SapphireGem;
import draratec.theosis.modules.gems.impl.SeleniteGem;
import draratec.theosis.modules.gems.impl.SerpentineGem;
import draratec.theosis.modules.gems.impl.ShungiteGem;
import draratec.theosis.modules.gems.impl.SmokyQuartzGem;
import draratec.theosis.modules.gems.impl.SocketCoreGem;
import draratec.theosis.modules.gems.impl.SpinelGem;
import draratec.theosis.modules.gems.impl.SunstoneGem;
import draratec.theosis.modules.gems.impl.TanzaniteGem;
import draratec.theosis.modules.gems.impl.TopazGem;
import draratec.theosis.modules.gems.impl.TourmalineGem;
import draratec.theosis.modules.gems.impl.ZirconGem;
import draratec.theosis.modules.gems.listener.BedrockGemAnvilListener;
import draratec.theosis.modules.gems.listener.GemAnvilListener;
import draratec.theosis.modules.gems.listener.GemAnvilOperationService;
import draratec.theosis.modules.gems.listener.GemLocaleSyncListener;
import draratec.theosis.modules.gems.listener.GemStonecutterListener;
import draratec.theosis.modules.gems.listener.GemsRuntimeListener;
import draratec.theosis.modules.gems.registry.GemRegistry;
import draratec.theosis.util.anvil.AnvilMode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public final class GemsModule implements draratec.theosis.modules.Module {
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;

    /**
     * Set by enable and cleared by disable. All stay null when gems.enabled is false, and disable
     * relies on that to skip listeners that were never registered.
     */
    private GemRegistry registry;
    private GemItemFactory itemFactory;
    private TheosisItemService itemService;
    private Listener anvilListener;
    private Listener bedrockAnvilListener;
    private Listener stonecutterListener;
    private GemsRuntimeListener runtimeListener;
    private GemLocaleSyncListener localeSyncListener;

    public GemsModule(TheosisPlugin plugin, ConfigService config, LangService lang) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
    }

    @Override public String id() { return "gems"; }

    @Override
    public void enable() {
        // Returning here leaves every field null, so a later disable does nothing and the
        // accessors return null.
        if (!config.gems().getBoolean("gems.enabled", true)) {
            plugin.getLogger().info("GemsModule disabled by config.");
            return;
        }

        registry = new GemRegistry();
        itemFactory = new GemItemFactory(plugin, config, lang);
        itemService = new TheosisItemService(plugin, config, lang);
        // Only logs a warning; the substitution of the default font is done by
        // GemTooltipIcons.resolveFont.
        validateTooltipFontConfiguration();

        // --- Gem registrations ---
        registry.register(new RubyGem());
        registry.register(new OnyxGem());
        registry.register(new AmberGem());
        registry.register(new GarnetGem());
        registry.register(new JadeGem());
        registry.register(new SapphireGem());
        registry.register(new HematiteGem());
        registry.register(new AquamarineGem());
        registry.register(new PeridotGem());
        registry.register(new QuartzGem());
        registry.register(new ObsidianGem());
        registry.register(new TopazGem());
        registry.register(new EmeraldGem());
        registry.register(new SocketCoreGem());
        registry.register(new MagnetiteGem());
        registry.register(new CryoniteGem());
        registry.register(new PyriteGem());
        registry.register(new LapisCoreGem());
        registry.register(new AmethystGem());
        registry.register(new CitrineGem());
        registry.register(new MalachiteGem());
        registry.register(new SmokyQuartzGem());
        registry.register(new SunstoneGem());
        registry.register(new BerylGem());
        registry.register(new FluoriteGem());
        registry.register(new AgateGem());
        registry.register(new AlexandriteGem());
        registry.register(new AmazoniteGem());
        registry.register(new AmetrineGem());
        registry.register(new AndalusiteGem());
        registry.register(new ApatiteGem());
        registry.register(new AventurineGem());
        registry.register(new CarnelianGem());
        registry.register(new CelestineGem());
        registry.register(new ChrysocollaGem());
        registry.register(new DiamondGem());
        registry.register(new HeliotropeGem());
        registry.register(new IoliteGem());
        registry.register(new KunziteGem());
        registry.register(new MoonstoneGem());
        registry.register(new MossAgateGem());
        registry.register(new PearlGem());
        registry.register(new RhodoliteGem());
        registry.register(new SeleniteGem());
        registry.register(new SerpentineGem());
        registry.register(new ShungiteGem());
        registry.register(new SpinelGem());
        registry.register(new TanzaniteGem());
        registry.register(new TourmalineGem());
        registry.register(new ZirconGem());

        // Listeners are built only after every gem above is registered, so each receives a
        // registry that is already filled.
        localeSyncListener = new GemLocaleSyncListener(plugin, registry, itemFactory, itemService);
        ModuleEventRegistrar.register(localeSyncListener, plugin);

        // One operation service is shared by the Java and Bedrock anvil listeners. In any other
        // anvil mode neither listener exists, and disable skips both.
        if (config.anvilMode() == AnvilMode.VANILLA) {
            GemAnvilOperationService operations = new GemAnvilOperationService(
                    config,
                    itemService,
                    registry,
                    itemFactory
            );
            anvilListener = new GemAnvilListener(config, itemService, operations);
            ModuleEventRegistrar.register(anvilListener, plugin);
            bedrockAnvilListener = new BedrockGemAnvilListener(config, lang, operations);
            // Registered through Bukkit's plugin manager directly; disable removes it with
            // HandlerList.unregisterAll like the others.
            Bukkit.getPluginManager().registerEvents(bedrockAnvilListener, plugin);
        }

        // The stonecutter and locale listeners are registered whatever the anvil mode or runtime
        // setting.
        stonecutterListener = new GemStonecutterListener(plugin, itemService);
        ModuleEventRegistrar.register(stonecutterListener, plugin);
        if (config.gems().getBoolean("gems.runtime.enabled", true)) {
            runtimeListener = new GemsRuntimeListener(plugin, config, itemService);
            ModuleEventRegistrar.register(runtimeListener, plugin);
            // The passive-effects handler is a separate listener obtained from the runtime
            // listener; it is registered with Bukkit and then started.
            Bukkit.getPluginManager().registerEvents(runtimeListener.passiveEffects(), plugin);
            runtimeListener.passiveEffects().start();
        }

        plugin.getLogger().info("GemsModule enabled with " + registry.all().size() + " gem(s).");
    }

    @Override
    public void disable() {
        if (bedrockAnvilListener != null) {
            HandlerList.unregisterAll(bedrockAnvilListener);
            bedrockAnvilListener = null;
        }
        if (anvilListener != null) {
            HandlerList.unregisterAll(anvilListener);
            anvilListener = null;
        }
        if (runtimeListener != null) {
            // Passive effects are unregistered and closed before the runtime listener that hands
            // them out is removed.
            HandlerList.unregisterAll(runtimeListener.passiveEffects());
            runtimeListener.passiveEffects().close();
            HandlerList.unregisterAll(runtimeListener);
            runtimeListener = null;
        }
        if (localeSyncListener != null) {
            HandlerList.unregisterAll(localeSyncListener);
            localeSyncListener = null;
        }
        if (stonecutterListener != null) {
            HandlerList.unregisterAll(stonecutterListener);
            stonecutterListener = null;
        }
        // Clearing these makes registry() and itemFactory() return null until the next enable
        // builds fresh instances.
        registry = null;
        itemFactory = null;
        itemService = null;
    }

    public GemRegistry registry() { return registry; }
    public GemItemFactory itemFactory() { return itemFactory; }

    public void refreshPlayerTranslations(Player player) {
        // Does nothing while the module is off, since the locale listener is null then.
        if (localeSyncListener != null) localeSyncListener.refreshPlayerTranslations(player);
    }

    /**
     * Reads the font with theosis:gems as default, so a missing setting passes. A blank value, an
     * unparseable id or minecraft:default logs the warning naming the default font.
     */
    private void validateTooltipFontConfiguration() {
        String configured = config.gems().getString(
                "gems.cosmetics.tooltip_icons.font",
                GemTooltipIcons.DEFAULT_FONT_ID
        );
        if (GemTooltipIcons.isValidFontId(configured)) return;
        plugin.getLogger().warning("Invalid gems.cosmetics.tooltip_icons.font '"
                + configured + "'; using " + GemTooltipIcons.DEFAULT_FONT_ID + ".");
    }
}
