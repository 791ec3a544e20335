// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

public abstract class HangingEvent extends Event {
    protected Hanging hanging;

    protected HangingEvent(Hanging painting) {
        this.hanging = painting;
    }

    public Hanging getEntity() {
        return hanging;
    }
}
