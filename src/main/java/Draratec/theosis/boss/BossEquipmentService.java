/*
 * Equips a living entity with generated armor and a main-hand weapon of one rarity, all set to
 * drop on death. For each call a fresh LootGenerator builds the pieces, forceSockets sets their
 * socket count, and enchantAndWear or enchantWeaponAndWear add enchantments whose levels come from
 * rollEnchantLevel and set durability damage. The registry decides whether armor is given and
 * which weapon style is used. Apart from the constructor references, nothing is shared between
 * calls.
 */
package Draratec.theosis.boss;

import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.model.Rarity;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Skeleton;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/** Boss equipments with perks, enchants and wear */
public final class BossEquipmentService {
  private final TheosisPlugin plugin;
  private final BossConfig cfg;
  private final BossRegistry registry;

  public BossEquipmentService(TheosisPlugin plugin, BossConfig cfg, BossRegistry registry){
    this.plugin=plugin; this.cfg=cfg; this.registry=registry;
  }

  /**
   * Returns early when the entity has no equipment. Armor is added only if the registry supports
   * it, but the main hand is always replaced and the off hand is always cleared.
   */
  public void equipWithPerks(LivingEntity le, Rarity rarity) {
    EntityEquipment eq = le.getEquipment(); if (eq==null) return;

    // A new generator is built on each call from the config given to the constructor.
    LootGenerator loot = new LootGenerator(plugin, cfg);
    // 1) Armor with sockets, perks, enchants and wear
    if (registry.supportsArmor(le)){
      ItemStack helm  = loot.genArmorWithPerks(rarity, EquipmentSlot.HEAD);
      ItemStack chest = loot.genArmorWithPerks(rarity, EquipmentSlot.CHEST);
      ItemStack legs  = loot.genArmorWithPerks(rarity, EquipmentSlot.LEGS);
      ItemStack boots = loot.genArmorWithPerks(rarity, EquipmentSlot.FEET);

      // we force the number of sockets by rarity
      loot.forceSockets(helm, rarity, null);
      // Armor gets its sockets before enchanting, while the main weapon gets them after its
      // enchants and wear.
      loot.forceSockets(chest, rarity, null);
      loot.forceSockets(legs, rarity, null);
      loot.forceSockets(boots, rarity, null);

      // we add enchants and wear
      helm  = enchantAndWear(helm,  rarity, EquipmentSlot.HEAD);
      // enchantAndWear returns null for a null piece, so a piece the generator did not produce
      // stays null when it is set into its slot.
      chest = enchantAndWear(chest, rarity, EquipmentSlot.CHEST);
      legs  = enchantAndWear(legs,  rarity, EquipmentSlot.LEGS);
      boots = enchantAndWear(boots, rarity, EquipmentSlot.FEET);

      eq.setHelmet(helm); eq.setChestplate(chest); eq.setLeggings(legs); eq.setBoots(boots);

      // Armor always drops on death
      eq.setHelmetDropChance(1.0f); eq.setChestplateDropChance(1.0f);
      eq.setLeggingsDropChance(1.0f); eq.setBootsDropChance(1.0f);
    }

    // 2) Main weapon by weapon style
    BossRegistry.WeaponStyle style = registry.weaponStyle(le);
    // SKELETON_MIX picks ranged or non-zombie melee with even odds, and any style not listed falls
    // to non-zombie melee.
    ItemStack main = switch (style){
      case SKELETON_MIX -> {
        if (ThreadLocalRandom.current().nextBoolean())
          yield loot.genRangedWithPerks(rarity);
        else
          yield loot.genMeleeWithPerks(rarity, false);
      }
      case CROSSBOW       -> loot.genCrossbowWithPerks(rarity);
      case ZOMBIE_MELEE   -> loot.genMeleeWithPerks(rarity, true);
      default             -> loot.genMeleeWithPerks(rarity, false);
    };

    // enchant + wear
    main = enchantWeaponAndWear(main, rarity);
    // main may still be null here, because enchantWeaponAndWear returns null for null input.
    eq.setItemInMainHand(main);

    // main hand always drops; without offhand
    eq.setItemInMainHandDropChance(1.0f);
    eq.setItemInOffHand(null);

    // we force the number of sockets by rarity
    loot.forceSockets(main, rarity, null);

    // skeletons also always drop their main hand
    if (le instanceof Skeleton) eq.setItemInMainHandDropChance(1.0f);
  }

