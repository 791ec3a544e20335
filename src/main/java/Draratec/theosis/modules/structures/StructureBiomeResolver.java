/*
 * Finds which biome a structure site is in and checks that biome against filters from config.
 * sample reads the biome through the bridge and turns it into a Sample whose key is null for
 * minecraft:custom or an unreadable biome, then tries the server's reflective key lookup to fill
 * that key in. matches tests a filter against a Sample: a namespaced filter by exact key, others
 * by vanilla name or tag, and last through alias groups built once in the constructor from
 * structures.biome_compatibility.
 */
package draratec.theosis.modules.structures;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.RegionAccessor;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;

public final class StructureBiomeResolver {
    /**
     * key is the registry key text, or null when the biome reports minecraft:custom or its key
     * cannot be read.
     */
    public record Sample(Biome biome, String key) {}

    private final BiomeSpoofBridge bridge;
    /**
     * Null when UnsafeValues has no getBiomeKey method of this signature; sample then returns its
     * first result unchanged.
     */
    private final Method legacyBiomeKey;
    private final CustomBiomeMappings mappings;

    public StructureBiomeResolver(BiomeSpoofBridge bridge, ConfigurationSection root) {
        this.bridge = bridge;
        Method key;
        try {
            key = UnsafeValues.class.getMethod("getBiomeKey", RegionAccessor.class, int.class, int.class, int.class);
        } catch (ReflectiveOperationException ignored) {
            key = null;
        }
        legacyBiomeKey = key;
        Map<String, List<String>> groups = new HashMap<>();
        ConfigurationSection providers = root.getConfigurationSection("structures.biome_compatibility");
        if (providers != null) {
            for (String provider : providers.getKeys(false)) {
                ConfigurationSection section = providers.getConfigurationSection(provider);
                if (section == null || !section.getBoolean("enabled", true)) continue;
                // Only list values become groups. A group name used by several enabled providers
                // gets their lists appended together, and a provider without an enabled flag
                // counts as enabled.
                for (String group : section.getKeys(false)) {
                    if (section.isList(group)) groups.computeIfAbsent(group, ignored -> new ArrayList<>()).addAll(section.getStringList(group));
                }
            }
        }
        mappings = new CustomBiomeMappings(groups);
    }

    public Sample sample(World world, int x, int y, int z) {
        Biome biome = bridge.biomeForLogic(world, x, y, z);
        Sample sample = fromBiome(biome);
        // Custom biomes report minecraft:custom through the API; when available,
        // fall back to the UnsafeValues key lookup to get the concrete registry key.
        if (sample.key() != null || legacyBiomeKey == null) return sample;
        try {
            Object key = legacyBiomeKey.invoke(Bukkit.getUnsafe(), world, x, y, z);
            if (!(key instanceof NamespacedKey id)) return sample;
            return new Sample(biome, id.toString());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return sample;
        }
    }

    public static Sample fromBiome(Biome biome) {
        try {
            // A biome that is not Keyed, or is null, throws here and yields a Sample with a null
            // key.
            String key = ((Keyed) biome).getKey().toString();
            return new Sample(biome, key.equals("minecraft:custom") ? null : key);
        } catch (RuntimeException ignored) {
            return new Sample(biome, null);
        }
    }

    public boolean matches(String filter, Sample sample, boolean allowGroups) {
        if (filter == null || sample == null) return false;
        String normalized = CustomBiomeMappings.normalize(filter);
        // A namespaced filter such as minecraft:plains must equal the sampled key exactly, so a
        // sample with a null key never matches it.
        if (normalized.contains(":")) return normalized.equals(sample.key());
        if (matchesVanilla(filter, sample.biome(), allowGroups)) return true;
        // The callback turns an alias into a vanilla Biome by name and reuses matchesVanilla; a
        // name that is not a vanilla biome counts as no match.
        return mappings.matches(sample.key(), alias -> {
            try {
                return matchesVanilla(filter, Biome.valueOf(alias), allowGroups);
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        });
    }

    private boolean matchesVanilla(String filter, Biome biome, boolean allowGroups) {
        if (biome == null) return false;
        // Without groups, the trimmed filter must equal the enum name ignoring case, so " plains "
        // matches PLAINS.
        return allowGroups ? BiomeTags.matches(filter, biome) : filter.trim().equalsIgnoreCase(biome.name());
    }
}
