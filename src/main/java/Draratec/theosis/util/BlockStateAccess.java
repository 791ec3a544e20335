/*
 * Reads block and chunk states through Paper's non-snapshot overloads when the server has them,
 * and through the plain Bukkit methods otherwise. Each overload is looked up once as a public
 * method handle at class initialization, and a null handle marks it as absent. The barrel query
 * uses Paper's predicate-filtered lookup when available, or else filters the full tile-entity
 * array.
 */
package draratec.theosis.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** Reads block/chunk state on current Paper without warning or failing on Spigot. */
public final class BlockStateAccess {
    /**
     * Absent methods leave the handle null; an access failure instead aborts class initialization.
     */
    private static final MethodHandle BLOCK_STATE = find(Block.class, "getState",
            MethodType.methodType(BlockState.class, boolean.class));
    private static final MethodHandle TILE_STATES = find(Chunk.class, "getTileEntities",
            MethodType.methodType(BlockState[].class, boolean.class));
    private static final MethodHandle FILTERED_TILE_STATES = find(Chunk.class, "getTileEntities",
            MethodType.methodType(Collection.class, Predicate.class, boolean.class));
    /**
     * Shared filter passed to Paper's filtered lookup; the fallback loop repeats the same material
     * test on states.
     */
    private static final Predicate<Block> IS_BARREL = block -> block.getType() == Material.BARREL;

    private BlockStateAccess() { }

    // The boolean argument is Paper's "use a snapshot" flag; passing false avoids copying state.
    public static BlockState readOnlyState(Block block) {
        if (BLOCK_STATE == null) return block.getState();
        // invokeExact needs the call-site types to match the MethodType exactly, which the cast
        // and the (Block, boolean) arguments provide.
        try { return (BlockState) BLOCK_STATE.invokeExact(block, false); }
        catch (Throwable failure) { throw propagate(failure); }
    }

    // Returns the chunk's tile entities, without snapshot copies where Paper supports it.
    public static BlockState[] tileEntities(Chunk chunk) {
        if (TILE_STATES == null) return chunk.getTileEntities();
        try { return (BlockState[]) TILE_STATES.invokeExact(chunk, false); }
        catch (Throwable failure) { throw propagate(failure); }
    }

    public static Collection<BlockState> barrels(Chunk chunk) {
        if (FILTERED_TILE_STATES != null) {
            try { return (Collection<BlockState>) FILTERED_TILE_STATES.invokeExact(chunk, IS_BARREL, false); }
            catch (Throwable failure) { throw propagate(failure); }
        }
        // The fallback builds a new list from the full tile-entity array, using the non-snapshot
        // read when available.
        List<BlockState> barrels = new ArrayList<>();
        for (BlockState state : tileEntities(chunk)) {
            if (state.getType() == Material.BARREL) barrels.add(state);
        }
        return barrels;
    }

    private static MethodHandle find(Class<?> type, String name, MethodType signature) {
        try { return MethodHandles.publicLookup().findVirtual(type, name, signature); }
        catch (NoSuchMethodException absentOnSpigot) { return null; }
        catch (IllegalAccessException failure) { throw new ExceptionInInitializerError(failure); }
    }

    /**
     * Errors are rethrown directly and unchecked exceptions are returned for the caller to throw.
     * Any checked exception is wrapped in an IllegalStateException.
     */
    private static RuntimeException propagate(Throwable failure) {
        if (failure instanceof Error error) throw error;
        if (failure instanceof RuntimeException runtime) return runtime;
        return new IllegalStateException("Could not access block state", failure);
    }
}
