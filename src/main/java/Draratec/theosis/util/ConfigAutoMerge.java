package Draratec.theosis.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Mantiene rutas de config sincronizadas con el jar:
 * - Si el archivo NO existe en plugins/<plugin>/..., lo crea copiando el recurso del jar.
 * - Si ya existe, añade al archivo del servidor las llaves/secciones que falten
 *   (leyendo del recurso del jar) sin pisar las que ya tengas.
 */
public final class ConfigAutoMerge {

    private ConfigAutoMerge() {}

    /**
     * @param plugin   Tu JavaPlugin
     * @param filePath Ruta relativa dentro del jar y en plugins/<plugin>/,
     *                 p.ej. "config.yml"
     */
    public static void mergeFromJar(JavaPlugin plugin, String filePath) {
        // The data folder and any parent folders of filePath are created first, so both
        // saveResource and save can write nested paths such as "lang/en.yml".
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) dataFolder.mkdirs();

        File outFile = new File(dataFolder, filePath);
        File parent = outFile.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        // 1) Si no existe el archivo, lo creamos desde el JAR
        if (!outFile.exists()) {
            // saveResource guarda exactamente lo del recurso del jar (respeta subdirectorios)
            plugin.saveResource(filePath, false);
            // Returning here skips the merge because the fresh copy already holds every default
            // key.
            plugin.getLogger().info("[Theosis] Recurso creado: " + filePath);
            return;
        }

        // 2) Ya existe: aplicar "merge" de llaves faltantes
        YamlConfiguration current = YamlConfiguration.loadConfiguration(outFile);
        // Null when the jar has no such resource or it cannot be read; both cases are logged in
        // loadDefaults.
        YamlConfiguration defaults = loadDefaults(plugin, filePath);

        if (defaults == null) {
            // No hay recurso por defecto en el JAR o no se pudo leer → nada que mergear
            return;
        }

        boolean changed = copyMissingKeys(current, defaults);

        // The file is written only when a key was added, so an up-to-date file is never rewritten.
        if (changed) {
            try {
                current.save(outFile);
                plugin.getLogger().info("[Theosis] Auto-merge aplicado: " + filePath + " (keys nuevas añadidas).");
            } catch (IOException ex) {
                plugin.getLogger().warning("[Theosis] No pude guardar " + filePath + " tras merge: " + ex.getMessage());
            }
        }
    }

    private static YamlConfiguration loadDefaults(JavaPlugin plugin, String filePath) {
        try (InputStream in = plugin.getResource(filePath)) {
            if (in == null) {
                plugin.getLogger().warning("[Theosis] No existe el recurso en el jar: " + filePath);
                return null;
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(r);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[Theosis] Error leyendo defaults del jar (" + filePath + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns true if any section or value was added. getKeys(true) yields nested paths in dotted
     * form, e.g. "a" and "a.b". Leaf values are set only where the path is absent. A default
     * section path that holds a plain value in the current file is replaced by an empty section.
     */
    private static boolean copyMissingKeys(YamlConfiguration current, YamlConfiguration defaults) {
        boolean changed = false;
        // Recorre TODAS las keys del default; si falta una sección, la crea; si falta un valor, lo copia.
        Set<String> keys = defaults.getKeys(true);
        for (String key : keys) {
            if (defaults.isConfigurationSection(key)) {
                if (!current.isConfigurationSection(key)) {
                    // Creating sections explicitly keeps empty default sections, which have no
                    // leaf keys to bring them in.
                    current.createSection(key);
                    changed = true;
                }
            } else {
                if (!current.contains(key)) {
                    current.set(key, defaults.get(key));
                    changed = true;
                }
            }
        }
        return changed;
    }
}
