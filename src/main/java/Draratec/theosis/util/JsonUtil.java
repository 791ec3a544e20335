package Draratec.theosis.util;

import Draratec.theosis.effect.EffectSpec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.UUID;

/**
 * The shared Gson for the custom_effects JSON. LootGenerator reads GSON by reflection, so it stays a
 * public static field. EffectSpec is built through its constructor, so a spec stored without an
 * instanceId still gets one.
 */
public final class JsonUtil {
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(EffectSpec.class, (JsonDeserializer<EffectSpec>) (json, type, ctx) -> {
                JsonObject o = json.getAsJsonObject();
                Map<String, Object> params = ctx.deserialize(o.get("params"), new TypeToken<Map<String, Object>>(){}.getType());
                String id = text(o.get("id")), rarity = text(o.get("rarity")), instance = text(o.get("instanceId"));
                int level = o.has("level") && !o.get("level").isJsonNull() ? o.get("level").getAsInt() : 0;
                return new EffectSpec(id, level, params, rarity, instance == null ? null : UUID.fromString(instance));
            })
            .create();

    private JsonUtil() {}

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
