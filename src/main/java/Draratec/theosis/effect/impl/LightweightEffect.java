/*
 * Gives mining tools carrying this effect a chance to avoid each durability loss. When a survival
 * or adventure player's pickaxe, shovel or hoe would take damage, the level is read from the
 * item's JSON effect list and mapped to a chance, and a random roll below that chance cancels the
 * damage event. The chance table has built-in values per level that the plugin config can
 * override, and buildLore reads the same table.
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
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class LightweightEffect implements CustomEffect, Listener {
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();

    @Override public String id() { return "theosis:lightweight"; }
    @Override public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    @Override public void register(Plugin plugin, EffectManager manager) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[FX] Listener ON para " + id());
    }

    @Override public void unregister(Plugin plugin, EffectManager manager) {
        PlayerItemDamageEvent.getHandlerList().unregister(this);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onItemDamage(PlayerItemDamageEvent e) {
        Player p = e.getPlayer();
        // Creative and spectator players are skipped.
        if (p.getGameMode() != GameMode.SURVIVAL && p.getGameMode() != GameMode.ADVENTURE) return;
        ItemStack item = e.getItem();
        if (item == null || item.getType() == Material.AIR) return;
        if (!isEligibleTool(item.getType())) return;

        int level = effectLevel(item);
        // Zero means the item has no readable spec for this effect.
        if (level <= 0) return;

        // The plugin is looked up by the name "Theosis" to read its config; if that lookup gives
        // nothing, the catch in chanceForLevel keeps the built-in chances.
        double chance = chanceForLevel(level, e.getPlayer().getServer().getPluginManager().getPlugin("Theosis"));
        if (chance <= 0) return;

        // Math.random is in [0,1), so a chance of 0.40 cancels about 40% of durability hits, and 1
        // or more cancels all of them.
        if (Math.random() < chance) e.setCancelled(true);
    }

    private boolean isEligibleTool(Material m) {
        String n = m.name();
        return n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE");
    }

    private int effectLevel(ItemStack item) {
        if (!item.hasItemMeta()) return 0;
        PersistentDataContainer c = item.getItemMeta().getPersistentDataContainer();
        String json = c.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return 0;
        try {
            List<EffectSpec> specs = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            for (EffectSpec s : specs) {
                // A present spec counts as at least level 1 even if its level is 0 or negative; a
                // null list from the parser throws in the loop, is caught, and gives 0.
                if ("theosis:lightweight".equals(s.id)) return Math.max(1, s.level);
            }
        } catch (Exception ignored) {}
        return 0;
    }

    // Config values override the built-in defaults when present
    private double chanceForLevel(int lvl, Plugin plugin) {
        // Built-in chances for levels 1, 2 and 3.
        double l1=0.25,l2=0.40,l3=0.50;
        try {
            // Overrides are read from keys "1", "2" and "3" in this section; a missing key keeps
            // its default, and any error while reading keeps all the defaults.
            var sec = plugin.getConfig().getConfigurationSection("effects.lightweight.chance_by_level");
            if (sec != null) {
                l1 = sec.getDouble("1", l1);
                l2 = sec.getDouble("2", l2);
                l3 = sec.getDouble("3", l3);
            }
        } catch (Throwable ignored) {}
        // Levels are clamped to 1..3, so level 5 uses the level-3 value and level 0 uses the
        // level-1 value.
        return switch (Math.max(1, Math.min(3, lvl))) {
            case 1 -> l1; case 2 -> l2; default -> l3;
        };
    }

    /**
     * Formats the key for the first online player when someone is online, otherwise uses the
     * player-independent lookup.
     */
    private String tr(String key) {
        var tp = TheosisPlugin.inst();
        var any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        // The clamp matches chanceForLevel, so the level shown is the one whose chance applies.
        int lvl = Math.max(1, Math.min(3, spec.level));
        // The lore shows the same chance that chanceForLevel applies, including config overrides.
        double chance = chanceForLevel(lvl, Bukkit.getPluginManager().getPlugin("Theosis"));

        // A chance of 0.40 is shown as {chance} 40 beside {level}.
        String line = tr("effects.LIGHTWEIGHT.desc")
                .replace("{level}", String.valueOf(lvl))
                .replace("{chance}", String.valueOf((int)Math.round(chance * 100)));
        return List.of(Component.text("• " + line));
    }
}
