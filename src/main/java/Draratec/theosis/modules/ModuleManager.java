/*
 * Builds the plugin's feature modules from configuration flags and enables them in a fixed order,
 * so that later modules can be handed references to earlier ones. Gems goes into structures, the
 * lantern service into variants and bosses, gems, enchant library and decomposition into the
 * anvil, and perks into chisel and loot. Each module whose enable() returns normally is appended
 * to activeModules. disableModules walks that list backwards and then clears every module
 * reference. The accessors return null for modules that configuration skipped.
 */
package draratec.theosis.modules;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.modules.arcane_lantern.ArcaneLanternModule;
import draratec.theosis.modules.arcaneanvil.ArcaneAnvilModule;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionModule;
import draratec.theosis.modules.bosses.BossesModule;
import draratec.theosis.modules.chiselarcane.ChiselArcaneModule;
import draratec.theosis.modules.enchantlibrary.EnchantLibraryModule;
import draratec.theosis.modules.gems.GemsModule;
import draratec.theosis.modules.loot.LootModule;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.modules.structures.StructuresModule;
import draratec.theosis.modules.tiers.TiersModule;
import draratec.theosis.modules.variants.VariantsModule;

public final class ModuleManager {
    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;

    /**
     * Holds only modules whose enable() completed, in enable order. Being copy-on-write, an
     * iteration from another thread sees a fixed snapshot while enable or disable runs.
     */
    private final List<Module> activeModules = new CopyOnWriteArrayList<>();
    /**
     * The module fields are volatile, so references written during enable or disable are visible
     * to threads that call the accessors.
     */
    private volatile PerksModule perksModule;
    private volatile LootModule lootModule;
    private volatile GemsModule gemsModule;
    private volatile StructuresModule structuresModule;
    private volatile TiersModule tiersModule;
    private volatile VariantsModule variantsModule;
    private volatile BossesModule bossesModule;
    private volatile EnchantLibraryModule enchantLibraryModule;
    private volatile ArcaneDecompositionModule arcaneDecompositionModule;
    private volatile ArcaneAnvilModule arcaneAnvilModule;
    private volatile ChiselArcaneModule chiselArcaneModule;
    private volatile ArcaneLanternModule arcaneLanternModule;

