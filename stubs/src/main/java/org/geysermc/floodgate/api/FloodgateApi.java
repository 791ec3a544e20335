// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.geysermc.floodgate.api;

import java.util.UUID;
import standin.StandInFloodgate;

/** The Floodgate API as the plugin reflects on it: the instance and whether a player joined through Bedrock. */
public interface FloodgateApi {
    static FloodgateApi getInstance() {
        return StandInFloodgate.INSTANCE;
    }

    boolean isFloodgatePlayer(UUID uuid);
}