  /* ===================== Enchants and wear ===================== */

  /** Enchant level ranges by rarity. */
  private int rollEnchantLevel(Rarity r){
    // The bound of nextInt is exclusive, so MYTHIC's (9, 10) yields only 9 and no rarity ever
    // rolls level 8.
    ThreadLocalRandom rnd = ThreadLocalRandom.current();
    return switch (r) {
      case COMMON   -> rnd.nextInt(1, 4);   // 1–3
      case UNCOMMON -> rnd.nextInt(2, 5);   // 2–4
      case RARE     -> rnd.nextInt(4, 6);   // 4–5
      case EPIC     -> rnd.nextInt(6, 8);   // 6–7
      case MYTHIC   -> rnd.nextInt(9, 10);  // always 9
    };
  }

  /** Damages the piece according to rarity (lower rarity = more wear) and adds plausible enchants. */
  private ItemStack enchantAndWear(ItemStack it, Rarity r, EquipmentSlot slot){
    if (it == null) return null;
    // One rolled level drives every enchant on the piece, e.g. lvl 9 gives Protection 9,
    // Unbreaking 7 and Respiration or Depth Strider 3, while lvl 4 gives Unbreaking 2 and
    // Respiration 1.
    int lvl = rollEnchantLevel(r);
    // Any exception while enchanting is swallowed, which keeps the enchants already added, and
    // wear is still applied below.
    try { switch (slot){
      case HEAD -> {
        it.addUnsafeEnchantment(Enchantment.PROTECTION, lvl);
        if (ThreadLocalRandom.current().nextDouble()<0.7) it.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.max(1, lvl-2));
        if (ThreadLocalRandom.current().nextDouble()<0.4) it.addUnsafeEnchantment(Enchantment.MENDING, 1);
        if (ThreadLocalRandom.current().nextDouble()<0.5) it.addUnsafeEnchantment(Enchantment.RESPIRATION, Math.min(3, Math.max(1, lvl/3)));
      }
      case CHEST, LEGS -> {
        it.addUnsafeEnchantment(Enchantment.PROTECTION, lvl);
        if (ThreadLocalRandom.current().nextDouble()<0.7) it.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.max(1, lvl-2));
        if (ThreadLocalRandom.current().nextDouble()<0.4) it.addUnsafeEnchantment(Enchantment.MENDING, 1);
      }
      case FEET -> {
        it.addUnsafeEnchantment(Enchantment.PROTECTION, lvl);
        if (ThreadLocalRandom.current().nextDouble()<0.7) it.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.max(1, lvl-2));
        if (ThreadLocalRandom.current().nextDouble()<0.4) it.addUnsafeEnchantment(Enchantment.MENDING, 1);
        if (ThreadLocalRandom.current().nextDouble()<0.6) it.addUnsafeEnchantment(Enchantment.DEPTH_STRIDER, Math.min(3, Math.max(1, lvl/3)));
      }
    }} catch (Throwable ignored) {}

    // Desgaste por rareza
    try {
      ItemMeta meta = it.getItemMeta();
      // Only items whose meta is Damageable get wear, and the maximum comes from the material's
      // durability.
      if (meta instanceof Damageable dmg) {
        int max = it.getType().getMaxDurability();
        double roll = ThreadLocalRandom.current().nextDouble();
        int damage = (int) (max * 0.5); // default
        // The roll chooses one of three damage bands, and lower rarities put more weight on the
        // heavy bands; e.g. COMMON with roll 0.5 lands in the middle band, so max 100 gives damage
        // 70.
        switch (r) {
          case COMMON -> {
            damage = (roll < 0.40) ? (int)(max * 0.90)
                    : (roll < 0.80) ? (int)(max * 0.70)
                    : (int)(max * 0.40);
          }
          case UNCOMMON -> {
            damage = (roll < 0.30) ? (int)(max * 0.85)
                    : (roll < 0.70) ? (int)(max * 0.60)
                    : (int)(max * 0.30);
          }
          case RARE -> {
            damage = (roll < 0.20) ? (int)(max * 0.75)
                    : (roll < 0.60) ? (int)(max * 0.45)
                    : (int)(max * 0.20);
          }
          case EPIC -> {
            damage = (roll < 0.15) ? (int)(max * 0.60)
                    : (roll < 0.55) ? (int)(max * 0.30)
                    : (int)(max * 0.10);
          }
          case MYTHIC -> {
            damage = (roll < 0.10) ? (int)(max * 0.40)
                    : (roll < 0.50) ? (int)(max * 0.20)
                    : (int)(max * 0.05);
          }
        }
        // The clamp keeps the damage between 0 and max minus 1, so the piece keeps at least one
        // point of durability.
        dmg.setDamage(Math.min(max - 1, Math.max(0, damage))); // deja al menos 1 de durabilidad
        it.setItemMeta(meta);
      }
    } catch (Throwable ignored) {}

    return it;
  }

  /** Weapons enchants + wear with bigger levels in EPIC/MYTHIC. */
  private ItemStack enchantWeaponAndWear(ItemStack main, Rarity rarity){
    if (main == null) return null;
    // Unlike armor, weapon wear depends only on this level and not on rarity bands.
    int lvl = rollEnchantLevel(rarity);

    try {
      // Only the listed sword, axe, bow and crossbow materials get enchants, while other types go
      // to default and still get wear.
      switch (main.getType()){
        // SWORDS
        case NETHERITE_SWORD, DIAMOND_SWORD, IRON_SWORD -> {
          main.addUnsafeEnchantment(Enchantment.SHARPNESS, lvl);
          if (ThreadLocalRandom.current().nextDouble()<0.5) main.addUnsafeEnchantment(Enchantment.SWEEPING_EDGE, Math.min(3, Math.max(1, lvl/3)));
          if (ThreadLocalRandom.current().nextDouble()<0.4) main.addUnsafeEnchantment(Enchantment.FIRE_ASPECT, Math.min(2, Math.max(1, lvl/5)));
          if (ThreadLocalRandom.current().nextDouble()<0.7) main.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.max(1, lvl-2));
        }
        // AXES
        case NETHERITE_AXE, DIAMOND_AXE, IRON_AXE -> {
          main.addUnsafeEnchantment(Enchantment.SHARPNESS, lvl);
          if (ThreadLocalRandom.current().nextDouble()<0.6) main.addUnsafeEnchantment(Enchantment.EFFICIENCY, Math.min(5, Math.max(1, lvl)));
          if (ThreadLocalRandom.current().nextDouble()<0.7) main.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.max(1, lvl-2));
        }
        // BOW
        case BOW -> {
          main.addUnsafeEnchantment(Enchantment.POWER, lvl);
          if (ThreadLocalRandom.current().nextDouble()<0.6) main.addUnsafeEnchantment(Enchantment.PUNCH, Math.min(2, Math.max(1, lvl/4)));
          if (ThreadLocalRandom.current().nextDouble()<0.5) main.addUnsafeEnchantment(Enchantment.FLAME, 1);
        }
        // CROSSBOW
        case CROSSBOW -> {
          // The crossbow has no guaranteed enchant, since each one is a separate chance roll.
          if (ThreadLocalRandom.current().nextDouble()<0.6) main.addUnsafeEnchantment(Enchantment.QUICK_CHARGE, Math.min(5, Math.max(1, lvl)));
          if (ThreadLocalRandom.current().nextDouble()<0.6) main.addUnsafeEnchantment(Enchantment.PIERCING, Math.min(4, Math.max(1, lvl/2)));
          if (ThreadLocalRandom.current().nextDouble()<0.4) main.addUnsafeEnchantment(Enchantment.MULTISHOT, 1);
          if (ThreadLocalRandom.current().nextDouble()<0.7) main.addUnsafeEnchantment(Enchantment.UNBREAKING, Math.max(1, lvl-2));
        }
        default -> {}
      }

      // Desgaste general por nivel de encantamiento
      ItemMeta meta = main.getItemMeta();
      if (meta instanceof Damageable dmg){
        int max = main.getType().getMaxDurability();
        // cuanto mayor nivel, menos desgaste
        int damage = (int)(max * (0.15 + (1.0 - (lvl/10.0)) * 0.50));
        // The damage fraction is 0.15 + (1 − lvl/10) × 0.5, so lvl 1 wears 60% and lvl 9 wears
        // 20%; e.g. max 250 with lvl 9 gives damage 50.
        dmg.setDamage(Math.min(max-1, Math.max(0, damage)));
        main.setItemMeta(meta);
      }
    } catch (Throwable ignored) {}

    // The same stack passed in is returned, modified in place.
    return main;
  }
}
