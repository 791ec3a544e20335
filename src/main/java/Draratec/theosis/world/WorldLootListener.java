/*
 * Adds extra perk-bearing items to the loot that vanilla generates for world containers.
 * onLootGenerate decides how many items to add, and generateWorldLootForContainer rolls a rarity,
 * then uses one draw to choose a backpack, area pickaxe, weapon, armor, mount or tool. Each
 * builder rolls a material tier from the environment and rarity, draws perk ids from PerkPools
 * through pickPerks, and writePerks stores them as EffectSpec JSON in the item's persistent data
 * before rebuilding lore. ensureSocketsAndPerks must run after writePerks, and vanilla enchants
 * come last. The shared Random rng drives most rolls, while Math.random and ThreadLocalRandom
 * drive a few.
 */
package Draratec.theosis.world;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.backpack.BackpackUtils;
import Draratec.theosis.boss.PerkPools;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.model.Rarity;
import Draratec.theosis.util.JsonUtil;
import Draratec.theosis.util.LoreStyleUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.loot.Lootable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Ajoute des items à perks (outils, armes, armures, montures, sacs) au loot généré des conteneurs du monde.
 */
public final class WorldLootListener implements Listener {

    /**
     * Reified List<EffectSpec> type handed to Gson in writePerks, so the generic element type is
     * known when serializing.
     */
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>() {}.getType();

    private final TheosisPlugin plugin;
    /**
     * Shared generator for most rolls here; the rarity rolls, the category draw and the End extras
     * use Math.random instead, and enchant levels use ThreadLocalRandom.
     */
    private final Random rng = new Random();
    /**
     * Byte flag under the plugin's namespace, stamped on container blocks whose holder still
     * reported a loot table when loot was generated.
     */
    private final NamespacedKey KEY_RETRO_ELIGIBLE;

    public WorldLootListener(TheosisPlugin plugin) {
        this.plugin = plugin;
        // NamespacedKey needs the plugin instance, so the key is built per listener rather than as
        // a static constant.
        this.KEY_RETRO_ELIGIBLE = new NamespacedKey(plugin, "retro_eligible");
    }

    /** Enregistre le listener auprès de Bukkit. */
    public void register() {
        // Registers every @EventHandler method of this instance; without this call onLootGenerate
        // is never invoked.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[WorldLoot] listener ON");
    }

