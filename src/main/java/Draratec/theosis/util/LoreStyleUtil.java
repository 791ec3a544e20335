/*
 * Regenerates the perk section of an item's lore from JSON stored in the item's persistent data.
 * The stored list of EffectSpec entries is parsed with Gson, and each entry is matched by id
 * against the effects registered with the plugin. Each matched effect supplies its own lore lines,
 * while an unmatched id gets a plain fallback line and a warning.
 */
package Draratec.theosis.util;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectSpec;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class LoreStyleUtil {
    /**
     * Captures the generic List<EffectSpec> type so Gson can build the list elements as
     * EffectSpec.
     */
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>() {}.getType();

    private LoreStyleUtil() {}

    /** Reconstruye la lore de PERKS a partir del PDC (no parsea la lore existente). */
    public static void rebuildPerkLoreFromPDC(ItemMeta meta) {
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        // Without stored effects the meta's lore is left untouched.
        if (json == null || json.isEmpty()) return; // nada que hacer

        List<EffectSpec> specs;
        try {
            // On a parse failure only a warning is logged, and the lore stays as it was.
            specs = JsonUtil.GSON.fromJson(json, LIST_TYPE);
        } catch (Exception e) {
            TheosisPlugin.inst().getLogger().warning("[Perks] JSON inválido: " + e.getMessage());
            return;
        }

        // Index de efectos registrados
        Map<String, CustomEffect> byId = new HashMap<>();
        for (CustomEffect ce : TheosisPlugin.inst().effects()) {
            byId.put(ce.id(), ce);
        }

        // Mantén tu encabezado si ya existe; si no, crea "• Perks"
        List<Component> lore = meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();

        // Existing lore is kept and effect lines are appended after it; the header is added only
        // when no line already mentions perks.
        if (!containsPerksHeader(lore)) {
            lore.add(Component.text("• Perks").color(NamedTextColor.GOLD));
        }

        // Lista efectos
        for (EffectSpec spec : specs) {
            CustomEffect ce = byId.get(spec.id);
            if (ce != null) {
                for (Component line : ce.buildLore(spec, Locale.getDefault())) {
                    // colorIfAbsent keeps any color the effect gave its line and fills in aqua
                    // only where none is set.
                    lore.add(line.colorIfAbsent(NamedTextColor.AQUA));
                }
            } else {
                // Fallback mínimo si no está registrado
                String pretty = spec.id.contains(":") ? spec.id.substring(spec.id.indexOf(':') + 1) : spec.id;
                pretty = pretty.replace('_', ' ');
                // For id "theosis:fire_aura" at level 2 this yields "• Fire aura Lv.2".
                lore.add(Component.text("• " + capitalize(pretty) + " Lv." + spec.level)
                        .color(NamedTextColor.AQUA));
                TheosisPlugin.inst().getLogger().warning("[Perks] Efecto no registrado: " + spec.id);
            }
        }

        meta.lore(lore);
    }

    private static boolean containsPerksHeader(List<Component> lore) {
        // Considera header existente si alguna línea contiene "Perks"
        for (Component c : lore) {
            // Matches case-insensitively on each component's toString form, not on a rendered view
            // of it.
            String plain = c.toString().toLowerCase(Locale.ROOT);
            if (plain.contains("perks")) return true;
        }
        return false;
    }

    private static String capitalize(String s) {
        if (s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
