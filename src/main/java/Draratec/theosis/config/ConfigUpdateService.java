/*
 * Brings configuration files in the plugin data folder up to date with the copies bundled in the
 * jar, adding only keys whose paths are absent on disk. updateAll runs the steps in a fixed order:
 * the YAML helper is created first, because loading the state file uses it; then the migration
 * state is loaded; then the plain files and the registry file are merged; then perk texts are
 * updated; and the state is saved last. The state file holds one snapshot per managed boss list,
 * the bundled defaults seen on the previous run. Comparing against that snapshot lets new bundled
 * boss types be appended without bringing back entries that were deleted on disk.
 */
package draratec.theosis.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import draratec.theosis.TheosisPlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Applies bundled defaults to existing configuration files without overwriting
 * customized values. A disk file may only receive resource keys whose paths are
 * absent from the existing file.
 */
public final class ConfigUpdateService {

    /**
     * Stored in the data folder. Snapshots are kept under managed_lists.bosses followed by the
     * boss list path.
     */
    private static final String UPDATE_STATE_FILE = ".config-update-state.yml";

    /**
     * Each of these gets a plain missing-key merge. bosses.yml also gets boss list handling, and
     * rarities.yml has one key that is added with the value false.
     */
    private static final String[] SAFE_FILES = {
            "config.yml",
            "resourcepack.yml",
            "bosses.yml",
            "names.yml",
            "loot/overworld.yml",
            "loot/nether.yml",
            "loot/end.yml",
            "loot/enchants.yml",
            "variants.yml",
            "rarities.yml",
            "perks.yml",
            "structures.yml",

            "lang/de_de.yml",
            "lang/en_old.yml",
            "lang/en_us.yml",
            "lang/es_ar.yml",
            "lang/es_es.yml",
            "lang/es_mx.yml",
            "lang/es_uy.yml",
            "lang/es_ve.yml",
            "lang/pt_br.yml",
            "lang/ru_ru.yml"
    };

    /**
     * Files whose registry section is topped up one whole entry at a time instead of key by key.
     */
    private static final RegistrySpec[] HEAVY_REGISTRY_FILES = {
            new RegistrySpec("gems.yml", "gems.registry")
    };

    private final TheosisPlugin plugin;
    private SafeYamlWriter yamlSafety;
    /**
     * Read and written by mergeManagedBossLists, so it must be loaded before any file is merged.
     */
    private YamlConfiguration updateState;
    /**
     * Set only when a snapshot changes; saveUpdateStateIfNeeded skips the write while it is false.
     */
    private boolean updateStateChanged;