    /**
     * HIGHEST priority runs after lower-priority listeners have shaped the loot, and
     * ignoreCancelled skips events that another listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLootGenerate(LootGenerateEvent e) {
        // Master switch; a missing key counts as enabled.
        if (!plugin.getConfig().getBoolean("world_loot.enabled", true)) return;
        // Without a holder there is no container to tag or fill, so nothing is added.
        if (e.getInventoryHolder() == null) return;

        // Marqueur rétro-loot
        if (e.getInventoryHolder() instanceof Lootable loot && loot.hasLootTable()) {
            // Only tile-entity holders are tagged; other Lootable holders still get the extra
            // items but no marker.
            if (e.getInventoryHolder() instanceof TileState ts) {
                ts.getPersistentDataContainer().set(KEY_RETRO_ELIGIBLE, PersistentDataType.BYTE, (byte) 1);
                // A TileState is a snapshot, so update() is what writes the flag back to the block
                // in the world.
                ts.update();
            }
        }

        // Détection env
        World.Environment env = e.getWorld().getEnvironment();

        // Nombre d’items selon config
        FileConfiguration cfg = plugin.getConfig();
        // Defaults give 1 or 2 items per container; chance_third is only consulted in the End.
        int min = cfg.getInt("world_loot.per_container.min", 1);
        int max = cfg.getInt("world_loot.per_container.max", 2);
        double rare3 = cfg.getDouble("world_loot.per_container.chance_third", 0.03);

        // End plus généreux
        if (env == World.Environment.THE_END) {
            // The End always allows at least 2 items, and with the extra_third_chance roll
            // (default 10%) the ceiling is set to exactly 3, even when the configured max was
            // higher.
            max = Math.max(max, 2);
            if (Math.random() < cfg.getDouble("world_loot.end.extra_third_chance", 0.10)) {
                max = 3;
            }
        }

        // Inclusive bounds: min 1 and max 3 give 1, 2 or 3 with equal odds.
        int count = randBetween(min, max);
        // Second End bonus: with probability chance_third one item is added, then the count is
        // capped at 3, so a roll of 3 stays 3 and a roll of 2 becomes 3.
        if (env == World.Environment.THE_END && Math.random() < rare3) {
            count = Math.min(3, count + 1);
        }

        // Générer
        List<ItemStack> extra = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            ItemStack it = generateWorldLootForContainer(env);
            // Null or air results are dropped instead of being placed in the container.
            if (it != null && it.getType() != Material.AIR) extra.add(it);
        }
        // Items are appended to the generated loot list, so the vanilla drops are kept.
        if (!extra.isEmpty()) e.getLoot().addAll(extra);
    }

    // ============================================================
    // Génération d’items
    // ============================================================

    private int socketsRequestedFor(Rarity r) {
        // minimum selon rareté
        return switch (r) {
            // These requests feed ensureSocketsAndPerks, which caps them at gems.max_sockets_total
            // (default 3), so RARE, EPIC and MYTHIC often land exactly on the cap.
            case COMMON -> 1;
            case UNCOMMON -> 2;
            case RARE -> 2 + rng.nextInt(2); // 2–3
            case EPIC -> 3;
            case MYTHIC -> 3;
        };
    }

    private ItemStack buildTool(Rarity rarity, int perkCount) {
        // Convenience overload that rolls tiers as if in the overworld under the world_loot
        // section, while keeping the caller's rarity.
        return buildTool(rarity, World.Environment.NORMAL, "world_loot", perkCount);
    }

    /**
     * Builds one item. The rarity is rolled per environment and then clamped, so the Nether ends
     * up RARE 85% and EPIC 15% (its 50% UNCOMMON is raised), and the End ends up EPIC 75% and
     * MYTHIC 25%.
     */
    private ItemStack generateWorldLootForContainer(World.Environment env) {
        Rarity rarity = switch (env) {
            case NETHER -> rollRarityNether();
            case THE_END -> rollRarityEnd();
            default -> rollRarityOverworld();
        };
        rarity = clampRarityByEnv(rarity, env);

        // One draw is compared against the weights as cumulative upper bounds, so the configured
        // values must rise in this order; with defaults the shares are backpack 8%, area pickaxe
        // 17%, weapon 30%, armor 30%, mount 5% and plain tool the last 10%.
        double r = Math.random();

        // Sac à dos (optionnel)
        if (r < plugin.getConfig().getDouble("world_loot.weights.backpack", 0.08)) {
            // If the backpack builder throws, r is still below 0.25 with default weights, so
            // control falls through to the area pickaxe branch.
            try { return BackpackUtils.get().makeBackpack(rarity); } catch (Throwable ignored) {}
        }

        // Pioche avec zone
        if (r < plugin.getConfig().getDouble("world_loot.weights.pickaxe_area", 0.25)) {
            // The tier comes from environment weights and then the environment floor, the same as
            // for the other tiered items.
            Tier t = rollTier(rarity, env);
            t = clampTierByEnv(t, env);
            Material pm = toolMaterial("PICKAXE", t);
            ItemStack pick = baseTool(pm, rarity);

            // Taille de zone selon rareté
            String mult = rollPickaxeAreaByRarity(rarity, rng); // "2x2"
            // The dimensions go into the PDC before decorateWithPerks because writePerks reads
            // them to fill the area_miner width and depth params; they are stored even when
            // area_miner is not among the rolled perks.
            setAreaMinerPDC(pick, mult);
            decorateWithPerks(pick, rarity, Category.TOOLS);
            // Sockets come after perks because writePerks clears the lore that
            // ensureSocketsAndPerks rebuilds and appends to.
            ensureSocketsAndPerks(pick, rarity, socketsRequestedFor(rarity));
            // Enchant levels by environment: overworld 1–3, Nether 4–6, End 7–8, each later
            // clamped to the enchantment's own maximum.
            int[] rr = enchantRangeForEnv(env);
            applyRandomEnchants(pick, rr[0], rr[1]);
            return pick;
        }

        // Arme
        if (r < plugin.getConfig().getDouble("world_loot.weights.weapon", 0.55)) {
            ItemStack wep = buildWeapon(rarity, env, rollPerkCount("world_loot.perk_rolls"));
            ensureSocketsAndPerks(wep, rarity, socketsRequestedFor(rarity));
            // Enchants vanilla :
            applyRandomEnchants(wep, 1, 6);
            return wep;
        }

        // Armure
        if (r < plugin.getConfig().getDouble("world_loot.weights.armor", 0.85)) {
            ItemStack arm = buildArmor(rarity, env, rollPerkCount("world_loot.perk_rolls"));
            ensureSocketsAndPerks(arm, rarity, socketsRequestedFor(rarity));
            int[] rr = enchantRangeForEnv(env);
            applyRandomEnchants(arm, rr[0], rr[1]);
            return arm;
        }

        // Mount
        if (r < plugin.getConfig().getDouble("world_loot.weights.mount", 0.90)) {
            // Horse armor follows rarity; COMMON and UNCOMMON hit the default, so they share gold
            // with RARE.
            Material mat = switch (rarity) {
                case RARE -> Material.GOLDEN_HORSE_ARMOR;
                case EPIC -> Material.IRON_HORSE_ARMOR;
                case MYTHIC -> Material.DIAMOND_HORSE_ARMOR;
                default -> Material.GOLDEN_HORSE_ARMOR;
            };
            var mount = new ItemStack(mat);

            // Mounts have no material tier roll, so the environment only affects rarity and
            // enchant levels here.
            var pool = PerkPools.getPool(PerkPools.ItemCategory.MOUNT, rarity, null, null);
            int perkCount = rollPerkCount("world_loot.perk_rolls");
            List<String> chosen = pickPerks(pool, perkCount, mat, null);
            writePerks(mount, chosen, rarity);
            ensureSocketsAndPerks(mount, rarity, socketsRequestedFor(rarity));

            int[] rr = enchantRangeForEnv(env);
            applyRandomEnchants(mount, rr[0], rr[1]);
            return mount;
        }

        // Outil
        var tool = buildTool(rarity, env, "world_loot", rollPerkCount("world_loot.perk_rolls"));
        ensureSocketsAndPerks(tool, rarity, socketsRequestedFor(rarity));
        int[] rr = enchantRangeForEnv(env);
        applyRandomEnchants(tool, rr[0], rr[1]);
        return tool;
    }

    // =========== Génération détaillée ===========

    private ItemStack baseTool(Material type, Rarity rarity) {
        // Rarity is not used here; the stack is plain until perks are written.
        return new ItemStack(type);
    }

    private ItemStack buildTool(Rarity rarity, World.Environment env, String sec, int perkCount) {
        // Each kind has a 1-in-3 chance from the shared rng.
        String kind = switch (rng.nextInt(3)) { case 0 -> "PICKAXE"; case 1 -> "SHOVEL"; default -> "HOE"; };

        Tier t = rollTier(rarity, env);
        t = clampTierByEnv(t, env);
        Material m = toolMaterial(kind, t);

        // 1) Construire l’item de base
        ItemStack it = new ItemStack(m);

        // 2) Poser UNIQUEMENT les perks via writePerks (qui wipe l’ancien bloc)
        var pool = PerkPools.getPool(PerkPools.ItemCategory.TOOLS, rarity, null, PerkPools.toolKindOf(m));
        List<String> chosen = pickPerks(pool, perkCount, m, null);
        writePerks(it, chosen, rarity);

        // 3) Si la pioche a Area Miner, on pose ses dimensions
        if (kind.equals("PICKAXE") && chosen.stream().anyMatch(id -> id.equals("theosis:area_miner"))) {
            // The perks are written twice: the first writePerks ran before any dimensions existed,
            // so this rewrite is what puts width and depth into the area_miner spec. It also gives
            // every spec a fresh random UUID.
            String mult = rollPickaxeAreaByRarity(rarity, rng);
            setAreaMinerPDC(it, mult);
            writePerks(it, chosen, rarity);
        }

        return it;
    }

