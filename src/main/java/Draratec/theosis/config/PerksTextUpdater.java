package draratec.theosis.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import draratec.theosis.TheosisPlugin;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Perk texts describe what the code does, so they follow the jar: every perks.* text in a
 * lang/<locale>.yml on disk that differs from the bundled file of that locale is replaced by the
 * bundled one. Other keys are left to ConfigUpdateService's merge.
 */
public final class PerksTextUpdater {
    private final TheosisPlugin plugin;
    private final SafeYamlWriter writer;

    public PerksTextUpdater(TheosisPlugin plugin, SafeYamlWriter writer) {
        this.plugin = plugin;
        this.writer = writer;
    }

    public void update() {
        File[] files = new File(plugin.getDataFolder(), "lang").listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            try (InputStream in = plugin.getResource("lang/" + file.getName())) {
                if (in == null) continue;
                YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                ConfigurationSection texts = bundled.getConfigurationSection("perks");
                if (texts == null) continue;
                YamlConfiguration current = writer.load(file);
                int changed = 0;
                for (String key : texts.getKeys(true)) {
                    if (texts.isConfigurationSection(key)) continue;
                    Object value = texts.get(key);
                    if (!value.equals(current.get("perks." + key))) {
                        current.set("perks." + key, value);
                        changed++;
                    }
                }
                if (changed > 0) {
                    writer.save(current, file);
                    plugin.getLogger().info("[ConfigUpdater] Updated " + changed + " perk texts in lang/" + file.getName());
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("[ConfigUpdater] Failed updating perk texts in lang/" + file.getName() + ": " + ex.getMessage());
            }
        }
    }
}
