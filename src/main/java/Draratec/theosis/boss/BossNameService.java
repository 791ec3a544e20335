/*
 * Loads mobs.yml from the plugin data folder and turns rarities, elite kinds, boss ids and entity
 * types into display strings. Each lookup reads one key (rarity.X, elites.X.name, bosses.X.name,
 * entity_types.X). When the key is set, its & colour codes are translated. Otherwise the
 * enum-style name is title-cased. The constructor calls reload, so the configuration is loaded
 * before any lookup.
 */
package Draratec.theosis.boss;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.io.File;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

/** Devuelve nombres bonitos (con &) leídos desde mobs.yml en la carpeta del plugin */
public final class BossNameService {

    private final TheosisPlugin plugin;
    private YamlConfiguration cfg;
    private File file;

    public BossNameService(TheosisPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // The path is fixed on the first call and reused by every later reload.
        if (file == null) file = new File(plugin.getDataFolder(), "mobs.yml");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                // Copies the bundled default without overwriting an existing file. saveResource
                // throws IllegalArgumentException when the jar holds no such resource.
                plugin.saveResource("mobs.yml", false);
            } catch (IllegalArgumentException ex) {
                // Si no existe en el jar, crea uno vacío para evitar errores
                try { file.createNewFile(); } catch (Exception ignored) {}
            }
        }
        // An empty file loads as an empty configuration, so every lookup then returns the
        // prettified fallback.
        cfg = YamlConfiguration.loadConfiguration(file);
    }

    /* ---------------- API ---------------- */

    public String rarityDisplay(Rarity r) {
        String raw = cfg.getString("rarity." + r.name());
        if (raw == null || raw.isBlank()) return prettify(r.name());
        return color(raw);
    }

    public String eliteKindDisplay(EliteBossService.EliteKind k) {
        String raw = cfg.getString("elites." + k.name() + ".name");
        if (raw == null || raw.isBlank()) return prettify(k.name());
        return color(raw);
    }

    /** Fallback bonito si no hay override en mobs.yml */
    public String bossDisplay(String idOrKey) {
        // A null id yields an empty string instead of a lookup on "bosses.null".
        if (idOrKey == null) return "";
        String raw = cfg.getString("bosses." + idOrKey + ".name");
        if (raw == null || raw.isBlank()) return prettify(idOrKey);
        return color(raw);
    }

    public String entityTypeDisplay(EntityType t) {
        String raw = cfg.getString("entity_types." + t.name());
        if (raw == null || raw.isBlank()) return prettify(t.name());
        return color(raw);
    }
    /* ---------------- Helpers ---------------- */

    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /** Convierte un enum tipo ZOMBIE_VILLAGER a "Zombie Villager" */
    private String prettify(String enumName) {
        // Example: "ZOMBIE_VILLAGER" becomes "zombie" and "villager", then "Zombie Villager".
        // Empty parts from doubled underscores are skipped, and trim drops the trailing space.
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }
}
