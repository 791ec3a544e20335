package draratec.theosis.modules.structures.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import draratec.theosis.TheosisPlugin;

import org.bukkit.Bukkit;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;

/**
 * Loads structure files stored on disk into Bukkit {@link Structure}s.
 */
public final class StructureDiskLoader {

    private final TheosisPlugin plugin;

    public StructureDiskLoader(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Load a structure from a file on disk; returns null if loading fails.
     */
    public Structure loadFromFile(File nbtFile) {
        // Any failure, such as a missing file or unreadable data, is logged with the file name and
        // returns null. The stream is closed in every case.
        try {
            StructureManager structureManager = Bukkit.getStructureManager();
            try (InputStream in = new FileInputStream(nbtFile)) {
                return structureManager.loadStructure(in);
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to load structure file: " + nbtFile.getName() + " -> " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }
}
