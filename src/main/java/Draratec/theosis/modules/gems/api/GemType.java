/*
 * Common contract for every gem kind: identity, material, tier cap and default weight, plus
 * config-driven weight and enabled flags.
 */
package draratec.theosis.modules.gems.api;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;

import org.bukkit.Material;

public interface GemType {
    String id();
    Material material();
    int maxTier();
    int defaultWeight();
    default String displayName(String locale, int tier, LangService lang) {
        String key="gems."+id()+".name_tier_"+tier;
        // When the language lookup reports a missing key, this falls back to a coloured label
        // built from the id and the tier.
        String s=lang.tr(locale,key); if(s.contains("<missing:")) s="&a"+id()+" &7(T"+tier+")";
        return LangService.color(s);
    }
    /**
     * A negative configured weight becomes 0.
     */
    default int weight(ConfigService config){return Math.max(0,config.gems().getInt("gems.registry."+id()+".weight",defaultWeight()));}
    default boolean enabled(ConfigService config){return config.gems().getBoolean("gems.registry."+id()+".enabled",true);}
}
