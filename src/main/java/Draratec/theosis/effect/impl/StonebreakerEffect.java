/*
 * Gives a pickaxe holder Haste while they look at configured stone-type blocks, driven by a
 * repeating scheduler task rather than by mining events. On register it reads the block list and
 * multipliers from the plugin config and starts the task. Each run checks every online player's
 * main hand for this effect's id inside the item's JSON effect list, and the block they target,
 * then refreshes a short Haste effect or drops them from the boosted set. The lore shows a
 * multiplier and Haste tier for the clamped level.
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class StonebreakerEffect implements CustomEffect, Listener, Runnable {

    /**
     * Gson type token for the JSON array of effect specs stored on items under
     * DataKeys.CUSTOM_EFFECTS.
     */
    private static final Type LIST = new TypeToken<List<EffectSpec>>(){}.getType();
    /**
     * UUIDs of players who got Haste on the latest run; entries are removed when a check fails, on
     * quit and on unregister.
     */
    private final Set<UUID> boosted = new HashSet<>();

    private Set<Material> targetBlocks;
    private List<Double> mults;
    private Plugin plugin;
    private BukkitTask task;

    @Override public String id() { return "theosis:stonebreaker"; }

    @Override
    public EnumSet<EquipmentSlot> applicableSlots() { return EnumSet.of(EquipmentSlot.HAND); }

    @Override
    public void register(Plugin p, EffectManager m) {
        plugin = p;
        Bukkit.getPluginManager().registerEvents(this, p);

        FileConfiguration cfg = p.getConfig();

        // The multiplier list falls back to 1.20, 1.35 and 1.50 when the key is missing or empty.
        mults = cfg.getDoubleList("effects.stonebreaker.speed_mult_per_level");
        if (mults == null || mults.isEmpty()) mults = List.of(1.20, 1.35, 1.50);

        List<String> names = cfg.getStringList("effects.stonebreaker.blocks");
        if (names == null || names.isEmpty()) {
            names = List.of("STONE","ANDESITE","DIORITE","GRANITE","DEEPSLATE");
        }
        Set<Material> tmp = EnumSet.noneOf(Material.class);
        // Names that are not Material constants throw from valueOf and are skipped silently, so a
        // typo only drops that one block.
        for (String s : names) try { tmp.add(Material.valueOf(s)); } catch (Exception ignored) {}
        targetBlocks = tmp;

        // Starts after 10 ticks and repeats every 10 ticks, so each player is checked twice per
        // second.
        task = Bukkit.getScheduler().runTaskTimer(p, this, 10L, 10L);
    }

    @Override
    public void unregister(Plugin p, EffectManager m) {
        // Only the quit handler is detached here; the timer is cancelled and the boosted set
        // emptied.
        PlayerQuitEvent.getHandlerList().unregister(this);
        if (task != null) { task.cancel(); task = null; }
        boosted.clear();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { boosted.remove(e.getPlayer().getUniqueId()); }

    @Override
    public void run() {
        for (Player pl : Bukkit.getOnlinePlayers()) {
            ItemStack hand = pl.getInventory().getItemInMainHand();
            // The pickaxe test goes by material name suffix; sneaking switches the boost off, and
            // the item must carry this effect id.
            boolean ok = hand != null
                    && hand.getType().name().endsWith("_PICKAXE")
                    && !pl.isSneaking()
                    && hasSpec(hand);

            if (ok) {
                // The ray reaches 5 blocks and stops at the first block, so looking at a
                // non-target block in front of stone gives no boost.
                Block target = pl.getTargetBlockExact(5);
                ok = (target != null && targetBlocks.contains(target.getType()));
            }

            if (!ok) {
                boosted.remove(pl.getUniqueId());
                continue;
            }

            EffectSpec spec = getSpec(hand, this.id());
            // Levels are clamped to 1..3 and the Haste amplifier is level − 1, for example level 5
            // → 3 → amplifier 2 (Haste III) and level 0 → 1 → amplifier 0.
            int lvl = Math.max(1, Math.min(3, spec.level));
            int amplifier = switch (lvl) {
                case 1 -> 0; // Haste I
                case 2 -> 1; // Haste II
                default -> 2; // Haste III
            };

            // A 40-tick duration refreshed every 10 ticks keeps Haste unbroken while the
            // conditions hold and lets it run out within 2 seconds after they fail; ambient true,
            // no particles, icon shown.
            pl.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 40, amplifier, true, false, true));
            boosted.add(pl.getUniqueId());
        }
    }

    private boolean hasSpec(ItemStack item) {
        return getSpec(item, id()) != null;
    }

    /**
     * Returns null for items without meta, without the JSON key, with an empty string, or with
     * JSON that fails to parse, and otherwise the first spec whose id equals fx.
     */
    private EffectSpec getSpec(ItemStack item, String fx) {
        if (item == null || !item.hasItemMeta()) return null;
        String json = item.getItemMeta().getPersistentDataContainer()
                .get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST);
            if (list == null) return null;
            for (EffectSpec s : list) if (fx.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    private String tr(String key) {
        TheosisPlugin tp = TheosisPlugin.inst();
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return any != null ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    @Override
    public List<Component> buildLore(EffectSpec spec, Locale loc) {
        // Level is clamped to 1..3 the same way as in run, and each level maps to a fixed
        // multiplier for display.
        int lvl = Math.max(1, Math.min(3, spec.level));
        double mult;
        switch(lvl) {
            case 1:
                mult = 1.2;
                break;
            case 2:
                mult = 1.35;
                break;
            case 3:
                mult = 1.5;
                break;
            default:
                mult = 1.2;
                break;
        }

        // {mult} is printed with two decimals in the root locale, so 1.2 becomes "1.20", and
        // {tier} takes the Haste name matching the level.
        String tier = switch (lvl) { case 1 -> "Haste I"; case 2 -> "Haste II"; default -> "Haste III"; };

        // pull key and format placeholders
        String line = tr("effects.STONEBREAKER.desc")
                .replace("{mult}", String.format(Locale.ROOT, "%.2f", mult))
                .replace("{tier}", tier);

        return java.util.List.of(net.kyori.adventure.text.Component.text("• " + line));
    }
}
