package draratec.theosis;

import draratec.theosis.command.TheosisCommand;
import draratec.theosis.command.hub.TheosisHubListener;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.ConfigUpdateService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.RarityStatsMigrationListener;
import draratec.theosis.core.RarityStatsService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.debug.GhostDebugListener;
import draratec.theosis.modules.DisabledWorldListener;
import draratec.theosis.modules.ModuleManager;
import draratec.theosis.resourcepack.ResourcePackDelivery;
import draratec.theosis.util.AnvilAssistance;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Theosis start class. onEnable builds the shared services in the order the modules need them
 * (files merged and loaded, language, item and rarity-stat services, module manager), enables the
 * modules, then binds /theosis and the plugin-wide listeners.
 */
public final class TheosisPlugin extends JavaPlugin {
    private ConfigService configService;
    private LangService langService;
    private ModuleManager moduleManager;
    private RarityStatsService rarityStatsService;
    private ResourcePackDelivery resourcePackDelivery;
    private AnvilAssistance anvilAssistance;
    /** The cold-start window: recipes are added and removed only during the first enable. */
    private boolean recipeChangesAllowed;

    @Override
    public void onEnable() {
        recipeChangesAllowed = true;
        try {
            new ConfigUpdateService(this).updateAll();
            configService = new ConfigService(this);
            configService.loadAll();
            langService = new LangService(this, configService);
            langService.load();
            rarityStatsService = new RarityStatsService(this, configService, new TheosisItemService(this, configService, langService));
            // Registered before the modules: at the same priority their anvil listeners run after it,
            // also after a reload, and price their own operations over its scaled vanilla result.
            anvilAssistance = new AnvilAssistance(this);
            getServer().getPluginManager().registerEvents(anvilAssistance, this);
            moduleManager = new ModuleManager(this, configService, langService);
            moduleManager.enableModules();

            TheosisCommand command = new TheosisCommand(this, configService, langService, moduleManager);
            PluginCommand theosis = getCommand("theosis");
            theosis.setExecutor(command);
            theosis.setTabCompleter(command);

            PluginManager pm = getServer().getPluginManager();
            pm.registerEvents(new TheosisHubListener(this, configService, langService, moduleManager), this);
            // Registered directly: through ModuleEventRegistrar its events would be dropped in the
            // disabled worlds it exists for.
            pm.registerEvents(new DisabledWorldListener(this, configService), this);
            RarityStatsMigrationListener migration = new RarityStatsMigrationListener(this);
            pm.registerEvents(migration, this);
            migration.scheduleOnlineMigration();
            resourcePackDelivery = new ResourcePackDelivery(this, configService);
            pm.registerEvents(resourcePackDelivery, this);
            if (configService.debug()) pm.registerEvents(new GhostDebugListener(this, ""), this);
        } finally {
            recipeChangesAllowed = false;
        }
    }

    @Override
    public void onDisable() {
        if (moduleManager != null) moduleManager.disableModules();
        if (anvilAssistance != null) anvilAssistance.close();
        HandlerList.unregisterAll(this);
    }

    /** Live reload: files and language are read again and every module is disabled and enabled anew. */
    public void reloadTheosis() {
        moduleManager.disableModules();
        new ConfigUpdateService(this).updateAll();
        configService.loadAll();
        langService.load();
        moduleManager.enableModules();
        resourcePackDelivery.reload();
    }

    public ConfigService configService() { return configService; }

    public LangService langService() { return langService; }

    public ModuleManager moduleManager() { return moduleManager; }

    public RarityStatsService rarityStatsService() { return rarityStatsService; }

    public boolean recipeRegistryChangesAllowed() { return recipeChangesAllowed; }
}
