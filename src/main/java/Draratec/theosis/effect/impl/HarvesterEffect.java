/*
 * Extends a crop harvest to nearby plants. When a player who is not sneaking breaks a fully grown
 * crop with a hoe or shovel carrying this effect, the fully grown crops around it on the same
 * layer are broken too, up to a configured cap. The effect level stored in the tool's JSON picks
 * the square radius from config. Each extra block first gets its own BlockBreakEvent so other
 * listeners can veto it, and a flag stops those events from re-entering the handler.
 */
package Draratec.theosis.effect.impl;

import Draratec.theosis.DataKeys;
import Draratec.theosis.TheosisPlugin;
import Draratec.theosis.effect.CustomEffect;
import Draratec.theosis.effect.EffectManager;
import Draratec.theosis.effect.EffectSpec;
import Draratec.theosis.util.JsonUtil;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** Harvester — cosecha AoE al romper un cultivo maduro sin agacharse. */
public final class HarvesterEffect implements CustomEffect, Listener {

    /**
     * Gson target type for the JSON list stored under the custom-effects key.
     */
    private static final java.lang.reflect.Type LIST = new TypeToken<java.util.List<EffectSpec>>() {
    }.getType();
    /**
     * Only these materials are harvested, and each must also expose Ageable block data at its
     * maximum age.
     */
    private static final Set<Material> CROPS = java.util.EnumSet.of(
            Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS,
            Material.NETHER_WART, Material.TORCHFLOWER_CROP, Material.PITCHER_CROP
    );
    /**
     * True only while a synthetic break event is being sent. onBreak returns early then, so one
     * harvest never starts another.
     */
    private boolean harvesting;

    @Override
    public String id() {
        return "theosis:harvester";
    }

    @Override
    public java.util.EnumSet<org.bukkit.inventory.EquipmentSlot> applicableSlots() {
        return java.util.EnumSet.of(org.bukkit.inventory.EquipmentSlot.HAND);
    }

    @Override
    public void register(org.bukkit.plugin.Plugin p, EffectManager m) {
        org.bukkit.Bukkit.getPluginManager().registerEvents(this, p);
    }

    @Override
    public void unregister(org.bukkit.plugin.Plugin p, EffectManager m) {
        org.bukkit.event.block.BlockBreakEvent.getHandlerList().unregister(this);
    }

    /**
     * HIGHEST with ignoreCancelled runs after other handlers, and only when the player's own break
     * has not been cancelled.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(org.bukkit.event.block.BlockBreakEvent e) {
        if (harvesting) return;
        Player p = e.getPlayer();
        if (p.isSneaking()) return;
        ItemStack tool = p.getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == org.bukkit.Material.AIR) return;
        String n = tool.getType().name();
        if (!(n.endsWith("_HOE") || n.endsWith("_SHOVEL"))) return; // herramientas “cosecheras”

        EffectSpec s = getSpec(tool, id());
        if (s == null) return;

        org.bukkit.block.Block origin = e.getBlock();
        if (!CROPS.contains(origin.getType())) return;
        if (!(origin.getBlockData() instanceof org.bukkit.block.data.Ageable ag)) return;
        if (ag.getAge() != ag.getMaximumAge()) return; // sólo maduros

        // The level is clamped to 1..2, so level 0 acts as 1 and level 5 acts as 2.
        int lvl = Math.max(1, Math.min(2, s.level));
        java.util.List<Integer> rCfg = org.bukkit.Bukkit.getPluginManager()
                .getPlugin("Theosis").getConfig()
                .getIntegerList("effects.harvester.radius_per_level");
        // getIntegerList gives an empty list when the key is absent, so a short list falls back to
        // radius 1 or 2 by level. With the list [1, 3], level 2 takes radius 3.
        int radius = (rCfg != null && rCfg.size() >= lvl) ? rCfg.get(lvl - 1) : (lvl == 1 ? 1 : 2);
        int max = org.bukkit.Bukkit.getPluginManager().getPlugin("Theosis").getConfig()
                .getInt("effects.harvester.max_break", 12);

        // The origin block is left to the event already in progress; only its neighbours are
        // broken here.
        harvestArea(p, origin, radius, max);
    }

    private void harvestArea(Player p, org.bukkit.block.Block origin, int r, int max) {
        int broken = 0;
        // Radius 1 scans a 3x3 square (8 neighbours) and radius 2 a 5x5 square (24 neighbours),
        // all at the origin's Y.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx == 0 && dz == 0) continue; // el origen ya se cosecha por el evento
                // The cap is checked before each cell. With the default max of 12 and radius 2, at
                // most 12 of the 24 neighbours break.
                if (broken >= max) return;
                org.bukkit.block.Block b = origin.getRelative(dx, 0, dz);
                if (!CROPS.contains(b.getType())) continue;
                if (!(b.getBlockData() instanceof org.bukkit.block.data.Ageable ag)) continue;
                if (ag.getAge() != ag.getMaximumAge()) continue;
                org.bukkit.event.block.BlockBreakEvent ev = new org.bukkit.event.block.BlockBreakEvent(b, p);
                harvesting = true;
                // finally resets the flag even if a listener throws, so later real breaks are
                // still handled.
                try {
                    org.bukkit.Bukkit.getPluginManager().callEvent(ev);
                } finally {
                    harvesting = false;
                }
                // If any listener cancels the synthetic event, that block is skipped and does not
                // count toward the cap.
                if (ev.isCancelled()) continue;
                // Drops follow the held tool, and only a break that succeeds counts toward the
                // cap.
                boolean ok = b.breakNaturally(p.getInventory().getItemInMainHand());
                if (ok) broken++;
            }
        }
    }

    private EffectSpec getSpec(ItemStack item, String key) {
        if (item == null || !item.hasItemMeta()) return null;
        String json = item.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        // Any exception while parsing or scanning the list is swallowed, and the method returns
        // null.
        try {
            java.util.List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            for (EffectSpec s : list) if (key.equals(s.id)) return s;
        } catch (Exception ignored) {
        }
        return null;
    }

    private String tr(String key) {
        var tp = TheosisPlugin.inst();
        Player any = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        String line = tr("effects.HARVESTER.desc");
        return List.of(Component.text("• " + line));
    }

}
