/*
 * Turns ordinary equipment into rarity-tagged loot, changing the stack in place. A rarity is
 * either rolled from the profile's weights (tryAugment) or forced by the caller
 * (tryAugmentFixedRarity, and generateFixedRarity, which builds fresh one-item stacks).
 * augmentWithRarity then writes rarity, stats, perks, sockets, enchants, wear and a coloured name
 * onto the stack and rebuilds its lore. Every entry point first refuses disabled worlds, null or
 * disabled profiles, air, materials outside the profile and types that fail isTheosisEligible. The
 * boolean result only reports whether augmentation ran. Rarity colours are read from rarities.yml
 * each time an item is named.
 */
package draratec.theosis.modules.loot;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.RarityStatsService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.modules.perks.generation.PerkRollService;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class LootAugmentService {

  private final ConfigService config;
  private final LangService lang;
  private final TheosisItemService itemService;
  private final PerksModule perksModule;
  private final PerkRollService perkRollService;
  private final EnchantRollService enchantRollService;

  public LootAugmentService(
    ConfigService config,
    LangService lang,
    TheosisItemService itemService,
    PerksModule perksModule,
    PerkRollService perkRollService,
    EnchantRollService enchantRollService
  ) {
    this.config = config;
    this.lang = lang;
    this.itemService = itemService;
    this.perksModule = perksModule;
    this.perkRollService = perkRollService;
    this.enchantRollService = enchantRollService;
  }

  /**
   * Creates a new item of the given rarity from a shuffled pick of the profile's
   * allowed materials. Returns null if no material could be augmented.
   */
  public ItemStack generateFixedRarity(
    LootProfile profile,
    World world,
    Random random,
    String locale,
    Rarity rarity
  ) {
    // Bails out before copying anything, so a disabled world or profile costs nothing and yields
    // null rather than an empty item.
    if (profile == null || !profile.enabled() || config.isWorldDisabled(world)) return null;

    // Copied because shuffle reorders in place and the profile's set is shared and may be
    // unmodifiable; shuffling with the caller's Random keeps the order reproducible for a seeded
    // generator.
    List<Material> materials = new ArrayList<>(profile.allowedMaterials());
    Collections.shuffle(materials, random);
    for (Material material : materials) {
      // Block-only or air materials cannot form a one-item stack, so they are skipped. The
      // remaining materials are tried in shuffled order until one passes the checks in
      // tryAugmentFixedRarity, so a profile listing only ineligible types yields null.
      if (material == null || material.isAir() || !material.isItem()) continue;
      ItemStack candidate = new ItemStack(material, 1);
      if (tryAugmentFixedRarity(candidate, profile, world, random, locale, rarity)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Like {@link #tryAugment(ItemStack, LootProfile, World, Random, String)} but
   * enforces a specific rarity instead of rolling for one.
   */
  public boolean tryAugmentFixedRarity(
    ItemStack item,
    LootProfile profile,
    World world,
    Random random,
    String openerLocale,
    Rarity forcedRarity
  ) {
    if (config.isWorldDisabled(world)) return false;
    if (forcedRarity == null) return false;
    if (item == null || item.getType().isAir()) return false;
    if (profile == null || !profile.enabled()) return false;

    Material type = item.getType();
    // Both the profile whitelist and the global eligibility list must accept the type; either
    // alone is not enough.
    if (!profile.isMaterialAllowed(type)) return false;
    if (!isTheosisEligible(type)) return false;

    return augmentWithRarity(item, profile, world, random, openerLocale, forcedRarity);
  }

  /**
   * Roll a rarity from the given profile for the given item, then
   * roll perks, sockets, optional enchants, apply vanilla wear,
   * rarity-colored display name, rebuild lore.
   */
  public boolean tryAugment(
    ItemStack item,
    LootProfile profile,
    World world,
    Random random,
    String openerLocale
  ) {
    if (config.isWorldDisabled(world)) return false;
    if (item == null || item.getType().isAir()) return false;
    if (profile == null || !profile.enabled()) return false;

    Material type = item.getType();
    if (!profile.isMaterialAllowed(type)) return false;
    if (!isTheosisEligible(type)) return false;

    // Null here means the profile's weights sum to zero or below, and the item is left untouched.
    Rarity rarity = rollRarity(profile, random);
    if (rarity == null) return false;

    return augmentWithRarity(item, profile, world, random, openerLocale, rarity);
  }

  /**
   * Shared augmentation logic — assigns a known rarity to the item,
   * rolls perks, sockets, enchants, names.
   */
  private boolean augmentWithRarity(
    ItemStack item, LootProfile profile, World world,
    Random random, String openerLocale, Rarity rarity
  ) {
    if (rarity == null) return false;

    // Rarity is stored before stats and perks are rolled; a failure in the stats step is only
    // logged, and augmentation goes on without those stats.
    itemService.setRarity(item, rarity);

    RarityStatsService rarityStatsService = perksModule.plugin().rarityStatsService();
    if (rarityStatsService != null) {
      try {
        rarityStatsService.applyOrRoll(item);
      } catch (Throwable t) {
        perksModule.plugin().getLogger().warning(
          "[Loot] Failed to apply rarity stats to "
          + item.getType() + ": " + t.getClass().getSimpleName() + " - " + t.getMessage()
        );
      }
    }

    // A null result or a null perk list becomes an empty list, so setPerks always receives a
    // non-null list.
    PerkRollService.RollResult rr = perkRollService.rollForItem(item, rarity);
    List<PerkInstance> rolledPerks = (rr != null && rr.perks() != null) ? rr.perks() : List.of();
    // The filter sees only enchantments already on the stack at this point, because the rolled
    // enchants are added further down.
    rolledPerks = filterSoulboundIfVanishing(item, rolledPerks);
    itemService.setPerks(item, rolledPerks);

    // Socket count comes from the profile's per-rarity range, 0..1 when unset, and is floored at
    // 0. Example: a range of (3, 1) is swapped to 1..3 and might roll 2.
    int sockets = Math.max(0, profile.socketCountRangeFor(rarity).clampRoll(random));
    itemService.setSockets(item, sockets);

    // Enchanting, wear and naming each write item meta back onto the stack; the values below are
    // written again afterwards so the stored rarity, perks and sockets sit on the final meta.
    enchantRollService.applyUnsafeEnchants(item, profile, random, rarity);
    applyRandomWear(item, profile, rarity, random);
    applyDisplayName(item, rarity, random);

    itemService.setRarity(item, rarity);
    itemService.setPerks(item, rolledPerks);
    itemService.setSockets(item, sockets);

    // Unlike the first stats call, errors here are swallowed without logging.
    if (rarityStatsService != null) {
      try {
        rarityStatsService.reapplyStored(item);
      } catch (Throwable ignored) {}
    }

    // Lore is rebuilt last, once every stored value it displays is on the item.
    String locale = resolveLocale(openerLocale);
    itemService.rebuildLore(item, locale, perksModule.registry());

    return true;
  }

  /**
   * A non-blank loot.locale setting overrides the opener's locale. A candidate is accepted when
   * lang.raw returns non-null after loading it; otherwise the default locale, then the fallback
   * locale, are tried, and "en_us" is returned if none load. Example: opener "de_de", loot.locale
   * "fr_fr" with no fr_fr data, default locale loaded, so the default is returned.
   */
  private String resolveLocale(String requestedLocale) {
    String norm = LangService.normalize(requestedLocale);

    String forced = perksModule.plugin().getConfig().getString("loot.locale", "");
    if (forced != null && !forced.isBlank()) {
      norm = LangService.normalize(forced);
    }

    try { lang.loadLocale(norm); } catch (Throwable ignored) {}
    if (lang.raw(norm) != null) return norm;

    try {
      String def = LangService.normalize(config.defaultLocale());
      lang.loadLocale(def);
      if (lang.raw(def) != null) return def;
    } catch (Throwable ignored) {}

    try {
      String fb = LangService.normalize(config.fallbackLocale());
      lang.loadLocale(fb);
      if (lang.raw(fb) != null) return fb;
    } catch (Throwable ignored) {}

    return "en_us";
  }

  /**
   * Matching is by enum-name suffix or exact name, so any material whose name follows these
   * patterns qualifies (NETHERITE_SWORD ends in "_SWORD"). "_AXE" does not match pickaxes, since
   * their names end in "K" + "AXE".
   */
  public static boolean isTheosisEligible(Material m) {
    if (m == null) return false;
    String n = m.name();

    return n.endsWith("_SWORD")
      || n.endsWith("_AXE")
      || n.endsWith("_PICKAXE")
      || n.endsWith("_SHOVEL")
      || n.endsWith("_HOE")
      || n.endsWith("_HELMET")
      || n.endsWith("_CHESTPLATE")
      || n.endsWith("_LEGGINGS")
      || n.endsWith("_BOOTS")

      || n.equals("BOW")
      || n.equals("CROSSBOW")
      || n.equals("TRIDENT")
      || n.equals("MACE")

      || n.equals("SHIELD")
      || n.endsWith("_HORSE_ARMOR")
      || n.endsWith("_SPEAR")

      || n.equals("FLINT_AND_STEEL")
      || n.equals("SHEARS")
      || n.equals("SPYGLASS")
      || n.equals("BUNDLE")
      || n.endsWith("_BUNDLE")
      || n.equals("WOLF_ARMOR")

      || n.equals("FISHING_ROD")
      || n.equals("BRUSH");
  }

  /**
   * Weighted pick: negative weights count as zero, r is uniform in [0, total), and entries are
   * walked in EnumMap order (enum declaration order) until the running sum exceeds r. Example:
   * COMMON 60, RARE 30, EPIC 10 gives total 100; r = 75 passes 60, then stops at 90, giving RARE.
   */
  private Rarity rollRarity(LootProfile p, Random random) {
    int total = 0;
    for (Map.Entry<Rarity, Integer> e : p.rarityWeights().entrySet()) {
      total += Math.max(0, e.getValue());
    }
    if (total <= 0) return null;

    int r = random.nextInt(total);
    int acc = 0;
    for (Map.Entry<Rarity, Integer> e : p.rarityWeights().entrySet()) {
      int w = Math.max(0, e.getValue());
      if (w <= 0) continue;
      acc += w;
      if (r < acc) return e.getKey();
    }
    return Rarity.COMMON;
  }

  /**
   * Leaves a random share of durability: a base percentage band chosen by profile id, raised by
   * rarity, clamped, then converted to a damage value.
   */
  private void applyRandomWear(ItemStack item, LootProfile profile, Rarity rarity, Random random) {
    if (item == null || item.getType().isAir()) return;
    // Items without durability, meta that is not Damageable, and a max durability of 1 all return
    // unchanged, since there is no wear to apply.
    if (item.getType().getMaxDurability() <= 0) return;

    ItemMeta meta = item.getItemMeta();
    if (!(meta instanceof Damageable damageable)) return;

    int maxDurability = item.getType().getMaxDurability();
    if (maxDurability <= 1) return;

    int minRemain;
    int maxRemain;

    // Profile ids are compared lower-cased; any unknown id gets the same 35..90 band as "nether".
    switch (profile.id().toLowerCase(Locale.ROOT)) {
      case "overworld" -> {
        minRemain = 25;
        maxRemain = 85;
      }
      case "nether" -> {
        minRemain = 35;
        maxRemain = 90;
      }
      case "end" -> {
        minRemain = 50;
        maxRemain = 95;
      }
      default -> {
        minRemain = 35;
        maxRemain = 90;
      }
    }

    // COMMON and any rarity not listed get no bonus; higher rarities raise the minimum more than
    // the maximum, narrowing the band toward fuller durability.
    switch (rarity) {
      case UNCOMMON -> {
        minRemain += 5;
        maxRemain += 2;
      }
      case RARE -> {
        minRemain += 10;
        maxRemain += 3;
      }
      case EPIC -> {
        minRemain += 18;
        maxRemain += 4;
      }
      case MYTHIC -> {
        minRemain += 25;
        maxRemain += 5;
      }
      default -> {
      }
    }

    // After clamping, the minimum lies in 5..99 and the maximum in min..100, so the band is never
    // empty. Example: "end" with MYTHIC gives 75..100.
    minRemain = Math.max(5, Math.min(99, minRemain));
    maxRemain = Math.max(minRemain, Math.min(100, maxRemain));

    int remainPercent = minRemain + random.nextInt((maxRemain - minRemain) + 1);
    // Example: an item with 250 max durability and a 40% roll keeps 100 points, so damage is 150.
    // At least one point always remains.
    int remaining = Math.max(1, (int) Math.round(maxDurability * (remainPercent / 100.0)));
    int damage = Math.max(0, maxDurability - remaining);

    // Caps damage at max - 1, so an item is never generated at zero durability.
    damage = Math.min(damage, maxDurability - 1);

    damageable.setDamage(damage);
    item.setItemMeta(damageable);
  }

  /**
   * Only when the item carries Curse of Vanishing does this return a new list. That list drops any
   * perk whose id equals "theosis:soulbound" in any case, plus null perks and null ids. Otherwise
   * the same list instance is returned.
   */
  private List<PerkInstance> filterSoulboundIfVanishing(ItemStack item, List<PerkInstance> perks) {
    if (item == null || item.getType().isAir()) return perks;
    if (perks == null || perks.isEmpty()) return perks;

    if (!item.containsEnchantment(Enchantment.VANISHING_CURSE)) return perks;

    List<PerkInstance> filtered = new ArrayList<>();
    for (PerkInstance perk : perks) {
      if (perk == null || perk.perkId() == null) continue;
      if ("theosis:soulbound".equalsIgnoreCase(perk.perkId())) continue;
      filtered.add(perk);
    }
    return filtered;
  }

  /**
   * Apply display name with personality theme.
   * Uses rarity color from rarities.yml (matching rarity system).
   *
   * Pipeline:
   * 1) Try names.yml pool per material key (SWORD/AXE/etc.)
   * 2) Fall back to vanilla-ish material name
   * 3) Rarity color prefix from rarities.yml on the fallback name, and on pooled names when forcing
   * 4) If forcing rarity color, strip all previous color codes first
   */
  private void applyDisplayName(ItemStack item, Rarity rarity, Random random) {
    if (item == null || item.getType().isAir()) return;

    ItemMeta meta = item.getItemMeta();
    if (meta == null) return;

    // Both settings default to true when absent from the main config.
    boolean namePersonality = perksModule.plugin().getConfig().getBoolean("loot.name_personality", true);
    boolean forceRarityColor = perksModule.plugin().getConfig().getBoolean("loot.force_rarity_color_on_name", true);

    // Get rarity color from rarities.yml
    String rarityColor = getRarityColor(rarity);

    String finalName = null;

    // 1) Try personality pool from names.yml
    if (namePersonality) {
      String key = toNamesKey(item.getType());
      List<String> pool = loadNamePool(key);
      if (!pool.isEmpty()) {
        // Each pool entry is equally likely; the pick uses the shared Random, so seeded runs name
        // items identically.
        String picked = pool.get(random.nextInt(pool.size()));

        if (forceRarityColor) {
          // Remove existing color codes, then apply rarity color
          String stripped = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', picked));
          finalName = color(rarityColor + stripped);
        } else {
          finalName = color(picked);
        }
      }
    }

    // 2) Fall back to vanilla-ish material name
    if (finalName == null || finalName.isBlank()) {
      String vanilla = prettifyMaterialName(item.getType().name());
      finalName = color(rarityColor + vanilla);
    }

    meta.setDisplayName(finalName);
    item.setItemMeta(meta);
  }

  /**
   * Load rarity color from rarities.yml.
   * Returns the configured color code, or "&f" if none is set.
   */
  private String getRarityColor(Rarity rarity) {
    // Reloads rarities.yml from disk on every call. The key uses the enum name, for example
    // rarities.EPIC.color, and a missing file or key gives "&f".
    try {
      File f = new File(perksModule.plugin().getDataFolder(), "rarities.yml");
      YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
      return y.getString("rarities." + rarity.name() + ".color", "&f");
    } catch (Exception e) {
      return "&f"; // fallback white
    }
  }

  /**
   * Tries the type-specific list, then item_names.UNIVERSAL; an empty result makes
   * applyDisplayName fall back to the material name.
   */
  private List<String> loadNamePool(String typeKey) {
    FileConfiguration names = resolveNamesConfig();
    if (names == null) return List.of();

    List<String> list = names.getStringList("item_names." + typeKey);
    if (list == null || list.isEmpty()) {
      list = names.getStringList("item_names.UNIVERSAL");
    }
    return (list == null) ? List.of() : list;
  }

  /**
   * The names file held by the config service is preferred. If that is null or throws, the bundled
   * names.yml is copied into the data folder without overwriting an existing one, and loaded
   * directly; null is returned only if that step throws.
   */
  private FileConfiguration resolveNamesConfig() {
    try {
      FileConfiguration loaded = config.names();
      if (loaded != null) return loaded;
    } catch (Throwable ignored) {}

    try {
      File f = new File(perksModule.plugin().getDataFolder(), "names.yml");
      if (!f.exists()) {
        perksModule.plugin().saveResource("names.yml", false);
      }
      return YamlConfiguration.loadConfiguration(f);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Map material name to names.yml keys.
   */
  private String toNamesKey(Material m) {
    // Eligible types without their own key here, such as FISHING_ROD, SHEARS, WOLF_ARMOR or
    // bundles, fall through to UNIVERSAL.
    String n = m.name();
    if (n.endsWith("_SWORD")) return "SWORD";
    if (n.endsWith("_AXE")) return "AXE";
    if (n.endsWith("_PICKAXE")) return "PICKAXE";
    if (n.endsWith("_SHOVEL")) return "SHOVEL";
    if (n.endsWith("_HOE")) return "HOE";

    if (n.endsWith("_HELMET")) return "HELMET";
    if (n.endsWith("_CHESTPLATE")) return "CHESTPLATE";
    if (n.endsWith("_LEGGINGS")) return "LEGGINGS";
    if (n.endsWith("_BOOTS")) return "BOOTS";

    if (n.equals("BOW")) return "BOW";
    if (n.equals("CROSSBOW")) return "CROSSBOW";
    if (n.equals("TRIDENT")) return "TRIDENT";
    if (n.equals("MACE")) return "MACE";

    if (n.equals("SHIELD")) return "SHIELD";
    if (n.endsWith("_HORSE_ARMOR")) return "HORSE_ARMOR";
    if (n.endsWith("_SPEAR")) return "SPEAR";

    return "UNIVERSAL";
  }

  /**
   * Convert "DIAMOND_SWORD" -> "Diamond Sword"
   */
  private String prettifyMaterialName(String raw) {
    // Empty pieces from doubled underscores are skipped. Example: "NETHERITE_HORSE_ARMOR" becomes
    // "Netherite Horse Armor".
    String lower = raw.toLowerCase(Locale.ROOT).replace('_', ' ');
    String[] parts = lower.split(" ");
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      if (p.isEmpty()) continue;
      sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(" ");
    }
    return sb.toString().trim();
  }

  /**
   * Only '&'-prefixed codes are converted to section-sign colour codes.
   */
  private String color(String s) {
    return ChatColor.translateAlternateColorCodes('&', s);
  }
}
