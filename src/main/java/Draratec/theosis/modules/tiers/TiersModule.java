package draratec.theosis.modules.tiers;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.modules.Module;
import draratec.theosis.modules.ModuleEventRegistrar;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;

/**
 * Player progression tiers: the tier store, tier-scaled combat and the /theosistier admin command.
 */
public final class TiersModule implements Module {

    private final TheosisPlugin plugin;

    private TierService service;
    private TierLang lang;
    private TierCombatListener combatListener;
    private PluginCommand command;

    public TiersModule(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String id() {
        return "tiers";
    }

    @Override
    public void enable() {
        service = new TierService(plugin);
        lang = new TierLang(plugin);
        lang.loadAll();

        combatListener = new TierCombatListener(service);
        ModuleEventRegistrar.register(combatListener, plugin);

        // The label comes from plugin.yml. Without it the module still scales combat, only the
        // admin command is missing.
        command = plugin.getCommand("theosistier");
        if (command == null) {
            plugin.getLogger().warning("Command 'theosistier' is not declared in plugin.yml; tier admin command unavailable.");
        } else {
            TheosisTierAdminCommand executor = new TheosisTierAdminCommand(service, lang);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
        plugin.getLogger().info("TiersModule enabled.");
    }

    @Override
    public void disable() {
        if (combatListener != null) {
            HandlerList.unregisterAll(combatListener);
            combatListener = null;
        }
        // Unbound so a reload with tiers switched off leaves no executor over a stale service.
        if (command != null) {
            command.setExecutor(null);
            command.setTabCompleter(null);
            command = null;
        }
        lang = null;
        service = null;
    }
}