    /**
     * Raises low tiers to an environment floor: the Nether turns STONE into IRON, and the End
     * turns STONE and IRON into DIAMOND. Higher tiers are never lowered.
     */
    private Tier clampTierByEnv(Tier t, World.Environment env) {
        return switch (env) {
            case NETHER -> (t == Tier.STONE ? Tier.IRON : t); // évite le Stone pur en Nether
            case THE_END -> (t == Tier.STONE || t == Tier.IRON ? Tier.DIAMOND : t); // au moins Diamant
            default -> t;
        };
    }

    /**
     * Armor floor and ceiling per environment: Nether CHAIN becomes IRON, End CHAIN or IRON
     * becomes DIAMOND, and the overworld caps NETHERITE at DIAMOND, so overworld armor is never
     * netherite.
     */
    private ArmorTier clampArmorByEnv(ArmorTier t, World.Environment env) {
        return switch (env) {
            case NETHER -> (t == ArmorTier.CHAIN ? ArmorTier.IRON : t); // évite la chaine pure en Nether
            case THE_END -> (t == ArmorTier.CHAIN || t == ArmorTier.IRON ? ArmorTier.DIAMOND : t); // au moins Diamant
            case NORMAL -> (t == ArmorTier.NETHERITE ? ArmorTier.DIAMOND : t);
            default -> t;
        };
    }

    // Tire une taille de pioche selon la rareté.
    // Rares/Epic/Mythic ont plus de chances de grosses zones (4x4/5x5).
    private static String rollPickaxeAreaByRarity(Rarity r, Random rng) {
        // Plus k est grand (COMMON 1.6), plus les petites zones dominent.
        // Plus k est petit (MYTHIC 0.85), plus les grosses zones sont probables.
        double k = switch (r) {
            case COMMON -> 1.6;   // favorise 1x1/2x2
            case UNCOMMON -> 1.4;   // transition douce
            case RARE -> 1.2;   // classique
            case EPIC -> 1.0;   // chances égales-ish
            case MYTHIC -> 0.85;  // favorise 4x4/5x5
        };

        // Poids ~ (w*h)^-k, légèrement biaisé vers formes carrées (w==h)
        int[] sizes = {1, 2, 3, 4, 5};
        double total = 0.0;
        List<String> labels = new ArrayList<>(25);
        double[] weights = new double[25];
        int idx = 0;
        // Labels are built as width x height in the same row-major order as the weights, so index
        // i pairs them; setAreaMinerPDC later reads the first number as width and the second as
        // depth.
        for (int w : sizes) {
            for (int h : sizes) {
                double area = w * h;
                // Example: COMMON (k 1.6) gives 1x1 a weight of 1.1, 2x2 about 0.12 and 5x5 about
                // 0.006, while MYTHIC (k 0.85) keeps 1x1 at 1.1 but lifts 5x5 to about 0.07. Any
                // area of 2 or more weighs below 1, so 1x1 stays the single likeliest label for
                // every rarity.
                double weight = Math.pow(area, -k);
                // petite préférence aux carrés
                if (w == h) weight *= 1.10;
                weights[idx++] = weight;
                labels.add(w + "x" + h);
                total += weight;
            }
        }

        // Scaling the draw by total avoids normalising the weights; subtracting each weight in
        // turn lands on label i with probability weights[i]/total.
        double roll = rng.nextDouble() * total;
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll <= 0) return labels.get(i);
        }
        // This is only reached if floating-point rounding leaves roll slightly above zero after all
        // 25 weights.
        return "1x1";
    }

    /**
     * There are seven equally likely outcomes: 0 sword, 1 axe, 2 trident, 3 bow, 4 crossbow, 5
     * mace, 6 shield. Only the sword and axe roll a material tier; the others ignore the
     * environment and draw from their own pool.
     */
    private ItemStack buildWeapon(Rarity rarity, World.Environment env, int perkCount) {
        int pick = rng.nextInt(7);
        if (pick == 3) { var it = new ItemStack(Material.BOW);
            var pool = PerkPools.getPool(PerkPools.ItemCategory.BOW, rarity, null, null);
            var chosen = pickPerks(pool, perkCount, Material.BOW, null);
            writePerks(it, chosen, rarity);
            return it;
        }
        if (pick == 4) { var it = new ItemStack(Material.CROSSBOW);
            var pool = PerkPools.getPool(PerkPools.ItemCategory.CROSSBOW, rarity, null, null);
            var chosen = pickPerks(pool, perkCount, Material.CROSSBOW, null);
            writePerks(it, chosen, rarity);
            return it;
        }
        if (pick == 2) { var it = new ItemStack(Material.TRIDENT);
            var pool = PerkPools.getPool(PerkPools.ItemCategory.TRIDENT, rarity, null, null);
            var chosen = pickPerks(pool, perkCount, Material.TRIDENT, null);
            writePerks(it, chosen, rarity);
            return it;
        }
        if (pick == 5) { var it = new ItemStack(Material.MACE);
            // The mace pool comes from getPoolForMaterial rather than a category, and pickPerks
            // forces one MACE_CORE perk when the pool contains any.
            var pool = PerkPools.getPoolForMaterial(Material.MACE, rarity);
            var chosen = pickPerks(pool, perkCount, Material.MACE, null);
            writePerks(it, chosen, rarity);
            return it;
        }
        if (pick == 6) { var it = new ItemStack(Material.SHIELD);
            var pool = PerkPools.getPool(PerkPools.ItemCategory.SHIELD, rarity, null, null);
            var chosen = pickPerks(pool, perkCount, Material.SHIELD, null);
            writePerks(it, chosen, rarity);
            return it;
        }

        String kind = (pick == 1 ? "AXE" : "SWORD");

        Tier t = rollTier(rarity, env);
        t = clampTierByEnv(t, env);
        Material m = weaponMaterial(kind, t);

        ItemStack it = new ItemStack(m);

        // Pool d’armes + (si hache) pool d’outils de la hache
        var weaponPool = PerkPools.getPool(PerkPools.ItemCategory.WEAPON, rarity, null, null);
        List<String> pool;
        if (kind.equals("AXE")) {
            var axeToolPool = PerkPools.getPool(PerkPools.ItemCategory.TOOLS, rarity, null, PerkPools.toolKindOf(m));
            // The LinkedHashSet removes ids present in both pools, so a shared perk gets no extra
            // chance of being drawn; order does not matter since pickPerks shuffles.
            var merged = new LinkedHashSet<String>(weaponPool);
            merged.addAll(axeToolPool);
            pool = new ArrayList<>(merged);
        } else {
            pool = weaponPool;
        }

        // Pick perks
        List<String> chosen = pickPerks(pool, perkCount, m, null);
        writePerks(it, chosen, rarity);

        return it;
    }

