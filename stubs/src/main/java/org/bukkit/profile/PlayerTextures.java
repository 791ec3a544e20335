// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    void setSkin(URL skinUrl, SkinModel skinModel);

    enum SkinModel {
        CLASSIC,
        SLIM
    }
}
