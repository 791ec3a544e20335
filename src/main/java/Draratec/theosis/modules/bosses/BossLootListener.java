/*
 * Adds one extra item drop when a boss, or a small slime carrying the boss marker, dies. Minions
 * never get one, and other entities are ignored. A configured chance is rolled first; trolls
 * always pass it, always clear vanilla drops and use the dimension's rarity cap instead of their
 * own rarity. The item comes from the world environment's loot profile through four fallback
 * stages: weighted boss pool, form rebuilt with an allowed tier family, weighted tier-only pool,
 * then the unweighted whole pool. Each candidate must pass the augmenter at the fixed rarity. One
 * family-weight table decides both which tiers a rarity allows and how likely each tier is.
 */
package draratec.theosis.modules.bosses;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.core.Rarity;
import draratec.theosis.modules.loot.LootAugmentService;
import draratec.theosis.modules.loot.LootModule;
import draratec.theosis.modules.loot.LootProfile;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class BossLootListener implements Listener {

  /**
   * Tier families, matched as NAME_ prefixes in this order; the first match wins.
   */
  private static final String[] FAMILY_PREFIXES = {
      "WOODEN", "STONE", "COPPER", "GOLDEN",
      "CHAINMAIL", "IRON", "DIAMOND", "NETHERITE", "LEATHER"
  };

  private final TheosisPlugin plugin;
  private final ConfigService config;
  /**
   * One generator serves the drop-chance roll and every pick, and it is also handed to the
   * augmenter.
   */
  private final Random random = new Random();

  /**
   * The boss byte is 1 for a boss and 0 for a minion.
   */
  private final NamespacedKey KEY_BOSS;
  /**
   * Holds a Rarity constant name as a string, read case-insensitively.
   */
  private final NamespacedKey KEY_RARITY;
  /**
   * A byte of 1 marks a troll boss.
   */
  private final NamespacedKey KEY_TROLL;

  public BossLootListener(TheosisPlugin plugin, ConfigService config) {
    this.plugin = plugin;
    this.config = config;
    this.KEY_BOSS = new NamespacedKey(plugin, "boss");
    this.KEY_RARITY = new NamespacedKey(plugin, "boss_rarity");
    this.KEY_TROLL = new NamespacedKey(plugin, "boss_troll");
  }

  /**
   * MONITOR priority makes this handler run after the event's lower-priority handlers.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onDeath(EntityDeathEvent e) {
    if (!(e.getEntity() instanceof LivingEntity le)) return;

    // Minions must never drop theosis items.
    if (isBossMinion(le)) return;

    // A slime child must itself carry the boss marker, so this test also covers the marker check
    // for it; the minion check above runs first, so a minion-tagged slime is excluded.
    final boolean slimeChild = isSlimeChild(le);
    if (!slimeChild && !hasBossMarker(le)) return;

    boolean troll = isTroll(le);

    // Chance decision (trolls always succeed)
    double chance;
    if (troll) chance = 1.0;
    else if (slimeChild) chance = clamp01(config.bosses().getDouble("bosses.loot.slime_child_item_chance", 0.12));
    else chance = clamp01(config.bosses().getDouble("bosses.loot.theosis_item_chance", 0.80));

    if (chance <= 0.0) return;
    // nextDouble is in [0, 1), so a chance of 1.0 always passes and 0.12 passes about 12% of the
    // time.
    if (random.nextDouble() > chance) return;

    LootModule loot = plugin.moduleManager().lootModule();
    // Without a loot module, profiles or augmenter, no item is added and vanilla drops are left
    // untouched.
    if (loot == null || loot.profiles() == null || loot.augmenter() == null) return;

    LootProfile profile = loot.profiles().byWorldEnvironment(le.getWorld().getEnvironment());
    if (profile == null || !profile.enabled()) return;

    boolean clearVanilla = config.bosses().getBoolean("bosses.loot.clear_vanilla_drops", false);
    if (troll) clearVanilla = true;

    // Clearing happens only after the chance roll and the profile checks pass, and before the item
    // is built, so a failed build can still leave the drops empty.
    if (clearVanilla) e.getDrops().clear();

    // Passed to the augmenter; "en_us" is used when no player got the kill.
    String locale = "en_us";
    Player killer = le.getKiller();
    if (killer != null) locale = killer.getLocale();

    Rarity rarity = troll ? capForWorld(le.getWorld()) : readBossRarity(le);

    ItemStack drop = buildBossDrop(
        loot.augmenter(),
        profile,
        le.getWorld(),
        rarity,
        locale
    );

    // Null means all four stages failed.
    if (drop == null) return;

    le.getWorld().dropItemNaturally(le.getLocation(), drop);
  }

  /**
   * A boss is a PDC boss byte of 1, a tag "theosis_boss", or any tag starting "theosis_boss:", all
   * case-insensitive. The minion tag "theosis_boss_minion" matches none of these, because it uses
   * an underscore rather than a colon.
   */
  private boolean hasBossMarker(LivingEntity e) {
    Byte b = e.getPersistentDataContainer().get(KEY_BOSS, PersistentDataType.BYTE);
    if (b != null && b == (byte) 1) return true;

    for (String tag : e.getScoreboardTags()) {
      if ("theosis_boss".equalsIgnoreCase(tag)) return true;
      if (tag != null && tag.toLowerCase(Locale.ROOT).startsWith("theosis_boss:")) return true;
    }
    return false;
  }

  /**
   * Minions are not eligible for theosis item drops.
   *
   * Minions are marked with either:
   *  - scoreboard tag: theosis_boss_minion
   *  - PDC boss=0
   */
  private boolean isBossMinion(LivingEntity e) {
    // Tag-based minion marker
    for (String tag : e.getScoreboardTags()) {
      if (tag == null) continue;
      if (tag.equalsIgnoreCase("theosis_boss_minion")) return true;
    }
    // PDC minion flag
    Byte b = e.getPersistentDataContainer().get(KEY_BOSS, PersistentDataType.BYTE);
    // An absent key means the entity is not a minion.
    return b != null && b == (byte) 0;
  }

  private boolean isSlimeChild(LivingEntity e) {
    if (!(e instanceof Slime slime)) return false;
    if (isBossMinion(e)) return false;
    if (!hasBossMarker(e)) return false;

    // The configured boss size is raised to at least 2. With the default of 4, sizes 1 to 3 count
    // as children, while the size-4 boss itself uses the normal boss chance.
    int bossSize = Math.max(2, config.bosses().getInt("bosses.kits.slime.boss_size", 4));
    return slime.getSize() < bossSize;
  }

  /**
   * A troll is a PDC troll byte of 1 or the exact tag "theosis_boss:troll", ignoring case.
   */
  private boolean isTroll(LivingEntity e) {
    Byte b = e.getPersistentDataContainer().get(KEY_TROLL, PersistentDataType.BYTE);
    if (b != null && b == (byte) 1) return true;

    for (String tag : e.getScoreboardTags()) {
      if (tag == null) continue;
      if (tag.equalsIgnoreCase("theosis_boss:troll")) return true;
    }
    return false;
  }

  /**
   * The PDC value is tried first, then each "theosis_boss:" tag, so "theosis_boss:epic" gives
   * EPIC. Unparsable values are skipped, and RARE is the default when nothing parses.
   */
  private Rarity readBossRarity(LivingEntity e) {
    String s = e.getPersistentDataContainer().get(KEY_RARITY, PersistentDataType.STRING);
    if (s != null) {
      try { return Rarity.valueOf(s.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) {}
    }

    for (String tag : e.getScoreboardTags()) {
      if (tag == null) continue;
      String low = tag.toLowerCase(Locale.ROOT);
      if (!low.startsWith("theosis_boss:")) continue;
      // The prefix is the same length in the original and lower-cased tag, so cutting the original
      // is equivalent; upper-casing then normalises the name.
      String raw = tag.substring("theosis_boss:".length());
      try { return Rarity.valueOf(raw.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) {}
    }

    return Rarity.RARE;
  }

  private Rarity capForWorld(World w) {
    // Environments other than NORMAL, NETHER and THE_END read the overworld cap.
    String dim = switch (w.getEnvironment()) {
      case NORMAL -> "overworld";
      case NETHER -> "nether";
      case THE_END -> "end";
      default -> "overworld";
    };

    String cap = config.bosses().getString("bosses.dimension_caps." + dim, "EPIC");
    // A value that is not a Rarity name falls through to EPIC, the same as a missing key.
    try { return Rarity.valueOf(cap.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) {}
    return Rarity.EPIC;
  }

  /**
   * Weighted boss drop logic:
   * - Form = material name suffix after the tier family prefix (e.g. SWORD in DIAMOND_SWORD)
   * - Tier = family allowed by the rarity rules
   *
   * Each stage tries to augment a candidate at the fixed rarity and falls back to the next one.
   */
  private ItemStack buildBossDrop(
      LootAugmentService aug,
      LootProfile profile,
      World world,
      Rarity rarity,
      String locale
  ) {
    // 1) Weighted pick from the profile pool, filtered by rarity
    List<Material> profilePool = new ArrayList<>(profile.allowedMaterials());
    // An empty profile pool gives no drop, and stage 4 would fail on it.
    if (profilePool.isEmpty()) return null;

    // Keeps non-tier items and tier items whose family has a positive weight for this rarity.
    List<Material> bossPool = filterBossPoolByRarity(profilePool, rarity);

    // Up to 60 augment attempts; a null pick means the filtered pool is empty.
    for (int tries = 0; tries < 60; tries++) {
      Material mat = pickWeightedBossMaterial(bossPool, rarity);
      if (mat == null) break;

      ItemStack it = new ItemStack(mat, 1);
      boolean ok = aug.tryAugmentFixedRarity(it, profile, world, random, locale, rarity);
      if (ok) return it;
    }

    // 2) Fallback: form + rarity-appropriate tier family
    List<String> forms = extractBossDropForms(profilePool); // e.g. SWORD from WOODEN_SWORD
    for (int tries = 0; tries < 60; tries++) {
      // Null here means 30 family-and-form combinations in a row named no Material.
      Material mat = pickBossTieredMaterial(forms, rarity);
      if (mat == null) break;

      ItemStack it = new ItemStack(mat, 1);
      boolean ok = aug.tryAugmentFixedRarity(it, profile, world, random, locale, rarity);
      if (ok) return it;
    }

    // 3) Weighted family sampling limited to families allowed for this rarity
    List<Material> filtered = filterLegacyPoolByBossRarity(profilePool, rarity);
    for (int tries = 0; tries < 30; tries++) {
      Material mat = pickWeightedLegacyMaterial(filtered, rarity);
      if (mat == null) break;

      ItemStack it = new ItemStack(mat, 1);
      boolean ok = aug.tryAugmentFixedRarity(it, profile, world, random, locale, rarity);
      if (ok) return it;
    }

    // 4) Final fallback: unweighted pick from the whole profile pool
    for (int tries = 0; tries < 15; tries++) {
      Material mat = profilePool.get(random.nextInt(profilePool.size()));
      ItemStack it = new ItemStack(mat, 1);
      boolean ok = aug.tryAugmentFixedRarity(it, profile, world, random, locale, rarity);
      if (ok) return it;
    }

    return null;
  }

/** Drops air and tiered items whose family is not allowed for the boss rarity; non-tier items are kept. */
private List<Material> filterBossPoolByRarity(List<Material> pool, Rarity bossRarity) {
  List<Material> out = new ArrayList<>();
  for (Material mat : pool) {
    if (mat == null || mat.isAir()) continue;

    String family = materialFamily(mat.name());
    if (family != null && !isFamilyAllowedForRarity(family, bossRarity)) continue;

    out.add(mat);
  }
  return out;
}

/**
 * Roulette pick over cumulative weights. At RARE, IRON_SWORD (1.0), DIAMOND_SWORD (0.15) and
 * IRON_HORSE_ARMOR (0.35) give a total of 1.5. A roll of 1.2 passes the running sums 1.0 and 1.15
 * and lands on the horse armor at 1.5.
 */
private Material pickWeightedBossMaterial(List<Material> pool, Rarity rarity) {
  if (pool == null || pool.isEmpty()) return null;

  double total = 0.0;
  List<Double> weights = new ArrayList<>(pool.size());

  for (Material mat : pool) {
    double w = bossMaterialWeight(mat, rarity);
    weights.add(w);
    total += w;
  }

  if (total <= 0.0) {
    return pool.get(random.nextInt(pool.size()));
  }

  double roll = random.nextDouble() * total;
  double acc = 0.0;

  for (int i = 0; i < pool.size(); i++) {
    acc += weights.get(i);
    if (roll <= acc) return pool.get(i);
  }
  // Reached only if rounding leaves the roll above the final sum.
  return pool.get(pool.size() - 1);
}

/**
 * Non-tier items weigh 1.0 and tiered items take their family weight; horse armor is scaled by
 * 0.35, so DIAMOND_HORSE_ARMOR at RARE weighs 0.15 × 0.35 = 0.0525.
 */
private double bossMaterialWeight(Material mat, Rarity rarity) {
  if (mat == null) return 0.0;

  String family = materialFamily(mat.name());
  if (family == null) return 1.0; // non-tier items get baseline weight

  double familyWeight = weightForFamily(family, rarity);
  if (familyWeight <= 0.0) return 0.0;

  // Horse armor gets a reduced weight within its family
  if (mat.name().endsWith("_HORSE_ARMOR")) {
    return familyWeight * 0.35;
  }

  return familyWeight;
}

private List<String> extractBossDropForms(List<Material> pool) {
  Set<String> forms = new LinkedHashSet<>();

  for (Material mat : pool) {
    if (mat == null) continue;
    String name = mat.name();

    String family = materialFamily(name);
    if (family == null) continue;

    String prefix = family + "_";
    // Skips a name that is only the prefix, which would leave an empty form.
    if (name.length() <= prefix.length()) continue;

    forms.add(name.substring(prefix.length()));
  }

  return new ArrayList<>(forms);
}

/**
 * A rolled family and form may not name a real Material, so up to 30 combinations are tried.
 */
private Material pickBossTieredMaterial(List<String> forms, Rarity bossRarity) {
  if (forms == null || forms.isEmpty()) return null;

  for (int tries = 0; tries < 30; tries++) {
    String family = rollFamilyForBossRarity(bossRarity);
    if (family == null) return null;

    String form = forms.get(random.nextInt(forms.size()));
    Material mat = matchMaterial(family + "_" + form);
    if (mat != null) return mat;
  }
  return null;
}

private List<Material> filterLegacyPoolByBossRarity(List<Material> pool, Rarity bossRarity) {
  List<Material> out = new ArrayList<>();
  for (Material mat : pool) {
    if (mat == null) continue;
    String family = materialFamily(mat.name());
    if (family == null) continue;
    if (!isFamilyAllowedForRarity(family, bossRarity)) continue;
    out.add(mat);
  }
  return out;
}

/**
 * Weights come only from the family, and negative weights count as zero.
 */
private Material pickWeightedLegacyMaterial(List<Material> pool, Rarity bossRarity) {
  if (pool == null || pool.isEmpty()) return null;

  double total = 0.0;
  List<Double> weights = new ArrayList<>(pool.size());

  for (Material mat : pool) {
    double w = weightForFamily(materialFamily(mat.name()), bossRarity);
    if (w < 0) w = 0;
    weights.add(w);
    total += w;
  }

  if (total <= 0.0) return pool.get(random.nextInt(pool.size()));

  double roll = random.nextDouble() * total;
  double acc = 0.0;

  for (int i = 0; i < pool.size(); i++) {
    acc += weights.get(i);
    if (roll <= acc) return pool.get(i);
  }
  return pool.get(pool.size() - 1);
}

/**
 * These tables hold the same families and weights as weightForFamily, so stage 2 rolls only
 * families the rarity allows. At EPIC the total is 2.02, so NETHERITE comes up about 1% of the
 * time.
 */
private String rollFamilyForBossRarity(Rarity bossRarity) {
  return switch (bossRarity) {
    case COMMON, UNCOMMON -> rollWeightedFamilies(
        new String[]{ "COPPER", "STONE", "CHAINMAIL", "IRON" },
        new double[]{ 0.45,     0.45,    0.45,        0.45 }
    );

    case RARE -> rollWeightedFamilies(
        new String[]{ "IRON", "GOLDEN", "CHAINMAIL", "DIAMOND" },
        new double[]{ 1.0,    1.0,      1.0,         0.15 }
    );

    case EPIC -> rollWeightedFamilies(
        new String[]{ "DIAMOND", "IRON", "NETHERITE" },
        new double[]{ 1.0,       1.0,    0.02 }
    );

    case MYTHIC -> rollWeightedFamilies(
        new String[]{ "DIAMOND", "NETHERITE", "IRON" },
        new double[]{ 1.0,       1.0,          0.12 }
    );
  };
}

/**
 * Negative weights count as zero. If every weight is zero the first family is returned, and null
 * is returned when the arrays are empty or differ in length.
 */
private String rollWeightedFamilies(String[] families, double[] weights) {
  if (families == null || weights == null || families.length == 0 || families.length != weights.length) return null;

  double total = 0.0;
  for (double w : weights) total += Math.max(0.0, w);
  if (total <= 0.0) return families[0];

  double roll = random.nextDouble() * total;
  double acc = 0.0;

  for (int i = 0; i < families.length; i++) {
    acc += Math.max(0.0, weights[i]);
    if (roll <= acc) return families[i];
  }

  return families[families.length - 1];
}

private boolean isFamilyAllowedForRarity(String family, Rarity bossRarity) {
  return weightForFamily(family, bossRarity) > 0.0;
}

/**
 * WOODEN and LEATHER have zero weight at every rarity, and GOLDEN is weighted only at RARE. The
 * switch has no default branch, so it covers every Rarity constant.
 */
private double weightForFamily(String family, Rarity bossRarity) {
  if (family == null) return 0.0;

  return switch (bossRarity) {
    case MYTHIC -> switch (family) {
      case "DIAMOND" -> 1.0;
      case "NETHERITE" -> 1.0;
      case "IRON" -> 0.12;
      default -> 0.0;
    };

    case EPIC -> switch (family) {
      case "DIAMOND" -> 1.0;
      case "IRON" -> 1.0;
      case "NETHERITE" -> 0.02;
      default -> 0.0;
    };

    case RARE -> switch (family) {
      case "IRON" -> 1.0;
      case "GOLDEN" -> 1.0;
      case "CHAINMAIL" -> 1.0;
      case "DIAMOND" -> 0.15;
      default -> 0.0;
    };

    case COMMON, UNCOMMON -> switch (family) {
      case "COPPER", "STONE", "CHAINMAIL", "IRON" -> 0.45;
      default -> 0.0;
    };
  };
}

  /**
   * For example, IRON_HORSE_ARMOR gives IRON; a name with no listed prefix gives null and counts
   * as a non-tier item.
   */
  private String materialFamily(String materialName) {
    if (materialName == null || materialName.isBlank()) return null;

    for (String family : FAMILY_PREFIXES) {
      if (materialName.startsWith(family + "_")) return family;
    }

    return null;
  }

  /**
   * Returns null when the name is not an exact Material constant.
   */
  private Material matchMaterial(String materialName) {
    if (materialName == null || materialName.isBlank()) return null;

    try {
      return Material.valueOf(materialName.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  private double clamp01(double v) {
    if (v < 0.0) return 0.0;
    return Math.min(v, 1.0);
  }
}
