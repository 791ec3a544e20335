/*
 * An area-mining perk whose level number is a combo id naming a width×depth digging area.
 * Twenty-five combos, covering every size from 1×1 to 5×5, are built once in static fields. Lore
 * text looks up the combo for a level. rollComboLevelByRarity chooses a combo id from the sizes a
 * rarity allows, weighting each by its area. Because levels are ids, the default max level equals
 * the combo count.
 */
package draratec.theosis.modules.perks.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.perks.api.PerkType;

public final class AreaMinerPerk implements PerkType {
    public static final String ID = "theosis:area_miner";

    /**
     * key() gives "width x depth" without spaces, for example "3x4", which is the form
     * allowedForRarity matches against.
     */
    public record Combo(int id, int width, int depth) {
        public String key() { return width + "x" + depth; }
    }

    /**
     * BY_ID must be declared after COMBOS: static fields initialise in order, and buildById
     * iterates COMBOS.
     */
    private static final List<Combo> COMBOS = buildCombos();
    private static final Map<Integer, Combo> BY_ID = buildById();

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Set<ItemCategory> categories() {
        return EnumSet.of(ItemCategory.PICKAXE, ItemCategory.SHOVEL, ItemCategory.HOE);
    }

    @Override
    public Rarity defaultMinRarity() {
        return Rarity.COMMON;
    }

    @Override
    public int defaultMaxLevel() {
        return COMBOS.size();
    }

    @Override
    public int defaultWeight() {
        return 10;
    }

    @Override
    public String buildLoreLine(String locale, int level, LangService lang) {
        Combo c = byId(level);
        if (c == null) {
            return LangService.color("&eExcavación: 1×1 (&7SHIFT=&f1×1&e)");
        }
        String template = lang.tr(locale, "perks.theosis:area_miner.desc_combo");
        if (template.contains("<missing:")) {
            template = "&eExcavación: {width}×{depth} (&7SHIFT=&f1×1&e)";
        }
        return LangService.color(template
                .replace("{width}", String.valueOf(c.width()))
                .replace("{depth}", String.valueOf(c.depth())));
    }

    public static Combo byId(int id) {
        return BY_ID.get(id);
    }

    public static List<Combo> allCombos() {
        return COMBOS;
    }

    public static int rollComboLevelByRarity(Rarity rarity, ConfigService config, Random random) {
        List<Combo> allowed = allowedForRarity(rarity, config);
        // allowedForRarity returns a list for every rarity; 1 is the id of the 1×1 combo.
        if (allowed.isEmpty()) return 1;

        final int biasLevel = switch (rarity) {
            case COMMON -> 1;
            case UNCOMMON -> 2;
            case RARE -> 3;
            case EPIC -> 4;
            case MYTHIC -> 5;
        };

        int total = 0;
        int[] weights = new int[allowed.size()];
        for (int idx = 0; idx < allowed.size(); idx++) {
            Combo c = allowed.get(idx);
            int area = c.width() * c.depth();
            int minSide = Math.min(c.width(), c.depth());
            int maxSide = Math.max(c.width(), c.depth());

            // Each weight starts at 1. Examples: COMMON 1×2 gets 1+18+3=22 and 5×2 gets 1+4-2=3.
            // UNCOMMON 3×3 gets 1+12+4=17, RARE 4×4 gets 1+16+6+4=27, and MYTHIC 5×5 gets
            // 1+25+12+10+8=56.
            int w = 1;

            switch (rarity) {
                case COMMON -> {
                    if (area <= 4) w += 18;
                    else if (area <= 6) w += 14;
                    else if (area <= 8) w += 9;
                    else w += 4;

                    if (minSide == 1) w += 3;
                    if (maxSide == 5 && minSide == 2) w -= 2;
                }
                case UNCOMMON -> {
                    if (area <= 6) w += 8;
                    else if (area <= 9) w += 12;
                    else if (area <= 12) w += 8;

                    if (c.width() == 3 && c.depth() == 3) w += 4;
                }
                case RARE -> {
                    w += area;
                    if (area >= 9) w += 6;
                    if (c.width() == 4 && c.depth() == 4) w += 4;
                }
                case EPIC -> {
                    w += area + 8;
                    if (area >= 16) w += 8;
                }
                case MYTHIC -> {
                    w += area + 12;
                    if (area >= 20) w += 10;
                    if (c.width() == 5 && c.depth() == 5) w += 8;
                }
            }

            // A floor of 1 keeps every allowed combo possible and total above 0 for nextInt.
            weights[idx] = Math.max(1, w);
            total += weights[idx];
        }

        // Cumulative walk over the weights: with weights 22 and 19, a roll of 0..21 picks the
        // first and 22..40 the second. The final return is a fallback the loop never reaches,
        // since acc ends at total.
        int roll = random.nextInt(total);
        int acc = 0;
        for (int idx = 0; idx < allowed.size(); idx++) {
            acc += weights[idx];
            if (roll < acc) return allowed.get(idx).id();
        }
        return allowed.get(allowed.size() - 1).id();
    }