/**
 * Armor material steps, kept apart from Tier because the lowest armor step is chainmail, not
 * stone.
 */
private enum ArmorTier { CHAIN, IRON, DIAMOND, NETHERITE }

/**
 * The slot is uniform over head, chest, legs and feet; the tier comes from rollArmorTierByEnv and
 * then clampArmorByEnv. The slot is passed both to the pool and to pickPerks so the perks match
 * the piece.
 */
private ItemStack buildArmor(Rarity rarity, World.Environment env, int perkCount) {
    EquipmentSlot slot = switch (rng.nextInt(4)) {
        case 0 -> EquipmentSlot.HEAD;
        case 1 -> EquipmentSlot.CHEST;
        case 2 -> EquipmentSlot.LEGS;
        default -> EquipmentSlot.FEET;
    };

    ArmorTier t = rollArmorTierByEnv(rarity, env);
    t = clampArmorByEnv(t, env);
    Material m = armorMaterial(slot, t);

    ItemStack it = new ItemStack(m);
    var pool = PerkPools.getPool(PerkPools.ItemCategory.ARMOR, rarity, slot, null);
    var chosen = pickPerks(pool, perkCount, m, slot);
    writePerks(it, chosen, rarity);
    return it;
}

/**
 * Rarity-only armor roll that can never give NETHERITE. Example RARE: a draw below 0.20 is CHAIN,
 * below 0.75 IRON, otherwise DIAMOND. The 0.000001 floor keeps the multiplier positive.
 */
private ArmorTier rollArmorTier(Rarity r) {
    double wChain = 0, wIron = 0, wDia = 0;
    switch (r) {
        case COMMON -> { wChain = 0.75; wIron = 0.25; wDia = 0.00; }
        case UNCOMMON -> { wChain = 0.45; wIron = 0.50; wDia = 0.05; }
        case RARE -> { wChain = 0.20; wIron = 0.55; wDia = 0.25; }
        case EPIC -> { wChain = 0.10; wIron = 0.40; wDia = 0.50; }
        case MYTHIC -> { wChain = 0.05; wIron = 0.25; wDia = 0.70; }
        default -> { wChain = 0.45; wIron = 0.45; wDia = 0.10; }
    }
    double sum = wChain + wIron + wDia;
    double rdm = rng.nextDouble() * Math.max(0.000001, sum);
    if ((rdm -= wChain) < 0) return ArmorTier.CHAIN;
    if ((rdm -= wIron) < 0) return ArmorTier.IRON;
return ArmorTier.DIAMOND;
}

/** Poids de tirage selon l'environnement et la rareté */
private ArmorTier rollArmorTierByEnv(Rarity r, World.Environment env) {
    // The environment sets base weights and rarity adds to diamond and netherite. Example Nether
    // MYTHIC: chain 0.05, iron 0.45, diamond 0.55, netherite 0.45, sum 1.5, so netherite comes out
    // 30% of the time.
    double wChain = 0, wIron = 0, wDia = 0, wNether = 0;
    switch (env) {
        case NETHER -> { wChain = 0.05; wIron = 0.45; wDia = 0.35; wNether = 0.15; }
        case THE_END -> { wChain = 0.00; wIron = 0.15; wDia = 0.55; wNether = 0.30; }
        case NORMAL -> { wChain = 0.40; wIron = 0.49; wDia = 0.11; wNether = 0.00; }
        // Any other environment starts from all zeros; at COMMON or UNCOMMON the sum is 0, the
        // roll is 0, no subtraction goes below zero and NETHERITE is returned.
        default -> {}
    }
    switch (r) {
        case RARE -> { wDia += 0.10; }
        case EPIC -> { wDia += 0.15; wNether += 0.15; }
        case MYTHIC -> { wDia += 0.20; wNether += 0.30; }
        default -> {}
    }
    double sum = wChain + wIron + wDia + wNether;
    double roll = rng.nextDouble() * sum;
    if ((roll -= wChain) < 0) return ArmorTier.CHAIN;
    if ((roll -= wIron) < 0) return ArmorTier.IRON;
    if ((roll -= wDia) < 0) return ArmorTier.DIAMOND;
    return ArmorTier.NETHERITE;
}

