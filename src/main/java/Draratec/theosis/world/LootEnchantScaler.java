/*
 * Rescales enchantment levels on freshly generated container loot to a band set by the dimension:
 * 1–3 in the Overworld and any other environment, 4–6 in the Nether, and 7–10 in the End. onLoot
 * strips and re-adds every enchantment on books and enchanted items, sending non-curse levels
 * through remapLevel. remapLevel blends a position-preserving mapping with a weighted random pick
 * from weightedLevelInRange. colorizeItem then infers a rarity from the item's highest level,
 * using bands read from the config through loadRanges, and applies matching legacy and Adventure
 * colors to the name and lore.
 */
package Draratec.theosis.world;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class LootEnchantScaler implements Listener {
    private final TheosisPlugin plugin;

    public LootEnchantScaler(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    // Normal/Nether/End
    private static int[] rangeFor(World.Environment env) {
        // Returns {min, max}, both inclusive. Environments other than the Nether and the End,
        // including custom ones, get the Overworld band.
        return switch (env) {
            case NETHER -> new int[] { 4, 6 };
            case THE_END -> new int[] { 7, 10 };
            default -> new int[] { 1, 3 };
        };
    }

    /**
     * Runs at HIGHEST priority so it rewrites the loot list after lower-priority listeners have
     * changed it. Events that are already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLoot(LootGenerateEvent e) {
        Location loc = e.getLootContext().getLocation();
        // Loot with no location has no dimension to scale against, so it is left as generated.
        if (loc == null)
            return;

        var env = loc.getWorld().getEnvironment();
        int[] rr = rangeFor(env);
        int min = rr[0], max = rr[1];

        List<ItemStack> loot = e.getLoot();
        for (int i = 0; i < loot.size(); i++) {
            ItemStack it = loot.get(i);
            if (it == null)
                continue;

            // === Libros ===
            if (it.getItemMeta() instanceof EnchantmentStorageMeta book) {
                // The stored enchants are copied first so removal does not iterate the map being
                // changed. All of them are removed before any are re-added, so the new levels
                // replace the old ones.
                Map<Enchantment, Integer> stored = new HashMap<>(book.getStoredEnchants());

                // limpiar
                for (var entry : stored.entrySet()) {
                    book.removeStoredEnchant(entry.getKey());
                }

                // re-añadir respetando curses
                for (var entry : stored.entrySet()) {
                    Enchantment ench = entry.getKey();
                    int orig = entry.getValue();

                    // 🔸 Las curses nunca se escalan: se conservan tal cual
                    if (ench.isCursed()) {
                        // The third argument lifts the vanilla level cap, which lets a level such
                        // as 10 be stored on an enchantment whose normal maximum is lower.
                        book.addStoredEnchant(ench, orig, true); // ignora el límite de nivel
                        continue;
                    }

                    int lvl = remapLevel(ench, orig, min, max);
                    book.addStoredEnchant(ench, lvl, true);
                }
                it.setItemMeta(book);

                // Books are colored even when they had no stored enchants; with a highest level of
                // 0 they fall back to COMMON.
                colorizeItem(it);

                // === Ítems normales con enchants ===
            } else {
                ItemMeta meta = it.getItemMeta();
                if (meta == null)
                    continue;

                Map<Enchantment, Integer> ench = meta.getEnchants();
                // Items with no enchantments are skipped entirely, so they are neither rescaled
                // nor colored.
                if (ench.isEmpty())
                    continue;

                for (var entry : new HashMap<>(ench).entrySet()) {
                    meta.removeEnchant(entry.getKey());
                }

                for (var entry : ench.entrySet()) {
                    Enchantment enchKey = entry.getKey();
                    int orig = entry.getValue();

                    // 🔸 Igual que arriba: curses no se escalan
                    if (enchKey.isCursed()) {
                        meta.addEnchant(enchKey, orig, true);
                        continue;
                    }

                    int lvl = remapLevel(enchKey, orig, min, max);
                    meta.addEnchant(enchKey, lvl, true);
                }
                it.setItemMeta(meta);

                colorizeItem(it);
            }
        }
    }

    // ======= Rarity coloring helpers =======

    private static final class Range {
        /**
         * Defines an inclusive band of enchantment levels for one rarity tier.
         */
        final int min, max;

        Range(int min, int max) {
            this.min = min;
            this.max = max;
        }

        boolean contains(int v) {
            return v >= min && v <= max;
        }
    }

    private void colorizeItem(ItemStack it) {
        Rarity r = inferRarity(it);
        applyRarityStyle(it, r);
    }

    private Rarity inferRarity(ItemStack it) {
        int highest = highestEnchantLevel(it);
        var ranges = loadRanges();
        // Tiers are tested from highest to lowest, so overlapping bands resolve upward. With the
        // default bands, a top level of 4 sits in both UNCOMMON (2–4) and RARE (4–6) and becomes
        // RARE. A level outside every band, such as 0, falls back to COMMON.
        for (Rarity r : new Rarity[] { Rarity.MYTHIC, Rarity.EPIC, Rarity.RARE, Rarity.UNCOMMON, Rarity.COMMON }) {
            Range rg = ranges.get(r);
            if (rg != null && rg.contains(highest))
                return r;
        }
        return Rarity.COMMON;
    }

    private Map<Rarity, Range> loadRanges() {
        EnumMap<Rarity, Range> map = new EnumMap<>(Rarity.class);
        // The bands are re-read for every item, so config edits apply to the next loot without a
        // reload.
        ConfigurationSection root = plugin.getConfig().getConfigurationSection("enchantments_by_rarity");
        if (root == null) {
            // These defaults apply only when the whole section is absent. If the section exists,
            // any tier without its own subsection gets no band and can never be matched.
            map.put(Rarity.COMMON, new Range(1, 3));
            map.put(Rarity.UNCOMMON, new Range(2, 4));
            map.put(Rarity.RARE, new Range(4, 6));
            map.put(Rarity.EPIC, new Range(6, 8));
            map.put(Rarity.MYTHIC, new Range(9, 10));
            return map;
        }
        for (Rarity r : Rarity.values()) {
            ConfigurationSection sec = root.getConfigurationSection(r.name());
            if (sec != null) {
                int min = sec.getInt("min", 1);
                // A missing max defaults to min, which makes a single-level band.
                int max = sec.getInt("max", min);
                map.put(r, new Range(min, max));
            }
        }
        return map;
    }

    private int highestEnchantLevel(ItemStack it) {
        if (it == null)
            return 0;
        ItemMeta meta = it.getItemMeta();

        int best = 0;
        if (meta instanceof EnchantmentStorageMeta book) {
            // Curse levels count here too, because every stored or applied enchant is scanned.
            for (Integer lvl : book.getStoredEnchants().values()) {
                if (lvl != null && lvl > best)
                    best = lvl;
            }
            return best;
        }
        for (Integer lvl : it.getEnchantments().values()) {
            if (lvl != null && lvl > best)
                best = lvl;
        }
        return best;
    }

    private void applyRarityStyle(ItemStack it, Rarity r) {
        if (it == null || r == null)
            return;
        ItemMeta meta = it.getItemMeta();
        if (meta == null)
            return;

        // Código legacy (lore/nombre “§X”) + color Adventure (cliente moderno)
        String legacyColor = colorCode(r);
        NamedTextColor advColor = adventureColor(r);

        // --- Display name ---
        if (meta.hasDisplayName()) {
            String name = meta.getDisplayName();
            // A name that already starts with a section-sign code is left alone, so an existing
            // color is not overridden.
            if (name != null && !name.isEmpty() && !startsWithColor(name)) {
                meta.setDisplayName(legacyColor + name);
            }
        } else {
            // Si no hay nombre personalizado, pone nombre de ítem con color de rareza
            try {
                String key = it.getType().getTranslationKey();
                // With no custom name, the item's translatable type name is set as an Adventure
                // component in the rarity color. Any failure here is swallowed and the item stays
                // unnamed.
                meta.displayName(Component.translatable(key).color(advColor));
            } catch (Throwable ignored) {
            }
        }

        // --- Lore ---
        if (meta.hasLore()) {
            List<String> lore = meta.getLore();
            if (lore != null) {
                for (int i = 0; i < lore.size(); i++) {
                    String line = lore.get(i);
                    if (line != null && !startsWithColor(line)) {
                        // Each uncolored lore line gets the same legacy prefix. The list is then
                        // passed back through setLore, and the meta through setItemMeta.
                        lore.set(i, legacyColor + line);
                    }
                }
                meta.setLore(lore);
            }
        }

        it.setItemMeta(meta);
    }

    private String colorCode(Rarity r) {
        return switch (r) {
            case COMMON -> ChatColor.GRAY.toString();
            case UNCOMMON -> ChatColor.GREEN.toString();
            case RARE -> ChatColor.AQUA.toString();
            case EPIC -> ChatColor.DARK_PURPLE.toString();
            case MYTHIC -> ChatColor.GOLD.toString();
        };
    }

    private NamedTextColor adventureColor(Rarity r) {
        return switch (r) {
            case COMMON -> NamedTextColor.GRAY;
            case UNCOMMON -> NamedTextColor.GREEN;
            case RARE -> NamedTextColor.AQUA;
            case EPIC -> NamedTextColor.DARK_PURPLE;
            case MYTHIC -> NamedTextColor.GOLD;
        };
    }

    private boolean startsWithColor(String s) {
        // Only the first character is checked, and a lone § with nothing after it does not count.
        return s.length() >= 2 && s.charAt(0) == '§';
    }

    // ---- Helpers para mapear/ponderar niveles dentro del rango de la dimensión ----

    private static int remapLevel(Enchantment ench, int original, int min, int max) {
        // Both the enchantment's vanilla maximum and the original level are floored at 1 before
        // mapping.
        int mv = Math.max(1, ench.getMaxLevel());
        int L = Math.max(1, original);

        int mapped;
        // An enchantment with a single level, or an original level of 1, carries no position
        // within its range, so a uniform pick in [min, max] is used instead.
        if (mv == 1 || L <= 1) {
            mapped = ThreadLocalRandom.current().nextInt(min, max + 1);
        } else {
            // Keeps the level's relative position. For Sharpness 3 of 5 in the Nether, frac is
            // (3-1)/(5-1) = 0.5, giving round(4 + 0.5×2) = 5.
            double frac = (L - 1) / (double) (mv - 1);
            mapped = (int) Math.round(min + frac * (max - min));
            if (mapped < min)
                mapped = min;
            if (mapped > max)
                mapped = max;
        }

        // The weighted sample is drawn on every call, even when the mapped value ends up being
        // returned.
        int sampled = weightedLevelInRange(min, max);

        double mix = 0.35;
        // The mapped value wins 35% of the time and the weighted sample otherwise, so original
        // levels only loosely steer the result.
        return (ThreadLocalRandom.current().nextDouble() < mix) ? mapped : sampled;
    }

    private static int weightedLevelInRange(int min, int max) {
        ThreadLocalRandom r = ThreadLocalRandom.current();

        // The three dimension bands use fixed odds; the 1–3 band gives 50/35/15 percent.
        if (min == 1 && max == 3) {
            double x = r.nextDouble();
            if (x < 0.50)
                return 1;
            if (x < 0.85)
                return 2;
            return 3;
        }
        // The 4–6 band gives 20/50/30 percent, favoring the middle.
        if (min == 4 && max == 6) {
            double x = r.nextDouble();
            if (x < 0.20)
                return 4;
            if (x < 0.70)
                return 5;
            return 6;
        }
        // The 7–10 band gives 10/25/35/30 percent, leaning high.
        if (min == 7 && max == 10) {
            double x = r.nextDouble();
            if (x < 0.10)
                return 7;
            if (x < 0.35)
                return 8;
            if (x < 0.70)
                return 9;
            return 10;
        }

        // Any other band centers on the integer midpoint. The result stays there 55% of the time,
        // moves one step either way 25% of the time, and moves two steps 20% of the time, clamped
        // to the band. For example, a 2–5 band has base 3, and a roll of 1 clamps up to 2.
        int base = (min + max) / 2;
        double x = r.nextDouble();
        int off = (x < 0.55) ? 0 : (x < 0.80 ? (r.nextBoolean() ? 1 : -1) : (r.nextBoolean() ? 2 : -2));
        int v = base + off;
        if (v < min)
            v = min;
        if (v > max)
            v = max;
        return v;
    }
}
