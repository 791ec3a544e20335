/*
 * Module "bosses". Enable builds the boss service and its two listeners, registers the listeners
 * and then starts the service. Disable unregisters both listeners, stops the service and clears
 * each reference, so service() returns null while the module is disabled.
 */
package draratec.theosis.modules.bosses;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.arcane_lantern.ArcaneLanternService;

import org.bukkit.event.HandlerList;

public final class BossesModule implements draratec.theosis.modules.Module {
  private final TheosisPlugin plugin;
  private final ConfigService config;
  private final LangService lang;
  private final ArcaneLanternService arcaneLanterns;

  private BossService service;
  private BossListener listener;
  private BossLootListener lootListener;

  public BossesModule(TheosisPlugin plugin, ConfigService config, LangService lang, ArcaneLanternService arcaneLanterns) {
    this.plugin = plugin;
    this.config = config;
    this.lang = lang;
    this.arcaneLanterns=arcaneLanterns;
  }

  @Override public String id() { return "bosses"; }

  @Override
  public void enable() {
    // The service must exist first, because the boss listener is built from it.
    this.service = new BossService(plugin, config, lang,arcaneLanterns);
    this.listener = new BossListener(service);
    this.lootListener = new BossLootListener(plugin, config);

    ModuleEventRegistrar.register(listener, plugin);
    ModuleEventRegistrar.register(lootListener, plugin);
    service.start();
    plugin.getLogger().info("BossesModule enabled.");
  }

  @Override
  public void disable() {
    // The null checks let disable run before enable, or twice, without error.
    if (lootListener != null) {
      HandlerList.unregisterAll(lootListener);
      lootListener = null;
    }

    if (listener != null) {
      HandlerList.unregisterAll(listener);
      listener = null;
    }

    if (service != null) {
      // Stopped after both listeners are unregistered.
      service.stop();
      service = null;
    }
  }

  public BossService service() { return service; }
}