/**
 * Selects which pool decorateWithPerks draws from; the only call here passes TOOLS.
 */
enum Category { TOOLS, WEAPONS, ARMOR }

/**
 * Replaces the item's perks with a fresh draw whose pool depends on the category and the item's
 * own material; the perk count comes from world_loot.perk_rolls.
 */
private void decorateWithPerks(ItemStack it, Rarity rarity, Category cat) {
    var m = it.getType();
    List<String> pool = switch (cat) {
        case TOOLS -> PerkPools.getPool(PerkPools.ItemCategory.TOOLS, rarity, null, PerkPools.toolKindOf(m));
        case WEAPONS -> {
            var base = PerkPools.getPool(
                    switch (PerkPools.categoryOf(m)) {
                        case BOW -> PerkPools.ItemCategory.BOW;
                        case CROSSBOW -> PerkPools.ItemCategory.CROSSBOW;
                        case TRIDENT -> PerkPools.ItemCategory.TRIDENT;
                        default -> PerkPools.ItemCategory.WEAPON;
                    }, rarity, null, null
            );
            yield base;
        }
        case ARMOR -> {
            var slot = PerkPools.armorSlotOf(m);
            yield PerkPools.getPool(PerkPools.ItemCategory.ARMOR, rarity, slot, null);
        }
    };
    // The armor slot reaches pickPerks only for ARMOR.
    var chosen = pickPerks(pool, rollPerkCount("world_loot.perk_rolls"), m, cat == Category.ARMOR ? PerkPools.armorSlotOf(m) : null);
    writePerks(it, chosen, rarity);
}

/**
 * Returns at most count distinct ids, fewer when the pool runs out of allowed ids; a null or empty
 * pool or a count of 0 or less gives an empty immutable list.
 */
private List<String> pickPerks(List<String> pool, int count, Material m, EquipmentSlot slot) {
    if (pool == null || pool.isEmpty() || count <= 0) return List.of();

    var seenIds = new HashSet<String>();
    var seenGroups = new HashSet<String>();   // groupes uniques déjà utilisés sur cet item
    var out = new ArrayList<String>();
    int forcedCore = 0;

    // 1) Forcer un "core" MACE si applicable
    boolean isMace = (m == Material.MACE) || "MACE".equals(PerkPools.toolKindOf(m));
    // For a mace, one MACE_CORE id found in the pool is placed first. count is lowered and
    // forcedCore set to 1, so the loop limit count + forcedCore still equals the original count:
    // with count 2, the core plus one more perk are kept.
    if (isMace) {
        var core = PerkPools.MACE_CORE.stream().filter(pool::contains).toList();
        if (!core.isEmpty()) {
            String forced = core.get(rng.nextInt(core.size()));
            out.add(forced);
            seenIds.add(forced);
            var g = uniqueGroupOf(forced);
            if (g != null && !g.isBlank()) seenGroups.add(g);
            count--; // le core compte dans le total
            forcedCore = 1;
        }
    }

    // 2) Remplir le reste en respectant groupes/conflits + unicité id
    var copy = new ArrayList<>(pool);
    // Shuffling a copy leaves the caller's pool untouched and turns the loop into a random draw
    // without replacement.
    Collections.shuffle(copy, rng);

    for (String id : copy) {
        if (out.size() >= (count + forcedCore)) break;
        // The forced core is already in seenIds, so it is skipped here.
        if (!seenIds.add(id)) continue; // unicité id

        var g = uniqueGroupOf(id);
        // The group is recorded before conflicts() runs, so a candidate rejected below still
        // blocks later ids of its group.
        if (g != null && !g.isBlank() && !seenGroups.add(g)) continue; // skip si groupe déjà vu

        if (conflicts(out, id)) continue; // conflits métier (area_miner vs flame_touch, etc.)
        out.add(id);
    }
    return out;
}

/**
 * Also rejects a repeat id. area_miner and flame_touch exclude each other in both directions,
 * while chainsaw is rejected only when area_miner was picked first. The group loop checks the
 * one-perk-per-group rule against the ids already picked.
 */
private boolean conflicts(List<String> picked, String cand) {
    if (picked.contains(cand)) return true;
    if (cand.equals("theosis:area_miner") && picked.stream().anyMatch(s -> s.equals("theosis:flame_touch"))) return true;
    if (cand.equals("theosis:flame_touch") && picked.stream().anyMatch(s -> s.equals("theosis:area_miner"))) return true;
    if (cand.equals("theosis:chainsaw") && picked.stream().anyMatch(s -> s.equals("theosis:area_miner"))) return true;

    // Conflits lisibilité (groups uniques – 1 perk par groupe par item)
    var g = uniqueGroupOf(cand);           // lit depuis la config du plugin
    if (g != null && !g.isBlank()) {
        for (String x : picked) {
            var gx = uniqueGroupOf(x);
            if (g.equals(gx)) return true;
        }
    }
    return false;
}

/**
 * Overwrites the item's perk data: lore is cleared, legacy keys are removed and CUSTOM_EFFECTS is
 * replaced by a JSON list built from effectIds, so any previous perks on the stack are lost.
 */