    public ConfigUpdateService(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    public void updateAll() {
        this.yamlSafety = new SafeYamlWriter(plugin);
        this.updateState = loadUpdateState();
        this.updateStateChanged = false;
        updateSafeFiles();
        updateHeavyRegistryFilesHybrid();
        new PerksTextUpdater(plugin, yamlSafety).update();
        saveUpdateStateIfNeeded();
    }

    /**
     * If reading fails, an empty state is returned. Every boss list then counts as having no
     * snapshot, so each bundled entry missing from a disk list is appended on this run.
     */
    private YamlConfiguration loadUpdateState() {
        File stateFile = new File(plugin.getDataFolder(), UPDATE_STATE_FILE);
        try {
            return yamlSafety.load(stateFile);
        } catch (Exception e) {
            plugin.getLogger().warning(
                    "[ConfigUpdater] Could not read " + UPDATE_STATE_FILE
                            + "; a new migration state will be created: " + e.getMessage());

            YamlConfiguration empty = new YamlConfiguration();
            empty.options().parseComments(true);
            return empty;
        }
    }

    private void saveUpdateStateIfNeeded() {
        if (!updateStateChanged) return;

        try {
            yamlSafety.save(updateState, new File(plugin.getDataFolder(), UPDATE_STATE_FILE));
        } catch (Exception e) {
            plugin.getLogger().warning(
                    "[ConfigUpdater] Could not save " + UPDATE_STATE_FILE + ": " + e.getMessage());
        }
    }

    /**
     * Any failure, including a broken bundled resource, is logged for that file alone, and the
     * loop moves on to the remaining files.
     */
    private void updateSafeFiles() {
        for (String rel : SAFE_FILES) {
            try {
                updateSafeFile(rel);
            } catch (Throwable t) {
                plugin.getLogger().warning(
                        "[ConfigUpdater] Failed updating " + rel + ": " + t.getMessage());
            }
        }
    }

    private void updateSafeFile(String rel) throws Exception {
        File disk = new File(plugin.getDataFolder(), rel);
        YamlConfiguration defaults = loadYamlFromJar(rel);
        // A path with no bundled resource is skipped without touching disk.
        if (defaults == null) return;

        if (!disk.exists()) {
            yamlSafety.save(defaults, disk);
            // When bosses.yml is exported fresh, appendToCurrent is false, so only the snapshots
            // are recorded. Later runs can then tell which list entries were bundled originally.
            if ("bosses.yml".equals(rel)) {
                mergeManagedBossLists(defaults, defaults, false);
            }
            plugin.getLogger().info("[ConfigUpdater] Exported new config file: " + rel);
            return;
        }

        YamlConfiguration current = yamlSafety.load(disk);

        // mergeMissing runs first and copies the whole default list for any absent boss list. The
        // boss merge below therefore only appends to lists that already existed.
        int addedKeys = mergeMissing(defaults, current, "", rel);
        int addedBosses = "bosses.yml".equals(rel)
                ? mergeManagedBossLists(defaults, current, true)
                : 0;
        // The file is rewritten only when something was added, so an up-to-date file is left
        // byte-for-byte untouched.
        if (addedKeys > 0 || addedBosses > 0) {
            yamlSafety.save(current, disk);
            plugin.getLogger().info(
                    "[ConfigUpdater] Updated " + rel + ": added " + addedKeys
                            + " missing keys and " + addedBosses + " new boss list entries.");
        }
    }

    /**
     * Walks the defaults tree and returns the number of leaf values added; sections themselves are
     * not counted. Example: defaults a.b=1 and a.c=2 merged into current a.b=5 adds a.c=2, keeps
     * a.b=5 and returns 1.
     */
    private int mergeMissing(ConfigurationSection defaults,
                             ConfigurationSection current,
                             String currentPath,
                             String fileName) {
        int added = 0;

        for (String key : defaults.getKeys(false)) {
            String fullPath = currentPath.isEmpty() ? key : currentPath + "." + key;

            ConfigurationSection defaultChild = defaults.getConfigurationSection(key);

            if (defaultChild != null) {
                if (!current.isSet(key)) {
                    ConfigurationSection created = current.createSection(key);
                    copyComments(defaults, current, key);
                    // A whole missing subtree is copied in one go; an empty default section adds a
                    // section but counts 0.
                    added += copyWholeSection(defaultChild, created);
                    continue;
                }

                ConfigurationSection currentChild = current.getConfigurationSection(key);
                // The default has a section here but disk holds a scalar or list. The disk value
                // wins and nothing beneath it is merged.
                if (currentChild == null) {
                    plugin.getLogger().warning(
                            "[ConfigUpdater] Type mismatch in " + fileName
                                    + " at " + fullPath + "; keeping the existing value.");
                    continue;
                }

                copyComments(defaults, current, key);
                added += mergeMissing(defaultChild, currentChild, fullPath, fileName);
                continue;
            }

            // Existing leaf values, whatever their type, are never replaced.
            if (!current.isSet(key)) {
                // Existing rarities.yml files get this display option switched off instead of the bundled value.
                current.set(key,
                        "rarities.yml".equals(fileName) && "Show_raritie_item".equals(fullPath)
                                ? Boolean.valueOf(false)
                                : defaults.get(key));
                copyComments(defaults, current, key);
                added++;
            }
        }

        return added;
    }

    /**
     * Reincorpora tipos de mob nuevos entregados por el jar sin revivir aquellos
     * que la instalación eliminó voluntariamente. La lista por defecto se almacena
     * en la metadata técnica; el YAML de gameplay queda intacto salvo por entradas
     * nuevas añadidas al final.
     */
    private int mergeManagedBossLists(YamlConfiguration defaults, YamlConfiguration current,
                                      boolean appendToCurrent) {
        int added = 0;

        // getKeys(true) lists every nested path, so lists at any depth are found. Sections and
        // non-list values are filtered out here.
        for (String path : defaults.getKeys(true)) {
            if (!isManagedBossList(path) || !defaults.isList(path)) continue;

            List<String> newDefaults = defaults.getStringList(path);
            String statePath = "managed_lists.bosses." + path;
            // Checks whether a snapshot exists at all, because getStringList returns an empty list
            // for a missing path and that alone cannot tell "no snapshot" from "empty snapshot".
            boolean hasPreviousSnapshot = updateState.isList(statePath);
            List<String> previousDefaults = updateState.getStringList(statePath);

            if (appendToCurrent) {
                if (!current.isList(path)) {
                    // These continues also skip the snapshot update below, so the stored snapshot
                    // for this path stays as it was.
                    if (!current.isSet(path)) {
                        continue;
                    }
                    plugin.getLogger().warning(
                            "[ConfigUpdater] Expected a list in bosses.yml at " + path
                                    + "; keeping the existing value.");
                    continue;
                }
                List<String> merged = new ArrayList<>(current.getStringList(path));

                // Example: snapshot [ZOMBIE, SKELETON], new defaults [ZOMBIE, SKELETON, HUSK],
                // disk [ZOMBIE]. Only HUSK is new, so the result is [ZOMBIE, HUSK] and 1 is
                // returned; SKELETON stays removed. Comparisons ignore case.
                for (String candidate : newDefaults) {
                    boolean newlyBundled = !hasPreviousSnapshot
                            || !containsIgnoreCase(previousDefaults, candidate);
                    if (newlyBundled && !containsIgnoreCase(merged, candidate)) {
                        merged.add(candidate);
                        added++;
                        plugin.getLogger().info(
                                "[ConfigUpdater] Added boss type " + candidate
                                        + " to bosses.yml at " + path);
                    }
                }

                // The list is only reassigned when entries were appended, which keeps the disk
                // list unchanged otherwise.
                if (!merged.equals(current.getStringList(path))) {
                    current.set(path, merged);
                }
            }

            // Writes the snapshot when none existed or when the bundled list changed, and marks
            // the state for saving.
            if (hasPreviousSnapshot && previousDefaults.equals(newDefaults)) continue;
            updateState.set(statePath, new ArrayList<>(newDefaults));
            updateStateChanged = true;
        }

        return added;
    }

    /**
     * Because && binds tighter than ||, the last test needs both the structure_bosses prefix and
     * the .types suffix.
     */
    private boolean isManagedBossList(String path) {
        return path.startsWith("bosses.mob_types.")
                || path.equals("bosses.troll.types")
                || path.startsWith("bosses.structure_bosses.") && path.endsWith(".types");
    }

    /**
     * Null entries or a null candidate never match.
     */
    private boolean containsIgnoreCase(List<String> values, String candidate) {
        for (String value : values) {
            if (value != null && candidate != null && value.equalsIgnoreCase(candidate)) return true;
        }
        return false;
    }

    private void updateHeavyRegistryFilesHybrid() {
        for (RegistrySpec spec : HEAVY_REGISTRY_FILES) {
            try {
                updateHeavyRegistryFileHybrid(spec);
            } catch (Throwable t) {
                plugin.getLogger().warning(
                        "[ConfigUpdater] Failed processing " + spec.fileName + ": " + t.getMessage());
            }
        }
    }

    /**
     * Settings outside the registry root get the normal key-level merge. Registry entries are
     * added only when their id is absent, and an existing entry is never filled in with keys
     * missing from its default. Example: bundled ruby and sapphire, disk ruby with custom fields:
     * sapphire is copied whole and ruby is left as is.
     */
    private void updateHeavyRegistryFileHybrid(RegistrySpec spec) throws Exception {
        File disk = new File(plugin.getDataFolder(), spec.fileName);
        YamlConfiguration defaults = loadYamlFromJar(spec.fileName);
        if (defaults == null) return;

        if (!disk.exists()) {
            yamlSafety.save(defaults, disk);
            plugin.getLogger().info("[ConfigUpdater] Exported new config file: " + spec.fileName);
            return;
        }

        YamlConfiguration current = yamlSafety.load(disk);

        ConfigurationSection defaultRoot = defaults.getConfigurationSection(spec.rootPath);
        // If the jar has no registry section here, the method returns before the global settings
        // are merged as well.
        if (defaultRoot == null) return;

        int addedGlobalSettings = mergeMissingExceptManagedRoot(
                defaults,
                current,
                "",
                spec.fileName,
                spec.rootPath
        );

        ConfigurationSection currentRoot = current.getConfigurationSection(spec.rootPath);

        // A missing root is created so that entries can be added. A scalar root is kept, entries
        // are skipped, and the global settings are still saved.
        if (currentRoot == null) {
            if (current.isSet(spec.rootPath)) {
                plugin.getLogger().warning(
                        "[ConfigUpdater] Type mismatch in " + spec.fileName
                                + " at " + spec.rootPath + "; keeping the existing value.");
            } else {
                currentRoot = current.createSection(spec.rootPath);
            }
        }

        int addedDirectly = 0;

        if (currentRoot != null) {
            for (String entryId : defaultRoot.getKeys(false)) {
                // Any id already present, whatever its value, blocks the bundled entry.
                if (currentRoot.isSet(entryId)) continue;

                ConfigurationSection defaultEntry = defaultRoot.getConfigurationSection(entryId);

                if (defaultEntry != null) {
                    ConfigurationSection created = currentRoot.createSection(entryId);
                    copyComments(defaultRoot, currentRoot, entryId);
                    addedDirectly += copyWholeSection(defaultEntry, created);
                } else {
                    currentRoot.set(entryId, defaultRoot.get(entryId));
                    copyComments(defaultRoot, currentRoot, entryId);
                    addedDirectly++;
                }
            }
        }

        if (addedGlobalSettings > 0 || addedDirectly > 0) {
            yamlSafety.save(current, disk);
            plugin.getLogger().info(
                    "[ConfigUpdater] Updated " + spec.fileName
                            + ": added " + addedGlobalSettings
                            + " global settings and " + addedDirectly
                            + " new registry values.");
        }
    }

    /**
     * Same rule as mergeMissing, except the managed root path is skipped at whatever depth it
     * sits. The rarities special case does not apply here.
     */
    private int mergeMissingExceptManagedRoot(ConfigurationSection defaults,
                                              ConfigurationSection current,
                                              String currentPath,
                                              String fileName,
                                              String managedRootPath) {
        int added = 0;

        for (String key : defaults.getKeys(false)) {
            String fullPath = currentPath.isEmpty() ? key : currentPath + "." + key;

            // The root is matched by full dotted path, not by key name alone.
            if (fullPath.equals(managedRootPath)) continue;

            ConfigurationSection defaultChild = defaults.getConfigurationSection(key);

            if (defaultChild != null) {
                if (!current.isSet(key)) {
                    ConfigurationSection created = current.createSection(key);
                    copyComments(defaults, current, key);
                    added += copyWholeSection(defaultChild, created);
                    continue;
                }

                ConfigurationSection currentChild = current.getConfigurationSection(key);
                if (currentChild == null) {
                    plugin.getLogger().warning(
                            "[ConfigUpdater] Type mismatch in " + fileName
                                    + " at " + fullPath + "; keeping the existing value.");
                    continue;
                }

                copyComments(defaults, current, key);
                added += mergeMissingExceptManagedRoot(
                        defaultChild,
                        currentChild,
                        fullPath,
                        fileName,
                        managedRootPath
                );
                continue;
            }

            if (!current.isSet(key)) {
                current.set(key, defaults.get(key));
                copyComments(defaults, current, key);
                added++;
            }
        }

        return added;
    }

    /**
     * Returns null when the jar has no such resource. Comment parsing is on so that bundled
     * comments can be copied. Read and parse errors are rethrown as RuntimeException for the
     * caller's per-file catch.
     */
    private YamlConfiguration loadYamlFromJar(String rel) {
        try (InputStream in = plugin.getResource(rel)) {
            if (in == null) return null;

            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.options().parseComments(true);
                yaml.load(reader);
                return yaml;
            }
        } catch (InvalidConfigurationException e) {
            throw new RuntimeException("Invalid bundled YAML resource: " + rel, e);
        } catch (Exception e) {
            throw new RuntimeException("Could not read resource from jar: " + rel, e);
        }
    }

