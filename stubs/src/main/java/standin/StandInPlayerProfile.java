// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin;

import java.net.URL;
import java.util.UUID;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** A profile's id, name and textures (skin URL and model). */
public final class StandInPlayerProfile implements PlayerProfile {
    private final UUID uniqueId;
    private final String name;
    private Textures textures = new Textures();

    public StandInPlayerProfile(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    /** Copies the given textures' skin into this profile's. */
    @Override
    public void setTextures(PlayerTextures textures) {
        Textures copy = new Textures();
        if (textures instanceof Textures given) {
            copy.setSkin(given.skin, given.model);
        }
        this.textures = copy;
    }

    @Override
    public String toString() {
        return "StandInPlayerProfile{" + uniqueId + ", " + name + ", skin=" + textures.skin + "}";
    }

    public static final class Textures implements PlayerTextures {
        private URL skin;
        private SkinModel model = SkinModel.CLASSIC;

        @Override
        public void setSkin(URL skinUrl, SkinModel skinModel) {
            this.skin = skinUrl;
            this.model = skinUrl == null ? SkinModel.CLASSIC : (skinModel == null ? SkinModel.CLASSIC : skinModel);
        }

    }
}
