/*
 * Auto-smelts the blocks a player mines with a pickaxe whose item data lists this perk. Each
 * dropped item stack is replaced with its cooked result. The result comes from the first cooking
 * recipe found by scanning the server's recipes, or from a fixed fallback table when none matches.
 * The cooking experience of all the stacks is added up and spawned as one orb at the broken block.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Flame Touch: when mining with a _PICKAXE carrying this perk, drops are replaced by their smelted results and the cooking XP is spawned as experience orbs. */
public final class FlameTouchEffect implements CustomEffect, Listener {
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();

    @Override
    public String id() { return "theosis:flame_touch"; }

    @Override
    public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        BlockDropItemEvent.getHandlerList().unregister(this);
    }

    /**
     * The listener runs at MONITOR priority, after all others, and changes the final drop stacks.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDrops(BlockDropItemEvent e) {
        Player p = e.getPlayer();
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        ItemStack tool = p.getInventory().getItemInMainHand();
        // The name suffix check accepts every material whose name ends in _PICKAXE.
        if (tool == null || !isPickaxe(tool.getType())) return;
        if (!hasFlameTouch(tool)) return;

        double totalXp = 0;
        // Each dropped item entity is changed in place. trySmelt always returns a result, and when
        // nothing smelts that result is the original stack.
        for (Item ent : e.getItems()) {
            ItemStack original = ent.getItemStack();
            CookResult cook = trySmelt(original);
            // Replace dropped stack with smelted result (keeping count)
            ent.setItemStack(cook.result);
            // Accumulate cook xp per item
            totalXp += cook.xp;
        }

        // Fractions are dropped. Through the fallback, 3 raw iron give 2.1, which becomes 2, and 4
        // cobblestone give 0.4, which spawns no orb.
        int xpInt = (int) Math.floor(totalXp);
        if (xpInt > 0) {
            // With the spawn consumer, the orb's experience is set before the orb is added to the
            // world.
            e.getBlockState().getWorld().spawn(e.getBlockState().getLocation(), ExperienceOrb.class,
                    orb -> orb.setExperience(xpInt));
        }
    }

    private boolean isPickaxe(Material m) {
        return m.name().endsWith("_PICKAXE");
    }

    private boolean hasFlameTouch(ItemStack item) {
        if (!item.hasItemMeta()) return false;
        var pdc = item.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return false;
        try {
            List<EffectSpec> specs = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            // The literal matches id(). If the list is null, the resulting exception is caught and
            // the check returns false.
            return specs.stream().anyMatch(s -> "theosis:flame_touch".equals(s.id));
        } catch (Exception ignored) { return false; }
    }

    private record CookResult(ItemStack result, double xp) {}

    private CookResult trySmelt(ItemStack input) {
        // All server recipes are scanned for each stack. The first cooking recipe in iterator
        // order whose input accepts the stack wins.
        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            if (r instanceof CookingRecipe<?> cr) {
                RecipeChoice choice = cr.getInputChoice();
                if (choice != null && choice.test(input)) {
                    // The recipe result is cloned so the recipe's own stack is not changed. The
                    // amount is set to one result per input item.
                    ItemStack res = cr.getResult().clone();
                    res.setAmount(input.getAmount());
                    // The recipe's experience for one item is multiplied by the stack size.
                    double xp = cr.getExperience() * input.getAmount();
                    return new CookResult(res, xp);
                }
            }
        }
        // Fallbacks for common blocks and ores if no cooking recipe matches
        return switch (input.getType()) {
            // These fallbacks are used only when no cooking recipe accepted the stack.
            case COBBLESTONE -> new CookResult(new ItemStack(Material.STONE, input.getAmount()), 0.1 * input.getAmount());
            case SAND -> new CookResult(new ItemStack(Material.GLASS, input.getAmount()), 0.1 * input.getAmount());
            case RAW_IRON, IRON_ORE, DEEPSLATE_IRON_ORE -> new CookResult(new ItemStack(Material.IRON_INGOT, input.getAmount()), 0.7 * input.getAmount());
            case RAW_GOLD, GOLD_ORE, DEEPSLATE_GOLD_ORE -> new CookResult(new ItemStack(Material.GOLD_INGOT, input.getAmount()), 1.0 * input.getAmount());
            case RAW_COPPER, COPPER_ORE, DEEPSLATE_COPPER_ORE -> new CookResult(new ItemStack(Material.COPPER_INGOT, input.getAmount()), 0.7 * input.getAmount());
            // Anything not listed returns the input stack itself with no experience.
            default -> new CookResult(input, 0.0);
        };
    }

    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public java.util.List<Component> buildLore(EffectSpec spec, Locale locale) {
        // Only the translated description is used. The spec and locale don't affect the lore.
        String line = tr("effects.FLAME_TOUCH.desc");
        return List.of(Component.text("• " + line));
    }
}
