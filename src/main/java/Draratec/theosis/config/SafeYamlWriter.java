package draratec.theosis.config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import draratec.theosis.TheosisPlugin;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads and writes the plugin's YAML files keeping their comments. A save goes to a temporary file
 * first and then replaces the target, so an interrupted save never leaves half a file.
 */
public final class SafeYamlWriter {
    private final TheosisPlugin plugin;

    public SafeYamlWriter(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    /** The file's YAML, or an empty configuration when the file does not exist yet. */
    public YamlConfiguration load(File file) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().parseComments(true);
        if (file.isFile()) yaml.load(file);
        return yaml;
    }

    public void save(YamlConfiguration yaml, File file) throws Exception {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        File tmp = new File(dir, file.getName() + ".tmp");
        Files.writeString(tmp.toPath(), yaml.saveToString(), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
