/*
 * Builds gem ItemStacks from a GemType and a tier. The tier is clamped first, then a base material
 * is chosen from config, either from a single name or at random from a list or from all pottery
 * sherds. The gem id and tier are stored in the item's persistent data, and custom model data,
 * display name, lore and an optional hidden-enchant glint are applied from config and the
 * LangService. Lore comes from a translated template whose placeholders are filled from the gem's
 * tier section in the gems config. The sherd pool is scanned once in the constructor and reused by
 * every later material pick.
 */
package draratec.theosis.modules.gems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.modules.gems.api.GemType;
import draratec.theosis.util.CustomModelDataCompat;
import draratec.theosis.util.ItemModelCompat;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class GemItemFactory {

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;

    /**
     * Keys in the plugin's namespace under which createGem writes the gem id as a string and the
     * tier as an integer. Renaming them changes the keys written to new items, so items made
     * earlier would no longer carry matching tags.
     */
    private final NamespacedKey keyGemId;
    private final NamespacedKey keyGemTier;
    /**
     * Unmodifiable list of every sherd material found at construction, never empty. It is used
     * when a material list holds only the all-sherds token.
     */
    private final List<Material> allPotterySherds;

    public GemItemFactory(TheosisPlugin plugin, ConfigService config, LangService lang) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;
        this.keyGemId = new NamespacedKey(plugin, "theosis_gem_id");
        this.keyGemTier = new NamespacedKey(plugin, "theosis_gem_tier");
        this.allPotterySherds = discoverAllPotterySherds();
    }

    /**
     * Clamps tier into 1..maxTier, so tier 0 becomes 1 and tier 9 with maxTier 3 becomes 3. Every
     * later step (data key, model, name, lore) sees the clamped value, and if maxTier is below 1
     * the outer max still yields 1.
     */
    public ItemStack createGem(String locale, GemType gem, int tier) {
        tier = Math.max(1, Math.min(tier, gem.maxTier()));

        Material mat = resolveGemMaterial(gem);
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        // Without meta the bare material stack is returned, carrying no gem id or tier tags.
        if (meta == null) return it;

        meta.getPersistentDataContainer().set(keyGemId, PersistentDataType.STRING, gem.id());
        meta.getPersistentDataContainer().set(keyGemTier, PersistentDataType.INTEGER, tier);

        applyCosmeticModel(meta, gem, tier);
        meta.setDisplayName(gem.displayName(locale, tier, lang));

        List<String> lore = buildLore(locale, gem, tier);
        // An empty lore list leaves the item's lore unset rather than writing an empty one.
        if (!lore.isEmpty()) meta.setLore(lore);

        if (config.gems().getBoolean("gems.cosmetics.glint", true)) {
            // The enchantment exists only for the glint, and HIDE_ENCHANTS keeps it off the
            // tooltip. Any failure here is swallowed, so the gem is still returned, just without
            // glint.
            try {
                meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignored) {}
        }

        it.setItemMeta(meta);
        return it;
    }

    /**
     * Numeric model data comes from gems.registry.<id>.custom_model_data.tier_<n>, defaulting to
     * GemModelData.defaultId. A result of 0 or below, which includes the default for gems outside
     * GemModelData's list, is not written. The namespaced item model is applied only when both the
     * main and gems flags are true, and the gems flag defaults to false.
     */
    private void applyCosmeticModel(ItemMeta meta, GemType gem, int tier) {
        if (!config.gems().getBoolean("gems.cosmetics.custom_models.enabled", true)) return;

        String selector = GemModelData.itemModelId(gem.id(), tier);
        int fallback = GemModelData.defaultId(gem.id(), tier);
        int modelData = config.gems().getInt(
                "gems.registry." + gem.id() + ".custom_model_data.tier_" + tier,
                fallback
        );
        if (modelData > 0) meta.setCustomModelData(modelData);
        CustomModelDataCompat.applyString(meta, selector);
        if (config.main().getBoolean("resource_pack.prefer_namespaced_item_models", true)
                && config.gems().getBoolean("gems.cosmetics.custom_models.prefer_namespaced_item_models", false)) {
            ItemModelCompat.apply(meta, selector);
        }
    }

    /**
     * Takes the first source that yields a material: per-gem material, per-gem materials list,
     * default_material, default_materials list, then the GemType's own material. Invalid names
     * fall through to the next step. Because list picks are random, two gems of the same type can
     * get different materials.
     */
    private Material resolveGemMaterial(GemType gem) {
        String base = "gems.registry." + gem.id() + ".";

        // 1) per-gem single
        String single = config.gems().getString(base + "material", null);
        Material m = parseMaterial(single);
        if (m != null) return m;

        // 2) per-gem list
        List<String> list = config.gems().getStringList(base + "materials");
        Material pick = pickFromList(list);
        if (pick != null) return pick;

        // 3) default single
        String defSingle = config.gems().getString("gems.cosmetics.default_material", null);
        m = parseMaterial(defSingle);
        if (m != null) return m;

        // 4) default list (supports ALL_POTTERY_SHERDS)
        List<String> defList = config.gems().getStringList("gems.cosmetics.default_materials");
        pick = pickFromList(defList);
        if (pick != null) return pick;

        // 5) hard fallback
        return gem.material();
    }

    /**
     * Returns null for a null or empty list, or when no entry parses, so the caller falls through.
     * The all-sherds token counts only as the sole entry. In longer lists every entry goes through
     * parseMaterial and unknown names are dropped, so ["NOT_A_MATERIAL", "DIAMOND"] always picks
     * DIAMOND.
     */
    private Material pickFromList(List<String> list) {
        if (list == null || list.isEmpty()) return null;

        if (list.size() == 1 && isAllSherdsToken(list.get(0))) {
            return pickRandom(allPotterySherds, null);
        }

        List<Material> pool = new ArrayList<>();
        for (String s : list) {
            Material m = parseMaterial(s);
            if (m != null) pool.add(m);
        }
        return pickRandom(pool, null);
    }

    /**
     * Case- and whitespace-insensitive, so " all " and "*" both match.
     */
    private static boolean isAllSherdsToken(String s) {
        if (s == null) return false;
        String v = s.trim().toUpperCase(Locale.ROOT);
        return v.equals("ALL_POTTERY_SHERDS") || v.equals("ALL_POTTERY_SHARDS") || v.equals("*") || v.equals("ALL");
    }

    /**
     * Trims and upper-cases before the enum lookup, so " diamond " resolves to DIAMOND. Blank or
     * unknown names give null instead of throwing.
     */
    private static Material parseMaterial(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return Material.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Uniform pick from the pool; a null or empty pool returns the fallback, which every caller
     * here passes as null.
     */
    private static Material pickRandom(List<Material> pool, Material fallback) {
        if (pool == null || pool.isEmpty()) return fallback;
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /**
     * Matches enum constant names by suffix, accepting both the SHERD and SHARD spellings. The
     * BRICK entry keeps the pool non-empty, so the all-sherds token always yields a material.
     */
    private static List<Material> discoverAllPotterySherds() {
        List<Material> out = new ArrayList<>();
        for (Material m : Material.values()) {
            String n = m.name();
            if (n.endsWith("_POTTERY_SHERD") || n.endsWith("_POTTERY_SHARD")) {
                out.add(m);
            }
        }
        if (out.isEmpty()) out.add(Material.BRICK); // safety fallback
        return Collections.unmodifiableList(out);
    }

    /**
     * Tries gems.<id>.lore_tier_<n> first, then gems.<id>.lore. A null, blank or
     * "<missing:"-containing translation counts as absent, and if both keys are absent no lore is
     * produced.
     */
    private List<String> buildLore(String locale, GemType gem, int tier) {
        String raw = lang.tr(locale, "gems." + gem.id() + ".lore_tier_" + tier);
        if (raw == null || raw.isBlank() || raw.contains("<missing:")) {
            raw = lang.tr(locale, "gems." + gem.id() + ".lore");
        }
        if (raw == null || raw.isBlank() || raw.contains("<missing:")) return List.of();

        // Turns literal backslash-n sequences from the language text into real line breaks before
        // splitting.
        raw = raw.replace("\\n", "\n");
        raw = raw.replace("{tier}", String.valueOf(tier))
                .replace("{maxTier}", String.valueOf(gem.maxTier()))
                .replace("<tier>", String.valueOf(tier))
                .replace("<maxTier>", String.valueOf(gem.maxTier()));

        // Every key of gems.registry.<id>.tiers.<n> fills both {key} and <key>, with numbers
        // formatted by formatPlaceholderValue. {hearts} is the section's value halved, so value
        // 5.0 gives "2.5". Placeholders with no matching key stay in the text.
        ConfigurationSection sec = config.gems().getConfigurationSection(
                "gems.registry." + gem.id() + ".tiers." + tier
        );
        if (sec != null) {
            raw = raw.replace("{hearts}", formatHearts(sec.getDouble("value", 0.0)));
            for (String k : sec.getKeys(false)) {
                Object v = sec.get(k);
                if (v == null) continue;
                String text = formatPlaceholderValue(v);
                raw = raw.replace("{" + k + "}", text);
                raw = raw.replace("<" + k + ">", text);
            }
        }

        List<String> out = new ArrayList<>();
        // Each line is trimmed, blank lines are dropped and the rest are colour-translated by
        // LangService.color.
        for (String line : raw.split("\n")) {
            if (line == null) continue;
            String s = line.trim();
            if (!s.isEmpty()) out.add(LangService.color(s));
        }
        return out;
    }

    /**
     * Two health points make one heart: 7.0 gives "3.5" and 8.0 gives "4".
     */
    public static String formatHearts(double healthPoints) {
        return formatPlaceholderValue(healthPoints / 2.0D);
    }

    /**
     * Whole numbers (within 1e-9) print without decimals, so 4.0 gives "4". Other numbers are
     * rounded to two decimals, then trailing zeros and a bare point are stripped: 2.50 gives
     * "2.5", and 2.999 gives "3.00", then "3". The US locale keeps the decimal separator a dot.
     */
    private static String formatPlaceholderValue(Object value) {
        if (value instanceof Number n) {
            double d = n.doubleValue();
            if (Math.abs(d - Math.rint(d)) < 1.0E-9D) {
                return Long.toString(Math.round(d));
            }
            return String.format(java.util.Locale.US, "%.2f", d)
                    .replaceAll("0+$", "")
                    .replaceAll("\\.$", "");
        }
        return Objects.toString(value);
    }
}
