/*
 * Adds four brush-driven perks to players' interactions. A right-click on a brushable block with
 * relic conservation stores an expiry time for that position in preserved, and until it passes,
 * falling, physics and explosion events leave the block alone. A repeating per-player task prunes
 * expired entries and tracks in reading which brushable block each player is brushing, showing its
 * buried item once after a rest period. Sneaking clicks either fit an off-hand sherd onto a
 * decorated pot or copy and paste a 3x3 pattern stored on the brush. Changes to the world are
 * first checked with simulated place or break events.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PerkItemWear;
import draratec.theosis.util.TheosisRegionOwnership;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrushableBlock;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Brush perks: relic conservation, fragment reading, potter's pattern and builder's memory. */
public final class ExpeditionArchaeologyRuntimeListener extends ExpeditionRuntimeSupport {
    public ExpeditionArchaeologyRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items, LangService lang) {
        super(module, config, items, lang);
    }

    /**
     * Equality is by value, so a lookup built from any Block instance at the same world and
     * coordinates finds the same map entry.
     */
    private record Position(UUID world, int x, int y, int z) {
        Position(Block block) { this(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ()); }
    }

    /**
     * Offsets lie in -1..1 relative to an anchor block.
     */
    private record Cell(int x, int y, int z, BlockData data) { }

    /**
     * start is the epoch millisecond when brushing of position began; shown records whether the
     * clue has already been sent for that position.
     */
    private record Reading(Position position, long start, boolean shown) { }

    /**
     * Maps each protected position to its expiry time in epoch milliseconds.
     */
    private final Map<Position, Long> preserved = states();
    private final Map<UUID, Reading> reading = states();

    @Override
    public void start() {
        // brush runs for each player on a repeating tick with interval 10.
        playerTicker(10L, this::brush);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void use(PlayerInteractEvent event) {
        // Skips interactions raised while ExpeditionBlockOps is dispatching a simulated event on
        // this thread.
        if (ExpeditionBlockOps.probing()) return;
        if (event.getHand() != EquipmentSlot.HAND || !good(event.getPlayer())
            || event.getItem() == null || event.getItem().getType() != Material.BRUSH
            || event.getClickedBlock() == null || event.useInteractedBlock() == Event.Result.DENY) return;
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        ItemStack brush = event.getItem();
        // The preservation step runs before the sneak check, so a sneaking right-click can both
        // preserve a block and trigger another perk. With the default duration_ms of 10000, the
        // block stays protected for ten seconds.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block.getState() instanceof BrushableBlock
            && level(brush, "theosis:relic_conservation", player.getWorld()) > 0
            && remaining(player, "theosis:relic_conservation") == 0) {
            preserved.put(new Position(block), System.currentTimeMillis()
                + (long) setting("theosis:relic_conservation", "duration_ms", 10000.0));
            commit(player, "theosis:relic_conservation");
        }
        if (!player.isSneaking()) return;
        // On a decorated pot the pattern perk wins, so a sneaking right-click there never pastes.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block.getState() instanceof DecoratedPot pot
            && level(brush, "theosis:potters_pattern", player.getWorld()) > 0) {
            pot(player, pot, event.getBlockFace()); event.setCancelled(true);
        } else if (level(brush, "theosis:builders_memory", player.getWorld()) > 0) {
            // Cancelling stops the brush's normal use and any block damage from the same click.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                copy(player, block, brush, event.getBlockFace()); event.setCancelled(true);
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                paste(player, block, brush, event.getBlockFace()); event.setCancelled(true);
            }
        }
    }

    private boolean protectedBlock(Block block) {
        // A position with no entry defaults to 0 and so is never protected.
        return preserved.getOrDefault(new Position(block), 0L) > System.currentTimeMillis()
            && enabled("theosis:relic_conservation", block.getWorld());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void falling(EntityChangeBlockEvent event) {
        // Stops protected blocks such as suspicious sand from turning into falling entities.
        if (event.getEntity() instanceof FallingBlock && protectedBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void physics(BlockPhysicsEvent event) {
        if (protectedBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void explosion(EntityExplodeEvent event) {
        // Removing protected blocks from the list leaves them intact while the rest of the
        // explosion goes ahead.
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void explosion(BlockExplodeEvent event) {
        event.blockList().removeIf(this::protectedBlock);
    }

    private void brush(Player player) {
        // Pruning the shared map happens on every player's tick, not once per cycle.
        preserved.entrySet().removeIf(entry -> entry.getValue() < System.currentTimeMillis());
        // getItemInUse is non-null only while the player is actively using an item, which here
        // means brushing.
        ItemStack item = player.getItemInUse();
        if (!good(player) || item == null || level(item, "theosis:fragment_reading", player.getWorld()) == 0) {
            reading.remove(player.getUniqueId()); return;
        }
        var hit = trace(player, 5.0);
        if (hit == null || hit.getHitBlock() == null || !TheosisRegionOwnership.isOwned(hit.getHitBlock())
            || !(hit.getHitBlock().getState() instanceof BrushableBlock brushable)) {
            reading.remove(player.getUniqueId()); return;
        }
        Position position = new Position(hit.getHitBlock());
        // Keeping the old reading for the same position preserves its start time; moving to
        // another block resets start and shown.
        Reading state = reading.compute(player.getUniqueId(), (ignored, old) ->
            old != null && old.position().equals(position) ? old : new Reading(position, System.currentTimeMillis(), false));
        // Example: with rest_ms 2000 and a start at t=1000, a tick at t=2500 returns early (1500 <
        // 2000) and one at t=3000 shows the clue.
        if (state.shown() || System.currentTimeMillis() - state.start() < setting("theosis:fragment_reading", "rest_ms", 2000.0)) return;
        ItemStack clue = brushable.getItem();
        // An empty block leaves shown false, so it is checked again on each later tick.
        if (clue == null || clue.getType().isAir()) return;
        data(player, "theosis:fragment_reading", "value", clue.hasItemMeta() && clue.getItemMeta().hasDisplayName()
            ? clue.getItemMeta().getDisplayName() : translatedMaterial(player, clue.getType()));
        // Marks the reading as shown but keeps the original start, so the clue is not repeated
        // while the player brushes the same block.
        reading.put(player.getUniqueId(), new Reading(position, state.start(), true));
    }

    private void pot(Player player, DecoratedPot pot, BlockFace face) {
        String key = "theosis:potters_pattern";
        if (!ready(player, key) || !ExpeditionBlockOps.mayBreak(player, pot.getBlock())) return;
        ItemStack shard = player.getInventory().getItemInOffHand();
        // Only pottery sherds or a plain brick can be fitted.
        if (!shard.getType().name().endsWith("_POTTERY_SHERD") && shard.getType() != Material.BRICK) {
            message(player, key, "actionbar_materials"); return;
        }
        BlockFace facing = ((Directional) pot.getBlockData()).getFacing();
        // Example: a pot facing NORTH clicked on its EAST face gives RIGHT, and on its WEST face
        // gives LEFT.
        DecoratedPot.Side side = face == facing ? DecoratedPot.Side.FRONT
            : face == facing.getOppositeFace() ? DecoratedPot.Side.BACK
            : face == rotate(facing) ? DecoratedPot.Side.RIGHT : DecoratedPot.Side.LEFT;
        // UP and DOWN fall through to LEFT above, so they are rejected here. Items carrying meta
        // are refused as well.
        if (face == BlockFace.UP || face == BlockFace.DOWN || shard.hasItemMeta()) return;
        Material chosen = shard.getType(), old = pot.getSherd(side);
        // Snapshot taken before the sherd changes, to serve as the replaced state in the simulated
        // event.
        BlockState before = pot.getBlock().getState();
        // This changes only the pot snapshot; the world is untouched until update below.
        pot.setSherd(side, chosen);
        BlockPlaceEvent simulate = new BlockPlaceEvent(pot.getBlock(), before, pot.getBlock(), shard, player, true, EquipmentSlot.OFF_HAND);
        Bukkit.getPluginManager().callEvent(simulate);
        // A veto returns before any item is taken and before the snapshot is written, so nothing
        // changes.
        if (simulate.isCancelled() || !simulate.canBuild()) return;
        if (!consume(player, chosen, 1)) return;
        // An unforced update returns false if the block no longer matches the snapshot's type; the
        // consumed sherd is then refunded.
        if (!pot.update(false, false)) { give(player, new ItemStack(chosen)); return; }
        if (old != null) give(player, new ItemStack(old));
        commit(player, key); message(player, key, "actionbar_proc");
    }

    /**
     * Turns a horizontal face a quarter clockwise seen from above; WEST and every other face map
     * to NORTH.
     */
    private BlockFace rotate(BlockFace face) {
        return switch (face) { case NORTH -> BlockFace.EAST; case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST; default -> BlockFace.NORTH; };
    }

    private void copy(Player player, Block origin, ItemStack tool, BlockFace face) {
        // A top or bottom click lays the grid in the X-Z plane, a north or south click in X-Y, and
        // an east or west click in Y-Z. Example: on an EAST face, first=1 and second=-1 give
        // offset (0,-1,1).
        boolean horizontal = face == BlockFace.UP || face == BlockFace.DOWN;
        boolean alongX = horizontal || face == BlockFace.NORTH || face == BlockFace.SOUTH;
        List<Cell> cells = new ArrayList<>();
        for (int first = -1; first <= 1; first++) for (int second = -1; second <= 1; second++) {
            int x = alongX ? first : 0, y = horizontal ? 0 : second, z = horizontal ? second : alongX ? 0 : first;
            Block block = block(origin.getLocation().add(x, y, z));
            // Only decorative blocks without tile entities are recorded, so container contents are
            // never copied.
            if (block != null && decorative(block.getType()) && !(block.getState() instanceof TileState)) {
                cells.add(new Cell(x, y, z, block.getBlockData().clone()));
            }
        }
        if (cells.isEmpty()) {
            message(player, "theosis:builders_memory", "actionbar_empty"); return;
        }
        // One line per cell in the form x,y,z=blockdata. The result overwrites any pattern already
        // on the brush.
        StringBuilder pattern = new StringBuilder();
        for (Cell cell : cells) pattern.append(cell.x()).append(',').append(cell.y()).append(',')
            .append(cell.z()).append('=').append(cell.data().getAsString()).append('\n');
        ItemMeta meta = tool.getItemMeta();
        meta.getPersistentDataContainer().set(key("pattern"), PersistentDataType.STRING, pattern.toString());
        tool.setItemMeta(meta);
        data(player, "theosis:builders_memory", "number", Integer.toString(cells.size()));
    }

    private void paste(Player player, Block clicked, ItemStack tool, BlockFace face) {
        String key = "theosis:builders_memory";
        if (!ready(player, key)) return;
        String raw = tool.getItemMeta().getPersistentDataContainer().get(key("pattern"), PersistentDataType.STRING);
        if (raw == null) { message(player, key, "actionbar_empty"); return; }
        List<Cell> cells = decode(raw, count(key, "max_blocks", 1, 9, 9));
        if (cells.isEmpty()) return;
        // The anchor is the block touching the clicked face. Offsets are applied without rotation,
        // so the pattern keeps the orientation it was copied in.
        Location anchor = clicked.getLocation().add(face.getModX(), face.getModY(), face.getModZ());
        Map<Material, Integer> needed = new EnumMap<>(Material.class); List<BlockState> rollback = new ArrayList<>();
        for (Cell cell : cells) {
            Block block = block(anchor.clone().add(cell.x(), cell.y(), cell.z()));
            // Every target must be air before anything is consumed; one occupied cell aborts the
            // whole paste.
            if (block == null || !block.getType().isAir()) { message(player, key, "actionbar_unsafe"); return; }
            // rollback is filled in cell order, so entry i matches the i-th placement. needed
            // counts per material; for example, three stone-brick cells become STONE_BRICKS=3.
            rollback.add(block.getState()); needed.merge(cell.data().getMaterial(), 1, Integer::sum);
        }
        // All materials are taken up front, or none are.
        if (!ExpeditionInventory.consume(player.getInventory(), needed)) { message(player, key, "actionbar_materials"); return; }
        int placed = 0;
        for (Cell cell : cells) {
            Block block = block(anchor.clone().add(cell.x(), cell.y(), cell.z()));
            // change restores its own block when the place is vetoed, and the first failure stops
            // the loop.
            if (block == null || !ExpeditionBlockOps.change(player, block, cell.data(), new ItemStack(cell.data().getMaterial()))) break;
            placed++;
        }
        if (placed != cells.size()) {
            // Only the blocks already placed are restored, then the full material cost is
            // refunded.
            for (int index = 0; index < placed; index++) rollback.get(index).update(true, false);
            needed.forEach((material, amount) -> give(player, new ItemStack(material, amount)));
            return;
        }
        // The brush takes one point of wear per pasted block.
        commit(player, key); PerkItemWear.damage(player, EquipmentSlot.HAND, tool, cells.size());
        message(player, key, "actionbar_proc");
    }

    /**
     * Any malformed line rejects the whole pattern by returning an empty list, so paste never
     * places part of a bad pattern.
     */
    private List<Cell> decode(String raw, int max) {
        List<Cell> result = new ArrayList<>(); Set<String> seen = new HashSet<>();
        if (raw.length() > 6000) return result;
        try {
            for (String line : raw.split("\n")) {
                int split = line.indexOf('=');
                if (split < 0) return List.of();
                String[] position = line.substring(0, split).split(",");
                if (position.length != 3) return List.of();
                int x = Integer.parseInt(position[0]), y = Integer.parseInt(position[1]), z = Integer.parseInt(position[2]);
                // Casting to long before abs keeps Integer.MIN_VALUE from staying negative.
                // Repeated positions are rejected through seen.
                if (Math.abs((long) x) > 1L || Math.abs((long) y) > 1L || Math.abs((long) z) > 1L || !seen.add(x + "," + y + "," + z)) return List.of();
                // Unknown block data throws IllegalArgumentException. NumberFormatException from
                // the coordinates is a subclass, so both reach the catch below.
                BlockData data = Bukkit.createBlockData(line.substring(split + 1));
                // Going over max rejects everything instead of truncating: with max 9, a tenth
                // line yields an empty list.
                if (!decorative(data.getMaterial()) || result.size() >= max) return List.of();
                result.add(new Cell(x, y, z, data));
            }
            return result;
        } catch (IllegalArgumentException exception) { return List.of(); }
    }

    static boolean decorative(Material material) {
        // A material counts if it is in the fixed set, has a planks, wool, concrete or terracotta
        // name suffix, or is tagged as stairs, slab or wall.
        String name = material.name();
        return Set.of(Material.STONE, Material.COBBLESTONE, Material.STONE_BRICKS, Material.CHISELED_STONE_BRICKS,
            Material.BRICKS, Material.DEEPSLATE, Material.COBBLED_DEEPSLATE, Material.DEEPSLATE_BRICKS,
            Material.DEEPSLATE_TILES, Material.SANDSTONE, Material.CUT_SANDSTONE, Material.CHISELED_SANDSTONE,
            Material.RED_SANDSTONE, Material.BLACKSTONE, Material.POLISHED_BLACKSTONE, Material.POLISHED_BLACKSTONE_BRICKS,
            Material.QUARTZ_BLOCK, Material.CHISELED_QUARTZ_BLOCK, Material.TERRACOTTA, Material.GLASS, Material.ANDESITE,
            Material.DIORITE, Material.GRANITE).contains(material) || name.endsWith("_PLANKS") || name.endsWith("_WOOL")
            || name.endsWith("_CONCRETE") || name.endsWith("_TERRACOTTA") || Tag.STAIRS.isTagged(material)
            || Tag.SLABS.isTagged(material) || Tag.WALLS.isTagged(material);
    }

}
