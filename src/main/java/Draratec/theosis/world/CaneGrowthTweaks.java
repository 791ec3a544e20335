/*
 * Makes sugar cane grow taller and faster in two ways that share one config section. When a
 * vanilla grow event produces cane, extra cane blocks are stacked onto that column. A repeating
 * timer task also samples columns around online players, finds cane and may extend it. Timer
 * growth is limited by chance, adjacent water, a height cap, a per-column cooldown map and a scan
 * budget that is refilled at the start of each run. registerIfEnabled must be called to attach the
 * listener and start the timer, and unregister detaches both.
 */
package Draratec.theosis.world;

import Draratec.theosis.TheosisPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

public final class CaneGrowthTweaks implements Listener, Runnable {

    // ───────── wiring ─────────
    private final TheosisPlugin plugin;
    /**
     * Holds the repeating timer only after registerIfEnabled schedules it, and is set back to null
     * by unregister.
     */
    private BukkitTask task;

    // anti-spam por columna (key -> epochMs)
    private final Map<String, Long> caneCooldown = new HashMap<>();

    public CaneGrowthTweaks(TheosisPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing when the enabled flag is off (the default is on). The period is at least 1 tick
     * (default 80), and the first run comes 1 tick after scheduling.
     */
    public void registerIfEnabled() {
        if (!plugin.getConfig().getBoolean("world_tweaks.cane.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        int period = Math.max(1, plugin.getConfig().getInt("world_tweaks.cane.tick_period_ticks", 80));
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, period);
        plugin.getLogger().info("[Theosis] CaneGrowthTweaks activo (period=" + period + "t)");
    }

    public void unregister() {
        HandlerList.unregisterAll(this);
        // The null check lets this run before registration or a second time while still removing
        // the handlers.
        if (task != null) { task.cancel(); task = null; }
    }

    // ───────── crecimiento “de verdad”: escuchar BlockGrowEvent ─────────
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onCaneGrow(BlockGrowEvent e) {
        // Only cane growth counts, so other crops that fire the same event are ignored.
        if (e.getNewState().getType() != Material.SUGAR_CANE) return;

        // The cap is at least 3 (default 30), and at least 1 extra block may be added (default 2).
        final int maxHeight = Math.max(3, plugin.getConfig().getInt("world_tweaks.cane.max_height", 30));
        final int extraMax = Math.max(1, plugin.getConfig().getInt("world_tweaks.cane.max_extra_per_tick", 2));
        final boolean debug = plugin.getConfig().getBoolean("world_tweaks.cane.debug_log", false);

        Block grown = e.getBlock();
        // The column is walked down to its lowest cane, and growth goes ahead only if the soil
        // under it is allowed and water is next to it.
        Block base = findBase(grown);
        if (!isValidBase(base)) return;

        // Only contiguous cane is counted, so height is the column as it stands when the event is
        // handled.
        int height = countHeight(base);
        if (height >= maxHeight) return;

        // Cuántas caña extra podemos poner
        int add = Math.min(1 + ThreadLocalRandom.current().nextInt(extraMax), maxHeight - height);

        // top real encima del crecimiento de vanilla
        Block top = base.getRelative(0, height - 1, 0);
        // Starting at the current top, blocks are filled upward until add is reached or a non-air
        // block stops the stack. With extraMax 2, add is 1 or 2. At height 29 of 30 it is cut to
        // 1.
        int placed = 0;
        for (int i = 1; i <= add; i++) {
            Block target = top.getRelative(0, i, 0);
            if (target.getType() != Material.AIR) break;
            target.setType(Material.SUGAR_CANE, true);
            placed++;
        }
        if (debug && placed > 0) {
            plugin.getLogger().info(String.format("[Cane] (GrowEvent) +%d @ %s %d,%d,%d (altura->%d/%d)",
                    placed, base.getWorld().getName(),
                    base.getX(), base.getY(), base.getZ(),
                    height + placed, maxHeight));
        }
    }

    /**
     * Registered but empty, so chunk loads trigger no work.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent e) {
        // Sin acción al cargar chunks.
    }

    // ───────── tick principal (menos frecuente) ─────────
    @Override
    public void run() {
        // The budget is refilled before the enabled check, so each run starts with a full 400
        // units.
        resetBudget();

        // The flag is read again on every run, so turning it off in config pauses scanning while
        // the timer keeps firing.
        if (!plugin.getConfig().getBoolean("world_tweaks.cane.enabled", true)) return;

        final int maxHeight   = Math.max(3, plugin.getConfig().getInt("world_tweaks.cane.max_height", 30));
        final int searchRad   = Math.max(8, plugin.getConfig().getInt("world_tweaks.cane.player_search_radius_blocks", 24));
        final double growProb = clamp01(plugin.getConfig().getDouble("world_tweaks.cane.extra_grow_chance", 0.50));
        final int scanStep    = Math.max(1, plugin.getConfig().getInt("world_tweaks.cane.scan_step", 2));
        final boolean debug   = plugin.getConfig().getBoolean("world_tweaks.cane.debug_log", false);

        // presupuestos por tick (sube/baja según necesidad)
        final int maxColsPerTask   = Math.max(1, plugin.getConfig().getInt("world_tweaks.cane.max_columns_per_task", 10));
        // Each column that grows adds at least one block, so the block limit is reached no later
        // than the column limit when both are 10. If every column gains 2, the run stops after 5
        // columns.
        final int maxBlocksPerTask = Math.max(1, plugin.getConfig().getInt("world_tweaks.cane.max_blocks_per_task", 10));

        int touchedCols = 0;
        int placedBlocks = 0;

        if (debug) plugin.getLogger().info("[Cane] Tick de crecimiento iniciado");

        // The run itself costs one unit, which leaves 399 for grid cells.
        if (!consumeBudget(1)) return;

        // The online players are copied into a list so they can be shuffled. The budget is shared
        // across all players, so shuffling varies which players are scanned before it runs out.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        Collections.shuffle(players);
        for (Player p : players) {
            // Players that are invalid or dead are skipped.
            if (p == null || !p.isValid() || p.isDead()) continue;
            Location ploc = p.getLocation();
            World w = ploc.getWorld();
            if (w == null) continue;

            final int bx = ploc.getBlockX();
            final int bz = ploc.getBlockZ();
            final int baseY = ploc.getBlockY();

            // Worked case with radius 24 and step 2: 48/2+1 = 25 rows and 25 cells per row gives
            // 625 cells. That is more than the budget, so one run covers only part of the area.
            final int rows = (2 * searchRad) / scanStep + 1;
            // A random starting row, wrapped with the modulo, changes which rows get the budget on
            // each run.
            final int rowOffset = ThreadLocalRandom.current().nextInt(rows);
            for (int r = 0; r < rows; r++) {
                final int dx = -searchRad + ((r + rowOffset) % rows) * scanStep;
                for (int dz = -searchRad; dz <= searchRad; dz += scanStep) {
                    // Running out of budget ends the whole run, including the remaining players.
                    if (!consumeBudget(1)) return;
                    int x = bx + dx;
                    int z = bz + dz;

                    // The arithmetic shift floors negative coordinates, so x = -1 maps to chunk
                    // -1.
                    int cx = x >> 4, cz = z >> 4;
                    if (!w.isChunkLoaded(cx, cz)) continue;

                    // si existe isChunkGenerated, exige que sea true
                    try {
                        // The check is made by reflection. If the method is missing, the cell is
                        // scanned anyway. If the method returns false or the call throws, the cell
                        // is skipped.
                        Method m = w.getClass().getMethod("isChunkGenerated", int.class, int.class);
                        Object gen = m.invoke(w, cx, cz);
                        if (gen instanceof Boolean && !(Boolean) gen) continue;
                    } catch (NoSuchMethodException ignored) {
                        // si no existe en tu versión, seguimos normal
                    } catch (Exception ignored) {
                        continue;
                    }

                    // sube hasta encontrar el primer bloque de CAÑA (si ya lo hay)
                    int yStart = Math.max(w.getMinHeight(), baseY - 32);
                    int yEnd   = Math.min(w.getMaxHeight() - 1, baseY + 64);
                    for (int y = yStart; y <= yEnd; y++) {
                        Material mat = getTypeIfLoaded(w, x, y, z);
                        // A null material ends the search for this column.
                        if (mat == null) break; // chunk no cargado o no generado
                        if (mat == Material.SUGAR_CANE) {
                            Block cane = w.getBlockAt(x, y, z);
                            int placed = maybeExtendColumn(cane, maxHeight, growProb, debug);
                            if (placed > 0) {
                                touchedCols++;
                                placedBlocks += placed;
                                if (touchedCols >= maxColsPerTask || placedBlocks >= maxBlocksPerTask) {
                                    return;
                                }
                            }
                            // Only the lowest cane found in each column is evaluated, because
                            // maybeExtendColumn works from the base of the column anyway.
                            break; // esta columna ya evaluada (con o sin crecimiento)
                        }
                    }
                }
            }
        }
    }

    // ───────── lógica de crecer una columna ─────────
    private int maybeExtendColumn(Block someCaneBlock, int maxHeight, double growChance, boolean debug) {
        // encuentra la base (hacia abajo)
        Block base = someCaneBlock;
        World w = base.getWorld();
        // Same downward walk as findBase. The minimum-height guard stops the walk at the bottom of
        // the world.
        while (base.getY() > w.getMinHeight() &&
                base.getRelative(0, -1, 0).getType() == Material.SUGAR_CANE) {
            base = base.getRelative(0, -1, 0);
        }

        // cooldown por columna
        long now = System.currentTimeMillis();
        long minMs = Math.max(0, plugin.getConfig().getLong("world_tweaks.cane.min_ms_between_growth_per_column", 4000));
        // The cooldown key is the world name plus the base coordinates, so every block of one
        // column shares a single cooldown entry.
        String key = w.getName() + ":" + base.getX() + ":" + base.getY() + ":" + base.getZ();
        Long nextOk = caneCooldown.get(key);
        // The column is skipped until the stored next-allowed time has passed. The delay defaults
        // to 4000 ms.
        if (nextOk != null && now < nextOk) return 0;

        // localizar top y altura actual
        int height = 1;
        Block top = base;
        while (top.getRelative(0, 1, 0).getType() == Material.SUGAR_CANE) {
            top = top.getRelative(0, 1, 0);
            // Gives up as soon as the count passes the cap, without walking the rest of a very
            // tall column.
            if (++height > maxHeight) return 0; // ya excede cap -> no hacemos nada
        }
        if (height >= maxHeight) return 0;

        // siguiente celda debe ser aire
        Block above = top.getRelative(0, 1, 0);
        // Growth needs empty air right above the top cane.
        if (above.getType() != Material.AIR) return 0;

        // debe estar cerca de agua (4 laterales al nivel de la base y 4 un bloque más abajo)
        if (!hasAdjacentWater(base)) {
            if (debug) plugin.getLogger().info("[Cane] Rechazado: sin agua adyacente en " + base.getLocation());
            return 0;
        }

        // prob. de crecer un bloque
        if (ThreadLocalRandom.current().nextDouble() > growChance) return 0;

        // crecer 1..max_extra_per_tick (no más que el cap)
        int extraMax = Math.max(1, plugin.getConfig().getInt("world_tweaks.cane.max_extra_per_tick", 2));
        // The amount is 1..extraMax before capping. With height 28, a cap of 30 and a roll of 2,
        // add stays 2.
        int add = 1 + ThreadLocalRandom.current().nextInt(extraMax);
        add = Math.min(add, maxHeight - height);

        int placed = 0;
        for (int i = 0; i < add; i++) {
            // Offsets start at 1, so the first block placed sits right above the current top.
            Block target = top.getRelative(0, 1 + i, 0);
            if (target.getType() != Material.AIR) break;
            target.setType(Material.SUGAR_CANE, true);
            placed++;

            if (debug) {
                target.getWorld().spawnParticle(
                        Particle.HAPPY_VILLAGER,
                        target.getLocation().add(0.5, 0.5, 0.5),
                        6, 0.2, 0.2, 0.2, 0.0
                );
                target.getWorld().playSound(
                        target.getLocation(),
                        Sound.BLOCK_BAMBOO_SAPLING_BREAK,
                        0.6f, 1.3f
                );
            }
        }

        if (placed > 0) {
            // The cooldown is recorded only when something was placed, so columns that failed a
            // check are tried again on the next run.
            caneCooldown.put(key, now + minMs);
            if (debug) {
                plugin.getLogger().info(String.format("[Cane] +%d en %s @ %d,%d,%d (altura->%d/%d)",
                        placed, w.getName(), top.getX(), top.getY(), top.getZ(), height + placed, maxHeight));
            }
        }
        return placed;
    }

    // ───────── helpers ─────────
    private boolean hasAdjacentWater(Block base) {
        // 4 laterales
        return isWet(base.getRelative(1,0,0)) || isWet(base.getRelative(-1,0,0)) ||
                isWet(base.getRelative(0,0,1)) || isWet(base.getRelative(0,0,-1)) ||
                // 4 laterales en el Y inferior
                isWet(base.getRelative(1,-1,0)) || isWet(base.getRelative(-1,-1,0)) ||
                isWet(base.getRelative(0,-1,1)) || isWet(base.getRelative(0,-1,-1));
    }

    /**
     * A block counts as wet if it is water or if its block data reports waterlogged.
     */
    private boolean isWet(Block b) {
        if (b.getType() == Material.WATER) return true;
        BlockData data = b.getBlockData();
        if (data instanceof Waterlogged wl) return wl.isWaterlogged();
        return false;
    }

    /**
     * Clamps a value to 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0.0.
     */
    private double clamp01(double v){ return Math.max(0.0, Math.min(1.0, v)); }

    private Block findBase(Block b) {
        World w = b.getWorld();
        Block base = b;
        while (base.getY() > w.getMinHeight() && base.getRelative(0,-1,0).getType() == Material.SUGAR_CANE) {
            base = base.getRelative(0,-1,0);
        }
        return base;
    }

    /**
     * The count starts at 1 for the base and has no cap, unlike the walk in maybeExtendColumn.
     */
    private int countHeight(Block base) {
        int h = 1;
        Block top = base;
        while (top.getRelative(0,1,0).getType() == Material.SUGAR_CANE) {
            top = top.getRelative(0,1,0);
            h++;
        }
        return h;
    }

    /**
     * The block below the base must be one of the listed soils, and water must touch the base or
     * the layer below it.
     */
    private boolean isValidBase(Block base) {
        Material below = base.getRelative(0,-1,0).getType();
        if (below != Material.SAND
                && below != Material.RED_SAND
                && below != Material.DIRT
                && below != Material.COARSE_DIRT
                && below != Material.GRASS_BLOCK
                && below != Material.PODZOL
                && below != Material.MUD
                && below != Material.MUDDY_MANGROVE_ROOTS) {
            return false;
        }
        return hasAdjacentWater(base);
    }

    /** Devuelve el material si el chunk está cargado; evita tocar chunks no-generados (isChunkGenerated, si existe). */
    @Nullable
    private Material getTypeIfLoaded(World w, int x, int y, int z) {
        // The checks match the scan loop's chunk checks and are repeated for each y value.
        int cx = x >> 4, cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return null;

        // si existe isChunkGenerated, exige true
        try {
            Method m = w.getClass().getMethod("isChunkGenerated", int.class, int.class);
            Object gen = m.invoke(w, cx, cz);
            if (gen instanceof Boolean && !(Boolean) gen) return null;
        } catch (NoSuchMethodException ignored) {
            // si no existe en tu build/versión, seguimos normal
        } catch (Exception ignored) {
            return null;
        }

        return w.getBlockAt(x, y, z).getType();
    }

    // presupuesto simple para limitar el escaneo de cada tick
    private int budgetPerTick = 400;
    /**
     * The budget is checked before the subtraction, so a budget of 400 allows 400 one-unit calls,
     * and every call after that returns false.
     */
    private boolean consumeBudget(int n){ if (budgetPerTick <= 0) return false; budgetPerTick -= n; return true; }
    /**
     * Refills the budget to the same 400 as the field's initial value.
     */
    private void resetBudget(){ budgetPerTick = 400; }
}
