// Stand-in for the Floodgate API (not the real plugin): marks players as Bedrock for FloodgateApi.
package standin;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.FloodgateApi;

/** The Floodgate answer: the players marked as Bedrock players (by a test, as a Bedrock client joins). */
public final class StandInFloodgate implements FloodgateApi {
    public static final StandInFloodgate INSTANCE = new StandInFloodgate();

    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();

    private StandInFloodgate() {
    }

    /** Marks the player as one who joined from a Bedrock client. */
    public static void markBedrock(UUID uuid) {
        INSTANCE.bedrockPlayers.add(uuid);
    }

    @Override
    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid != null && bedrockPlayers.contains(uuid);
    }
}
