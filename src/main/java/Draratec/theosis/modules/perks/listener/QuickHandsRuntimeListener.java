/*
 * Gives a player a brief Haste effect when they start digging a soft block with a shovel that
 * carries the theosis:quick_hands perk. onStartDig runs a chain of early-return gates in a fixed
 * order: game mode, world lists, the perk's enabled flag, the shovel check, the perk on the item,
 * and whether the block is soft. Only when every gate passes does it read the amplifier and
 * duration from config and pass the effect, tagged with SOURCE_ID, to TheosisEffectGuard. close
 * unregisters this instance's handlers.
 */
package draratec.theosis.modules.perks.listener;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import draratec.theosis.config.ConfigService;
import draratec.theosis.core.PerkInstance;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.TheosisEffectGuard;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class QuickHandsRuntimeListener implements Listener, AutoCloseable {
    /**
     * Passed to the effect guard as the source tag of the Haste it applies; the config keys below
     * spell out the same id literally.
     */
    private static final String SOURCE_ID = "theosis:quick_hands";
    private final PerksModule perksModule;
    private final ConfigService config;
    private final TheosisItemService itemService;

    /**
     * Checked before the shovel tag, so these materials count as soft even when the
     * Tag.MINEABLE_SHOVEL lookup throws.
     */
    private static final Set<Material> SOFT_BLOCKS = EnumSet.of(
            Material.DIRT, Material.GRASS_BLOCK, Material.COARSE_DIRT, Material.ROOTED_DIRT, Material.PODZOL, Material.MYCELIUM,
            Material.SAND, Material.RED_SAND,
            Material.GRAVEL,
            Material.CLAY,
            Material.MUD,
            Material.SOUL_SAND, Material.SOUL_SOIL,
            Material.SNOW, Material.SNOW_BLOCK, Material.POWDER_SNOW
    );

    public QuickHandsRuntimeListener(PerksModule perksModule, ConfigService config, TheosisItemService itemService) {
        this.perksModule = perksModule;
        this.config = config;
        this.itemService = itemService;
    }

    /**
     * HIGHEST with ignoreCancelled means Haste is only given for dig starts that lower-priority
     * handlers left uncancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStartDig(BlockDamageEvent e) {
        Player p = e.getPlayer();
        // Creative and spectator players stop here, so the world lists are only read for survival
        // or adventure players.
        if (!canUse(p) || isWorldDisabled(p)) return;
        if (!config.perks().getBoolean("perks.registry.theosis:quick_hands.enabled", true)) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (!isShovel(tool)) return;
        if (!hasPerk(tool)) return;

        Block b = e.getBlock();
        if (b == null) return;
        if (!isSoftBlock(b.getType())) return;

        // The amplifier is floored at 0 (Haste I), so a configured -2 becomes 0. The effect is
        // then built as ambient, with particles hidden and its icon shown.
        int hasteAmp = Math.max(0, config.perks().getInt("perks.registry.theosis:quick_hands.settings.haste_amp", 0));
        // The duration is floored at 5 ticks: a configured 2 gives 5, and the default 10 is half a
        // second at 20 ticks per second.
        int ticks = Math.max(5, config.perks().getInt("perks.registry.theosis:quick_hands.settings.haste_ticks", 10));

        // Apply short-lived haste on break attempt; duration decays naturally if user stops digging.
        TheosisEffectGuard.applyPotion(
                perksModule.plugin(),
                p,
                PotionEffectType.HASTE,
                new PotionEffect(PotionEffectType.HASTE, ticks, hasteAmp, true, false, true),
                SOURCE_ID,
                true
        );
    }

    /**
     * A material is soft if it is in SOFT_BLOCKS or tagged as mineable with a shovel. Any
     * throwable from the tag lookup is treated as not soft, so it does not abort the event.
     */
    private boolean isSoftBlock(Material m) {
        if (SOFT_BLOCKS.contains(m)) return true;
        try {
            return Tag.MINEABLE_SHOVEL.isTagged(m);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches on the enum name suffix, so every material whose name ends in _SHOVEL qualifies
     * without an explicit list.
     */
    private boolean isShovel(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        String n = item.getType().name();
        return n.endsWith("_SHOVEL");
    }

    /**
     * Searches the item's perk list case-insensitively. A null list, null entries and entries with
     * null ids are skipped, and the perk's level plays no part.
     */
    private boolean hasPerk(ItemStack item) {
        List<PerkInstance> perks = itemService.getPerks(item);
        if (perks == null) return false;
        for (PerkInstance pi : perks) {
            if (pi == null || pi.perkId() == null) continue;
            if ("theosis:quick_hands".equalsIgnoreCase(pi.perkId())) return true;
        }
        return false;
    }

    /**
     * Only survival and adventure players qualify.
     */
    private boolean canUse(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    /**
     * Three sources are checked in order: the service's perk-world check, the global
     * perks.disabled_worlds list (exact-case match), then this perk's worlds_blacklist
     * (case-insensitive, skipping null entries).
     */
    private boolean isWorldDisabled(Player p) {
        String world = p.getWorld().getName();
        if (config.isPerkWorldDisabled(world)) return true;

        // Global disabled-worlds list
        if (config.perks().getStringList("perks.disabled_worlds").contains(world)) return true;

        // Per-perk blacklist
        return config.perks().getStringList("perks.registry.theosis:quick_hands.worlds_blacklist")
                .stream().anyMatch(w -> w != null && w.equalsIgnoreCase(world));
    }

    /**
     * Removes this listener from every handler list; it holds no other state.
     */
    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