private void writePerks(ItemStack it, List<String> effectIds, Rarity rarity) {
    ItemMeta meta = it.getItemMeta();
    if (meta == null) return;

    meta.setLore(null);

    PersistentDataContainer pdc = meta.getPersistentDataContainer();

    // Sécurité: enlève des clés legacy si elles existent encore (compat)
    try {
        // Looked up by reflection so this runs whether or not DataKeys declares these fields; a
        // missing field throws and is swallowed.
        var f = DataKeys.class.getField("ITEM_EFFECTS");
        Object v = f.get(null);
        if (v instanceof NamespacedKey ns) pdc.remove(ns);
    } catch (Throwable ignored) {}
    try {
        var f = DataKeys.class.getField("ITEM_EFFECTS_VER");
        Object v = f.get(null);
        if (v instanceof NamespacedKey ns) pdc.remove(ns);
    } catch (Throwable ignored) {}

    // 1) déduplique les ids d’effets
    var ordered = new LinkedHashSet<>(effectIds);

    // 2) lire les tailles Area Miner éventuellement déjà posées
    Integer w = pdc.get(DataKeys.AREA_MINER_W, PersistentDataType.INTEGER);
    Integer d = pdc.get(DataKeys.AREA_MINER_D, PersistentDataType.INTEGER);

    // 3) construire les EffectSpec
    List<EffectSpec> specs = new ArrayList<>();
    for (String id : ordered) {
        // A fresh map per id keeps params from leaking between specs; only lifesteal, crit and
        // area_miner get defaults.
        Map<String, Object> params = new HashMap<>();

        // petits défauts lisibles par type
        if (id.equals("theosis:lifesteal")) {
            params.put("proc_chance", 0.20);
            params.put("percent", 0.04);
        }
        if (id.equals("theosis:crit")) {
            params.put("proc_chance", 0.15);
            params.put("mult", 1.5);
        }
        if (id.equals("theosis:area_miner") && w != null && d != null) {
            // Clamped to 1–5, the same bounds setAreaMinerPDC enforces.
            params.put("width", Math.max(1, Math.min(5, w)));
            params.put("depth", Math.max(1, Math.min(5, d)));
        }

        // The level is rolled separately for each perk, so two perks on one UNCOMMON item can be
        // level 1 and 2; each spec gets a new random UUID and the string WORLD.
        EffectSpec s = new EffectSpec(
                id,
                guessLevelByRarity(rarity),
                params,                   // Map<String,Object>
                "WORLD",
                UUID.randomUUID()
        );
        specs.add(s);
    }

    // 4) écrire le PDC (clé unique + version)
    pdc.set(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING, JsonUtil.GSON.toJson(specs, LIST_TYPE));
    // Version marker written alongside the JSON, always 1 here.
    pdc.set(DataKeys.CUSTOM_EFFECTS_VER, PersistentDataType.INTEGER, Integer.valueOf(1));

    // 5) lore “perks”
    try {
        // Lore is regenerated from the PDC just written; if that fails, the lore stays empty and
        // the item is still saved.
        LoreStyleUtil.rebuildPerkLoreFromPDC(meta);
    } catch (Throwable ignored) {}

    // getItemMeta returns a copy, so nothing above reaches the item until the meta is set back.
    it.setItemMeta(meta);
}

/** Niveau d’effet simple selon rareté */
private int guessLevelByRarity(Rarity r) {
    // Level spans climb by one per rarity and overlap their neighbours, e.g. RARE 2–3 and EPIC
    // 3–4.
    return switch (r) {
        case COMMON -> 1;
        case UNCOMMON -> 1 + rng.nextInt(2); // 1–2
        case RARE -> 2 + rng.nextInt(2); // 2–3
        case EPIC -> 3 + rng.nextInt(2); // 3–4
        case MYTHIC -> 4 + rng.nextInt(2); // 4–5
    };
}

/** Écrit une taille pour Area Miner dans le PDC */
private void setAreaMinerPDC(ItemStack it, String mult) {
    ItemMeta meta = it.getItemMeta();
    if (meta == null) return;
    PersistentDataContainer pdc = meta.getPersistentDataContainer();

    // Any unparsable or non-WxD text leaves 1x1. Example: "3x5" stores width 3 and depth 5, while
    // "7x2" is clamped to 5 and 2.
    int w = 1, d = 1;
    try {
        // Lower-casing lets an upper-case X separator parse too.
        String[] parts = mult.toLowerCase(Locale.ROOT).split("x");
        if (parts.length == 2) {
            w = Math.max(1, Math.min(5, Integer.parseInt(parts[0].trim())));
            d = Math.max(1, Math.min(5, Integer.parseInt(parts[1].trim())));
        }
    } catch (Exception ignored) {}

    pdc.set(DataKeys.AREA_MINER_W, PersistentDataType.INTEGER, w);
    pdc.set(DataKeys.AREA_MINER_D, PersistentDataType.INTEGER, d);
    it.setItemMeta(meta);
}

