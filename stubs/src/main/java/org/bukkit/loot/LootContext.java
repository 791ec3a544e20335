// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.loot;

import org.bukkit.Location;

public final class LootContext {
    private final Location location;

    private LootContext(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public static class Builder {
        private final Location location;

        public Builder(Location location) {
            this.location = location;
        }

        public LootContext build() {
            return new LootContext(location);
        }
    }
}
