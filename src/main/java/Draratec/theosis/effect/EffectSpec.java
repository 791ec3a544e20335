/*
 * Holds one effect entry read from an item: its id, level, free-form params, rarity and an
 * instance UUID that EffectManager uses to match entries across refreshes. The constructor fills a
 * null UUID with a random one.
 */
package Draratec.theosis.effect;

import java.util.Map;
import java.util.UUID;

public final class EffectSpec {
    public final String id;
    public final int level;
    public final Map<String, Object> params;
    public final String rarity;
    public final UUID instanceId;

    public EffectSpec(String id, int level, Map<String,Object> params, String rarity, UUID instanceId) {
        this.id = id; this.level = level; this.params = params; this.rarity = rarity;
        this.instanceId = instanceId == null ? UUID.randomUUID() : instanceId;
    }
}