// ============================================================
    // Rolls / utils
    // ============================================================

    private Rarity rollRarityOverworld() {
        // Overworld odds: COMMON 65%, UNCOMMON 30%, RARE 5%; EPIC and MYTHIC never come from here.
        double x = Math.random();
        if (x < 0.65) return Rarity.COMMON;
        if (x < 0.95) return Rarity.UNCOMMON;
        return Rarity.RARE;
    }

    private Rarity rollRarityNether() {
        double x = Math.random();
        if (x < 0.50) return Rarity.UNCOMMON;
        if (x < 0.85) return Rarity.RARE;
        return Rarity.EPIC;
    }

    private Rarity rollRarityEnd() {
        double x = Math.random();
        if (x < 0.30) return Rarity.RARE;
        if (x < 0.75) return Rarity.EPIC;
        return Rarity.MYTHIC;
    }

    private void applyRandomEnchants(ItemStack it, int min, int max) {
        // One or two enchant draws; if the same enchantment is drawn twice, the second level
        // replaces the first.
        int rolls = 1 + rng.nextInt(2); // 1-2
        for (int i = 0; i < rolls; i++) {
            Enchantment e = randomEnchantFor(it.getType());
            if (e == null) continue;
            // Inclusive range. Example: Nether 4–6 on an enchantment with max level 5 yields 4 or
            // 5, with 6 clamped to 5, and a max-level-1 enchantment always gets 1.
            int level = ThreadLocalRandom.current().nextInt(min, max + 1);
            level = Math.max(1, Math.min(level, e.getMaxLevel()));
            // addUnsafeEnchantment skips Bukkit's own checks, so the clamp above is the only level
            // bound and enchantments that normally conflict can both end up on the item.
            it.addUnsafeEnchantment(e, level);
        }
    }

    private Enchantment randomEnchantFor(Material m) {
        // Tries every registered enchantment in random order and returns the first whose
        // canEnchantItem accepts a fresh stack of this material, or null when none does; the
        // caller then skips that draw.
        List<Enchantment> list = new ArrayList<>(Arrays.asList(Enchantment.values()));
        Collections.shuffle(list, rng);
        for (Enchantment e : list) {
            if (e.canEnchantItem(new ItemStack(m))) return e;
        }
        return null;
    }

    private int[] enchantRangeForEnv(World.Environment env) {
        return switch (env) {
            case NETHER -> new int[]{4, 6};
            case THE_END -> new int[]{7, 8};
            default -> new int[]{1, 3};
        };
    }

    /**
     * Reads min and max under basePath (defaults 1 and 2), forces 0 ≤ min ≤ max and draws
     * uniformly. Bonuses then chain: a 2 may become 3 with chance_third, and a 3, rolled or
     * bonused, may become 4 with chance_fourth. Both chances default to 0, and the result never
     * exceeds 4 whatever max says.
     */
    private int rollPerkCount(String basePath) {
        int min = plugin.getConfig().getInt(basePath + ".min", 1);
        int max = plugin.getConfig().getInt(basePath + ".max", 2);
        min = Math.max(0, min);
        max = Math.max(min, max);

        int n = rng.nextInt(max - min + 1) + min;
        double c3 = plugin.getConfig().getDouble(basePath + ".chance_third", 0.0);
        double c4 = plugin.getConfig().getDouble(basePath + ".chance_fourth", 0.0);

        if (n == 2 && rng.nextDouble() < c3) n++;
        if (n == 3 && rng.nextDouble() < c4) n++;
        return Math.min(n, 4);
    }

    /**
     * Inclusive uniform pick; an inverted range returns min instead of throwing.
     */
    private int randBetween(int min, int max) {
        if (max < min) return min;
        return min + rng.nextInt(max - min + 1);
    }

/**
 * Appends empty-socket lines using the localized socket.empty text, in the first online player's
 * language when someone is online and the global one otherwise. already counts matching lines but
 * only shifts the loop bounds, so exactly remainingToAdd lines are appended. The caller must set
 * the meta back onto the item.
 */
private void appendEmptySocketsToLore(ItemMeta meta, int remainingToAdd) {
    List<String> lore = meta.getLore();
    if (lore == null) lore = new ArrayList<>();

    // Utilise la traduction déjà utilisée côté UI (même clé), sans créer de nouvelles traductions
    Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    String empty = (any != null)
            ? plugin.lang().format(any, "socket.empty")
            : plugin.lang().formatGlobal("socket.empty");

    final int maxAppendable = remainingToAdd;
    // Compte les lignes “vides” déjà présentes
    String plainEmpty = ChatColor.stripColor(empty);
    int already = 0;
    for (String line : lore) {
        String s = ChatColor.stripColor(line);
        if (s != null && s.trim().startsWith(plainEmpty)) already++;
    }
    // Ajoute remainingToAdd lignes vides
    for (int i = already; i < already + maxAppendable; i++) {
        lore.add(empty);
    }
    meta.setLore(lore);
}

// === Sockets: min garanti selon rareté, et UI fidèle au PDC ===
private void ensureSocketsAndPerks(ItemStack it, Rarity rarity, int socketsRequested) {
    // Call after writePerks: this method rebuilds the lore from the PDC and appends the remaining
    // empty sockets, so running it first would have its lines wiped.
    if (it == null) return;
    ItemMeta meta = it.getItemMeta();
    if (meta == null) return;

    PersistentDataContainer pdc = meta.getPersistentDataContainer();

    // Missing keys count as 0 sockets and 0 used.
    final int total = pdc.getOrDefault(DataKeys.SOCKETS, PersistentDataType.INTEGER, 0);
    final int used  = pdc.getOrDefault(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, 0);

    // Cap global (par défaut 3)
    final int capGlobal = Math.max(1, plugin.getConfig().getInt("gems.max_sockets_total", 3));

    // On NE réduit jamais le total existant; on prend le max(total, requested) puis on clamp au cap.
    int newTotal = Math.min(capGlobal, Math.max(total, Math.max(0, socketsRequested)));

    // Worked example: on a fresh item with request 3 and cap 3, newTotal is 3, while a stored
    // total of 5 with cap 3 is lowered to 3. The used count is rewritten only when the total
    // changes, floored at 0.
    if (newTotal != total) {
        pdc.set(DataKeys.SOCKETS, PersistentDataType.INTEGER, newTotal);
        pdc.set(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, Math.max(0, used));
    }

    // Reconstruit la lore des perks
    meta.setLore(null);
    // Lore is rebuilt from scratch so empty-socket lines from an earlier call are not duplicated.
    try { LoreStyleUtil.rebuildPerkLoreFromPDC(meta); } catch (Throwable ignored) {}

    // Ajoute (sockets - used) lignes “empty” si besoin
    int missing = Math.max(0,
        pdc.getOrDefault(DataKeys.SOCKETS, PersistentDataType.INTEGER, 0)
      - pdc.getOrDefault(DataKeys.SOCKETS_USED, PersistentDataType.INTEGER, 0));
    if (missing > 0) appendEmptySocketsToLore(meta, missing);

    it.setItemMeta(meta);
}

/**
 * Returns the config value effects_unique_group.<id>, or null when the id has no group; ids
 * sharing a group value are mutually exclusive on one item.
 */
private String uniqueGroupOf(String id) {
    return plugin.getConfig().getString("effects_unique_group." + id);
}

