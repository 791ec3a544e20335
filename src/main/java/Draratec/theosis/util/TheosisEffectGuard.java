/*
 * Ownership is kept as byte markers in the entity's persistent data, under keys built from the
 * plugin namespace, the cleaned source id and, for potions, the effect key. Glow uses an owner
 * marker plus a saved pre-glow state per source. The glow helpers scan all of the plugin's keys,
 * so several sources can share one glow and only the last to release it restores the original
 * state.
 */
package draratec.theosis.util;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Records which Theosis source applied a potion effect or glow, so that only
 * owned effects are cleared again.
 */
public final class TheosisEffectGuard {
    private TheosisEffectGuard() {}

    public static void applyPotion(Plugin plugin, LivingEntity entity, PotionEffectType type,
                                   PotionEffect effect, String sourceId, boolean force) {
        // Null arguments make the call a no-op rather than an error; the same guard opens every
        // public method.
        if (plugin == null || entity == null || type == null || effect == null || sourceId == null) return;
        entity.addPotionEffect(effect, force);
        entity.getPersistentDataContainer().set(potionKey(plugin, type, sourceId), PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Clears the effect of the given type only if this source marked it as owned
     * and it does not exceed the expected amplifier and duration.
     */
    public static void clearPotionIfOwned(Plugin plugin, LivingEntity entity, PotionEffectType type,
                                          String sourceId, int maxExpectedAmplifier, int maxExpectedDurationTicks) {
        if (plugin == null || entity == null || type == null || sourceId == null) return;
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        NamespacedKey key = potionKey(plugin, type, sourceId);
        // Without this source's marker the effect is left alone, even if one of the same type is
        // active.
        if (!pdc.has(key, PersistentDataType.BYTE)) return;

        PotionEffect current = entity.getPotionEffect(type);
        // The marker is dropped before the checks below, so it is cleared even when the effect has
        // already run out or is left in place.
        pdc.remove(key);
        if (current == null) return;

        // An effect stronger or longer than this source applies is taken to come from elsewhere
        // and kept: with limits 1 and 200 ticks, amplifier 1 for 150 ticks is removed, but
        // amplifier 2 is not.
        boolean looksLikeTheosis = current.getAmplifier() <= maxExpectedAmplifier && current.getDuration() <= maxExpectedDurationTicks;
        if (looksLikeTheosis) entity.removePotionEffect(type);
    }

    /** Marks the entity as glowing for this source, remembering its glow state from before the first claim. */
    public static void enableGlow(Plugin plugin, Entity entity, String sourceId) {
        if (plugin == null || entity == null || sourceId == null) return;
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        NamespacedKey ownerKey = glowKey(plugin, sourceId);
        NamespacedKey previousKey = previousGlowKey(plugin, sourceId);

        // The previous state is saved only on this source's first claim, so repeated enables do
        // not record this source's own glow. If another source already made the entity glow, the
        // state saved by that source is copied.
        if (!pdc.has(ownerKey, PersistentDataType.BYTE)) {
            byte saved = entity.isGlowing() ? (byte) 1 : (byte) 0;
            if (hasAnyTheosisGlowOwner(plugin, entity)) saved = previousGlowOfOtherOwner(plugin, entity);
            pdc.set(previousKey, PersistentDataType.BYTE, saved);
        }
        pdc.set(ownerKey, PersistentDataType.BYTE, (byte) 1);
        entity.setGlowing(true);
    }

    public static void disableGlowIfOwned(Plugin plugin, Entity entity, String sourceId) {
        if (plugin == null || entity == null || sourceId == null) return;
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        NamespacedKey ownerKey = glowKey(plugin, sourceId);
        NamespacedKey previousKey = previousGlowKey(plugin, sourceId);
        if (!pdc.has(ownerKey, PersistentDataType.BYTE)) return;

        // Worked case: A enables glow on a non-glowing entity and saves 0; B enables and copies
        // A's 0; A disables and the entity stays glowing for B; B disables and glow is set back to
        // 0. A missing saved byte counts as not glowing.
        Byte previous = pdc.get(previousKey, PersistentDataType.BYTE);
        pdc.remove(ownerKey);
        pdc.remove(previousKey);
        if (hasAnyTheosisGlowOwner(plugin, entity)) {
            entity.setGlowing(true);
            return;
        }
        entity.setGlowing(previous != null && previous == 1);
    }

    private static boolean hasAnyTheosisGlowOwner(Plugin plugin, Entity entity) {
        String namespace = plugin.getName().toLowerCase();
        for (NamespacedKey key : entity.getPersistentDataContainer().getKeys()) {
            // Matches keys in this plugin's namespace with the owner prefix, whichever source they
            // belong to.
            if (!key.getNamespace().equalsIgnoreCase(namespace)) continue;
            if (!key.getKey().startsWith("owned_glow_")) continue;
            return true;
        }
        return false;
    }

    private static byte previousGlowOfOtherOwner(Plugin plugin, Entity entity) {
        String namespace = plugin.getName().toLowerCase();
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        for (NamespacedKey key : pdc.getKeys()) {
            if (!key.getNamespace().equalsIgnoreCase(namespace)) continue;
            // Returns the saved state of whichever other source's key the iteration reaches first,
            // or 0 if none holds a byte.
            if (!key.getKey().startsWith("previous_glow_")) continue;
            Byte value = pdc.get(key, PersistentDataType.BYTE);
            if (value != null) return value;
        }
        return 0;
    }

    private static NamespacedKey potionKey(Plugin plugin, PotionEffectType type, String sourceId) {
        return new NamespacedKey(plugin, "owned_potion_" + clean(sourceId) + "_" + clean(type.getKey().getKey()));
    }

    private static NamespacedKey glowKey(Plugin plugin, String sourceId) {
        return new NamespacedKey(plugin, "owned_glow_" + clean(sourceId));
    }

    private static NamespacedKey previousGlowKey(Plugin plugin, String sourceId) {
        return new NamespacedKey(plugin, "previous_glow_" + clean(sourceId));
    }

    private static String clean(String raw) {
        // Lowercases the text, strips a "theosis:" prefix and maps every character outside a-z,
        // 0-9 and underscore to an underscore: "Theosis:Holy-Aura" becomes "holy_aura".
        return raw == null ? "unknown" : raw.toLowerCase().replace("theosis:", "").replaceAll("[^a-z0-9_]", "_");
    }
}
