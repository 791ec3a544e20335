/*
 * Builds random iron tools, weapons and armor for world loot. Each factory picks a material at
 * random. decoratePerks then stores a JSON list of perk specs in the item's persistent data and
 * rebuilds its lore. randomEnchants adds one or two enchantments, and ensureSockets passes the
 * item to the boss loot generator. One shared Random drives every roll.
 */
package Draratec.theosis.world;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.boss.BossConfig;
import Draratec.theosis.boss.LootGenerator;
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class WorldLootTiny {
    private static final Random RNG = new Random();
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();

    static ItemStack makeTool(Rarity r, World.Environment env, TheosisPlugin plugin) {
        Material m = switch (RNG.nextInt(3)) {
            case 0 -> Material.IRON_PICKAXE; case 1 -> Material.IRON_SHOVEL; default -> Material.IRON_HOE;
        };
        ItemStack it = new ItemStack(m);
        decoratePerks(it, r, "TOOLS", null, plugin); // perks retro
        // About 60% of pickaxes get an area size. The End gives 3x3 or 5x5, the Nether 2x3 or 3x3,
        // and any other world 2x3.
        if (m.name().endsWith("_PICKAXE") && RNG.nextDouble() < 0.6) {
            String mult = switch (env) { case THE_END -> RNG.nextBoolean()?"3x3":"5x5";
                case NETHER -> RNG.nextBoolean()?"2x3":"3x3";
                default -> "2x3"; };
            // 5x5 maps to width 5 and depth 5, 3x3 to 3 and 3, and 2x3 to 2 and 3.
            int w = mult.equals("5x5")?5: mult.equals("3x3")?3:2, d = (mult.equals("5x5")?5:3);
            // The meta is read after decoratePerks has stored its own, so the perk data stays
            // alongside these keys.
            ItemMeta meta = it.getItemMeta();
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(DataKeys.AREA_MINER_W, PersistentDataType.INTEGER, w);
            pdc.set(DataKeys.AREA_MINER_D, PersistentDataType.INTEGER, d);
            it.setItemMeta(meta);
        }
        randomEnchants(it, r);
        ensureSockets(it, r, plugin); // asegura sockets como gear de boss
        return it;
    }

    static ItemStack makeWeapon(Rarity r, TheosisPlugin plugin) {
        Material m = switch (RNG.nextInt(3)) { case 0 -> Material.IRON_SWORD; case 1 -> Material.IRON_AXE; default -> Material.TRIDENT; };
        ItemStack it = new ItemStack(m);
        decoratePerks(it, r, "WEAPONS", null, plugin);
        randomEnchants(it, r);
        ensureSockets(it, r, plugin);
        return it;
    }

    static ItemStack makeArmor(Rarity r, TheosisPlugin plugin) {
        EquipmentSlot chosenSlot = switch (RNG.nextInt(4)) { case 0 -> EquipmentSlot.HEAD; case 1 -> EquipmentSlot.CHEST; case 2 -> EquipmentSlot.LEGS; default -> EquipmentSlot.FEET; };
        Material m = switch (chosenSlot) {
            case HEAD -> Material.IRON_HELMET; case CHEST -> Material.IRON_CHESTPLATE;
            case LEGS -> Material.IRON_LEGGINGS; case FEET -> Material.IRON_BOOTS; default -> Material.IRON_HELMET; };
        ItemStack it = new ItemStack(m);
        decoratePerks(it, r, "ARMOR", chosenSlot, plugin);
        randomEnchants(it, r);
        ensureSockets(it, r, plugin);
        return it;
    }

    private static void decoratePerks(ItemStack it, Rarity rarity, String cat, EquipmentSlot slot, TheosisPlugin plugin) {
        List<String> pool = switch (cat) {
            case "TOOLS" -> List.of("theosis:torch_placer","theosis:flame_touch");
            case "WEAPONS" -> List.of("theosis:lifesteal","theosis:crit");
            default -> List.of("theosis:max_health","theosis:dodge");
        };
        List<String> shuffled = new ArrayList<>(pool); Collections.shuffle(shuffled, RNG);
        int min = plugin.getConfig().getInt("world_loot.perk_rolls.min",1);
        int max = plugin.getConfig().getInt("world_loot.perk_rolls.max",2);
        // The count is min plus 0 to max-min. With the defaults it is 1 or 2. If max is below min
        // the bound drops to 1 and the count is min.
        int count = min + RNG.nextInt(Math.max(1, (max-min+1)));
        double c4 = plugin.getConfig().getDouble("world_loot.perk_rolls.chance_fourth",0.10);
        if (rarity == Rarity.MYTHIC && RNG.nextDouble() < c4) count = Math.min(4, count + 1);
        // Each pool holds two ids, so no item gets more than two perks, whatever the rolls above.
        count = Math.min(count, shuffled.size());
        List<String> picked = new ArrayList<>(shuffled.subList(0, count));

        List<EffectSpec> specs = new ArrayList<>();
        for (String id : picked) {
            Map<String,Object> params = new HashMap<>();
            if (id.equals("theosis:lifesteal")) { params.put("proc_chance", 0.20); params.put("percent", 0.04); }
            if (id.equals("theosis:crit")) { params.put("proc_chance", 0.15); params.put("mult", 1.50); }
            // Only lifesteal and crit carry parameters. Every spec gets its own random level and a
            // fresh UUID.
            specs.add(new EffectSpec(id, guessLevelByRarity(rarity), params, "RETRO", UUID.randomUUID()));
        }
        ItemMeta meta = it.getItemMeta();
        meta.getPersistentDataContainer().set(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING, JsonUtil.GSON.toJson(specs, LIST_TYPE));
        meta.getPersistentDataContainer().set(DataKeys.CUSTOM_EFFECTS_VER, PersistentDataType.INTEGER, 1);
        it.setItemMeta(meta);
        // The lore rebuild reads the data stored just above, and the meta is set again to apply
        // it. If it fails, the item keeps its perks but not that lore.
        try { LoreStyleUtil.rebuildPerkLoreFromPDC(meta); it.setItemMeta(meta); } catch (Throwable ignored) {}
    }

    private static int guessLevelByRarity(Rarity r) {
        // Common gives level 1, uncommon 1–2, rare 2–3, epic 3–4 and mythic 4–5.
        return switch (r) { case COMMON -> 1; case UNCOMMON -> 1 + RNG.nextInt(2); case RARE -> 2 + RNG.nextInt(2);
            case EPIC -> 3 + RNG.nextInt(2); case MYTHIC -> 4 + RNG.nextInt(2); };
    }

    private static void ensureSockets(ItemStack it, Rarity r, TheosisPlugin plugin) {
        // Reusa la rutina de sockets del LootGenerator conectado con BossConfig
        try {
            // The boss config is loaded and a new generator built on every call. Any error is
            // swallowed and the item returns without forced sockets.
            BossConfig cfg = BossConfig.load(plugin);
            LootGenerator loot = new LootGenerator(plugin, cfg);
            loot.forceSockets(it, r, null);
        } catch (Throwable ignored) {}
    }

    private static void randomEnchants(ItemStack it, Rarity r) {
        // EPIC and any rarity declared after it get two rolls.
        int rolls = r.ordinal() >= Rarity.EPIC.ordinal() ? 2 : 1;
        for (int i=0;i<rolls;i++) {
            ArrayList<Enchantment> list = new ArrayList<>(Arrays.asList(Enchantment.values()));
            Collections.shuffle(list, RNG);
            // Each roll takes the first shuffled enchantment that fits, at level 1–4 capped by its
            // maximum. A second roll may hit the same one and overwrite its level.
            for (Enchantment e : list) if (e.canEnchantItem(it)) {
                int lvl = Math.min(e.getMaxLevel(), 1 + RNG.nextInt(4));
                it.addUnsafeEnchantment(e, lvl); break;
            }
        }
    }
}