/**
 * Material steps for tools, swords and axes; toolMaterial and weaponMaterial map each step to an
 * item.
 */
private enum Tier { STONE, IRON, DIAMOND, NETHERITE }

/**
 * Same scheme as rollArmorTierByEnv. Example overworld RARE: stone 0.55, iron 0.44, diamond 0.06,
 * netherite 0, sum 1.05, so diamond is about 5.7%. Overworld loot never yields netherite tools,
 * since its rarity tops out at RARE and netherite weight is only added from EPIC up.
 */
private Tier rollTier(Rarity r, World.Environment env) {
    double wStone = 0, wIron = 0, wDia = 0, wNether = 0;
    switch (env) {
        case NETHER -> { wStone = 0.05; wIron = 0.45; wDia = 0.40; wNether = 0.10; }
        case THE_END -> { wStone = 0.00; wIron = 0.25; wDia = 0.45; wNether = 0.30; }
        case NORMAL -> { wStone = 0.55; wIron = 0.44; wDia = 0.01; wNether = 0.00; }
        default -> {}
    }

    switch (r) {
        case RARE -> { wDia += 0.05; }
        case EPIC -> { wDia += 0.10; wNether += 0.05; }
        case MYTHIC -> { wDia += 0.15; wNether += 0.15; }
        default -> {}
    }

    // The tiny floor keeps the multiplier positive when every weight is 0; the roll then never
    // goes negative and NETHERITE is returned.
    double sum = Math.max(0.000001, wStone + wIron + wDia + wNether);
    double roll = rng.nextDouble() * sum;

    if ((roll -= wStone) < 0) return Tier.STONE;
    if ((roll -= wIron) < 0) return Tier.IRON;
    if ((roll -= wDia) < 0) return Tier.DIAMOND;
    return Tier.NETHERITE;
}


/**
 * Unknown kinds fall back to a diamond pickaxe.
 */
private Material toolMaterial(String kind, Tier t) {
    return switch (kind) {
        case "PICKAXE" -> switch (t) {
            case STONE -> Material.STONE_PICKAXE;
            case IRON -> Material.IRON_PICKAXE;
            case DIAMOND -> Material.DIAMOND_PICKAXE;
            case NETHERITE -> Material.NETHERITE_PICKAXE;
        };
        case "SHOVEL" -> switch (t) {
            case STONE -> Material.STONE_SHOVEL;
            case IRON -> Material.IRON_SHOVEL;
            case DIAMOND -> Material.DIAMOND_SHOVEL;
            case NETHERITE -> Material.NETHERITE_SHOVEL;
        };
        case "HOE" -> switch (t) {
            case STONE -> Material.STONE_HOE;
            case IRON -> Material.IRON_HOE;
            case DIAMOND -> Material.DIAMOND_HOE;
            case NETHERITE -> Material.NETHERITE_HOE;
        };
        default -> Material.DIAMOND_PICKAXE;
    };
}

/**
 * Unknown kinds fall back to a diamond sword.
 */
private Material weaponMaterial(String kind, Tier t) {
    return switch (kind) {
        case "SWORD" -> switch (t) {
            case STONE -> Material.STONE_SWORD;
            case IRON -> Material.IRON_SWORD;
            case DIAMOND -> Material.DIAMOND_SWORD;
            case NETHERITE -> Material.NETHERITE_SWORD;
        };
        case "AXE" -> switch (t) {
            case STONE -> Material.STONE_AXE;
            case IRON -> Material.IRON_AXE;
            case DIAMOND -> Material.DIAMOND_AXE;
            case NETHERITE -> Material.NETHERITE_AXE;
        };
        default -> Material.DIAMOND_SWORD;
    };
}

/**
 * Slots other than the four armor slots fall back to the helmet of that tier.
 */
private Material armorMaterial(EquipmentSlot slot, ArmorTier t) {
    return switch (t) {
        case CHAIN -> switch (slot) {
            case HEAD -> Material.CHAINMAIL_HELMET;
            case CHEST -> Material.CHAINMAIL_CHESTPLATE;
            case LEGS -> Material.CHAINMAIL_LEGGINGS;
            case FEET -> Material.CHAINMAIL_BOOTS;
            default -> Material.CHAINMAIL_HELMET;
        };
        case IRON -> switch (slot) {
            case HEAD -> Material.IRON_HELMET;
            case CHEST -> Material.IRON_CHESTPLATE;
            case LEGS -> Material.IRON_LEGGINGS;
            case FEET -> Material.IRON_BOOTS;
            default -> Material.IRON_HELMET;
        };
        case DIAMOND -> switch (slot) {
            case HEAD -> Material.DIAMOND_HELMET;
            case CHEST -> Material.DIAMOND_CHESTPLATE;
            case LEGS -> Material.DIAMOND_LEGGINGS;
            case FEET -> Material.DIAMOND_BOOTS;
            default -> Material.DIAMOND_HELMET;
        };
        case NETHERITE -> switch (slot) {
            case HEAD -> Material.NETHERITE_HELMET;
            case CHEST -> Material.NETHERITE_CHESTPLATE;
            case LEGS -> Material.NETHERITE_LEGGINGS;
            case FEET -> Material.NETHERITE_BOOTS;
            default -> Material.NETHERITE_HELMET;
        };
    };
}

/**
 * Ordinal comparison: in the Nether any rarity declared before RARE becomes RARE, and in the End
 * any rarity declared before EPIC becomes EPIC; other environments pass through unchanged.
 */
private Rarity clampRarityByEnv(Rarity r, World.Environment env) {
    return switch (env) {
        case NETHER -> r.ordinal() < Rarity.RARE.ordinal() ? Rarity.RARE : r;
        case THE_END -> r.ordinal() < Rarity.EPIC.ordinal() ? Rarity.EPIC : r;
        default -> r;
    };
}
}
