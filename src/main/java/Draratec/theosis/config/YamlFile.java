package draratec.theosis.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import draratec.theosis.TheosisPlugin;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file of the data folder (relPath, e.g. "loot/enchants.yml"), with the copy bundled in the
 * jar as its defaults. load() reads it again in place; config() is never null after load(), even when
 * neither copy exists.
 */
public final class YamlFile {
    private final TheosisPlugin plugin;
    private final String relPath;
    private YamlConfiguration config = new YamlConfiguration();

    public YamlFile(TheosisPlugin plugin, String relPath) {
        this.plugin = plugin;
        this.relPath = relPath;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), relPath);
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            if (file.isFile()) loaded.load(file);
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not read " + relPath + ": " + ex.getMessage());
        }
        try (InputStream in = plugin.getResource(relPath)) {
            if (in != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not read the bundled " + relPath + ": " + ex.getMessage());
        }
        config = loaded;
    }

    public FileConfiguration config() {
        return config;
    }
}
