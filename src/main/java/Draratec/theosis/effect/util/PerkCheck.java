/*
 * Tells whether an item carries a given custom effect id. The effect list is stored as a JSON
 * string under the CUSTOM_EFFECTS key of the item's persistent data and is parsed on every call.
 */
package Draratec.theosis.effect.util;

import Draratec.theosis.DataKeys;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class PerkCheck {
    private PerkCheck(){}
    /**
     * Gson cannot get a generic element type from a plain class literal, so this TypeToken is what
     * lets the JSON array parse into a List of EffectSpec.
     */
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();

    public static boolean hasEffect(ItemStack it, String effectId) {
        if (it == null || !it.hasItemMeta()) return false;
        PersistentDataContainer pdc = it.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return false;
        try {
            // Malformed JSON or any other parse failure lands in the empty catch and gives false.
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            if (list == null || list.isEmpty()) return false;
            for (EffectSpec s : list) if (effectId.equals(s.id)) return true;
        } catch (Exception ignored) {}
        return false;
    }
}
