// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkPopulateEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public ChunkPopulateEvent(Chunk chunk) {
        super(chunk);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
