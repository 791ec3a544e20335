/*
 * Gives swords, axes, tridents, spears, maces, armor pieces and elytra rarity-based stat rolls
 * that are kept in the item's persistent data container, turned into attribute modifiers and, for
 * weapons, shown as a custom tooltip block. applyOrRoll is the main path. It picks a profile from
 * the material name and reads the stored stats. It rolls new ones from the rarities config when
 * none exist or the profile changed, and migrates older stored versions. It then strips its own
 * modifiers and lore, adds them again and writes the meta back. reapplyStored and migrateIfNeeded
 * follow the same path but never roll, while reroll and clear wipe stored data, modifiers,
 * rendered lore and the hide-attributes flag; refreshEnchantLore only rewrites the damage and
 * mining-efficiency lines of an existing weapon block so they follow Sharpness and Efficiency.
 */
package draratec.theosis.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.TheosisPlugin;
import draratec.theosis.config.ConfigService;
import draratec.theosis.util.AdventureLoreCompat;
import draratec.theosis.util.PersistentDataNumbers;
import draratec.theosis.util.TheosisAttributes;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class RarityStatsService {
  /**
   * Stored stats with a lower version are brought up to this one on the next applyOrRoll,
   * reapplyStored or migrateIfNeeded; hand-held items also get their attack speed migrated, so
   * raising it touches every previously rolled item.
   */
  private static final int STAT_VERSION = 9;

  /**
   * Both headers are compared case-insensitively against colour-stripped, trimmed legacy string
   * lore lines in removeStatLore.
   */
  private static final String LEGACY_STATS_HEADER = "Stats de Theosis:";
  private static final String STATS_HEADER = "Stats de Theosis:";

  private final TheosisPlugin plugin;
  private final ConfigService config;
  private final TheosisItemService itemService;

  /**
   * Persistent data keys for the rolled values; a non-blank value under keyProfile is what marks
   * an item as having stored stats, since readStored returns null without it.
   */
  private final NamespacedKey keyProfile;
  private final NamespacedKey keyJackpot;
  private final NamespacedKey keyDamage;
  private final NamespacedKey keySpeed;
  private final NamespacedKey keyArmor;
  private final NamespacedKey keyToughness;
  private final NamespacedKey keyKnockback;
  private final NamespacedKey keyVersion;

  /**
   * Attribute modifier keys; armor-slot items get a slot suffix on the armor, toughness and
   * knockback keys via slotScopedKey, and removal matches the whole prefix family so suffixed
   * modifiers are removed as well.
   */
  private final NamespacedKey modDamage;
  private final NamespacedKey modSpeed;
  private final NamespacedKey modArmor;
  private final NamespacedKey modToughness;
  private final NamespacedKey modKnockback;

  public RarityStatsService(TheosisPlugin plugin, ConfigService config, TheosisItemService itemService) {
    this.plugin = plugin;
    this.config = config;
    this.itemService = itemService;

    this.keyProfile = new NamespacedKey(plugin, "theosis_stat_profile");
    this.keyJackpot = new NamespacedKey(plugin, "theosis_stat_jackpot");
    this.keyDamage = new NamespacedKey(plugin, "theosis_stat_attack_damage");
    this.keySpeed = new NamespacedKey(plugin, "theosis_stat_attack_speed");
    this.keyArmor = new NamespacedKey(plugin, "theosis_stat_armor");
    this.keyToughness = new NamespacedKey(plugin, "theosis_stat_toughness");
    this.keyKnockback = new NamespacedKey(plugin, "theosis_stat_knockback");
    this.keyVersion = new NamespacedKey(plugin, "theosis_stat_version");

    this.modDamage = new NamespacedKey(plugin, "theosis_rarity_damage");
    this.modSpeed = new NamespacedKey(plugin, "theosis_rarity_speed");
    this.modArmor = new NamespacedKey(plugin, "theosis_rarity_armor");
    this.modToughness = new NamespacedKey(plugin, "theosis_rarity_toughness");
    this.modKnockback = new NamespacedKey(plugin, "theosis_rarity_knockback");
  }

  /**
   * Rolls afresh when the stored profile key differs from the material's current profile, e.g.
   * stats stored as "sword" on an item that now resolves to "axe". The migration and version
   * branches are exclusive and both leave the stats stamped with STAT_VERSION.
   */
  public void applyOrRoll(ItemStack item) {
    if (!itemService.isValid(item)) return;
    ItemMeta meta = item.getItemMeta();
    if (meta == null) return;

    ResolvedProfile profile = resolveProfile(item.getType());
    // Materials with no profile, such as pickaxes or shovels, lose any stats stored earlier.
    if (profile == null) {
      clearUnsupportedStoredStats(item, meta);
      return;
    }

    Rarity rarity = itemService.getRarity(item);
    // A supported item without a rarity is left untouched, including any stats it already carries.
    if (rarity == null) return;

    RolledStats stats = readStored(meta);
    if (stats == null || !Objects.equals(stats.profileKey, profile.softCapKey)) {
      stats = rollStats(rarity, profile, item.getType());
      // An all-non-positive roll writes nothing and returns before any meta change, so the next
      // call reads no stored stats and rolls again.
      if (stats == null || stats.isEmpty()) return;
      writeStored(meta, stats);
    } else if (needsAttackSpeedMigration(meta, profile, stats)) {
      stats = migrateAttackSpeed(item.getType(), profile, stats);
      writeStored(meta, stats);
    } else if (stats.version < STAT_VERSION) {
      stats = stats.withVersion(STAT_VERSION);
      writeStored(meta, stats);
    }

    // Removing before adding keeps repeated calls from stacking modifiers; the meta edits only
    // reach the item once setItemMeta runs at the end.
    removeOurModifiers(meta);
    applyModifiers(meta, item.getType(), profile.slotGroup, stats);
    rewriteStatLore(meta, item.getType(), stats);
    item.setItemMeta(meta);
  }

  /**
   * Wipes everything, writes the cleared meta back first because applyOrRoll reads the meta from
   * the item again, then lets applyOrRoll find no stored stats and roll new ones.
   */
  public void reroll(ItemStack item) {
    if (!itemService.isValid(item)) return;
    ItemMeta meta = item.getItemMeta();
    if (meta == null) return;

    clearStored(meta);
    removeOurModifiers(meta);
    removeLegacyStatLore(meta);
    removeTheosisAttributeLore(meta);
    meta.removeItemFlags(ItemFlag.HIDE_ATTRIBUTES);
    item.setItemMeta(meta);
    applyOrRoll(item);
  }

  /**
   * Same path as applyOrRoll minus the roll: items without stored stats are returned unchanged,
   * and stored stats are kept even if the profile key no longer matches.
   */
  public void reapplyStored(ItemStack item) {
    if (!itemService.isValid(item)) return;
    ItemMeta meta = item.getItemMeta();
    if (meta == null) return;

    ResolvedProfile profile = resolveProfile(item.getType());
    if (profile == null) {
      clearUnsupportedStoredStats(item, meta);
      return;
    }

    RolledStats stats = readStored(meta);
    if (stats == null) return;

    if (needsAttackSpeedMigration(meta, profile, stats)) {
      stats = migrateAttackSpeed(item.getType(), profile, stats);
      writeStored(meta, stats);
    } else if (stats.version < STAT_VERSION) {
      stats = stats.withVersion(STAT_VERSION);
      writeStored(meta, stats);
    }

    removeOurModifiers(meta);
    applyModifiers(meta, item.getType(), profile.slotGroup, stats);
    rewriteStatLore(meta, item.getType(), stats);
    item.setItemMeta(meta);
  }

  /**
   * Removes only the rendered lore; stored stats, modifiers and the hide-attributes flag stay on
   * the item.
   */
  void stripRenderedStatLore(ItemStack item) {
    if (!itemService.isValid(item)) return;
    ItemMeta meta = item.getItemMeta();
    if (meta == null) return;
    removeLegacyStatLore(meta);
    removeTheosisAttributeLore(meta);
    item.setItemMeta(meta);
  }

  /**
   * Full removal; dropping HIDE_ATTRIBUTES lets the vanilla attribute tooltip show again.
   */
  public void clear(ItemStack item) {
    if (!itemService.isValid(item)) return;
    ItemMeta meta = item.getItemMeta();
    if (meta == null) return;

    clearStored(meta);
    removeOurModifiers(meta);
    removeLegacyStatLore(meta);
    removeTheosisAttributeLore(meta);
    meta.removeItemFlags(ItemFlag.HIDE_ATTRIBUTES);
    item.setItemMeta(meta);
  }

  /**
   * Acts only when stats were stored, so an unsupported item that never had Theosis stats is not
   * rewritten.
   */
  private void clearUnsupportedStoredStats(ItemStack item, ItemMeta meta) {
    if (item == null || meta == null) return;
    if (readStored(meta) == null) return;
    clearStored(meta);
    removeOurModifiers(meta);
    removeLegacyStatLore(meta);
    removeTheosisAttributeLore(meta);
    meta.removeItemFlags(ItemFlag.HIDE_ATTRIBUTES);
    item.setItemMeta(meta);
  }

  /**
   * Reads ranges from "rarities.<rarity name>.stats.<configPath>.", e.g. a helmet reads
   * "...stats.armor.helmet.attack_damage_bonus_min". Bonuses are rolled, scaled by one jackpot
   * multiplier, then added to the material's base values, so the stored damage, armor, toughness
   * and knockback are full amounts. Example: iron sword, damage bonus 2, jackpot 1.5 gives
   * scaleWhole 3 and damage 5 + 3 = 8; a soft cap of 7 at soft_caps.sword_attack_damage_bonus
   * turns it into 7.
   */
  private RolledStats rollStats(Rarity rarity, ResolvedProfile profile, Material material) {
    FileConfiguration cfg = config.rarities();
    String basePath = "rarities." + rarity.name() + ".stats." + profile.configPath + ".";

    int damageBonus = rollWholeRange(cfg, basePath + "attack_damage_bonus_min", basePath + "attack_damage_bonus_max");
    double speedBonus = rollAttackSpeedBonus(cfg, basePath);
    int armorBonus = rollWholeRange(cfg, basePath + "armor_bonus_min", basePath + "armor_bonus_max");
    int toughnessBonus = rollWholeRange(cfg, basePath + "toughness_bonus_min", basePath + "toughness_bonus_max");
    double knockbackBonus = rollRange(cfg, basePath + "knockback_resistance_bonus_min", basePath + "knockback_resistance_bonus_max");

    JackpotResult jackpot = rollJackpot(cfg);
    damageBonus = scaleWhole(damageBonus, jackpot.multiplier);
    armorBonus = scaleWhole(armorBonus, jackpot.multiplier);
    toughnessBonus = scaleWhole(toughnessBonus, jackpot.multiplier);
    speedBonus = round3(speedBonus * jackpot.multiplier);
    knockbackBonus = round3(knockbackBonus * jackpot.multiplier);
    // The speed bonus is clamped after jackpot scaling, so a multiplier cannot push it past the
    // soft-cap bounds.
    speedBonus = clampAttackSpeedBonus(cfg, profile, speedBonus);

    double damage = baseAttackDamage(material) + damageBonus;
    double armor = baseArmor(material) + armorBonus;
    double toughness = baseToughness(material) + toughnessBonus;
    double knockback = baseKnockbackResistance(material) + knockbackBonus;

    // Caps apply to the total including the base value; knockback resistance is not passed through
    // cap.
    damage = cap(cfg, "soft_caps." + profile.softCapKey + "_attack_damage_bonus", damage);
    armor = cap(cfg, "soft_caps." + profile.softCapKey + "_armor_bonus", armor);
    toughness = cap(cfg, "soft_caps." + profile.softCapKey + "_toughness_bonus", toughness);

    // Attack speed is stored as the full modifier on top of the player's 4.0, e.g. sword -2.4 plus
    // bonus 0.5 gives -1.9, a final speed of 2.1.
    double attackSpeed = clampFinalAttackSpeed(cfg, profile, baseAttackSpeedModifier(material) + speedBonus);

    return new RolledStats(profile.softCapKey, jackpot.name, damage, attackSpeed, armor, toughness, knockback, STAT_VERSION);
  }

  /**
   * Each tier is rolled on its own against its clamped chance. With highest_only (default true)
   * only the largest multiplier is kept, so a tier rolling 1.0 or less never wins; otherwise all
   * hit multipliers are multiplied and their ids joined with "+". Example: tiers a at x1.2 and b
   * at x1.5 both hit gives 1.5 named "b", or 1.8 named "a+b". With no hit the result is multiplier
   * 1.0 named "none".
   */
  private JackpotResult rollJackpot(FileConfiguration cfg) {
    if (!cfg.getBoolean("jackpot_rolls.enabled", false)) return JackpotResult.none();
    ConfigurationSection tiers = cfg.getConfigurationSection("jackpot_rolls.tiers");
    if (tiers == null || tiers.getKeys(false).isEmpty()) return JackpotResult.none();

    boolean highestOnly = cfg.getBoolean("jackpot_rolls.highest_only", true);
    double finalMultiplier = 1.0;
    String finalName = "none";
    java.util.List<String> applied = new java.util.ArrayList<>();

    for (String id : tiers.getKeys(false)) {
      String p = id + ".";
      double chance = clamp01(tiers.getDouble(p + "chance", 0.0));
      if (chance <= 0.0) continue;
      double roll = java.util.concurrent.ThreadLocalRandom.current().nextDouble();
      // nextDouble lies in [0, 1), so a chance of 1.0 always hits.
      if (roll > chance) continue;

      double min = tiers.getDouble(p + "stat_multiplier_min", 1.0);
      double max = tiers.getDouble(p + "stat_multiplier_max", 1.0);
      double tierMultiplier = rollBetween(min, max);

      if (highestOnly) {
        if (tierMultiplier > finalMultiplier) {
          finalMultiplier = tierMultiplier;
          finalName = id;
        }
      } else {
        finalMultiplier *= tierMultiplier;
        applied.add(id);
      }
    }

    if (!highestOnly && !applied.isEmpty()) finalName = String.join("+", applied);
    return new JackpotResult(finalName, finalMultiplier);
  }

  /**
   * Returns true only when stored stats were older than STAT_VERSION and reapplyStored ran, even
   * if that call then cleared them because the material has no profile; items without stored stats
   * return false.
   */
  public boolean migrateIfNeeded(ItemStack item) {
    if (!itemService.isValid(item)) return false;
    ItemMeta meta = item.getItemMeta();
    if (meta == null) return false;

    RolledStats stats = readStored(meta);
    if (stats == null || stats.version >= STAT_VERSION) return false;

    reapplyStored(item);
    return true;
  }

  /**
   * Damage, armor, toughness and knockback add a modifier only when positive, while attack speed
   * is added whenever it is non-zero because it is usually negative. Every modifier uses
   * ADD_NUMBER on the profile's slot group.
   */
  private void applyModifiers(ItemMeta meta, Material material, EquipmentSlotGroup slotGroup, RolledStats stats) {
    if (stats.attackDamage > 0.0D) {
      meta.addAttributeModifier(
          TheosisAttributes.GENERIC_ATTACK_DAMAGE,
          new AttributeModifier(modDamage, stats.attackDamage, AttributeModifier.Operation.ADD_NUMBER, slotGroup)
      );
    }
    if (Math.abs(stats.attackSpeed) > 0.0000001D) {
      meta.addAttributeModifier(
          TheosisAttributes.GENERIC_ATTACK_SPEED,
          new AttributeModifier(modSpeed, stats.attackSpeed, AttributeModifier.Operation.ADD_NUMBER, slotGroup)
      );
    }

    // Armor-type stats use a slot-scoped key, e.g. an iron helmet gets
    // "theosis_rarity_armor_head"; hand-held items keep the plain key.
    if (stats.armor > 0.0D) {
      meta.addAttributeModifier(
          TheosisAttributes.GENERIC_ARMOR,
          new AttributeModifier(slotScopedKey(modArmor, material), stats.armor, AttributeModifier.Operation.ADD_NUMBER, slotGroup)
      );
    }
    if (stats.toughness > 0.0D) {
      meta.addAttributeModifier(
          TheosisAttributes.GENERIC_ARMOR_TOUGHNESS,
          new AttributeModifier(slotScopedKey(modToughness, material), stats.toughness, AttributeModifier.Operation.ADD_NUMBER, slotGroup)
      );
    }
    if (stats.knockbackResistance > 0.0D) {
      meta.addAttributeModifier(
          TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE,
          new AttributeModifier(slotScopedKey(modKnockback, material), stats.knockbackResistance, AttributeModifier.Operation.ADD_NUMBER, slotGroup)
      );
    }
  }

  /**
   * Returns the family key unchanged for materials that are not helmets, chestplates, elytra,
   * leggings or boots.
   */
  private NamespacedKey slotScopedKey(NamespacedKey baseKey, Material material) {
    String slot = armorSlotName(material);
    if (slot == null) return baseKey;
    return new NamespacedKey(plugin, baseKey.getKey() + "_" + slot);
  }

  /**
   * Maps by name suffix; ELYTRA shares the chest suffix with chestplates.
   */
  private String armorSlotName(Material material) {
    if (material == null) return null;
    String name = material.name();
    if (name.endsWith("_HELMET")) return "head";
    if (name.endsWith("_CHESTPLATE") || name.equals("ELYTRA")) return "chest";
    if (name.endsWith("_LEGGINGS")) return "legs";
    if (name.endsWith("_BOOTS")) return "feet";
    return null;
  }

  /**
   * Each call removes the family key and every "<key>_" variant, so slot-suffixed armor modifiers
   * go too.
   */
  private void removeOurModifiers(ItemMeta meta) {
    if (meta == null) return;
    removeModifier(meta, TheosisAttributes.GENERIC_ATTACK_DAMAGE, modDamage);
    removeModifier(meta, TheosisAttributes.GENERIC_ATTACK_SPEED, modSpeed);
    removeModifier(meta, TheosisAttributes.GENERIC_ARMOR, modArmor);
    removeModifier(meta, TheosisAttributes.GENERIC_ARMOR_TOUGHNESS, modToughness);
    removeModifier(meta, TheosisAttributes.GENERIC_KNOCKBACK_RESISTANCE, modKnockback);
  }

  /**
   * Any failure reading the modifiers leaves the meta as it is. Matches are collected first and
   * removed in a second loop, so the collection is not changed while it is being iterated.
   */
  private void removeModifier(ItemMeta meta, Attribute attribute, NamespacedKey key) {
    if (meta == null || attribute == null || key == null) return;

    Collection<AttributeModifier> existing;
    try {
      existing = meta.getAttributeModifiers(attribute);
    } catch (Throwable ignored) {
      return;
    }
    if (existing == null || existing.isEmpty()) return;

    List<AttributeModifier> toRemove = new ArrayList<>();
    for (AttributeModifier modifier : existing) {
      if (modifier == null) continue;
      NamespacedKey modifierKey;
      try {
        modifierKey = modifier.getKey();
      } catch (Throwable ignored) {
        continue;
      }
      if (isModifierFromFamily(modifierKey, key)) {
        toRemove.add(modifier);
      }
    }

    for (AttributeModifier modifier : toRemove) {
      try {
        meta.removeAttributeModifier(attribute, modifier);
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * The namespace must match as well. Example: "theosis_rarity_armor_feet" belongs to the
   * "theosis_rarity_armor" family, while "theosis_rarity_armorx" does not.
   */
  private boolean isModifierFromFamily(NamespacedKey candidate, NamespacedKey family) {
    if (candidate == null || family == null) return false;
    if (!candidate.getNamespace().equals(family.getNamespace())) return false;
    return candidate.getKey().equals(family.getKey())
        || candidate.getKey().startsWith(family.getKey() + "_");
  }

  /**
   * Missing numbers read as 0.0, a missing jackpot as "none", and a missing version as 1, so data
   * stored before a version was kept takes the version-1 migration path.
   */
  private RolledStats readStored(ItemMeta meta) {
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    String profile = pdc.get(keyProfile, PersistentDataType.STRING);
    if (profile == null || profile.isBlank()) return null;

    String jackpot = pdc.get(keyJackpot, PersistentDataType.STRING);
    Double damage = readStoredNumber(pdc, keyDamage);
    Double speed = readStoredNumber(pdc, keySpeed);
    Double armor = readStoredNumber(pdc, keyArmor);
    Double toughness = readStoredNumber(pdc, keyToughness);
    Double knockback = readStoredNumber(pdc, keyKnockback);
    Double version = readStoredNumber(pdc, keyVersion);

    return new RolledStats(
        profile,
        jackpot == null ? "none" : jackpot,
        damage == null ? 0.0D : damage,
        speed == null ? 0.0D : speed,
        armor == null ? 0.0D : armor,
        toughness == null ? 0.0D : toughness,
        knockback == null ? 0.0D : knockback,
        version == null ? 1 : version.intValue()
    );
  }

  private Double readStoredNumber(PersistentDataContainer pdc, NamespacedKey key) {
    return PersistentDataNumbers.getDouble(pdc, key);
  }

  /**
   * All eight keys are overwritten together, so a stored record is never a mix of two rolls.
   */
  private void writeStored(ItemMeta meta, RolledStats stats) {
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    pdc.set(keyProfile, PersistentDataType.STRING, stats.profileKey);
    pdc.set(keyJackpot, PersistentDataType.STRING, stats.jackpotName);
    pdc.set(keyDamage, PersistentDataType.DOUBLE, stats.attackDamage);
    pdc.set(keySpeed, PersistentDataType.DOUBLE, stats.attackSpeed);
    pdc.set(keyArmor, PersistentDataType.DOUBLE, stats.armor);
    pdc.set(keyToughness, PersistentDataType.DOUBLE, stats.toughness);
    pdc.set(keyKnockback, PersistentDataType.DOUBLE, stats.knockbackResistance);
    pdc.set(keyVersion, PersistentDataType.INTEGER, stats.version);
  }

  /**
   * Removing keyProfile alone would already make readStored return null; the rest are removed so
   * no stale values remain on the item.
   */
  private void clearStored(ItemMeta meta) {
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    pdc.remove(keyProfile);
    pdc.remove(keyJackpot);
    pdc.remove(keyDamage);
    pdc.remove(keySpeed);
    pdc.remove(keyArmor);
    pdc.remove(keyToughness);
    pdc.remove(keyKnockback);
    pdc.remove(keyVersion);
  }

  /**
   * configPath is used under "rarities.<rarity>.stats", and softCapKey under "soft_caps" and as
   * the stored profile key. Order matters only for the axe check. Names ending in _SPEAR map to
   * "polearm", and every unmatched material returns null.
   */
  private ResolvedProfile resolveProfile(Material material) {
    if (material == null || material == Material.AIR) return null;
    String name = material.name();

    if (name.endsWith("_SWORD")) return new ResolvedProfile("sword", "sword", EquipmentSlot.HAND.getGroup());
    if (name.equals("TRIDENT")) return new ResolvedProfile("trident", "trident", EquipmentSlot.HAND.getGroup());
    if (name.endsWith("_SPEAR")) return new ResolvedProfile("polearm", "polearm", EquipmentSlot.HAND.getGroup());
    if (name.equals("MACE")) return new ResolvedProfile("mace", "mace", EquipmentSlot.HAND.getGroup());
    // PICKAXE also ends with "_AXE", hence the exclusion.
    if (name.endsWith("_AXE") && !name.endsWith("_PICKAXE")) return new ResolvedProfile("axe", "axe", EquipmentSlot.HAND.getGroup());

    if (name.endsWith("_HELMET")) return new ResolvedProfile("armor.helmet", "helmet", EquipmentSlot.HEAD.getGroup());
    if (name.endsWith("_CHESTPLATE") || name.equals("ELYTRA"))
      return new ResolvedProfile("armor.chestplate", "chestplate", EquipmentSlot.CHEST.getGroup());
    if (name.endsWith("_LEGGINGS")) return new ResolvedProfile("armor.leggings", "leggings", EquipmentSlot.LEGS.getGroup());
    if (name.endsWith("_BOOTS")) return new ResolvedProfile("armor.boots", "boots", EquipmentSlot.FEET.getGroup());

    return null;
  }

  /**
   * Unset bounds default to 0.0, and equal bounds return that value exactly.
   */
  private double rollRange(FileConfiguration cfg, String minPath, String maxPath) {
    double min = cfg.getDouble(minPath, 0.0D);
    double max = cfg.getDouble(maxPath, 0.0D);
    return rollBetween(min, max);
  }

  /**
   * When the range crosses zero, the side is chosen by attack_speed_positive_chance (default
   * 0.72), and the size is the bound times a uniform value raised to a power floored at 0.1.
   * Powers below 1 lean toward the bound and powers above 1 toward zero. Example: max 0.5, uniform
   * 0.25, power 0.75 gives 0.25^0.75 ≈ 0.354, so 0.177. Ranges on one side of zero roll uniformly.
   */
  private double rollAttackSpeedBonus(FileConfiguration cfg, String basePath) {
    double min = cfg.getDouble(basePath + "attack_speed_bonus_min", 0.0D);
    double max = cfg.getDouble(basePath + "attack_speed_bonus_max", 0.0D);
    if (max < min) {
      double t = min;
      min = max;
      max = t;
    }

    if (min < 0.0D && max > 0.0D) {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      double positiveChance = clamp01(cfg.getDouble("stat_rolls.attack_speed_positive_chance", 0.72D));
      double positivePower = Math.max(0.1D, cfg.getDouble("stat_rolls.attack_speed_positive_power", 0.75D));
      double negativePower = Math.max(0.1D, cfg.getDouble("stat_rolls.attack_speed_negative_power", 1.35D));
      if (random.nextDouble() < positiveChance) {
        return round3(max * Math.pow(random.nextDouble(), positivePower));
      }
      return round3(min * Math.pow(random.nextDouble(), negativePower));
    }

    return round3(rollBetween(min, max));
  }

  /**
   * Accepts bounds in either order. Near-equal bounds return min directly, because nextDouble(min,
   * max) throws unless min < max; otherwise max itself is never returned.
   */
  private double rollBetween(double a, double b) {
    double min = Math.min(a, b);
    double max = Math.max(a, b);
    if (Math.abs(max - min) < 0.0000001D) return min;
    return ThreadLocalRandom.current().nextDouble(min, max);
  }

  /**
   * A missing path or a cap of zero or less means no cap; otherwise the value is lowered to the
   * cap, e.g. 8 with cap 7 becomes 7.
   */
  private double cap(FileConfiguration cfg, String path, double value) {
    if (!cfg.contains(path)) return value;
    double cap = cfg.getDouble(path, value);
    if (cap <= 0.0D) return value;
    return Math.min(value, cap);
  }

  private double clamp01(double value) {
    return Math.max(0.0D, Math.min(1.0D, value));
  }

  /**
   * Both rounders use Math.round, so halves round up, e.g. 0.125 to two places gives 0.13.
   */
  private double round2(double value) {
    return Math.round(value * 100.0D) / 100.0D;
  }

  private double round3(double value) {
    return Math.round(value * 1000.0D) / 1000.0D;
  }

  /**
   * Only profiles on the HAND slot group qualify, so old armor records fall through to the plain
   * version bump.
   */
  private boolean needsAttackSpeedMigration(ItemMeta meta, ResolvedProfile profile, RolledStats stats) {
    if (meta == null || profile == null || stats == null) return false;
    if (!Objects.equals(profile.slotGroup, EquipmentSlot.HAND.getGroup())) return false;
    // Hand-held items stored with an older stat version get their attack speed migrated once.
    return stats.version < STAT_VERSION;
  }

  /**
   * Recovers the old bonus before re-deriving the modifier. From version 2 the stored value is the
   * full modifier, so the bonus is stored minus base, e.g. an iron sword stored at -1.9 gives 0.5.
   * The migrated bonus is then clamped and added to base again.
   */
  private RolledStats migrateAttackSpeed(Material material, ResolvedProfile profile, RolledStats stats) {
    double base = baseAttackSpeedModifier(material);
    double oldBonus;
    if (stats.version >= 2) {
      // A polearm value above -1.0 cannot be a full modifier, since every spear base is -2.42 or
      // lower, so it is taken as a raw bonus.
      boolean legacyPolearmRawBonus = "polearm".equals(profile.softCapKey) && stats.attackSpeed > -1.0D;
      oldBonus = legacyPolearmRawBonus ? stats.attackSpeed : stats.attackSpeed - base;
    } else {
      // Version 1 stored the bonus itself rather than the full modifier.
      oldBonus = stats.attackSpeed;
    }

    double migratedBonus = migrateAttackSpeedBonus(profile, oldBonus, stats.version);
    migratedBonus = clampAttackSpeedBonus(config.rarities(), profile, migratedBonus);
    double migratedAttackSpeed = clampFinalAttackSpeed(config.rarities(), profile, base + migratedBonus);
    return stats.withAttackSpeed(migratedAttackSpeed, STAT_VERSION);
  }

  /**
   * Zero becomes the profile default, and records from version 5 on keep their bonus. Older ones
   * are rescaled: under 0.2 in size the bonus is multiplied by 10 (0.05 gives 0.5), other
   * negatives stay, and other positives become 4 times the value but at least the default (sword
   * 0.3 gives max(0.7, 1.2) = 1.2).
   */
  private double migrateAttackSpeedBonus(ResolvedProfile profile, double oldBonus, int oldVersion) {
    if (Math.abs(oldBonus) < 0.0000001D) return defaultMigratedAttackSpeedBonus(profile);

    if (oldVersion >= 5) return round3(oldBonus);

    if (Math.abs(oldBonus) < 0.2D) return round3(oldBonus * 10.0D);
    if (oldBonus < 0.0D) return round3(oldBonus);

    return round3(Math.max(defaultMigratedAttackSpeedBonus(profile), oldBonus * 4.0D));
  }

  /**
   * Profile defaults used by migration; a null or unknown profile gets 0.55.
   */
  private double defaultMigratedAttackSpeedBonus(ResolvedProfile profile) {
    if (profile == null || profile.softCapKey == null) return 0.55D;
    return switch (profile.softCapKey) {
      case "sword" -> 0.7D;
      case "axe" -> 0.55D;
      case "mace" -> 0.45D;
      case "trident", "polearm" -> 0.7D;
      default -> 0.55D;
    };
  }

  /**
   * The upper bound comes from "soft_caps.<key>_attack_speed_bonus", and without it the value
   * itself when positive, else 0. The lower bound comes from "_attack_speed_penalty", else the
   * negated absolute upper bound; bounds are swapped if reversed. With neither key set, a positive
   * value passes unchanged and a negative one clamps to 0.
   */
  private double clampAttackSpeedBonus(FileConfiguration cfg, ResolvedProfile profile, double value) {
    if (profile == null) return value;
    String basePath = "soft_caps." + profile.softCapKey;
    double max = cfg.contains(basePath + "_attack_speed_bonus")
        ? cfg.getDouble(basePath + "_attack_speed_bonus", value)
        : Math.max(value, 0.0D);
    double min = cfg.contains(basePath + "_attack_speed_penalty")
        ? cfg.getDouble(basePath + "_attack_speed_penalty", -Math.abs(max))
        : -Math.abs(max);
    if (max < min) {
      double t = min;
      min = max;
      max = t;
    }
    return round3(Math.max(min, Math.min(max, value)));
  }

  /**
   * Only applied when "soft_caps.<key>_attack_speed_min_final" exists. The minimum is floored at
   * 0.1, e.g. a minimum of 1.0 gives a lowest modifier of -3.0, so a mace's -3.4 becomes -3.0.
   */
  private double clampFinalAttackSpeed(FileConfiguration cfg, ResolvedProfile profile, double attackSpeedModifier) {
    if (profile == null) return attackSpeedModifier;
    String path = "soft_caps." + profile.softCapKey + "_attack_speed_min_final";
    if (!cfg.contains(path)) return attackSpeedModifier;

    // The final attack speed (base 4.0 + modifier) is kept at or above the configured minimum.
    double minFinal = Math.max(0.1D, cfg.getDouble(path, 0.5D));
    double minModifier = minFinal - 4.0D;
    return round3(Math.max(minModifier, attackSpeedModifier));
  }

  /**
   * Returns the text before the first dot, or the whole path when there is no dot.
   */
  private String firstSegment(String path) {
    int idx = path.indexOf('.');
    return idx == -1 ? path : path.substring(0, idx);
  }

  /**
   * Old rendered lore is always stripped first, so repeated calls do not stack blocks. Armor
   * profiles keep the vanilla attribute tooltip. Weapons get a custom block (header, damage, speed
   * and, for axes, mining efficiency), with HIDE_ATTRIBUTES set so the vanilla lines do not show
   * as well.
   */
  private void rewriteStatLore(ItemMeta meta, Material material, RolledStats stats) {
    if (meta == null || material == null || stats == null) return;

    removeLegacyStatLore(meta);
    removeTheosisAttributeLore(meta);

    if (!isWeaponProfile(stats.profileKey)) {
      meta.removeItemFlags(ItemFlag.HIDE_ATTRIBUTES);
      return;
    }

    List<Component> currentLore = AdventureLoreCompat.getLore(meta);
    List<Component> lore = currentLore == null ? new ArrayList<>() : new ArrayList<>(currentLore);
    // The blank line separates the block from existing lore and is what removeTheosisAttributeLore
    // later finds as the block's start.
    if (!lore.isEmpty()) lore.add(Component.empty());

    lore.add(Component.translatable("item.modifiers.mainhand")
        .color(NamedTextColor.GRAY)
        .decoration(TextDecoration.ITALIC, false));
    lore.add(attackDamageLine(meta, stats.attackDamage));

    // The speed line shows the change from the material's own speed. Example: iron sword base -2.4
    // gives 1.6, and stored -1.9 gives 2.1, so the line reads "+0.50" in green; a change under
    // 0.005 shows the plain base speed, e.g. "1.60".
    double baseFinalSpeed = round2(4.0D + baseAttackSpeedModifier(material));
    double finalSpeed = round2(4.0D + stats.attackSpeed);
    double speedDelta = round2(finalSpeed - baseFinalSpeed);
    NamedTextColor speedColor = speedDelta < 0.0D ? NamedTextColor.RED : NamedTextColor.GREEN;
    String speedValue = Math.abs(speedDelta) < 0.005D ? formatPlain(baseFinalSpeed) : formatSigned(speedDelta);
    lore.add(attributeLine(speedValue, "attribute.name.attack_speed", speedColor));

    // The mining line is omitted when miningEfficiencyLine returns null for zero efficiency.
    if ("axe".equals(stats.profileKey)) {
      Component line = miningEfficiencyLine(meta);
      if (line != null) lore.add(line);
    }

    AdventureLoreCompat.setLore(meta, lore);
    meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
  }

  private void removeLegacyStatLore(ItemMeta meta) {
    removeStatLore(meta);
  }

  /**
   * profileKey is never null here: readStored rejects a missing profile, and every ResolvedProfile
   * carries a literal key; a switch on null would throw.
   */
  private boolean isWeaponProfile(String profileKey) {
    return switch (profileKey) {
      case "sword", "axe", "trident", "polearm", "mace" -> true;
      default -> false;
    };
  }

  /**
   * The colour and non-italic style are set on the parent, so the appended translatable name
   * shares them; lore is italic by default otherwise.
   */
  private Component attributeLine(String value, String translationKey, NamedTextColor color) {
    return Component.text(value + " ")
        .append(Component.translatable(translationKey))
        .color(color)
        .decoration(TextDecoration.ITALIC, false);
  }

  /**
   * The line shows the whole hit, the player's own 1 plus the modifier. Sharpness adds 0.5 per
   * level plus 0.5, and only to the displayed line, not to the modifier. Level 5 adds 3.0.
   */
  private Component attackDamageLine(ItemMeta meta, double damage) {
    int sharpness = meta.getEnchantLevel(Enchantment.SHARPNESS);
    double bonus = sharpness <= 0 ? 0.0D : 0.5D * sharpness + 0.5D;
    // Example: stored damage 8 with no Sharpness renders as "+9".
    return attributeLine(formatSigned(round2(1.0D + damage + bonus)), "attribute.name.attack_damage", NamedTextColor.GREEN);
  }

  /**
   * Looks for the block from the bottom, matching three consecutive lines by their plain
   * serialization, which the code expects to hold the translation keys. It returns false when no
   * block is found or when the damage and mining lines already equal what would be rendered;
   * otherwise it replaces the damage line, swaps the mining line and writes the meta back.
   */
  public boolean refreshEnchantLore(ItemStack item) {
    if (!itemService.isValid(item)) return false;
    ItemMeta meta = item.getItemMeta();
    if (meta == null) return false;

    RolledStats stats = readStored(meta);
    if (stats == null || !isWeaponProfile(stats.profileKey)) return false;

    List<Component> lore = AdventureLoreCompat.getLore(meta);
    if (lore == null) return false;

    PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
    // Starting at size - 3 keeps i + 2 inside the list; the mining line at i + 3 may be absent.
    for (int i = lore.size() - 3; i >= 0; i--) {
      if (!plain.serialize(lore.get(i)).equals("item.modifiers.mainhand")) continue;
      if (!plain.serialize(lore.get(i + 1)).endsWith(" attribute.name.attack_damage")) continue;
      if (!plain.serialize(lore.get(i + 2)).endsWith(" attribute.name.attack_speed")) continue;

      int index = i + 3;
      String nextLine = index < lore.size() ? plain.serialize(lore.get(index)) : "";
      boolean hasLine = nextLine.endsWith(" attribute.name.player.mining_efficiency")
          || nextLine.endsWith(" attribute.name.mining_efficiency");
      Component damage = attackDamageLine(meta, stats.attackDamage);
      Component expected = "axe".equals(stats.profileKey) ? miningEfficiencyLine(meta) : null;
      Component current = hasLine ? lore.get(index) : null;
      // Component equality lets an unchanged block skip the rewrite and the setItemMeta call.
      if (java.util.Objects.equals(lore.get(i + 1), damage) && java.util.Objects.equals(current, expected)) return false;

      lore.set(i + 1, damage);
      // The old mining line is removed before the new one is inserted at the same index, so the
      // line keeps its place right under the speed line.
      if (hasLine) lore.remove(index);
      if (expected != null) lore.add(index, expected);
      AdventureLoreCompat.setLore(meta, lore);
      item.setItemMeta(meta);
      return true;
    }
    return false;
  }

  /**
   * Returns null for zero efficiency so callers can leave the line out.
   */
  private Component miningEfficiencyLine(ItemMeta meta) {
    double efficiency = effectiveMiningEfficiency(meta);
    if (Math.abs(efficiency) <= 0.0000001D) return null;
    NamedTextColor color = efficiency < 0.0D ? NamedTextColor.RED : NamedTextColor.GREEN;
    return attributeLine(formatSigned(round2(efficiency)), miningEfficiencyTranslationKey(), color);
  }

  /**
   * Falls back to the player-prefixed key string when no matching Attribute constant exists.
   */
  private String miningEfficiencyTranslationKey() {
    Attribute attribute = miningEfficiencyAttribute();
    return attribute == null ? "attribute.name.player.mining_efficiency" : attribute.getTranslationKey();
  }

  /**
   * Explicit ADD_NUMBER modifiers on the item take priority; otherwise Efficiency gives level
   * squared plus 1, e.g. level 5 gives 26 and level 1 gives 2.
   */
  private double effectiveMiningEfficiency(ItemMeta meta) {
    double explicit = additiveAttributeAmount(meta, miningEfficiencyAttribute());
    if (Math.abs(explicit) > 0.0000001D) return explicit;
    if (meta == null || !meta.hasEnchant(Enchantment.EFFICIENCY)) return 0.0D;
    int level = meta.getEnchantLevel(Enchantment.EFFICIENCY);
    return level <= 0 ? 0.0D : level * level + 1;
  }

  /**
   * Reads the static field by name so either constant name can be resolved; the first one found is
   * returned, and null comes back when neither exists.
   */
  private Attribute miningEfficiencyAttribute() {
    for (String fieldName : List.of("PLAYER_MINING_EFFICIENCY", "MINING_EFFICIENCY")) {
      try {
        return (Attribute) Attribute.class.getField(fieldName).get(null);
      } catch (ReflectiveOperationException ignored) {
      }
    }
    return null;
  }

  /**
   * Only ADD_NUMBER amounts are summed; other operations are ignored, and any failure reading the
   * modifiers counts as 0.
   */
  private double additiveAttributeAmount(ItemMeta meta, Attribute attribute) {
    if (meta == null || attribute == null) return 0.0D;
    Collection<AttributeModifier> modifiers;
    try {
      modifiers = meta.getAttributeModifiers(attribute);
    } catch (Throwable ignored) {
      return 0.0D;
    }
    if (modifiers == null || modifiers.isEmpty()) return 0.0D;

    double total = 0.0D;
    for (AttributeModifier modifier : modifiers) {
      if (modifier != null && modifier.getOperation() == AttributeModifier.Operation.ADD_NUMBER) {
        total += modifier.getAmount();
      }
    }
    return total;
  }

  /**
   * Finds the last line that looks like attribute lore (a translation key or the English or
   * Spanish main-hand header), walks up to the blank line above its run and cuts everything from
   * there to the end, including any lore below. Example: [desc, "", header, dmg, speed] becomes
   * [desc].
   */
  private void removeTheosisAttributeLore(ItemMeta meta) {
    if (meta == null) return;
    List<Component> currentLore = AdventureLoreCompat.getLore(meta);
    if (currentLore == null) return;

    List<Component> lore = new ArrayList<>(currentLore);
    int start = -1;
    PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
    for (int i = lore.size() - 1; i >= 0; i--) {
      String line = plain.serialize(lore.get(i));
      if (line != null && (
          line.contains("attribute.name.")
              || line.contains("item.modifiers.mainhand")
              || line.equalsIgnoreCase("When in Main Hand:")
              || line.equalsIgnoreCase("En la mano principal:")
      )) {
        start = findAttributeLoreStart(lore, i, plain);
        break;
      }
    }
    if (start == -1) return;

    int removeFrom = start;
    // If the line above the start is also blank, it is removed too.
    if (removeFrom > 0) {
      String previous = plain.serialize(lore.get(removeFrom - 1));
      if (previous != null && previous.isBlank()) removeFrom--;
    }
    lore.subList(removeFrom, lore.size()).clear();
    AdventureLoreCompat.setLore(meta, lore);
  }

  /**
   * Returns the index of the nearest blank line above the marker, or 0 when the run reaches the
   * top of the lore.
   */
  private int findAttributeLoreStart(List<Component> lore, int markerIndex, PlainTextComponentSerializer plain) {
    int start = Math.max(0, markerIndex);
    while (start > 0) {
      String previous = plain.serialize(lore.get(start - 1));
      if (previous == null || previous.isBlank()) return start - 1;
      start--;
    }
    return start;
  }

  /**
   * Handles the legacy string lore: the first header line found, plus one blank line before it, is
   * cut together with everything below it.
   */
  private void removeStatLore(ItemMeta meta) {
    if (meta == null || meta.getLore() == null) return;
    List<String> lore = new ArrayList<>(meta.getLore());

    int start = -1;
    for (int i = 0; i < lore.size(); i++) {
      String plain = ChatColor.stripColor(lore.get(i));
      if (LEGACY_STATS_HEADER.equalsIgnoreCase(plain == null ? "" : plain.trim())
          || STATS_HEADER.equalsIgnoreCase(plain == null ? "" : plain.trim())) {
        start = i;
        break;
      }
    }
    if (start == -1) return;

    int removeFrom = start;
    if (removeFrom > 0) {
      String previous = ChatColor.stripColor(lore.get(removeFrom - 1));
      if (previous == null || previous.isBlank()) removeFrom--;
    }
    lore.subList(removeFrom, lore.size()).clear();
    meta.setLore(lore);
  }

  /**
   * Only non-negative values get a "+", since negatives already print their sign, e.g. 9.0 gives
   * "+9" and -0.25 gives "-0.25".
   */
  private String formatSigned(double value) {
    return (value >= 0 ? "+" : "") + formatPlain(value);
  }

  /**
   * Values within 1e-7 of a whole number print without decimals; others use two decimals with
   * Locale.US, so the separator is a dot whatever the server locale.
   */
  private String formatPlain(double value) {
    if (Math.abs(value - Math.rint(value)) < 0.0000001D) {
      return String.valueOf((int) Math.rint(value));
    }
    return String.format(Locale.US, "%.2f", value);
  }

  /**
   * Holds the config path segment under rarity stats, the key used for soft caps and storage, and
   * the slot group the modifiers apply to.
   */
  private static final class ResolvedProfile {
    private final String configPath;
    private final String softCapKey;
    private final EquipmentSlotGroup slotGroup;

    private ResolvedProfile(String configPath, String softCapKey, EquipmentSlotGroup slotGroup) {
      this.configPath = configPath;
      this.softCapKey = softCapKey;
      this.slotGroup = slotGroup;
    }
  }

  /**
   * Pairs the tier name recorded on the item with the multiplier applied to every rolled bonus;
   * none() means no tier hit.
   */
  private static final class JackpotResult {
    private final String name;
    private final double multiplier;

    private JackpotResult(String name, double multiplier) {
      this.name = name;
      this.multiplier = multiplier;
    }

    private static JackpotResult none() {
      return new JackpotResult("none", 1.0D);
    }
  }

  /**
   * Immutable record of one item's stats: damage, armor, toughness and knockback are full amounts
   * including the material base, attackSpeed is the full modifier over the player's 4.0, and
   * version is the stat version it was written under.
   */
  private static final class RolledStats {
    private final String profileKey;
    private final String jackpotName;
    private final double attackDamage;
    private final double attackSpeed;
    private final double armor;
    private final double toughness;
    private final double knockbackResistance;
    private final int version;

    private RolledStats(String profileKey, String jackpotName, double attackDamage, double attackSpeed, double armor, double toughness, double knockbackResistance, int version) {
      this.profileKey = profileKey;
      this.jackpotName = jackpotName;
      this.attackDamage = attackDamage;
      this.attackSpeed = attackSpeed;
      this.armor = armor;
      this.toughness = toughness;
      this.knockbackResistance = knockbackResistance;
      this.version = version;
    }

    /**
     * True when every value is zero or negative; applyOrRoll then stores nothing.
     */
    private boolean isEmpty() {
      return attackDamage <= 0.0D
          && attackSpeed <= 0.0D
          && armor <= 0.0D
          && toughness <= 0.0D
          && knockbackResistance <= 0.0D;
    }

    /**
     * Both copy methods return a new record and leave this one unchanged.
     */
    private RolledStats withAttackSpeed(double attackSpeed, int version) {
      return new RolledStats(profileKey, jackpotName, attackDamage, attackSpeed, armor, toughness, knockbackResistance, version);
    }

    private RolledStats withVersion(int version) {
      return new RolledStats(profileKey, jackpotName, attackDamage, attackSpeed, armor, toughness, knockbackResistance, version);
    }
  }

  /**
   * Bounds are rounded to whole numbers and swapped if reversed, and both ends are included, e.g.
   * 1 to 3 yields 1, 2 or 3.
   */
  private int rollWholeRange(FileConfiguration cfg, String minPath, String maxPath) {
    int min = (int) Math.round(cfg.getDouble(minPath, 0.0D));
    int max = (int) Math.round(cfg.getDouble(maxPath, 0.0D));
    if (max < min) {
      int t = min;
      min = max;
      max = t;
    }
    if (max == min) return min;
    return ThreadLocalRandom.current().nextInt(min, max + 1);
  }

  /**
   * Non-positive values give 0, and positive ones never fall below 1, e.g. 3 × 1.25 = 3.75 gives 4
   * and 1 × 0.3 gives 1.
   */
  private int scaleWhole(int value, double multiplier) {
    if (value <= 0) return 0;
    return Math.max(1, (int) Math.round(value * multiplier));
  }

  /**
   * Base armor points added to the rolled armor bonus; anything not listed contributes 0.
   */
  private double baseArmor(Material m) {
    return switch (m) {
      case LEATHER_HELMET, GOLDEN_HELMET, CHAINMAIL_HELMET, IRON_HELMET -> 2.0D;
      case DIAMOND_HELMET, NETHERITE_HELMET -> 3.0D;

      case LEATHER_CHESTPLATE -> 3.0D;
      case GOLDEN_CHESTPLATE, CHAINMAIL_CHESTPLATE -> 5.0D;
      case IRON_CHESTPLATE -> 6.0D;
      case DIAMOND_CHESTPLATE, NETHERITE_CHESTPLATE -> 8.0D;

      case LEATHER_LEGGINGS -> 2.0D;
      case GOLDEN_LEGGINGS -> 3.0D;
      case CHAINMAIL_LEGGINGS -> 4.0D;
      case IRON_LEGGINGS -> 5.0D;
      case DIAMOND_LEGGINGS, NETHERITE_LEGGINGS -> 6.0D;

      case LEATHER_BOOTS, GOLDEN_BOOTS, CHAINMAIL_BOOTS -> 1.0D;
      case IRON_BOOTS -> 2.0D;
      case DIAMOND_BOOTS, NETHERITE_BOOTS -> 3.0D;
      default -> 0.0D;
    };
  }

  /**
   * Only diamond and netherite pieces carry base toughness.
   */
  private double baseToughness(Material m) {
    return switch (m) {
      case DIAMOND_HELMET, NETHERITE_HELMET,
           DIAMOND_CHESTPLATE, NETHERITE_CHESTPLATE,
           DIAMOND_LEGGINGS, NETHERITE_LEGGINGS,
           DIAMOND_BOOTS, NETHERITE_BOOTS -> 2.0D;
      default -> 0.0D;
    };
  }

  /**
   * Only netherite pieces carry base knockback resistance.
   */
  private double baseKnockbackResistance(Material m) {
    return switch (m) {
      case NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS -> 0.1D;
      default -> 0.0D;
    };
  }

  /**
   * These base values are added to the rolled bonus and applied together as a single ADD_NUMBER
   * modifier. The player's own attack damage of 1 comes on top, so each value is the tool's listed
   * damage less 1.
   */
  private double baseAttackDamage(Material m) {
    String name = m.name();

    if (name.endsWith("_SWORD")) {
      return switch (m) {
        case WOODEN_SWORD, GOLDEN_SWORD -> 3.0D;
        case STONE_SWORD -> 4.0D;
        case IRON_SWORD -> 5.0D;
        case DIAMOND_SWORD -> 6.0D;
        case NETHERITE_SWORD -> 7.0D;
        default -> 0.0D;
      };
    }

    if (name.endsWith("_AXE") && !name.endsWith("_PICKAXE")) {
      return switch (m) {
        case WOODEN_AXE, GOLDEN_AXE -> 6.0D;
        case STONE_AXE -> 8.0D;
        case IRON_AXE -> 8.0D;
        case DIAMOND_AXE -> 8.0D;
        case NETHERITE_AXE -> 9.0D;
        default -> 0.0D;
      };
    }

    if (name.endsWith("_PICKAXE")) {
      return switch (m) {
        case WOODEN_PICKAXE, GOLDEN_PICKAXE -> 1.0D;
        case STONE_PICKAXE -> 2.0D;
        case IRON_PICKAXE -> 3.0D;
        case DIAMOND_PICKAXE -> 4.0D;
        case NETHERITE_PICKAXE -> 5.0D;
        default -> 0.0D;
      };
    }

    if (name.endsWith("_SHOVEL")) {
      return switch (m) {
        case WOODEN_SHOVEL, GOLDEN_SHOVEL -> 1.5D;
        case STONE_SHOVEL -> 2.5D;
        case IRON_SHOVEL -> 3.5D;
        case DIAMOND_SHOVEL -> 4.5D;
        case NETHERITE_SHOVEL -> 5.5D;
        default -> 0.0D;
      };
    }

    if (name.endsWith("_HOE")) {
      return switch (m) {
        case WOODEN_HOE, GOLDEN_HOE -> 0.0D;
        case STONE_HOE -> 0.0D;
        case IRON_HOE -> 0.0D;
        case DIAMOND_HOE -> 0.0D;
        case NETHERITE_HOE -> 0.0D;
        default -> 0.0D;
      };
    }

    return switch (m) {
      case TRIDENT -> 8.0D;
      case MACE -> 5.0D;
      default -> 0.0D;
    };
  }

  /**
   * Modifier added to the player's 4.0 attacks per second, e.g. a sword's -2.4 gives 1.6. Spears
   * are compared by name string, and an unlisted spear gets -2.60.
   */
  private double baseAttackSpeedModifier(Material m) {
    String name = m.name();

    if (name.endsWith("_SPEAR")) {
      return switch (name) {
        case "WOODEN_SPEAR" -> -2.46D;
        case "STONE_SPEAR" -> -2.67D;
        case "GOLDEN_SPEAR" -> -2.42D;
        case "IRON_SPEAR" -> -2.58D;
        case "DIAMOND_SPEAR" -> -2.70D;
        case "NETHERITE_SPEAR" -> -2.74D;
        default -> -2.60D;
      };
    }

    return switch (m) {
      case WOODEN_SWORD, GOLDEN_SWORD, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD -> -2.4D;
      case WOODEN_AXE, GOLDEN_AXE, STONE_AXE -> -3.2D;
      case IRON_AXE -> -3.1D;
      case DIAMOND_AXE, NETHERITE_AXE -> -3.0D;
      case WOODEN_PICKAXE, GOLDEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE -> -2.8D;
      case WOODEN_SHOVEL, GOLDEN_SHOVEL, STONE_SHOVEL, IRON_SHOVEL, DIAMOND_SHOVEL, NETHERITE_SHOVEL -> -3.0D;
      case WOODEN_HOE, GOLDEN_HOE -> -3.0D;
      case STONE_HOE -> -2.0D;
      case IRON_HOE -> -1.0D;
      case DIAMOND_HOE, NETHERITE_HOE -> 0.0D;
      case TRIDENT -> -2.9D;
      case MACE -> -3.4D;
      default -> 0.0D;
    };
  }
}
