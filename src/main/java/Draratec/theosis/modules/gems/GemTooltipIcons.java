/*
 * Builds the tooltip line for a socketed gem as Adventure components: a translatable icon in a
 * resource-pack font, followed by the gem name in green. When the client has no translation for
 * the key, the %s fallback shows a green bullet in the vanilla font instead. Gems with no icon key
 * get a plain legacy-text bullet line. Configured font ids are resolved here, with the vanilla
 * font and unparseable ids replaced by theosis:gems.
 */
package draratec.theosis.modules.gems;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class GemTooltipIcons {
    public static final String DEFAULT_FONT_ID = "theosis:gems";

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final Key VANILLA_FONT = Key.key("minecraft:default");
    private static final Key DEFAULT_FONT = Key.key(DEFAULT_FONT_ID);

    private GemTooltipIcons() {}

    public static Component socketLine(String gemId, int tier, String gemName) {
        return socketLine(gemId, tier, gemName, DEFAULT_FONT_ID);
    }

    public static Component socketLine(
            String gemId,
            int tier,
            String gemName,
            String configuredFontId
    ) {
        // The name is prefixed with &a and run through the local & translator, so & codes inside
        // gemName also take effect. A null name becomes empty.
        String coloredName = translateAlternateColorCodes("&a" + (gemName == null ? "" : gemName));
        Component name = LEGACY.deserialize(coloredName);
        String translationKey = translationKey(gemId, tier);
        if (translationKey == null) {
            return LEGACY.deserialize(translateAlternateColorCodes("&a\u2022 " + (gemName == null ? "" : gemName)));
        }

        // The bullet argument carries its own vanilla font, so the fallback renders normally
        // inside the icon font. The outer empty component sets the vanilla font for the space and
        // name that follow.
        Component icon = Component.translatable(translationKey)
                .fallback("%s")
                .arguments(Component.text("\u2022", NamedTextColor.GREEN).font(VANILLA_FONT))
                .font(resolveFont(configuredFontId))
                .color(NamedTextColor.WHITE);
        return Component.empty()
                .font(VANILLA_FONT)
                .append(icon)
                .append(Component.text(" "))
                .append(name);
    }

    /**
     * Returns null for unknown gem/tier pairs, or when the namespace-free path has characters
     * outside a-z, 0-9, dot, underscore and hyphen. Example: theosis:smoky_quartz at tier 2 gives
     * theosis.gem_icon.smoky_quartz.tier_2.
     */
    public static String translationKey(String gemId, int tier) {
        if (!GemModelData.isKnownGemTier(gemId, tier)) return null;
        String path = GemModelData.visualId(gemId);
        int separator = path.indexOf(':');
        if (separator >= 0) path = path.substring(separator + 1);
        if (!path.matches("[a-z0-9._-]+")) return null;
        return "theosis.gem_icon." + path + ".tier_" + tier;
    }

    public static String normalizeFontId(String configuredFontId) {
        return resolveFont(configuredFontId).asString();
    }

    /**
     * Rejects blank ids, ids Key.key cannot parse, and minecraft:default, which are exactly the
     * ids resolveFont replaces with the default font.
     */
    public static boolean isValidFontId(String configuredFontId) {
        if (configuredFontId == null || configuredFontId.isBlank()) return false;
        try {
            return !VANILLA_FONT.equals(Key.key(configuredFontId.trim()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Any id isValidFontId rejects maps to theosis:gems; any other id is used as parsed.
     */
    private static Key resolveFont(String configuredFontId) {
        if (configuredFontId == null || configuredFontId.isBlank()) return DEFAULT_FONT;
        try {
            Key configured = Key.key(configuredFontId.trim());
            return VANILLA_FONT.equals(configured) ? DEFAULT_FONT : configured;
        } catch (RuntimeException ignored) {
            return DEFAULT_FONT;
        }
    }

    /**
     * Replaces & followed by a listed colour, format or x code with the section sign plus the
     * lower-cased code. Other & pairs are left alone, and a trailing & stays because the loop
     * stops one character early.
     */
    private static String translateAlternateColorCodes(String input) {
        char[] characters = input.toCharArray();
        String valid = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
        for (int index = 0; index < characters.length - 1; index++) {
            if (characters[index] == '&' && valid.indexOf(characters[index + 1]) >= 0) {
                characters[index] = '\u00A7';
                characters[index + 1] = Character.toLowerCase(characters[index + 1]);
            }
        }
        return new String(characters);
    }
}
