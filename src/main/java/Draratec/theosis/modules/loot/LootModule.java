/*
 * Wires the loot feature together. enable builds the item service, loads all loot profiles, and
 * creates the enchant roller and the augment service, which takes the perks module's roll service.
 * It then registers a structure-loot listener, a mob-drop listener only when the mob-drop settings
 * say enabled, and an inventory sync listener. disable unregisters whichever listeners exist and
 * drops every service reference, so profiles() and augmenter() return null before enable and after
 * disable.
 */
package draratec.theosis.modules.loot;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.modules.perks.PerksModule;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public final class LootModule implements draratec.theosis.modules.Module {

  private final TheosisPlugin plugin;
  private final ConfigService config;
  private final LangService lang;
  private final PerksModule perksModule;

  /**
   * Assigned in enable and cleared in disable; nothing here reads them between those calls except
   * the two accessors.
   */
  private LootProfileService profileService;
  private EnchantRollService enchantRollService;
  private LootAugmentService lootAugmentService;
  private TheosisItemService itemService;

  private Listener vanillaListener;
  private Listener vanillaMobDropListener;
  private Listener towersListener;
  private Listener inventorySyncListener;

  public LootModule(TheosisPlugin plugin, ConfigService config, LangService lang, PerksModule perksModule) {
    this.plugin = plugin;
    this.config = config;
    this.lang = lang;
    this.perksModule = perksModule;
  }

  @Override
  public String id() {
    return "loot";
  }

  @Override
  public void enable() {
    this.itemService = new TheosisItemService(plugin, config, lang);
    this.profileService = new LootProfileService(plugin);
    this.profileService.loadAll();

    this.enchantRollService = new EnchantRollService(plugin);

    this.lootAugmentService = new LootAugmentService(
      config,
      lang,
      itemService,
      perksModule,
      perksModule.rollService(),
      enchantRollService
    );

    this.vanillaListener = new VanillaStructureLootListener(plugin, profileService, lootAugmentService);
    ModuleEventRegistrar.register(vanillaListener, plugin);

    // Mob-drop settings are read from the main config only at enable, so changing them takes
    // effect on the next enable.
    VanillaMobDropSettings mobDropSettings = VanillaMobDropSettings.load(config.main(), plugin.getLogger());
    if (mobDropSettings.enabled()) {
      this.vanillaMobDropListener = new VanillaMobDropListener(plugin, profileService, lootAugmentService, mobDropSettings);
      ModuleEventRegistrar.register(vanillaMobDropListener, plugin);
      plugin.getLogger().info("[Loot] Vanilla mob drops enabled (Folia-safe event mode).");
    } else {
      this.vanillaMobDropListener = null;
      plugin.getLogger().info("[Loot] Vanilla mob drops disabled by config.");
    }

    // Towers compatibility is disabled.
    this.towersListener = null;

    this.inventorySyncListener = new TheosisInventorySyncListener(plugin);
    ModuleEventRegistrar.register(inventorySyncListener, plugin);

    plugin.getLogger().info("LootModule enabled.");
  }

  @Override
  public void disable() {
    if (vanillaListener != null) {
      // Removes this listener from every event it was registered for; nulling the field prevents a
      // second unregister on repeated disable calls.
      HandlerList.unregisterAll(vanillaListener);
      vanillaListener = null;
    }
    if (vanillaMobDropListener != null) {
      HandlerList.unregisterAll(vanillaMobDropListener);
      vanillaMobDropListener = null;
    }
    if (towersListener != null) {
      HandlerList.unregisterAll(towersListener);
      towersListener = null;
    }
    if (inventorySyncListener != null) {
      HandlerList.unregisterAll(inventorySyncListener);
      inventorySyncListener = null;
    }

    lootAugmentService = null;
    enchantRollService = null;
    profileService = null;
    itemService = null;

    plugin.getLogger().info("LootModule disabled.");
  }

  public LootProfileService profiles() { return profileService; }
  public LootAugmentService augmenter() { return lootAugmentService; }
}
