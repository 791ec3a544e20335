/*
 * Loads per-rarity and per-purity drop weights from the config and picks a random constant in
 * proportion to them. reload must run before any roll: it fills both maps with every enum
 * constant, and the roll methods draw only from those maps.
 */
package Draratec.theosis;

import Draratec.theosis.model.Purity;
import Draratec.theosis.model.Rarity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.configuration.ConfigurationSection;

public class DropTables {
    public final EnumMap<Rarity, Integer> rarityWeights = new EnumMap<>(Rarity.class);
    public final EnumMap<Purity, Integer> purityWeights = new EnumMap<>(Purity.class);
    private final Random rng = new Random();


    public void reload(TheosisPlugin plugin){
        rarityWeights.clear();
        purityWeights.clear();
        ConfigurationSection rSec = plugin.getConfig().getConfigurationSection("drop_chances.rarities");
        ConfigurationSection pSec = plugin.getConfig().getConfigurationSection("drop_chances.purities");
        for (Rarity r: Rarity.values()){
            // A missing section or key gives weight 0, and negative values are clamped to 0.
            int w = rSec!=null? rSec.getInt(r.name(), 0):0; rarityWeights.put(r, Math.max(0,w));
        }
        for (Purity p: Purity.values()){
            int w = pSec!=null? pSec.getInt(p.name(), 0):0; purityWeights.put(p, Math.max(0,w));
        }
    }
    public Rarity rollRarity(){ return pickWeighted(rarityWeights); }
    public Purity rollPurity(){ return pickWeighted(purityWeights); }

    private <E extends Enum<E>> E pickWeighted(EnumMap<E,Integer> weights){
        int sum = weights.values().stream().mapToInt(Integer::intValue).sum();
        // When all weights are zero, the first constant in enum order is returned.
        if (sum<=0) return weights.keySet().iterator().next();
        // roll falls in 1..sum and entries are walked in enum order; with weights 70 and 30, rolls
        // 1–70 pick the first constant and 71–100 the second.
        int roll = rng.nextInt(sum)+1; int cum=0;
        for (Map.Entry<E,Integer> e: weights.entrySet()){ cum+=e.getValue(); if (roll<=cum) return e.getKey(); }
        return weights.keySet().iterator().next();
    }
}