    /**
     * Copies every nested value and comment, and returns how many leaf values were copied.
     */
    private int copyWholeSection(ConfigurationSection from, ConfigurationSection to) {
        int added = 0;

        for (String key : from.getKeys(false)) {
            ConfigurationSection child = from.getConfigurationSection(key);

            if (child != null) {
                ConfigurationSection created = to.createSection(key);
                copyComments(from, to, key);
                added += copyWholeSection(child, created);
            } else {
                to.set(key, from.get(key));
                copyComments(from, to, key);
                added++;
            }
        }

        return added;
    }

    /**
     * Comments are copied only when the target has none, so comments written on disk are kept.
     */
    private void copyComments(ConfigurationSection from, ConfigurationSection to, String key) {
        if (to.getComments(key).isEmpty() && !from.getComments(key).isEmpty()) {
            to.setComments(key, from.getComments(key));
        }

        if (to.getInlineComments(key).isEmpty() && !from.getInlineComments(key).isEmpty()) {
            to.setInlineComments(key, from.getInlineComments(key));
        }
    }

    /**
     * fileName is the path relative to both the jar and the data folder; rootPath is the dotted
     * path of the section whose entries are added whole.
     */
    private static final class RegistrySpec {
        private final String fileName;
        private final String rootPath;

        private RegistrySpec(String fileName, String rootPath) {
            this.fileName = fileName;
            this.rootPath = rootPath;
        }
    }
}
