/*
 * Wires the enchant library feature into the plugin lifecycle: enable() checks two config
 * switches, loads storage, builds the service, visuals, GUI and listeners on top of it, then
 * registers a shaped crafting recipe and unlocks it for players. disable() tears the same pieces
 * down, detaching the model callback before stopping the visuals, removing the recipe and flushing
 * storage on the calling thread before dropping references. When enable() returns early every
 * field stays null, and disable() null-checks before each teardown step.
 */
package draratec.theosis.modules.enchantlibrary;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.modules.ModuleEventRegistrar;
import draratec.theosis.util.TheosisScheduler;
import draratec.theosis.util.anvil.AnvilMode;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;

public final class EnchantLibraryModule implements draratec.theosis.modules.Module {
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;
    private EnchantLibraryStorage storage;
    private EnchantLibraryService service;
    private EnchantLibraryGui gui;
    private Listener listener;
    private Listener craftListener;

    private Listener recipeDiscoverListener;
    private NamespacedKey recipeKey;

    private Listener anvilListener;
    private EnchantLibraryVisuals visuals;

    public EnchantLibraryModule(TheosisPlugin plugin, ConfigService config, LangService lang) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
    }

    @Override
    public String id() {
        return "enchant_library";
    }

    @Override
    public void enable() {
        // Either switch set to false leaves all fields null; a missing key counts as true, so the
        // module is on by default.
        if (!plugin.getConfig().getBoolean("modules.enchant_library", true)) {
            plugin.getLogger().info("EnchantLibraryModule disabled by config.");
            return;
        }
        if (!plugin.getConfig().getBoolean("enchant_library.enabled", true)) {
            plugin.getLogger().info("EnchantLibraryModule disabled by settings.");
            return;
        }

        // Storage is loaded before anything else is built, so the service receives an already
        // populated cache.
        storage = new EnchantLibraryStorage(plugin);
        storage.load();

        service = new EnchantLibraryService(plugin, lang, storage);
        visuals = new EnchantLibraryVisuals(plugin, service);
        // Each barrel change reported by the service schedules a model refresh at that barrel's
        // location; disable() clears this callback before stopping the visuals.
        service.setModelListener(barrel -> visuals.refreshLater(barrel.getLocation()));
        ModuleEventRegistrar.register(visuals, plugin);
        visuals.start();
        gui = new EnchantLibraryGui(service, lang);

        listener = new EnchantLibraryListener(service, gui, lang);
        ModuleEventRegistrar.register(listener, plugin);

        craftListener = new EnchantLibraryCraftListener(service);
        ModuleEventRegistrar.register(craftListener, plugin);

        // The key must exist before registerRecipe() and the discover listener use it;
        // registerRecipe() returns at once while it is null.
        recipeKey = new NamespacedKey(plugin, "enchant_library_barrel");
        // Only VANILLA anvil mode registers the anvil listener; otherwise anvilListener stays null
        // and disable() skips it.
        if (config.anvilMode() == AnvilMode.VANILLA) {
            anvilListener = new EnchantAnvilListener(service);
            ModuleEventRegistrar.register(anvilListener, plugin);
        }

        registerRecipe();

        recipeDiscoverListener = new EnchantLibraryRecipeDiscoverListener(recipeKey);
        ModuleEventRegistrar.register(recipeDiscoverListener, plugin);

        // Players already online get no join event, so the recipe is unlocked for them here, one
        // task per player through TheosisScheduler.entity.
        for (Player p : Bukkit.getOnlinePlayers()) {
            TheosisScheduler.entity(plugin, p, () -> p.discoverRecipe(recipeKey));
        }

        plugin.getLogger().info("EnchantLibraryModule enabled.");
    }

    /**
     * Removes any recipe under the same key before adding it, so enabling again does not collide
     * with one left behind; does nothing when the plugin reports recipe registry changes are not
     * allowed.
     */
    private void registerRecipe() {
        if (recipeKey == null || !plugin.recipeRegistryChangesAllowed()) return;
        Bukkit.removeRecipe(recipeKey);

        ItemStack result = service.createLibraryItem(null);
        ShapedRecipe recipe = new ShapedRecipe(recipeKey, result);
        // Three ender eyes across the top, eye-barrel-eye in the middle and a nether star centred
        // below; spaces are empty grid slots.
        recipe.shape("EEE", "EBE", " N ");
        recipe.setIngredient('E', Material.ENDER_EYE);
        recipe.setIngredient('B', Material.BARREL);
        recipe.setIngredient('N', Material.NETHER_STAR);
        Bukkit.addRecipe(recipe);
    }

    @Override
    public void disable() {
        // Clearing the model listener first stops the service from scheduling refreshes on visuals
        // that are being stopped.
        if (visuals != null) {
            service.setModelListener(null);
            visuals.stop();
            HandlerList.unregisterAll(visuals);
            visuals = null;
        }
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        // recipeKey is nulled whether or not removal was allowed.
        if (recipeKey != null && plugin.recipeRegistryChangesAllowed()) {
            Bukkit.removeRecipe(recipeKey);
        }
        recipeKey = null;
        if (anvilListener != null) {
            HandlerList.unregisterAll(anvilListener);
            anvilListener = null;
        }
        if (craftListener != null) {
            HandlerList.unregisterAll(craftListener);
            craftListener = null;
        }
        if (recipeDiscoverListener != null) {
            HandlerList.unregisterAll(recipeDiscoverListener);
            recipeDiscoverListener = null;
        }
        // flush() writes the cache straight to disk on this thread rather than queuing an async
        // save.
        if (storage != null) {
            storage.flush();
            storage = null;
        }
        service = null;
        gui = null;
    }

    /**
     * Null before a successful enable() and after disable().
     */
    public EnchantLibraryService service() {
        return service;
    }
}
