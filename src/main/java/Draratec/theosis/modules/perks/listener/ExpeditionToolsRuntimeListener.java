/*
 * Implements sneak-activated tool perks, break-triggered tree felling, replanting and leak
 * sealing, hand-swap irrigation, a composter bonus, chicken feather plucking and temporary rope
 * vines. The sneaking interact handler picks the first perk whose conditions match and runs one
 * private routine. Most routines follow the same order: check `ready`, change blocks through
 * `ExpeditionBlockOps.change`, wear the tool, then `commit`. The `cutting` flag marks block breaks
 * the listener causes itself, so `mine` skips them. The `ropes` tracker holds the placed vines,
 * which a group of handlers protect from drops, spread, fluids, physics, fire, pistons and
 * explosions; `start` must run to start it.
 */
package draratec.theosis.modules.perks.listener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import draratec.theosis.config.ConfigService;
import draratec.theosis.config.LangService;
import draratec.theosis.core.TheosisItemService;
import draratec.theosis.modules.perks.PerksModule;
import draratec.theosis.util.PerkItemWear;
import draratec.theosis.util.TheosisRegionOwnership;
import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Axis;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Farmland;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class ExpeditionToolsRuntimeListener extends ExpeditionRuntimeSupport {
    /**
     * Set to true only around the `p.breakBlock` calls in felling and pruning. Those calls fire a
     * `BlockBreakEvent` on this same thread, so `mine` sees the flag and does not start another
     * felling or seal chain. Each user clears it with `remove()` in a `finally` block.
     */
    private final ThreadLocal<Boolean> cutting = ThreadLocal.withInitial(() -> false);
    private final ExpeditionRopes ropes;

    public ExpeditionToolsRuntimeListener(PerksModule module, ConfigService config, TheosisItemService items,
                                          LangService lang) {
        super(module, config, items, lang);
        // The rope tracker is built here but only starts when `start()` is called.
        ropes = new ExpeditionRopes(module.plugin());
    }

    @Override public void start() { ropes.start(); }

    @EventHandler(priority = EventPriority.HIGH)
    public void use(PlayerInteractEvent e) {
        // Only main-hand, sneaking clicks with an item pass this guard, and only when item use has
        // not already been denied. `probing()` makes the handler ignore events fired while
        // `ExpeditionBlockOps` is probing.
        if (ExpeditionBlockOps.probing() || e.getHand() != EquipmentSlot.HAND || !good(e.getPlayer()) || e.getItem() == null
                || e.useItemInHand() == Event.Result.DENY || !e.getPlayer().isSneaking()) return;
        Player p = e.getPlayer(); ItemStack tool = e.getItem(); Block b = e.getClickedBlock();
        boolean right = e.getAction()==Action.RIGHT_CLICK_BLOCK || e.getAction()==Action.RIGHT_CLICK_AIR;
        boolean left = e.getAction()==Action.LEFT_CLICK_BLOCK || e.getAction()==Action.LEFT_CLICK_AIR;
        // The branches run in a fixed order and the first match wins, so a tool with several perks
        // triggers only one per click. Chisel denies the click only when it changed the block.
        // Every other branch denies the click as soon as it is taken, even when the perk routine
        // then returns early.
        if (b != null && right && level(tool, "theosis:precise_chisel", p.getWorld()) > 0) {
            if (chisel(p, b, tool)) deny(e);
        } else if (b != null && left && level(tool, "theosis:cavity_echo", p.getWorld()) > 0) {
            cavity(p, b, e.getBlockFace()); deny(e);
        } else if (b != null && right && level(tool, "theosis:builders_debarking", p.getWorld()) > 0) {
            debark(p, b, tool); deny(e);
        } else if (b != null && right && level(tool, "theosis:travelers_path", p.getWorld()) > 0 && soil(b)) {
            path(p, b, tool); deny(e);
        } else if (b != null && left && level(tool, "theosis:crop_transplant", p.getWorld()) > 0
                && b.getBlockData() instanceof Ageable) {
            transplant(p, b, tool); deny(e);
        } else if (left && level(tool, "theosis:ruins_probe", p.getWorld()) > 0) {
            ruins(p); deny(e);
        } else if (b != null && right && level(tool, "theosis:ordered_sowing", p.getWorld()) > 0
                && b.getType() == Material.FARMLAND) {
            sow(p, b, tool); deny(e);
        } else if (b != null && right && level(tool, "theosis:sustainable_pruning", p.getWorld()) > 0
                && tall(b.getType())) {
            prune(p, b, tool); deny(e);
        } else if (b != null && right && level(tool, "theosis:field_rope", p.getWorld()) > 0
                && e.getBlockFace() != BlockFace.UP && e.getBlockFace() != BlockFace.DOWN) {
            rope(p, b, e.getBlockFace(), tool); deny(e);
        }
    }
    /**
     * Denies both block use and item use and cancels the event, so the vanilla behaviour of the
     * click is suppressed.
     */
    private void deny(PlayerInteractEvent e) {
        e.setUseInteractedBlock(Event.Result.DENY); e.setUseItemInHand(Event.Result.DENY); e.setCancelled(true);
    }

    private boolean chisel(Player p, Block b, ItemStack tool) {
        // A null result means the material has no chisel cycle. In that case the method returns
        // false and the click goes through unchanged.
        Material result = ExpeditionChiselCycles.next(b.getType());
        if (result == null || !ready(p, "theosis:precise_chisel") || !ExpeditionBlockOps.mayBreak(p, b)) return false;
        if (!ExpeditionBlockOps.change(p, b, ExpeditionChiselCycles.convert(b.getBlockData(), result), tool)) return false;
        // The durability cost comes from settings with a default of 1.0 and is truncated to an
        // int.
        PerkItemWear.damage(p, EquipmentSlot.HAND, tool, (int) setting("theosis:precise_chisel", "durability_cost", 1.0));
        commit(p, "theosis:precise_chisel"); return true;
    }

    private void cavity(Player p, Block b, BlockFace face) {
        String id = "theosis:cavity_echo"; if (!ready(p, id)) return;
        // The scan goes into the clicked block, away from the clicked face. Example: clicking the
        // top face (UP) scans the blocks below at distances 1 to range.
        BlockFace direction = face.getOppositeFace();
        for (int n = 1; n <= count(id, "range", 1, 4, 8); n++) {
            Block test = block(b.getLocation().add(direction.getModX()*n, direction.getModY()*n, direction.getModZ()*n));
            // The scan stops at the first position that `block` cannot resolve and falls through
            // to the empty message.
            if (test == null) break;
            // The first air, lava or water block reports its translated material and its distance
            // `n`, then commits.
            if (test.getType().isAir() || test.getType() == Material.LAVA || test.getType() == Material.WATER) {
                data(p, id, "value", translatedMaterial(p, test.getType()), "number", Integer.toString(n));
                commit(p, id); return;
            }
        }
        // The cooldown is committed even when nothing is found.
        message(p, id, "actionbar_empty"); commit(p, id);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void mine(BlockBreakEvent e) {
        // The event runs at MONITOR and skips cancelled breaks, breaks that drop no items, and
        // breaks flagged by `cutting`.
        if (ExpeditionBlockOps.probing() || cutting.get() || !good(e.getPlayer()) || !e.isDropItems()) return;
        Player p = e.getPlayer(); ItemStack tool = p.getInventory().getItemInMainHand();
        Block source = e.getBlock(); Material material = source.getType();
        // The seal is scheduled one tick later so it runs after the broken block is gone. `seal`
        // checks the cooldown and the perk again when it runs.
        if (level(tool, "theosis:leak_seal", p.getWorld()) > 0 && remaining(p, "theosis:leak_seal") == 0) {
            Location origin = source.getLocation();
            later(p, 1L, () -> seal(p, origin));
        }
        if (!log(material)) return;
        int level = level(tool, "theosis:directed_felling", p.getWorld());
        Location root = source.getLocation();
        // Felling needs the player to be standing, not sneaking, with no cooldown left. If any of
        // these is missing, forest renewal is tried instead through the else branch.
        if (level > 0 && !p.isSneaking() && remaining(p, "theosis:directed_felling") == 0) {
            List<Location> logs = connected(source, material,
                    count("theosis:directed_felling", "max_blocks", level, 12, 24));
            // When the logs fail the tree tests, the method returns here, so forest renewal is not
            // tried for that break either.
            if (!tree(logs) || !naturalTrunk(source, logs)) return;
            commit(p, "theosis:directed_felling");
            // The logs are broken one tick later, after the perk on the held item has been checked
            // again.
            later(p, 1L, () -> {
                if (!good(p) || level(p.getInventory().getItemInMainHand(), "theosis:directed_felling", p.getWorld()) == 0) return;
                cutting.set(true);
                try {
                    for (Location pos : logs) {
                        Block target = block(pos);
                        // Each log is broken only if it is still the original material and the
                        // held item is still the original tool type. Once the tool breaks, the
                        // type check fails and the remaining logs are skipped.
                        if (target != null && target.getType() == material
                                && p.getInventory().getItemInMainHand().getType() == tool.getType())
                            p.breakBlock(target);
                    }
                } finally { cutting.remove(); }
                // Replanting happens after felling; `plantTree` checks forest renewal on the held
                // item itself.
                plantTree(p, root, material);
            });
        } else if (level(tool, "theosis:forest_renewal", p.getWorld()) > 0) {
            // Without felling, replanting is scheduled two ticks after the single log broke.
            later(p, 2L, () -> plantTree(p, root, material));
        }
    }

    /**
     * Breadth-first flood fill over the six face neighbours, collecting positions of exactly
     * `material` up to `cap` results. The `seen` set skips positions reached twice. The search
     * ends once `cap` is reached, even if the queue is not empty.
     */
    private List<Location> connected(Block start, Material material, int cap) {
        List<Location> result = new ArrayList<>(); Deque<Location> queue = new ArrayDeque<>(); Set<Location> seen = new HashSet<>();
        queue.add(start.getLocation());
        while (!queue.isEmpty() && result.size() < cap) {
            Location l = queue.removeFirst(); if (!seen.add(l)) continue;
            Block b = block(l); if (b == null || b.getType() != material) continue; result.add(l);
            for (BlockFace f : new BlockFace[]{BlockFace.UP,BlockFace.DOWN,BlockFace.NORTH,BlockFace.SOUTH,BlockFace.EAST,BlockFace.WEST})
                queue.add(l.clone().add(f.getModX(), f.getModY(), f.getModZ()));
        }
        return result;
    }
    /** Accepts only upright trunks rooted in natural ground with no building blocks nearby. */
    private boolean naturalTrunk(Block start, List<Location> logs) {
        // Walks down through any log or wood block, up to 32 steps, to find the bottom of the
        // trunk. If a position below cannot be resolved, the trunk is rejected.
        Block base = start;
        for (int step = 0; step < 32; step++) {
            Block below = block(base.getLocation().subtract(0.0, 1.0, 0.0));
            if (below == null) return false;
            if (!log(below.getType())) break;
            base = below;
        }
        // The block under the trunk base must be one of these natural ground types.
        Block ground = block(base.getLocation().subtract(0.0, 1.0, 0.0));
        if (ground == null || !Set.of(Material.DIRT, Material.GRASS_BLOCK, Material.PODZOL, Material.COARSE_DIRT,
                Material.ROOTED_DIRT, Material.MUD, Material.MOSS_BLOCK, Material.MANGROVE_ROOTS).contains(ground.getType()))
            return false;
        for (Location location : logs) {
            Block log = block(location); if (log == null) return false;
            // A log lying sideways (axis X or Z) rejects the whole group, so horizontal beams are
            // never felled.
            if (log.getBlockData() instanceof Orientable data && data.getAxis() != Axis.Y) return false;
            // Scans a 5x5x3 box around each log, 75 lookups per log. The group is rejected if any
            // block in the box cannot be resolved, has a name ending in a building suffix, or is a
            // container.
            for (int x=-2;x<=2;x++) for (int z=-2;z<=2;z++) for (int y=-1;y<=1;y++) {
                Block neighbor = block(location.clone().add(x,y,z)); if (neighbor == null) return false;
                String name = neighbor.getType().name();
                if (name.endsWith("_PLANKS") || name.endsWith("_STAIRS") || name.endsWith("_SLAB")
                        || name.endsWith("_BRICKS") || name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR")
                        || name.endsWith("_BED") || neighbor.getState() instanceof Container) return false;
            }
        }
        return true;
    }
    private boolean tree(List<Location> logs) {
        // Searches a 5x5 area from the log's level up to two blocks above each log. The first
        // non-persistent leaf returns true. Player-placed leaves are persistent, so they do not
        // count.
        for (Location log : logs) for (int x=-2;x<=2;x++) for (int z=-2;z<=2;z++) for (int y=0;y<=2;y++) {
            Block b = block(log.clone().add(x,y,z));
            if (b != null && b.getBlockData() instanceof Leaves leaves && !leaves.isPersistent()) return true;
        }
        return false;
    }
    private void plantTree(Player p, Location root, Material wood) {
        String id="theosis:forest_renewal";
        // Also reached from felling, so the forest renewal perk is checked here on whatever the
        // player now holds.
        if (!good(p) || level(p.getInventory().getItemInMainHand(), id, p.getWorld()) == 0) return;
        Block b = block(root); Block ground = block(root.clone().add(0,-1,0));
        // The root must now be air and stand on soil, so a stump that was not broken stops
        // replanting.
        if (b == null || !b.getType().isAir() || ground == null || !soil(ground)) return;
        // Derives the sapling name from the wood name. Example: OAK_LOG becomes OAK_SAPLING. A
        // stripped log becomes a STRIPPED_..._SAPLING name, for which `matchMaterial` returns
        // null, so nothing is planted.
        Material sapling = Material.matchMaterial(wood.name().replace("_LOG","_SAPLING").replace("_WOOD","_SAPLING"));
        if (wood == Material.MANGROVE_LOG || wood == Material.MANGROVE_WOOD) sapling = Material.MANGROVE_PROPAGULE;
        // The sapling is taken from the inventory before it is placed. If the placement fails, it
        // is handed back.
        if (sapling == null || !consume(p, sapling, 1)) return;
        if (!ExpeditionBlockOps.change(p, b, sapling.createBlockData(), p.getInventory().getItemInMainHand())) give(p, new ItemStack(sapling));
    }
    private void seal(Player p, Location origin) {
        String id="theosis:leak_seal";
        if (!good(p) || remaining(p,id)>0 || level(p.getInventory().getItemInMainHand(), id, p.getWorld()) == 0) return;
        // Uses the first fill material in this order that the inventory holds.
        Material fill = null; for (Material type : new Material[]{Material.COBBLESTONE,Material.COBBLED_DEEPSLATE,Material.NETHERRACK,Material.DIRT})
            if (p.getInventory().contains(type)) { fill=type; break; }
        if (fill == null) return; int placed=0;
        // Checks the space above and the four sides of the broken block, but not below.
        for (BlockFace face : new BlockFace[]{BlockFace.UP,BlockFace.NORTH,BlockFace.SOUTH,BlockFace.EAST,BlockFace.WEST}) {
            Block b = block(origin.clone().add(face.getModX(),face.getModY(),face.getModZ()));
            // One fill block is consumed per fluid cell before placing. A failed placement refunds
            // it, and only successful placements count toward the cap.
            if (b == null || (b.getType()!=Material.WATER && b.getType()!=Material.LAVA) || !consume(p, fill, 1)) continue;
            if (!ExpeditionBlockOps.change(p, b, fill.createBlockData(), p.getInventory().getItemInMainHand())) give(p, new ItemStack(fill));
            else if (++placed>=count(id,"max_blocks",1,3,5)) break;
        }
        if (placed>0) { commit(p,id); message(p,id,"actionbar_proc"); }
    }
    private void debark(Player p, Block source, ItemStack tool) {
        String id="theosis:builders_debarking";
        // Stripped logs are skipped; the result name is formed by adding the STRIPPED_ prefix.
        if (!log(source.getType()) || source.getType().name().startsWith("STRIPPED_") || !ready(p,id)) return;
        Material result = Material.matchMaterial("STRIPPED_" + source.getType().name()); if (result == null) return;
        for (Location pos : connected(source, source.getType(), count(id,"max_blocks",1,6,12))) {
            Block b = block(pos); if (b == null) continue;
            BlockData data = result.createBlockData();
            // Copies the log's axis to the new block so sideways logs stay sideways.
            if (data instanceof Orientable target && b.getBlockData() instanceof Orientable original) target.setAxis(original.getAxis());
            // The `if` guards only the damage call. The tool is read again on every pass because
            // damage can break or replace the held item.
            if (ExpeditionBlockOps.mayBreak(p,b) && ExpeditionBlockOps.change(p,b,data,tool)) PerkItemWear.damage(p,EquipmentSlot.HAND,tool,1); tool=p.getInventory().getItemInMainHand();
            if (tool.getType().isAir() || level(tool,id,p.getWorld())==0) break;
        }
        // The cooldown is committed even if no log was stripped.
        commit(p,id);
    }
    private BlockFace horizontal(Player p) {
        VectorDirection d=new VectorDirection(p.getLocation().getYaw()); return d.face;
    }
    private record VectorDirection(BlockFace face) {
        /**
         * Maps yaw to the nearest cardinal face, where 0 is south and 90 is west. Example: yaw 100
         * gives round(1.11) = 1, which is WEST. Yaw -100 gives -1, and floorMod(-1, 4) = 3, which
         * is EAST.
         */
        VectorDirection(float yaw) { this(new BlockFace[]{BlockFace.SOUTH,BlockFace.WEST,BlockFace.NORTH,BlockFace.EAST}
            [Math.floorMod(Math.round(yaw / 90f),4)]); }
    }
    private void path(Player p, Block first, ItemStack tool) {
        String id="theosis:travelers_path"; if(!ready(p,id)) return; BlockFace d=horizontal(p);
        // Step 0 is the clicked block. The path runs in a straight line away from the player's
        // facing.
        for (int n=0;n<count(id,"max_blocks",1,5,12);n++) {
            Block b=block(first.getLocation().add(d.getModX()*n,0,d.getModZ()*n));
            // The block above must resolve before `getRelative` reads it. The line stops at the
            // first block that is not soil or has no air above it.
            if (b==null||!soil(b)||block(b.getLocation().add(0,1,0))==null||!b.getRelative(BlockFace.UP).getType().isAir()) break;
            if (ExpeditionBlockOps.change(p,b,Material.DIRT_PATH.createBlockData(),tool)) PerkItemWear.damage(p,EquipmentSlot.HAND,tool,1); tool=p.getInventory().getItemInMainHand();
            if (tool.getType().isAir()||level(tool,id,p.getWorld())==0) break;
        } commit(p,id);
    }
    private void transplant(Player p, Block source, ItemStack tool) {
        String id="theosis:crop_transplant"; if(!ready(p,id)||!ExpeditionBlockOps.mayBreak(p,source)) return;
        int radius=count(id,"range",1,4,6); Block destination=null;
        // Searches rings of growing radius. Only cells whose Chebyshev distance equals `r` are
        // tested, so nearer rings come first. Example: r = 1 tests 8 cells and r = 2 tests 16. The
        // target must be air at the crop's own height, with farmland below it.
        search: for(int r=1;r<=radius;r++) for(int x=-r;x<=r;x++) for(int z=-r;z<=r;z++) {
            if(Math.max(Math.abs(x),Math.abs(z))!=r) continue; Block soil=block(source.getLocation().add(x,-1,z)); Block air=block(source.getLocation().add(x,0,z));
            if(soil!=null&&soil.getType()==Material.FARMLAND&&air!=null&&air.getType().isAir()){destination=air;break search;} } if(destination==null){message(p,id,"actionbar_empty");return;}
        // The state is saved before the crop is removed. If placing it at the destination fails,
        // `update(true, false)` puts it back without physics.
        BlockState original=source.getState(); BlockData crop=source.getBlockData().clone();
        if(!ExpeditionBlockOps.change(p,source,Material.AIR.createBlockData(),tool)) return;
        if(!ExpeditionBlockOps.change(p,destination,crop,tool)){original.update(true,false);return;} PerkItemWear.damage(p,EquipmentSlot.HAND,tool,2); commit(p,id); message(p,id,"actionbar_proc");
    }
    private void ruins(Player p) {
        // Scans ±radius blocks horizontally and from 4 below to 1 above the player's feet.
        String id="theosis:ruins_probe"; if(!ready(p,id)) return; int radius=count(id,"range",1,8,12); Location center=p.getLocation();
        Location found=null; double best=Double.MAX_VALUE;
        for(int x=-radius;x<=radius;x++) for(int z=-radius;z<=radius;z++) for(int y=-4;y<=1;y++) {
            Block b=block(center.clone().add(x,y,z)); if(b==null||(b.getType()!=Material.SUSPICIOUS_SAND&&b.getType()!=Material.SUSPICIOUS_GRAVEL)) continue;
            // Keeps the nearest block by squared distance from the player's location, not from the
            // block centre.
            double distance=b.getLocation().distanceSquared(center); if(distance<best){best=distance;found=b.getLocation();}}
        // The cooldown is committed before the result, so an empty scan still costs it.
        commit(p,id); if(found==null){message(p,id,"actionbar_empty");return;}
        p.spawnParticle(Particle.END_ROD,found.clone().add(.5,.5,.5),12,.1,.1,.1,0);
        Vector direction=found.clone().add(.5,.5,.5).toVector().subtract(p.getEyeLocation().toVector());
        // A direction shorter than about 0.1 blocks is not normalised. Otherwise, four particles
        // mark 1 to 4 blocks along the line from the eyes.
        if(direction.lengthSquared()>0.01) {
            direction.normalize();
            for(int step=1;step<=4;step++) {
                Location dot=p.getEyeLocation().add(direction.clone().multiply(step));
                if(loaded(dot)) p.spawnParticle(Particle.END_ROD,dot,1,0,0,0,0);
            }
        }
        // The reported distance is the floor of the square root. Example: best = 50 gives 7.07,
        // shown as 7.
        data(p,id,"number",Integer.toString((int)Math.sqrt(best)));
    }
    private void sow(Player p, Block first, ItemStack tool) {
        String id="theosis:ordered_sowing"; int level=level(tool,id,p.getWorld()); if(!ready(p,id)) return;
        Material seed=p.getInventory().getItemInOffHand().getType();
        // The off-hand item picks the crop block; any other item shows the missing-materials
        // message.
        Material crop=switch(seed){case WHEAT_SEEDS->Material.WHEAT;case CARROT->Material.CARROTS;case POTATO->Material.POTATOES;
            case BEETROOT_SEEDS->Material.BEETROOTS;case TORCHFLOWER_SEEDS->Material.TORCHFLOWER_CROP;case PITCHER_POD->Material.PITCHER_CROP;default->null;};
        if(crop==null){message(p,id,"actionbar_materials");return;} BlockFace d=horizontal(p); int planted=0;
        for(int n=0;n<count(id,"max_blocks",level,6,12);n++) {
            Block ground=block(first.getLocation().add(d.getModX()*n,0,d.getModZ()*n));
            Block top=ground==null?null:block(ground.getLocation().add(0,1,0));
            // One seed is consumed per plot before placing. The row stops at the first plot that
            // is not farmland, is occupied, or when seeds run out.
            if(ground==null||ground.getType()!=Material.FARMLAND||top==null||!top.getType().isAir()||!consume(p,seed,1)) break;
            if(!ExpeditionBlockOps.change(p,top,crop.createBlockData(),tool)){give(p,new ItemStack(seed));continue;}
            planted++; PerkItemWear.damage(p,EquipmentSlot.HAND,tool,1); tool=p.getInventory().getItemInMainHand();
            if(tool.getType().isAir()||level(tool,id,p.getWorld())==0) break;
        } if(planted>0) commit(p,id);
    }
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void irrigation(PlayerSwapHandItemsEvent event) {
        Player p=event.getPlayer(); if(!good(p)||!p.isSneaking()) return;
        ItemStack tool=p.getInventory().getItemInMainHand(); if(level(tool,"theosis:pocket_irrigation",p.getWorld())==0) return;
        // The event is cancelled as soon as the held tool has the perk, so the hands never swap,
        // even if irrigation fails. The target is the traced block within 5 blocks, or the block
        // under the player if the trace hits nothing.
        event.setCancelled(true); RayTraceResult hit=trace(p,5); Block source=hit==null?block(p.getLocation().subtract(0,1,0)):hit.getHitBlock();
        // If the target is a crop, the farmland below it is used instead.
        if(source!=null&&source.getBlockData() instanceof Ageable) source=block(source.getLocation().subtract(0,1,0));
        if(source==null||source.getType()!=Material.FARMLAND) {message(p,"theosis:pocket_irrigation","actionbar_empty");return;}
        irrigate(p,source,tool);
    }
    private void irrigate(Player p, Block source, ItemStack tool) {
        String id="theosis:pocket_irrigation"; if(!ready(p,id)) return;
        // One water bucket is consumed first. If nothing gets watered, it is returned.
        if(!consume(p,Material.WATER_BUCKET,1)){message(p,id,"actionbar_materials");return;}
        List<Location> watered=new ArrayList<>();
        // Covers the 3x3 farmland area around the source. Checking the cap in the inner loop
        // condition stops adding blocks once it is reached.
        for(int x=-1;x<=1;x++) for(int z=-1;z<=1&&watered.size()<count(id,"max_blocks",1,6,9);z++) {
            Block b=block(source.getLocation().add(x,0,z)); if(b==null||!(b.getBlockData() instanceof Farmland farm)) continue;
            farm.setMoisture(farm.getMaximumMoisture());
            if(!ExpeditionBlockOps.change(p,b,farm,tool)) continue; watered.add(b.getLocation());
            Block crop=block(b.getLocation().add(0,1,0));
            // Crops grow by one age stage; pitcher crops are not in this set.
            if(crop!=null&&crop.getBlockData() instanceof Ageable growth&&Set.of(Material.WHEAT,Material.CARROTS,Material.POTATOES,
                    Material.BEETROOTS,Material.TORCHFLOWER_CROP).contains(crop.getType())&&growth.getAge()<growth.getMaximumAge())
                {growth.setAge(Math.min(growth.getMaximumAge(),growth.getAge()+1));ExpeditionBlockOps.change(p,crop,growth,tool);}
            p.spawnParticle(Particle.SPLASH,b.getLocation().add(.5,1,.5),5,.25,.2,.25,0);
        }
        if(watered.isEmpty()){give(p,new ItemStack(Material.WATER_BUCKET));return;}
        // An empty bucket is handed back in exchange for the water bucket.
        give(p,new ItemStack(Material.BUCKET)); commit(p,id); data(p,id,"number",Integer.toString(watered.size()));
        // The duration in milliseconds becomes a count of one-second refreshes. Example: 30,000 ms
        // gives 30 refreshes, 20 ticks apart.
        for(Location pos:watered) maintainWater(pos,(int)(setting(id,"duration_ms",30_000)/1000));
    }
    private void maintainWater(Location pos, int left) {
        if(left<=0)return; TheosisScheduler.regionLater(module.plugin(),pos,()->{if(closed)return;
            // The chain ends early when the block is no longer farmland, the perk is disabled in
            // that world, or the listener is closed. Moisture is set without physics.
            Block b=block(pos); if(b!=null&&enabled("theosis:pocket_irrigation",b.getWorld())&&b.getBlockData() instanceof Farmland farm)
                { farm.setMoisture(farm.getMaximumMoisture()); b.setBlockData(farm,false); maintainWater(pos,left-1); }
        },20L);
    }
    /**
     * Only these items can trigger the composter bonus.
     */
    private static final Set<Material> COMPOST=EnumSet.of(Material.WHEAT_SEEDS,Material.BEETROOT_SEEDS,Material.MELON_SEEDS,
        Material.PUMPKIN_SEEDS,Material.WHEAT,Material.CARROT,Material.POTATO,Material.BEETROOT,Material.KELP,Material.DRIED_KELP,
        Material.APPLE,Material.BREAD,Material.HAY_BLOCK,Material.MELON,Material.PUMPKIN,Material.SWEET_BERRIES,Material.GLOW_BERRIES);
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void compost(PlayerInteractEvent e) {
        // Needs a composter below level 7 and a compostable item in a hand whose use was not
        // denied.
        if (e.getAction()!=Action.RIGHT_CLICK_BLOCK || e.getHand()==null || e.getClickedBlock()==null
                || e.getItem()==null || !good(e.getPlayer()) || e.useInteractedBlock()==Event.Result.DENY
                || e.useItemInHand()==Event.Result.DENY || e.getClickedBlock().getType()!=Material.COMPOSTER
                || !(e.getClickedBlock().getBlockData() instanceof Levelled before) || before.getLevel()>=7
                || !COMPOST.contains(e.getItem().getType())) return;
        Player p=e.getPlayer(); String id="theosis:expert_composter";
        // The perk counts if it is on either hand's item.
        if(level(p.getInventory().getItemInMainHand(),id,p.getWorld())==0
                && level(p.getInventory().getItemInOffHand(),id,p.getWorld())==0) return;
        int original=before.getLevel(); Location pos=e.getClickedBlock().getLocation(); double base=compostChance(e.getItem().getType());
        EquipmentSlot hand=e.getHand(); ItemStack consumed=e.getItem().clone();
        // Rescales the raised chance into the chance of a second roll that applies only when
        // vanilla's roll failed. Example: base 0.65, bonus 0.20, cap 0.95 gives min(0.95, 0.85) =
        // 0.85, then (0.85 - 0.65) / 0.35 ≈ 0.571, for an overall chance of 0.85.
        double bonus=Math.max(0,Math.min(setting(id,"max_chance",.95),base+setting(id,"bonus",.20))-base)/Math.max(.01,1-base);
        // Runs one tick later to see the vanilla result. A changed level means vanilla already
        // succeeded.
        later(p,1L,()->{ Block b=block(pos); ItemStack now=p.getInventory().getItem(hand);
            // If the hand still holds a stack like the one used, with at least as many items,
            // nothing was consumed, so no bonus is rolled. Creative mode skips this check.
            if(!good(p)||b==null||b.getType()!=Material.COMPOSTER||!(b.getBlockData() instanceof Levelled after)
                    ||after.getLevel()!=original||(p.getGameMode()!=GameMode.CREATIVE&&now!=null&&now.isSimilar(consumed)
                    &&now.getAmount()>=consumed.getAmount())||!chance(bonus)) return;
            after.setLevel(Math.min(7,original+1));
            // Reaching level 7 schedules a move to level 8 after 20 ticks, but only if the
            // composter is still at 7.
            if(ExpeditionBlockOps.change(p,b,after,p.getInventory().getItemInMainHand())&&after.getLevel()==7) TheosisScheduler.regionLater(module.plugin(),pos,()->
                    {Block ready=block(pos);if(!closed&&ready!=null&&ready.getBlockData() instanceof Levelled c&&c.getLevel()==7)
                        {c.setLevel(8);ready.setBlockData(c,false);}},20L);
        });
    }
    private double compostChance(Material m){return switch(m){
        // Unlisted items in COMPOST, such as seeds, kelp and berries, use 0.30.
        case WHEAT,CARROT,POTATO,BEETROOT,APPLE,MELON,PUMPKIN->.65;case BREAD,HAY_BLOCK->.85;default->.30;};}
    private void prune(Player p, Block source, ItemStack tool) {
        String id="theosis:sustainable_pruning"; if(!ready(p,id)) return; Block base=source;
        // Walks down to the lowest block of the same plant, up to 32 steps; kelp and kelp plant
        // count as the same plant.
        for(int n=0;n<32;n++){Block below=block(base.getLocation().add(0,-1,0));if(below==null||!samePlant(below.getType(),source.getType()))break;base=below;}
        // Collects from one above the base upward, so the base block stays and the plant can
        // regrow.
        List<Location>list=new ArrayList<>(); for(int n=1;n<=count(id,"max_blocks",1,8,16);n++){
            Block b=block(base.getLocation().add(0,n,0)); if(b==null||!samePlant(b.getType(),source.getType()))break; list.add(b.getLocation());}
        // Breaks from the top down, so each block is still standing when `breakBlock` reaches it.
        // `cutting` keeps `mine` out, and the loop stops once the tool stack reaches zero.
        Collections.reverse(list); cutting.set(true); try{for(Location pos:list){Block b=block(pos);if(b!=null)p.breakBlock(b);if(tool.getAmount()==0)break;}}finally{cutting.remove();}
        commit(p,id);
    }
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void chicken(PlayerInteractEntityEvent e) {
        // Only owned adult chickens, clicked with the main hand, qualify.
        Player p=e.getPlayer(); if(e.getHand()!=EquipmentSlot.HAND||!good(p)||!(e.getRightClicked() instanceof Chicken chicken)
                ||!TheosisRegionOwnership.isOwned(chicken)||!chicken.isAdult()) return;
        ItemStack tool=p.getInventory().getItemInMainHand(); String id="theosis:gentle_molting";
        // The interaction is cancelled once the tool has the perk, even when the chicken's own
        // cooldown then blocks it.
        if(level(tool,id,p.getWorld())==0) return; e.setCancelled(true); Long last=chicken.getPersistentDataContainer().get(key("molting"),PersistentDataType.LONG);
        // Each chicken stores its last plucking time in its persistent data; the default cooldown
        // is 300,000 ms.
        if(last!=null&&System.currentTimeMillis()-last<setting(id,"entity_cooldown_ms",300_000))return;
        chicken.getPersistentDataContainer().set(key("molting"),PersistentDataType.LONG,System.currentTimeMillis());
        give(p,new ItemStack(Material.FEATHER)); PerkItemWear.damage(p,EquipmentSlot.HAND,tool,(int)setting(id,"durability_cost",2)); message(p,id,"actionbar_proc");
    }
    private void rope(Player p, Block wall, BlockFace face, ItemStack tool) {
        String id="theosis:field_rope"; if(!ready(p,id))return; List<Block>targets=new ArrayList<>();
        // Moves down the wall column. Each step needs a solid block in the wall and air in the
        // cell in front of the clicked face.
        for(int y=0;y<count(id,"max_blocks",1,6,12);y++) {Block support=block(wall.getLocation().add(0,-y,0));Block air=block(wall.getLocation().add(face.getModX(),-y,face.getModZ()));
            if(support==null||!support.getType().isSolid()||air==null||!air.getType().isAir())break;targets.add(air);}
        // String for the whole rope is consumed up front. If there is not enough, nothing is
        // placed.
        if(targets.isEmpty()||!consume(p,Material.STRING,targets.size())){message(p,id,"actionbar_materials");return;}
        int placed=0;
        // The vine attaches on the face pointing back at the wall. Example: a click on the wall's
        // NORTH face places vines north of it, attached on their SOUTH side.
        for(Block b:targets){MultipleFacing vine=(MultipleFacing)Material.VINE.createBlockData();vine.setFace(face.getOppositeFace(),true);
            if(!ExpeditionBlockOps.change(p,b,vine,tool)){give(p,new ItemStack(Material.STRING));continue;}placed++;
            // Each placed vine is tracked for the configured time, at least 50 ms.
            ropes.mark(b,Math.max(50,(long)setting(id,"duration_ms",30_000)));}
        // Durability loss equals the number of vines placed.
        if(placed>0){commit(p,id);PerkItemWear.damage(p,EquipmentSlot.HAND,tool,placed);}
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void ropeBreak(BlockBreakEvent e){if(ropes.contains(e.getBlock()))e.setDropItems(false);}
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void ropeBroken(BlockBreakEvent e){ if(!ExpeditionBlockOps.probing()&&ropes.contains(e.getBlock()))ropes.forget(e.getBlock());}
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ropeGrow(BlockSpreadEvent e){if(ropes.contains(e.getSource())||ropes.contains(e.getBlock()))e.setCancelled(true);}
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ropeWater(BlockFromToEvent e){if(ropes.contains(e.getToBlock()))e.setCancelled(true);}
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ropePhysics(BlockPhysicsEvent e){if(ropes.contains(e.getBlock()))e.setCancelled(true);}
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ropeBurn(BlockBurnEvent e){if(ropes.contains(e.getBlock()))e.setCancelled(true);}
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ropeIgnite(BlockIgniteEvent e){if(ropes.contains(e.getBlock()))e.setCancelled(true);}
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ropePiston(BlockPistonExtendEvent e){if(ropes.contains(e.getBlock().getRelative(e.getDirection()))||
        e.getBlocks().stream().anyMatch(b->ropes.contains(b)||ropes.contains(b.getRelative(e.getDirection()))))e.setCancelled(true);}
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ropePiston(BlockPistonRetractEvent e){if(e.getBlocks().stream().anyMatch(b->ropes.contains(b)||ropes.contains(b.getRelative(e.getDirection()))))e.setCancelled(true);}
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ropeExplosion(EntityExplodeEvent e){e.blockList().removeIf(b->{if(!ropes.contains(b))return false;ropes.remove(b);return true;});}
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void ropeExplosion(BlockExplodeEvent e){e.blockList().removeIf(b->{if(!ropes.contains(b))return false;ropes.remove(b);return true;});}
    /**
     * Tracking resumes for ropes in each chunk as it loads.
     */
    @EventHandler public void ropeChunk(ChunkLoadEvent e){ropes.resume(e.getChunk());}
    /**
     * Matches by name suffix, so nether stems and hyphae do not count as logs.
     */
    private static boolean log(Material m){return m.name().endsWith("_LOG")||m.name().endsWith("_WOOD");}
    private static boolean soil(Block b){return Tag.DIRT.isTagged(b.getType())||b.getType()==Material.GRASS_BLOCK;}
    private static boolean tall(Material m){return m==Material.SUGAR_CANE||m==Material.BAMBOO||m==Material.KELP||m==Material.KELP_PLANT;}
    /**
     * `&&` binds tighter than `||`, so this is true for equal materials or for any pair of kelp
     * and kelp plant.
     */
    private static boolean samePlant(Material a,Material b){return a==b||(a==Material.KELP||a==Material.KELP_PLANT)&&(b==Material.KELP||b==Material.KELP_PLANT);}
}
