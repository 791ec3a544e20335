/*
 * Fills the crit_axe lore template with a crit chance and a crit damage value. Both numbers live
 * in the item's persistent data; when either is absent they are rolled from per-level config
 * ranges, written back to the item and reused on later calls, so the line stays stable.
 */
package draratec.theosis.modules.perks.impl;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import draratec.theosis.config.LangService;
import draratec.theosis.core.ItemCategory;
import draratec.theosis.core.Rarity;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.api.PerkType;
import draratec.theosis.util.PersistentDataNumbers;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class CritAxePerk implements PerkType {
  public static final String ID = "theosis:crit_axe";

  @Override
  public String id() {
    return ID;
  }

  @Override
  public Set<ItemCategory> categories() {
    return EnumSet.of(ItemCategory.AXE);
  }

  @Override
  public Rarity defaultMinRarity() {
    return Rarity.COMMON;
  }

  @Override
  public int defaultMaxLevel() {
    return 3;
  }

  @Override
  public int defaultWeight() {
    return 7;
  }

  @Override
  public boolean enabledByDefault() {
    return true;
  }

  @Override
  public String buildLoreLine(
      String locale,
      int level,
      LangService lang,
      ItemStack item,
      TheosisItemService itemService) {
    String msg = PerkType.super.buildLoreLine(locale, level, lang);
    // Without an item or meta both placeholders become ?, and nothing is rolled or stored.
    if (item == null || !item.hasItemMeta()) {
      return msg.replace("%crit_chance%", "?").replace("%crit_damage%", "?");
    }

    ItemMeta meta = item.getItemMeta();
    PersistentDataContainer pdc = meta.getPersistentDataContainer();

    NamespacedKey keyChance =
        new NamespacedKey(itemService.plugin(), "crit_axe_chance");
    NamespacedKey keyDamage =
        new NamespacedKey(itemService.plugin(), "crit_axe_damage");

    Integer chance = PersistentDataNumbers.getInteger(pdc, keyChance);
    Integer damage = PersistentDataNumbers.getInteger(pdc, keyDamage);

    // If only one value is stored, both are re-rolled and the stored one is overwritten.
    if (chance == null || damage == null) {
      // Generate and persist
      FileConfiguration cfg = itemService.config().perks();

      // Keys depend on level, e.g. level 2 reads settings.level2_crit_chance_min, with defaults of
      // 10..20.
      int chanceMin =
          cfg.getInt(
              "perks.registry." + ID + ".settings.level" + level + "_crit_chance_min", 10);
      int chanceMax =
          cfg.getInt(
              "perks.registry." + ID + ".settings.level" + level + "_crit_chance_max", 20);
      if (chanceMax < chanceMin) {
        chanceMax = chanceMin;
      }

      int dmgMin =
          cfg.getInt("perks.registry." + ID + ".settings.level" + level + "_crit_damage_min", 100);
      int dmgMax =
          cfg.getInt("perks.registry." + ID + ".settings.level" + level + "_crit_damage_max", 250);
      int hardCap = cfg.getInt("perks.registry." + ID + ".settings.crit_damage_hard_cap", 400);

      // The hard cap lowers the maximum first; if that drops it below dmgMin, dmgMin wins, e.g.
      // min 450 with cap 400 fixes damage at 450.
      dmgMax = Math.min(dmgMax, hardCap);
      if (dmgMax < dmgMin) {
        dmgMax = dmgMin;
      }

      ThreadLocalRandom r = ThreadLocalRandom.current();
      // The +1 makes chanceMax reachable, and the earlier guard keeps origin below bound as
      // nextInt requires.
      chance = r.nextInt(chanceMin, chanceMax + 1);

      // Bias towards lower damage, higher damage rarer
      double bias =
          cfg.getDouble("perks.registry." + ID + ".settings.damage_roll_bias_power", 2.35D);
      double u = r.nextDouble();
      // A power above 1 pushes rolls toward dmgMin: u 0.5 with bias 2.35 gives about 0.196, so a
      // 100..250 range yields 100 + 29 = 129.
      double skewed = Math.pow(u, bias);
      damage = dmgMin + (int) Math.round(skewed * (dmgMax - dmgMin));
      // Clamp
      damage = Math.max(dmgMin, Math.min(dmgMax, damage));

      pdc.set(keyChance, PersistentDataType.INTEGER, chance);
      pdc.set(keyDamage, PersistentDataType.INTEGER, damage);
      // Required because getItemMeta hands out a copy; without it the rolled values are lost.
      item.setItemMeta(meta);
    }

    return msg.replace("%crit_chance%", String.valueOf(chance)).replace("%crit_damage%", String.valueOf(damage));
  }
}
