/*
 * Breaks a single block for area mining with a given tool. It picks between two strategies using a
 * version check of AdvancedEnchantments, made once when the class initializes. Under the older
 * family it tries the server's natural break and falls back to a manual break. The manual break
 * collects drops, plays particles and sound, sets the block to air without physics and spawns the
 * drops itself. Both paths report success by whether the block actually became air.
 */
package draratec.theosis.util;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Breaks area-miner blocks, adapting to the installed AdvancedEnchantments version. */
public final class AreaMinerBreakCompat {
    /**
     * Evaluated once during class initialization, so a plugin loaded or replaced later does not
     * change the chosen strategy.
     */
    private static final boolean ADVANCED_ENCHANTMENTS_26_PLUS =
            isPluginVersionAtLeast("AdvancedEnchantments", 26);
    private AreaMinerBreakCompat() { }

    /**
     * Breaks a block for both supported families:
     * - AdvancedEnchantments below 26: natural break, falling back to a manual break.
     * - AdvancedEnchantments 26+: the break is always composed manually.
     */
    public static boolean breakAreaBlock(Player player, Block block, ItemStack tool) {
        if (player == null || block == null || tool == null) return false;
        if (tool.getType().isAir()) return false;
        if (block.getType().isAir()) return false;

        if (ADVANCED_ENCHANTMENTS_26_PLUS) {
            return manualBreak(player, block, tool);
        }

        boolean ok = false;
        try {
            ok = block.breakNaturally(tool);
        } catch (Throwable ignored) {
            ok = false;
        }
        // The manual path runs only when the natural break reported failure and the block is still
        // there.
        if (!ok && !block.getType().isAir()) {
            ok = manualBreak(player, block, tool);
        }
        // A block that ended up as air counts as broken even if breakNaturally returned false.
        return ok || block.getType().isAir();
    }

    public static boolean isAdvancedEnchantments26Plus() { return ADVANCED_ENCHANTMENTS_26_PLUS; }

    private static boolean manualBreak(Player player, Block block, ItemStack tool) {
        if (block == null || block.getType().isAir()) return false;
        Material before = block.getType();
        BlockData data = block.getBlockData();

        Collection<ItemStack> drops;
        // The player-aware overload is tried first; any failure retries with the tool-only
        // overload.
        try { drops = block.getDrops(tool, player); } catch (Throwable ignored) { drops = block.getDrops(tool); }

        try {
            block.getWorld().spawnParticle(Particle.BLOCK,
                    block.getLocation().add(0.5, 0.5, 0.5), 12, 0.25, 0.25, 0.25, data);
        } catch (Throwable ignored) { }
        try {
            block.getWorld().playSound(block.getLocation(), data.getSoundGroup().getBreakSound(), 1.0f, 1.0f);
        } catch (Throwable ignored) { }

        // Applying physics is off, so neighbouring blocks are not updated by this change.
        block.setType(Material.AIR, false);
        for (ItemStack drop : drops) {
            if (drop != null && !drop.getType().isAir()) {
                block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), drop);
            }
        }
        // True only when a non-air block is now air.
        return block.getType().isAir() && before != Material.AIR;
    }

    private static boolean isPluginVersionAtLeast(String pluginName, int requiredMajor) {
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
            if (plugin == null) return false;
            String version = plugin.getDescription().getVersion();
            if (version == null || version.isBlank()) return false;
            int major = parseMajor(version);
            return major >= requiredMajor;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Takes the first run of digits: "26.1.3" gives 26 and "v3-beta" gives 3, while no digits or a
     * run too large for int gives -1.
     */
    private static int parseMajor(String version) {
        Matcher matcher =
                Pattern.compile("(\\d+)").matcher(version);
        if (!matcher.find()) return -1;
        try { return Integer.parseInt(matcher.group(1)); }
        catch (NumberFormatException ignored) { return -1; }
    }
}
