package Draratec.theosis.tier;

import Draratec.theosis.TheosisPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Player and world progression tiers, cached in memory and saved to tiers.yml and worldtiers.yml.
 * Player tiers are also stored in the player's persistent data container.
 */
public class TierManager {
    private final TheosisPlugin plugin;
    private final File playersFile, worldsFile;
    private final YamlConfiguration playersYml, worldsYml;
    public final NamespacedKey PDC_PLAYER_TIER;
    private final Map<UUID,Integer> cachePlayers = new HashMap<>();
    private final Map<String,Integer> cacheWorlds = new HashMap<>();

    public TierManager(TheosisPlugin plugin) {
        this.plugin = plugin;
        playersFile = new File(plugin.getDataFolder(), "tiers.yml");
        worldsFile  = new File(plugin.getDataFolder(), "worldtiers.yml");
        playersYml = YamlConfiguration.loadConfiguration(playersFile);
        // World names are single keys here and may contain dots, so the path separator is one
        // that cannot occur in a world name.
        worldsYml  = new YamlConfiguration();
        worldsYml.options().pathSeparator('\u0000');
        try { worldsYml.load(worldsFile); }
        catch (java.io.FileNotFoundException ignored) { }
        catch (Exception ex) { plugin.getLogger().warning("Failed loading worldtiers.yml: " + ex.getMessage()); }
        PDC_PLAYER_TIER = new NamespacedKey(plugin, "player_tier");
        loadAll();
    }

    /**
     * Keys that are not valid UUIDs are skipped, and missing values default to 1. Loaded values
     * are not clamped.
     */
    public void loadAll(){
        cachePlayers.clear(); cacheWorlds.clear();
        for(String k: playersYml.getKeys(false)){ try{ cachePlayers.put(UUID.fromString(k), playersYml.getInt(k,1)); }catch(Exception ignored){} }
    for(String w: worldsYml.getKeys(false)) cacheWorlds.put(w, worldsYml.getInt(w,1));
    }
    /**
     * Both files are written on every change, and write errors are ignored.
     */
    public void saveAll(){ try{playersYml.save(playersFile); worldsYml.save(worldsFile);}catch(IOException ignored){}}

    /* ===== Player tiers ===== */
    public int getPlayerTier(Player p){
        // Lookup order is cache, then the player's PDC (clamped to 1–4 and copied to YAML). If
        // neither has a value, the tier starts at 1 in all three places.
        Integer cached = cachePlayers.get(p.getUniqueId());
        if(cached!=null) return cached;
        Integer t = p.getPersistentDataContainer().get(PDC_PLAYER_TIER, PersistentDataType.INTEGER);
        if(t!=null){ t = TierRules.clamp(t); cachePlayers.put(p.getUniqueId(), t); playersYml.set(p.getUniqueId().toString(), t); saveAll(); return t; }
        int init = 1; cachePlayers.put(p.getUniqueId(), init); playersYml.set(p.getUniqueId().toString(), init);
        p.getPersistentDataContainer().set(PDC_PLAYER_TIER, PersistentDataType.INTEGER, init);
        saveAll(); return init;
    }

    public void setPlayerTier(Player p,int tier,boolean announce){
        int clamped = TierRules.clamp(tier);
        // The previous tier comes from the cache, else the PDC, else 1. It is only used to pick
        // the up or down message.
        int prev = cachePlayers.getOrDefault(p.getUniqueId(),
            Optional.ofNullable(p.getPersistentDataContainer().get(PDC_PLAYER_TIER, PersistentDataType.INTEGER)).orElse(1));
        cachePlayers.put(p.getUniqueId(), clamped);
    playersYml.set(p.getUniqueId().toString(), clamped);
        p.getPersistentDataContainer().set(PDC_PLAYER_TIER, PersistentDataType.INTEGER, clamped);
        saveAll();
        // No message is sent when the tier is unchanged.
        if(!announce) return;
        if(clamped>prev) p.sendMessage(plugin.lang().prefix(p)+ plugin.lang().format(p,"tier.changed_up").replace("{tier}", String.valueOf(clamped)));
        else if(clamped<prev) p.sendMessage(plugin.lang().prefix(p)+ plugin.lang().format(p,"tier.changed_down").replace("{tier}", String.valueOf(clamped)));
    }

    /* ===== World tiers ===== */

public int getWorldTier(World w){
        // Worlds with no entry count as tier 1.
        return cacheWorlds.getOrDefault(w.getName(), 1);
    }

    /**
     * Clamped to 1–4, so 7 is stored as 4.
     */
    public void setWorldTier(World w,int tier){
    int clamped = TierRules.clamp(tier);
        cacheWorlds.put(w.getName(), clamped);
        worldsYml.set(w.getName(), clamped);
        saveAll();
    }

    /* ===== Effective tier (min world & player) ===== */

public int getEffectiveTier(Player p){ return Math.min(getPlayerTier(p), getWorldTier(p.getWorld())); }


    // Looks up getWorldTier reflectively, first with a World argument, then without
    private int worldTier(World w) {
        TierManager tm = plugin.tiers();
        // Returns 0 when there is no tier manager or neither signature can be invoked.
        if (tm == null) return 0;
        Class<?> c = tm.getClass();
        try {
            Method m = c.getMethod("getWorldTier", World.class);
            return (Integer) m.invoke(tm, w);
        } catch (Throwable ignored) {
            try {
                Method m = c.getMethod("getWorldTier");
                return (Integer) m.invoke(tm);
            } catch (Throwable ignored2) {
                return 0;
            }
        }
    }
}
