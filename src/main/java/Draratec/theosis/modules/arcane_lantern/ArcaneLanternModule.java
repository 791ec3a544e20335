/*
 * Wires the lantern feature together: enable creates the recipe helper and registers its recipes,
 * builds and starts the service with that helper, then registers a listener that uses both.
 * disable undoes these in reverse. The listener is unregistered first so no event reaches a
 * stopped service, then the service is stopped and the recipes removed. Each field is nulled, so a
 * second disable does nothing.
 */
package draratec.theosis.modules.arcane_lantern;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.modules.ModuleEventRegistrar;

import org.bukkit.ChatColor;
import org.bukkit.event.HandlerList;

public final class ArcaneLanternModule implements draratec.theosis.modules.Module {
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;
    private ArcaneLanternRecipe recipe;
    private ArcaneLanternService service;
    private ArcaneLanternListener listener;

    public ArcaneLanternModule(TheosisPlugin plugin, ConfigService config, LangService lang) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
    }

    @Override
    public String id() {
        return "arcane_lantern";
    }

    @Override
    public void enable() {
        // The recipe must exist before the service and listener, since both constructors take it.
        recipe = new ArcaneLanternRecipe(plugin, lang);
        recipe.register();
        service = new ArcaneLanternService(plugin, config, lang, recipe);
        service.start();
        listener = new ArcaneLanternListener(service, recipe, lang);
        ModuleEventRegistrar.register(listener, plugin);
        plugin.getLogger().info(ChatColor.stripColor(lang.tr("arcane_lantern.logs.enabled")));
    }

    @Override
    public void disable() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        if (service != null) {
            service.stop();
            service = null;
        }
        if (recipe != null) {
            recipe.unregister();
            recipe = null;
        }
    }

    /**
     * Null before enable and after disable; ModuleManager reads it to pass into variants and
     * bosses.
     */
    public ArcaneLanternService service() {
        return service;
    }
}