    /**
     * Each higher tier adds larger areas, and no tier includes 1×1. Results follow COMBOS order
     * rather than the unordered Set.of, so the cumulative roll sees a fixed order.
     */
    public static List<Combo> allowedForRarity(Rarity rarity, ConfigService config) {
        Set<String> keys = switch (rarity) {
            case COMMON -> Set.of(
                    "1x2", "2x1", "1x3", "3x1", "1x4", "4x1", "1x5", "5x1",
                    "2x2", "2x3", "3x2",
                    "2x4", "4x2",
                    "2x5", "5x2"
            );
            case UNCOMMON -> Set.of(
                    "1x2", "2x1", "1x3", "3x1", "1x4", "4x1", "1x5", "5x1",
                    "2x2", "2x3", "3x2",
                    "2x4", "4x2",
                    "2x5", "5x2",
                    "3x3", "3x4", "4x3"
            );
            case RARE -> Set.of(
                    "1x2", "2x1", "1x3", "3x1", "1x4", "4x1", "1x5", "5x1",
                    "2x2", "2x3", "3x2",
                    "2x4", "4x2",
                    "2x5", "5x2",
                    "3x3", "3x4", "4x3",
                    "3x5", "5x3",
                    "4x4"
            );
            case EPIC -> Set.of(
                    "1x2", "2x1", "1x3", "3x1", "1x4", "4x1", "1x5", "5x1",
                    "2x2", "2x3", "3x2",
                    "2x4", "4x2",
                    "2x5", "5x2",
                    "3x3", "3x4", "4x3",
                    "3x5", "5x3",
                    "4x4", "4x5", "5x4"
            );
            case MYTHIC -> Set.of(
                    "1x2", "2x1", "1x3", "3x1", "1x4", "4x1", "1x5", "5x1",
                    "2x2", "2x3", "3x2",
                    "2x4", "4x2",
                    "2x5", "5x2",
                    "3x3", "3x4", "4x3",
                    "3x5", "5x3",
                    "4x4", "4x5", "5x4",
                    "5x5"
            );
        };

        List<Combo> out = new ArrayList<>();
        for (Combo c : COMBOS) {
            if (keys.contains(c.key())) out.add(c);
        }
        return out;
    }

    private static List<Combo> filterCombos(java.util.function.Predicate<Combo> test) {
        List<Combo> out = new ArrayList<>();
        for (Combo c : COMBOS) {
            if (test.test(c)) out.add(c);
        }
        return out;
    }

    /**
     * Ids run width-major from 1, so id = (width-1)*5 + depth: 1×1 is 1, 3×4 is 14 and 5×5 is 25.
     */
    private static List<Combo> buildCombos() {
        List<Combo> list = new ArrayList<>();
        int id = 1;
        for (int width = 1; width <= 5; width++) {
            for (int depth = 1; depth <= 5; depth++) {
                list.add(new Combo(id++, width, depth));
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static Map<Integer, Combo> buildById() {
        Map<Integer, Combo> map = new HashMap<>();
        for (Combo c : COMBOS) {
            map.put(c.id(), c);
        }
        return Collections.unmodifiableMap(map);
    }
}
