/*
 * Stores Theosis item data in each item's persistent data container and renders that data into
 * lore. Rarity, socket count, encoded perks and gem slots are written under plugin-namespaced
 * keys. Perks and gem slots are semicolon-joined strings, decoded through DecodedItemDataCache
 * instances and returned either as immutable snapshots or as mutable copies. rebuildLore is the
 * rendering path: it refreshes the rarity name, lets the rarity stats service strip its lore,
 * removes earlier perk and socket sections in any locale, appends fresh sections, writes the lore
 * with optional gem icon components, and finally has the stats service reapply its lore. The
 * setters must run before rebuildLore for their values to appear in the lore.
 */
package draratec.theosis.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.modules.gems.GemTooltipIcons;
import draratec.theosis.modules.gems.registry.GemRegistry;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.modules.perks.registry.PerkRegistry;
import draratec.theosis.util.AdventureLoreCompat;
import draratec.theosis.util.ItemDataAccess;
import draratec.theosis.util.PersistentDataNumbers;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class TheosisItemService {

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final LangService lang;

    private final RarityItemNameService rarityNames;


    /**
     * Every key is namespaced by the plugin, so renaming one of these strings means values already
     * stored on items under the old key are no longer read.
     */
    private final NamespacedKey keyGems;
    /**
     * The gem id and tier keys are read from gem items themselves through getGemId and getGemTier,
     * not from socketed gear.
     */
    private final NamespacedKey keyGemId;
    private final NamespacedKey keyGemTier;
    private final NamespacedKey keyRarity;
    private final NamespacedKey keyPerks;
    private final NamespacedKey keySockets;

    /**
     * Read and normalized once in the constructor, then passed to every gem icon line built by
     * rebuildLore.
     */
    private final String tooltipFontId;
    /**
     * The decoders are static and depend only on the raw string. They return immutable lists, so
     * callers that need to edit must copy first, as getPerks and getGemSlots do.
     */
    private final DecodedItemDataCache<List<PerkInstance>> decodedPerks = new DecodedItemDataCache<>(TheosisItemService::decodePerks);
    private final DecodedItemDataCache<List<String>> decodedGemSlots = new DecodedItemDataCache<>(TheosisItemService::decodeGemSlots);

    public TheosisItemService(TheosisPlugin plugin, ConfigService config, LangService lang) {
        this.plugin = plugin;
        this.config = config;
        this.lang = lang;

        this.rarityNames = new RarityItemNameService(plugin, config);

        // Keys
        this.keyRarity = new NamespacedKey(plugin, "theosis_rarity");
        this.keyPerks = new NamespacedKey(plugin, "theosis_perks");
        this.keySockets = new NamespacedKey(plugin, "theosis_sockets");

        // Gem keys
        this.keyGems = new NamespacedKey(plugin, "theosis_gems");
        this.keyGemId = new NamespacedKey(plugin, "theosis_gem_id");
        this.keyGemTier = new NamespacedKey(plugin, "theosis_gem_tier");
        this.tooltipFontId = GemTooltipIcons.normalizeFontId(
                config.gems().getString("gems.cosmetics.tooltip_icons.font", "theosis:gems")
        );
    }

    // ==========================================================
    // BASIC HELPERS
    // ==========================================================

    public boolean isValid(ItemStack item) {
        // Most setters and getters below call this first, so for null or AIR items the setters do
        // nothing and the getters return null, 0 or an empty list.
        return item != null && item.getType() != Material.AIR;
    }

    // ==========================================================
    // RARITY
    // ==========================================================

    public void setRarity(ItemStack item, Rarity rarity) {
        if (!isValid(item) || rarity == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Stored as the enum constant name. Rarity.fromString with a null default turns a missing
        // or unrecognised value back into null.
        meta.getPersistentDataContainer().set(keyRarity, PersistentDataType.STRING, rarity.name());
        item.setItemMeta(meta);
    }

    public Rarity getRarity(ItemStack item) {
        if (!isValid(item)) return null;
        return Rarity.fromString(ItemDataAccess.get(item, keyRarity, PersistentDataType.STRING), null);
    }

    /**
     * Reads the same key from a meta the caller already holds. A null meta gives null.
     */
    public Rarity getRarityFromMeta(ItemMeta meta) {
        if (meta == null) return null;
        String raw = meta.getPersistentDataContainer().get(keyRarity, PersistentDataType.STRING);
        return Rarity.fromString(raw, null);
    }

    // ==========================================================
    // SOCKETS
    // ==========================================================

    public void setSockets(ItemStack item, int sockets) {
        if (!isValid(item)) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Negative counts are stored as 0, so setSockets(item, -2) stores 0.
        meta.getPersistentDataContainer().set(keySockets, PersistentDataType.INTEGER, Math.max(0, sockets));
        item.setItemMeta(meta);
    }

    public int getSockets(ItemStack item) {
        if (!isValid(item)) return 0;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 0;
        Integer v = PersistentDataNumbers.getInteger(meta.getPersistentDataContainer(), keySockets);
        // Clamped again on read, so callers see 0 or more even for values written elsewhere. A
        // missing key also reads as 0.
        return v == null ? 0 : Math.max(0, v);
    }

    // ==========================================================
    // PERKS
    // ==========================================================

    public void setPerks(ItemStack item, List<PerkInstance> perks) {
        if (!isValid(item)) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // A null or empty list writes "", and perksSnapshot reads that back as no perks, so the
        // key stays on the item.
        String encoded = encodePerks(perks);
        meta.getPersistentDataContainer().set(keyPerks, PersistentDataType.STRING, encoded);
        item.setItemMeta(meta);
    }

    public List<PerkInstance> getPerks(ItemStack item) {
        // Returns a mutable copy, because the snapshot is the decoder's immutable list.
        return new ArrayList<>(getPerksSnapshot(item));
    }

    public List<PerkInstance> getPerksSnapshot(ItemStack item) {
        String raw = ItemDataAccess.get(item, keyPerks, PersistentDataType.STRING);
        return perksSnapshot(raw);
    }

    public List<PerkInstance> getPerksFromMeta(ItemMeta meta) {
        return meta == null ? List.of() : perksSnapshot(meta.getPersistentDataContainer().get(keyPerks, PersistentDataType.STRING));
    }

    /**
     * A blank string returns early, so the decoder never sees an empty value.
     */
    private List<PerkInstance> perksSnapshot(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        return decodedPerks.get(raw);
    }

    /**
     * Null entries are skipped. Two perks are written as "a;b", where each part is
     * PerkInstance.encode output, so an encoded perk must not contain ";" if decodePerks is to
     * split it back correctly.
     */
    private String encodePerks(List<PerkInstance> perks) {
        if (perks == null || perks.isEmpty()) return "";
        StringJoiner joiner = new StringJoiner(";");
        for (PerkInstance p : perks) {
            if (p == null) continue;
            joiner.add(p.encode());
        }
        return joiner.toString();
    }

    /**
     * Each part is trimmed, and parts that PerkInstance.decode rejects with null are dropped, so
     * one malformed entry loses only itself.
     */
    private static List<PerkInstance> decodePerks(String raw) {
        List<PerkInstance> out = new ArrayList<>();
        for (String part : raw.split(";")) {
            PerkInstance p = PerkInstance.decode(part.trim());
            if (p != null) out.add(p);
        }
        return List.copyOf(out);
    }

    /**
     * rarity must be non-null, because its name builds the config path for the color.
     */
    public void applyRandomDisplayName(ItemStack item, Rarity rarity) {
        if (!isValid(item)) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        ItemCategory primary = guessPrimaryCategory(item);
        FileConfiguration names = config.names();

        // Uses the category's name list first and falls back to UNIVERSAL. If both lists are
        // empty, the display name is left untouched.
        List<String> list = names.getStringList("item_names." + primary.name());
        if (list.isEmpty()) list = names.getStringList("item_names.UNIVERSAL");
        if (list.isEmpty()) return;

        String chosen = list.get(ThreadLocalRandom.current().nextInt(list.size()));

        // Apply rarity color prefix, after dropping any "&r" resets from the configured name
        String rarityColor = config.rarities().getString("rarities." + rarity.name() + ".color", "&7");
        // For example, color "&6" with a configured name "&rOld &rBlade" becomes "&6Old Blade"
        // before LangService.color is applied.
        String finalName = LangService.color(rarityColor + stripLeadingColors(chosen));

        meta.setDisplayName(finalName);
        item.setItemMeta(meta);
    }

    /**
     * Removes every "&r" in the string, not only the leading ones, so no reset can cancel the
     * rarity color partway through the name.
     */
    private String stripLeadingColors(String s) {
        if (s == null) return "";
        return s.replace("&r", "");
    }

    /**
     * Specific categories are checked before generic ones. An item resolving to {SWORD, WEAPON}
     * gets SWORD, {WEAPON, TOOL} gets WEAPON, and an empty set gets UNIVERSAL.
     */
    private ItemCategory guessPrimaryCategory(ItemStack item) {
        Set<ItemCategory> cats = ItemCategory.resolve(item);
        for (ItemCategory preferred : List.of(
                ItemCategory.SWORD, ItemCategory.AXE, ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.HOE,
                ItemCategory.BOW, ItemCategory.CROSSBOW, ItemCategory.TRIDENT, ItemCategory.POLEARM,
                ItemCategory.BOOTS, ItemCategory.LEGGINGS, ItemCategory.CHESTPLATE, ItemCategory.HELMET
        )) {
            if (cats.contains(preferred)) return preferred;
        }
        if (cats.contains(ItemCategory.WEAPON)) return ItemCategory.WEAPON;
        if (cats.contains(ItemCategory.TOOL)) return ItemCategory.TOOL;
        if (cats.contains(ItemCategory.ARMOR)) return ItemCategory.ARMOR;
        return ItemCategory.UNIVERSAL;
    }

    // ==========================================================
    // LORE REBUILD
    // ==========================================================

    public void rebuildLore(ItemStack item, String locale, PerkRegistry registry) {
        if (!isValid(item)) return;
        // The rarity name is refreshed before meta is read, so the meta fetched afterwards already
        // carries it.
        rarityNames.refresh(item);

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        // Without a registry only the sockets section is removed and rebuilt. Any perk section
        // already in the lore is left as it is.
        if (registry == null) {
            stripRenderedRarityStatLore(item);
            // Meta is read again because stripping changed the item, and the earlier meta predates
            // that change.
            meta = item.getItemMeta();
            if (meta == null) return;
            List<String> lore = meta.getLore() == null ? new ArrayList<>() : new ArrayList<>(meta.getLore());
            Map<Integer, Component> gemIconLines = new HashMap<>();
            String socketsHeader = lang.tr(locale, "lore.sockets_header");
            // Falls back to a fixed header when the translation is null, so the section still gets
            // a header line.
            if (socketsHeader == null) socketsHeader = LangService.color("&7Sockets");
            // Removal matches the header as it appears in every loaded translation as well as the
            // active one, so lore rendered in another locale is replaced rather than duplicated.
            removeLocalizedLoreSections(lore, "lore.sockets_header", socketsHeader, TheosisItemService::findSocketsSectionEnd);

            int sockets = getSockets(item);
            if (sockets > 0) {
                appendSectionSeparator(lore);
                lore.add(socketsHeader);
                // getGemSlots returns a mutable copy, which the padding needs. With 3 sockets and
                // stored "ruby@2", the list becomes ["ruby@2", "empty", "empty"]. Extra stored
                // slots beyond the socket count are cut off.
                List<String> gemSlots = getGemSlots(item);
                while (gemSlots.size() < sockets) gemSlots.add("empty");
                if (gemSlots.size() > sockets) gemSlots = gemSlots.subList(0, sockets);

                for (int i = 0; i < sockets; i++) {
                    String entry = gemSlots.get(i);
                    if (entry == null || entry.isBlank() || entry.equalsIgnoreCase("empty")) {
                        lore.add(lang.tr(locale, "lore.socket_empty"));
                    } else {
                        String gemId = entry;
                        int tier = 1;
                        // "ruby@3" gives ruby at tier 3. "ruby@x" gives ruby at tier 1 because
                        // parsing fails. "ruby@" and "@3" are not split and keep tier 1 with the
                        // whole entry as the id.
                        int idx = entry.lastIndexOf('@');
                        if (idx > 0 && idx < entry.length() - 1) {
                            gemId = entry.substring(0, idx);
                            try { tier = Integer.parseInt(entry.substring(idx + 1)); } catch (Exception ignored) {}
                        }
                        String nameKey = "gems." + gemId + ".name_tier_" + tier;
                        String gemName = lang.tr(locale, nameKey);

                        // A null result, or one containing the "<missing:" marker, is treated as
                        // an untranslated name and replaced with the id and tier.
                        if (gemName == null || gemName.contains("<missing:")) {
                            gemName = "&a" + gemId + " &7(T" + tier + ")";
                        }
                        // The index is taken before the add, so it points at this gem's line,
                        // which setLoreWithGemIcons later swaps for the icon component.
                        int lineIndex = lore.size();
                        lore.add(LangService.color("&a• " + gemName));
                        if (tooltipIconsEnabled()) {
                            gemIconLines.put(lineIndex, GemTooltipIcons.socketLine(gemId, tier, gemName, tooltipFontId));
                        }
                    }
                }
            }

            setLoreWithGemIcons(meta, lore, gemIconLines);
            item.setItemMeta(meta);
            reapplyRarityStats(item);
            return;
        }
        // With a registry, both the perks and the sockets sections are removed and rebuilt.
        stripRenderedRarityStatLore(item);
        meta = item.getItemMeta();
        if (meta == null) return;
        List<String> lore = meta.getLore() == null ? new ArrayList<>() : new ArrayList<>(meta.getLore());
        Map<Integer, Component> gemIconLines = new HashMap<>();

        String perkHeader = lang.tr(locale, "lore.perk_header");

        String socketsHeader = lang.tr(locale, "lore.sockets_header");

        // Perk sections end at the first blank line, while socket sections end after their last
        // bullet line. Each section therefore gets its own end finder.
        removeLocalizedLoreSections(lore, "lore.perk_header", perkHeader, TheosisItemService::findPerksSectionEnd);
        removeLocalizedLoreSections(lore, "lore.sockets_header", socketsHeader, TheosisItemService::findSocketsSectionEnd);


        // ---------------- PERKS ----------------
        List<PerkInstance> perks = getPerks(item);
        if (!perks.isEmpty()) {
            appendSectionSeparator(lore);
            lore.add(perkHeader);

            for (PerkInstance p : perks) {
                // Ids that are not in the registry still produce a red placeholder line, so the
                // perk stays visible in the lore.
                PerkType type = registry.get(p.perkId());
                if (type != null) {
                    // Literal "\n" escapes from the perk's text become real line breaks before the
                    // split below.
                    String perkLore = type.buildLoreLine(locale, p.level(), lang, item, this)
                            .replace("\\n", "\n");

                    if (perkLore.contains("\n") || perkLore.contains("\r")) {
                        // Splits on any line break with \R and drops blank pieces. A blank line
                        // inside the section would make findPerksSectionEnd stop early on the next
                        // rebuild and leave stale lines behind.
                        for (String line : perkLore.split("\\R")) {
                            if (!line.isBlank()) lore.add(line);
                        }
                    } else {
                        lore.add(perkLore);
                    }
                } else {
                    lore.add(LangService.color("&cUnknown Perk: " + p.perkId() + " Lv." + p.level()));
                }
            }
        }

        // ---------------- SOCKETS ----------------
        int sockets = getSockets(item);
        if (sockets > 0) {
            appendSectionSeparator(lore);
            lore.add(socketsHeader);

            // Same padding, trimming and tier parsing as the registry-less branch above, for
            // example 2 sockets with no stored slots become two empty-socket lines.
            List<String> gemSlots = getGemSlots(item);
            while (gemSlots.size() < sockets) gemSlots.add("empty");
            if (gemSlots.size() > sockets) gemSlots = gemSlots.subList(0, sockets);

            for (int i = 0; i < sockets; i++) {
                String entry = gemSlots.get(i);
                if (entry == null || entry.isBlank() || entry.equalsIgnoreCase("empty")) {
                    lore.add(lang.tr(locale, "lore.socket_empty"));
                } else {
                    String gemId = entry;
                    int tier = 1;

                    int idx = entry.lastIndexOf('@');
                    if (idx > 0 && idx < entry.length() - 1) {
                        gemId = entry.substring(0, idx);
                        try { tier = Integer.parseInt(entry.substring(idx + 1)); } catch (Exception ignored) {}
                    }

                    String nameKey = "gems." + gemId + ".name_tier_" + tier;
                    String gemName = lang.tr(locale, nameKey);

                    if (gemName == null || gemName.contains("<missing:")) {
                        gemName = "&a" + gemId + " &7(T" + tier + ")";
                    }

                    int lineIndex = lore.size();
                    lore.add(LangService.color("&a• " + gemName));
                    if (tooltipIconsEnabled()) {
                        gemIconLines.put(lineIndex, GemTooltipIcons.socketLine(gemId, tier, gemName, tooltipFontId));
                    }
                }
            }
        }

        // Meta is read again after buildLoreLine has received the item itself, so the meta written
        // back starts from the item's current state and only its lore is replaced.
        meta = item.getItemMeta();
        if (meta == null) return;
        setLoreWithGemIcons(meta, lore, gemIconLines);
        item.setItemMeta(meta);
        // Runs last, so the rarity stats lore is rendered after the rebuilt sections.
        reapplyRarityStats(item);
    }

    private void reapplyRarityStats(ItemStack item) {
        // The service may be null, and any Throwable is swallowed so the lore rebuild still
        // completes.
        try {
            if (plugin.rarityStatsService() != null) plugin.rarityStatsService().reapplyStored(item);
        } catch (Throwable ignored) {
        }
    }

    private void stripRenderedRarityStatLore(ItemStack item) {
        try {
            // Same guard as reapplyRarityStats. If stripping fails, the rebuild continues with
            // whatever lore is present.
            if (plugin.rarityStatsService() != null) plugin.rarityStatsService().stripRenderedStatLore(item);
        } catch (Throwable ignored) {
        }
    }

    private boolean tooltipIconsEnabled() {
        return config.gems().getBoolean("gems.cosmetics.tooltip_icons.enabled", true);
    }

    /**
     * The lore is set as legacy strings first. Icon components then overwrite only the recorded
     * indices.
     */
    private static void setLoreWithGemIcons(ItemMeta meta, List<String> lore, Map<Integer, Component> gemIconLines) {
        meta.setLore(lore);
        if (gemIconLines == null || gemIconLines.isEmpty()) return;
        try {
            List<Component> components = AdventureLoreCompat.getLore(meta);
            // A size mismatch means the recorded indices may not match the lines, so icons are
            // skipped and the legacy lore stands.
            if (components == null || components.size() != lore.size()) return;

            for (Map.Entry<Integer, Component> entry : gemIconLines.entrySet()) {
                int index = entry.getKey();
                if (index < 0 || index >= components.size() || entry.getValue() == null) continue;
                components.set(index, entry.getValue());
            }
            AdventureLoreCompat.setLore(meta, components);
        } catch (Throwable ex) {
            // Gem icons are a cosmetic layer only. The legacy-colored lore is already valid behavior.
        }
    }

    private void removeLocalizedLoreSections(List<String> lore,
                                             String translationPath,
                                             String activeHeader,
                                             LoreSectionEndFinder endFinder) {
        // The LinkedHashSet removes duplicate headers across locales. A blank active header is not
        // added.
        Set<String> headers = new LinkedHashSet<>(lang.allTranslations(translationPath));
        if (activeHeader != null && !activeHeader.isBlank()) headers.add(activeHeader);
        LocalizedLoreSections.removeAll(lore, headers, endFinder::find);
    }

    /**
     * from is clamped to 0, and the scan stops at the first blank line or at the end. For lore
     * [header, perkA, perkB, "", x] with from 1, the result is 3.
     */
    private static int findPerksSectionEnd(List<String> lore, int from) {
        int i = Math.max(0, from);
        while (i < lore.size() && !isBlankLoreLine(lore.get(i))) i++;
        return i;
    }

    private static void appendSectionSeparator(List<String> lore) {
        // Adds at most one blank separator between sections and none at the top of an empty lore.
        if (!lore.isEmpty() && !isBlankLoreLine(lore.get(lore.size() - 1))) lore.add("");
    }

    private static boolean isBlankLoreLine(String line) {
        // A line made only of color codes counts as blank, both for the separator and for the perk
        // section end.
        String plain = ChatColor.stripColor(line == null ? "" : line);
        return plain == null || plain.isBlank();
    }

    /**
     * Skips consecutive lines whose color-stripped, trimmed text starts with a bullet or a dash.
     * For ["• Ruby", "- Empty", "Other"] with from 0, the result is 2. Null or empty lore returns
     * from unchanged.
     */
    private static int findSocketsSectionEnd(List<String> lore, int from) {
        if (lore == null || lore.isEmpty()) return from;
        int i = Math.max(0, from);
        while (i < lore.size()) {
            String line = lore.get(i);
            String plain = ChatColor.stripColor(line == null ? "" : line).trim();
            if (!plain.isBlank()
                    && (plain.startsWith("•")
                    || plain.startsWith("◦")
                    || plain.startsWith("∙")
                    || plain.startsWith("˙")
                    || plain.startsWith("-"))) {
                i++;
                continue;
            }
            break;
        }
        return i;
    }

    // ==========================================================
    // ACCESSORS
    // ==========================================================

    public TheosisPlugin plugin() {
        return plugin;
    }

    public ConfigService config() {
        return config;
    }

    /**
     * Reads the rarity definitions from the rarities config.
     */
    public List<RarityDef> loadRarityDefs() {
        // Builds one definition per Rarity constant in declaration order, with defaults for
        // missing keys. Perk, socket and level bonus counts are clamped to at least 0.
        List<RarityDef> list = new ArrayList<>();

        FileConfiguration r = config.rarities();

        for (Rarity rarity : Rarity.values()) {
            String p = "rarities." + rarity.name() + ".";

            list.add(new RarityDef(
                    rarity,
                    r.getString(p + "color", "&7"),
                    r.getInt(p + "weight", 1),
                    Math.max(0, r.getInt(p + "min_perks", 0)),
                    Math.max(0, r.getInt(p + "max_perks", 0)),
                    Math.max(0, r.getInt(p + "socket_min", 0)),
                    Math.max(0, r.getInt(p + "socket_max", 0)),
                    Math.max(0, r.getInt(p + "level_bonus", 0))
            ));
        }

        return list;
    }

    public List<String> getGemSlots(ItemStack item) {
        // Returns a mutable copy, which rebuildLore relies on when it pads the slots with "empty".
        return new ArrayList<>(getGemSlotsSnapshot(item));
    }

    public List<String> getGemSlotsSnapshot(ItemStack item) {
        String raw = ItemDataAccess.get(item, keyGems, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) return List.of();
        return decodedGemSlots.get(raw);
    }

    private static List<String> decodeGemSlots(String raw) {
        List<String> out = new ArrayList<>();
        // Blank parts are kept and later render as empty sockets. Java's split drops trailing
        // empty strings, so "ruby@2;;" decodes to one slot and is padded later.
        for (String part : raw.split(";")) out.add(part.trim());
        return List.copyOf(out);
    }

    public void setGemSlots(ItemStack item, List<String> slots) {
        if (!isValid(item)) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        StringJoiner j = new StringJoiner(";");
        if (slots != null) {
            // Null slots are written as "empty". A null list stores "", which getGemSlotsSnapshot
            // reads back as no slots.
            for (String s : slots) j.add(s == null ? "empty" : s);
        }

        meta.getPersistentDataContainer().set(keyGems, PersistentDataType.STRING, j.toString());
        item.setItemMeta(meta);
    }

    public String getGemId(ItemStack gemItem) {
        if (!isValid(gemItem)) return null;
        ItemMeta meta = gemItem.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(keyGemId, PersistentDataType.STRING);
    }

    public int getGemTier(ItemStack gemItem) {
        if (!isValid(gemItem)) return 0;
        ItemMeta meta = gemItem.getItemMeta();
        if (meta == null) return 0;
        Integer t = PersistentDataNumbers.getInteger(meta.getPersistentDataContainer(), keyGemTier);
        // A missing key gives 0, and any stored value below 1 becomes 1. For example, 0 reads as 1
        // and 3 reads as 3.
        return t == null ? 0 : Math.max(1, t);
    }

    @FunctionalInterface
    private interface LoreSectionEndFinder {
        /**
         * Given the lore and a start index, returns the index where that section ends.
         */
        int find(List<String> lore, int from);
    }
    /**
     * Takes a gem registry but leaves the item unchanged. The three-argument rebuildLore is the
     * one that renders lore.
     */
    public void rebuildLore(ItemStack item, String locale, PerkRegistry perkRegistry, GemRegistry gemRegistry) {
        // Intentionally a no-op.
    }


}
