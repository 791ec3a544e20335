/*
 * Turns a main-hand pickaxe or shovel block break into a box of extra breaks ahead of the player.
 * onBreak checks the tool and its stored spec, reads width and depth, and schedules mineArea for
 * the next tick. mineArea walks layers along the dominant horizontal facing axis and breaks each
 * candidate with the tool only if canBreak and canBuild both accept it. canBuild fires a synthetic
 * BlockBreakEvent under the areaBreaking flag, so other listeners can cancel it while this one
 * ignores it.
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
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public final class AreaMinerEffect implements CustomEffect, Listener {
    private static final Type LIST_TYPE = new TypeToken<List<EffectSpec>>(){}.getType();
    /**
     * At most 5x5x5 = 125 positions exist, one of them the origin, so at full size this cap can
     * cut off up to four blocks.
     */
    private static final int MAX_BLOCKS = 120; // giới hạn an toàn
    /**
     * True only while canBuild's synthetic event is being dispatched; onBreak returns early during
     * that window, so the check cannot start another area break.
     */
    private boolean areaBreaking;

    @Override public String id() { return "theosis:area_miner"; }

    @Override
    public EnumSet<EquipmentSlot> applicableSlots() {
        return EnumSet.of(EquipmentSlot.HAND);
    }

    @Override
    public void register(Plugin plugin, EffectManager manager) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void unregister(Plugin plugin, EffectManager manager) {
        BlockBreakEvent.getHandlerList().unregister(this);
    }

    /**
     * Runs after lower-priority listeners and skips any break that is already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (areaBreaking) return;
        Player p = e.getPlayer();
        ItemStack tool = p.getInventory().getItemInMainHand();
        if (tool == null) return;
        // Sneaking turns off the area effect for that break.
        if (p.isSneaking()) return;

        // Chỉ áp dụng cho Pickaxe/Shovel
        if (!isPickOrShovel(tool.getType())) return;

        EffectSpec spec = getSpec(tool, id());
        if (spec == null) return;

        // Gson reads numbers in an Object map as Double, hence the Number cast. Values are clamped
        // to 1..5, so a width of 7 becomes 5 and 0 becomes 1.
        int width = clamp(((Number) spec.params.getOrDefault("width", 3)).intValue(), 1, 5);
        int depth = clamp(((Number) spec.params.getOrDefault("depth", 2)).intValue(), 1, 5);

        // Chạy lan ở tick kế tiếp để đảm bảo BlockBreakEvent gốc hoàn tất
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("Theosis"), () -> {
            mineArea(p, tool, e.getBlock(), width, depth);
        });
    }

    private void mineArea(Player p, ItemStack tool, Block origin, int width, int depth) {
        // Hướng nhìn: lấy trục dominant (X/Z) để xây mặt phẳng đào
        Vector dir = p.getLocation().getDirection();
        // A tie between the absolute x and z values picks X; a zero component counts as the
        // positive direction.
        boolean forwardX = Math.abs(dir.getX()) >= Math.abs(dir.getZ());
        int stepX = dir.getX() >= 0 ? 1 : -1;
        int stepZ = dir.getZ() >= 0 ? 1 : -1;

        // Offsets run from start to start+width-1. Width 3 gives -1, 0, 1, while width 4 gives
        // -2..1, with the extra block on the negative side.
        int start = -(width / 2);
        int broken = 0;

        // Layer d=0 is the origin's own plane. With width 3 and depth 2 there are 18 positions, 17
        // after skipping the origin.
        for (int d = 0; d < depth && broken < MAX_BLOCKS; d++) {
            for (int wx = 0; wx < width && broken < MAX_BLOCKS; wx++) {
                for (int wz = 0; wz < width && broken < MAX_BLOCKS; wz++) {

                    int offX = start + wx;
                    int offZ = start + wz;

                    // In both branches offZ becomes the vertical offset, so each layer is a
                    // vertical square around the origin's height.
                    Block target;
                    if (forwardX) {
                        // tiến dọc X, mặt phẳng YZ
                        target = origin.getRelative(stepX * d, offZ, offX);
                    } else {
                        // tiến dọc Z, mặt phẳng XY
                        target = origin.getRelative( offX, offZ,stepZ * d);
                    }

                    if (target.equals(origin)) continue;
                    if (!canBreak(target)) continue;
                    if (!canBuild(p, target)) continue;

                    // Only successful breaks count toward MAX_BLOCKS; skipped or failed targets do
                    // not.
                    boolean ok = target.breakNaturally(tool, true);
                    if (ok) broken++;
                }
            }
        }
    }

    private boolean isPickOrShovel(Material m) {
        String n = m.name();
        return n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL");
    }

    /**
     * Air is never broken, and the listed technical blocks are excluded; every other material
     * passes.
     */
    private boolean canBreak(Block b) {
        Material m = b.getType();
        if (m.isAir()) return false;
        // Bỏ qua một số khối “bất khả đụng”
        return switch (m) {
            case BEDROCK, BARRIER, END_PORTAL, END_PORTAL_FRAME, NETHER_PORTAL,
                 COMMAND_BLOCK, REPEATING_COMMAND_BLOCK, CHAIN_COMMAND_BLOCK,
                 STRUCTURE_BLOCK, JIGSAW -> false;
            default -> true;
        };
    }

    /**
     * The flag is reset in finally, so an exception from a listener cannot leave it set and block
     * later area breaks.
     */
    private boolean canBuild(Player p, Block b) {
        areaBreaking = true;
        try {
            BlockBreakEvent check = new BlockBreakEvent(b, p);
            Bukkit.getPluginManager().callEvent(check);
            return !check.isCancelled();
        } finally {
            areaBreaking = false;
        }
    }

    private int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private EffectSpec getSpec(ItemStack item, String effectId) {
        if (item == null || !item.hasItemMeta()) return null;
        var pdc = item.getItemMeta().getPersistentDataContainer();
        String json = pdc.get(DataKeys.CUSTOM_EFFECTS, PersistentDataType.STRING);
        if (json == null || json.isEmpty()) return null;
        try {
            List<EffectSpec> list = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            if (list == null) return null;
            for (var s : list) if (effectId.equals(s.id)) return s;
        } catch (Exception ignored) {}
        return null;
    }

    private String tr(String key) {
        TheosisPlugin tp = (TheosisPlugin) Bukkit.getPluginManager().getPlugin("Theosis");
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return (any != null) ? tp.lang().format(any, key) : tp.lang().get(key);
    }

    /**
     * Uses the same 1..5 clamp as onBreak, so the lore shows the dimensions that are actually
     * mined.
     */
    @Override
    public List<Component> buildLore(EffectSpec spec, Locale locale) {
        int width = Math.max(1, Math.min(5, ((Number) spec.params.getOrDefault("width", 3)).intValue()));
        int depth = Math.max(1, Math.min(5, ((Number) spec.params.getOrDefault("depth", 2)).intValue()));
        String line = tr("effects.AREA_MINER.desc")
                .replace("{width}", String.valueOf(width))
                .replace("{depth}", String.valueOf(depth));
        return List.of(Component.text("• " + line));
    }
}