    public ModuleManager(TheosisPlugin plugin, ConfigService config, LangService lang) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
    }

    /**
     * Order matters here: each constructor that takes another module or its service must run after
     * that module is built, or it receives null.
     */
    public void enableModules() {
        // Resets earlier state so that a repeated call does not add duplicate entries to
        // activeModules.
        activeModules.clear();
        perksModule = null;
        lootModule = null;
        gemsModule = null;
        structuresModule = null;
        tiersModule = null;
        enchantLibraryModule = null;
        arcaneDecompositionModule = null;
        arcaneAnvilModule = null;
        chiselArcaneModule = null;
        arcaneLanternModule = null;

        // Both the module switch and perks.enabled in the perks file must be true; the second
        // defaults to true when the key is absent.
        if (config.moduleEnabled("perks") && config.perks().getBoolean("perks.enabled", true)) {
            perksModule = new PerksModule(plugin, config, lang);
            registerAndEnable(perksModule);
        } else {
            plugin.getLogger().info("Perks module disabled by config.");
        }

        // Unlike most modules, the tiers switch is read from the plugin's main config rather than
        // a module-specific file.
        if (config.moduleEnabled("tiers") && plugin.getConfig().getBoolean("tiers.enabled", true)) {
            tiersModule = new TiersModule(plugin);
            registerAndEnable(tiersModule);
        }

        if (config.moduleEnabled("gems") && config.gems().getBoolean("gems.enabled", true)) {
            gemsModule = new GemsModule(plugin, config, lang);
            registerAndEnable(gemsModule);
        }

        if (config.moduleEnabled("structures") && config.structures().getBoolean("structures.enabled", true)) {
            // gemsModule is null here when gems was skipped, and the structures constructor
            // receives it as is.
            structuresModule = new StructuresModule(plugin, config, lang, gemsModule);
            registerAndEnable(structuresModule);
        }

        // Runs before variants and bosses because both take the lantern service; if the lantern is
        // skipped, they get null instead.
        if (config.moduleEnabled("arcane_lantern") && config.bosses().getBoolean("bosses.arcane_lantern.enabled", true)) {
            arcaneLanternModule = new ArcaneLanternModule(plugin, config, lang);
            registerAndEnable(arcaneLanternModule);
        }

        if (config.moduleEnabled("variants") && config.variants().getBoolean("variants.enabled", true)) {
            variantsModule = new VariantsModule(plugin, config, arcaneLanternModule == null ? null : arcaneLanternModule.service());
            registerAndEnable(variantsModule);
        }

        if (config.moduleEnabled("bosses") && config.bosses().getBoolean("bosses.enabled", true)) {
            bossesModule = new BossesModule(plugin, config, lang, arcaneLanternModule == null ? null : arcaneLanternModule.service());
            registerAndEnable(bossesModule);
        }

        if (config.moduleEnabled("enchant_library") && plugin.getConfig().getBoolean("enchant_library.enabled", true)) {
            enchantLibraryModule = new EnchantLibraryModule(plugin, config, lang);
            registerAndEnable(enchantLibraryModule);
        }

        // Both spellings are accepted. Example: arcane_decomposition_table not reported by
        // moduleEnabled, modules.Arcane_Decomposition_Table true, and
        // arcane_decomposition_table.enabled absent (default true) gives true for both halves, so
        // the module is built.
        if ((config.moduleEnabled("arcane_decomposition_table")
                || plugin.getConfig().getBoolean("modules.Arcane_Decomposition_Table", false))
                && (plugin.getConfig().getBoolean("arcane_decomposition_table.enabled", true)
                || plugin.getConfig().getBoolean("Arcane_Decomposition_Table.enabled", false))) {
            arcaneDecompositionModule = new ArcaneDecompositionModule(plugin, config, lang);
            registerAndEnable(arcaneDecompositionModule);
        }

        // The anvil has no config gate and is always built; any of its three dependencies may be
        // null.
        arcaneAnvilModule = new ArcaneAnvilModule(plugin, config, lang, gemsModule, enchantLibraryModule, arcaneDecompositionModule);
        registerAndEnable(arcaneAnvilModule);

        // The chisel reads its switches from config.main() directly and also requires perks, since
        // its constructor takes perksModule.
        if (config.main().getBoolean("modules.chisel_arcane", true)
                && config.main().getBoolean("chisel_arcane_settings.enabled", true)
                && perksModule != null) {
            chiselArcaneModule = new ChiselArcaneModule(plugin, config, lang, perksModule, arcaneDecompositionModule);
            registerAndEnable(chiselArcaneModule);
        }

        // Loot is always built last and only when perks exists.
        if (perksModule != null) {
            lootModule = new LootModule(plugin, config, lang, perksModule);
            registerAndEnable(lootModule);
        } else {
            plugin.getLogger().info("Loot module skipped because PerksModule is not enabled.");
        }
    }

    /**
     * Disables in reverse enable order, so a module that was handed an earlier module shuts down
     * before that dependency. A module that throws is logged and the loop continues.
     */
    public void disableModules() {
        for (int i = activeModules.size() - 1; i >= 0; i--) {
            Module m = activeModules.get(i);
            try {
                m.disable();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error disabling module: " + m.id(), t);
            }
        }
        activeModules.clear();
        perksModule = null;
        lootModule = null;
        gemsModule = null;
        structuresModule = null;
        tiersModule = null;
        variantsModule = null;
        bossesModule = null;
        enchantLibraryModule = null;
        arcaneDecompositionModule = null;
        arcaneAnvilModule = null;
        chiselArcaneModule = null;
        arcaneLanternModule = null;
    }

    /**
     * The module is added to activeModules only after enable() returns, so a failed module is
     * never passed to disable(). A LinkageError, such as a missing class from an absent
     * dependency, is logged as a warning without a stack trace. Any other throwable is logged as
     * severe with its trace.
     */
    private void registerAndEnable(Module module) {
        try {
            module.enable();
            activeModules.add(module);
            plugin.getLogger().info("Enabled module: " + module.id());
        } catch (LinkageError e) {
            plugin.getLogger().warning("Module '" + module.id() + "' disabled (dependency issue): " + e.getMessage());
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Failed to enable module: " + module.id(), t);
        }
    }

    /**
     * Read-only view over the live list, so later enable or disable calls show through it.
     */
    public List<Module> activeModules() {
        return Collections.unmodifiableList(activeModules);
    }

    /**
     * Returns null when tiers was skipped by config or after disableModules.
     */
    public TiersModule tiersModule() {
        return tiersModule;
    }

    public PerksModule perksModule() {
        return perksModule;
    }

    public LootModule lootModule() {
        return lootModule;
    }

    public GemsModule gemsModule() {
        return gemsModule;
    }

    public StructuresModule structuresModule() {
        return structuresModule;
    }

    public VariantsModule variantsModule() {
        return variantsModule;
    }

    public BossesModule bossesModule() {
        return bossesModule;
    }

    public EnchantLibraryModule enchantLibraryModule() {
        return enchantLibraryModule;
    }

    public ArcaneDecompositionModule arcaneDecompositionModule() {
        return arcaneDecompositionModule;
    }

    public ArcaneAnvilModule arcaneAnvilModule() {
        return arcaneAnvilModule;
    }

    public ChiselArcaneModule chiselArcaneModule() {
        return chiselArcaneModule;
    }

    public ArcaneLanternModule arcaneLanternModule() {
        return arcaneLanternModule;
    }
}
