// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Extends BlockEvent directly, unlike Bukkit, where it extends BlockFormEvent and so is also a
 * BlockGrowEvent.
 */
public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Block source;
    private final BlockState newState;
    private boolean cancelled;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block);
        this.source = source;
        this.newState = newState;
    }

    public Block getSource() {
        return source;
    }

    public BlockState getNewState() {
        return newState;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
