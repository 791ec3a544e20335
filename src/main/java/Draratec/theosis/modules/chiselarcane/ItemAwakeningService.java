/*
 * Turns a gear item that has no rarity into one with a rolled rarity, stats, perks, sockets and
 * lore, using an optional arcane dust catalyst. The catalyst's dust type picks a profile,
 * "NO_DUST" when none is given, and the profile sets the level cost and the weights for rolling
 * COMMON, UNCOMMON or RARE. The rarity then bounds how many perks are kept, their level and the
 * socket count. Every setting is read from the main config under chisel_arcane_settings.awakening,
 * with built-in defaults per profile or rarity. The source stack is cloned and only the clone is
 * changed; the outcome is reported as an AwakeningResult.
 */
package draratec.theosis.modules.chiselarcane;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.RarityStatsService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.arcanedecomposition.ArcaneDecompositionService;
import draratec.theosis.modules.perks.generation.PerkRollService;
import draratec.theosis.modules.perks.registry.PerkRegistry;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemAwakeningService {

    /**
     * Constant names must match ArcaneDecompositionService.DustType names, because catalystType
     * converts by name with valueOf.
     */
    public enum Catalyst { CRUDE, REFINED, PURE }
    public enum Result { OK, INVALID_ITEM, INVALID_CATALYST, NO_RARITY, GENERATION_FAILED }

    public record Profile(String id, int levelCost) {}
    /**
     * levelCost is still reported for NO_RARITY and GENERATION_FAILED; it is 0 for rejected
     * inputs.
     */
    public record AwakeningResult(Result result, ItemStack output, Rarity rarity, int levelCost) {}

    private static final String ROOT = "chisel_arcane_settings.awakening";

    private final TheosisPlugin plugin;
    private final ConfigService config;
    private final TheosisItemService itemService;
    private final PerkRollService perkRollService;
    private final PerkRegistry perkRegistry;
    private final ArcaneDecompositionService decompositionService;

    public ItemAwakeningService(
            TheosisPlugin plugin,
            ConfigService config,
            TheosisItemService itemService,
            PerkRollService perkRollService,
            PerkRegistry perkRegistry,
            ArcaneDecompositionService decompositionService) {
        this.plugin = plugin;
        this.config = config;
        this.itemService = itemService;
        this.perkRollService = perkRollService;
        this.perkRegistry = perkRegistry;
        this.decompositionService = decompositionService;
    }

    public boolean enabled() {
        return config.main().getBoolean(ROOT + ".enabled", true);
    }

    public boolean isEligible(ItemStack item) {
        if (!enabled() || !itemService.isValid(item)) return false;
        // Items that already have a rarity are rejected, so an awakened item cannot be awakened
        // again.
        if (itemService.getRarity(item) != null) return false;
        // One gear category among those resolved for the item is enough to make it eligible.
        for (ItemCategory category : ItemCategory.resolve(item)) {
            switch (category) {
                case WEAPON, SWORD, AXE, BOW, CROSSBOW, TRIDENT, MACE,
                        ARMOR, HELMET, CHESTPLATE, LEGGINGS, BOOTS,
                        TOOL, PICKAXE, SHOVEL, HOE, SHIELD -> {
                    return true;
                }
                default -> {}
            }
        }
        return false;
    }

    public boolean isCatalyst(ItemStack item) {
        return catalystType(item) != null;
    }

    public Catalyst catalystType(ItemStack item) {
        // No decomposition service means no item counts as a catalyst.
        if (decompositionService == null || !itemService.isValid(item)) return null;
        ArcaneDecompositionService.DustType dust = decompositionService.arcaneDustType(item);
        return dust == null ? null : Catalyst.valueOf(dust.name());
    }

    public Profile profile(ItemStack catalyst) {
        Catalyst type = catalystType(catalyst);
        String id = type == null ? "NO_DUST" : type.name();
        String path = ROOT + ".profiles." + id;
        // Defaults are PURE 6, REFINED 12, CRUDE 20 and 30 without dust; a negative configured
        // cost is clamped to 0.
        int defaultCost = switch (id) {
            case "PURE" -> 6;
            case "REFINED" -> 12;
            case "CRUDE" -> 20;
            default -> 30;
        };
        return new Profile(id, Math.max(0, config.main().getInt(path + ".level_cost", defaultCost)));
    }

    public AwakeningResult awaken(ItemStack source, ItemStack catalyst, String locale) {
        if (!isEligible(source)) return new AwakeningResult(Result.INVALID_ITEM, null, null, 0);
        // A null or air catalyst is allowed and uses the NO_DUST profile; any other non-dust item
        // is rejected.
        if (catalyst != null && !catalyst.getType().isAir() && !isCatalyst(catalyst)) {
            return new AwakeningResult(Result.INVALID_CATALYST, null, null, 0);
        }

        Profile profile = profile(catalyst);
        Random random = ThreadLocalRandom.current();
        Rarity rarity = rollRarity(profile.id(), random);
        // Only reached when every weight for the profile is zero.
        if (rarity == null) return new AwakeningResult(Result.NO_RARITY, null, null, profile.levelCost());

        try {
            ItemStack output = source.clone();
            // A stack of several items yields one awakened item.
            output.setAmount(1);
            itemService.setRarity(output, rarity);

            RarityStatsService stats = plugin.rarityStatsService();
            if (stats != null) stats.applyOrRoll(output);

            PerkRollService.RollResult roll = perkRollService.rollForItem(output, rarity);
            // A null roll counts as no perks; the rest are trimmed to the rarity's limits.
            List<PerkInstance> perks = limitPerks(roll == null ? List.of() : roll.perks(), rarity);
            itemService.setPerks(output, perks);

            int sockets = rollSockets(rarity, random);
            itemService.setSockets(output, sockets);
            // One "empty" gem slot entry is written for each rolled socket.
            itemService.setGemSlots(output, emptySockets(sockets));

            if (config.main().getBoolean(ROOT + ".apply_random_name", true)) {
                ItemMeta meta = output.getItemMeta();
                if (meta != null && !meta.hasDisplayName()) {
                    itemService.applyRandomDisplayName(output, rarity);
                }
            }

            // Rarity, perks and sockets are set again after the naming step; stored stats are then
            // reapplied and the lore is rebuilt last.
            itemService.setRarity(output, rarity);
            itemService.setPerks(output, perks);
            itemService.setSockets(output, sockets);
            if (stats != null) stats.reapplyStored(output);
            itemService.rebuildLore(output, locale, perkRegistry);
            return new AwakeningResult(Result.OK, output, rarity, profile.levelCost());
        } catch (Throwable error) {
            plugin.getLogger().warning("[ChiselArcane] No se pudo despertar "
                    + source.getType() + ": " + error.getClass().getSimpleName()
                    + " - " + error.getMessage());
            return new AwakeningResult(Result.GENERATION_FAILED, null, rarity, profile.levelCost());
        }
    }

    /**
     * Each weight falls back to a per-profile default and negatives become 0. With the CRUDE
     * defaults 65/30/5 the total is 100: values 0–64 give COMMON, 65–94 UNCOMMON and 95–99 RARE;
     * PURE defaults to 0/45/55 and so never gives COMMON.
     */
    private Rarity rollRarity(String profileId, Random random) {
        String path = ROOT + ".profiles." + profileId + ".rarity_weights.";
        int common = Math.max(0, config.main().getInt(path + "COMMON", switch (profileId) {
            case "CRUDE" -> 65;
            case "REFINED" -> 25;
            case "PURE" -> 0;
            default -> 80;
        }));
        int uncommon = Math.max(0, config.main().getInt(path + "UNCOMMON", switch (profileId) {
            case "CRUDE" -> 30;
            case "REFINED" -> 60;
            case "PURE" -> 45;
            default -> 20;
        }));
        int rare = Math.max(0, config.main().getInt(path + "RARE", switch (profileId) {
            case "CRUDE" -> 5;
            case "REFINED" -> 15;
            case "PURE" -> 55;
            default -> 0;
        }));
        int total = common + uncommon + rare;
        if (total <= 0) return null;

        int value = random.nextInt(total);
        if (value < common) return Rarity.COMMON;
        if (value < common + uncommon) return Rarity.UNCOMMON;
        return Rarity.RARE;
    }

    private List<PerkInstance> limitPerks(List<PerkInstance> rolled, Rarity rarity) {
        String path = ROOT + ".output_limits." + rarity.name() + ".";
        // By default COMMON keeps 1 perk and the other rarities 2; RARE allows perk level 2 and
        // the others level 1, and the level cap is never below 1.
        int maxPerks = Math.max(0, config.main().getInt(path + "max_perks", rarity == Rarity.COMMON ? 1 : 2));
        int maxLevel = Math.max(1, config.main().getInt(path + "max_perk_level", rarity == Rarity.RARE ? 2 : 1));
        List<PerkInstance> result = new ArrayList<>();
        if (rolled == null) return result;
        for (PerkInstance perk : rolled) {
            // Perks keep their rolled order; the loop stops at the first null entry or once the
            // cap is reached, and a level 3 perk under a cap of 2 becomes level 2.
            if (perk == null || result.size() >= maxPerks) break;
            result.add(new PerkInstance(perk.perkId(), Math.min(perk.level(), maxLevel)));
        }
        return result;
    }

    private int rollSockets(Rarity rarity, Random random) {
        String path = ROOT + ".output_limits." + rarity.name() + ".";
        // Defaults are COMMON 0–0, UNCOMMON 0–1 and RARE 1–1, and max is raised to min if
        // configured lower; for UNCOMMON, 0 + nextInt(2) gives 0 or 1.
        int min = Math.max(0, config.main().getInt(path + "socket_min", rarity == Rarity.RARE ? 1 : 0));
        int max = Math.max(min, config.main().getInt(path + "socket_max", rarity == Rarity.COMMON ? 0 : 1));
        return min == max ? min : min + random.nextInt(max - min + 1);
    }

    private List<String> emptySockets(int count) {
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < count; i++) slots.add("empty");
        return slots;
    }
}
