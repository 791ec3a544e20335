// Stand-in for the Floodgate API (not the real plugin): only the member the project reaches by reflection.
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
